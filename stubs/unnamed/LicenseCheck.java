/*
 * Stand-in for the outside licence / feature-key check (no registry serves it). It cannot verify
 * anything here, so every check is refused.
 */
package unnamed;

public class LicenseCheck {

    /** True if key is valid for secret; always false here. */
    public static boolean check(String key, String secret) {
        return false;
    }
}
