/*
 * Exercises the party menu and the offers of the scene-10 道人 within one new game. The class setup
 * parks the hero below him, and every screen is closed after each test. No test order is fixed, so
 * each test adds the items, money, 仙缘 or level it needs and compares counts before and after
 * rather than fixed totals. The bag helper leaves worn pieces out while countItem includes them,
 * which is how a worn piece is told apart from a spare. Menus are driven by key presses and
 * awaited by the name of the game method that is running, and the helpers wrap the key sequences
 * for the equipment page, the 道人's offers and the inlay.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The party menu (right soft key on the map) and the 道人 of scene 10 (inlay op 84, cultivation
 * op 92, handbook op 91), in a new game. The hero waits below the 道人 between tests.
 */
public class PartyMenuTest {
    /**
     * The party and its first member, read once after newGame; every test reads and changes these
     * same objects.
     */
    private static ItemRules party;
    private static Hero hero;

    @BeforeClass
    public static void startGame() {
        start();
        newGame();
        party = GameData.playerTeam;
        hero = party.members[0];
        RoleSprite me = GameData.currentMap.heroSprite;
        // Walking right to x 300 and then up until blocked leaves the hero below the 道人, facing
        // up, so a FIRE press talks to him.
        walkUntil(RIGHT, () -> me.x >= 300);
        hold(UP, 1500);
    }

    @After
    public void backOnTheMap() {
        // Every test, passing or failing, ends back on the map so the next one can open its own
        // menu.
        closeMenus();
    }

    @Test
    public void equipmentPutsAPieceOnAndRaisesTheStats() {
        // Emptied by a direct call so the stat change is measured from a bare weapon slot.
        emptyWeaponSlot();
        party.addEquipment(202, 1);
        int attack = hero.baseAgility;
        int spare = bag(202);
        wearWeapon(202);
        assertEquals(spare - 1, bag(202));
        // countItem still counts the worn piece, so it equals the bag count from before wearing,
        // while the bag count drops by one.
        assertEquals(spare, party.countItem(0, 202));
        assertEquals(attack + 6, hero.baseAgility);
    }

    @Test
    public void aSwapReturnsTheOldPieceAndTakingOffEmptiesTheSlot() {
        emptyWeaponSlot();
        int attack = hero.baseAgility;
        party.addEquipment(202, 1);
        // 202 is put on by a direct call, so only the swap to 272 goes through the menu.
        hero.equipItem(2, ItemDb.getItem(0, 202));
        party.addEquipment(272, 1);
        int old = bag(202);
        int spare = bag(272);
        wearWeapon(272);
        assertEquals(old + 1, bag(202));
        assertEquals(spare - 1, bag(272));
        // The change is measured from the bare slot: 272 gives +7, where 202 gave +6 in the other
        // test.
        assertEquals(attack + 7, hero.baseAgility);
        // The slot is opened again and the second list entry is picked. Once the result is
        // confirmed, 272 returns to the bag and the stat returns to its bare value.
        press(FIRE);
        press(FIRE);
        waitIn("GameMenu.selectFromList");
        press(DOWN);
        press(FIRE);
        waitIn("GameMenu.applyStatDelta");
        press(FIRE);
        waitFor("the slot empty", () -> weapon() == -1);
        assertEquals(spare, bag(272));
        assertEquals(attack, hero.baseAgility);
    }

    @Test
    public void aBookFromTheBagTeachesASkillTheSkillPageShows() {
        party.addItem(16, 1);
        // Adds 7 - level levels, which brings the hero to level 7 from a lower level.
        hero.addLevels(7 - hero.level);
        openBagItem(2, 16);
        press(FIRE);
        waitIn("GameMenu.selectEquipRole");
        press(FIRE);
        waitFor("the skill", () -> GameUtil.containsShort((short) 1, hero.skillIds));
        // The book gives skill id 1, not id 0, and the single copy added is used up.
        assertFalse(GameUtil.containsShort((short) 0, hero.skillIds));
        assertEquals(0, party.countItem(1, 16));
        closeMenus();
        openMenu(2, "GameMenu.runSkillScreen");
        press(FIRE);
        pause(300);
        assertTrue(gameIn("GameMenu.runSkillScreen"));
    }

    @Test
    public void theBagUsesMedicineOnAChosenMember() {
        party.addItem(0, 1);
        int held = party.countItem(1, 0);
        hero.hp = 10;
        openBagItem(1, 0);
        press(FIRE);
        waitIn("GameMenu.selectEquipRole");
        press(FIRE);
        // The dose is measured by hp rising from 10 to 70.
        waitFor("the healing", () -> hero.hp == 70);
        assertEquals(held - 1, party.countItem(1, 0));
    }

    @Test
    public void theBagDiscardsAfterAskingButNotAQuestItem() {
        party.addItem(95, 3);
        openBagItem(4, 95);
        // Two DOWN presses reach the third action, and confirming it removes the whole stack of
        // three.
        press(DOWN, 2);
        press(FIRE);
        waitIn("GameMenu.showConfirmDialog");
        press(FIRE);
        waitFor("the discard", () -> party.countItem(1, 95) == 0);
        closeMenus();
        party.addItem(88, 1);
        openBagItem(3, 88);
        press(DOWN, 2);
        press(FIRE);
        // Item 88 gets a message instead of the confirmation dialog, and it stays in the bag.
        waitIn("GameMenu.showMessage");
        assertEquals(1, party.countItem(1, 88));
    }

    @Test
    public void aQuestRewardIsClaimedOnceAndOnlyWhenDone() {
        // Step 1 of the story makes the first quest count as done.
        GameData.vars[0] = 1;
        int items = party.countItem(1, 1);
        int equips = party.countItem(0, 205);
        openMenu(4, "GameMenu.runQuestScreen");
        press(FIRE);
        press(FIRE);
        waitIn("GameMenu.claimReward");
        press(FIRE);
        waitFor("the reward", () -> party.countItem(1, 1) == items + 1);
        assertEquals(equips + 1, party.countItem(0, 205));
        closeMessage();
        // A second claim of the same reward and a claim for the next quest both end in a message,
        // and the counts stay as they were.
        press(FIRE);
        waitIn("GameMenu.showMessage");
        closeMessage();
        press(DOWN);
        press(FIRE);
        waitIn("GameMenu.showMessage");
        assertEquals(items + 1, party.countItem(1, 1));
        assertEquals(equips + 1, party.countItem(0, 205));
        assertEquals(0, GameData.levelRewardClaimed[1]);
    }

    @Test
    public void inlayJoinsAGemToAWeaponForMoney() {
        party.addEquipment(202, 1);
        party.addItem(105, 1);
        // The inlay takes 300 here, so 1000 becomes 700, and the next test's 299 is exactly one
        // short.
        party.setMoney(1000);
        int inlaid = bag(272);
        int weapons = bag(202);
        int gems = party.countItem(1, 105);
        inlay();
        closeMessage();
        waitFor("the inlaid weapon", () -> bag(272) == inlaid + 1);
        assertEquals(700, party.getMoney());
        assertEquals(weapons - 1, bag(202));
        assertEquals(gems - 1, party.countItem(1, 105));
    }

    @Test
    public void inlayWithoutTheMoneyChangesNothing() {
        party.addEquipment(202, 1);
        party.addItem(105, 1);
        party.setMoney(299);
        int gems = party.countItem(1, 105);
        int weapons = bag(202);
        inlay();
        waitIn("GameMenu.showMessage");
        // The message comes up while craftItem is still running, so the refusal leaves the inlay
        // screen open and takes nothing.
        assertTrue(gameIn("GameMenu.craftItem"));
        assertEquals(299, party.getMoney());
        assertEquals(gems, party.countItem(1, 105));
        assertEquals(weapons, bag(202));
    }

    @Test
    public void inlayCostsWhatTheMatchingRecipeAsks() {
        int[][] recipes = GameData.inlayRecipes;
        // Appends a recipe with the same base, another gem and a price of 900. The inlay with gem
        // 105 must still cost 300, so the price comes from the recipe matching both items. The
        // original array is put back in finally.
        GameData.inlayRecipes = java.util.Arrays.copyOf(recipes, recipes.length + 1);
        GameData.inlayRecipes[recipes.length] = new int[] {202, 106, 900, 296};   // the same base with 玄灵石
        try {
            party.addEquipment(202, 1);
            party.addItem(105, 1);
            party.setMoney(1000);
            int inlaid = bag(272);
            inlay();
            closeMessage();
            waitFor("the inlaid weapon", () -> bag(272) == inlaid + 1);
            assertEquals(700, party.getMoney());
        } finally {
            GameData.inlayRecipes = recipes;
        }
    }

    @Test
    public void cultivationIsPaidIn仙缘() {
        int level = party.getCultivationLevel();
        // Sets 仙缘 to the next level's cost plus 5, so exactly 5 is left after paying, and maxHp
        // rises by 100.
        party.addAffinity(GameData.cultivationCosts[level] + 5 - party.getAffinity());
        int hp = hero.maxHp;
        askTheSage(1, "GameMenu.runLevelUp");
        press(FIRE);
        waitIn("GameMenu.confirmBoxSized");
        press(FIRE);
        waitFor("the new level", () -> party.getCultivationLevel() == level + 1);
        assertEquals(5, party.getAffinity());
        assertEquals(hp + 100, hero.maxHp);
    }

    @Test
    public void cultivationWithoutEnough仙缘IsRefused() {
        int level = party.getCultivationLevel();
        // One short of the cost, so the refusal must leave both the level and the 仙缘 as they were.
        party.addAffinity(GameData.cultivationCosts[level] - 1 - party.getAffinity());
        askTheSage(1, "GameMenu.runLevelUp");
        press(FIRE);
        waitIn("GameMenu.confirmBoxSized");
        press(FIRE);
        waitIn("GameMenu.showMessage");
        // The refusal message is shown while spendAffinity is still running.
        assertTrue(gameIn("ItemRules.spendAffinity"));
        assertEquals(level, party.getCultivationLevel());
        assertEquals(GameData.cultivationCosts[level] - 1, party.getAffinity());
    }

    @Test
    public void theHandbookListsTheWeaponsSeen() {
        party.addEquipment(251, 1);
        askTheSage(2, "GameMenu.runHandbook");
        assertEquals(1, GameData.weaponUnlocks[0][1]);
        assertEquals(0, GameData.weaponUnlocks[1][1]);
        // The second entry opens its detail view. After backing out, the entry below it opens
        // none.
        press(RIGHT);
        press(FIRE);
        waitIn("GameMenu.showItemDetail");
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        pause(300);
        assertFalse(gameIn("GameMenu.showItemDetail"));
    }

    // ------------------------------------------------------------------ helpers

    /** The pieces of equipment id in the bag (worn ones not counted). */
    private static int bag(int id) {
        // Calls maxTradeCount with 0 and true; the tests use it only for before-and-after
        // differences.
        return party.maxTradeCount(id, 0, true);
    }

    private static int weapon() {
        ItemData worn = hero.getEquippedItem(2);
        // -1 stands for an empty slot; otherwise the worn item's sortOrder is returned, which the
        // tests compare with equipment ids.
        return worn == null ? -1 : worn.sortOrder;
    }

    private static void emptyWeaponSlot() {
        // Only calls unequipSlot when something is worn.
        if (weapon() != -1) {
            hero.unequipSlot(2);
        }
    }

    /** On the equipment page's weapon slot, picks candidate id and puts it on. */
    private static void wearWeapon(int id) {
        // FIRE, two DOWN presses and FIRE open the candidates for slot 2. RIGHT then moves as many
        // places as id's index in getEquippableItems(2), so the list order must match what the
        // screen shows.
        openMenu(0, "GameMenu.runEquipScreen");
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        press(RIGHT, indexOf(hero.getEquippableItems(2), id));
        press(FIRE);
        waitIn("GameMenu.selectFromList");
        press(FIRE);
        waitIn("GameMenu.applyStatDelta");
        press(FIRE);
        waitFor("the weapon on", () -> weapon() == id);
    }

    /** Party menu entry index, waiting for its screen. */
    private static void openMenu(int index, String screen) {
        // The entry is chosen by index through partyMenu, and the method returns only once the
        // given screen method is running.
        partyMenu(index);
        waitIn(screen);
    }

    /** Talks to the 道人 and takes his choice-th offer, waiting for its screen. */
    private static void askTheSage(int choice, String screen) {
        // FIRE talks to the 道人, since the hero faces him, and choice counts DOWN presses from the
        // first offer.
        press(FIRE);
        waitIn("GameMenu.selectFromList");
        press(DOWN, choice);
        press(FIRE);
        waitIn(screen);
    }

    /** At the 道人's inlay: 青铜剑 (202) and 火灵石 (105) picked, then OK. */
    private static void inlay() {
        // Offer 0 opens the inlay. The first picker selects 202 by its index in getEquips, DOWN
        // moves to the second slot, the gem picker selects 105 by its index in the
        // getMatchingItems list, and the last FIRE confirms.
        askTheSage(0, "GameMenu.craftItem");
        press(FIRE);
        waitIn("GameMenu.selectItem");
        press(RIGHT, indexOf(party.getEquips(), 202));
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitIn("GameMenu.selectItem");
        press(RIGHT, indexOf(Hero.getMatchingItems(new int[] {5}, true), 105));
        press(FIRE);
        press(FIRE);
    }
}
