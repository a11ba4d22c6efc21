/*
 * Stand-in for the handset vendor's MIDPHelper, which no registry serves.
 * It only opens the game's own resources.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {

    /**
     * Returns the named resource (an absolute name) as a stream, or null when it is missing.
     * The class the caller passes is ignored: String.class finds no classpath resource on
     * Java 17, so the lookup goes through the application's class loader.
     */
    public static InputStream d(Class c, String name) {
        return MIDPHelper.class.getResourceAsStream(name);
    }
}
