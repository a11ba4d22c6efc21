/*
 * Checks the system menu's four purchases and the level-cap refusal by pressing keys in one game
 * started once for the whole class. The effects are read back through money, affinity, the hero's
 * level and the flags each purchase sets. SMSPayCanvas.testPaid decides whether a confirmed pay
 * screen answers paid; only the paid test sets it, and it is cleared after every test. Because the
 * game is shared, each test ends on the map with waitForMap, so the next one can open the system
 * menu again. The paid test also reads the pay counts from the record store, then starts a new
 * game to check that a once-only purchase is handed back unpaid.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrevik.j2me.smspack.util.TextAjust;
import com.dorrevik.j2me.smspack.views.SMSPayCanvas;

/**
 * The system menu's purchases and the level-cap offer, through GameData.purchase, the game's
 * DJQiuMessageDelegate and the SMSPayCanvas stand-in, on the map of a new game.
 */
public class PurchaseTest {

    @BeforeClass
    public static void startGame() {
        start();
        newGame();
    }

    @After
    public void unpaidAgain() {
        SMSPayCanvas.testPaid = false;
    }

    @Test
    public void systemMenuPurchaseAnswersUnpaidAndTheGameGoesOn() {
        int money = GameData.playerTeam.getMoney();
        int affinity = GameData.playerTeam.getAffinity();
        // Compared at the end to show that neither route through the pay screen was counted as
        // paid.
        int paid = GameData.message.payCounts[2];
        systemMenu(0);                                 // 购买仙缘
        confirmPurchase();                             // confirmed on the pay screen: the unpaid notice
        // The second pass reaches the pay screen again and leaves it by back, which must end in
        // the same unpaid notice.
        press(FIRE);
        waitIn("its description", "XMessage.ask");
        press(FIRE);
        waitFor("the pay screen", () -> current() instanceof SMSPayCanvas);
        press(RIGHT_SOFT);                             // left there by back
        // Expecting ClipRegion.instance as the current screen shows that the display returned from
        // the pay screen to the game before the notice.
        waitFor("the notice", () -> current() == ClipRegion.instance && gameIn("XMessage.showNotice"));
        press(FIRE);
        waitFor("the menu again", () -> !gameIn("XMessage.showMessage"));
        press(FIRE);
        waitIn("its description", "XMessage.ask");
        press(RIGHT_SOFT);                             // declined at the description
        waitIn("the notice", "XMessage.showNotice");
        press(FIRE);
        waitFor("the menu again", () -> !gameIn("XMessage.showMessage"));
        // With the menu back on screen, RIGHT_SOFT closes it and returns to the map.
        press(RIGHT_SOFT);
        waitForMap();
        assertEquals(money, GameData.playerTeam.getMoney());
        assertEquals(affinity, GameData.playerTeam.getAffinity());
        assertEquals(paid, GameData.message.payCounts[2]);
    }

    @Test
    public void levelCapOfferWithNoItemAnswersUnpaidAtOnce() {
        Hero hero = GameData.playerTeam.getMembers()[0];
        short level = hero.level;
        int money = GameData.playerTeam.getMoney();
        // Three levels from two under the cap would pass it: with the cap of 60 checked below,
        // level 58 plus 3 gives 61, so the question must lead to a refusal.
        hero.level = (short) (GameData.levelCap - 2);
        try {
            systemMenu(2);                             // 连升三级, two levels under the cap
            waitIn("the level-cap question", "GameMenu.confirmDefault");
            press(FIRE);
            waitIn("the refusal", "GameMenu.showMessageDefault");
            // The refusal must come from GameMenu's own box and not from the XMessage pay flow, so
            // no pay screen was opened.
            assertFalse(gameIn("XMessage.runScreen"));
            pause(600);                                // the box takes keys from its 6th frame
            press(FIRE);
            waitFor("the menu again", () -> gameIn("GameMenu.runPauseMenu") && !gameIn("GameMenu.showMessage")
                    && !gameIn("GameMenu.showMessageDefault"));
            // The cursor goes back up the rows systemMenu(2) moved down, as buyAt does, before the
            // menu is closed.
            press(UP, 2);
            press(RIGHT_SOFT);
            waitForMap();
            assertEquals(60, GameData.levelCap);
            assertEquals(GameData.levelCap - 2, hero.level);
            assertEquals(money, GameData.playerTeam.getMoney());
        } finally {
            // Restored in finally so that a failed assertion does not leave the shared hero at the
            // raised level for later tests.
            hero.level = level;
        }
    }

    @Test
    public void paidAnswersGrantWhatEachMenuItemSays() throws Exception {
        SMSPayCanvas.testPaid = true;
        GameData.vars[0] = 8;                          // far enough in the story for 幻兽飞行
        Hero hero = GameData.playerTeam.getMembers()[0];
        int level = hero.level;
        int money = GameData.playerTeam.getMoney();
        int affinity = GameData.playerTeam.getAffinity();
        openSystemMenu();
        buyAt(0);                                      // 购买仙缘: 50 仙缘, 3000 money
        assertEquals(affinity + 50, GameData.playerTeam.getAffinity());
        // The += keeps the expected total growing, so the four checks expect 3000, 6000, 9000 and
        // 10000 above the starting money.
        assertEquals(money += 3000, GameData.playerTeam.getMoney());
        buyAt(1);                                      // 双倍经验: double exp, 妙手空空, 3000 money
        assertEquals(2, GameData.expMultiplier);
        assertTrue(GameData.hasStealSkill);
        assertEquals(money += 3000, GameData.playerTeam.getMoney());
        buyAt(2);                                      // 连升三级: three levels, 3000 money
        assertEquals(level + 3, hero.level);
        assertEquals(money += 3000, GameData.playerTeam.getMoney());
        buyAt(3);                                      // 幻兽飞行: flight, 1000 money
        assertTrue(GameData.hasFlight);
        assertEquals(money += 1000, GameData.playerTeam.getMoney());
        press(RIGHT_SOFT);
        waitForMap();

        // The pay counts are the first ints of the one record of the store getSaveKey() names.
        RecordStore rs = RecordStore.openRecordStore(GameData.message.getSaveKey(), false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int[] counts = new int[5];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = in.readInt();
        }
        // Each of the four items was bought once, giving {0, 1, 1, 1, 1}; the first count is not
        // touched by these purchases.
        assertArrayEquals(new int[] {0, 1, 1, 1, 1}, counts);
        // Zeroing the in-memory count and calling init must bring back 1, so init reads the counts
        // again from the stored record.
        GameData.message.payCounts[1] = 0;
        GameData.message.init();
        assertEquals(1, GameData.message.payCounts[1]);

        // 双倍经验 may be bought once: in a new game it is given again, unpaid, with no dialog.
        SMSPayCanvas.testPaid = false;
        toTitle();
        newGame();
        // The new game starts at a multiplier of 1, so the 2 asserted below can only come from the
        // kept purchase.
        assertEquals(1, GameData.expMultiplier);
        money = GameData.playerTeam.getMoney();
        systemMenu(1);
        waitIn("the kept purchase's notice", "XMessage.showNotice");
        // No ask on the stack shows that the description dialog was skipped entirely.
        assertFalse(gameIn("XMessage.ask"));
        press(FIRE);
        waitFor("the menu again", () -> !gameIn("XMessage.showMessage"));
        assertEquals(2, GameData.expMultiplier);
        assertEquals(money + 3000, GameData.playerTeam.getMoney());
        // systemMenu(1) left the cursor on row 1, so one UP brings it back to the top before the
        // menu closes.
        press(UP);
        press(RIGHT_SOFT);
        waitForMap();
    }

    /**
     * The pay screen's text, drawn by TextAjust: the last line is skipped before the start line and
     * clipped below the bound like the others, and a drawn one counts in the y returned.
     */
    @Test
    public void theLastLineOfTheFeeTextKeepsTheSkipAndClipRules() {
        Font font = Font.getDefaultFont();
        // The expected step per line is the font height plus the 2 passed as the last argument.
        int line = font.getHeight() + 2;
        Image image = Image.createImage(100, 100);
        assertArrayEquals(new int[] {10 + 2 * line, 0},
                TextAjust.drawWrappedText(image.getGraphics(), "a\nb", font, 90, 100, 0, 0, 10, 2));
        image = Image.createImage(100, 100);
        assertArrayEquals(new int[] {10, 0},
                TextAjust.drawWrappedText(image.getGraphics(), "a", font, 90, 100, 1, 0, 10, 2));
        // A bound of 5 is above the line's y of 10, so the line is clipped: y stays 10 and the
        // second value becomes 1.
        assertArrayEquals(new int[] {10, 1},
                TextAjust.drawWrappedText(image.getGraphics(), "a", font, 90, 5, 0, 0, 10, 2));
        // A mutable MIDP image starts white, so an all-white image proves that neither of the last
        // two calls drew anything; the mask drops the alpha byte.
        int[] pixels = new int[100 * 100];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 100);
        for (int p : pixels) {
            assertEquals("nothing drawn", 0xFFFFFF, p & 0xFFFFFF);
        }
    }

    /** From the open system menu: buys the entry at row, the pay screen answered by confirm. */
    private static void buyAt(int row) {
        // The menu must be idle, with no message left from the previous purchase, before the
        // cursor is moved.
        waitFor("the menu", () -> gameIn("GameMenu.runPauseMenu") && !gameIn("XMessage.showMessage"));
        press(DOWN, row);
        press(FIRE);
        confirmPurchase();
        // Moving back up the same rows leaves the cursor at the top, so the next row number again
        // counts from row 0.
        press(UP, row);
    }
}
