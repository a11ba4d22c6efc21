/*
 * Boots the game on the MIDP lifecycle. The constructor publishes the MIDlet in static fields, and
 * the first startApp shows the splash. show() then builds one ClipRegion that serves as canvas,
 * game state and background image, and starts the game thread. pauseApp and a later startApp
 * silence and restore sound through ClipRegion.soundDisabled. Every lifecycle call after the first
 * checks the shown flag under the MIDlet's lock, so no game class is touched before show() has
 * run.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.dorrevik.j2me.smspack.views.SplashScreen;

/**
 * The game's MIDlet. startApp shows the logo splash; when the splash ends, show() puts up the
 * canvas and starts the one game thread, which runs GameData.mainLoop().
 */
public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static MIDlet app;
    public static Object context;
    /**
     * Set by the first startApp, so later startApp calls, which the platform makes on resume, take
     * the resume path instead of showing the splash again.
     */
    private boolean started = false;
    /**
     * Guarded by the MIDlet's monitor, because show() may run on the splash timer thread while
     * lifecycle calls read the flag through isShown().
     */
    private boolean shown = false;

    public GameMIDlet() {
        // Must come first: GameUtil and GameMenu read GameMIDlet.instance while they initialise.
        instance = this;
        app = this;
        context = this;
    }

    protected void startApp() {
        if (!started) {
            started = true;
            new SplashScreen(Display.getDisplay(this), this);
        } else if (isShown()) {
            // Resumed after pauseApp: sound is allowed again and the stopped music restarts.
            ClipRegion.soundDisabled = false;
            GameUtil.replaySound();
        }
    }

    /**
     * Ends the splash. It may be called twice (timer and key) and from the timer thread, so only
     * the first call does anything. The canvas is published before anything touches GameMenu or
     * GameUi, which copy it while they initialise.
     */
    public void show() {
        synchronized (this) {
            if (shown) {
                return;
            }
            shown = true;
        }
        ClipRegion c = new ClipRegion();
        ClipRegion.instance = ClipRegion.backgroundImage = c;
        GameData.canvas = GameData.gameState = c;
        GameData.graphics = c.getGraphics();
        Display.getDisplay(this).setCurrent(c);
        new Thread(new Runnable() {
            public void run() {
                GameData.mainLoop();
            }
        }).start();
    }

    private synchronized boolean isShown() {
        return shown;
    }

    /**
     * Sound stops and stays off until startApp resumes. Before show() the game classes are not
     * set up yet, so nothing is touched then.
     */
    protected void pauseApp() {
        if (isShown()) {
            GameUtil.stopSound();
            ClipRegion.soundDisabled = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (isShown()) {
            GameUtil.stopSound();
        }
        notifyDestroyed();
    }
}
