/*
 * Stand-in for the publisher's verdandi device API, which no registry serves:
 * the exception it throws when a device feature is not available.
 */
package me.gall.verdandi;

public class APINotAvailableException extends Exception {

    public APINotAvailableException(String message) {
        super(message);
    }
}
