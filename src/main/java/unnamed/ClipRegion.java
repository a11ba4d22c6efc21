/*
 * Keys and touches arrive on the UI thread and are kept as bit masks under one lock. Each game
 * frame turns them into pressed, held and auto-repeat state. Everything is drawn into a private
 * 360x360 image that paint and flush put on screen. The static fields hold the input frame, the
 * current clip and font metrics for every caller. The drawing helpers save and restore the
 * Graphics colour, font or clip they change, so callers keep their own settings.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game canvas: a 360x360 logical screen drawn into its own back buffer at 0,0, the key and
 * touch state, and the drawing helpers every screen uses.
 * <p>
 * Key bits: UP 1, RIGHT 4, DOWN 16, LEFT 64, FIRE 256, A 512, B 1024, left soft key 4096 (system
 * menu / confirm), right soft key 8192 (party menu / back). Key codes: -6 and -7 are the left and
 * right soft keys; the arrow and FIRE game actions map to their bits, and so do the keypad keys 2,
 * 4, 6, 8 and 5. Game actions GAME_A (key 1) and GAME_B (key 3) are the A and B keys; GAME_C
 * (key 7) and GAME_D (key 9) stand for the left and right soft keys, matching the screen corners.
 * Touch: the four corners outside the centred 176x204 main area are A (top-left), B (top-right),
 * 4096 (bottom-left) and 8192 (bottom-right), as the help text describes. The top edge between
 * the two top corners is 2048 (the monster drop list), a bit that no key gives.
 * <p>
 * The key callbacks run on the UI thread and only latch bits. The game thread reads them through
 * beginInput (snapshot), the isXxx queries and endInput (drops the edges).
 */
public class ClipRegion extends GameCanvas {
    public static final int BIT_UP = 1;
    public static final int BIT_RIGHT = 4;
    public static final int BIT_DOWN = 16;
    public static final int BIT_LEFT = 64;
    public static final int BIT_FIRE = 256;
    public static final int BIT_A = 512;
    public static final int BIT_B = 1024;
    public static final int BIT_TOP = 2048;
    public static final int BIT_SOFT_LEFT = 4096;
    public static final int BIT_SOFT_RIGHT = 8192;
    /**
     * One counter per bit position 0 to 13, so BIT_SOFT_RIGHT (1 << 13) is the highest bit tracked
     * for repeats.
     */
    private static final int KEY_BITS = 14;
    // isKeyDown repeats a held key after REPEAT_DELAY frames, then every REPEAT_RATE frames.
    private static final int REPEAT_DELAY = 6;
    private static final int REPEAT_RATE = 2;
    // Touch corners: outside the main area LEFT 92 .. RIGHT 268, TOP 78 .. BOTTOM 282.
    private static final int ZONE_LEFT = 92;
    private static final int ZONE_RIGHT = 268;
    private static final int ZONE_TOP = 78;
    private static final int ZONE_BOTTOM = 282;

    public static ClipRegion instance;
    /**
     * The canvas itself; its drawImage(Graphics, x, y, w, h, tint) draws the last game frame dimmed
     * behind the SMS dialogs.
     */
    public static ClipRegion backgroundImage;

    public static Font font;
    public static int fontHeight;
    public static int fontWidth;
    public static int lineHeight;
    public static int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
    public static int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
    public static int anchorLeftCenter = Graphics.LEFT | Graphics.VCENTER;
    public static int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    public static byte numberAlign = 0;

    /**
     * Set in the constructor when the display reports more than two alpha levels. When false, the
     * dimmed dialog background uses a solid fill instead of translucent tiles.
     */
    public static boolean alphaSupported;
    public static boolean soundDisabled;
    public static int effectParam;

    // Clip last set by setClip; a width or height of 0 means the whole screen.
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    // Vertical band that sprite parts are drawn in.
    public static int clipTop = 0;
    public static int clipBottom = 360;

    /**
     * Key bits of the current input frame: the keys pressed since the last frame and the keys held.
     */
    public static int stateFlag;

    /**
     * Guards latchedKeys, heldKeys and touchKeys, which the UI thread writes. pressedKeys,
     * downKeys, holdFrames and stateFlag are touched only from the game thread and are not locked.
     */
    private static final Object keyLock = new Object();
    private static int latchedKeys;// pressed since the last beginInput (UI thread)
    private static int heldKeys;// held now (UI thread)
    private static int touchKeys;// bits held by the pointer
    private static int pressedKeys;// this frame's presses
    private static int downKeys;// this frame's held keys
    /**
     * For each bit, the number of frames it has been held since its last fresh press.
     */
    private static final int[] holdFrames = new int[KEY_BITS];

    public boolean postBattleFlag;

    // Font 0 is the text font, font 1 the big font of the intro text.
    public int[] bigFontWidths;
    public int[] bigFontHeights;
    /**
     * Entry 0 is the same Font object as font.
     */
    private Font[] bigFonts;

    private final Image buffer;
    private final Graphics graphics;
    private Image snapshot;
    private int flushCount;
    /**
     * Starts at -2 so the first dimmed-background draw always copies. With flushCount 0, neither 0
     * == -2 nor 0 == -1 holds.
     */
    private int snapshotFlush = -2;

    public ClipRegion() {
        // Passing false keeps key events coming to keyPressed, keyReleased and keyRepeated. The
        // buffer is a fixed 360x360 whatever the real canvas size is.
        super(false);
        setFullScreenMode(true);
        buffer = Image.createImage(360, 360);
        graphics = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        // Widths are measured on one fixed character, not averaged over the font.
        fontWidth = font.charWidth('\u4e2d');
        lineHeight = font.getHeight();
        graphics.setFont(font);
        bigFonts = new Font[]{font, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)};
        bigFontWidths = new int[bigFonts.length];
        bigFontHeights = new int[bigFonts.length];
        for (int i = 0; i < bigFonts.length; i++) {
            bigFontWidths[i] = bigFonts[i].charWidth('\u4e2d');
            bigFontHeights[i] = bigFonts[i].getHeight();
        }
        // GameMIDlet.instance must already be set when the canvas is constructed.
        alphaSupported = Display.getDisplay(GameMIDlet.instance).numAlphaLevels() > 2;
    }

    /**
     * The back buffer's Graphics; always the same object.
     */
    public Graphics getGraphics() {
        // Overrides GameCanvas.getGraphics, so all drawing through it lands in the private buffer.
        return graphics;
    }

    public void paint(Graphics g) {
        // The buffer is drawn unscaled at 0,0, so on a larger screen it fills only the top-left
        // 360x360.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the back buffer now; pacing is left to the caller.
     */
    public void flush() {
        // Counted before the flush, and drawImage with a tint reads the count to decide when to
        // take a new snapshot.
        flushCount++;
        flushGraphics();
    }

    /**
     * Called after a menu is closed: drops the level-two (UI) image cache, which reloads on use.
     */
    public void resetState(int state) {
        GameUtil.cacheLevelTwo.clear();
    }

    /**
     * Battle announces the start and end of a battle; nothing on the canvas depends on it.
     */
    public void beginBattle() {
    }

    public void setBattleActive(boolean active) {
    }

    // ------------------------------------------------------------------ input

    protected void keyPressed(int keyCode) {
        // Unmapped keys give bit 0, which press turns into no change.
        press(keyBit(keyCode));
    }

    /**
     * A device repeat counts as a new press, as on the handsets.
     */
    protected void keyRepeated(int keyCode) {
        press(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // Only the held bit is cleared. A key pressed and released within one frame is still
        // reported as pressed by the next beginInput, because the latched bit survives.
        release(keyBit(keyCode));
    }

    /**
     * A tap at 10,10 lies left of 92 and above 78, so it is BIT_A. Taps in the middle area, on the
     * left or right edges between 78 and 282, or on the bottom edge between the corners give bit 0
     * and press nothing.
     */
    protected void pointerPressed(int x, int y) {
        int bit = 0;
        if (y < ZONE_TOP) {
            if (x < ZONE_LEFT) {
                bit = BIT_A;
            } else if (x >= ZONE_RIGHT) {
                bit = BIT_B;
            } else {
                bit = BIT_TOP;
            }
        } else if (y >= ZONE_BOTTOM) {
            if (x < ZONE_LEFT) {
                bit = BIT_SOFT_LEFT;
            } else if (x >= ZONE_RIGHT) {
                bit = BIT_SOFT_RIGHT;
            }
        }
        // Remembers the bit the pointer holds, so the release clears it wherever the finger lifts.
        synchronized (keyLock) {
            touchKeys |= bit;
        }
        press(bit);
    }

    protected void pointerReleased(int x, int y) {
        int bits;
        synchronized (keyLock) {
            bits = touchKeys;
            touchKeys = 0;
        }
        release(bits);
    }

    /**
     * The soft keys are tested by raw code first, before the game-action lookup. getGameAction
     * throws IllegalArgumentException for a code that is not a valid key, and that leaves action
     * at 0.
     */
    private int keyBit(int keyCode) {
        if (keyCode == -6) {
            return BIT_SOFT_LEFT;
        }
        if (keyCode == -7) {
            return BIT_SOFT_RIGHT;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return BIT_UP;
            case RIGHT:
                return BIT_RIGHT;
            case DOWN:
                return BIT_DOWN;
            case LEFT:
                return BIT_LEFT;
            case FIRE:
                return BIT_FIRE;
            case GAME_A:
                return BIT_A;
            case GAME_B:
                return BIT_B;
            case GAME_C:
                return BIT_SOFT_LEFT;
            case GAME_D:
                return BIT_SOFT_RIGHT;
        }
        // Reached only when no game action matched, so these keypad keys act as directions and
        // FIRE even on devices that give them no game action.
        switch (keyCode) {
            case KEY_NUM2:
                return BIT_UP;
            case KEY_NUM6:
                return BIT_RIGHT;
            case KEY_NUM8:
                return BIT_DOWN;
            case KEY_NUM4:
                return BIT_LEFT;
            case KEY_NUM5:
                return BIT_FIRE;
        }
        return 0;
    }

    private static void press(int bit) {
        synchronized (keyLock) {
            // Presses collect here until the next beginInput, so several presses between frames
            // count as one.
            latchedKeys |= bit;
            heldKeys |= bit;
        }
    }

    private static void release(int bit) {
        synchronized (keyLock) {
            heldKeys &= ~bit;
        }
    }

    /**
     * Starts an input frame: takes the presses latched since the last frame and the held keys.
     */
    public static void beginInput() {
        // Taking the latched presses and clearing them under the lock ensures that a press
        // arriving during the swap goes into the next frame instead of being lost.
        synchronized (keyLock) {
            pressedKeys = latchedKeys;
            downKeys = heldKeys;
            latchedKeys = 0;
        }
        for (int i = 0; i < KEY_BITS; i++) {
            int bit = 1 << i;
            // A fresh press resets the counter even if the key stayed down, so a device repeat
            // restarts the repeat delay. A key pressed on frame f reads 0 there and 1 to 6 on the
            // next six held frames.
            if ((pressedKeys & bit) != 0) {
                holdFrames[i] = 0;
            } else if ((downKeys & bit) != 0) {
                holdFrames[i]++;
            } else {
                holdFrames[i] = 0;
            }
        }
        // Holds both the fresh presses and the held keys until endInput drops the presses.
        stateFlag = pressedKeys | downKeys;
    }

    /**
     * Ends the input frame: the presses are used up. Safe to call more than once.
     */
    public static void endInput() {
        pressedKeys = 0;
        // Held keys stay visible to hasFlag after the presses are used up.
        stateFlag = downKeys;
    }

    /**
     * Drops every pending and held key.
     */
    public static void clearKeys() {
        // Also drops the UI-thread latches, so a press made before this call never shows up later.
        synchronized (keyLock) {
            latchedKeys = 0;
            heldKeys = 0;
            touchKeys = 0;
        }
        pressedKeys = 0;
        downKeys = 0;
        stateFlag = 0;
        for (int i = 0; i < KEY_BITS; i++) {
            holdFrames[i] = 0;
        }
    }

    /**
     * True if a key of mask was pressed in this frame.
     */
    public static boolean isKeyPressed(int mask) {
        // Meaningful only between beginInput and endInput, because endInput zeroes pressedKeys.
        return (pressedKeys & mask) != 0;
    }

    /**
     * True on the press, then while held every REPEAT_RATE frames once REPEAT_DELAY frames passed.
     */
    public static boolean isKeyDown(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        // With REPEAT_DELAY 6 and REPEAT_RATE 2, a held key returns true on the press frame and
        // then at holdFrames 6, 8, 10 and so on, and false at 1 to 5, 7 and 9.
        for (int i = 0; i < KEY_BITS; i++) {
            int bit = 1 << i;
            if ((mask & bit) != 0 && (downKeys & bit) != 0 && holdFrames[i] >= REPEAT_DELAY
                    && (holdFrames[i] - REPEAT_DELAY) % REPEAT_RATE == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while a key of mask is held.
     */
    public static boolean isKeyHeld(int mask) {
        return (downKeys & mask) != 0;
    }

    public static boolean isOkPressed() {
        // OK accepts the left soft key or FIRE, which includes keypad 5, GAME_C and a tap in the
        // bottom-left corner.
        return isKeyPressed(BIT_SOFT_LEFT | BIT_FIRE);
    }

    public static boolean isBackPressed() {
        // Back comes from the right soft key, GAME_D or a tap in the bottom-right corner.
        return isKeyPressed(BIT_SOFT_RIGHT);
    }

    public static boolean isAnyKeyPressed() {
        return pressedKeys != 0;
    }

    public static boolean isConfirmed(boolean anyKey) {
        // With anyKey true, any key or corner tap that set a bit in this frame confirms.
        return anyKey ? isAnyKeyPressed() : isOkPressed();
    }

    /**
     * Tests the key state of this frame (pressed or held).
     */
    public static boolean hasFlag(int mask) {
        return (stateFlag & mask) != 0;
    }

    /**
     * Tests a key command (bit mask) pressed in this frame.
     */
    public static boolean checkFlag(int commandId) {
        return isKeyPressed(commandId);
    }

    // ------------------------------------------------------------------ clip and geometry

    public static int flipTransform(boolean flipH, boolean flipV) {
        // A vertical flip alone is TRANS_MIRROR_ROT180, and both flips together are TRANS_ROT180.
        if (flipH) {
            return flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        }
        return flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        // The static fields record the last clip set through this method on any Graphics, not the
        // clip of g itself.
        g.setClip(x, y, w, h);
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    public static void resetClip(Graphics g) {
        // g gets the full 360x360 rectangle, but the recorded width and height are 0, which means
        // the whole screen.
        g.setClip(0, 0, 360, 360);
        clipX = 0;
        clipY = 0;
        clipWidth = 0;
        clipHeight = 0;
    }

    /**
     * Overlap of two rectangles given by their corners (x1, y1, x2, y2).
     */
    public static boolean intersects(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return GameUtil.inRectOverlap(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2);
    }

    // ------------------------------------------------------------------ images

    /**
     * Draws img top-left at x, y on the back buffer.
     */
    public void drawImage(Image img, int transform, int x, int y) {
        // Transform 0 equals Sprite.TRANS_NONE and uses plain drawImage. Other transforms draw the
        // whole image through drawRegion.
        if (transform == 0) {
            graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // Empty or negative regions return without any call. An anchor of 0 is replaced by
        // TOP|LEFT.
        if (w <= 0 || h <= 0) {
            return;
        }
        graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Draws the game frame as it was before the dialog started, dimmed by the translucent tint.
     * The frame is copied the first time after other frames were shown, so a dialog that redraws
     * every frame keeps the same background.
     */
    public void drawImage(Graphics g, int x, int y, int w, int h, int tint) {
        if (snapshot == null) {
            snapshot = Image.createImage(360, 360);
        }
        // A copy is taken unless the last call happened on this flush or the one before. Starting
        // with a call at flushCount 5, a flush to 6 skips the copy (6 == 5 + 1), and so does 7. A
        // gap of two or more flushes without a call takes a new copy.
        if (flushCount != snapshotFlush && flushCount != snapshotFlush + 1) {
            snapshot.getGraphics().drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        snapshotFlush = flushCount;
        // The caller's clip is saved here and restored at the end, and only the target rectangle
        // is clipped while drawing.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
        Image shade = alphaSupported ? GameUtil.getAlphaImage(tint, 32, 32) : null;
        if (shade != null) {
            // Tiles of 32x32 are placed from x,y onward. The last row and column may overhang, but
            // the clip cuts them to w by h.
            for (int ty = y; ty < y + h; ty += 32) {
                for (int tx = x; tx < x + w; tx += 32) {
                    g.drawImage(shade, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // Only the RGB part of tint is used, so without alpha the snapshot is fully covered by
            // the solid colour.
            fillRect(g, x, y, w, h, true, tint & 0xffffff);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Nearest-neighbour copy of src at w by h, keeping its transparency.
     */
    public Image scaleImage(Image src, int w, int h) {
        // Each target pixel takes the source pixel at the floored scaled coordinate. Scaling 4x4
        // to 2x2 picks the source pixels at 0,0, 2,0, 0,2 and 2,2. The whole source is read into
        // memory at once, so memory use grows with the source area.
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] pixels = new int[sw * sh];
        src.getRGB(pixels, 0, sw, 0, 0, sw, sh);
        int[] scaled = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * sh / h * sw;
            for (int x = 0; x < w; x++) {
                scaled[y * w + x] = pixels[row + x * sw / w];
            }
        }
        return Image.createRGBImage(scaled, w, h, true);
    }

    // ------------------------------------------------------------------ shapes

    /**
     * flag is true at every call site and changes nothing.
     */
    public void fillRect(Graphics g, int x, int y, int w, int h, boolean flag, int color) {
        // The colour of g is restored afterwards, so callers keep their own drawing colour.
        int saved = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(saved);
    }

    /**
     * Outline covering exactly w by h pixels.
     */
    public void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        int saved = g.getColor();
        g.setColor(color);
        // Graphics.drawRect covers width + 1 by height + 1 pixels, hence the - 1 on both sizes.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(saved);
    }

    /**
     * thickness nested outlines, the outer one covering w by h pixels.
     */
    public void drawBorder(Graphics g, int x, int y, int w, int h, int thickness, int color) {
        int saved = g.getColor();
        g.setColor(color);
        // Stops early once the inner rectangle would be empty. With w 5 and thickness 4, rings are
        // drawn at i 0, 1 and 2 (widths 5, 3, 1), and i 3 would give -1.
        for (int i = 0; i < thickness && w - i * 2 > 0 && h - i * 2 > 0; i++) {
            g.drawRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1);
        }
        g.setColor(saved);
    }

    /**
     * Both end points are drawn.
     */
    public void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        int saved = g.getColor();
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(saved);
    }

    /**
     * Vertical gradient through the colour stops, top to bottom; one colour fills solid. flag is
     * true at every call site and changes nothing.
     */
    public void fillGradientRect(Graphics g, int x, int y, int w, int h, boolean flag, int[] colors) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (colors.length == 1) {
            fillRect(g, x, y, w, h, true, colors[0]);
            return;
        }
        int count = colors.length - 1;
        int[][] segments = new int[count][];
        for (int i = 0; i < count; i++) {
            // Rows are shared out evenly; the last segment takes the remainder.
            int rows = i < count - 1 ? h / count : h - h / count * (count - 1);
            segments[i] = new int[]{rows, colors[i], colors[i + 1]};
        }
        int[] rowColors = GameUtil.buildSegmentArray(segments);
        int saved = g.getColor();
        // One one-pixel fillRect per entry of the returned array, so that array's length decides
        // how many rows are painted.
        for (int row = 0; row < rowColors.length; row++) {
            g.setColor(rowColors[row]);
            g.fillRect(x, y + row, w, 1);
        }
        g.setColor(saved);
    }

    /**
     * Layered panel: colors[0] is the outer one-pixel ring, each next colour one pixel further in,
     * and the last colour fills the inside. flag is true at every call site and changes nothing.
     */
    public void fillPanel(Graphics g, int x, int y, int w, int h, int[] colors, boolean flag) {
        int saved = g.getColor();
        // Each layer is a full fillRect that the next one overwrites except for its outer ring.
        // Colours beyond the point where the size reaches zero are skipped, so w 4 uses only two
        // colours.
        for (int i = 0; i < colors.length && w - i * 2 > 0 && h - i * 2 > 0; i++) {
            g.setColor(colors[i]);
            g.fillRect(x + i, y + i, w - i * 2, h - i * 2);
        }
        g.setColor(saved);
    }

    public void fillPanel(Graphics g, int x, int y, int w, int h, int color, boolean flag) {
        fillPanel(g, x, y, w, h, new int[]{color}, flag);
    }

    /**
     * Framed box: a colors[0] border, filled with colors[1], and a colors[2] line two pixels inside
     * the border when given.
     */
    public void drawBox(Graphics g, int x, int y, int w, int h, int[] colors) {
        // The inner fill overwrites all but a one-pixel edge of the first fill. With only one
        // colour the whole box is colors[0].
        fillRect(g, x, y, w, h, true, colors[0]);
        fillRect(g, x + 1, y + 1, w - 2, h - 2, true, colors.length > 1 ? colors[1] : colors[0]);
        if (colors.length > 2) {
            drawRect(g, x + 2, y + 2, w - 4, h - 4, colors[2]);
        }
    }

    // ------------------------------------------------------------------ text

    /**
     * One line in the current colour. A VCENTER anchor is turned into TOP with y raised by half the
     * font height, since Graphics.drawString does not take VCENTER.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, textY(y, anchor, g.getFont().getHeight()), textAnchor(anchor));
    }

    public void drawLabel(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    /**
     * flag does not change the drawing (its meaning is not known).
     */
    public void drawChar(Graphics g, char c, int x, int y, int anchor, boolean flag) {
        // Same anchor handling as drawString.
        g.drawChar(c, x, textY(y, anchor, g.getFont().getHeight()), textAnchor(anchor));
    }

    /**
     * Text laid out one character at a time: across, or down the y axis when vertical, with spacing
     * extra pixels between characters. The anchor applies to the whole block. plain does not change
     * the drawing (its meaning is not known).
     */
    public void drawText(Graphics g, String s, int x, int y, int anchor, boolean plain, boolean vertical, int extra) {
        // Horizontal text without extra spacing goes through drawString as one string.
        if (!vertical && extra == 0) {
            drawString(g, s, x, y, anchor);
            return;
        }
        Font f = g.getFont();
        int count = s.length();
        int blockW = 0;
        int blockH = 0;
        for (int i = 0; i < count; i++) {
            int cw = f.charWidth(s.charAt(i));
            if (vertical) {
                blockW = Math.max(blockW, cw);
            } else {
                blockW += cw;
            }
        }
        if (vertical) {
            // Three vertical characters with font height 20 and extra 2 give a block height of 3 *
            // 20 + 2 * 2 = 64.
            blockH = count * f.getHeight() + (count > 0 ? (count - 1) * extra : 0);
        } else {
            blockW += count > 0 ? (count - 1) * extra : 0;
            blockH = f.getHeight();
        }
        // The anchor is applied by hand. Anchors other than HCENTER/RIGHT and VCENTER/BOTTOM leave
        // x,y as the block's top-left corner.
        int left = blockLeft(x, anchor, blockW);
        int top = blockTop(y, anchor, blockH);
        for (int i = 0; i < count; i++) {
            char c = s.charAt(i);
            g.drawChar(c, left, top, Graphics.TOP | Graphics.LEFT);
            if (vertical) {
                top += f.getHeight() + extra;
            } else {
                left += f.charWidth(c) + extra;
            }
        }
    }

    /**
     * colors[0] is the text; colors[1] a shadow one pixel down and right; colors[2] a second shadow
     * one pixel further.
     */
    public void drawColoredString(Graphics g, String s, int x, int y, int anchor, int[] colors) {
        drawColoredString(g, s, x, y, anchor, colors, false);
    }

    /**
     * As the six-argument form; with outline the colors[1] layer rings the text on all four sides
     * instead of making a shadow.
     */
    public void drawColoredString(Graphics g, String s, int x, int y, int anchor, int[] colors, boolean outline) {
        int saved = g.getColor();
        // Layers are drawn back to front, so the colors[2] shadow at +2 ends up beneath the
        // colors[1] layer and the text. A one-element array draws only the text.
        if (colors.length > 2) {
            g.setColor(colors[2]);
            drawString(g, s, x + 2, y + 2, anchor);
        }
        if (colors.length > 1) {
            g.setColor(colors[1]);
            if (outline) {
                drawString(g, s, x - 1, y, anchor);
                drawString(g, s, x + 1, y, anchor);
                drawString(g, s, x, y - 1, anchor);
                drawString(g, s, x, y + 1, anchor);
            } else {
                drawString(g, s, x + 1, y + 1, anchor);
            }
        }
        g.setColor(colors[0]);
        drawString(g, s, x, y, anchor);
        g.setColor(saved);
    }

    /**
     * Outlined coloured text (see drawColoredString).
     */
    public void drawColoredLabel(Graphics g, String s, int x, int y, int anchor, int[] colors) {
        drawColoredString(g, s, x, y, anchor, colors, true);
    }

    /**
     * One character of big font fontIndex, centred in a w by h cell placed by anchor, in colours
     * as drawColoredString. horizontal does not change a single character's drawing.
     */
    public void drawBigChar(Graphics g, int fontIndex, int w, int h, String ch, int x, int y, int anchor, int[] colors, boolean horizontal) {
        Font saved = g.getFont();
        // fontIndex must be 0 or 1, the size of bigFonts. The caller's font is put back after
        // drawing.
        g.setFont(bigFonts[fontIndex]);
        int cellX = blockLeft(x, anchor, w) + w / 2;
        int cellY = blockTop(y, anchor, h) + h / 2;
        drawColoredString(g, ch, cellX, cellY, anchorCenter, colors);
        g.setFont(saved);
    }

    private static int textAnchor(int anchor) {
        // VCENTER is dropped because Graphics.drawString does not accept it, and a missing
        // horizontal or vertical part defaults to LEFT or TOP. anchorCenter becomes HCENTER|TOP,
        // and textY raises y by half the font height: with height 20 and y 100, the text is drawn
        // with its top at 90.
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        return (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v);
    }

    private static int textY(int y, int anchor, int height) {
        return (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : y;
    }

    private static int blockLeft(int x, int anchor, int w) {
        // For an HCENTER block 50 wide at x 100 the left edge is 75, and for a RIGHT block it is
        // 50.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    private static int blockTop(int y, int anchor, int h) {
        // Treats the anchor like blockLeft does: VCENTER raises the top by half the height, BOTTOM
        // by the full height.
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        return y;
    }
}
