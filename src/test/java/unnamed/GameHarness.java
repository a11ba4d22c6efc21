/*
 * Runs the game inside a headless MicroEmulator and acts on it as a player would. Key and pointer
 * events go through the device's DisplayAccess, and each is followed by pauses so the game thread
 * sees it in a frame. Tests never call into the game's flow directly: they read its static state,
 * and they find out where it stands by scanning the stack of the thread running GameData.mainLoop,
 * as gameIn, onMap and waitIn do. start() must run first, since every other helper reaches the
 * device through GameMIDlet.instance.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.dorrevik.j2me.smspack.views.SMSPayCanvas;

/**
 * Test helper: hosts the game's MIDlet in MicroEmulator with no window (record stores in memory)
 * and presses its keys the way the device does. Each test class runs in its own JVM.
 */
final class GameHarness {
    /**
     * The device's key codes for the four directions, the centre key and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits for the splash to end and the title loop to run. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        // Sets up a 360 by 360 device and loads the MIDlet through the system class loader, so
        // tests see the same classes and statics. The MIDlet's properties are read from the
        // project's jad.
        Headless.main(new String[] {"--resizableDevice", "360", "360", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/program.jad", "unnamed.GameMIDlet"});
        waitFor("the splash to show", () -> GameMIDlet.instance != null
                && Display.getDisplay(GameMIDlet.instance).getCurrent() != null);
        // The splash counts as over once ClipRegion.instance is the current screen.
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
        // 150 ms down and 150 ms up, so each press costs 300 ms.
        pause(150);
        device.keyReleased(keyCode);
        pause(150);
    }

    /** One tap on the touch screen at (x, y). */
    static void tap(int x, int y) {
        DisplayAccess device = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
        device.pointerPressed(x, y);
        pause(150);
        device.pointerReleased(x, y);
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

    /**
     * 新的游戏 from the title (the cursor on it): pages through the prologue (script op 100 on the
     * first load of scene 10) and returns once scene 10 is loaded and the hero idle on its map.
     */
    static void newGame() {
        press(FIRE);
        enterScene(10);
        waitForMap();
    }

    /** Waits for scene level to run, pressing a key on each page of the prologue's text and notice. */
    static void enterScene(int level) {
        waitFor("scene " + level, () -> {
            // The condition itself presses FIRE, so every poll that finds a prologue page or
            // notice pages it once.
            if (gameIn("GameData.waitPage") || gameIn("GameMenu.showMessage")) {
                press(FIRE);
            }
            return GameData.sceneId == level && GameData.currentMap != null && GameData.currentMap.loaded;
        });
        pause(300);
    }

    /** Holds key until the condition holds, then lets go. */
    static void walkUntil(int key, Condition c) {
        DisplayAccess device = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
        device.keyPressed(key);
        try {
            waitFor("the walk", c);
        } finally {
            device.keyReleased(key);
        }
        pause(300);
    }

    /** Opens the system menu (the left soft key on the map). */
    static void openSystemMenu() {
        press(LEFT_SOFT);
        waitIn("the system menu", "GameMenu.runPauseMenu");
    }

    /** Waits for the map, opens the system menu and takes its entry at row (GameMenu.pageActions). */
    static void systemMenu(int row) {
        waitForMap();
        openSystemMenu();
        press(DOWN, row);
        press(FIRE);
    }

    /** 返回主菜单 (row 7) from the system menu, confirmed; returns on the title. */
    static void toTitle() {
        systemMenu(7);
        waitIn("its question", "GameMenu.confirmDefault");
        press(FIRE);
        waitFor("the title", GameHarness::onTitle);
    }

    /** Presses FIRE until the message box on show has gone (it takes no key in its first frames). */
    static void closeMessage() {
        // Allows at most 10 presses, since the box ignores keys in its first frames.
        for (int i = 0; i < 10 && gameIn("GameMenu.showMessage"); i++) {
            press(FIRE);
        }
    }

    /** Backs out of menus (OK on a message or a stat preview) until the map runs. */
    static void closeMenus() {
        for (int i = 0; i < 8 && !onMap(); i++) {
            // OK closes a message or stat preview, and RIGHT_SOFT backs out of anything else;
            // after at most 8 keys it waits for the map.
            press(gameIn("GameMenu.showMessage") || gameIn("GameMenu.drawStatBars") ? FIRE : RIGHT_SOFT);
        }
        waitForMap();
    }

    /** Opens the party menu (the right soft key on the map) and takes its entry at index. */
    static void partyMenu(int index) {
        press(RIGHT_SOFT);
        waitIn("the party menu", "GameMenu.runPartyMenu");
        press(RIGHT, index);
        press(FIRE);
    }

    /** The bag (the party menu's second entry) on tab tab, item id picked: its 使用|出售|丢弃 menu open. */
    static void openBagItem(int tab, int id) {
        // Tab 1 lists categories 0 and 2 together. Tab 2 lists category 1, tab 3 category 3, and
        // any other tab category 5.
        ItemData[] list = tab == 1 ? Hero.getMatchingItems(new int[] {0, 2}, true)
                : Hero.getMatchingItems(new int[] {tab == 2 ? 1 : tab == 3 ? 3 : 5}, true);
        int index = indexOf(list, id);
        partyMenu(1);
        waitIn("GameMenu.runBagScreen");
        press(DOWN, tab);
        press(FIRE);
        press(RIGHT, index);
        press(FIRE);
        waitIn("GameMenu.selectFromList");
    }

    /** Where item id stands in list. */
    static int indexOf(ItemData[] list, int id) {
        int index = 0;
        // Matches by sortOrder; an id that is not in the list runs off its end into an
        // ArrayIndexOutOfBoundsException.
        while (list[index].sortOrder != id) {
            index++;
        }
        return index;
    }

    /**
     * Talks to the 村长 the hero faces, pages through what he says and takes choice n of
     * 购买药品|切磋武艺|保存进度|告辞.
     */
    static void elderChoice(int n) {
        waitForMap();
        press(FIRE);
        // The first FIRE starts the talk; up to 10 more page the elder's lines until the choice
        // list appears.
        for (int i = 0; i < 10 && !gameIn("GameMenu.selectFromList"); i++) {
            press(FIRE);
        }
        waitIn("the elder's choices", "GameMenu.selectFromList");
        // Choice n is n presses down from the first entry, so 1 is 切磋武艺.
        press(DOWN, n);
        press(FIRE);
    }

    /** From a purchase's description: OK there, OK on the pay screen, and the notice closed. */
    static void confirmPurchase() {
        waitIn("the description", "XMessage.ask");
        press(FIRE);
        // The pay screen is a separate Displayable; the notice follows once the game canvas is
        // current again.
        waitFor("the pay screen", () -> current() instanceof SMSPayCanvas);
        press(FIRE);
        waitFor("the notice", () -> current() == ClipRegion.instance && gameIn("XMessage.showNotice"));
        press(FIRE);
        waitFor("the dialog closed", () -> !gameIn("XMessage"));
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** The colour of one pixel of the game screen, as the device would show it. */
    static int screenPixel(int x, int y) {
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(360, 360);
        // Paints the canvas into a fresh offscreen image instead of reading the real screen, then
        // masks off alpha to leave 0xRRGGBB.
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

    /** The frames of the thread running GameData.mainLoop now, none when there is no such thread. */
    static StackTraceElement[] gameFrames() {
        // Scans every live thread's stack for a GameData.mainLoop frame. With no such thread it
        // returns an empty array, so gameIn is simply false.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement f : stack) {
                if (f.getClassName().equals("unnamed.GameData") && f.getMethodName().equals("mainLoop")) {
                    return stack;
                }
            }
        }
        return new StackTraceElement[0];
    }

    /**
     * Whether the game thread is inside where now: "Class.method", any method of "Class", or a
     * "method" of any class (classes by their simple name, so "XMessage.ask" is the billing one's).
     */
    static boolean gameIn(String where) {
        return inside(gameFrames(), where);
    }

    private static boolean inside(StackTraceElement[] frames, String where) {
        // With a dot, where must equal SimpleClass.method of some frame. Without one, it may match
        // either a simple class name or a method name, so "showMessage" matches that method in any
        // class and "Battle" matches any method of Battle.
        boolean qualified = where.indexOf('.') >= 0;
        for (StackTraceElement f : frames) {
            // Drops the package to leave the simple class name; a nested class keeps its
            // Outer$Inner form.
            String name = f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1);
            if (qualified ? where.equals(name + "." + f.getMethodName())
                    : where.equals(name) || where.equals(f.getMethodName())) {
                return true;
            }
        }
        return false;
    }

    static void waitIn(String where) {
        waitIn(where, where);
    }

    /** Waits, as what, for the game thread to be inside where (as gameIn reads it). */
    static void waitIn(String what, String where) {
        waitFor(what, () -> gameIn(where));
    }

    /** The scene runs with no event, menu, dialog, purchase or battle over it. */
    static boolean onMap() {
        StackTraceElement[] frames = gameFrames();
        // The map counts as idle only when no Battle instance exists and StageScene.run is on the
        // stack, with none of the menu, dialog, event, battle or scene-entry frames on it.
        return GameData.currentMap != null && GameData.currentMap.running && Battle.currentInstance == null
                && inside(frames, "StageScene.run") && !inside(frames, "GameMenu") && !inside(frames, "XMessage")
                && !inside(frames, "StageScene.runEvent") && !inside(frames, "Battle")
                && !inside(frames, "StageScene.onEnter") && !inside(frames, "StageScene.onStart");
    }

    static void waitForMap() {
        waitFor("the map", GameHarness::onMap);
    }

    /** The title menu runs, no scene loaded. */
    static boolean onTitle() {
        return GameData.currentMap == null && gameIn("GameMenu.runTitleMenu");
    }

    /** The stack of the game thread, for a failure's message. */
    static String gameStack() {
        return java.util.Arrays.toString(gameFrames());
    }

    static Displayable current() {
        return Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) {
        // Polls every 50 ms for up to 15 s, then fails with the game thread's stack in the
        // message.
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the game thread: " + gameStack());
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
