/*
 * Mixed checks of resources, sound and the stage, run in name order. The a-tests need only the
 * started game, b then starts a new game and adds sprites to its map, and c goes back to the title
 * and builds scene 10 from the raw /s1 bundle with its map id overwritten. Each test checks the
 * part it drives against a second source, such as another loader, a player field read by
 * reflection or the pixels of a drawn frame.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Resources, sound and the stage: the sprite bank read by id, splitting on a delimiter, the music
 * player, sprites added beyond a scene's spare slots, and a scene with no map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageResourceTest {
    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void a1_loadByIdReadsTheSameEntryAsLoadSelected() throws Exception {
        SpriteAnimation byId = SpriteAnimation.loadById(1, 0);
        // Bit 1 of the first mask selects entry 1, and the returned array is indexed by id, so [1]
        // is the same entry that loadById reads.
        SpriteAnimation selected = SpriteAnimation.loadSelected(new long[] {1L << 1, 0L})[1];
        assertEquals("/r_npc0.png", byId.imageName);
        assertArrayEquals(selected.getRects(), byId.getRects());
        assertArrayEquals(selected.frameCells, byId.frameCells);
    }

    @Test
    public void a2_splitByDelimiterKeepsEmptyFields() {
        // Leading and inner empty fields are kept and only the final trailing one is dropped:
        // ",b,,c," gives four fields and "a,," gives two.
        assertArrayEquals(new String[] {"", "b", "", "c"}, GameUtil.splitByDelimiter(",b,,c,", ",", 0));
        assertArrayEquals(new String[] {"a", ""}, GameUtil.splitByDelimiter("a,,", ",", 0));
    }

    @Test
    public void a3_toggleSoundByVolumeLeavesNoSecondPlayerOpen() throws Exception {
        // The player is private, so it is read through reflection.
        Field field = GameUtil.class.getDeclaredField("player");
        field.setAccessible(true);
        GameUtil.setVolume(50);
        GameUtil.playSound(0, true);
        Player old = (Player) field.get(null);
        assertNotNull(old);
        GameUtil.toggleSoundByVolume();
        // Either the same player is still in use or the old one has been closed.
        assertTrue("the old player was left open", old == field.get(null) || old.getState() == Player.CLOSED);
    }

    @Test
    public void a4_toggleSoundByVolumeWithATrackBeyondThePack() {
        GameUtil.playSound(8, true);      // /s.bin holds tracks 0..7
        GameUtil.toggleSoundByVolume();
        // The test passes if neither the out-of-range track nor the toggle and the next play
        // throws.
        GameUtil.playSound(0, true);
    }

    @Test
    public void b_spritesAddedBeyondTheSpareSlotsAreDrawn() {
        newGame();
        StageScene map = GameData.currentMap;
        RoleSprite elder = map.sprites[1];
        RoleSprite last = null;
        for (int i = 0; i < 20; i++) {           // twice the ten spare slots, all on screen
            last = map.addSprite(elder, 0, 20 + 15 * i, 330);
        }
        RoleSprite added = last;
        // The wait ends once the last of the twenty sprites appears among the first drawCount
        // entries of drawOrder.
        waitFor("the added sprite drawn", () -> {
            for (int i = 0; i < map.drawCount; i++) {
                if (map.drawOrder[i] == added) {
                    return true;
                }
            }
            return false;
        });
        waitForMap();
    }

    @Test(timeout = 120000)
    public void c_aSceneWithANegativeMapIdDrawsItsSprites() throws Exception {
        toTitle();
        byte[] bundle = readAll("/s1");
        // The bundle starts with a 2-byte count followed by 4 bytes per entry, so the scene begins
        // after them: a count of 3 gives start 14.
        int start = 2 + 4 * (((bundle[0] & 255) << 8) | (bundle[1] & 255));
        // The scene opens with a 2-byte name length, and the two bytes right after the name are
        // overwritten with -1.
        int nameLength = ((bundle[start] & 255) << 8) | (bundle[start + 1] & 255);
        bundle[start + 2 + nameLength] = -1;     // scene 10 with mapId -1
        bundle[start + 3 + nameLength] = -1;
        StageScene scene = new StageScene();
        scene.readFrom(new DataInputStream(new ByteArrayInputStream(bundle, start, bundle.length - start)));
        scene.screenWidth = 360;
        scene.screenHeight = 360;
        scene.loadMap();                         // as loadStage, then onEnter
        scene.loadResources(false);
        // With a negative map id, no map renderer is made.
        assertNull(scene.mapRenderer);
        scene.cullSprites();
        Image shot = Image.createImage(360, 360);
        scene.drawFrame(shot.getGraphics());
        RoleSprite hero = scene.heroSprite;
        int[] rgb = new int[1];
        // The pixel 10 rows above the hero's screen position must match the top-left pixel of the
        // hero's image.
        shot.getRGB(rgb, 0, 1, hero.x - scene.camX, hero.y - scene.camY - 10, 1, 1);
        assertEquals(imagePixel("/r_hero0.png", 0, 0), rgb[0] & 0xFFFFFF);
    }

    private static byte[] readAll(String path) throws Exception {
        // The stream is closed by try-with-resources, and readAllBytes reads it to the end.
        try (InputStream in = StageResourceTest.class.getResourceAsStream(path)) {
            return in.readAllBytes();
        }
    }
}
