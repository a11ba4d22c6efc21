/*
 * Stand-in for the publisher's verdandi device API, which no registry serves.
 * showAbout shows a plain About screen built from the MIDlet's own properties and
 * gives the display back to the screen that was current when it is dismissed.
 */
package me.gall.verdandi;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class APIBridge {

    public static APIBridge getDeviceUtil() throws APINotAvailableException {
        return new APIBridge();
    }

    public void showAbout(Object context) throws APINotAvailableException {
        if (!(context instanceof MIDlet)) {
            throw new APINotAvailableException("no MIDlet to show the About screen for");
        }
        MIDlet midlet = (MIDlet) context;
        String text = midlet.getAppProperty("MIDlet-Name") + "\n"
                + "Version " + midlet.getAppProperty("MIDlet-Version") + "\n"
                + midlet.getAppProperty("MIDlet-Vendor");
        Alert about = new Alert("About", text, null, AlertType.INFO);
        about.setTimeout(Alert.FOREVER);
        Display display = Display.getDisplay(midlet);
        display.setCurrent(about, display.getCurrent());
    }
}
