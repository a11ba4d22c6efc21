/*
 * Stand-in for the SMS billing SDK's Ncd channel base (no registry serves the SDK): the plain
 * XMessage engine, which NcdMessageDelegate fills in with the game's hooks.
 */
package com.belranex.t11;

public abstract class NcdMessage extends XMessage {
}
