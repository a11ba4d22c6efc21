/*
 * Drives the running game through key presses to check the battle's two purchases, first unpaid
 * and then paid. Each test goes back to the title if a map is loaded, starts a new game and enters
 * the wolf fight through BattleTest.wolf(), so both tests begin from the same turn. The static
 * SMSPayCanvas.testPaid flag decides how a confirmed pay screen answers, and it is cleared after
 * every test. attackUntilTheReviveOffer is the shared route to the defeat: it keeps the hero at 1
 * hp and attacks until the game asks its revive question.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrevik.j2me.smspack.views.SMSPayCanvas;

/**
 * The battle's purchases: the command wheel's 杀 strike (purchase 5) and the revive offer on
 * defeat (purchase 6), in a fight with the wolves of the first scene, each test from a new game.
 * Declined, the defeat ends the game in the game-over title and the title menu.
 */
public class PurchaseBattleTest {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Before
    public void fightTheWolves() {
        // A map left loaded by the previous test is closed first, so every test begins from the
        // same title screen.
        if (GameData.currentMap != null) {
            toTitle();
        }
        waitFor("the title", GameHarness::onTitle);
        newGame();
        BattleTest.wolf();
    }

    @After
    public void unpaidAgain() {
        // The flag is static and outlives the test, so a paid test that left it true would make
        // the next test's purchases succeed.
        SMSPayCanvas.testPaid = false;
    }

    @Test
    public void strikeAndReviveAnswerUnpaidAndTheDefeatStands() {
        int money = GameData.playerTeam.getMoney();
        press(UP);
        press(FIRE);                                   // 杀
        confirmPurchase();                             // the unpaid notice
        // Requiring no XMessage on the stack makes sure the notice has closed and the wheel takes
        // keys again before the enemies are checked.
        waitFor("the command wheel again", () -> gameIn("GameMenu.chooseCommand") && !gameIn("XMessage"));
        for (BattleUnit u : Battle.currentInstance.enemyArmy.units) {
            assertTrue(u.alive && u.hp == u.maxHp);
        }
        assertEquals(money, GameData.playerTeam.getMoney());

        attackUntilTheReviveOffer();
        press(RIGHT_SOFT);                             // declined
        waitIn("the notice", "XMessage.showNotice");
        press(FIRE);
        BattleTest.pageToBattleEnd();
        // The game-over text is shown through showMessage inside executeExtended once startBattle
        // has left the stack, which tells it apart from the battle's own messages.
        waitFor("the game-over title", () -> gameIn("showMessage") && gameIn("executeExtended")
                && !gameIn("startBattle"));
        // Each FIRE pages one message, so the loop presses until none is left.
        while (gameIn("showMessage")) {
            press(FIRE);
        }
        waitFor("the title menu", GameHarness::onTitle);
        // vars[14] is expected to hold 2 after the declined defeat, against 1 after the paid
        // victory in the other test.
        assertEquals(2, GameData.vars[14]);
        assertFalse(GameData.playerTeam.getMembers()[0].alive);
        assertEquals(money, GameData.playerTeam.getMoney());
    }

    @Test
    public void paidReviveAndStrikeGrantWhatTheirTextsSay() {
        int money = GameData.playerTeam.getMoney();
        Hero hero = GameData.playerTeam.getMembers()[0];
        attackUntilTheReviveOffer();
        SMSPayCanvas.testPaid = true;
        confirmPurchase();                             // revive: all up, full hp and qi, 1000 money
        waitIn("the battle going on", "GameMenu.chooseCommand");
        assertEquals(0, Battle.battleResult);
        assertTrue(hero.alive);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(hero.maxQi, hero.qi);
        // The += both checks the 1000 grant and makes money the base for the strike's 2000 that
        // follows.
        assertEquals(money += 1000, GameData.playerTeam.getMoney());

        press(UP);
        press(FIRE);                                   // 杀: every enemy struck down, 2000 money
        confirmPurchase();
        waitIn("the strike", "BattleUnit.runSummon");
        assertEquals(money + 2000, GameData.playerTeam.getMoney());
        // A 20 second bound turns a battle that never ends into a failure instead of a hang.
        long end = System.currentTimeMillis() + 20000;
        while (Battle.currentInstance != null) {  // the victory's messages
            assertTrue("the battle's end", System.currentTimeMillis() < end);
            pause(600);
            press(FIRE);
        }
        assertEquals(1, GameData.vars[14]);
    }

    /** Leaves the hero 1 hp and attacks until a wolf's blow brings the revive offer. */
    private static void attackUntilTheReviveOffer() {
        Hero hero = GameData.playerTeam.getMembers()[0];
        // The bound is 30 seconds, after which the loop fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!gameIn("XMessage.ask")) {
            assertTrue("the revive offer", System.currentTimeMillis() < end);
            if (gameIn("GameMenu.chooseCommand")) {
                // At 1 hp a single wolf blow defeats the hero, so the revive offer comes in the
                // first round a wolf strikes instead of the fight ending in a victory first.
                hero.hp = 1;
                press(FIRE);
                waitIn("a target", "GameMenu.selectTargets");
                press(FIRE);
                // Waiting until the wheel closes keeps the loop from pressing FIRE into the same
                // turn again.
                waitFor("the turns", () -> !gameIn("GameMenu.chooseCommand"));
            }
            pause(100);
        }
        // The revive question is expected while the game is in BattleUnit.tryFlee, which tells it
        // apart from other XMessage.ask prompts.
        assertTrue(gameIn("BattleUnit.tryFlee"));
    }
}
