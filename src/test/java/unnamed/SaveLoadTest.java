/*
 * Exercises saving and loading through the game's own menus and the 村长's script, comparing the
 * game state or the raw record bytes before and after. The tests share one running game:
 * belowTheElder either keeps the hero where he stands or starts a new game and walks him up, so
 * every test can talk to the elder or open the system menu from the map. save and load go through
 * systemMenu and pickSlot, and pickSlot counts its key presses from GameData.saveSlot, or from 0
 * when that is negative. toMap pages through messages and battles until the map runs, and record
 * reads the game_save_N and game_settings stores directly to show what was or was not written.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving and loading in the seven slots, as the player does it: the system menu's 保存记录 and
 * 读取记录, the title's 继续游戏 and the 村长's 保存进度 (script op 40). Every test starts with
 * the hero below the 村长 and facing him, in a new game when he stands elsewhere. Slot 6 stays
 * empty.
 */
public class SaveLoadTest {
    /** Rows of the system menu (GameMenu.pageActions). */
    private static final int SAVE = 4, LOAD = 5, SETTINGS = 6;

    @BeforeClass
    public static void startGame() {
        start();
    }

    /** A new game unless the hero already stands below the 村长, facing him. */
    @Before
    public void belowTheElder() {
        // Up to ten presses clear whatever a previous test left open: FIRE pages a message and
        // RIGHT_SOFT backs out of a menu, until the map or the title menu runs.
        for (int i = 0; i < 10 && !onMap() && !gameIn("GameMenu.runTitleMenu"); i++) {
            press(gameIn("GameMenu.showMessage") ? FIRE : RIGHT_SOFT);
        }
        RoleSprite hero = onMap() ? GameData.currentMap.heroSprite : null;
        // The spot is scene 10 at x 180, at or above y 144, facing direction 3; anything else
        // makes the test start a new game.
        if (hero != null && GameData.sceneId == 10 && hero.x == 180 && hero.y <= 144 && hero.direction == 3) {
            return;
        }
        if (GameData.currentMap != null) {
            toTitle();
        }
        newGame();
        // Holding UP for 800 ms moves the new game's hero into that spot below the elder.
        hold(UP, 800);
    }

    @Test
    public void aSavedGameComesBackFromTheTitle() {
        // The shop's DOWN then FIRE buys two at once, as ShopTest's cost of 2 * 20 shows, hence
        // the + 2; elderChoice(1) leads into one fight, hence battles + 1.
        int bought = GameData.playerTeam.countItem(1, 0) + 2, battles = GameData.battleCount + 1;
        elderChoice(0);
        waitIn("GameMenu.showShop");
        press(FIRE);
        waitIn("GameMenu.tradeItem");
        press(DOWN);
        press(FIRE);
        waitFor("the purchase", () -> GameData.playerTeam.countItem(1, 0) == bought);
        closeMenus();
        elderChoice(1);
        fight();
        hold(LEFT, 300);
        assertEquals(battles, GameData.battleCount);
        RoleSprite hero = GameData.currentMap.heroSprite;
        int[] place = {GameData.sceneId, hero.x, hero.y, hero.direction};
        // The arrays are cloned because vars[60] is changed in place below, and the copy must keep
        // the values that were saved.
        int[] vars = GameData.vars.clone();
        short[] items = GameData.playerTeam.itemIds.clone(), counts = GameData.playerTeam.itemCounts.clone();
        int money = GameData.playerTeam.getMoney(), exp = GameData.heroes[0].exp, hp = GameData.heroes[0].hp;
        save(3);

        // Moving, one var and the money are all changed after the save, so the load must restore
        // each of them.
        hold(DOWN, 300);
        GameData.vars[60]++;
        GameData.playerTeam.addMoney(77);
        toTitle();
        // DOWN then FIRE on the title menu takes its second row, 继续游戏.
        press(DOWN);
        press(FIRE);
        pickSlot(3);
        toMap();
        hero = GameData.currentMap.heroSprite;
        assertArrayEquals(place, new int[] {GameData.sceneId, hero.x, hero.y, hero.direction});
        assertArrayEquals(vars, GameData.vars);
        assertArrayEquals(items, GameData.playerTeam.itemIds);
        assertArrayEquals(counts, GameData.playerTeam.itemCounts);
        assertEquals(money, GameData.playerTeam.getMoney());
        // assertSame checks that the loaded team holds the very entries of GameData.heroes and not
        // separate hero objects.
        assertSame(GameData.heroes[0], GameData.playerTeam.members[0]);
        assertSame(GameData.heroes[1], GameData.playerTeam.members[1]);   // 林婉, from the first talk
        assertEquals(2, GameData.playerTeam.memberCount);
        assertEquals(exp, GameData.heroes[0].exp);
        assertEquals(hp, GameData.heroes[0].hp);
        assertEquals(battles, GameData.battleCount);
    }

    @Test
    public void theElderSavesWithOp40() throws Exception {
        // The clock is read before the save, and the label may carry this time or the next one if
        // it changes while the test runs, so both are accepted.
        String time = GameUtil.formatTimestamp();
        elderChoice(2);
        waitIn("GameMenu.confirmBoxSized");
        press(FIRE);
        saveInChooser(5);
        waitForMap();
        RoleSprite hero = GameData.currentMap.heroSprite;
        // The record begins with the timestamp label and a second UTF string, then the scene id,
        // x, y and direction as ints.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("game_save_5")));
        String label = in.readUTF();
        assertTrue(label, label.equals(time) || label.equals(GameUtil.formatTimestamp()));
        in.readUTF();
        assertArrayEquals(new int[] {10, hero.x, hero.y, hero.direction},
                new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()});
        // The op 40 save also makes slot 5 the current slot.
        assertEquals(5, GameData.saveSlot);
    }

    /**
     * saveProgress's caller grants pending scene rewards; no data sets one pending, so the test
     * plants one before saving.
     */
    @Test
    public void aRewardGrantedAsTheLoadedSceneStartsIsKeptInItsSlot() {
        GameData.rewardItems = new int[] {0};
        GameData.rewardStates = new int[] {1};
        // The planted reward adds one of item (1, 0), so granted is the count expected after it.
        int granted = GameData.playerTeam.countItem(1, 0) + 1;
        try {
            save(2);
            load(2);
            assertEquals(granted, GameData.playerTeam.countItem(1, 0));
            // With no reward pending, the second load must still give granted, so the count comes
            // from slot 2's record and not from a second grant.
            GameData.rewardItems = new int[0];
            load(2);
            assertEquals(granted, GameData.playerTeam.countItem(1, 0));
        } finally {
            // Cleared in finally so that a failed assertion does not leave the planted reward
            // pending for later tests.
            GameData.rewardItems = new int[0];
        }
    }

    @Test
    public void anEmptySlotOrBackLoadsNothing() {
        RoleSprite hero = GameData.currentMap.heroSprite;
        int[] place = {hero.x, hero.y, hero.direction};
        Hero leader = GameData.heroes[0];
        systemMenu(LOAD);
        // Slot 6 is never written, so choosing it shows a message and returns to the chooser.
        pickSlot(6);
        waitIn("GameMenu.showMessage");
        closeMessage();
        assertTrue(gameIn("GameMenu.runSaveSlotList"));
        // The first RIGHT_SOFT leaves the chooser and the second closes the system menu.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForMap();
        // The same sprite object shows that no scene was loaded again, and the same position shows
        // that the hero did not move.
        assertSame(hero, GameData.currentMap.heroSprite);
        assertArrayEquals(place, new int[] {hero.x, hero.y, hero.direction});
        assertSame(leader, GameData.heroes[0]);

        toTitle();
        press(DOWN);
        press(FIRE);
        pickSlot(6);
        waitIn("GameMenu.showMessage");
        closeMessage();
        assertTrue(gameIn("GameMenu.runSaveSlotList"));
        press(RIGHT_SOFT);
        waitIn("GameMenu.runTitleMenu");
        pause(300);
        assertFalse(gameIn("GameMenu.runSaveSlotList"));
        // Backing out from the title's chooser leaves no map loaded and the same leader, so
        // nothing was read.
        assertNull(GameData.currentMap);
        assertSame(leader, GameData.heroes[0]);
        // UP moves the title cursor back up the row that DOWN moved it.
        press(UP);
    }

    @Test
    public void backOrNoToOverwritingSavesNothing() throws Exception {
        int slot = GameData.saveSlot;
        // The chooser starts on GameData.saveSlot, or on slot 0 when that is negative, so this is
        // the record under the cursor; record gives null when there is no store, and two nulls
        // compare equal.
        byte[] underCursor = record("game_save_" + Math.max(slot, 0));
        systemMenu(SAVE);
        waitIn("GameMenu.runSaveSlotList");
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForMap();
        assertEquals(slot, GameData.saveSlot);
        assertArrayEquals(underCursor, record("game_save_" + Math.max(slot, 0)));
        save(1);
        byte[] saved = record("game_save_1");
        hold(DOWN, 300);
        systemMenu(SAVE);
        pickSlot(1);
        waitIn("GameMenu.confirmBoxSized");
        // RIGHT_SOFT answers no to overwriting slot 1.
        press(RIGHT_SOFT);
        waitIn("GameMenu.runSaveSlotList");
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForMap();
        // The hero moved after the first save, so an overwrite would have changed these bytes.
        assertArrayEquals(saved, record("game_save_1"));
    }

    @Test
    public void theRecordRoundTripsHeroesBagAndFlags() {
        ItemRules party = GameData.playerTeam;
        Hero leader = GameData.heroes[0];
        // Each change below touches a different part of the state, and the round trip must carry
        // all of them.
        party.addMember(1);
        party.selectMember(1);
        leader.addLevels(3);
        leader.baseStrength += 50;
        leader.reloadStats();
        leader.exp = 50;
        leader.learnSkill(5);
        ItemData sword = ItemDb.getItem(0, 202);
        assertNotNull(leader.equipItem(sword.grade, sword));
        leader.hp -= 10;
        party.addItem(105, 2);
        party.addEquipment(203, 1);
        party.addAffinity(30);
        party.raiseCultivation();
        GameData.vars[77] = 9;
        GameData.expMultiplier = 2;
        GameData.hasFlight = true;
        GameData.levelCap = 99;
        GameData.levelRewardClaimed[2] = 1;
        GameData.weaponUnlocks[3][1] = 1;
        GameData.itemUseCounts[5] = 3;
        GameData.winCount = 4;
        // The heroes are compared through print strings because the comparison is of field values,
        // not of hero objects.
        String[] heroes = {print(GameData.heroes[0]), print(GameData.heroes[1]), print(GameData.heroes[2])};
        String bag = java.util.Arrays.toString(party.itemIds) + java.util.Arrays.toString(party.itemCounts)
                + java.util.Arrays.toString(party.equipIds) + java.util.Arrays.toString(party.equipCounts);
        int[] progress = {party.getMoney(), party.getAffinity(), party.getCultivationLevel()};
        RoleSprite hero = GameData.currentMap.heroSprite;
        int[] place = {hero.x, hero.y, hero.direction};
        save(4);

        toTitle();
        // The new game resets the state, so the values checked after the load must come from slot
        // 4's record.
        newGame();
        load(4);
        party = GameData.playerTeam;
        hero = GameData.currentMap.heroSprite;
        assertArrayEquals(place, new int[] {hero.x, hero.y, hero.direction});
        assertArrayEquals(heroes, new String[] {print(GameData.heroes[0]), print(GameData.heroes[1]),
                print(GameData.heroes[2])});
        assertArrayEquals(new Hero[] {GameData.heroes[0], GameData.heroes[1]}, party.getMembers());
        // Member 1 was selected before the save, so the current role must again be heroes[1].
        assertSame(GameData.heroes[1], GameData.currentRole);
        assertEquals(bag, java.util.Arrays.toString(party.itemIds) + java.util.Arrays.toString(party.itemCounts)
                + java.util.Arrays.toString(party.equipIds) + java.util.Arrays.toString(party.equipCounts));
        assertArrayEquals(progress, new int[] {party.getMoney(), party.getAffinity(), party.getCultivationLevel()});
        assertEquals(9, GameData.vars[77]);
        assertEquals(2, GameData.expMultiplier);
        assertTrue(GameData.hasFlight);
        assertEquals(99, GameData.levelCap);
        assertEquals(1, GameData.levelRewardClaimed[2]);
        assertEquals(1, GameData.weaponUnlocks[3][1]);
        assertEquals(3, GameData.itemUseCounts[5]);
        assertEquals(4, GameData.winCount);
    }

    @Test
    public void settingsKeepTheirOwnRecord() throws Exception {
        // The settings live in their own store: a save leaves game_settings unchanged, a volume
        // change leaves game_save_0 unchanged, and loading slot 0 keeps the newer settings.
        changeVolume(RIGHT);
        byte[] settings = record("game_settings");
        save(0);
        assertArrayEquals(settings, record("game_settings"));
        byte[] game = record("game_save_0");
        changeVolume(LEFT);
        assertArrayEquals(game, record("game_save_0"));
        int[] values = GameMenu.settingValues.clone();
        load(0);
        assertArrayEquals(values, GameMenu.settingValues);
    }

    // ---------------------------------------------------------------- helpers

    /** Level, exp, hp, qi, the stats, skills and what the hero wears. */
    private static String print(Hero hero) {
        StringBuilder b = new StringBuilder(hero.name + " " + hero.level + " " + hero.exp + " " + hero.hp + " "
                + hero.qi + " " + java.util.Arrays.toString(hero.statsSnapshot()) + " "
                + java.util.Arrays.toString(hero.skillIds));
        // Each equipment slot adds its item's sortOrder, or -1 when it is empty, so both the items
        // and the slots they are in are compared.
        for (ItemData item : hero.getEquipmentArray()) {
            b.append(' ').append(item == null ? -1 : item.sortOrder);
        }
        return b.toString();
    }

    /** The system menu's 游戏设置: the volume one step left or right, kept. */
    private static void changeVolume(int key) {
        systemMenu(SETTINGS);
        waitIn("GameMenu.openSettings");
        press(key);
        // LEFT_SOFT keeps the change, and the confirm box that follows is answered yes.
        press(LEFT_SOFT);
        waitIn("GameMenu.confirmBoxSized");
        press(FIRE);
        closeMessage();
        waitForMap();
    }

    /** The first record of a record store, null when there is no such store. */
    private static byte[] record(String name) throws Exception {
        // openRecordStore with false throws when the store does not exist, so the store list is
        // checked first.
        if (!java.util.Arrays.asList(RecordStore.listRecordStores()).contains(name)) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Loads slot through the system menu and pages on to the map. */
    private static void load(int slot) {
        systemMenu(LOAD);
        pickSlot(slot);
        toMap();
    }

    /** Saves through the system menu into slot, saying yes to overwriting a full one. */
    private static void save(int slot) {
        systemMenu(SAVE);
        saveInChooser(slot);
        // The save leaves the system menu open, and RIGHT_SOFT closes it.
        press(RIGHT_SOFT);
        waitForMap();
    }

    /** Picks slot in the save chooser on show, yes to overwriting, and closes the notice. */
    private static void saveInChooser(int slot) {
        pickSlot(slot);
        // The pause gives an overwrite box time to appear for a full slot; an empty slot goes
        // straight to the notice.
        pause(300);
        if (gameIn("GameMenu.confirmBoxSized")) {
            press(FIRE);
        }
        waitIn("GameMenu.showMessage");
        closeMessage();
    }

    /** In the slot chooser on show, moves from the slot it starts on to slot and takes it. */
    private static void pickSlot(int slot) {
        waitIn("GameMenu.runSaveSlotList");
        // For example, from saveSlot 5 to slot 3 the steps are -2, so UP is pressed twice; with
        // saveSlot -1 and slot 3 the start is 0, so DOWN is pressed three times.
        int steps = slot - Math.max(GameData.saveSlot, 0);
        press(steps < 0 ? UP : DOWN, Math.abs(steps));
        press(FIRE);
    }

    /** Attacks (the command wheel and the target on offer) until the battle is over. */
    private static void fight() {
        waitFor("the battle", () -> gameIn("Battle"));
        // toMap presses FIRE while the game is in Battle, which drives the command wheel and the
        // targets until the map returns.
        toMap();
    }

    /**
     * Presses FIRE through pages of text (what people say) and a battle's choices
     * until the map runs.
     */
    private static void toMap() {
        // The loop stops after 60 seconds without failing, and waitForMap then makes its own
        // check.
        long end = System.currentTimeMillis() + 60000;
        while (!onMap() && System.currentTimeMillis() < end) {
            if (gameIn("showMessage") || gameIn("showInfoPanel") || gameIn("waitPage") || gameIn("Battle")) {
                press(FIRE);
            } else {
                pause(100);
            }
        }
        waitForMap();
    }
}
