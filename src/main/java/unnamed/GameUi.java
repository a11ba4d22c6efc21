/*
 * Draws the game's screens on a 360 by 360 canvas: framed menu pages, tabbed item and skill grids,
 * scrolling text boxes, status and party bars, the battle scene with shake and flash, the title
 * and loading screens, and a few particle effects. Drawing goes through the shared painter or the
 * passed Graphics, and every image is fetched by path from GameUtil.loadImageCacheTwo on each
 * call. Public page methods are built from private helpers; for example, drawItemPanel uses
 * drawTabs, drawItemGrid and drawCenteredBox, which in turn uses drawPanelFrame, drawTextBox and
 * drawScrollingLines. Static state links calls across frames: currentTextColor survives between
 * text calls, and drawBattleScene counts down the shake and flash timers. The effect arrays and
 * roleSprites must be built by their enable or init methods before anything draws them.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.lang.reflect.Array;

public class GameUi {
    /**
     * 282 is TOP 78 plus HEIGHT 204. drawItemSlot keeps its popup above this line, and
     * drawConfirmBar sets its keys on it.
     */
    public static final int BOTTOM = 282;// 主体区域 底部
    public static final int HEIGHT = 204;// 主体区域 高
    public static final int TOP = 78;// 主体区域 顶部
    /**
     * Rows of five ints written by resetStar: an x from randomInt(360), a y of randomInt(26) + 30,
     * a zero, a horizontal step from randomRange(-1, 1) and a vertical step of -2 or -1. The array
     * must exist before resetStar is called.
     */
    private static int[][] driftDots;
    /**
     * enableSparkles allocates this with 20 rows, and drawSparkleLayer moves them.
     */
    private static int[][] sparkles;// 光点 {x, y, dx, dy}
    /**
     * enableRings allocates this with 120 rows. drawFireRingLayer uses the fifth value as both the
     * width and the height of a filled circle.
     */
    private static int[][] fireRings;// 火星 {x, y, dx, dy, 直径}
    /**
     * These two flags switch drawSparkleLayer and drawFireRingLayer on inside drawEffects. Set
     * them through enableSparkles and enableRings, which also allocate the arrays the layers read.
     */
    public static boolean sparklesOn;
    public static boolean ringsOn;
    /**
     * Either of these flags also makes drawEffects run and update lastCamX, but drawEffects draws
     * no layer of its own for them.
     */
    public static boolean extraEffectOn;
    public static boolean overlayEffectOn;
    /**
     * initParticles rebuilds this with 20 rows. Column 4 picks one of the three equal-width frames
     * in /lizi.png.
     */
    private static int[][] particles;// 粒子 {x, y, dx, dy, 帧}
    /**
     * Four sprites, one per hero, built by initRoleSprites and disposed by releaseRoleSprites.
     * drawRoleStatsPanel draws roleSprites[selected], so the array must exist while that page is
     * shown.
     */
    public static RoleSprite[] roleSprites;
    public static final int COLOR_NONE = 0;
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_LIGHT = 14805959;
    public static final int COLOR_GREEN_DARK = 801828;
    public static final int COLOR_TEXT_DEFAULT = 604705;
    public static final int COLOR_GRAY_BTN = 2839622;
    public static final byte FLAG_1 = 1;
    public static final byte FLAG_2 = 2;
    public static final byte FLAG_4 = 4;
    public static final byte FLAG_8 = 8;
    public static final byte FLAG_16 = 16;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;
    private static final int ITEM_LIMIT = 9;
    public static final int COLOR_BLUE_GRAY = 8443868;
    public static final int COLOR_CREAM = 16504998;
    private static final int COLOR_TEXT_DARK = 2503180;
    public static final int PANEL_OFFSET = 72;
    public static final int COLOR_PANEL = 13354921;
    private static final int COLOR_ALT = 16432987;
    public static final byte SIDE_0 = 0;
    public static final byte SIDE_1 = 1;
    private static final int COLOR_DARK_PANEL = 1975076;
    public static final byte SIDE_0B = 0;
    public static final byte SIDE_1B = 1;
    public static final byte SIDE_2 = 2;
    public static final int SLOT_COUNT = 6;
    private static final int STAGE_0 = 0;
    private static final int STAGE_1 = 1;
    private static final int STAGE_2 = 2;
    private static final int STAGE_3 = 3;
    private static final int STAGE_4 = 4;
    public static final int COLOR_HIGHLIGHT_BG = 16372389;
    public static final byte PHASE_0 = 0;
    private static final int MODE_INT_0 = 0;
    private static final int MODE_INT_1 = 1;
    private static final int MODE_INT_2 = 2;
    private static final int MODE_INT_3 = 3;
    private static final int MODE_INT_4 = 4;
    private static final int MODE_INT_2B = 2;
    private static final int MODE_INT_6 = 6;
    private static final int SIZE_BAR_WIDTH = 80;
    private static final int MODE_INT_0B = 0;
    private static final byte LAYER_0 = 0;
    private static final byte LAYER_1 = 1;
    private static final byte LAYER_2 = 2;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    public static final byte PHASE_3 = 3;
    /**
     * Copied once when the class is initialised. GameData.canvas must already be set by then, and
     * a later reassignment of it is not seen here.
     */
    public static ClipRegion painter = GameData.canvas;// 核心画笔
    /**
     * 176 fits inside the 360 screen, so WIDTH is 176, LEFT is (360 - 176) / 2 = 92 and RIGHT is
     * 268. Most page layouts below are offsets from LEFT.
     */
    public static final int WIDTH = Math.min(176, 360);// 主体区域 宽
    public static final int LEFT = (360 - WIDTH) / 2;// 主体区域 左边
    public static final int RIGHT = LEFT + WIDTH;// 主体区域 右边
    /**
     * The '#' and '@' markers in drawTextWrapped set this, and the value is kept after that call
     * returns. The next wrapped text therefore starts in the colour the previous one ended with.
     * It starts at the same value as COLOR_TEXT_DEFAULT.
     */
    public static int currentTextColor = 604705;
    private static final int[] LIST_BG_COLORS = {10534021, 11980173};
    /**
     * Index 0 fills an unselected row and index 1 the selected row. drawButton and drawPauseMenu
     * choose the index through STATE_IDLE and STATE_ACTIVE.
     */
    public static final int[] SELECT_COLORS = {7780196, 6372891};
    public static final int[] SELECT_TEXT_COLORS = {0, 16777215};
    public static final int[] TITLE_COLORS = {4529415, 16759117, 1990798, 6146028};
    public static final int[] PANEL_COLORS = {3692103, 12308617, 7714403, 14805959};
    private static final int[] GOLD_COLORS = {16776960, 16748288};
    private static final int[] FRAME_COLORS = {3757896, 13689005, 15397850, 14805959};
    public static final int[] TEXT_COLORS = {2892800, 16769491, 6372890};
    /**
     * drawSoftKey indexes this with key codes 0 to 9. Codes of 10 and above pick icons instead of
     * text.
     */
    private static final String[] MENU_NAMES = {"技能", "更换", "查看", "操作", "购买", "锻造", "点播", "取消", "确定", "返回"};
    private static final int[] KEY_BG_COLORS = {4529415, 16107356, 13256460};
    private static final int[] TAB_TEXT_COLORS = {16777215, 9712647};
    // 各号数字图的字宽、字高
    public static final byte[][] BORDER_SIZES = {{5, 7}, {5, 7}, {6, 7}, {5, 5}, {6, 7}, {6, 7}, {6, 7}, {14, 19}, {14, 33},
            {11, 13}};
    /**
     * Paired with BORDER_SIZES by index: number font n is cut from ICON_PATHS[n] using glyph size
     * BORDER_SIZES[n]. Font 4, for example, reads /u_17.png in 6 by 7 cells.
     */
    private static final String[] ICON_PATHS = {"/u_10.png", "/u_11.png", "/u_12.png", "/u_32.png", "/u_17.png", "/u_15.png",
            "/u_26.png", "/u_48.png", "/u_50.png", "/u_49.png"};
    public static final int[] LABEL_COLORS = {1990798, 6216920, 4825759};
    private static final int[][] LABEL_COLOR_SETS = {{535608, 6216920, 4825759}, {535608, 6216920, 16756333}, {535608, 2706003},
            {535608, 6216920, 4825759}};
    /**
     * These state bytes are plain, non-final statics used as array indexes into colour tables, so
     * reassigning one changes which colour a row is given.
     */
    public static byte STATE_OFF = 0;
    public static byte STATE_ON = 1;
    public static byte STATE_LOCKED = 2;
    public static byte STATE_DISABLED = 3;
    public static byte STATE_IDLE = 0;
    public static byte STATE_ACTIVE = 1;
    public static final int[] BOX_COLORS = {3757896, 12044927, 14805959};
    public static final int[] OVERLAY_COLORS = {2571809, 13097919, 6392920};
    private static final int[] TAB_BG_COLORS = {3177873, 13980717};
    private static final int[] HIGHLIGHT_COLORS = {1845274, 14805959, 7780196};
    public static final int[] SLOT_COLORS = {3370025, 5218876, 0};
    public static final int[] EMPTY_SLOT_COLORS = {0, 0, 0};
    public static final int[] TITLE_TEXT_COLORS = {2503180, 14805959, 14805959};
    private static final int[] SHADE_COLORS = {13689005, 15397850, 14805959};
    public static final int[] BLUE_COLORS = {1367990, 603304};
    public static final int[] YELLOW_COLORS = {16774766, 16339464};
    private static final int[] BAR_COLORS = {35197, 2706003, 9568246, 2220753};
    public static final int[] TAB_LABEL_COLORS = {14149570, 6524248};
    public static final int[] PLAIN_TEXT_COLORS = {0};
    public static final int[] ZERO_COLORS = {0, 0};
    private static final int[] WARM_COLORS = {16510118, 9712647};
    private static final int[] SELECTED_TEXT_COLORS = {2897936, 12111250};
    public static final int[] PANEL_FILL_COLORS = {8496250, 11980173};
    public static final int[] MUTED_COLORS = {5205073, 14805960};
    private static final int[] FRAME_FILL = {8496241, 11980173};
    private static final int[] CELL_FILL = {7780196, 7780196};
    private static int[] cellBorderColors = {4825759, 4825759, 3111565, 3111565};
    private static final int[] TITLE_BAR_COLORS = {6478003, 16759117};
    private static final int[] PROGRESS_COLORS = {4660485, 16759117, 16777215};
    private static final int[] LIST_FILL = {6392920, 7780196};
    private static final int[] HIGHLIGHT_FILL = {16439205, 16439205};
    /**
     * Battle-screen effect state read by drawBattleScene. blackout paints the frame black.
     * shakeTimer and flashTimer count down once per drawn frame. The two shake flags choose which
     * axes jitter by 3 pixels.
     */
    public static boolean blackout = false;
    public static int shakeTimer = 0;
    public static boolean shakeVertical = false;
    public static boolean shakeHorizontal = false;
    public static int flashTimer = 0;
    public static int flashColor = 0;
    /**
     * Written by GameMenu.setFade; nothing reads them.
     */
    public static int transitionId = 0;
    public static boolean transitionIn = false;
    public static boolean transitionOut = false;
    /**
     * Written by GameMenu.setAnimFlag; nothing reads it.
     */
    public static boolean animEnabled = false;
    /**
     * Tint (ARGB) the SMS dialogs dim the game screen with: the translucent panel colour of the
     * item boxes.
     */
    public static int backgroundTint = -866022313;
    private static int animationStep = 5;
    private static final int SCREEN_CENTER_X = 180;
    private static final int PANEL_BOTTOM = 286;
    private static int[] cachedItems = null;
    private static int[][] cachedGrid = null;
    private static int[] cachedIndexes = null;
    private static int cacheLimit = 15;
    /**
     * drawEffects stores the role's current posX here after the layers have moved. On the next
     * frame, lastCamX minus posX is how far the role moved, and every sparkle and ring shifts by
     * that amount.
     */
    private static int lastCamX = 0;// 上一帧角色X坐标
    public static int cachedCount = 0;
    public static RoleSprite cachedRole = null;
    public static int savedIndex = 0;
    public static int savedOffset = 0;
    public static int savedCount = 0;
    public static int savedState = 0;
    public static RoleSprite selectedRole = null;
    /**
     * Tab labels for drawRankingPanel, indexed by its tabIndex 0 to 2.
     */
    private static final String[] cultivationTitles = {"高手榜", "神兵谱", "神兽录"};

    /**
     * Icons sit in a single row of 16 by 16 cells in /tubiao.png. Index 3 cuts from source x 48,
     * and the icon lands one pixel up and to the left of (x, y).
     */
    public static void drawTubiao(int index, int x, int y) {
        Image image = GameUtil.loadImageCacheTwo("/tubiao.png");
        painter.drawRegion(image, index * 16, 0, 16, 16, 0, x - 1, y - 1, 0);
    }

    //根据等级取对应称号
    public static String getRealmName(Hero hero) {
        String realmName;
        if (hero == null) {
            realmName = null;
        } else {
            short roleTier = hero.typeId;
            short skillLevel = hero.level;
            realmName = "";
            // The level band picks the column of GameData.levelTitles[typeId]: below 10 is column
            // 0, then one column per ten levels up to 49, 50 to 79 is column 5, 80 to 98 is column
            // 6, and 99 or more is column 7. A level-57 hero gets column 5. A null hero gives null
            // rather than an empty string.
            if (skillLevel < 10) {
                realmName = GameData.levelTitles[roleTier][0];
            } else if (skillLevel >= 10 && skillLevel < 20) {
                realmName = GameData.levelTitles[roleTier][1];
            } else if (skillLevel >= 20 && skillLevel < 30) {
                realmName = GameData.levelTitles[roleTier][2];
            } else if (skillLevel >= 30 && skillLevel < 40) {
                realmName = GameData.levelTitles[roleTier][3];
            } else if (skillLevel >= 40 && skillLevel < 50) {
                realmName = GameData.levelTitles[roleTier][4];
            } else if (skillLevel >= 50 && skillLevel < 80) {
                realmName = GameData.levelTitles[roleTier][5];
            } else if (skillLevel >= 80 && skillLevel < 99) {
                realmName = GameData.levelTitles[roleTier][6];
            } else if (skillLevel >= 99) {
                realmName = GameData.levelTitles[roleTier][7];
            }
        }
        return realmName;
    }

    //绘制边框图片
    public static void drawFrame(Graphics g, byte title, byte leftKey, byte rightKey) {
        // Draws the body frame, the title banner and the 确定/返回 keys through drawFrameBorders.
        // title selects the banner as drawFrameCorners describes.
        drawFrameBorders(g, title, true);
    }

    /**
     * GameMenu.encodeInt turns the value into glyph indexes for the number strips; drawGlyphs then
     * lays them out.
     */
    public static void drawIntNumber(Graphics g, byte font, int spacing, int value, int x, int y, byte align) {
        drawGlyphs(g, font, spacing, GameMenu.encodeInt(value), x, y, align);
    }

    public static void drawStringNumber(Graphics g, byte font, int spacing, String s, int x, int y, byte align) {
        // Null or empty text draws nothing, so callers can pass optional numbers directly.
        if (s != null && s.length() > 0) {
            drawGlyphs(g, font, spacing, GameMenu.encodeString(s), x, y, align);
        }
    }

    /**
     * Each glyph value is a column in the strip image, cut at glyph * width. Glyph i is drawn at x
     * + i * (width + spacing), so a negative spacing packs the digits tighter. Empty or null
     * arrays draw nothing.
     */
    public static void drawGlyphs(Graphics g, byte font, int spacing, byte[] glyphs, int x, int y, byte align) {
        if (glyphs != null && glyphs.length != 0) {
            byte glyphWidth = BORDER_SIZES[font][0];
            byte glyphHeight = BORDER_SIZES[font][1];
            switch (align) {
                // align 1 makes x the right edge and align 2 makes it the centre. The total width
                // is n * (width + spacing) - spacing: three font-4 glyphs with spacing 0 are 18
                // wide, so centring moves x left by 9.
                case 1:
                    x -= (glyphWidth + spacing) * glyphs.length - spacing;
                    break;
                case 2:
                    x -= ((glyphWidth + spacing) * glyphs.length - spacing) / 2;
                    break;
                default:
                    break;
            }

            Image img = GameUtil.loadImageCacheTwo(ICON_PATHS[font]);

            for (int i = 0; i < glyphs.length; i++) {
                painter.drawRegion(img, glyphs[i] * glyphWidth, 0, glyphWidth, glyphHeight, 0, i * glyphWidth + x + spacing * i, y, 0);
            }
        }

    }

    //绘制边框
    public static void drawFrameBorders(Graphics g, byte title, boolean flag) {
        // The body and corners are drawn first and the keys after, so the keys overlay the frame.
        drawFrameCorners(g, title, flag);
        drawConfirmBar(g, title, flag);
    }

    /**
     * Tiles the bar image rightward from x. Style 0 uses /u_18.png and style 1 uses /u_19.png;
     * only these two styles load a tile.
     */
    private static void drawTopBar(Graphics g, int x, int y, int w, int h, byte style) {
        Image tile = null;
        if (style == 0) {
            tile = GameUtil.loadImageCacheTwo("/u_18.png");
        } else if (style == 1) {
            tile = GameUtil.loadImageCacheTwo("/u_19.png");
        }

        int tileWidth = tile.getWidth();
        // Rounds the tile count up so the bar covers at least w. For example, w 360 with 50-wide
        // tiles gives 8 tiles, and the last one runs past the end.
        int count = w % tileWidth == 0 ? w / tileWidth : w / tileWidth + 1;

        for (int i = 0; i < count; ++i) {
            g.drawImage(tile, i * tileWidth + x, y, 0);
        }

    }

    /**
     * The left key's bottom-left corner goes at (x, y + h) and the right key's bottom-right corner
     * at (x + w, y + h), because drawSoftKey treats y as a bottom edge.
     */
    public static void drawSoftKeys(Graphics g, int x, int y, int w, int h, byte leftKey, byte rightKey) {
        drawSoftKey(g, true, x, y + h, leftKey);
        drawSoftKey(g, false, x + w, y + h, rightKey);
    }

    /**
     * Bit 2 draws the left arrow from /u_40.png and bit 4 draws the right arrow, which uses the
     * other flipTransform. A flags value of exactly 1 draws nothing. With h 0 the arrows stay
     * still: the left one at x and the right one at x + w minus the arrow width.
     */
    private static void drawScrollArrows(Graphics g, int x, int y, int w, int h, byte flags, int tick) {
        if (flags != 1) {
            boolean flat = h == 0;

            // 箭头随帧来回晃动
            if (tick > 0 && !flat) {
                // tick % 6 runs from 0 to 5 and folds into the offsets 0, 1, 2, 2, 1, 0, which
                // shrink the box inward by that amount on each side. Tick 8 gives offset 2.
                int offset = tick % 6;
                if (offset >= 3) {
                    offset = 5 - offset;
                }

                w -= offset * 2;
                h -= offset * 2;
                y += offset;
                x += offset;
            }

            Image arrow = GameUtil.loadImageCacheTwo("/u_40.png");
            int width = arrow.getWidth();
            int height = arrow.getHeight();
            if ((flags & 2) != 0) {
                if (flat) {
                    painter.drawRegion(arrow, 0, 0, width, height, ClipRegion.flipTransform(false, false), x, y, 0);
                } else {
                    painter.drawRegion(arrow, 0, 0, width, height, ClipRegion.flipTransform(false, false), x, y, 0);
                }
            }

            if ((flags & 4) != 0) {
                if (flat) {
                    painter.drawRegion(arrow, 0, 0, width, height, ClipRegion.flipTransform(false, true), x + w - width, y, 0);
                } else {
                    painter.drawRegion(arrow, 0, 0, width, height, ClipRegion.flipTransform(false, true), x, y, 0);
                }
            }
        }

    }

    //进度框
    public static void drawProgressBox(Graphics g, int x, int y, int w, int h, int style, int max, int value) {
        // The value/max text sits centred 7 pixels above the box in number font 4. style 0 or 1
        // selects a set of four colours, used in order for the border, the background, the top
        // highlight line and the bar fill.
        drawStringNumber(g, (byte) 4, 0, "" + value + "/" + max, x + w / 2, y - 7, (byte) 2);
        int[] colors = (new int[][]{{14811136, 4793344, 16777209, 16750080}, {19899, 1780321, 13238271, 964095}})[style];
        painter.drawBorder(g, x, y, w, h, 1, colors[0]);
        painter.fillRect(g, x + 1, y + 1, w - 2, h - 2, true, colors[1]);
        // The bar length scales to the inner width: w 82, value 30 and max 60 give 80 * 30 / 60 =
        // 40 pixels. max must not be 0, or the integer division throws.
        int fill = (w - 2) * value / max;
        painter.drawLine(g, x + 1, y + 1, x + fill, y + 1, colors[2]);
        painter.fillRect(g, x + 1, y + 2, fill, h - 3, true, colors[3]);
    }

    //沿边框流动的渐变点
    private static void drawSlider(Graphics g, int x, int y, int w, int h, int segment, int[] colors, int phase) {
        // Walks the box outline one position at a time through drawDot. A negative phase draws
        // nothing.
        if (phase >= 0) {
            int right = w - 1;
            int bottom = h - 1;
            // The outline has (right + bottom) * 2 positions. A 10 by 6 box gives right 9, bottom
            // 5 and 28 positions; with segment 4 the gradient has 7 colours.
            int perimeter = (right + bottom) * 2;
            int[] gradient = GameUtil.cachedGradient(perimeter / segment, colors[0], colors[1], true);

            for (int i = 0; i < perimeter; i++) {
                // Adding phase before taking the modulo shifts the colour pattern along the
                // outline, so a growing phase makes the gradient flow around the box.
                drawDot(g, x, y, right, bottom, i, gradient[(i + phase) % perimeter % gradient.length]);
            }
        }

    }

    //锻造框
    public static void drawEquipChoices(Graphics g, int rows, int cols, int scroll, int selected, int slotIndex, ItemData[] items, int tick, ItemData equipped) {
        // A 158 by 50 panel at LEFT + 9, y 212, holds a 20 by 40 box with the slot name and, to
        // its right, the item grid. The popup for the equipped item is drawn at (LEFT + 72, 120).
        // slotIndex must be 0 to 4, one for each of the five slot names.
        int left = LEFT + 9;
        drawPanelFrame(g, left, 212, 158, 50);
        String[] slotNames = new String[]{"头盔", "铠甲", "武器", "靴子", "首饰"};
        int[] fill = new int[]{7780196};
        painter.fillPanel(g, left + 8, 217, 20, 40, fill, true);
        g.setColor(2503180);
        String slotName = slotNames[slotIndex];
        int textX = left + 8 + (20 - ClipRegion.fontWidth) / 2 + 1 + 2 + 3;
        painter.drawText(g, slotName, textX, (40 - ClipRegion.fontHeight * 2 - 4) / 2 + 217 + 5 + 5, 0, true, true, 4);
        drawItemGrid(g, left + 32, 216, items, true, scroll, selected, true, 0, rows, cols, 22, 22, tick, (byte) 0, false, true, false);
        drawItemSlot(g, equipped, LEFT + 72, 120, 0, tick);
    }

    //物品框
    public static void drawItemPanel(Graphics g, int rows, int cols, int tab, int scroll, int selected, ItemData[] items, int tick, ItemData compareItem, boolean showInfo) {
        // Five category tabs share a 117 by 108 panel at LEFT + 50, y 102. The grid is centred
        // vertically in the panel, so 4 rows start at (108 - 92 - 3) / 2 + 102 = 108.
        int left = LEFT + 50;
        drawTabs(g, new String[]{"装备", "药品", "秘籍", "物品", "材料"}, tab, left, 102, 117, 108);
        drawItemGrid(g, left + 10, (108 - rows * 23 - 3) / 2 + 102, items, true, scroll, selected, true, 2, rows, cols, -1, -1, tick, (byte) 0, false, true, false);
        String info = "";
        // Equipment (classId 0) shows its level, its subtitle and, after a '|', the stats of
        // compareItem. Grade-1 items show the level at which they can be used. Other items show
        // only their name and subtitle. items[selected] must not be null here.
        if (items != null && showInfo && selected >= 0 && selected < items.length) {
            if (items[selected].classId == 0) {
                info = items[selected].name + "：" + items[selected].rangeValue + "级，" + items[selected].subtitle + "|" + GameMenu.describeItemStats(compareItem);
            } else if (items[selected].grade == 1) {
                info = items[selected].name + "：" + items[selected].rangeValue + "级可以使用，" + items[selected].subtitle;
            } else {
                info = items[selected].name + "：" + items[selected].subtitle;
            }
        }

        drawCenteredBox(g, info, 11, 3, 11, true, tick);
    }

    //文字选项
    private static void drawChoiceList(Graphics g, int x, int y, int w, int h, int rowStep, int[][] rows, int scroll, int selected, int visible, int kind, boolean showCursor) {
        // Draws visible rows starting at rows[scroll] and highlights the selected row. The labels
        // come from the GameData reward tables at the same index, so rows must line up with those
        // tables.
        Image cursor = GameUtil.loadImageCacheTwo("/u_9.png");
        if (selected >= 0) {
            if (kind == 0) {
                String[] names = GameData.levelRewardNames;
            } else if (kind == 1) {
                String[] names = GameData.collectRewardNames;
            }
        }

        String label = "";

        for (int row = 0; row < visible; ++row) {
            int rowY = y + row * rowStep;
            if (row + scroll < rows.length) {
                byte state = row + scroll == selected ? STATE_ACTIVE : STATE_IDLE;
                int[] fill = new int[]{SELECT_COLORS[state]};
                int textColor = row + scroll == selected ? 16777215 : 2503180;
                painter.fillPanel(g, x, rowY, w, h, fill, true);
                g.setColor(textColor);

                // A reward name appears only once it is unlocked. Kind 0 needs vars[0] to reach
                // the row's first value. Kind 1 needs the variable named by the row's first value
                // to be above 0. Locked rows show "？？？？". For any other kind the label keeps its
                // previous value.
                if (kind == 0) {
                    if (GameData.vars[0] >= GameData.levelRewards[scroll + row][0]) {
                        label = GameData.levelRewardNames[scroll + row];
                    } else {
                        label = "？？？？";
                    }
                } else if (kind == 1) {
                    if (GameData.vars[GameData.collectRewards[scroll + row][0]] > 0) {
                        label = GameData.collectRewardNames[scroll + row];
                    } else {
                        label = "？？？？";
                    }
                }

                painter.drawText(g, label, x + w / 2, rowY + h / 2, ClipRegion.anchorCenter, true, false, 0);
                // The cursor image sits at the selected row's bottom-left corner, one pixel
                // outside the row.
                if (row + scroll == selected && showCursor) {
                    painter.drawImage(cursor, 0, x - 1, rowY + h - cursor.getHeight() + 1);
                }
            }
        }

    }

    //绘制居中框
    public static void drawCenteredLabel(Graphics g, int x, int y, int w, int h, String s) {
        // Number font 4 is 7 pixels high, so (h - 7 + 1) / 2 centres it vertically; h 13 gives a
        // top offset of 3. Spacing -1 overlaps neighbouring digits by one pixel.
        painter.fillPanel(g, x, y, w, h, HIGHLIGHT_COLORS, true);
        drawGlyphs(g, (byte) 4, -1, GameMenu.encodeString(s), x + w / 2, y + (h - 7 + 1) / 2, (byte) 2);
    }

    //绘制按钮
    public static void drawButton(Graphics g, int x, int y, int w, int h, String s, byte state, boolean plain) {
        // state must be 0 or 1, because it indexes both SELECT_COLORS and SELECT_TEXT_COLORS. A
        // null label leaves only the filled button. plain chooses drawString instead of drawText.
        int[] fill = new int[]{SELECT_COLORS[state]};
        painter.fillPanel(g, x, y, w, h, fill, true);
        if (s != null) {
            g.setColor(SELECT_TEXT_COLORS[state]);
            if (plain) {
                painter.drawString(g, s, x + w / 2, y + h / 2, ClipRegion.anchorCenter);
            } else {
                painter.drawText(g, s, x + w / 2, y + h / 2, ClipRegion.anchorCenter, plain, false, 0);
            }
        }

    }

    public static void drawDialogPanel(Graphics g, int x, int y, int w, int h, boolean dimmed) {
        // Draws a nine-slice box cut from /ui_2.png. dimmed darkens the image first.
        drawImageBox(g, "/ui_2.png", x, y, w, h, dimmed);
    }

    //带左右箭头的条
    public static void drawBar(Graphics g, int x, int y, int w, int h, boolean arrowsShown, int position, int count, int tick) {
        // Bit 1 is always set. A left-arrow bit is added when position > 0 and a right-arrow bit
        // when position < count, using bits 2 and 4 when arrowsShown and bits 8 and 16 otherwise.
        // Position 0 of 5 with arrows shown gives 4 | 1 = 5, so only the right arrow shows.
        // drawScrollArrows tests only bits 2 and 4.
        byte flags = 1;
        if (position > 0) {
            flags = (byte) ((arrowsShown ? 2 : 8) | 1);
        }

        drawScrollArrows(g, x, y, w, h, position < count ? (byte) ((arrowsShown ? 4 : 16) | flags) : flags, tick);
    }

    /**
     * Category 0 is a ranking entry, 1 a weapon, 2 a beast and 3 an entry from items. Each gets a
     * title line above a 110 by 72 scrolling description box.
     */
    public static void drawCodexCard(Graphics g, int scroll, int index, int category, int tick, ItemData[] items) {
        int left = LEFT + (WIDTH - 130) / 2;
        drawPanelFrame(g, left, 113, 130, 146);
        int boxX = left + 10;
        int textX = boxX + 6;
        painter.fillGradientRect(g, boxX, 163, 110, 72, true, new int[]{8496241, 7780196});
        int[][] stageColors = new int[][]{{953600, 7995233}, {953600, 7995233}, {11840, 1894399}, {11840, 1894399}, {11840, 1894399}, {11840, 1894399}, {11840, 1894399}, {11840, 1894399}, {4128909, 15950335}, {4128909, 15950335}};
        int[] textColors = new int[]{2503180, 2503180};
        if (category == 0) {
            g.setColor(textColors[0]);
            painter.drawText(g, GameData.rankingEntries[index][1], left + 10, 121, 0, true, false, 0);
            painter.drawText(g, "修仙阶段： ", left + 10, 141, 0, true, false, 0);
            // stageColors is read backwards by index, so entry 0 uses the last pair and entry 9
            // the first. index must be 0 to 9.
            painter.drawColoredString(g, GameData.rankingEntries[index][0], left + 10 + 70, 141, 0, stageColors[9 - index], true);
        } else if (category == 3) {
            if (items != null && index < items.length) {
                g.setColor(textColors[0]);
                painter.drawText(g, items[index].name, left + 10, 136, 0, false, false, 0);
            }
        } else {
            g.setColor(textColors[0]);
            if (category == 1) {
                painter.drawLabel(g, GameData.weaponNames[index], left + 10, 136, 0);
            } else if (category == 2) {
                painter.drawLabel(g, GameData.beastNames[index], left + 10, 136, 0);
            }
        }

        // Category 3 reads items[index] here as well, so the caller must pass an index inside
        // items. For equipment, the level and stats come before the subtitle.
        if (category == 3) {
            drawTextBox(g, tick, items[index].classId == 0 ? items[index].name + ":" + items[index].rangeValue + "级|" + GameMenu.describeItemStats(items[index]) + items[index].subtitle : items[index].subtitle, textX, 168, 98, 62, textColors);
        } else {
            drawTextBox(g, tick, GameData.codexDescriptions[category][index], textX, 168, 98, 62, textColors);
        }

    }

    /**
     * Centring starts the text at x + (w - width) / 2, so a 60-wide string in a 100-wide box
     * starts at x + 20. drawTextWrapped still wraps the text at w.
     */
    public static void drawTextBoxLine(Graphics g, int x, int y, int w, String s, boolean centered) {
        if (centered) {
            drawTextCentered(g, x + (w - GameUtil.measureText(s)) / 2, y, w, s, false);
        } else {
            drawTextCentered(g, x, y, w, s, false);
        }

    }

    //逐字绘制，支持 | 换行、#RRGGBB 换色、@ 恢复默认色
    private static void drawTextWrapped(Graphics g, int x, int y, int maxWidth, String s, boolean vertical, int[] colors) {
        // The colour starts from currentTextColor, which may still hold a colour set by an earlier
        // call.
        g.setColor(currentTextColor);
        // When no clip is active, the whole 360 by 360 screen counts as the visible area.
        int clipX = ClipRegion.clipWidth > 0 ? ClipRegion.clipX : 0;
        int clipY = ClipRegion.clipHeight > 0 ? ClipRegion.clipY : 0;
        int clipW = ClipRegion.clipWidth > 0 ? ClipRegion.clipWidth : 360;
        int clipH = ClipRegion.clipHeight > 0 ? ClipRegion.clipHeight : 360;
        int lineOffset = 0;
        int column = 0;

        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            // '|' starts a new line: the line offset grows by lineHeight and the column returns to
            // 0. In vertical mode, lines step rightward and characters step downward.
            if (ch == '|') {
                lineOffset += ClipRegion.lineHeight;
                column = 0;
            } else if (ch == '#') {
                // A '#' must be followed by six hex digits, which become the new currentTextColor
                // and are then skipped. Fewer characters make substring throw, and non-hex digits
                // make parseInt throw.
                currentTextColor = Integer.parseInt(s.substring(i + 1, i + 7), 16);
                g.setColor(currentTextColor);
                i += 6;
            } else if (ch == '@') {
                currentTextColor = 604705;
                g.setColor(currentTextColor);
            } else {
                // Wraps before any character that would pass maxWidth, but only once the line
                // already holds a character, so a single over-wide character still draws.
                // Decrementing i makes the loop handle the same character again on the new line.
                if (column > 0 && ClipRegion.font.charWidth(ch) + column > maxWidth) {
                    lineOffset += ClipRegion.lineHeight;
                    --i;
                    column = 0;
                    continue;
                }

                int drawX;
                int drawY;
                if (vertical) {
                    drawX = x + lineOffset;
                    drawY = y + column;
                } else {
                    drawX = x + column;
                    drawY = y + lineOffset;
                }

                // Characters whose box misses the clip area are skipped but still advance the
                // column, so scrolled text keeps its layout.
                if (ClipRegion.intersects(clipX, clipY, clipX + clipW, clipY + clipH, drawX, drawY - ClipRegion.fontHeight / 2, ClipRegion.fontWidth + drawX, ClipRegion.fontHeight * 2 + drawY)) {
                    if (colors != null) {
                        painter.drawColoredString(g, "" + ch, drawX, drawY, ClipRegion.anchorLeftCenter, colors);
                    } else {
                        painter.drawChar(g, ch, drawX, drawY, ClipRegion.anchorLeftCenter, false);
                    }
                }

                column += ClipRegion.font.charWidth(ch);
            }
        }

    }

    public static void drawFrameTop(Graphics g, int width, int height, int tab, boolean single) {
        // Draws a top header strip from the /u_28.png corner pieces, three nested fills and a tab
        // strip. single leaves out the right corners and the tab highlight.
        Image corner = GameUtil.loadImageCacheTwo("/u_28.png");
        int cornerW = corner.getWidth();
        int cornerH = corner.getHeight();
        int left = LEFT;
        painter.drawImage(corner, ClipRegion.flipTransform(false, false), left, 0);
        painter.drawImage(corner, ClipRegion.flipTransform(false, true), left, cornerH);
        if (!single) {
            painter.drawImage(corner, ClipRegion.flipTransform(true, false), WIDTH + left - cornerW, 0);
            painter.drawImage(corner, ClipRegion.flipTransform(true, true), WIDTH + left - cornerW, cornerH);
        }

        // The inner area is width minus both corner widths wide, and the second and third fills
        // step in by 1 and 4 pixels.
        int innerW = width - cornerW * 2;
        int innerH = height - 8;
        int innerX = left + cornerW;
        painter.fillRect(g, innerX, 4, innerW, innerH, true, 3757896);
        painter.fillRect(g, innerX + 1, 5, innerW - 2, innerH - 2, true, 12176771);
        painter.fillGradientRect(g, innerX + 4, 7, innerW - 8, innerH - 6, true, SHADE_COLORS);
        Image tabs = GameUtil.loadImageCacheTwo("/u_30.png");
        int tabX = innerX + 4;
        // /u_30.png holds six tab images side by side, and /u_2.png holds six label rows stacked.
        // tab selects column tab in the first image and row tab in the second.
        int tabW = tabs.getWidth() / 6;
        int tabH = tabs.getHeight();
        painter.drawRegion(tabs, 0, 0, width - 20, tabH, ClipRegion.flipTransform(false, false), innerX + 2, 9, 0);
        if (!single && tab >= 0) {
            Image tabEdge = GameUtil.loadImageCacheTwo("/u_29.png");
            Image labels = GameUtil.loadImageCacheTwo("/u_2.png");
            int labelW = labels.getWidth();
            int labelH = labels.getHeight() / 6;
            // Tabs are spaced by twice the width of the edge image. The selected tab is drawn
            // between a left edge and a flipped copy of that edge.
            int step = tabEdge.getWidth() * 2;
            painter.drawImage(tabEdge, ClipRegion.flipTransform(false, false), step * tab + tabX - 2 - 1 + 2, 2);
            painter.drawImage(tabEdge, ClipRegion.flipTransform(true, false), step * tab + tabX + tabEdge.getWidth() - 2 - 1 + 2, 2);
            painter.drawRegion(tabs, tabW * tab, 0, tabW, tabH, ClipRegion.flipTransform(false, false), step * tab + tabX - 2 - 1 + 2, 5, 0);
            painter.drawRegion(labels, 0, labelH * tab, labelW, labelH, ClipRegion.flipTransform(false, false), step * tab + tabX - 2 - 1 + 2, height - 4 - 8, 0);
        }

    }

    //人物体力、真气、怒气条
    private static void drawStatusBars(Graphics g, int x, int y, BattleUnit role) {
        // Enemies show only HP, 10 pixels lower. Heroes also get a qi bar below it and a rage
        // gauge at the right screen edge.
        int top = y + 12;
        Image frame = GameUtil.loadImageCacheTwo("/u_20.png");
        Image icons = GameUtil.loadImageCacheTwo("/u_23.png");
        Image bars = GameUtil.loadImageCacheTwo("/u_21.png");
        int frameH = frame.getHeight();
        int iconH = icons.getHeight() / 2;
        int iconW = icons.getWidth();
        // /u_21.png stacks three rows: the empty bar, the HP fill and the qi fill. The fill width
        // is value * barW / max, so 30 of 120 HP on a 60-wide bar fills 15 pixels. maxHp, maxQi
        // and maxRage must not be 0.
        int barH = bars.getHeight() / 3;
        int barW = bars.getWidth();
        int petOffset;
        if (role instanceof EnemyUnit) {
            petOffset = 10;
        } else {
            petOffset = 0;
        }

        painter.drawImage(frame, 0, 100, top + petOffset);
        painter.drawRegion(icons, 0, 0, iconW, iconH, 0, 108, top + 3 + petOffset, 0);
        drawGlyphs(g, (byte) 5, 0, GameMenu.encodeString("" + role.hp + "/" + role.maxHp), 140, top + 3 + petOffset, (byte) 0);
        painter.drawRegion(bars, 0, 0, barW, barH, 0, 136, top + 10 + petOffset, 0);
        painter.drawRegion(bars, 0, barH, role.hp * barW / role.maxHp, barH, 0, 136, top + 10 + petOffset, 0);
        if (!(role instanceof EnemyUnit)) {
            painter.drawImage(frame, 0, 100, top + frameH + 2);
            painter.drawRegion(icons, 0, iconH, iconW, iconH, 0, 108, top + frameH + 3 + 2, 0);
            drawGlyphs(g, (byte) 5, 0, GameMenu.encodeString("" + role.qi + "/" + role.maxQi), 140, top + 3 + bars.getHeight() + 2, (byte) 0);
            painter.drawRegion(bars, 0, 0, barW, barH, 0, 136, top + 10 + frameH + 2, 0);
            painter.drawRegion(bars, 0, barH * 2, role.qi * barW / role.maxQi, barH, 0, 136, top + 10 + frameH + 2, 0);
            Image rageBar = GameUtil.loadImageCacheTwo("/u_47.png");
            int rageW = rageBar.getWidth() / 2;
            int rageH = rageBar.getHeight();
            painter.drawRegion(rageBar, 0, 0, rageW, rageH, 0, 360 - rageW - 5, 31, 0);
            // The rage gauge fills upward. The filled height is cut from the bottom of the right
            // half of /u_47.png and drawn that far above the gauge's bottom. With a gauge height
            // of 40 and rage 25 of 100, 10 pixels from source y 30 land at y 61.
            painter.drawRegion(rageBar, rageW, rageH - role.rage * rageH / role.maxRage, rageW, role.rage * rageH / role.maxRage, 0, 360 - rageW - 5, rageH + 31 - rageH * role.rage / role.maxRage, 0);
        }

    }

    //图片信息
    public static void drawBackgroundImage(Graphics g, int x, int y, Image img) {
        // Paints a black band, draws the image centred horizontally at y, then blacks out
        // everything above y 50 and from y 196 down. Only the band from 50 to 196 of the image
        // stays visible. The back key goes on top last.
        int imageX = (360 - img.getWidth()) / 2 + 0;
        painter.fillRect(g, 0, 50, 360, 146, true, 0);
        painter.drawImage(img, 0, imageX, y);
        painter.fillRect(g, 0, 0, 360, 50, true, 0);
        painter.fillRect(g, 0, 196, 360, 164, true, 0);
        drawBackButton(g);
    }

    //物品格子
    private static void drawItemCell(Graphics g, int x, int y, ItemData item, int tick, int style) {
        // The 18 by 18 background sits one pixel inside a 20 by 20 cell. Styles 0 and 2 pick
        // different colour sets; any other style leaves the cell unfilled. The icon lands at (x +
        // 2, y + 2) because drawTubiao subtracts one.
        if (style == 0) {
            painter.fillPanel(g, x + 1, y + 1, 18, 18, SLOT_COLORS, true);
        } else if (style == 2) {
            painter.fillPanel(g, x + 1, y + 1, 18, 18, EMPTY_SLOT_COLORS, true);
        }

        if (item != null) {
            drawTubiao(item.iconId, x + 3, y + 3);
        }

    }

    //弹出菜单
    public static void drawPopupMenu(Graphics g, int scroll, int selected, String title, String[] options, StageScene scene) {
        if (title != null && title.length() > 0) {
        }
        // At most four options show, starting at scroll. The box width is the widest option plus
        // 36, plus 24 for margins. The box is centred horizontally and placed two fifths of the
        // way down the free space.
        int visible = Math.min(4, options.length - scroll);
        int textWidth = GameUtil.maxTextWidth(options) + 36;
        int boxW = textWidth + 18 + 6;
        int boxH = visible * 24 + 0 + 18;
        // Example: three options whose widest is 48 pixels give textWidth 84 and a 108 by 90 box
        // at x 126, y (360 - 90) * 2 / 5 = 108.
        int boxX = (360 - boxW) / 2;
        int boxY = (360 - boxH) * 2 / 5;
        int textX = boxX + 9;
        int textY = boxY + 0 + 9 + 1;

        // A non-null scene puts the current role's HUD under the menu first.
        if (scene != null) {
            drawRoleHud(g);
        }

        painter.drawBox(g, boxX, boxY, boxW, boxH, BOX_COLORS);

        for (int i = 0; i < visible; ++i) {
            int centerX = textX + textWidth / 2;
            int rowY = i * 24 + textY;
            if (selected == i + scroll) {
                // The selected option gets the /u_27.png highlight, centred across the whole box,
                // before its text is drawn.
                drawCornerIcon(g, boxX, rowY + 5, boxW);
                painter.drawColoredString(g, options[i + scroll], centerX, rowY + 12, ClipRegion.anchorCenter, SELECTED_TEXT_COLORS);
            } else {
                painter.drawColoredString(g, options[i + scroll], centerX, rowY + 12, ClipRegion.anchorCenter, TAB_LABEL_COLORS);
            }
        }

    }

    public static void drawOptionGrid(Graphics g, int scroll, int selected, int[] values, String[] labels, String[][] choices, String[][] descriptions, int tick) {
        drawFrame(g, (byte) 4, (byte) 10, (byte) 12);
        // Builds a settings page: up to four rows of a label and its current choice, a description
        // box for the selected row below them, and a scroll bar. selected must index descriptions.
        int left = LEFT + (WIDTH - 140) / 2;
        drawOverlayBox(g, left, 105, 140, 150);
        int rowX = left + 6;
        int visible = Math.min(4, values.length);
        int[] normalFill = new int[]{3491876, 11980173};
        int[] labelColors = new int[]{16777215, 1989138};

        for (int i = 0; i < visible; ++i) {
            int rowY = i * 24 + 113;
            int option = scroll + i;
            int[] fill = option == selected ? HIGHLIGHT_COLORS : normalFill;
            painter.fillPanel(g, rowX, rowY, 116, 20, fill, true);
            painter.drawColoredLabel(g, labels[option], rowX + 30, rowY + 10, ClipRegion.anchorCenter, labelColors);
            int value = values[option];
            String choice = choices[option][value];
            // Choices that start with a digit are drawn as a row of volume bars, one for each
            // choice except the last. Each bar is its digit plus 6 pixels high and is filled while
            // its index is below the current value. Choices "0", "1", "2", "3" with value 2 give
            // bars 6, 7 and 8 high, with the first two filled.
            if (Character.isDigit(choice.charAt(0))) {
                // 数字选项画成音量格
                int count = choices[option].length;

                for (int j = 0; j < count - 1; ++j) {
                    int barH = (choices[option][j].charAt(0) - 48) * 1 + 6;
                    if (j < values[option]) {
                        painter.fillRect(g, rowX + 116 - 45 + j * 4 + 1, rowY + 20 - 2 - barH + 1, 2, barH - 2, true, 57063);
                    }

                    painter.drawRect(g, rowX + 116 - 45 + j * 4, rowY + 20 - 2 - barH, 4, barH, 2645042);
                }
            } else if (!choice.equals("X") && !choice.equals("V")) {
                painter.drawColoredLabel(g, choice, rowX + 116 - 30, rowY + 10, ClipRegion.anchorCenter, labelColors);
            } else {
                String toggle = choice.equals("V") ? "开" : "关";
                painter.drawColoredLabel(g, toggle, rowX + 116 - 30, rowY + 10, ClipRegion.anchorCenter, labelColors);
            }
        }

        int descX = left + 5;
        painter.fillPanel(g, descX, 210, 130, 40, LIST_FILL, true);
        // tick * 2 makes the description scroll twice as fast as the other text boxes.
        drawScrollingLines(g, tick * 2, descriptions[selected], descX, 210, 130, 40, HIGHLIGHT_FILL);
        drawVerticalScroll(g, selected, values.length, left + 140 - 12, 113, 92);
    }

    public static void drawShopGrid(Graphics g, int scroll, int selected, ItemData[] items, int rows, int cols, int tick, ItemData item) {
        // Grade-1 items and equipment get "N级使用," before the subtitle, and equipment also gets its
        // stats after a '|'. items must not be null whenever selected is 0 or more.
        int left = LEFT + (WIDTH - 158) / 2;
        painter.fillGradientRect(g, left, 102, 158, 104, true, PANEL_FILL_COLORS);
        drawItemGrid(g, left + 8, 111, items, false, scroll, selected, true, 2, rows, cols, 23, 23, tick, (byte) 0, false, true, false);
        if (selected >= 0 && selected < items.length) {
            StringBuffer info = new StringBuffer();
            if (items[selected].grade == 1 || items[selected].classId == 0) {
                info.append("" + items[selected].rangeValue + "级使用,");
                if (items[selected].classId == 0) {
                    info.append("|" + GameMenu.describeItemStats(items[selected]));
                }
            }

            drawCenteredBox(g, items[selected].name + "：" + info.toString() + items[selected].subtitle, 11, 3, 11, true, tick);
        }

    }

    public static void drawBattleItemGrid(Graphics g, int scroll, int selected, ItemData[] items, int rows, int cols, int tick, boolean showCount) {
        // The frame is sized on 20-pixel cells plus 4 and placed 10 pixels left of centre inside
        // an overlay box.
        int gridW = cols * 20 + 4;
        int gridH = rows * 20 + 4;
        int left = LEFT + (WIDTH - gridW) / 2 - 10;
        drawOverlayBox(g, left - 4, 114, gridW + 18, gridH + 20);
        painter.drawBox(g, left, 124, gridW, gridH, PANEL_FILL_COLORS);
        drawItemGrid(g, left + 3, 127, items, showCount, scroll, selected, true, 2, rows, cols, -1, -1, tick, (byte) 0, false, true, false);
        // Without a valid selection, the bottom box is still drawn, but with empty text.
        if (items != null && selected >= 0 && selected < items.length) {
            drawCenteredBox(g, items[selected].subtitle, 11, 3, 11, true, tick);
        } else {
            drawCenteredBox(g, "", 11, 3, 11, false, tick);
        }

    }

    private static void drawItemGrid(Graphics g, int x, int y, ItemData[] items, boolean showCount, int scroll, int selected, boolean showScroll, int scrollGap,
            int rows, int cols, int cellW, int cellH, int tick, byte cellStyle, boolean showTooltip, boolean showCursor, boolean skipLast) {
        // The grid renderer shared by all item pages. Cell (row, col) shows items[(row + scroll) *
        // cols + col]; with cols 5 and scroll 2, row 1 col 3 is index 18. Indexes past the array,
        // a null array and null entries all draw as empty cells.
        int capacity = rows * cols;
        Image cursor = GameUtil.loadImageCacheTwo("/u_12.png");
        int count;
        if (items != null) {
            count = items.length;
            Math.max(count, capacity);
        } else {
            count = -1;
        }

        // -1 for either size means the default 23-pixel cell.
        if (cellW == -1) {
            cellW = 23;
        }

        if (cellH == -1) {
            cellH = 23;
        }

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                int index = row * cols + col + scroll * cols;
                ItemData item;
                if (index >= 0 && index < count && items != null && items[index] != null) {
                    item = items[index];
                } else {
                    item = null;
                }

                // skipLast leaves out the bottom-right cell entirely.
                if (!skipLast || row != rows - 1 || col != cols - 1) {
                    drawItemCell(g, x + col * cellW, y + row * cellH, item, -1, cellStyle);
                }

                // showCount writes item.level near the cell's bottom-right corner. Two-digit
                // values shift a pixel left so they stay inside the cell.
                if (item != null && showCount) {
                    int shift = item.level > 9 ? -1 : 1;
                    drawGlyphs(g, (byte) 4, -1, GameMenu.encodeInt(item.level), col * cellW + x + 20 - 6 + shift, row * cellH + y + 20 - 7 - 2, (byte) 2);
                }
            }
        }

        if (showScroll) {
            // The scroll bar shows where the selected row sits among the visible rows: the
            // position is selected / cols - scroll and the count is rows.
            drawVerticalScroll(g, selected / cols - scroll, rows, cols * cellW + x + scrollGap, y + 1, rows * cellH - 2 - 2);
        }

        // The cursor is drawn one pixel up and left of the selected cell, measured from the first
        // visible row, so a selection outside the view puts the cursor outside the grid. The
        // tooltip requires items to be non-null.
        if (selected >= 0 && showCursor) {
            if (showTooltip && selected >= 0 && selected < items.length) {
                drawItemSlot(g, items[selected], x + cellW, (selected / cols - scroll) * cellH + y + 20 + 1, 0, tick);
            }

            int cursorX = selected % cols * cellW - 1 + x;
            int cursorY = (selected / cols - scroll) * cellH - 1 + y;
            painter.drawImage(cursor, 0, cursorX, cursorY);
        }

    }

    public static void drawTextBox(Graphics g, int tick, String s, int x, int y, int w, int h) {
        // Splits the text into lines of width w through GameUtil.splitTextWidth and scrolls them
        // in the box. This overload uses the same value as COLOR_WHITE for both colour entries.
        drawScrollingLines(g, tick, GameUtil.splitTextWidth(s, w), x, y, w, h, new int[]{16777215, 16777215});
    }

    public static void drawTextBox(Graphics g, int tick, String s, int x, int y, int w, int h, int[] colors) {
        drawScrollingLines(g, tick, GameUtil.splitTextWidth(s, w), x, y, w, h, colors);
    }

    //技能列表
    public static void drawSkillPanel(Graphics g, int tab, Hero hero, Hero[] heroes, ItemData[] skills, int scroll, int selected, boolean active, int tick) {
        // Draws one tab per hero, then up to four skill rows 22 pixels apart from y 109, each a
        // cell with the skill icon and a name plate. selected must index skills while active.
        int left = LEFT + 50;
        String[] names = new String[heroes.length];

        for (int i = 0; i < heroes.length; ++i) {
            names[i] = heroes[i].name;
        }

        drawTabs(g, names, tab, left, 102, 117, 108);
        Image cursor = GameUtil.loadImageCacheTwo("/u_12.png");
        int cellX = left + 5;
        int textGap = 19 - ClipRegion.fontHeight;

        for (int i = 0; i < 4; ++i) {
            int index = scroll + i;
            if (index < skills.length) {
                drawItemCell(g, cellX, i * 22 + 109, skills[index], 0, 0);
                if (selected == index && active) {
                    painter.drawImage(cursor, 0, cellX - 1, i * 22 + 109 - 1);
                }

                painter.fillPanel(g, cellX + 20 + 3, i * 22 + 109 + 1, 73, 19, CELL_FILL, true);
                g.setColor(2503180);
                painter.drawText(g, skills[index].name, cellX + 20 + 3 + 36, i * 22 + 109 + 1 + 9, ClipRegion.anchorCenter, true, false, 0);
            }
        }

        int count = skills.length;
        left += 106;
        drawVerticalScroll(g, selected, count, left, 112, 82);
        if (skills != null && skills.length >= 0 && selected < skills.length && active) {
            // costType 0 costs 精气 taken from waitTime; every other type costs 怒气 taken from
            // shieldValue. Both are shown as absolute values.
            String cost = skills[selected].costType == 0 ? "，需耗费精气" + Math.abs(skills[selected].waitTime) : "，需耗费怒气" + Math.abs(skills[selected].shieldValue);
            drawCenteredBox(g, skills[selected].subtitle + cost, 11, 3, 11, active, tick);
        } else {
            drawCenteredBox(g, "", 11, 3, 11, active, tick);
        }

    }

    public static void drawQuestPanel(Graphics g, int tab, boolean flag, int[][] rows, int scroll, int selected, int tick, boolean detailFocused) {
        // tab chooses both the kind of reward list and the reward tables read by drawQuestReward.
        // detailFocused moves the cursor from the list to the claim stamp.
        String[] tabNames = GameData.rewardTabNames;
        int left = LEFT + 50;
        drawTabs(g, tabNames, tab, left, 102, 117, 108);
        int listX = left + 5;
        drawChoiceList(g, listX, 112, 100, 19, 24, rows, scroll, selected, 4, tab, !detailFocused);
        drawVerticalScroll(g, selected, rows.length, listX + 100 + 2, 112, 91);
        drawQuestReward(g, tab, rows, scroll, selected, flag, detailFocused, tick);
    }

    //在裁剪区内滚动显示多行文字
    public static void drawScrollingLines(Graphics g, int tick, String[] lines, int x, int y, int w, int h, int[] colors) {
        // Lines enter at the bottom of the box, scroll up one pixel per tick, and start over once
        // all have left the top. Null lines draw nothing.
        if (lines != null) {
            int top = y + 2;
            int viewH = h - 4;
            int step = ClipRegion.lineHeight + 3;
            int offset = tick % ((lines.length * step + viewH) / 1) * 1 - viewH;
            ClipRegion.setClip(g, x, top, w, viewH);

            for (int i = 0; i < lines.length; ++i) {
                // Only lines within half a step of the visible area are drawn. The clip hides the
                // parts of partly visible lines.
                if (i * step - offset > -step / 2 && i * step - offset < step / 2 + viewH) {
                    painter.drawColoredString(g, lines[i], x + w / 2, i * step + (top - offset), ClipRegion.anchorCenter, colors);
                }
            }

            // The clip set above must be reset here, or later drawing stays confined to this box.
            ClipRegion.resetClip(g);
        }
    }

    public static void drawRolePage(Graphics g, int selected, Hero[] heroes, Hero hero, int rows, int columns, ItemData[] items, int slot, int[] scrollInfo, int tick, boolean locked) {
        // The stats panel is drawn before the summary panel below it.
        drawRoleStatsPanel(g, selected, heroes, hero, rows, columns, items, slot, scrollInfo, tick, locked);
        drawRoleSummary(g, hero, rows, columns, tick);
    }

    private static void drawQuestReward(Graphics g, int tab, int[][] rows, int scroll, int selected, boolean flag, boolean showCursor, int tick) {
        // Tab 0 reads GameData.levelRewards rows of {needed vars[0], class-1 item id, class-0 item
        // id}. Tab 1 reads collectRewards rows of {variable index, needed value, class-1 item id,
        // class-0 item id}. Other tabs leave both rewards null, and the reward names are read
        // below, so only tabs 0 and 1 may have a selection here.
        if (rows != null && rows.length > 0) {
            int left = LEFT + 9;
            drawPanelFrame(g, left, 214, 158, 48);
            if (selected >= 0) {
                int reached;
                int claimed;
                ItemData secondReward;
                ItemData firstReward;
                if (tab == 0) {
                    firstReward = ItemDb.getItem(1, GameData.levelRewards[selected][1]);
                    secondReward = ItemDb.getItem(0, GameData.levelRewards[selected][2]);
                    claimed = GameData.levelRewardClaimed[selected];
                    reached = GameData.vars[0] >= GameData.levelRewards[selected][0] ? 1 : 0;
                } else if (tab == 1) {
                    firstReward = ItemDb.getItem(1, GameData.collectRewards[selected][2]);
                    secondReward = ItemDb.getItem(0, GameData.collectRewards[selected][3]);
                    claimed = GameData.collectRewardClaimed[selected];
                    reached = GameData.vars[GameData.collectRewards[selected][0]] >= GameData.collectRewards[selected][1] ? 1 : 0;
                } else {
                    reached = 0;
                    claimed = 0;
                    secondReward = null;
                    firstReward = null;
                }

                int textX = left + 4;
                Image stamp = GameUtil.loadImageCacheTwo("/u_16.png");
                int stampW = stamp.getWidth();
                int stampH = stamp.getHeight() / 3;
                int stampX = left + 110;
                String[] lines = GameUtil.splitTextKeepTags("奖励:" + firstReward.name + "|" + "奖励:" + secondReward.name, '|', 110, true);
                int lineTop = (40 - lines.length * ClipRegion.fontHeight - 2) / 2;
                drawScrollingLines(g, tick, lines, textX, 218, 110, 40, new int[]{2503180, 2503180});
                // The stamp sheet /u_16.png has three rows: row 2 for claimed, row 1 for reached
                // but not claimed, and row 0 for not yet reached. Claimed is tested first, so a
                // claimed reward shows row 2 whatever the variable holds.
                if (claimed > 0) {
                    painter.drawRegion(stamp, 0, stampH * 2, stampW, stampH, 0, stampX, (48 - stampH) / 2 + 214, 0);
                } else if (reached != 0) {
                    painter.drawRegion(stamp, 0, stampH, stampW, stampH, 0, stampX, (48 - stampH) / 2 + 214, 0);
                    // With showCursor, the cursor and its flipped copy frame the bottom corners of
                    // the claimable stamp.
                    if (showCursor) {
                        Image cursor = GameUtil.loadImageCacheTwo("/u_9.png");
                        painter.drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 0, stampX - 2, (48 - stampH) / 2 + 214 + stampH - cursor.getHeight() + 2, 0);
                        painter.drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), ClipRegion.flipTransform(true, false), stamp.getWidth() + stampX - cursor.getWidth() + 2, (48 - stampH) / 2 + 214 + stampH - cursor.getHeight() + 2, 0);
                    }
                } else {
                    painter.drawRegion(stamp, 0, 0, stampW, stampH, 0, stampX, (48 - stampH) / 2 + 214, 0);
                }
            }

        }
    }

    public static void drawHud(Graphics g, BattleUnit role) {
        // Does the same as drawRoleFooter for the given unit.
        drawRoleFooter(g, role);
    }

    public static void drawPartyFooter(Graphics g, BattleUnit active, int tick) {
        Hero[] heroes = GameData.heroes;
        // The party comes from GameData.playerTeam.getParty(false). The bars mark the member whose
        // index equals active.typeId.
        drawPartyFooter(g, GameData.playerTeam.getParty(false), active, tick);
    }

    /**
     * Advances the scene's sprites one step before drawing.
     */
    public static void drawStage(Graphics g, StageScene scene) {
        drawStage(g, scene, true);
    }

    public static void drawStage(Graphics g, StageScene scene, boolean advance) {
        if (scene != null && scene.sprites != null && scene.images != null) {
            // advance moves the sprites on before drawing; false redraws the current frame.
            if (advance) {
                scene.updateSpritesOnly();
            }

            scene.drawFrame(g);
        }
    }

    //菜单、对话背后的地图画面，没有地图时为黑屏
    public static void drawGameScreen(Graphics g) {
        if (GameData.currentMap != null) {
            drawStage(g, GameData.currentMap, false);
        } else {
            painter.fillRect(g, 0, 0, 360, 360, true, 0);
        }
    }

    /**
     * Tiles the whole image over the w by h area, starting at (x, y).
     */
    public static void drawImageSprite(Graphics g, Image img, int x, int y, int w, int h) {
        drawImageSprite2(g, img, x, y, w, h, ClipRegion.flipTransform(false, false), 0, 0, img.getWidth(), img.getHeight());
    }

    //平铺绘制图块
    public static void drawImageSprite2(Graphics g, Image img, int x, int y, int w, int h, int transform, int srcX, int srcY, int tileW, int tileH) {
        // Repeats the same source patch (srcX, srcY, tileW, tileH) over the area. The column and
        // row counts round up, and the last column and row are trimmed to fit. w 50 with 16-wide
        // tiles gives 4 columns, the last one 2 wide; h 20 with 16-high tiles gives 2 rows, the
        // second one 4 high. Sizes of 0 or less draw nothing. tileW and tileH must not be 0.
        int columns;
        if (w % tileW == 0) {
            columns = w / tileW;
        } else {
            columns = w / tileW + 1;
        }

        int rowCount;
        if (h % tileH == 0) {
            rowCount = h / tileH;
        } else {
            rowCount = h / tileH + 1;
        }

        int row = 0;
        int drawH = tileH;
        int drawW = tileW;

        while (row < rowCount) {
            // Only the last row passes this test, because (row + 1) * tileH first reaches h on
            // that row.
            if ((row + 1) * tileH >= h) {
                drawH = tileH - (rowCount * tileH - h);
            }

            for (int col = 0; col < columns; ++col) {
                if (col == columns - 1) {
                    drawW = w - (columns - 1) * tileW;
                }

                painter.drawRegion(img, srcX, srcY, drawW, drawH, transform, x + col * tileW, y + row * tileH, 0);
            }

            row++;
            // The draw sizes go back to a full tile after each row, so only the final column and
            // row are trimmed.
            drawH = tileH;
            drawW = tileW;
        }

    }

    public static void drawImageSprite3(Graphics g, Image first, Image second, Image third, Image fourth) {
    }

    //物品说明浮框
    public static void drawItemSlot(Graphics g, ItemData item, int x, int y, int flags, int tick) {
        if (item != null) {
            // computeLayout fills the static ItemData.layoutWidth and layoutHeight read next.
            // Because they are shared, they hold this item's layout only until another item is
            // laid out.
            item.computeLayout(92, 155);
            // The popup is the laid-out content plus a 5-pixel margin on each side.
            int boxW = ItemData.layoutWidth + 10;
            int boxH = ItemData.layoutHeight + 10;
            int anchorY;
            // Flag 0x10 places the popup below the anchor. If its content would pass the body
            // bottom at 282, the flag switches to 0x20 and the popup opens above a point 30 pixels
            // higher. With y 260 and layoutHeight 40, 300 > 282, so the popup top lands at 230 -
            // 40 - 5 = 185.
            if ((flags & 0x10) != 0 && ItemData.layoutHeight + y > 282) {
                flags = flags & ~0x10 | 0x20;
                anchorY = y - 30;
            } else {
                anchorY = y;
            }

            // Flag 1 centres the popup across the body, and flag 2 centres it vertically in the
            // body.
            if ((flags & 1) != 0) {
                x = (WIDTH - boxW) / 2 + LEFT;
            }

            if ((flags & 2) != 0) {
                y = (204 - boxH) / 2 + 78;
            } else if ((flags & 0x10) != 0) {
                y = anchorY - 5;
            } else if ((flags & 0x20) != 0) {
                y = anchorY - ItemData.layoutHeight - 5;
            }

            int sideX = x + 40;
            // After placement, the top is clamped between the body top 78 and 282 - boxH, so a
            // 70-high popup stays between y 78 and y 212.
            int boxY = GameUtil.clampValue(y, 78, 282 - boxH);
            int[] rarityColors = new int[]{0, 0, 0, 0, 0, 16504998, 16777215, 16711935, 65280};
            drawPanelBodyBar(g, -866022313, x, boxY, boxW, boxH, true);
            int textY = boxY + 5;
            byte element = item.element;
            // item.element picks the name colour from four entries, so it must be 0 to 3.
            g.setColor((new int[]{16777215, 13103644, 1100305, 16716775})[element]);
            painter.drawLabel(g, item.name, x + boxW / 2, textY + ClipRegion.lineHeight / 2, ClipRegion.anchorCenter);
            int lineY = textY + (ClipRegion.lineHeight + 2);
            g.setColor(16750848);
            // Equipment and grade-1 class-1 items show their level number with "级" before the type
            // name. Other items show the type name alone.
            if (item.classId != 0 && (item.classId != 1 || item.grade != 1)) {
                String type = ItemDb.typeNames[item.classId][item.grade];
                painter.drawString(g, type, x + 5, lineY, ClipRegion.anchorTopLeft);
            } else {
                drawIntNumber(g, (byte) 4, 0, item.rangeValue, x + 5, lineY + 2, (byte) 0);
                String type = "级" + ItemDb.typeNames[item.classId][item.grade];
                painter.drawString(g, type, x + 5 + 12, lineY, ClipRegion.anchorTopLeft);
            }

            if (item.isBoss) {
                g.setColor(16711680);
                painter.drawString(g, "不耗出手", sideX, lineY, ClipRegion.anchorTopLeft);
            }

            int rowY = lineY + 14;
            if (item.ownerId != 0) {
                g.setColor(16711680);
                // ownerId is a 1-based hero index; 0 means the item has no owner.
                String owner = GameData.heroes[item.ownerId - 1].name + "专属";
                painter.drawString(g, owner, x + 5, rowY, ClipRegion.anchorTopLeft);
                rowY += 14;
            }

            // The bonus lines come from ItemData's static skillRows, skillNames and skillDetails.
            // Null names are skipped, and each line shown moves the next one down 14 pixels.
            for (int i = 0; i < ItemData.skillRows; ++i) {
                String[] names = ItemData.skillNames[i];

                for (int j = 0; j < names.length; ++j) {
                    String name = names[j];
                    if (name != null) {
                        g.setColor(16711680);
                        int labelX = x + 5;
                        painter.drawString(g, name, labelX, rowY, ClipRegion.anchorTopLeft);
                        drawStringNumber(g, (byte) 4, 0, "+" + ItemData.skillDetails[i][j], labelX + 27, rowY + 2, (byte) 0);
                        rowY += 14;
                    }
                }
            }

            // The subtitle scrolls as a one-line marquee as wide as the layout, starting 5 pixels
            // in.
            if (item.subtitle.length() > 0) {
                g.setColor(16776960);
                String description = item.subtitle;
                x += 5;
                int width = ItemData.layoutWidth;
                drawMarqueeLine(g, description, x, rowY, width, ClipRegion.fontHeight, tick);
            }
        }
    }

    //锻造界面
    public static void drawInlayPanel(Graphics g, ItemData equip, ItemData soul, ItemData extra, int cost, int tick, int selected, boolean flag) {
        // Row 0 is the equipment slot, row 1 the soul slot, and selected 2 is the forge button.
        // Each row shows the chosen item or a prompt.
        int left = LEFT + (WIDTH - 152) / 2;
        drawPanelFrame(g, left, 100, 152, 110);
        int rowX = left + 6;
        Image cursor = GameUtil.loadImageCacheTwo("/u_9.png");
        Image coin = GameUtil.loadImageCacheTwo("/u_41.png");

        for (int i = 0; i < 2; ++i) {
            int fill = i == selected ? 6372891 : 7780196;
            int textColor = i == selected ? 16777215 : 2503180;
            painter.fillPanel(g, rowX, i * 30 + 112, 140, 24, fill, true);
            if (i == selected) {
                painter.drawImage(cursor, ClipRegion.flipTransform(false, false), rowX - 1, i * 30 + 112 + 24 - cursor.getHeight() + 1);
                painter.drawImage(cursor, ClipRegion.flipTransform(true, false), rowX + 140 - cursor.getWidth() + 1, i * 30 + 112 + 24 - cursor.getHeight() + 1);
            }

            g.setColor(textColor);
            if (i == 0) {
                painter.drawLabel(g, equip != null ? equip.name : "选择装备", rowX + 36, i * 30 + 112 + (24 - ClipRegion.fontHeight) / 2, 0);
                drawItemCell(g, rowX + 11, i * 30 + 112 + 1, equip, tick, 0);
            } else {
                painter.drawLabel(g, soul != null ? soul.name : "选择精魄", rowX + 36, i * 30 + 112 + (24 - ClipRegion.fontHeight) / 2, 0);
                drawItemCell(g, rowX + 11, i * 30 + 112 + 1, soul, tick, 0);
            }
        }

        // The cost appears beside the coin icon once equipment is chosen.
        if (equip != null) {
            painter.drawImage(coin, 0, left + 24 + 28, 166);
            drawIntNumber(g, (byte) 4, 0, cost, left + 24 + 30 + 28, 174, ClipRegion.numberAlign);
        }

        Image button = GameUtil.loadImageCacheTwo("/u_33.png");
        int buttonW = button.getWidth();
        int buttonH = button.getHeight() / 2;
        // /u_33.png stacks two button states: the second shows when both items are chosen, the
        // first otherwise. The cursor pair frames the button only when both are chosen and
        // selected is 2.
        if (equip != null && soul != null) {
            painter.drawRegion(button, 0, buttonH, buttonW, buttonH, 0, left + (152 - buttonW) / 2, 182, 0);
            if (selected == 2) {
                painter.drawImage(cursor, ClipRegion.flipTransform(false, false), (152 - buttonW) / 2 + left - 2, buttonH + 182 - cursor.getHeight() + 2);
                int transform = ClipRegion.flipTransform(true, false);
                int buttonX = (152 - buttonW) / 2 + left;
                int cursorX = button.getWidth() + buttonX - cursor.getWidth() + 2;
                int buttonBottom = buttonH + 182;
                painter.drawImage(cursor, transform, cursorX, buttonBottom - cursor.getHeight() + 2);
            }
        } else {
            painter.drawRegion(button, 0, 0, buttonW, buttonH, 0, left + (152 - buttonW) / 2, 182, 0);
        }

        ItemData result;
        if (equip != null && soul != null) {
            result = null;

            // A recipe matches on both sortOrder values and yields a class-0 item from its fourth
            // column. The loop keeps scanning after a match, so with duplicate matches the last
            // one wins.
            for (int i = 0; i < GameData.inlayRecipes.length; ++i) {
                if (equip.sortOrder == GameData.inlayRecipes[i][0] && soul.sortOrder == GameData.inlayRecipes[i][1]) {
                    result = ItemDb.getItem(0, GameData.inlayRecipes[i][3]);
                }
            }
        } else {
            result = null;
        }

        // The bottom box shows the product, or a mismatch message when both items are chosen
        // without a matching recipe, or nothing while a slot is empty.
        if (result != null) {
            drawCenteredBox(g, "锻造将获得：" + result.name + "|" + "等级：" + result.rangeValue + "|" + GameMenu.describeItemStats(result), 11, 3, 11, true, tick);
        }

        if (result == null && equip != null && soul != null) {
            drawCenteredBox(g, "装备和精魄不匹配，不可锻造", 11, 3, 11, true, tick);
        }
    }

    public static void drawNameTag(Graphics g, String s, int x, int y, int w, int h, int offset) {
        // Draws a gradient plate with the /ui_1.png corner at the top-left and its
        // flipTransform(true, true) copy at the bottom-right.
        painter.fillGradientRect(g, x, y, w, h, true, PANEL_COLORS);
        Image corner = GameUtil.loadImageCacheTwo("/ui_1.png");
        int cornerW = corner.getWidth();
        int cornerH = corner.getHeight();
        painter.drawRegion(corner, 0, 0, cornerW, cornerH, ClipRegion.flipTransform(false, false), x, y, 0);
        painter.drawRegion(corner, 0, 0, cornerW, cornerH, ClipRegion.flipTransform(true, true), x + w - cornerW, y + h - cornerH, 0);
        g.setColor(801828);
        // The label's position comes from w and offset alone: its horizontal centre is w / 2 and
        // its vertical centre is 345 - offset, so offset 40 puts it at y 305.
        painter.drawLabel(g, s, w / 2, 330 - offset + 15, ClipRegion.anchorCenter);
    }

    public static void drawHintBox(Graphics g, String s, int x, int y, int w, int h, int tick, boolean visible) {
        // A hidden box draws nothing. A visible one puts scrolling text 3 pixels inside a
        // translucent bordered panel.
        if (visible) {
            drawPanelBodyBar(g, -866022313, x, y, w, h, true);
            drawTextBox(g, tick, s, x + 3, y + 3, w - 6, h - 6, new int[]{14805959, 14805959});
        }

    }

    //九宫格图片框
    public static void drawImageBox(Graphics g, String path, int x, int y, int w, int h, boolean dimmed) {
        Image img = GameUtil.loadImageCacheTwo(path);
        if (dimmed) {
            // dimmed runs GameUtil.applyBrightness on the image on every call, before slicing.
            img = GameUtil.applyBrightness(-1073741824, img);
        }

        // The source image is split into quarters. The top-left quarter supplies every corner
        // through the four flipTransform combinations. The top-right quarter tiles the top and
        // bottom edges, the bottom-left the side edges, and the bottom-right the centre. A 16 by
        // 16 image on a 100 by 40 box gives 8 by 8 corners, 84-wide top and bottom edges and an 84
        // by 24 centre.
        int halfW = img.getWidth() / 2;
        int halfH = img.getHeight() / 2;
        drawImageSprite2(g, img, x + halfW, y + halfH, w - halfW * 2, h - halfH * 2, ClipRegion.flipTransform(false, false), halfW, halfH, halfW, halfH);
        drawImageSprite2(g, img, x + halfW, y, w - halfW * 2, halfH, ClipRegion.flipTransform(false, false), halfW, 0, halfW, halfH);
        drawImageSprite2(g, img, x + halfW, y + h - halfH, w - halfW * 2, halfH, ClipRegion.flipTransform(false, true), halfW, 0, halfW, halfH);
        drawImageSprite2(g, img, x, y + halfH, halfW, h - halfH * 2, ClipRegion.flipTransform(false, false), 0, halfH, halfW, halfH);
        drawImageSprite2(g, img, x + w - halfW, y + halfH, halfW, h - halfH * 2, ClipRegion.flipTransform(true, false), 0, halfH, halfW, halfH);
        // The corners are drawn after the edges, so they sit over the ends of the edge tiles.
        painter.drawRegion(img, 0, 0, halfW, halfH, ClipRegion.flipTransform(false, false), x, y, 0);
        painter.drawRegion(img, 0, 0, halfW, halfH, ClipRegion.flipTransform(true, false), x + w - halfW, y, 0);
        painter.drawRegion(img, 0, 0, halfW, halfH, ClipRegion.flipTransform(false, true), x, y + h - halfH, 0);
        painter.drawRegion(img, 0, 0, halfW, halfH, ClipRegion.flipTransform(true, true), x + w - halfW, y + h - halfH, 0);
    }

    //底部说明框
    private static void drawCenteredBox(Graphics g, String s, int marginX, int marginY, int offsetX, boolean flag, int tick) {
        // The box is fixed at LEFT + 9, y 214, 158 by 48, whatever the caller passes. marginX sets
        // the text width to 158 - 2 * marginX (136 for 11), marginY sets the height to 48 - 2 *
        // marginY (42 for 3), and offsetX is the text start from the box's left edge.
        int left = LEFT + 9;
        drawPanelFrame(g, left, 214, 158, 48);
        int textW = 158 - marginX * 2;
        int lineCount = GameUtil.splitTextKeepTags(s, '|', textW, true).length;
        drawTextBox(g, tick, s, left + offsetX, 218, textW, 48 - marginY * 2, new int[]{2503180, 2503180});
    }

    private static void drawTabButton(Graphics g, String s, int x, int y, boolean active) {
        // Active tabs use /u_7.png and inactive tabs /u_6.png. The label is centred in the image,
        // with its colour set chosen by active.
        Image tab;
        if (active) {
            tab = GameUtil.loadImageCacheTwo("/u_7.png");
        } else {
            tab = GameUtil.loadImageCacheTwo("/u_6.png");
        }

        g.drawImage(tab, x, y, 0);
        int width = tab.getWidth();
        int height = tab.getHeight();
        painter.drawColoredString(g, s, x + width / 2, y + height / 2, ClipRegion.anchorCenter, active ? TAB_LABEL_COLORS : PLAIN_TEXT_COLORS, true);
    }

    //存档栏
    public static void drawSaveSlots(Graphics g, String title, int selected, boolean[] textOnly, Image[] thumbs, String[] labels, String[] infos, int tick) {
        // Rows are thumbHeight + 2 high with 8-pixel gaps, starting at y 138. labels, textOnly and
        // infos run in parallel. thumbs may be null or hold nulls.
        int left = LEFT + (WIDTH - 160) / 2;
        int rowX = left + 16;
        int thumbW = GameData.thumbWidth + 2;
        int rowH = GameData.thumbHeight + 2;
        int step = rowH + 8;
        Image cursor = GameUtil.loadImageCacheTwo("/u_9.png");
        drawFrame(g, (byte) 4, (byte) 10, (byte) 12);
        drawPanelFrame(g, left, 102, 160, 24);
        painter.drawColoredString(g, title, left + 80, 114, ClipRegion.anchorCenter, TITLE_TEXT_COLORS, true);
        drawPanelFrame(g, left, 130, 160, 128);

        for (int i = 0; i < labels.length; ++i) {
            int rowY = step * i + 138;
            int[] fill = new int[1];
            if (i == selected) {
                fill[0] = SELECT_COLORS[1];
            } else {
                fill[0] = SELECT_COLORS[0];
            }

            painter.fillPanel(g, rowX, rowY, 128, rowH, fill, true);
            // Text-only rows show just their info line, centred. Other rows get a thumbnail, the
            // label drawn as number glyphs, and the info line below.
            if (textOnly[i]) {
                if (i == selected) {
                    g.setColor(16777215);
                } else {
                    g.setColor(2503180);
                }

                painter.drawText(g, infos[i], rowX + 64, rowH / 2 + rowY - 6, ClipRegion.anchorTopCenter, false, false, 0);
            } else {
                if (thumbs != null && thumbs[i] != null) {
                    g.drawImage(thumbs[i], rowX + 1, rowY + 1, 0);
                    painter.drawRect(g, rowX, rowY, thumbW, rowH, LIST_FILL[0]);
                }

                if (i == selected) {
                    g.setColor(16777215);
                    // The selected label uses number font 6, three pixels lower; the others use
                    // font 5. Labels must therefore be encodable by GameMenu.encodeString.
                    drawStringNumber(g, (byte) 6, 0, labels[i], rowX + 64, rowY + 22 + 3, (byte) 2);
                } else {
                    g.setColor(2503180);
                    drawStringNumber(g, (byte) 5, 0, labels[i], rowX + 64, rowY + 22, (byte) 2);
                }

                int infoY = rowH / 2 + rowY - ClipRegion.fontHeight + 10 - 6 + 3;
                painter.drawText(g, infos[i], rowX + 64, infoY, ClipRegion.anchorTopCenter, false, false, 0);
            }

            if (i == selected) {
                painter.drawImage(cursor, ClipRegion.flipTransform(false, false), rowX - 1, rowY + rowH - cursor.getHeight() + 1);
                painter.drawImage(cursor, ClipRegion.flipTransform(true, false), rowX + 128 - cursor.getWidth() + 1, rowY + rowH - cursor.getHeight() + 1);
            }
        }
    }

    //等级、称号、仙缘、金钱
    private static void drawRoleSummary(Graphics g, Hero hero, int rows, int columns, int tick) {
        // A 2 by 2 grid in a 158 by 48 panel at LEFT + 9: level and title in the first row,
        // affinity and money in the second. Cells are 78 pixels apart and rows 17 apart, so column
        // 1 starts at x 180.
        int left = LEFT + 9;
        drawPanelFrame(g, left, 215, 158, 48);
        String[][] labels = new String[][]{{"等级", "称号"}, {"仙缘", "金钱"}};
        int firstX = left + 1;
        Image frame = GameUtil.loadImageCacheTwo("/u_14.png");
        int frameW = frame.getWidth();
        int frameH = frame.getHeight();
        String[][] values = new String[][]{{"" + hero.level + "", ""},
                {"" + GameData.playerTeam.getAffinity(), "" + GameData.playerTeam.getMoney()}};

        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 2; ++col) {
                int cellX = firstX + col * 78;
                int cellY = row * 17 + 224;
                g.setColor(2503180);
                painter.drawText(g, labels[row][col], cellX + 1, cellY + 1, 0, true, false, 0);
                painter.fillPanel(g, cellX + 25 + 2, cellY - 3 + 3, 49, 15, CELL_FILL, true);
                // The title cell shows getRealmName as text. The other three cells draw their
                // number in font 5, centred on the /u_14.png frame.
                if (row == 0 && col == 1) {
                    g.setColor(10305538);
                    String title = getRealmName(hero);
                    painter.drawText(g, title, cellX + 25 + 2 + 10, cellY - 3 + 3 + 2, 0, true, false, ClipRegion.anchorCenter);
                } else {
                    painter.drawImage(frame, 0, cellX + 25 + 2 + (49 - frameW) / 2, cellY - 3 + 3 + (15 - frameH) / 2);
                    String value = values[row][col];
                    int frameX = cellX + 25 + 2 + (49 - frameW) / 2;
                    drawStringNumber(g, (byte) 5, -1, value, frameW / 2 + frameX, (15 - frameH) / 2 + (cellY - 3 + 3), (byte) 2);
                }
            }
        }
    }

    //战斗技能选择
    public static void drawSkillList(Graphics g, Hero hero, ItemData[] skills, String description, int scroll, int selected, int tick) {
        // Draws the battle skill menu: a 116 by 160 plate at y 100 with /u_34.png tiled along its
        // top and a flipped copy along its bottom, three skill rows 25 apart from y 135, a scroll
        // bar and a description box. Only the plate shows unless selected indexes skills.
        int left = LEFT + (WIDTH - 116) / 2;
        int count = skills.length;
        painter.fillRect(g, left, 100, 116, 160, true, 13354921);
        Image edge = GameUtil.loadImageCacheTwo("/u_34.png");
        int edgeW = edge.getWidth();
        int edgeH = edge.getHeight();
        drawImageSprite(g, edge, left, 100, 116, edgeH);
        drawPanelShapeFill(g, edge, left, 260 - edgeH, 116, edgeH, ClipRegion.flipTransform(false, true), 0, 0, edgeW, edgeH);
        if (selected >= 0 && selected < count) {
            int visible = Math.min(3, count);
            Image cursor = GameUtil.loadImageCacheTwo("/u_9.png");
            int rowX = left + 5;

            // Rows read skills[scroll + i], so scroll plus the visible count must stay within
            // skills.
            for (int i = 0; i < visible; ++i) {
                int rowY = i * 25 + 135;
                painter.fillPanel(g, rowX, rowY, 96, 23, 1187113, true);
                if (scroll + i == selected) {
                    painter.drawImage(cursor, ClipRegion.flipTransform(false, false), rowX - 1, rowY + 23 - cursor.getHeight() + 1);
                    painter.drawImage(cursor, ClipRegion.flipTransform(true, false), rowX + 96 - cursor.getWidth() + 1, rowY + 23 - cursor.getHeight() + 1);
                    g.setColor(16747898);
                } else {
                    g.setColor(14805959);
                }

                painter.drawText(g, skills[scroll + i].name, rowX + 48, rowY + 11 + 2, ClipRegion.anchorCenter, true, false, 0);
            }

            drawVerticalScroll(g, selected, count, rowX + 100, 135, 71);
            int boxX = left + 6;
            painter.fillPanel(g, boxX, 212, 104, 32, 11512455, true);
            drawTextBox(g, tick * 2, description, boxX + 4, 213, 96, 28, new int[]{1187113, 1187113});
            ItemData skill = skills[selected];
            // The cost is a share of the pool plus a fixed part. costType 0 uses maxQi * statusE /
            // 100 + waitTime; other types use maxRage * statusF / 100 + shieldValue. maxQi 200,
            // statusE 10 and waitTime 5 give 25.
            int need = skill.costType == 0 ? hero.maxQi * skill.statusE / 100 + skill.waitTime : hero.maxRage * skill.statusF / 100 + skill.shieldValue;
            int have = skill.costType == 0 ? hero.qi : hero.rage;
            // Only qi costs are printed. The need plus '/' is right-aligned and the current qi
            // left-aligned at the same x, so together they read as one "need/have".
            if (skill.costType == 0) {
                Image icon = GameUtil.loadImageCacheTwo("/u_37.png");
                painter.drawImage(icon, 0, left + 15, 116);
                drawStringNumber(g, (byte) 5, 0, "" + need + "/", left + 54 + 25, 120, (byte) 1);
                drawIntNumber(g, (byte) 5, 0, have, left + 54 + 25, 120, (byte) 0);
            }
        }
    }

    //战斗场景：黑屏、震屏、闪屏
    public static void drawBattleScene(Graphics g, boolean flush) {
        // Order of drawing: a blackout frame is plain black. Otherwise, with no flash pending, the
        // scene draws. Then any pending flash overwrites the whole screen.
        int shake = 3;
        if (blackout) {
            painter.fillRect(g, 0, 0, 360, 360, true, 0);
        } else if (flashTimer <= 0) {
            painter.fillRect(g, 0, 0, 360, 360, true, Battle.backgroundColor);
            int offsetX;
            int offsetY;
            // shakeTimer drops once per normal frame before the test, so a start value of n gives
            // n - 1 shaken frames. The sign of the 3-pixel offset follows the timer's parity, so
            // it flips every frame.
            if (--shakeTimer > 0) {
                if (shakeHorizontal) {
                    offsetX = ((shakeTimer & 1) == 0 ? 3 : -3) + 0;
                } else {
                    offsetX = 0;
                }

                if (shakeVertical) {
                    offsetY = 0 + ((shakeTimer & 1) != 0 ? -3 : shake);
                } else {
                    offsetY = 0;
                }
            } else {
                offsetY = 0;
                offsetX = 0;
            }

            drawBattleBackground(g, offsetX, offsetY);
            drawBattleTitleBar(g);
        }

        // flashTimer drops once per frame. Frames where the new value is a multiple of 3 show
        // flashColor, and the rest show black. Starting at 6, the values 5 down to 0 show the
        // colour at 3 and 0. While the timer is above 0, no scene is drawn.
        if (flashTimer > 0) {
            flashTimer--;
            int color = flashTimer % 3 == 0 ? flashColor : 0;
            painter.fillRect(g, 0, 0, 360, 360, true, color);
        }

        // flush pushes the frame out through GameData.canvas.flush.
        if (flush) {
            GameData.canvas.flush();
        }
    }

    //战斗画面：背景后按纵坐标排序绘制并推进各单位
    public static void drawBattleScreen(Graphics g) {
        drawBattleScene(g, false);
        // The units are drawn after the flash and blackout, so skill effects stay visible on them.
        if (Battle.currentInstance != null) {
            Battle.currentInstance.sortUnitsByY();
        }
    }

    //底部软键提示
    private static void drawSoftKey(Graphics g, boolean leftSide, int x, int y, byte key) {
        // key -1 draws nothing. Codes below 10 are 32 by 16 text keys from MENU_NAMES, and code 6
        // uses a different second colour. Codes 10 and up are 15 by 15 icons from row key - 10 of
        // /u_02.png. x is the outer corner and y the bottom edge, so right-side keys move left by
        // their width.
        if (key != -1) {
            boolean textKey = key < 10;
            int w = textKey ? 32 : 15;
            int h = textKey ? 16 : 15;
            if (!leftSide) {
                x -= w;
            }

            int top = y - h;
            if (textKey) {
                painter.fillGradientRect(g, x, top, w, h, true, KEY_BG_COLORS);
                if (key == 6) {
                    painter.drawColoredString(g, MENU_NAMES[key], x + 2, top + 1, ClipRegion.anchorTopLeft, new int[]{16777215, 16711680}, true);
                } else {
                    painter.drawColoredString(g, MENU_NAMES[key], x + 2, top + 1, ClipRegion.anchorTopLeft, new int[]{16777215, 0}, true);
                }
            } else {
                Image icons = GameUtil.loadImageCacheTwo("/u_02.png");
                painter.drawRegion(icons, 0, h * (key - 10), w, h, ClipRegion.flipTransform(false, false), x, top, 0);
            }
        }
    }

    //封面
    public static void drawTitleScreen(Graphics g, byte[] order, String[] names, int index, int phase) {
        // Draws the cover centred at the top, the label of menu entry order[index] centred at
        // (180, 340), and an arrow on each side of it.
        Image cover = GameUtil.loadImageCacheTwo("/fengmian.png");
        int coverX = (360 - cover.getWidth()) / 2 + 0;
        Image labels = GameUtil.loadImageCacheTwo("/u_54.png");
        Image arrow = GameUtil.loadImageCacheTwo("/u_55.png");
        int labelW = labels.getWidth();
        // /u_54.png holds one label row per main menu item, so its height is divided by
        // GameMenu.mainMenuItems.length.
        int labelH = labels.getHeight() / GameMenu.mainMenuItems.length;
        int nudge;
        // Phases 0 to 3 give nudges of 1, 2, 1 and 0, which move both arrows toward the label and
        // back. Any other phase uses 0.
        if (phase == 0) {
            nudge = 1;
        } else if (phase == 1) {
            nudge = 2;
        } else if (phase == 2) {
            nudge = 1;
        } else if (phase == 3) {
            nudge = 0;
        } else {
            nudge = 0;
        }

        painter.drawImage(cover, 0, coverX, 0);
        painter.drawRegion(labels, 0, order[index] * labelH, labelW, labelH, 0, 180, 340, ClipRegion.anchorCenter);
        painter.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), ClipRegion.flipTransform(false, false), 180 - arrow.getWidth() - labelW / 2 + nudge,
                360 - arrow.getHeight() - 5, 0);
        painter.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), ClipRegion.flipTransform(true, false), labelW / 2 + 180 - nudge, 360 - arrow.getHeight() - 5, 0);
    }

    //怪物掉落列表
    public static void drawDropList(Graphics g, int[] cursor, ItemData[] drops) {
        // cursor[0] is the first visible drop and cursor[1] the selected one. Up to four rows
        // show, 24 pixels apart from y 152.
        int centerX = LEFT + WIDTH / 2;
        g.setColor(7780196);
        painter.drawLabel(g, GameData.currentRole.name, centerX, 108, ClipRegion.anchorCenter);
        painter.drawLabel(g, "怪物掉落", LEFT + 15, 122, 0);
        drawPanelFrame(g, LEFT + (WIDTH - 150) / 2, 144, 150, 110);
        int rowX = LEFT + (WIDTH - 130) / 2;
        Image marker = GameUtil.loadImageCacheTwo("/u_9.png");
        int markerW = marker.getWidth();
        int markerH = marker.getHeight();

        for (int i = 0; i < 4; ++i) {
            int index = cursor[0] + i;
            if (index < drops.length) {
                int fill = index == cursor[1] ? SELECT_COLORS[1] : SELECT_COLORS[0];
                int textColor = index == cursor[1] ? 14805959 : 2437385;
                painter.fillPanel(g, rowX, i * 24 + 152, 130, 20, fill, true);
                g.setColor(textColor);
                painter.drawLabel(g, drops[index].name, rowX + 65, i * 24 + 152 + 10, ClipRegion.anchorCenter);
                if (index == cursor[1]) {
                    painter.drawImage(marker, ClipRegion.flipTransform(false, false), rowX - 1, i * 24 + 152 + 20 - markerH + 1);
                    painter.drawImage(marker, ClipRegion.flipTransform(true, false), rowX + 130 - markerW + 1, i * 24 + 152 + 20 - markerH + 1);
                }
            }
        }
    }

    /**
     * Tabs stand in a column at LEFT + 9, stepping by the tab height plus 2 from y 102. Inactive
     * tabs go first, then the panel fill at (x, y, w, h), then the active tab 2 pixels further
     * left, so only the active tab overlaps the panel.
     */
    private static void drawTabs(Graphics g, String[] names, int selected, int x, int y, int w, int h) {
        int tabX = LEFT + 9;
        int tabStep = GameUtil.loadImageCacheTwo("/u_6.png").getHeight() + 2;

        for (int i = 0; i < names.length; ++i) {
            if (i != selected) {
                drawTabButton(g, names[i], tabX, tabStep * i + 102, false);
            }
        }

        painter.fillGradientRect(g, x, y, w, h, true, PANEL_FILL_COLORS);
        drawTabButton(g, names[selected], tabX - 2, selected * tabStep + 102, true);
    }

    private static void drawPartyFooter(Graphics g, Hero[] party, BattleUnit active, int tick) {
        // Bar style 1 fills the bottom 54 pixels from y 306, and the party bars are drawn on top
        // of it.
        drawTopBar(g, 0, 306, 360, 54, (byte) 1);
        drawPartyBars(g, party, active, tick);
    }

    public static void enableSparkles(boolean enabled) {
        // The array is built only on the first call. Later calls change just the flag and keep the
        // current positions.
        sparklesOn = enabled;
        if (sparkles == null) {
            int[] dimensions = {20, 4};
            // Array.newInstance with dimensions {20, 4} creates an int[20][4].
            sparkles = (int[][]) Array.newInstance(int.class, dimensions);

            for (int i = 0; i < sparkles.length; i++) {
                resetSparkle(i);
            }
        }
    }

    public static void enableRings(boolean enabled) {
        // Builds the array lazily, the same way as enableSparkles, with 120 rows of five values.
        ringsOn = enabled;
        if (fireRings == null) {
            int[] dimensions = {120, 5};
            fireRings = (int[][]) Array.newInstance(int.class, dimensions);

            for (int i = 0; i < fireRings.length; i++) {
                resetRing(i);
            }
        }
    }

    public static void initParticles(int top, int width) {
        // Every call builds a fresh array, so calling it again restarts all particles.
        int[] dimensions = {20, 5};
        particles = (int[][]) Array.newInstance(int.class, dimensions);

        for (int i = 0; i < particles.length; i++) {
            resetParticle(i, width);
        }
    }

    public static void resetParticle(int index, int width) {
        // x is random within a strip of the given width, centred on the screen and 9 pixels in
        // from each side; width 176 gives 101 to 259. y is random between 210 and 360, and each
        // step moves the particle 4 pixels up.
        particles[index][0] = GameUtil.randomRange((360 - width) / 2 + 9, (360 - width) / 2 + width - 9);
        particles[index][1] = GameUtil.randomRange(210, 360);
        particles[index][2] = 0;
        particles[index][3] = -4;
        particles[index][4] = GameUtil.randomInt(2);
    }

    private static void drawFrameCorners(Graphics g, byte title, boolean flag) {
        // Draws the body background, the nested inner rectangles, the two top corners and the
        // title banner, in that order, so later parts overlay earlier ones.
        Image corner = GameUtil.loadImageCacheTwo("/u_3.png");
        int cornerH = corner.getHeight();
        int cornerW = corner.getWidth();
        int innerX = LEFT + 1 + 3;
        // With a 20-high corner, halfH is 10. The base fill then runs from y 88 for 194 pixels,
        // ending at 282, and the inner rectangle starts at (96, 92) and is 168 by 178.
        int innerY = cornerH / 2 + 82;
        int innerW = WIDTH - (innerX - LEFT) * 2;
        int innerH = 192 - (innerY - 78);
        int halfH = cornerH / 2;
        painter.fillRect(g, LEFT, halfH + 78, WIDTH, 204 - halfH, true, FRAME_COLORS[0]);
        drawImageSprite(g, GameUtil.loadImageCacheTwo("/u_5.png"), LEFT + 1, halfH + 79, WIDTH - 2, 202 - halfH);
        painter.fillRect(g, innerX, innerY, innerW, innerH, true, FRAME_COLORS[1]);
        painter.fillRect(g, innerX + 1, innerY + 1, innerW - 2, innerH - 2, true, FRAME_COLORS[2]);
        painter.fillRect(g, innerX + 1 + 1, innerY + 1 + 1, innerW - 4, innerH - 4, true, FRAME_COLORS[3]);
        painter.drawRegion(corner, 0, 0, cornerW, cornerH, ClipRegion.flipTransform(false, false), LEFT, 78, 0);
        painter.drawRegion(corner, 0, 0, cornerW, cornerH, ClipRegion.flipTransform(true, false), LEFT + WIDTH - cornerW, 78, 0);
        // Titles 7 to 9 pick one of three banners in /u_52.png, drawn centred. Titles below 7 pick
        // one of seven rows in /u_11.png, placed just right of the left corner.
        if (title >= 7) {
            Image titles = GameUtil.loadImageCacheTwo("/u_52.png");
            int titleH = titles.getHeight() / 3;
            int titleW = titles.getWidth();
            painter.drawRegion(titles, 0, (title - 7) * titleH, titleW, titleH, ClipRegion.flipTransform(false, false), LEFT + (WIDTH - titleW) / 2, 78, 0);
        } else if (title < 7) {
            Image titles = GameUtil.loadImageCacheTwo("/u_11.png");
            int titleH = titles.getHeight() / 7;
            int titleW = titles.getWidth();
            painter.drawRegion(titles, 0, titleH * title, titleW, titleH, ClipRegion.flipTransform(false, false), LEFT + cornerW, 78, 0);
        }

    }

    public static void drawMainTabs(Graphics g, int width, int height, int selected) {
        // Four tabs at a step of width / 6, starting a quarter step in; width 176 gives step 29
        // and the first label at x 99. The selected label gets a different colour.
        String[] names = {"人物", "道具", "技能", "元婴"};
        int left = LEFT;
        int step = width / 6;
        int textX = left + step / 4;
        painter.fillGradientRect(g, left, 0, width, height, true, new int[]{0, 14805959, 11848058});

        for (int i = 0; i < names.length; i++) {
            g.setColor(i == selected ? 16711680 : 0);
            painter.drawText(g, names[i], textX + i * step, 12, 0, true, false, 0);
        }
    }

    /**
     * Style 1 fills 360 - h rows instead of h. Other styles draw nothing.
     */
    private static void drawPanelBody(Graphics g, int x, int y, int w, int h, byte style) {
        if (style == 0) {
            painter.fillRect(g, x, y, w, h, true, 1188143);
        } else if (style == 1) {
            painter.fillRect(g, x, y, w, 360 - h, true, 1188143);
        }

    }

    private static void drawValueBar(Graphics g, int x, int y, int w, int h, int max, int value, boolean showText) {
        painter.drawBorder(g, x, y, w, h, 1, BAR_COLORS[0]);
        painter.fillRect(g, x + 1, y + 1, w - 2, h - 2, true, BAR_COLORS[1]);
        // The shown value is capped at max, so 150 of 100 shows a full bar and "100/100". The fill
        // is skipped when nothing shows or max is not positive.
        int shown = Math.min(value, max);
        if (shown > 0 && max > 0) {
            int left = x + 1;
            // The fill is (w - 2) * shown / max: w 82 with 25 of 100 gives 20 pixels.
            int fill = (w - 2) * shown / max;
            painter.drawLine(g, left, y + 1, left + fill - 1, y + 1, BAR_COLORS[2]);
            painter.fillRect(g, left, y + 2, fill, h - 3, true, BAR_COLORS[3]);
        }

        if (showText && shown >= 0) {
            drawGlyphs(g, (byte) 4, 0, GameMenu.encodeString("" + shown + "/" + max), x + w / 2, y + (h - BORDER_SIZES[4][1]) / 2, (byte) 2);
        }

    }

    //半透明底框
    public static void drawPanelBodyBar(Graphics g, int color, int x, int y, int w, int h, boolean bordered) {
        // The translucent tile is used only when alpha is supported and setting 3 is above 0.
        // Otherwise a solid fill one pixel inside the box is drawn instead, whatever bordered is.
        if (ClipRegion.alphaSupported && GameMenu.getSetting(3) > 0) {
            Image shade = GameUtil.getAlphaImage(color, 32, 32);
            if (bordered) {
                drawImageSprite(g, shade, x + 1, y + 1, w - 2, h - 2);
            } else {
                drawImageSprite(g, shade, x, y, w, h);
            }
        } else {
            painter.fillRect(g, x + 1, y + 1, w - 2, h - 2, true, 1975076);
        }

        // bordered adds a 2-pixel outer border and a one-pixel inner rectangle.
        if (bordered) {
            painter.drawBorder(g, x, y, w, h, 2, BOX_COLORS[0]);
            painter.drawRect(g, x + 1, y + 1, w - 2, h - 2, BOX_COLORS[2]);
        }

    }

    /**
     * Passes no colour set, so each character is drawn with drawChar in the colour that
     * currentTextColor tracks.
     */
    public static void drawTextCentered(Graphics g, int x, int y, int w, String s, boolean vertical) {
        drawTextWrapped(g, x, y, w, s, vertical, null);
    }

    /**
     * Heroes get HP and qi rows at y 312 and 336. Enemies get a single HP row at y 328. Bars are
     * 90 pixels when full, so 50 of 200 HP fills 22.
     */
    private static void drawRoleStats(Graphics g, int x, int y, BattleUnit role) {
        String[] labels = {"体力", "真气"};
        if (!(role instanceof EnemyUnit)) {
            for (int i = 0; i < 2; i++) {
                painter.fillPanel(g, 115, i * 24 + 312, 130, 20, 4354931, true);
                g.setColor(1545);
                painter.drawText(g, labels[i], 120, i * 24 + 312 + 2, 0, true, false, 0);
                painter.fillRect(g, 151, i * 24 + 312 + 10, 90, 5, true, 0);
                if (i == 0) {
                    painter.fillRect(g, 151, i * 24 + 312 + 10, role.hp * 90 / role.maxHp, 5, true, 16517122);
                    drawGlyphs(g, (byte) 5, 0, GameMenu.encodeString("" + role.hp + "/" + role.maxHp), 191, i * 24 + 312 + 1, (byte) 2);
                } else {
                    painter.fillRect(g, 151, i * 24 + 312 + 10, role.qi * 90 / role.maxQi, 5, true, 167932);
                    drawGlyphs(g, (byte) 5, 0, GameMenu.encodeString("" + role.qi + "/" + role.maxQi), 191, i * 24 + 312 + 1, (byte) 2);
                }
            }
        } else {
            painter.fillPanel(g, 115, 328, 130, 20, 4354931, true);
            g.setColor(1545);
            painter.drawText(g, labels[0], 120, 330, 0, true, false, 0);
            painter.fillRect(g, 151, 338, 90, 5, true, 0);
            painter.fillRect(g, 151, 338, role.hp * 90 / role.maxHp, 5, true, 16517122);
            drawGlyphs(g, (byte) 5, 0, GameMenu.encodeString("" + role.hp + "/" + role.maxHp), 191, 329, (byte) 2);
        }
    }

    /**
     * Uses a fixed layout: a card at (122, 105), the grid at (131, 120) with style-2 cells, and
     * the selected item's text scrolling below.
     */
    public static void drawBagPanel(Graphics g, int scroll, int selected, ItemData[] items, int rows, int cols, int tick, boolean showCount) {
        drawCardHighlight(g, 122, 105, 116, 150);
        drawItemGrid(g, 131, 120, items, showCount, scroll, selected, true, 2, rows, cols, -1, -1, tick, (byte) 2, false, true, false);
        int textY = (38 - ClipRegion.fontHeight * 2 - 2) / 2 + 217;
        int[] colors = {13881266, 13881266};
        if (items != null && selected >= 0 && selected < items.length) {
            drawTextBox(g, tick, items[selected].name + "：" + items[selected].subtitle, 128, textY, 104, 38, colors);
        }
    }

    //人物属性页
    private static void drawRoleStatsPanel(Graphics g, int selected, Hero[] heroes, Hero stats, int rows, int columns, ItemData[] equipment, int slot, int[] scrollInfo, int tick, boolean locked) {
        // Hero tabs run across the top, and the active tab is drawn after the panel fill so it
        // overlaps the panel. The panel shows the hero sprite over a black area, a 3 by 2
        // equipment grid of 50 by 24 cells without a scroll bar, experience against
        // GameData.expTable, and six stat rows.
        int tabX = LEFT + 9;
        int panelX = LEFT + 9;
        Image activeTab = GameUtil.loadImageCacheTwo("/u_13.png");
        Image tab = GameUtil.loadImageCacheTwo("/u_6.png");
        int tabStep = activeTab.getWidth() + 2;

        for (int i = 0; i < heroes.length; ++i) {
            if (i != selected) {
                painter.drawImage(tab, ClipRegion.flipTransform(false, false), tabStep * i + tabX, 99);
                g.setColor(0);
                painter.drawText(g, heroes[i].name, activeTab.getWidth() / 2 + (tabStep * i + tabX), activeTab.getHeight() / 2 + 99 - 1, ClipRegion.anchorCenter, true, false, 0);
            }
        }

        painter.fillGradientRect(g, panelX, 115, 158, 98, true, FRAME_FILL);
        painter.drawImage(activeTab, ClipRegion.flipTransform(false, false), tabStep * selected + tabX, 97);
        painter.drawColoredString(g, heroes[selected].name, activeTab.getWidth() / 2 + (tabStep * selected + tabX), 97 + activeTab.getHeight() / 2, ClipRegion.anchorCenter, TAB_LABEL_COLORS, true);
        painter.fillRect(g, panelX + 16, 133, 45, 50, true, 0);
        // roleSprites must already be built by initRoleSprites, and selected must be below 4.
        roleSprites[selected].draw(g);
        // Locked pages hide the equipment cursor by passing !locked as showCursor.
        drawItemGrid(g, panelX + 4, 124, equipment, false, scrollInfo[0], slot, false, 0, 3, 2, 50, 24, tick, (byte) 0, false, !locked, false);
        drawGlyphs(g, (byte) 5, -1, GameMenu.encodeString("" + heroes[selected].exp + "/" + GameData.expTable[heroes[selected].level]), panelX + 41, 195, (byte) 2);
        String[] labels = new String[]{"体力", "真气", "攻击", "防御", "会心", "躲闪"};
        String[] values = new String[]{"" + stats.hp + "" + "/" + stats.maxHp,
                "" + stats.qi + "/" + stats.maxQi,
                "" + stats.agility + "/" + stats.luck,
                "" + stats.power,
                "" + GameMenu.formatPercent(stats.hitChance) + "%",
                "" + GameMenu.formatPercent(stats.dodgeChance) + "%"};
        int count = labels.length;
        int statX = panelX + 84;
        Image frame = GameUtil.loadImageCacheTwo("/u_14.png");
        int frameW = frame.getWidth();

        for (int i = 0; i < count; ++i) {
            painter.fillPanel(g, statX, i * 15 + 120, 69, 13, CELL_FILL, true);
            g.setColor(2503180);
            painter.drawText(g, labels[i], statX + 1, i * 15 + 120 + 1, 0, true, false, 0);
            painter.drawImage(frame, 0, statX + 29, i * 15 + 120 + 4);
            drawStringNumber(g, (byte) 5, -1, values[i], statX + 29 + frameW / 2 - 1, i * 15 + 120 + 4, (byte) 2);
        }

    }

    public static void drawRoleFooter(Graphics g, BattleUnit role) {
        // The footer bar comes first, then the /u_22.png strip, the portrait, and the status bars
        // on top.
        drawTopBar(g, 0, 306, 360, 54, (byte) 1);
        Image bar = GameUtil.loadImageCacheTwo("/u_22.png");
        painter.drawImage(bar, 0, 0, 360 - bar.getHeight() - 13);
        // All enemies share one portrait. Heroes pick one of three frames in /u_38.png by typeId.
        if (role instanceof EnemyUnit) {
            Image portrait = GameUtil.loadImageCacheTwo("/u_53.png");
            painter.drawRegion(portrait, 0, 0, portrait.getWidth(), portrait.getHeight(), 0, 0, 360 - portrait.getHeight(), 0);
        } else {
            Image portraits = GameUtil.loadImageCacheTwo("/u_38.png");
            int frameW = portraits.getWidth() / 3;
            int frameH = portraits.getHeight();
            painter.drawRegion(portraits, role.typeId * frameW, 0, frameW, frameH, 0, 0, 360 - frameH, 0);
        }

        drawStatusBars(g, 0, 306, role);
    }

    /**
     * Tiles the same way as drawImageSprite2: the source patch repeats over the area, with the
     * last column and row trimmed.
     */
    private static void drawPanelShapeFill(Graphics g, Image img, int x, int y, int w, int h, int transform, int srcX, int srcY, int tileW, int tileH) {
        int columns;
        if (w % tileW == 0) {
            columns = w / tileW;
        } else {
            columns = w / tileW + 1;
        }

        int rowCount;
        if (h % tileH == 0) {
            rowCount = h / tileH;
        } else {
            rowCount = h / tileH + 1;
        }

        int row = 0;
        int drawH = tileH;
        int drawW = tileW;

        while (row < rowCount) {
            if ((row + 1) * tileH >= h) {
                drawH = tileH - (rowCount * tileH - h);
            }

            for (int col = 0; col < columns; ++col) {
                if (col == columns - 1) {
                    drawW = w - (columns - 1) * tileW;
                }

                painter.drawRegion(img, srcX, srcY, drawW, drawH, transform, x + col * tileW, y + row * tileH, 0);
            }

            row++;
            drawH = tileH;
            drawW = tileW;
        }

    }

    //单行文字过长时横向滚动
    private static void drawMarqueeLine(Graphics g, String s, int x, int y, int w, int h, int tick) {
        // The text moves 4 pixels per tick but stays put until the scroll distance reaches w.
        // After that, x = right - scroll % (textWidth + w), so the text slides in from the right
        // edge. With w 92 and text 150 wide, one cycle is 242 pixels, and at tick 23 the text is
        // back at its starting x.
        int scroll = tick * 4;
        ClipRegion.setClip(g, x, y, w, h);
        int right = x + w;
        if (scroll >= w) {
            x = right - scroll % (ClipRegion.font.stringWidth(s) + w);
        }

        painter.drawLabel(g, s, x, y + h / 2, ClipRegion.anchorLeftCenter);
        // The clip must be reset here, or later drawing stays inside this line.
        ClipRegion.resetClip(g);
    }

    public static void drawPauseMenu(Graphics g, byte[] order, String[] labels, int scroll, int selected) {
        // The box is centred in a 168-high area starting at y 98, with rows 15 apart. Four rows
        // give a box 66 high at y 149, 108 wide at x 126. order maps each row to a label index.
        int boxX = LEFT + 34;
        int boxW = WIDTH - 68;
        int rowX = boxX + 10;
        int rowW = boxW - 20;
        int boxH = order.length * 15 - 8 + 14;
        int boxY = (168 - boxH) / 2 + 96 + 2;
        int rowY = boxY + 4;
        painter.drawBox(g, boxX, boxY, boxW, boxH, LIST_BG_COLORS);
        Image cursor = GameUtil.loadImageCacheTwo("/u_9.png");
        int cursorH = cursor.getHeight();
        int cursorW = cursor.getWidth();

        for (int i = 0; i < order.length; ++i) {
            int index = scroll + i;
            byte state = index == selected ? STATE_ACTIVE : STATE_IDLE;
            // Each row is a 13-high button. The cursor and its flipped copy also frame the
            // selected row.
            drawButton(g, rowX, rowY + i * 15, rowW, 13, labels[order[i]], state, true);
            if (index == selected) {
                painter.drawImage(cursor, ClipRegion.flipTransform(false, false), rowX - 1, i * 15 + rowY + 13 - cursorH + 1);
                painter.drawImage(cursor, ClipRegion.flipTransform(true, false), rowX + rowW - cursorW + 1, i * 15 + rowY + 13 - cursorH + 1);
            }
        }

    }

    private static void drawPartyBars(Graphics g, Hero[] party, BattleUnit active, int tick) {
        // Slots are slotW + 20 apart, starting at x 20. The slot at index active.typeId uses
        // /u_36.png and the others /u_24.png. Each slot shows a face from /u_39.png chosen by the
        // member's typeId, then HP and qi text and bars.
        Image slot = GameUtil.loadImageCacheTwo("/u_24.png");
        Image bars = GameUtil.loadImageCacheTwo("/u_25.png");
        Image activeSlot = GameUtil.loadImageCacheTwo("/u_36.png");
        Image faces = GameUtil.loadImageCacheTwo("/u_39.png");
        int slotW = slot.getWidth();
        int barH = bars.getHeight() / 3;
        int barW = bars.getWidth();
        int faceW = faces.getWidth() / 3;
        int faceH = faces.getHeight();

        for (int i = 0; i < party.length; i++) {
            if (i == active.typeId) {
                g.drawImage(activeSlot, (slotW + 20) * i + 20, 314, 0);
            } else {
                g.drawImage(slot, (slotW + 20) * i + 20, 314, 0);
            }

            painter.drawRegion(faces, party[i].typeId * faceW, 0, faceW, faceH, 0, (slotW + 20) * i + 20 + 2 + 2, 337 - faceH, 0);
            drawGlyphs(g, (byte) 3, 0, GameMenu.encodeString("" + party[i].hp + "/" + party[i].maxHp), (slotW + 20) * i + 20 + 2, 337, (byte) 0);
            painter.drawRegion(bars, 0, 0, barW, barH, 0, (slotW + 20) * i + 20 + 2 + 2, 343, 0);
            // Bars scale as hp * barW / maxHp, like the footer bars, so maxHp and maxQi must not
            // be 0.
            painter.drawRegion(bars, 0, barH * 1, party[i].hp * barW / party[i].maxHp, barH, 0, (slotW + 20) * i + 20 + 2 + 2, 343, 0);
            drawGlyphs(g, (byte) 3, 0, GameMenu.encodeString("" + party[i].qi + "/" + party[i].maxQi), (slotW + 20) * i + 20 + 2, 348, (byte) 0);
            painter.drawRegion(bars, 0, 0, barW, barH, 0, (slotW + 20) * i + 20 + 2 + 2, 353, 0);
            painter.drawRegion(bars, 0, barH * 2, party[i].qi * barW / party[i].maxQi, barH, 0, (slotW + 20) * i + 20 + 2 + 2, 353, 0);
        }
    }

    //确定、返回按钮
    private static void drawConfirmBar(Graphics g, byte title, boolean flag) {
        // Both keys share /u_4.png and sit on the body's bottom corners, 确定 on the left and 返回 on
        // the right. The current colour is saved and restored, so callers keep their colour.
        Image key = GameUtil.loadImageCacheTwo("/u_4.png");
        int keyW = key.getWidth();
        int keyH = key.getHeight();
        int leftX = LEFT;
        int keyY = 282 - keyH;
        int rightX = LEFT + WIDTH - keyW;
        int savedColor = g.getColor();
        g.setColor(2839622);
        painter.drawRegion(key, 0, 0, keyW, keyH, 0, leftX, keyY, 0);
        painter.drawText(g, "确定", leftX + keyW / 2, keyY + keyH / 2, ClipRegion.anchorCenter, true, false, 0);
        painter.drawRegion(key, 0, 0, keyW, keyH, 0, rightX, keyY, 0);
        painter.drawText(g, "返回", rightX + keyW / 2, keyY + keyH / 2, ClipRegion.anchorCenter, true, false, 0);
        g.setColor(savedColor);
    }

    private static void drawCornerIcon(Graphics g, int x, int y, int w) {
        // Centres /u_27.png across width w at height y.
        Image highlight = GameUtil.loadImageCacheTwo("/u_27.png");
        int offset = (w - highlight.getWidth()) / 2;
        painter.drawImage(highlight, 0, offset + x, y);
    }

    public static void drawInlayItemGrid(Graphics g, int scroll, int selected, ItemData[] items, int rows, int cols, int tick, boolean showCount) {
        // Draws the grid with 22-pixel cells and tooltips switched on.
        drawFrameBorders2(g, 125, 99, 110, 105);
        drawItemGrid(g, 133, 105, items, showCount, scroll, selected, true, 2, rows, cols, 22, 22, tick, (byte) 0, true, true, false);
    }

    public static void drawTradePanel(Graphics g, String title, int value, int max, int cost) {
        // Draws a quantity picker: a box centred on the screen at y 140, the title, value/max in a
        // label with flat arrows from drawBar, and the cost beside the coin.
        painter.drawBox(g, 100, 140, 160, 80, OVERLAY_COLORS);
        painter.drawColoredString(g, title, 180, 158, ClipRegion.anchorCenter, TAB_LABEL_COLORS);
        drawCenteredLabel(g, 154, 174, 50, 13, "" + value + "/" + max);
        drawBar(g, 140, 174, 78, 0, true, value, max, 0);
        Image coin = GameUtil.loadImageCacheTwo("/u_41.png");
        painter.drawImage(coin, 0, 134, 191);
        drawCenteredLabel(g, 154, 194, 50, 13, "" + cost);
    }

    private static void drawPartyRows(Graphics g, Hero[] party, BattleUnit active, int tick) {
        // A plain-colour variant of the party bars: 56 by 46 panels 76 pixels apart from x 20,
        // with 52-pixel HP and qi bars.
        for (int i = 0; i < party.length; ++i) {
            if (i == active.typeId) {
                painter.fillPanel(g, i * 76 + 20, 312, 56, 46, 12033663, true);
            } else {
                painter.fillPanel(g, i * 76 + 20, 312, 56, 46, 4354931, true);
            }

            drawGlyphs(g, (byte) 5, 0, GameMenu.encodeString("" + party[i].hp + "/" + party[i].maxHp), i * 76 + 20 + 2, 337, (byte) 0);
            painter.fillRect(g, i * 76 + 20 + 2, 345, 52, 5, true, 0);
            painter.fillRect(g, i * 76 + 20 + 2, 345, party[i].hp * 52 / party[i].maxHp, 5, true, 16729613);
            drawGlyphs(g, (byte) 5, 0, GameMenu.encodeString("" + party[i].qi + "/" + party[i].maxQi), i * 76 + 20 + 2, 352, (byte) 0);
            painter.fillRect(g, i * 76 + 20 + 2, 359, 52, 5, true, 0);
            painter.fillRect(g, i * 76 + 20 + 2, 359, party[i].qi * 52 / party[i].maxQi, 5, true, 494335);
        }

    }

    //资源加载进度
    private static void drawLoadingScreen(Graphics g, int percent) {
        // The progress line across y 333 grows to percent * 360 / 100 pixels, which is 162 at 45%.
        // GameData.tipIndex picks the tip line.
        painter.fillRect(g, 0, 0, 360, 360, true, 0);
        g.setColor(60, 60, 60);
        g.drawLine(0, 333, 360, 333);
        g.setColor(16777215);
        g.drawLine(0, 333, percent * 360 / 100, 333);
        g.setColor(16777215);
        painter.drawLabel(g, GameData.loadingTips[GameData.tipIndex], 180, 320, ClipRegion.anchorCenter);
        painter.drawLabel(g, "资源加载中" + String.valueOf(percent) + "%", 180, 20, ClipRegion.anchorCenter);
    }

    public static void drawParticles(Graphics g, int top, int width, int height) {
        Image sheet = GameUtil.loadImageCacheTwo("/lizi.png");
        int frameW = sheet.getWidth() / 3;
        int frameH = sheet.getHeight();

        // Each particle first moves by its step. One that has risen above top is re-seeded, and
        // only particles between top and top + height are drawn. initParticles must run before
        // this.
        for (int i = 0; i < particles.length; ++i) {
            particles[i][0] = particles[i][0] + particles[i][2];
            particles[i][1] = particles[i][1] + particles[i][3];
            if (particles[i][1] < top) {
                resetParticle(i, width);
            }

            if (particles[i][1] >= top && particles[i][1] <= top + height) {
                painter.drawRegion(sheet, particles[i][4] * frameW, 0, frameW, frameH, 0, particles[i][0], particles[i][1], 0);
            }
        }

    }

    public static void drawLoading(Graphics g, int percent) {
        drawLoadingScreen(g, percent);
    }

    //高手榜、神兵谱、神兽录
    public static void drawRankingPanel(Graphics g, int tabIndex, int scroll, int selected) {
        // Draws three tabs from cultivationTitles, then up to four of the ten entries, 26 pixels
        // apart from y 134.
        int left = LEFT + (WIDTH - 146) / 2;
        Image activeTab = GameUtil.loadImageCacheTwo("/u_13.png");
        Image tab = GameUtil.loadImageCacheTwo("/u_6.png");
        int tabY = 125 - tab.getHeight();
        int tabStep = activeTab.getWidth() + 2;

        for (int i = 0; i < 3; i++) {
            if (tabIndex != i) {
                painter.drawImage(tab, ClipRegion.flipTransform(false, false), tabStep * i + left, tabY);
                g.setColor(0);
                painter.drawText(g, cultivationTitles[i], activeTab.getWidth() / 2 + (tabStep * i + left), activeTab.getHeight() / 2 + tabY - 1, ClipRegion.anchorCenter, true, false, 0);
            }
        }

        int activeY = tabY - 2;
        painter.fillGradientRect(g, left, 124, 146, 120, true, FRAME_FILL);
        painter.drawImage(activeTab, ClipRegion.flipTransform(false, false), tabStep * tabIndex + left, activeY);
        painter.drawColoredString(g, cultivationTitles[tabIndex], activeTab.getWidth() / 2 + (tabStep * tabIndex + left), activeY + activeTab.getHeight() / 2, ClipRegion.anchorCenter, TAB_LABEL_COLORS, true);
        int rowX = left + 4;
        Image cursor = GameUtil.loadImageCacheTwo("/u_9.png");
        int cursorW = cursor.getWidth();
        int cursorH = cursor.getHeight();

        for (int i = 0; i < 4; i++) {
            int index = scroll + i;
            if (index < 10) {
                int fill;
                int textColor;
                if (index == selected) {
                    fill = SELECT_COLORS[1];
                    textColor = 14805959;
                } else {
                    fill = SELECT_COLORS[0];
                    textColor = 2503180;
                }

                painter.fillPanel(g, rowX, i * 26 + 134, 138, 23, fill, true);
                // Tab 0 lists rankings and shows the player's place as 10 - level + 1, so
                // cultivation level 3 gives 8. Level 0 shows 无.
                if (tabIndex == 0) {
                    g.setColor(textColor);
                    String line = (index + 1) + "." + GameData.rankingEntries[index][0] + " " + GameData.rankingEntries[index][1];
                    painter.drawText(g, line, rowX + 10, i * 26 + 134 + 11, ClipRegion.anchorLeftCenter, true, false, 0);
                    g.setColor(2503180);
                    painter.drawText(g, "你当前位置为：", left, 247, 0, true, false, 0);
                    g.setColor(16711680);
                    painter.drawText(g, GameData.playerTeam.getCultivationLevel() > 0 ? "" + (10 - GameData.playerTeam.getCultivationLevel() + 1) : "无", left + 105, 247, 0, true, false, 0);
                } else {
                    g.setColor(textColor);
                    // Weapons and beasts show their names only when column 1 of their unlock table
                    // entry is 1.
                    if (tabIndex == 1) {
                        String line = GameData.weaponUnlocks[index][1] == 1 ? (index + 1) + "." + GameData.weaponNames[index] : (index + 1) + "." + "？？？？";
                        int lineX = rowX + 8;
                        int lineY = i * 26 + 134 + 11;
                        painter.drawText(g, line, lineX, lineY, ClipRegion.anchorLeftCenter, true, false, 0);
                    } else if (tabIndex == 2) {
                        String line = GameData.beastUnlocks[index][1] == 1 ? (index + 1) + "." + GameData.beastNames[index] : (index + 1) + "." + "？？？？";
                        int lineX = rowX + 8;
                        int lineY = i * 26 + 134 + 11;
                        painter.drawText(g, line, lineX, lineY, ClipRegion.anchorLeftCenter, true, false, 0);
                    }
                }

                if (index == selected) {
                    painter.drawImage(cursor, ClipRegion.flipTransform(false, false), rowX - 2, i * 26 + 134 + 23 - cursorH + 2);
                    painter.drawImage(cursor, ClipRegion.flipTransform(true, false), rowX + 138 - cursorW + 2, i * 26 + 134 + 23 - cursorH + 2);
                }
            }
        }
    }

    /**
     * Draws a track and its end caps from the left 6 pixels of /u_10.png, and the thumb from the
     * next 6 pixels. A count of 1 or less draws no thumb.
     */
    private static void drawVerticalScroll(Graphics g, int position, int count, int x, int y, int h) {
        Image bar = GameUtil.loadImageCacheTwo("/u_10.png");
        int barH = bar.getHeight();
        painter.fillGradientRect(g, x + 1, y + 2, 4, h - 4, true, new int[]{5218876, 7780196});
        painter.drawRegion(bar, 0, 0, 6, barH, ClipRegion.flipTransform(false, false), x, y, 0);
        painter.drawRegion(bar, 0, 0, 6, barH, ClipRegion.flipTransform(false, true), x, y + h - barH, 0);
        if (count > 1) {
            int clamped = GameUtil.clampValue(position, 0, count - 1);
            int thumbH = bar.getHeight();
            // The thumb travels over h - 4 - thumbH pixels: h 92, an 8-high thumb, count 5 and
            // position 2 give y + 2 + 80 * 2 / 4 = y + 42. The position is first clamped to 0 to
            // count - 1.
            int thumbY = y + 2 + clamped * (h - 4 - thumbH) / (count - 1);
            painter.drawRegion(bar, 6, 0, 6, thumbH, ClipRegion.flipTransform(false, false), x, thumbY, 0);
        }
    }

    //按周长位置在矩形边上画一个点
    private static void drawDot(Graphics g, int x, int y, int w, int h, int position, int color) {
        // Positions run clockwise: the top edge left to right, the right edge downward, the bottom
        // edge right to left, and the left edge upward. With w 9 and h 5, position 12 is (x + 9, y
        // + 3) and position 20 is (x + 3, y + 5).
        if (position < w) {
            x += position;
        } else if (position < w + h) {
            x += w;
            y += position - w;
        } else if (position < w + h + w) {
            x += w + w + h - position;
            y += h;
        } else {
            y += h + w + w + h - position;
        }

        g.setColor(color);
        g.drawLine(x, y, x, y);
    }

    /**
     * Draws the back key first, then /cg<index>.png centred at y 38 over a black screen.
     */
    public static void drawCg(Graphics g, int index) {
        Image picture = GameUtil.loadImageCacheTwo("/cg" + index + ".png");
        int width = picture.getWidth();
        painter.fillRect(g, 0, 0, 360, 360, true, 0);
        drawBackButton(g);
        g.drawImage(picture, (360 - width) / 2 + 0, 38, 0);
    }

    public static void drawDialogBox(Graphics g, int x, int y, int w, int h) {
        // Fills the box with the three BOX_COLORS entries.
        painter.fillPanel(g, x, y, w, h, BOX_COLORS, true);
    }

    /**
     * The value/max text sits centred above a 76 by 9 frame. The fill is the row of /u_33.png
     * chosen by style, cut to width * value / max, so max must not be 0.
     */
    public static void drawExpBar(Graphics g, int style, int value, int max, int x, int y) {
        Image bars = GameUtil.loadImageCacheTwo("/u_33.png");
        int barH = bars.getHeight() / 3;
        drawStringNumber(g, (byte) 4, 0, "" + value + "/" + max, x + 36, y, (byte) 2);
        painter.fillPanel(g, x - 2, y + 7, 76, 9, PROGRESS_COLORS, true);
        int fill = bars.getWidth() * value / max;
        painter.drawRegion(bars, 0, barH * style, fill, barH, ClipRegion.flipTransform(false, false), x, y + 3 + 7, 0);
    }

    public static void drawOverlayBox(Graphics g, int x, int y, int w, int h) {
        // Fills the box with OVERLAY_COLORS.
        painter.fillPanel(g, x, y, w, h, OVERLAY_COLORS, true);
    }

    //元婴境界
    public static void drawRealmPanel(Graphics g, int scroll, int selected, int last, int first, int tick) {
        int textX = LEFT + 12;
        g.setColor(2503180);
        String current = GameData.playerTeam.getCultivationLevel() > 0 ? GameData.cultivationNames[GameData.playerTeam.getCultivationLevel() - 1] : "无";
        painter.drawText(g, "你正处于：" + current, textX, 100, 0, true, false, 0);
        // At realm level L the current name is cultivationNames[L - 1], and the next level is
        // cultivationNames[L] with cost cultivationCosts[L]. At level 10 there is no next level, and the
        // remaining affinity shows instead.
        if (GameData.playerTeam.getCultivationLevel() + 1 <= 10) {
            String next = "下一级别：" + GameData.cultivationNames[GameData.playerTeam.getCultivationLevel()];
            painter.drawText(g, next, textX, 120, 0, true, false, 0);
            painter.drawText(g, "升级需仙缘：" + GameData.cultivationCosts[GameData.playerTeam.getCultivationLevel()], textX, 140, 0, true, false, 0);
        } else {
            painter.drawText(g, "下一级别：无", textX, 120, 0, true, false, 0);
            painter.drawText(g, "剩余仙缘：" + GameData.playerTeam.getAffinity(), textX, 140, 0, true, false, 0);
        }

        // Rows list the levels from first to last, up to three at a time, 28 pixels apart from y
        // 168. Row index 0 is filled in the highlight colour, and the cursor marks the selected
        // row.
        int left = LEFT + (WIDTH - 154) / 2;
        drawPanelFrame(g, left, 158, 154, 100);
        int rowX = left + 8;
        Image cursor = GameUtil.loadImageCacheTwo("/u_9.png");
        int cursorW = cursor.getWidth();
        int cursorH = cursor.getHeight();

        for (int i = 0; i < 3; i++) {
            int index = scroll + i;
            if (index < last - first + 1) {
                int fill;
                int textColor;
                if (index == 0) {
                    fill = SELECT_COLORS[1];
                    textColor = 14805959;
                } else {
                    fill = SELECT_COLORS[0];
                    textColor = 2503180;
                }

                if (index + first < GameData.cultivationNames.length) {
                    painter.fillPanel(g, rowX, i * 28 + 168, 138, 22, fill, true);
                    g.setColor(textColor);
                    painter.drawText(g, GameData.cultivationNames[index + first], rowX + 10, i * 28 + 168 + 11, ClipRegion.anchorLeftCenter, true, false, 0);
                    if (index == selected) {
                        painter.drawImage(cursor, ClipRegion.flipTransform(false, false), rowX - 2, i * 28 + 168 + 22 - cursorH + 2);
                        painter.drawImage(cursor, ClipRegion.flipTransform(true, false), rowX + 138 - cursorW + 2, i * 28 + 168 + 22 - cursorH + 2);
                    }
                }
            }
        }

        // At the final level, a congratulation text is drawn over the list.
        if (GameData.playerTeam.getCultivationLevel() == last) {
            drawTextBox(g, tick,
                    "恭喜，元婴已经修炼到天仙期，你已经成为一代高手，可以在修真秘鉴的高手榜查看自己的排名。",
                    left + 8, 163, 138, 90, new int[]{2503180, 2503180});
        }
    }

    /**
     * Picks new random values for one drift dot.
     */
    private static void resetStar(int index) {
        driftDots[index][0] = GameUtil.randomInt(360);
        driftDots[index][1] = GameUtil.randomInt(26) + 30;
        driftDots[index][2] = 0;
        driftDots[index][3] = GameUtil.randomRange(-1, 1);
        driftDots[index][4] = GameUtil.randomInt(2) == 0 ? -2 : -1;
    }

    /**
     * Starts a sparkle above the screen, somewhere across a 720-wide span. With dx -7, the
     * sparkles drift in from the right as they fall.
     */
    private static void resetSparkle(int index) {
        sparkles[index][1] = GameUtil.randomRange(0, -360);
        sparkles[index][0] = GameUtil.randomRange(0, 720);
        sparkles[index][2] = -7;
        sparkles[index][3] = 10;
    }

    /**
     * Each ring gets a sideways step from randomRange(-2, 2), a downward step from randomRange(1,
     * 2), and a size of randomInt(2) + 1.
     */
    private static void resetRing(int index) {
        fireRings[index][1] = GameUtil.randomInt(-360);
        fireRings[index][0] = GameUtil.randomInt(360);
        fireRings[index][2] = GameUtil.randomRange(-2, 2);
        fireRings[index][3] = GameUtil.randomRange(1, 2);
        fireRings[index][4] = GameUtil.randomInt(2) + 1;
    }

    /**
     * Hero index 0 loads /a_rolehead01.png. The painter scales the head to 80 by 85.
     */
    private static Image loadRoleHead(int heroIndex) {
        Image raw = GameUtil.loadImageCacheTwo("/a_rolehead0" + (heroIndex + 1) + ".png");
        return painter.scaleImage(raw, 80, 85);
    }

    private static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        painter.fillPanel(g, x, y, w, h, FRAME_FILL, true);
        Image corner = GameUtil.loadImageCacheTwo("/u_8.png");
        int cornerW = corner.getWidth();
        int cornerH = corner.getHeight();
        painter.drawImage(corner, ClipRegion.flipTransform(false, false), x, y);
        painter.drawImage(corner, ClipRegion.flipTransform(true, false), x + w - cornerW, y);
        painter.drawImage(corner, ClipRegion.flipTransform(false, true), x, y + h - cornerH);
        painter.drawImage(corner, ClipRegion.flipTransform(true, true), x + w - cornerW, y + h - cornerH);
        painter.drawLine(g, x + cornerW, y + 2, x + w - cornerW, y + 2, CELL_FILL[0]);
        painter.drawLine(g, x + cornerW, y + h - 3, x + w - cornerW, y + h - 3, CELL_FILL[0]);
    }

    //战斗背景横向平铺
    private static void drawBattleBackground(Graphics g, int offsetX, int offsetY) {
        Image img = Battle.battleBackground;
        int imgW = img.getWidth();
        // Tiles the background across the 360-pixel view, starting from cameraX. Integer division
        // truncates toward zero, so the first tile index drops by one for negative camera
        // positions. With a 200-wide image and cameraX 250, tiles 1 to 3 land at x -50, 150 and
        // 350; at cameraX -50, the first tile is -1, at x -150.
        int tileX = Battle.cameraX / imgW - (Battle.cameraX < 0 ? 1 : 0);
        int lastTile = (Battle.cameraX + 360) / imgW;
        int endX = ((Battle.cameraX + 360) % imgW == 0 ? 0 : 1) + lastTile;
        // offsetY is the shake offset from drawBattleScene, and offsetX shifts every tile by the
        // same amount.
        int startY = Battle.cameraY + offsetY + 0;

        for (; tileX < endX; tileX++) {
            g.drawImage(img, tileX * imgW - Battle.cameraX + offsetX, startY, 0);
        }
    }

    /**
     * Fills the card, then tiles /u_34.png along its top and /u_35.png at 110 pixels below y.
     */
    private static void drawCardHighlight(Graphics g, int x, int y, int w, int h) {
        painter.fillRect(g, x, y, w, h, true, 13354921);
        Image top = GameUtil.loadImageCacheTwo("/u_34.png");
        Image bottom = GameUtil.loadImageCacheTwo("/u_35.png");
        drawImageSprite(g, top, x, y, w, top.getHeight());
        drawImageSprite(g, bottom, x, y + 110, w, bottom.getHeight());
    }

    /**
     * Draws two dark bands: 12 pixels at the top, and 50 pixels starting at y + 110.
     */
    private static void drawCardFrame(Graphics g, int x, int y, int w, int h) {
        painter.fillRect(g, x, y, w, 12, true, 1188143);
        painter.fillRect(g, x, y + 110, w, 50, true, 1188143);
    }

    /**
     * Draws a bordered plate: a panel in one colour with a fill inset by one pixel in another
     * colour.
     */
    private static void drawFrameBorders2(Graphics g, int x, int y, int w, int h) {
        painter.fillPanel(g, x, y, w, h, 8496250, true);
        painter.fillRect(g, x + 1, y + 1, w - 2, h - 2, true, 11980173);
    }

    /**
     * Draws the HUD footer for GameData.currentRole.
     */
    public static void drawRoleHud(Graphics g) {
        drawHud(g, GameData.currentRole);
    }

    /**
     * Draws the same key pair as drawConfirmBar, but at the screen's bottom corners instead of the
     * body's. The colour is restored afterwards.
     */
    private static void drawBottomKeys(Graphics g) {
        Image key = GameUtil.loadImageCacheTwo("/u_4.png");
        int keyW = key.getWidth();
        int keyH = key.getHeight();
        int keyY = 360 - keyH;
        int rightX = 360 - keyW;
        int savedColor = g.getColor();
        g.setColor(2839622);
        painter.drawRegion(key, 0, 0, keyW, keyH, 0, 0, keyY, 0);
        painter.drawText(g, "确定", keyW / 2 + 0, keyY + keyH / 2, ClipRegion.anchorCenter, true, false, 0);
        painter.drawRegion(key, 0, 0, keyW, keyH, 0, rightX, keyY, 0);
        painter.drawText(g, "返回", rightX + keyW / 2, keyY + keyH / 2, ClipRegion.anchorCenter, true, false, 0);
        g.setColor(savedColor);
    }

    /**
     * Draws the battle scene and flushes it.
     */
    public static void drawBattleFrame(Graphics g) {
        drawBattleScene(g, true);
    }

    //顶部标题栏
    public static void drawBattleTitleBar(Graphics g) {
        // Bar style 0 spans the top 25 pixels. A non-empty Battle.caption is centred on it.
        drawTopBar(g, 0, 0, 360, 25, (byte) 0);
        if (Battle.caption != null && Battle.caption.length() > 0) {
            g.setColor(TITLE_BAR_COLORS[0]);
            painter.drawLabel(g, Battle.caption, 180, 9, ClipRegion.anchorCenter);
        }

    }

    /**
     * Runs when any effect flag is on and draws in the single colour set here. Sparkles are drawn
     * first and rings second; then lastCamX records the role's position for the next frame's
     * shift. GameData.currentRole must not be null.
     */
    public static void drawEffects(Graphics g) {
        if (ringsOn || sparklesOn || extraEffectOn || overlayEffectOn) {
            g.setColor(15132390);
            if (sparklesOn) {
                drawSparkleLayer(g);
            }

            if (ringsOn) {
                drawFireRingLayer(g);
            }

            lastCamX = GameData.currentRole.posX;
        }

    }

    /**
     * Each sparkle moves by its step plus 2 extra pixels down. It also moves sideways against the
     * role's movement: a role that moved 5 pixels right shifts every sparkle 5 pixels left.
     */
    public static void drawSparkleLayer(Graphics g) {
        for (int i = 0; i < sparkles.length; i++) {
            // 随镜头平移
            sparkles[i][0] += sparkles[i][2] + (lastCamX - GameData.currentRole.posX);
            sparkles[i][1] += sparkles[i][3] + 2;
            // A sparkle that goes below the screen or past the left edge is re-seeded above the
            // screen. It is drawn as a short slanted line from its position along its step.
            if (sparkles[i][1] > 360 || sparkles[i][0] < 0) {
                resetSparkle(i);
            }

            g.drawLine(sparkles[i][0], sparkles[i][1], sparkles[i][0] + sparkles[i][2], sparkles[i][1] + sparkles[i][3]);
        }

    }

    public static void drawFireRingLayer(Graphics g) {
        for (int i = 0; i < fireRings.length; i++) {
            fireRings[i][0] += fireRings[i][2] + (lastCamX - GameData.currentRole.posX);
            fireRings[i][1] += fireRings[i][3];
            // Coordinates are taken modulo 360, so a ring passing the bottom or right edge comes
            // back at the top or left. Java's % keeps the sign of the value, so negative
            // coordinates stay negative.
            fireRings[i][0] = fireRings[i][0] % 360;
            fireRings[i][1] = fireRings[i][1] % 360;
            g.fillArc(fireRings[i][0], fireRings[i][1], fireRings[i][4], fireRings[i][4], 0, 360);
        }

    }

    /**
     * Draws /u_4.png at the screen's bottom-right with 返回 centred on it.
     */
    public static void drawBackButton(Graphics g) {
        Image key = GameUtil.loadImageCacheTwo("/u_4.png");
        int keyW = key.getWidth();
        int keyH = key.getHeight();

        g.drawImage(key, 360 - keyW, 360 - keyH, 0);
        g.setColor(2839622);
        painter.drawText(g, "返回", 360 - keyW + keyW / 2, 360 - keyH + keyH / 2, ClipRegion.anchorCenter, true, false, 0);

    }

    public static void initRoleSprites() {
        // Builds the sprites only once; while the array exists, further calls do nothing. Hero i
        // loads /a_role0<i + 1> and starts playback with play(1, ...).
        if (roleSprites == null) {
            roleSprites = new RoleSprite[4];

            for (int i = 0; i < roleSprites.length; ++i) {
                roleSprites[i] = new RoleSprite("/a_role0" + (i + 1), 0, true);
                roleSprites[i].play(1, true, false, true, false, 0, 0);
            }
        }

    }

    public static void releaseRoleSprites() {
        if (roleSprites != null) {
            // Disposes every sprite and clears the array, so initRoleSprites builds them again on
            // its next call. The painter state is reset afterwards.
            for (int i = 0; i < roleSprites.length; ++i) {
                roleSprites[i].dispose();
            }
        }

        roleSprites = null;
        painter.resetState(0);
        GameUtil.noOp(2);
    }
}
