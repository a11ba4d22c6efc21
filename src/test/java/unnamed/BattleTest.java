/*
 * Plays battles on the first map from start to end through the harness's key presses, and checks
 * each outcome in the game's static state. @BeforeClass starts the game once, with fixed rolls and
 * a new game, so every test shares one running game. @Before returns to the map, restores the hero
 * and keeps a charm in the bag. Each test that opens a battle ends it by fleeing with that charm
 * or by winning. The helpers walk the hero, open a battle and turn the command wheel, and they
 * wait on the game thread's stack through gameIn.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Battles on the first map (scene 10): the elder's duel (op 81, army 1, result in vars[11]), the
 * wolf at (360, 360) (army 0, result in vars[14]) and the auto-battle wolf at (60, 60) (flag 0x2);
 * the command wheel (LEFT skill, FIRE attack, RIGHT item), targets, skills, items and the charm
 * 遁地符 (item 11) that flees, all through keys.
 */
public class BattleTest {
    @Rule
    public Timeout timeout = Timeout.seconds(150);

    /**
     * Item ids for the charm and the herb; both are counted in item category 1.
     */
    static final int CHARM = 11, HERB = 0;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        fixRolls();
        newGame();
        GameData.vars[0] = 1;                // the elder met: no companion joins, the hero fights alone
    }

    /** Each test starts on the map with the hero whole and a charm in the bag. */
    @Before
    public void wholeOnTheMapWithACharm() {
        toMap();
        hero().resetForBattle();
        if (GameData.playerTeam.countItem(1, CHARM) == 0) {
            GameData.playerTeam.addItem(CHARM, 1);
        }
    }

    @Test
    public void theElderStartsTheDuelFromHisScript() {
        duel();
        Battle battle = Battle.currentInstance;
        assertTrue(battle.enemyArmy instanceof EnemyArmy);
        BattleUnit bandit = battle.enemyArmy.units[0];
        assertEquals(1, battle.enemyArmy.units.length);
        assertEquals("山贼", bandit.name);
        assertTrue(bandit.alive);
        assertEquals(150, bandit.maxHp);
        assertEquals(bandit.maxHp, bandit.hp);
        assertEquals(0x800, Battle.battleFlags);
        assertSame(hero(), battle.playerArmy.units[0]);
        // After fleeing, the duel's result is 3 and the elder's script still runs on to a closing
        // message.
        flee();
        assertEquals(3, GameData.vars[11]);
        waitIn("the elder's closing line", "showMessage");
    }

    @Test
    public void touchingTheWolfStartsItsBattleAndTheCharmFleesWithoutPay() {
        wolf();
        BattleUnit[] wolves = Battle.currentInstance.enemyArmy.units;
        assertEquals(2, wolves.length);
        for (BattleUnit w : wolves) {
            assertTrue(w instanceof EnemyUnit);
            assertEquals("野狼", w.name);
            assertEquals(90, w.hp);
        }
        assertEquals(0, Battle.battleFlags);
        // Exp, money, escapes and charms are read before fleeing, so the assertions can show that
        // only the escape count and the charm count changed.
        int exp = hero().exp, money = GameData.playerTeam.getMoney(), escapes = GameData.escapeCount;
        int charms = GameData.playerTeam.countItem(1, CHARM);
        flee();
        assertEquals(3, GameData.vars[14]);
        assertEquals(escapes + 1, GameData.escapeCount);
        assertEquals(charms - 1, GameData.playerTeam.countItem(1, CHARM));
        assertEquals(exp, hero().exp);
        assertEquals(money, GameData.playerTeam.getMoney());
        // The battle object is gone and the wolf's sprite is still active, so fleeing does not
        // count as beating the wolf.
        assertNull(Battle.currentInstance);
        assertTrue("the wolf stays on the map", wolfSprite().active);
    }

    @Test
    public void attackHurtsOnlyTheChosenEnemy() {
        wolf();
        // Copies the unit array, so both wolves stay reachable by index whatever the battle later
        // does to its own array.
        BattleUnit[] wolves = Battle.currentInstance.enemyArmy.units.clone();
        command(2);
        waitIn("the target picker", "selectTargets");
        // The assertions expect UP to move the picker from wolves[0] to wolves[1], so only the
        // second wolf takes the blow.
        press(UP);
        press(FIRE);
        waitIn("the next command", "chooseCommand");
        assertEquals(wolves[0].maxHp, wolves[0].hp);
        assertTrue(wolves[1].hp < wolves[1].maxHp);
        assertTrue("the wolves hit back", hero().hp < hero().maxHp);
        flee();
    }

    @Test
    public void skillCostsQiAndHurtsTheEnemy() {
        duel();
        BattleUnit bandit = Battle.currentInstance.enemyArmy.units[0];
        int qi = hero().qi;
        command(1);
        waitIn("the skill list", "selectItemForRole");
        // FIRE on the skill list takes its first entry.
        press(FIRE);
        waitIn("the target picker", "selectTargets");
        press(FIRE);
        waitIn("the next command", "chooseCommand");
        assertEquals("破空剑·一重 costs 12 qi", qi - 12, hero().qi);
        assertTrue(bandit.hp < bandit.maxHp);
        flee();
    }

    @Test
    public void itemHealsTheChosenMemberAndIsUsedUp() {
        duel();
        int herbs = GameData.playerTeam.countItem(1, HERB);
        // 100 leaves room below maxHp for the herb's heal to show.
        hero().hp = 100;
        useItem(HERB);
        waitIn("the target picker", "selectTargets");
        press(FIRE);
        waitIn("the next command", "chooseCommand");
        assertEquals(herbs - 1, GameData.playerTeam.countItem(1, HERB));
        assertTrue("止血草 gives 60, more than the bandit's blow after it", hero().hp > 100);
        flee();
    }

    @Test
    public void theCharmIsRefusedWhereFlag4Forbids() {
        wolf();
        int charms = GameData.playerTeam.countItem(1, CHARM);
        // Flag 4 is set only after the battle has begun and is cleared again before flee(), so the
        // charm still works for the escape.
        Battle.battleFlags |= 4;
        useItem(CHARM);
        waitIn("the refusal", "showMessage");
        // FIRE pages the refusal until the wheel asks for a command again; no charm is spent and
        // battleResult stays 0.
        while (!gameIn("chooseCommand")) {
            press(FIRE);
        }
        assertEquals(charms, GameData.playerTeam.countItem(1, CHARM));
        assertEquals(0, Battle.battleResult);
        Battle.battleFlags &= ~4;
        flee();
    }

    @Test
    public void backOnTheWheelAsksTheSameHeroAgain() {
        wolf();
        int hp = hero().hp;
        // RIGHT_SOFT backs out on the wheel. The pause gives the enemies time in which they would
        // act if the turn had passed.
        press(RIGHT_SOFT);
        pause(500);
        waitIn("the command wheel", "chooseCommand");
        assertEquals("the wolves did not act", hp, hero().hp);
        // findUnit(2) finds a member who has not acted yet (see
        // thePartySideIsANewArrayWithHpCarriedOver), so the hero is still the one being asked.
        assertSame(hero(), Battle.currentInstance.playerArmy.findUnit(2));
        flee();
    }

    @Test
    public void theAutoBattleWolfIsFoughtWithoutCommands() {
        // Walks up x 60 to y 180 first and clears vars[14] there, before the walk that touches the
        // wolf, so the result read later is this fight's.
        walkTo(60, 180);
        GameData.vars[14] = 0;
        // One 90 s deadline covers the whole fight, which is longer than waitFor's 15 s.
        long end = System.currentTimeMillis() + 90000;
        walkTo(60, 60);
        waitFor("the battle", () -> Battle.currentInstance != null);
        assertEquals(2, Battle.battleFlags);
        // Flag 2 fights without commands, so the loop only pages messages and scroll confirms, and
        // it fails if a command or target screen ever appears.
        while (Battle.currentInstance != null && System.currentTimeMillis() < end) {
            assertFalse("no command asked", gameIn("chooseCommand") || gameIn("selectTargets"));
            if (gameIn("showMessage") || gameIn("showScrollConfirm") || gameIn("waitForConfirm")) {
                press(FIRE);
            }
            pause(100);
        }
        assertEquals(1, GameData.vars[14]);
        assertEquals(1, GameData.vars[17]);
        toMap();
        assertFalse("the beaten wolf is gone", spriteAt(60, 60).active);
    }

    @Test
    public void aWonDuelPaysExpMoneyAndDropsAndShowsTheLevelUp() {
        // One exp short of the level-2 threshold, so any award from the duel levels the hero up.
        hero().exp = GameData.expTable[1] - 1;
        int money = GameData.playerTeam.getMoney();
        int herbs = GameData.playerTeam.countItem(1, HERB), sabres = GameData.playerTeam.countItem(0, 200);
        int maxHp = hero().maxHp;
        duel();
        boolean levelUpShown = winTheBattle();
        assertEquals(1, GameData.vars[11]);
        assertTrue(levelUpShown);
        assertEquals(2, hero().level);
        // The duel's 40 exp, less the 1 that completed level 2, leaves 39; the money rises by half
        // of 40, which is 20.
        assertEquals(40 - 1, hero().exp);
        assertTrue(hero().maxHp > maxHp);
        assertEquals("half the exp in money", money + 20, GameData.playerTeam.getMoney());
        // With the rolls fixed every drop falls: one herb from category 1 and one item 200 from
        // category 0.
        assertEquals(herbs + 1, GameData.playerTeam.countItem(1, HERB));
        assertEquals(sabres + 1, GameData.playerTeam.countItem(0, 200));
    }

    @Test
    public void theEnemyArmyComesReadyFromItsData() {
        EnemyArmy army = new EnemyArmy(2);
        army.prepare();
        // targetIds gives the enemy id for each unit, so units[0] and units[2] are the same enemy
        // but must be separate objects.
        assertArrayEquals(new short[] {1, 0, 1}, army.targetIds);
        assertEquals(3, army.targetCount);
        assertEquals(3, army.units.length);
        EnemyUnit snake = (EnemyUnit) army.units[0];
        assertEquals("毒蛇", snake.name);
        assertEquals("/f_m1", snake.path);
        assertArrayEquals(new short[] {90}, snake.skillIds);
        assertArrayEquals(new short[] {4}, snake.dropItemIds);
        assertEquals(0, snake.dropEquipIds.length);
        assertEquals(25, snake.exp);
        assertEquals(8, snake.agility);
        assertEquals(14, snake.luck);
        for (BattleUnit u : army.units) {
            assertTrue(u.alive);
            assertTrue(u.maxHp > 0);
            assertEquals(u.maxHp, u.hp);
        }
        assertNotSame(army.units[0], army.units[2]);
    }

    @Test
    public void thePartySideIsANewArrayWithHpCarriedOver() {
        ItemRules party = GameData.playerTeam;
        // hp 7 is set before prepare() and must survive it, which shows that prepare() builds the
        // battle side without healing.
        hero().hp = 7;
        party.prepare();
        BattleUnit[] first = party.units;
        party.prepare();
        assertNotSame(first, party.units);
        assertNotSame(party.members, party.units);
        assertEquals(party.memberCount, party.targetCount);
        assertSame(hero(), party.units[0]);
        assertEquals(7, hero().hp);
        // findUnit(2) goes by readyFlag: with false it returns the hero, with true it returns
        // null.
        hero().readyFlag = false;
        assertSame(hero(), party.findUnit(2));
        hero().readyFlag = true;
        assertNull("a member who has acted is not found again", party.findUnit(2));
        // Drops the array this test built, so the shared team carries no battle side into later
        // tests.
        party.units = null;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Every roll GameUtil makes answers 1000 (so randomInt(99) is 0 and randomInt(9999) 1000):
     * blows always land, nobody dodges or crits, enemies with skills use them and every listed
     * drop falls.
     */
    static void fixRolls() throws Exception {
        // Reflection swaps GameUtil's private static random field for a Random whose no-argument
        // nextInt always returns 1000; the other Random methods still draw real values.
        java.lang.reflect.Field f = GameUtil.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            @Override
            public int nextInt() {
                return 1000;
            }
        });
    }

    static Hero hero() {
        return GameData.heroes[0];
    }

    static RoleSprite wolfSprite() {
        return spriteAt(360, 360);
    }

    static RoleSprite spriteAt(int x, int y) {
        // A linear search of the map's sprites for an exact position; it returns null when no
        // sprite stands there.
        for (RoleSprite s : GameData.currentMap.sprites) {
            if (s != null && s.x == x && s.y == y) {
                return s;
            }
        }
        return null;
    }

    /** Pages through whatever text is up until the map runs idle. */
    static void toMap() {
        long end = System.currentTimeMillis() + 15000;
        // Gives up after 15 s and puts the game thread's stack in the failure message.
        while (!onMap()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not back on the map: " + gameStack());
            }
            // A question is declined with RIGHT_SOFT. No key is pressed while turns run, and
            // anything else is paged with FIRE.
            if (gameIn("ask")) {
                press(RIGHT_SOFT);
            } else if (!gameIn("runTurns")) {
                press(FIRE);
            }
            pause(100);
        }
    }

    /** Walks the hero's foot point to (x, y): vertical to y 180 first, then across, then down. */
    static void walkTo(int x, int y) {
        RoleSprite me = GameData.currentMap.heroSprite;
        // A change of x always goes through y 180 first; when x already matches, only y is walked.
        if (me.x != x) {
            step(true, 180);
            step(false, x);
        }
        step(true, y);
    }

    private static void step(boolean vertical, int to) {
        RoleSprite me = GameData.currentMap.heroSprite;
        // At most 60 holds, and the walk stops as soon as a battle starts, because walking into an
        // enemy ends it.
        for (int i = 0; i < 60 && Battle.currentInstance == null; i++) {
            int at = vertical ? me.y : me.x;
            if (Math.abs(at - to) <= 3) {
                return;
            }
            int key = vertical ? (at < to ? DOWN : UP) : (at < to ? RIGHT : LEFT);
            // Hold time grows with distance and is clamped to 60..400 ms. 20 px gives 20 / 4 * 80
            // - 40 = 360 ms; 4 px gives 40, so 60 ms; 100 px gives 1960, so 400 ms. A long walk
            // therefore takes several holds.
            hold(key, Math.min(400, Math.max(60, Math.abs(at - to) / 4 * 80 - 40)));
        }
    }

    /** Talks to the elder and chooses 切磋武艺; returns at the first command of the duel. */
    static void duel() {
        walkTo(180, 180);
        // Steps up to y 120 so that the hero faces the elder before talking.
        step(true, 120);
        elderChoice(1);                      // 切磋武艺
        waitFor("the duel", () -> Battle.currentInstance != null);
        // Cleared after the battle exists, so vars[11] holds only the result that this duel writes
        // later.
        GameData.vars[11] = 0;
        firstCommand();
    }

    /** Walks into the wolf at (360, 360) from above; returns at the first command. */
    static void wolf() {
        // Stops at y 310, clear of the wolf, and clears vars[14] there; the walk down to 350 then
        // runs into the wolf.
        walkTo(360, 310);
        GameData.vars[14] = 0;
        walkTo(360, 350);
        waitFor("the wolf battle", () -> Battle.currentInstance != null);
        firstCommand();
    }

    private static void firstCommand() {
        // Up to 40 polls of 100 ms, closing any info panel that shows before the first command.
        for (int i = 0; i < 40 && !gameIn("chooseCommand"); i++) {
            if (gameIn("showInfoPanel")) {
                press(FIRE);
            }
            pause(100);
        }
        waitIn("the command wheel", "chooseCommand");
    }

    /**
     * Turns the command wheel to direction (1 skill, 2 attack, 3 item, 4 shop, 5 strike; the helm
     * shows direction - 1) and takes it. LEFT cycles 2, 1, 3; UP cycles 2, 5, 4.
     */
    static void command(int direction) {
        RoleSprite helm = Battle.currentInstance.helmSprite;
        // animId + 1 is the direction the wheel is on; the loop allows at most 4 turns.
        for (int i = 0; i < 4 && helm.animId + 1 != direction; i++) {
            int at = helm.animId + 1;
            // LEFT turns through 2, 1 and 3, and UP turns through 2, 5 and 4. From 2, reaching 3
            // takes LEFT to 1 and then LEFT to 3. From 5, reaching 2 takes UP to 4 and then UP to
            // 2.
            boolean across = direction == 1 || direction == 3 || (direction == 2 && (at == 1 || at == 3));
            press(across ? LEFT : UP);
        }
        assertEquals(direction, helm.animId + 1);
        press(FIRE);
    }

    /** From the command wheel: the item grid, the cursor on item id. */
    static void useItem(int id) {
        // The cursor index comes from the same query that openBagItem uses for tab 1, and it is
        // taken before the grid opens.
        int index = indexOf(Hero.getMatchingItems(new int[] {0, 2}, true), id);
        command(3);
        waitIn("the item grid", "selectItem");
        press(RIGHT, index);
        press(FIRE);
    }

    /**
     * Attacks with every command and pages on until the battle is won and a message is up after
     * it; true if a level-up was shown.
     */
    static boolean winTheBattle() {
        boolean levelUpShown = false;
        // Runs until no battle remains and a message is up, so it returns on the first message
        // after the battle; it has no deadline other than the class's Timeout.
        while (Battle.currentInstance != null || !gameIn("showMessage")) {
            if (gameIn("chooseCommand")) {
                command(2);
            } else if (gameIn("selectTargets")) {
                press(FIRE);
            } else if (gameIn("showScrollConfirm")) {
                levelUpShown = true;
                press(FIRE);
            } else if (gameIn("showMessage") || gameIn("waitForConfirm")) {
                press(FIRE);
            }
            pause(100);
        }
        return levelUpShown;
    }

    /** Uses the charm from the command wheel and pages through to the end of the battle. */
    static void flee() {
        useItem(CHARM);
        // Waits for either the battle's end or a message, since fleeing can show a message first.
        waitFor("the battle's end", () -> Battle.currentInstance == null || gameIn("showMessage"));
        pageToBattleEnd();
    }

    /** Pages the battle's messages until the battle is over. */
    static void pageToBattleEnd() {
        // There is no deadline here; the 150 s Timeout rule bounds the loop.
        while (Battle.currentInstance != null) {
            if (gameIn("showMessage")) {
                press(FIRE);
            }
            pause(100);
        }
    }
}
