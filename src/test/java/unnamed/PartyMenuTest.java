package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The party menu (right soft key on the map) and the 道人 of scene 10 (inlay op 84, cultivation
 * op 92, handbook op 91), in a new game. The hero waits below the 道人 between tests.
 */
public class PartyMenuTest {
    private static ItemRules party;
    private static Hero hero;

    @BeforeClass
    public static void startGame() {
        start();
        newGame();
        party = GameData.playerTeam;
        hero = party.members[0];
        waitAt("GameMenu.playIntro");
        for (int i = 0; i < 40 && at("GameMenu.playIntro"); i++) {
            press(FIRE);
        }
        waitFor("the map", PartyMenuTest::onMap);
        RoleSprite me = GameData.currentMap.heroSprite;
        walkUntil(RIGHT, () -> me.x >= 300);
        hold(UP, 1500);
    }

    @After
    public void backOnTheMap() {
        closeMenus();
    }

    @Test
    public void equipmentPutsAPieceOnAndRaisesTheStats() {
        emptyWeaponSlot();
        party.addEquipment(202, 1);
        int attack = hero.baseAgility;
        int spare = bag(202);
        openWeaponSlot(202);
        press(FIRE);
        waitAt("GameMenu.selectFromList");
        press(FIRE);
        waitAt("GameMenu.applyStatDelta");
        press(FIRE);
        waitFor("the weapon on", () -> weapon() == 202);
        assertEquals(spare - 1, bag(202));
        assertEquals(spare, party.countItem(0, 202));
        assertEquals(attack + 6, hero.baseAgility);
    }

    @Test
    public void aSwapReturnsTheOldPieceAndTakingOffEmptiesTheSlot() {
        emptyWeaponSlot();
        int attack = hero.baseAgility;
        party.addEquipment(202, 1);
        hero.equipItem(2, ItemDb.getItem(0, 202));
        party.addEquipment(272, 1);
        int old = bag(202);
        int spare = bag(272);
        openWeaponSlot(272);
        press(FIRE);
        waitAt("GameMenu.selectFromList");
        press(FIRE);
        waitAt("GameMenu.applyStatDelta");
        press(FIRE);
        waitFor("the new weapon on", () -> weapon() == 272);
        assertEquals(old + 1, bag(202));
        assertEquals(spare - 1, bag(272));
        assertEquals(attack + 7, hero.baseAgility);
        press(FIRE);
        press(FIRE);
        waitAt("GameMenu.selectFromList");
        press(DOWN);
        press(FIRE);
        waitAt("GameMenu.applyStatDelta");
        press(FIRE);
        waitFor("the slot empty", () -> weapon() == -1);
        assertEquals(spare, bag(272));
        assertEquals(attack, hero.baseAgility);
    }

    @Test
    public void aBookFromTheBagTeachesASkillTheSkillPageShows() {
        party.addItem(16, 1);
        hero.addLevels(7 - hero.speed);
        openBagItem(2, 16);
        press(FIRE);
        waitAt("GameMenu.selectEquipRole");
        press(FIRE);
        waitFor("the skill", () -> GameUtil.containsShort((short) 1, hero.skillIds));
        assertFalse(GameUtil.containsShort((short) 0, hero.skillIds));
        assertEquals(0, party.countItem(1, 16));
        closeMenus();
        openMenu(2, "GameMenu.runRoleScreen");
        press(FIRE);
        pause(300);
        assertTrue(at("GameMenu.runRoleScreen"));
    }

    @Test
    public void theBagUsesMedicineOnAChosenMember() {
        party.addItem(0, 1);
        int held = party.countItem(1, 0);
        hero.hp = 10;
        openBagItem(1, 0);
        press(FIRE);
        waitAt("GameMenu.selectEquipRole");
        press(FIRE);
        waitFor("the healing", () -> hero.hp == 70);
        assertEquals(held - 1, party.countItem(1, 0));
    }

    @Test
    public void theBagDiscardsAfterAskingButNotAQuestItem() {
        party.addItem(95, 3);
        openBagItem(4, 95);
        press(DOWN, 2);
        press(FIRE);
        waitAt("GameMenu.showConfirmDialog");
        press(FIRE);
        waitFor("the discard", () -> party.countItem(1, 95) == 0);
        closeMenus();
        party.addItem(88, 1);
        openBagItem(3, 88);
        press(DOWN, 2);
        press(FIRE);
        waitAt("GameMenu.showMessage");
        assertEquals(1, party.countItem(1, 88));
    }

    @Test
    public void aQuestRewardIsClaimedOnceAndOnlyWhenDone() {
        GameData.vars[0] = 1;
        int items = party.countItem(1, 1);
        int equips = party.countItem(0, 205);
        openMenu(4, "GameMenu.runMapScreen");
        press(FIRE);
        press(FIRE);
        waitAt("GameMenu.claimReward");
        press(FIRE);
        waitFor("the reward", () -> party.countItem(1, 1) == items + 1);
        assertEquals(equips + 1, party.countItem(0, 205));
        dismiss();
        press(FIRE);
        waitAt("GameMenu.showMessage");
        dismiss();
        press(DOWN);
        press(FIRE);
        waitAt("GameMenu.showMessage");
        assertEquals(items + 1, party.countItem(1, 1));
        assertEquals(equips + 1, party.countItem(0, 205));
        assertEquals(0, GameData.levelRewardClaimed[1]);
    }

    @Test
    public void inlayJoinsAGemToAWeaponForMoney() {
        party.addEquipment(202, 1);
        party.addItem(105, 1);
        party.setMoney(1000);
        int inlaid = bag(272);
        int weapons = bag(202);
        int gems = party.countItem(1, 105);
        inlay();
        dismiss();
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
        waitAt("GameMenu.showMessage");
        assertTrue(at("GameMenu.craftItem"));
        assertEquals(299, party.getMoney());
        assertEquals(gems, party.countItem(1, 105));
        assertEquals(weapons, bag(202));
    }

    @Test
    public void cultivationIsPaidIn仙缘() {
        int level = party.getCultivationLevel();
        party.addAffinity(GameData.cultivationCosts[level] + 5 - party.getAffinity());
        int hp = hero.maxHp;
        askTheSage(1, "GameMenu.runLevelUp");
        press(FIRE);
        waitAt("GameMenu.confirmBoxSized");
        press(FIRE);
        waitFor("the new level", () -> party.getCultivationLevel() == level + 1);
        assertEquals(5, party.getAffinity());
        assertEquals(hp + 100, hero.maxHp);
    }

    @Test
    public void cultivationWithoutEnough仙缘IsRefused() {
        int level = party.getCultivationLevel();
        party.addAffinity(GameData.cultivationCosts[level] - 1 - party.getAffinity());
        askTheSage(1, "GameMenu.runLevelUp");
        press(FIRE);
        waitAt("GameMenu.confirmBoxSized");
        press(FIRE);
        waitAt("GameMenu.showMessage");
        assertTrue(at("ItemRules.spendMoney"));
        assertEquals(level, party.getCultivationLevel());
        assertEquals(GameData.cultivationCosts[level] - 1, party.getAffinity());
    }

    @Test
    public void theHandbookListsTheWeaponsSeen() {
        party.addEquipment(251, 1);
        askTheSage(2, "GameMenu.drawStartScreen");
        assertEquals(1, GameData.weaponUnlocks[0][1]);
        assertEquals(0, GameData.weaponUnlocks[1][1]);
        press(RIGHT);
        press(FIRE);
        waitAt("GameMenu.drawItemList");
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        pause(300);
        assertFalse(at("GameMenu.drawItemList"));
    }

    // ------------------------------------------------------------------ helpers

    /** The pieces of equipment id in the bag (worn ones not counted). */
    private static int bag(int id) {
        return party.maxTradeCount(id, 0, true);
    }

    private static int weapon() {
        ItemData worn = hero.getEquippedItem(2);
        return worn == null ? -1 : worn.sortOrder;
    }

    private static void emptyWeaponSlot() {
        if (weapon() != -1) {
            hero.unequipSlot(2);
        }
    }

    /** The equipment page, on the weapon slot, with its candidate id picked. */
    private static void openWeaponSlot(int id) {
        openMenu(0, "GameMenu.runEquipScreen");
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        press(RIGHT, indexOf(hero.getEquippableItems(2), id));
    }

    private static int indexOf(ItemData[] list, int id) {
        int index = 0;
        while (list[index].sortOrder != id) {
            index++;
        }
        return index;
    }

    /** Presses OK until no message box is up. */
    private static void dismiss() {
        for (int i = 0; i < 10 && at("GameMenu.showMessage"); i++) {
            press(FIRE);
        }
    }

    /** Party menu entry index, waiting for its screen. */
    private static void openMenu(int index, String screen) {
        press(RIGHT_SOFT);
        waitAt("GameMenu.runEquipMenu");
        press(RIGHT, index);
        press(FIRE);
        waitAt(screen);
    }

    /** The bag on tab tab with item id picked, its action menu (使用|出售|丢弃) open. */
    private static void openBagItem(int tab, int id) {
        ItemData[] list = tab == 1 ? Hero.getMatchingItems(new int[] {0, 2}, true)
                : Hero.getMatchingItems(new int[] {tab == 2 ? 1 : tab == 3 ? 3 : 5}, true);
        int index = indexOf(list, id);
        openMenu(1, "GameMenu.runSkillScreen");
        press(DOWN, tab);
        press(FIRE);
        press(RIGHT, index);
        press(FIRE);
        waitAt("GameMenu.selectFromList");
    }

    private static void closeMenus() {
        for (int i = 0; i < 10 && !onMap(); i++) {
            press(at("GameMenu.showMessage") || at("GameMenu.drawStatBars") ? FIRE : RIGHT_SOFT);
        }
        waitFor("the map", PartyMenuTest::onMap);
    }

    /** Talks to the 道人 and takes his choice-th offer, waiting for its screen. */
    private static void askTheSage(int choice, String screen) {
        press(FIRE);
        waitAt("GameMenu.selectFromList");
        press(DOWN, choice);
        press(FIRE);
        waitAt(screen);
    }

    /** At the 道人's inlay: 青铜剑 (202) and 火灵石 (105) picked, then OK. */
    private static void inlay() {
        askTheSage(0, "GameMenu.craftItem");
        press(FIRE);
        waitAt("GameMenu.selectItem");
        press(RIGHT, indexOf(party.getEquips(), 202));
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitAt("GameMenu.selectItem");
        press(RIGHT, indexOf(Hero.getMatchingItems(new int[] {5}, true), 105));
        press(FIRE);
        press(FIRE);
    }

    private static boolean onMap() {
        return GameData.currentMap != null && GameData.currentMap.running && !at("GameMenu")
                && !at("StageScene.runEvent");
    }

    /** Holds key until the condition holds, then lets go. */
    private static void walkUntil(int key, Condition c) {
        DisplayAccess device = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
        device.keyPressed(key);
        try {
            waitFor("the walk", c);
        } finally {
            device.keyReleased(key);
        }
        pause(300);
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
