package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop of scene 10's 村长 (script op 56) and selling from the bag, in a new game. */
public class ShopTest {
    private static ItemRules party;

    @BeforeClass
    public static void startGame() {
        start();
        newGame();
        party = GameData.playerTeam;
        waitAt("GameMenu.playIntro");
        for (int i = 0; i < 40 && at("GameMenu.playIntro"); i++) {
            press(FIRE);
        }
        waitFor("the map", ShopTest::onMap);
        hold(UP, 800);
    }

    /** Every test ends back on the map. */
    @After
    public void backOnTheMap() {
        for (int i = 0; i < 8 && !onMap(); i++) {
            press(at("GameMenu.showMessage") ? FIRE : RIGHT_SOFT);
        }
        waitFor("the map", ShopTest::onMap);
    }

    @Test
    public void theElderSellsMedicineForMoney() {
        int money = party.getMoney();
        int held = party.countItem(1, 0);
        openShop();
        press(FIRE);
        waitAt("GameMenu.sellOrUseItem");
        press(DOWN);
        press(FIRE);
        waitFor("the purchase", () -> party.countItem(1, 0) == held + 2);
        assertEquals(money - 2 * 20, party.getMoney());
        assertTrue(at("GameMenu.showShop"));
    }

    @Test
    public void aBuyBeyondTheMoneyIsRefused() {
        int money = party.getMoney();
        openShop();
        press(RIGHT, 5);
        press(FIRE);
        waitAt("GameMenu.sellOrUseItem");
        press(FIRE);
        waitAt("ItemRules.trade");
        assertTrue(at("GameMenu.showMessage"));
        assertEquals(money, party.getMoney());
        assertEquals(0, party.countItem(1, 7));
    }

    @Test
    public void aFullStackIsNotSoldMore() {
        int money = party.getMoney();
        party.addItem(4, ItemRules.MAX_COUNT);
        openShop();
        press(RIGHT, 3);
        press(FIRE);
        waitAt("GameMenu.showMessage");
        assertTrue(at("GameMenu.sellOrUseItem"));
        assertEquals(money, party.getMoney());
        assertEquals(ItemRules.MAX_COUNT, party.countItem(1, 4));
    }

    @Test
    public void theBagSellsAnItemForItsPrice() {
        party.addItem(93, 2);
        int money = party.getMoney();
        openBag(4);
        press(DOWN);
        press(FIRE);
        waitAt("GameMenu.sellOrUseItem");
        press(DOWN);
        press(FIRE);
        waitFor("the sale", () -> party.countItem(1, 93) == 0);
        assertEquals(money + 2 * 10, party.getMoney());
    }

    @Test
    public void aQuestItemCannotBeSold() {
        party.addItem(87, 1);
        int money = party.getMoney();
        openBag(3);
        press(DOWN);
        press(FIRE);
        waitAt("GameMenu.showMessage");
        assertTrue(at("GameMenu.sellOrUseItem"));
        assertEquals(1, party.countItem(1, 87));
        assertEquals(money, party.getMoney());
    }

    /** Talks to the 村长 (the hero stands below him, facing him) and takes 购买药品. */
    private static void openShop() {
        press(FIRE);
        for (int i = 0; i < 10 && !at("GameMenu.selectFromList"); i++) {
            press(FIRE);
        }
        waitAt("GameMenu.selectFromList");
        press(FIRE);
        waitAt("GameMenu.showShop");
    }

    /** The party menu's bag (second entry), on tab tab, with its first item offered (使用|出售|丢弃). */
    private static void openBag(int tab) {
        press(RIGHT_SOFT);
        waitAt("GameMenu.runEquipMenu");
        press(RIGHT);
        press(FIRE);
        waitAt("GameMenu.runSkillScreen");
        press(DOWN, tab);
        press(FIRE);
        press(FIRE);
        waitAt("GameMenu.selectFromList");
    }

    private static boolean onMap() {
        return GameData.currentMap != null && GameData.currentMap.running && !at("GameMenu")
                && !at("StageScene.runEvent");
    }

    /** Whether the game thread is inside Class.method (or any method of the class when no dot). */
    private static boolean at(String where) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = t.getStackTrace();
            boolean game = false;
            for (StackTraceElement e : stack) {
                game |= e.getClassName().equals("unnamed.GameData") && e.getMethodName().equals("mainLoop");
            }
            if (!game) {
                continue;
            }
            for (StackTraceElement e : stack) {
                String name = e.getClassName().replace("unnamed.", "");
                if (where.indexOf('.') < 0 ? name.equals(where) : where.equals(name + "." + e.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void waitAt(String where) {
        waitFor(where, () -> at(where));
    }
}
