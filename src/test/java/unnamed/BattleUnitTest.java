/*
 * Checks single behaviours of a unit in the elder's duel, and the refusal of a skill book, driving
 * the game through BattleTest's walking and wheel helpers. Each test that changes shared game data
 * (an animation name, the hero's skills or level) puts it back in a finally block, so later tests
 * in the same running game see it as it was. The private flee() adds a charm first, because the
 * @Before here does not.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * What a unit does in a fight and what a hero may learn, on the first map (scene 10): the
 * elder's duel against the 山贼 (sprite /f_m2, no skills), buffs that outlast a battle, the shake
 * of a skill's hit, and a skill book that would take a hero a tier down. Walks and fights through
 * BattleTest's helpers.
 */
public class BattleUnitTest {
    @Rule
    public Timeout timeout = Timeout.seconds(150);

    static final int CHARM = 11;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        BattleTest.fixRolls();
        newGame();
        GameData.vars[0] = 1;                // the elder met: no companion joins, the hero fights alone
    }

    @Before
    public void wholeOnTheMap() {
        BattleTest.toMap();
        hero().resetForBattle();
    }

    @Test
    public void anEnemyWhoseSpriteHasNoListedHitFramesStillHits() {
        // Replaces entry 2 of attackAnimNames with a name that no sprite lists. The original goes
        // back in finally, even when an assertion fails.
        String listed = GameData.attackAnimNames[2];
        GameData.attackAnimNames[2] = "/f_unlisted";
        try {
            BattleTest.duel();
            int hp = hero().hp;
            BattleTest.command(2);
            waitIn("the target picker", "selectTargets");
            press(FIRE);
            waitIn("the next command", "chooseCommand");
            assertTrue("the bandit hit back", hero().hp < hp);
        } finally {
            GameData.attackAnimNames[2] = listed;
        }
        flee();
    }

    @Test
    public void aSkillsHitShakesTheTargetBackToItsPlace() throws Exception {
        BattleTest.duel();
        BattleUnit bandit = Battle.currentInstance.enemyArmy.units[0];
        BattleTest.command(1);
        waitIn("the skill list", "selectItemForRole");
        press(FIRE);                         // 破空剑·一重
        waitIn("the target picker", "selectTargets");
        // A one-element array, so that the watcher lambda can write the largest offset back.
        int[] farthest = {0};
        // Polls the bandit sprite's distance from its place (posX) until the wheel is back. It
        // keeps the largest distance seen while BattleUnit.performSkill is on the game stack.
        Thread watch = new Thread(() -> {
            while (!gameIn("chooseCommand")) {
                int off = Math.abs(bandit.sprite.x - bandit.posX);
                if (gameIn("BattleUnit.performSkill")) {
                    farthest[0] = Math.max(farthest[0], off);
                }
            }
        });
        watch.start();
        press(FIRE);
        // Waits at most 30 s; the assertions below read farthest after that.
        watch.join(30000);
        assertTrue(bandit.hp < bandit.maxHp);
        assertTrue("pushed 3 px and shaken back, not " + farthest[0] + " px away", farthest[0] <= 3);
        flee();
    }

    @Test
    public void aBuffLeftFromTheLastBattleAddsNothingToANewOne() {
        short[] skills = hero().skillIds;
        try {
            BattleTest.duel();
            cast(45);                        // 金钟罩·一重: power up for the whole party
            assertTrue(hero().power > hero().basePower);
            // Fleeing ends the first duel with the power buff still on; the second duel then casts
            // a different buff.
            flee();
            BattleTest.duel();
            cast(19);                        // 剑心诀·一重: luck and agility up for one member
            waitIn("the target picker", "selectTargets");
            press(FIRE);
            waitIn("the next command", "chooseCommand");
            assertTrue(hero().agility > hero().baseAgility);
            assertEquals("the power buff ended with its battle", hero().basePower, hero().power);
        } finally {
            hero().skillIds = skills;
        }
        flee();
    }

    @Test
    public void aBookOfALowerTierThanASkillKnownIsRefused() {
        Hero hero = hero();
        short[] skills = hero.skillIds;
        // Raises the hero to at least level 7 for the test, and lowers him by the same count in
        // finally; from level 1 that is 6 levels up and 6 down.
        int levels = Math.max(0, 7 - hero.level);
        hero.addLevels(levels);
        hero.skillIds = new short[] {0, 2};  // 破空剑 一重 and 三重
        GameData.playerTeam.addItem(16, 1);  // 《破空剑·二重》
        int books = GameData.playerTeam.countItem(1, 16);
        try {
            // Tab 2 of the bag lists category 1 items. FIRE takes 使用, the hero is then picked and
            // the refusal is shown.
            openBagItem(2, 16);
            press(FIRE);
            waitIn("GameMenu.selectEquipRole");
            press(FIRE);
            waitIn("GameMenu.showMessage");
            assertEquals("不可降级学习", hero.statusMessage);
            assertArrayEquals(new short[] {0, 2}, hero.skillIds);
            assertEquals(books, GameData.playerTeam.countItem(1, 16));
        } finally {
            hero.skillIds = skills;
            hero.addLevels(-levels);
            // Stats are recomputed once the skills and level are restored.
            hero.reloadStats();
        }
        closeMenus();
    }

    // ---------------------------------------------------------------- helpers

    private static Hero hero() {
        return BattleTest.hero();
    }

    /** From the command wheel, with full qi and rage: skill id, the only one the hero then knows. */
    private static void cast(int id) {
        hero().skillIds = new short[] {(short) id};
        hero().qi = hero().maxQi;
        hero().rage = hero().maxRage;
        BattleTest.command(1);
        waitIn("the skill list", "selectItemForRole");
        press(FIRE);
        // Skills with slotA 2 go straight back to the wheel. Others open the target picker, which
        // the caller handles, as the buff test does after cast(19).
        if (ItemDb.getItem(2, id).slotA == 2) {
            waitIn("the next command", "chooseCommand");
        }
    }

    /** Flees with a charm, one put in the bag first. */
    private static void flee() {
        GameData.playerTeam.addItem(CHARM, 1);
        BattleTest.flee();
    }
}
