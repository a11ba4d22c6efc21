/*
 * Drives the map-side menu actions of one fresh game in name order, because each test leaves
 * static game state and the hero's position for the next. Flight is tried by the corner tap, the
 * number-3 key and the system menu, and training by the party menu's toggle. The gates are first
 * checked shut, then forced open by writing GameData.vars[0] and GameData.hasFlight directly.
 * Every test that raises vars[0] sets it back to 0, so the next test starts gated. The last test
 * reaches step 8 through play by winning a battle, then checks that training moves the hero to
 * scene 44 and back to the exact spot he left.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map-side jobs of the menus in a fresh game: flight (the B key, the top-right tap, the system
 * menu's 幻兽飞行) and the 元婴修炼 toggle of the party menu, first with their gates shut, then
 * open (vars[0] >= 8, hasFlight as the purchase gives it); at last the story opens 元婴修炼 in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapFlightTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        // fixRolls is called before newGame, so it is already in effect for the battle the last
        // test wins.
        BattleTest.fixRolls();
        newGame();
    }

    @Test
    public void a_noFlightBeforeItIsBought() {
        // Only the story gate is opened while hasFlight stays false, so the failed tap and key
        // show that the purchase alone still blocks take-off.
        GameData.vars[0] = 8;
        tap(340, 20);                        // the top-right corner
        assertEquals(0, RoleSprite.travelMode);
        press(Canvas.KEY_NUM3);
        assertEquals(0, RoleSprite.travelMode);
        // Put back so the next test sees the training entry locked.
        GameData.vars[0] = 0;
    }

    @Test
    public void b_trainingIsLockedBeforeVars0Reaches8() {
        partyMenu(3);                        // 元婴修炼
        waitIn("the locked notice", "GameMenu.showToast");
        pause(600);
        press(FIRE);
        // FIRE closes the notice, and the wait passes only when the party menu is running with no
        // toast on top.
        waitFor("the party menu", () -> gameIn("GameMenu.runPartyMenu") && !gameIn("GameMenu.showToast"));
        press(RIGHT_SOFT);
        waitFor("the map", () -> !gameIn("GameMenu.runPartyMenu"));
        assertEquals(10, GameData.sceneId);
        assertFalse(GameMenu.inTrainingMode);
    }

    @Test
    public void c_theMenuOffersFlightOnlyFromVars0At8() {
        systemMenu(3);                       // 幻兽飞行
        waitIn("the hint", "GameMenu.showToast");
        assertFalse(gameIn("GameData.purchase"));
        dismissToMenu();
        // Raised only after the first hint is dismissed, so choosing the same entry again with
        // FIRE now leads into the purchase instead of the hint.
        GameData.vars[0] = 8;
        press(FIRE);
        waitIn("the purchase", "GameData.purchase");
        press(RIGHT_SOFT);                   // declined
        dismissToMenu();
        // Declining leaves hasFlight false, which is why the next test sets it by hand.
        assertFalse(GameData.hasFlight);
        press(RIGHT_SOFT);
        waitFor("the map", () -> !gameIn("GameMenu.runPauseMenu"));
        GameData.vars[0] = 0;
    }

    @Test
    public void d_boughtFlightCrossesWallsAndLandsOnlyOffThem() {
        GameData.hasFlight = true;           // as purchase(3) gives it
        RoleSprite hero = GameData.currentMap.heroSprite;
        tap(340, 20);                        // the top-right corner
        // Take-off ends on a later frame, so the test waits for mode 2 instead of asserting
        // straight after the tap.
        waitFor("take-off", () -> RoleSprite.travelMode == 2);
        assertEquals(8, hero.moveSpeed);
        walkUntil(UP, () -> hero.y < 12);     // over the elder and into the top wall row
        // Landing is asked for over the top wall row, and the unchanged mode 2 shows that it is
        // refused there.
        press(Canvas.KEY_NUM3);
        assertEquals(2, RoleSprite.travelMode);
        walkUntil(DOWN, () -> hero.y >= 40);
        // At y 40 or below the hero is off the wall, so the same key lands him: mode 0 and the
        // walking speed come back.
        press(Canvas.KEY_NUM3);
        assertEquals(0, RoleSprite.travelMode);
        assertEquals(RoleSprite.WALK_SPEED, hero.moveSpeed);
        // Walking up on foot stops at y 24 again, the first row below the wall, so the landing
        // left him on open ground.
        hold(UP, 1000);
        assertEquals(24, hero.y);
    }

    @Test
    public void e_theSnakeWinOpensTrainingWhichTakesTheHeroToTheHolyLandAndBack() {
        RoleSprite me = GameData.currentMap.heroSprite;
        // Route from where the last test landed to the elder's side, then into his talk.
        walkUntil(RIGHT, () -> me.x >= 216);
        walkUntil(DOWN, () -> me.y >= 100);
        hold(LEFT, 1000);                    // into the elder's side
        elderChoice(3);                      // 告辞: the first talk is story step 1
        waitForMap();
        walkUntil(DOWN, () -> me.y >= 236);
        // walkUntil stops as soon as sceneId turns 11, and enterScene then waits for the new map
        // to be in place.
        walkUntil(RIGHT, () -> GameData.sceneId == 11);
        enterScene(11);
        RoleSprite walker = GameData.currentMap.heroSprite;
        walkUntil(DOWN, () -> walker.y >= 270);
        walkUntil(RIGHT, () -> Battle.currentInstance != null);   // the 毒蛇 army
        BattleTest.winTheBattle();
        assertEquals(8, GameData.vars[0]);   // step 8, as 夜影 joins
        assertEquals(3, GameData.playerTeam.memberCount);
        closeMessage();
        waitForMap();
        // The spot in scene 11 is kept so the return from training can be compared with it.
        int x = walker.x;
        int y = walker.y;
        partyMenu(3);                        // 元婴修炼
        // Training switches to scene 44, where the hero is placed at a fixed point whatever his
        // position before.
        enterScene(44);
        RoleSprite hero = GameData.currentMap.heroSprite;
        assertTrue(GameMenu.inTrainingMode);
        assertEquals(167, hero.x);
        assertEquals(232, hero.y);
        press(Canvas.KEY_NUM3);              // no flying here, hasFlight or not
        waitIn("the refusal", "GameMenu.showToast");
        pause(600);
        press(FIRE);
        assertEquals(0, RoleSprite.travelMode);
        partyMenu(3);                        // 元婴修炼
        // With training on, the same party entry now asks a question, and confirming it leaves
        // scene 44 for scene 11.
        waitIn("the question", "GameMenu.showConfirmDialog");
        pause(300);
        press(FIRE);
        enterScene(11);
        assertFalse(GameMenu.inTrainingMode);
        assertEquals(x, GameData.currentMap.heroSprite.x);
        assertEquals(y, GameData.currentMap.heroSprite.y);
    }

    // ------------------------------------------------------------------ helpers

    private static void dismissToMenu() {
        // Returns to the system menu after a choice. Every 600 ms it presses FIRE while
        // handleMenuChoice is still running, and it ends once that method has returned, however
        // many messages the choice opened.
        waitFor("the system menu", () -> {
            pause(600);
            if (gameIn("GameMenu.handleMenuChoice")) {
                press(FIRE);
            }
            return !gameIn("GameMenu.handleMenuChoice");
        });
    }
}
