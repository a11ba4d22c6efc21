/*
 * Drives one lost duel through key presses and checks that the game goes on afterwards with the
 * hero dead. The @Before step reuses the running game and starts a new one only while no map is
 * loaded. It sets hp to 1 so the bandit's first blow kills. loseTheFight then attacks, declines
 * the revive offer and pages through to the battle's end.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BattleTest.*;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * A lost duel with the elder (flag 0x800) goes on. The hero goes in with 1 hp and the revive offer
 * (purchase 6) is declined. A lost fight with the wolf (flags 0) ends the game: PurchaseBattleTest.
 */
public class BattleLossTest {
    @Rule
    public Timeout timeout = Timeout.seconds(150);

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        fixRolls();
    }

    /** A new game when on the title; the hero alive with 1 hp. */
    @Before
    public void onTheMapWith1Hp() {
        if (GameData.currentMap == null) {
            newGame();
            GameData.vars[0] = 1;            // the elder met: no companion joins, the hero fights alone
        }
        toMap();
        hero().resetForBattle();
        hero().hp = 1;
    }

    @Test
    public void aLostDuelGoesOnWhereFlag0x800SaysSo() {
        duel();
        loseTheFight();
        // 2 is the duel's result after this loss; BattleTest reads 1 after a win and 3 after
        // fleeing.
        assertEquals(2, GameData.vars[11]);
        toMap();
        assertEquals(10, GameData.sceneId);
        assertFalse(hero().alive);
    }

    /** Attacks; the enemy's blow kills the hero; the revive offer is declined. */
    private static void loseTheFight() {
        command(2);
        waitIn("the target picker", "selectTargets");
        press(FIRE);
        waitIn("the revive offer", "ask");
        press(RIGHT_SOFT);
        waitIn("the defeat notice", "showMessage");
        assertFalse(hero().alive);
        pageToBattleEnd();
    }
}
