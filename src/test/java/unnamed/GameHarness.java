package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: hosts the game's MIDlet in MicroEmulator with no window (record stores in memory)
 * and presses its keys the way the device does. Each test class runs in its own JVM.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits for the splash to end and the title loop to run. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "360", "360", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/program.jad", "unnamed.GameMIDlet"});
        waitFor("the splash to show", () -> GameMIDlet.instance != null
                && Display.getDisplay(GameMIDlet.instance).getCurrent() != null);
        waitFor("the game canvas", () -> ClipRegion.instance != null
                && Display.getDisplay(GameMIDlet.instance).getCurrent() == ClipRegion.instance);
        waitFor("the title menu", () -> GameMenu.settingValues != null);
        pause(500);
    }

    /**
     * One key press and release through the device, to whatever is on screen, held long enough for
     * the game thread to see it in a frame.
     */
    static void press(int keyCode) {
        DisplayAccess device = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
        device.keyPressed(keyCode);
        pause(150);
        device.keyReleased(keyCode);
        pause(150);
    }

    /** Chooses a command of the screen on show, as its soft key does. */
    static void choose(javax.microedition.lcdui.Command command) {
        MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess().commandAction(command, current());
        pause(300);
    }

    /** Holds a key down for ms milliseconds, as walking does. */
    static void hold(int keyCode, long ms) {
        DisplayAccess device = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
        device.keyPressed(keyCode);
        pause(ms);
        device.keyReleased(keyCode);
        pause(150);
    }

    /** 新的游戏 from the title (the cursor on it) and waits for the first scene to run. */
    static void newGame() {
        press(FIRE);
        waitFor("the first scene", () -> GameData.currentMap != null && GameData.currentMap.heroSprite != null
                && GameData.currentMap.running);
        pause(300);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** The colour of one pixel of the game screen, as the device would show it. */
    static int screenPixel(int x, int y) {
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(360, 360);
        ClipRegion.instance.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The colour of one pixel of a game image resource. */
    static int imagePixel(String path, int x, int y) throws java.io.IOException {
        int[] rgb = new int[1];
        javax.microedition.lcdui.Image.createImage(path).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static Displayable current() {
        return Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
