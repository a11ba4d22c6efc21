package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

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
        toMap();
    }

    @After
    public void unpaidAgain() {
        SMSPayCanvas.testPaid = false;
    }

    @Test
    public void systemMenuPurchaseAnswersUnpaidAndTheGameGoesOn() {
        int money = GameData.playerTeam.getMoney();
        int affinity = GameData.playerTeam.getAffinity();
        int paid = GameData.message.payCounts[2];
        openSystemMenu();
        press(FIRE);                                   // 购买仙缘
        waitFor("its description", () -> gameIn("XMessage.ask"));
        press(FIRE);
        waitFor("the pay screen", () -> current() instanceof SMSPayCanvas);
        press(FIRE);                                   // confirmed there
        waitFor("the unpaid notice on the game canvas", () -> current() == ClipRegion.instance
                && gameIn("XMessage.showNotice"));
        press(FIRE);
        waitFor("the menu again", () -> !gameIn("XMessage.showMessage"));
        press(FIRE);
        waitFor("its description", () -> gameIn("XMessage.ask"));
        press(FIRE);
        waitFor("the pay screen", () -> current() instanceof SMSPayCanvas);
        press(RIGHT_SOFT);                             // left there by back
        waitFor("the notice", () -> current() == ClipRegion.instance && gameIn("XMessage.showNotice"));
        press(FIRE);
        waitFor("the menu again", () -> !gameIn("XMessage.showMessage"));
        press(FIRE);
        waitFor("its description", () -> gameIn("XMessage.ask"));
        press(RIGHT_SOFT);                             // declined at the description
        waitFor("the notice", () -> gameIn("XMessage.showNotice"));
        press(FIRE);
        waitFor("the menu again", () -> !gameIn("XMessage.showMessage"));
        press(RIGHT_SOFT);
        toMap();
        assertEquals(money, GameData.playerTeam.getMoney());
        assertEquals(affinity, GameData.playerTeam.getAffinity());
        assertEquals(paid, GameData.message.payCounts[2]);
    }

    @Test
    public void levelCapOfferWithNoItemAnswersUnpaidAtOnce() {
        Hero hero = GameData.playerTeam.getMembers()[0];
        short level = hero.speed;
        int money = GameData.playerTeam.getMoney();
        hero.speed = (short) (GameData.levelCap - 2);
        try {
            openSystemMenu();
            press(DOWN, 2);
            press(FIRE);                               // 连升三级, two levels under the cap
            waitFor("the level-cap question", () -> gameIn("GameMenu.confirmDefault"));
            press(FIRE);
            waitFor("the refusal", () -> gameIn("GameMenu.showMessageDefault"));
            assertFalse(gameIn("XMessage.runScreen"));
            pause(600);                                // the box takes keys from its 6th frame
            press(FIRE);
            waitFor("the menu again", () -> gameIn("GameMenu.runMainMenu") && !gameIn("GameMenu.showMessage"));
            press(UP, 2);
            press(RIGHT_SOFT);
            toMap();
            assertEquals(60, GameData.levelCap);
            assertEquals(GameData.levelCap - 2, hero.speed);
            assertEquals(money, GameData.playerTeam.getMoney());
        } finally {
            hero.speed = level;
        }
    }

    @Test
    public void paidAnswersGrantWhatEachMenuItemSays() throws Exception {
        SMSPayCanvas.testPaid = true;
        GameData.vars[0] = 8;                          // far enough in the story for 幻兽飞行
        Hero hero = GameData.playerTeam.getMembers()[0];
        int level = hero.speed;
        int money = GameData.playerTeam.getMoney();
        int affinity = GameData.playerTeam.getAffinity();
        openSystemMenu();
        buyAt(0);                                      // 购买仙缘: 50 仙缘, 3000 money
        assertEquals(affinity + 50, GameData.playerTeam.getAffinity());
        assertEquals(money += 3000, GameData.playerTeam.getMoney());
        buyAt(1);                                      // 双倍经验: double exp, 妙手空空, 3000 money
        assertEquals(2, GameData.expMultiplier);
        assertTrue(GameData.hasStealSkill);
        assertEquals(money += 3000, GameData.playerTeam.getMoney());
        buyAt(2);                                      // 连升三级: three levels, 3000 money
        assertEquals(level + 3, hero.speed);
        assertEquals(money += 3000, GameData.playerTeam.getMoney());
        buyAt(3);                                      // 幻兽飞行: flight, 1000 money
        assertTrue(GameData.hasFlight);
        assertEquals(money += 1000, GameData.playerTeam.getMoney());
        press(RIGHT_SOFT);
        toMap();

        // The pay counts are the first ints of the one record of the store getSaveKey() names.
        RecordStore rs = RecordStore.openRecordStore(GameData.message.getSaveKey(), false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int[] counts = new int[5];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = in.readInt();
        }
        assertArrayEquals(new int[] {0, 1, 1, 1, 1}, counts);
        GameData.message.payCounts[1] = 0;
        GameData.message.init();
        assertEquals(1, GameData.message.payCounts[1]);

        // 双倍经验 may be bought once: in a new game it is given again, unpaid, with no dialog.
        SMSPayCanvas.testPaid = false;
        openSystemMenu();
        press(DOWN, 7);
        press(FIRE);                                   // 返回主菜单
        waitFor("its question", () -> gameIn("GameMenu.confirmDefault"));
        press(FIRE);
        waitFor("the title", () -> GameData.currentMap == null && gameIn("GameMenu.runCellPicker"));
        newGame();
        toMap();
        assertEquals(1, GameData.expMultiplier);
        money = GameData.playerTeam.getMoney();
        openSystemMenu();
        press(DOWN);
        press(FIRE);
        waitFor("the kept purchase's notice", () -> gameIn("XMessage.showNotice"));
        assertFalse(gameIn("XMessage.ask"));
        press(FIRE);
        waitFor("the menu again", () -> !gameIn("XMessage.showMessage"));
        assertEquals(2, GameData.expMultiplier);
        assertEquals(money + 3000, GameData.playerTeam.getMoney());
        press(UP);
        press(RIGHT_SOFT);
        toMap();
    }

    /** From the open system menu: buys the entry at row, the pay screen answered by confirm. */
    private static void buyAt(int row) {
        waitFor("the menu", () -> gameIn("GameMenu.runMainMenu") && !gameIn("XMessage.showMessage"));
        press(DOWN, row);
        press(FIRE);
        waitFor("the description", () -> gameIn("XMessage.ask"));
        press(FIRE);
        waitFor("the pay screen", () -> current() instanceof SMSPayCanvas);
        press(FIRE);
        waitFor("the notice", () -> current() == ClipRegion.instance && gameIn("XMessage.showNotice"));
        press(FIRE);
        waitFor("the menu again", () -> !gameIn("XMessage.showMessage"));
        press(UP, row);
    }

    private static void openSystemMenu() {
        press(LEFT_SOFT);
        waitFor("the system menu", () -> gameIn("GameMenu.runMainMenu"));
    }

    /** Presses through the prologue, then waits until the scene runs with nothing over it. */
    static void toMap() {
        long end = System.currentTimeMillis() + 20000;
        while (!(gameIn("StageScene.run") && !gameIn("GameMenu.") && !gameIn("XMessage.")
                && !gameIn("StageScene.runEvent"))) {
            assertTrue("the map", System.currentTimeMillis() < end);
            if (gameIn("GameMenu.playIntro")) {
                press(FIRE);
            } else {
                pause(100);
            }
        }
    }

    /** Whether a frame of the game thread (the one in GameData.mainLoop) is Class.method, or starts so. */
    static boolean gameIn(String frame) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean game = false;
            boolean found = false;
            for (StackTraceElement e : stack) {
                String name = e.getClassName();
                name = name.substring(name.lastIndexOf('.') + 1) + "." + e.getMethodName();
                game |= name.equals("GameData.mainLoop");
                found |= name.startsWith(frame);
            }
            if (game) {
                return found;
            }
        }
        return false;
    }
}
