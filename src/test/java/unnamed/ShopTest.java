/*
 * Checks buying from the 村长's shop and selling from the bag, in one new game for the whole class.
 * The hero is walked up to the elder once, and @After closes the menus, so every test starts on
 * the map in the same spot. Each test compares money and item counts on the shared ItemRules
 * before and after.
 */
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
        hold(UP, 800);
    }

    /** Every test ends back on the map. */
    @After
    public void backOnTheMap() {
        closeMenus();
    }

    @Test
    public void theElderSellsMedicineForMoney() {
        int money = party.getMoney();
        int held = party.countItem(1, 0);
        openShop();
        press(FIRE);
        waitIn("GameMenu.tradeItem");
        press(DOWN);
        press(FIRE);
        // DOWN raises the amount to two, so two are bought and 2 * 20 is paid.
        waitFor("the purchase", () -> party.countItem(1, 0) == held + 2);
        assertEquals(money - 2 * 20, party.getMoney());
        assertTrue(gameIn("GameMenu.showShop"));
    }

    @Test
    public void aBuyBeyondTheMoneyIsRefused() {
        int money = party.getMoney();
        openShop();
        // The sixth entry is expected to be item 7, which costs more than the party holds, so the
        // purchase is refused and nothing changes.
        press(RIGHT, 5);
        press(FIRE);
        waitIn("GameMenu.tradeItem");
        press(FIRE);
        waitIn("ItemRules.trade");
        assertTrue(gameIn("GameMenu.showMessage"));
        assertEquals(money, party.getMoney());
        assertEquals(0, party.countItem(1, 7));
    }

    @Test
    public void aFullStackIsNotSoldMore() {
        int money = party.getMoney();
        // Filling item 4 to MAX_COUNT makes the shop's fourth entry refuse the sale before any
        // trade starts.
        party.addItem(4, ItemRules.MAX_COUNT);
        openShop();
        press(RIGHT, 3);
        press(FIRE);
        waitIn("GameMenu.showMessage");
        assertTrue(gameIn("GameMenu.tradeItem"));
        assertEquals(money, party.getMoney());
        assertEquals(ItemRules.MAX_COUNT, party.countItem(1, 4));
    }

    @Test
    public void theBagSellsAnItemForItsPrice() {
        // Two of item 93 are sold at 10 each, so the money rises by 2 * 10 and the count falls to
        // 0.
        party.addItem(93, 2);
        int money = party.getMoney();
        openBagItem(4, 93);
        press(DOWN);
        press(FIRE);
        waitIn("GameMenu.tradeItem");
        press(DOWN);
        press(FIRE);
        waitFor("the sale", () -> party.countItem(1, 93) == 0);
        assertEquals(money + 2 * 10, party.getMoney());
    }

    @Test
    public void aQuestItemCannotBeSold() {
        // Item 87 is refused at the sale step, so both the count and the money stay as they were.
        party.addItem(87, 1);
        int money = party.getMoney();
        openBagItem(3, 87);
        press(DOWN);
        press(FIRE);
        waitIn("GameMenu.showMessage");
        assertTrue(gameIn("GameMenu.tradeItem"));
        assertEquals(1, party.countItem(1, 87));
        assertEquals(money, party.getMoney());
    }

    /** Talks to the 村长 (the hero stands below him, facing him) and takes 购买药品. */
    private static void openShop() {
        elderChoice(0);
        waitIn("GameMenu.showShop");
    }
}
