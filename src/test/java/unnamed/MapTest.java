/*
 * Plays one new game through the map in name order, since every test starts where the one before
 * left the hero and relies on the static GameData and its current StageScene. Keys and taps go
 * through the harness, while assertions read the game's static fields and sprites directly.
 * Drawing is checked by comparing screen pixels with the top-left pixel of tile and sprite images.
 * Two helpers find the elder as the first sprite whose trigger is a talk event and tell whether a
 * sprite is in the map's current draw order.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game and the map, played in order as a player does: the prologue, walking, a wall, the
 * elder (solid, talk, choice, a companion), the A-key hint, the drop list, the exit to scene 11
 * and back, culling, the companion following, and back to the title. Each test starts where the
 * one before left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void a1_newGamePlaysThePrologueOnceAndPlacesTheHero() {
        // FIRE on the title starts the new game, and the prologue is waited out before scene 10 is
        // awaited.
        press(FIRE);
        waitIn("the prologue", "GameMenu.playIntro");
        enterScene(10);
        StageScene map = GameData.currentMap;
        RoleSprite hero = map.heroSprite;
        assertEquals(1, GameData.playerTeam.memberCount);
        assertEquals(0, GameData.playerTeam.getMembers()[0].typeId);
        // The hero sprite is slot 0 of tempSprites, and the companion test later reads its
        // follower from slot 1.
        assertSame(map.tempSprites[0], hero);
        assertEquals(180, hero.x);
        assertEquals(180, hero.y);
        assertEquals(StageScene.DIR_DOWN, hero.direction);
        assertTrue(hero.visible && hero.onScreen);
        assertEquals(1, GameData.vars[1]);
    }

    @Test
    public void a2_arrowKeysWalkAnimatedAndTheCameraFollows() {
        RoleSprite hero = GameData.currentMap.heroSprite;
        // The wait needs both the distance and the walking frame 4 + DIR_RIGHT. Once the walk
        // ends, the animation falls back to the standing id DIR_RIGHT that is checked below.
        walkUntil(RIGHT, () -> hero.x >= 240 && hero.animId == 4 + StageScene.DIR_RIGHT);
        assertEquals(180, hero.y);
        assertEquals(StageScene.DIR_RIGHT, hero.animId);
        // camX trails the hero by 180 pixels: hero.x 240 gives camX 60. camY stays 0 while the
        // hero is still on row y 180.
        assertEquals(hero.x - 180, GameData.currentMap.camX);
        assertEquals(0, GameData.currentMap.camY);
    }

    @Test
    public void b_theMapAndTheHeroAreDrawnWhereTheCameraLooks() throws Exception {
        int wall = imagePixel("/t_wall.png", 0, 0);
        int grass = imagePixel("/t_grass.png", 0, 0);
        int camX = GameData.currentMap.camX;          // 60 after the walk; row 12 walls x 72..215
        // Screen x is world x minus camX, and samples sit 2 pixels inside each end of the wall
        // run. With camX 60, 72 + 2 lands at screen x 14 and 216 + 2 at x 158.
        assertEquals(wall, screenPixel(72 - camX + 2, 300));
        assertEquals(wall, screenPixel(215 - camX - 2, 300));
        assertEquals(grass, screenPixel(216 - camX + 2, 300));
        assertEquals(wall, screenPixel(100, 10));     // the ring's top row
        assertEquals(grass, screenPixel(100, 40));
        RoleSprite hero = GameData.currentMap.heroSprite;   // drawn above its foot point
        assertEquals(imagePixel("/r_hero0.png", 0, 0), screenPixel(hero.x - camX, hero.y - 10));
    }

    @Test
    public void c_aWallStopsTheHero() {
        RoleSprite hero = GameData.currentMap.heroSprite;
        hold(UP, 4000);
        assertEquals(24, hero.y);          // row 0 is wall, row 1 starts at y 24
        // A second push must not move him either, so the wall holds and the stop is not just the
        // end of the earlier walk.
        hold(UP, 300);
        assertEquals(24, hero.y);
    }

    @Test
    public void d_theSolidElderStopsTheHero() {
        RoleSprite hero = GameData.currentMap.heroSprite;
        // At y 96 the hero is level with the elder, so walking left ends against him.
        walkUntil(DOWN, () -> hero.y >= 96);
        hold(LEFT, 2000);
        // He halts exactly one pixel past elder.x + collisionBox[2], so that box value bounds the
        // elder on the hero's side.
        assertEquals(elder().x + elder().collisionBox[2] + 1, hero.x);
        // The hero faces left even though he is blocked, and the next test's FIRE depends on him
        // facing the elder.
        assertEquals(StageScene.DIR_LEFT, hero.direction);
    }

    @Test
    public void e_talkingShowsDialogsMessageAndAChoiceIntoVars10() {
        // A value no choice can write, so the 3 checked at the end can only come from the choice.
        GameData.vars[10] = -9;
        press(FIRE);
        waitIn("the elder's dialog", "GameMenu.showInfoPanel");
        press(FIRE);
        pause(300);
        assertTrue(gameIn("GameMenu.showInfoPanel"));     // the hero answers
        press(FIRE);
        waitFor("the message", () -> !gameIn("GameMenu.showInfoPanel") && gameIn("GameMenu.showMessage"));
        pause(600);                          // the box ignores keys for its first 5 frames
        press(FIRE);                         // 林婉 joins (the first talk)
        pause(600);
        press(FIRE);
        waitIn("the choice", "GameMenu.selectWithText");
        // Three DOWN presses from the first entry reach the fourth, 告辞, which stores 3.
        press(DOWN, 3);
        press(FIRE);
        waitFor("the map again", () -> gameIn("StageScene.run") && !gameIn("StageScene.runEvent"));
        assertEquals(3, GameData.vars[10]);  // 告辞
    }

    @Test
    public void ea_theAKeyTellsTheHintOfTheStoryStep() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        GameUtil.unusedLoadFlag = true;      // showMessage prints its text instead of drawing it
        // Output is captured with autoflush on and is restored in finally even if the press
        // throws, so later tests print to the console again.
        System.setOut(new PrintStream(printed, true));
        try {
            press(Canvas.KEY_NUM1);
        } finally {
            System.setOut(out);
            GameUtil.unusedLoadFlag = false;
        }
        // The hint text is chosen by story step vars[0], which the elder talk moved to 1.
        assertEquals(1, GameData.vars[0]);   // the elder met
        assertTrue(printed.toString(), printed.toString().contains(">>提示：出村往东到村外小路，赶走毒蛇。"));
    }

    @Test
    public void eb_aTapOnTheTopEdgeShowsTheDropListAndBackReturns() {
        // x 180 on the top edge, away from the top-right corner that starts flight.
        tap(180, 20);
        waitIn("the drop list", "GameMenu.showMonsters");
        press(RIGHT_SOFT);
        waitForMap();
        assertEquals(10, GameData.sceneId);
    }

    @Test
    public void f_fireWithTheElderBehindTalksToNoOne() {
        // One RIGHT press turns the hero away from the elder on his left, so the FIRE after it has
        // no one in front to talk to.
        press(RIGHT);
        assertEquals(StageScene.DIR_RIGHT, GameData.currentMap.heroSprite.direction);
        press(FIRE);
        pause(500);
        assertFalse(gameIn("StageScene.runEvent"));
    }

    @Test
    public void g_theExitWalksTheHeroOutAndLoadsScene11() {
        RoleSprite old = GameData.currentMap.heroSprite;
        walkUntil(DOWN, () -> old.y >= 236);
        walkUntil(RIGHT, () -> GameData.sceneId == 11);
        enterScene(11);
        // The old sprite is read only after enterScene, once the scene switch is complete.
        assertEquals(476, old.x);            // op 18 walked him to the edge first
        assertEquals(240, old.y);
        RoleSprite hero = GameData.currentMap.heroSprite;
        // In scene 11 the hero starts near the left edge, facing right, the way he came.
        assertEquals(36, hero.x);
        assertEquals(180, hero.y);
        assertEquals(StageScene.DIR_RIGHT, hero.direction);
    }

    @Test
    public void h_theWayBackLoadsScene10WithoutThePrologue() {
        walkUntil(LEFT, () -> GameData.sceneId == 10);
        // sceneId changes before the new map is ready, so the wait also needs currentMap set and
        // loaded before the hero is read.
        waitFor("scene 10", () -> GameData.currentMap != null && GameData.currentMap.loaded);
        RoleSprite hero = GameData.currentMap.heroSprite;
        assertEquals(440, hero.x);
        assertEquals(240, hero.y);
        assertEquals(StageScene.DIR_LEFT, hero.direction);
        // Coming back at x 440, y 240 gives camX 120 and camY 60, so the camera is set from the
        // entry point rather than kept from before.
        assertEquals(120, GameData.currentMap.camX);
        assertEquals(60, GameData.currentMap.camY);
    }

    @Test
    public void i_aSpriteOutsideTheCameraIsCulled() {
        RoleSprite hero = GameData.currentMap.heroSprite;
        walkUntil(DOWN, () -> hero.y >= 320);
        // A pause lets a frame pass after the walk. Culling is then checked twice: through the
        // sprite's onScreen flag and through its presence in drawOrder.
        pause(300);
        assertFalse(elder().onScreen);
        assertFalse(drawn(elder()));
        walkUntil(UP, () -> hero.y <= 240);
        pause(300);
        assertTrue(elder().onScreen);
        assertTrue(drawn(elder()));
    }

    @Test
    public void j_theCompanionFromTheElderFollowsTheLeader() {
        // The companion joined in the elder talk, so two members are already in the party and slot
        // 1 is GameData.heroes[1].
        assertEquals(2, GameData.playerTeam.memberCount);
        assertSame(GameData.heroes[1], GameData.playerTeam.getMembers()[1]);
        walkUntil(RIGHT, () -> GameData.sceneId == 11);
        enterScene(11);
        StageScene map = GameData.currentMap;
        RoleSprite follower = map.tempSprites[1];
        assertTrue(follower.active && follower.visible);
        assertSame(map.heroSprite, follower.followTarget);
        hold(RIGHT, 1500);
        // After holding right, the follower stands FOLLOW_GAP pixels behind the leader on the same
        // row.
        assertEquals(map.heroSprite.x - RoleSprite.FOLLOW_GAP, follower.x);
        assertEquals(map.heroSprite.y, follower.y);
        assertTrue(drawn(follower));
    }

    @Test
    public void k_systemMenuBackToTheTitle() {
        openSystemMenu();
        press(UP);                           // wraps to 返回主菜单
        press(FIRE);
        // Leaving for the title asks first, and confirming clears currentMap.
        waitIn("the confirmation", "GameMenu.confirmDefault");
        press(FIRE);
        waitIn("the title", "GameMenu.runTitleMenu");
        assertNull(GameData.currentMap);
    }

    // ------------------------------------------------------------------ helpers

    private static RoleSprite elder() {
        // Scans only the first spriteCount sprites and fails the test instead of returning null
        // when none has a talk trigger.
        StageScene map = GameData.currentMap;
        for (int i = 0; i < map.spriteCount; i++) {
            if (map.sprites[i].trigger == StageScene.EVT_TALK) {
                return map.sprites[i];
            }
        }
        throw new AssertionError("no one to talk to");
    }

    private static boolean drawn(RoleSprite s) {
        // True only if s is among the first drawCount entries of drawOrder; any entries past that
        // count are ignored.
        StageScene map = GameData.currentMap;
        for (int i = 0; i < map.drawCount; i++) {
            if (map.drawOrder[i] == s) {
                return true;
            }
        }
        return false;
    }
}
