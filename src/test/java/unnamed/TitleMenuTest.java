/*
 * Drives the title menu with GameHarness key presses. The game starts once for the whole class.
 * The title counts as shown while the screen pixel at (5, 5) matches the cover image. Every test
 * begins on the title with the cursor on the first entry and moves it back there before it ends,
 * so the tests share one running game and rely on that cursor position.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's jobs, through GameMIDlet as the device starts it. */
public class TitleMenuTest {
    /**
     * Top-left pixel of /fengmian.png, read once; onTitle compares the screen pixel at (5, 5) with
     * it to recognise the title.
     */
    private static int cover;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        cover = imagePixel("/fengmian.png", 0, 0);
    }

    @Before
    public void onTitle() {
        // Both checks are needed: ClipRegion.instance can be current while it draws something
        // other than the title.
        waitFor("the title", () -> current() == ClipRegion.instance && screenPixel(5, 5) == cover);
    }

    @Test
    public void helpShowsOverTheTitleAndBackReturns() {
        press(DOWN, 3);
        press(FIRE);
        waitFor("the help text", () -> screenPixel(5, 5) != cover);
        press(RIGHT_SOFT);
        waitFor("the title again", () -> screenPixel(5, 5) == cover);
        // Moves back up the three entries taken above, leaving the cursor on the first entry for
        // the next test.
        press(UP, 3);
    }

    @Test
    public void aboutOpensAndComesBack() {
        press(DOWN, 4);
        press(FIRE);
        waitFor("the About screen", () -> current() instanceof Alert);
        assertTrue(((Alert) current()).getString().startsWith("Program"));
        // Dismissing the Alert should give the display back to the canvas that was current when
        // About opened.
        choose(Alert.DISMISS_COMMAND);
        waitFor("the game canvas", () -> current() == ClipRegion.instance);
        press(UP, 4);
    }

    @Test
    public void settingsAreSavedAndAppliedAtTheNextStart() {
        press(DOWN, 2);
        press(FIRE);
        press(LEFT, 2);
        press(DOWN);
        press(RIGHT);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor("the title", () -> screenPixel(5, 5) == cover);
        // A copy, so the reset and reload below cannot change the values being compared.
        int[] chosen = GameMenu.settingValues.clone();
        assertEquals(3, chosen[0]);
        assertEquals(0, chosen[1]);
        // Resetting first means the equality below holds only if loadSettings reads the saved
        // values back.
        GameMenu.initSettings();
        GameData.loadSettings();
        assertArrayEquals(chosen, GameMenu.settingValues);
        press(UP, 2);
    }

    @Test
    public void keysWithNoTitleMeaningDoNothing() {
        press(LEFT);
        press(RIGHT);
        press(RIGHT_SOFT);
        press(javax.microedition.lcdui.Canvas.KEY_STAR);
        // Gives any reaction to the keys above time to show before the screen is checked.
        pause(300);
        assertEquals(cover, screenPixel(5, 5));
        // A null map shows that none of these keys started a game.
        assertNull(GameData.currentMap);
        assertSame(ClipRegion.instance, current());
    }
}
