/*
 * Starts the game, moves the title cursor down five entries, fires, and waits until
 * MicroEmulator's bridge holds no context for the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

/** 退出游戏 on the title ends the MIDlet. */
public class TitleExitTest {
    @Test
    public void exitEndsTheMidlet() {
        start();
        press(DOWN, 5);
        press(FIRE);
        waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
    }
}
