/*
 * Static helpers for a MIDP game. They cover image loading through two switchable hash caches, PNG
 * palette recolouring that rewrites the palette chunk and its CRC before decoding, cached colour
 * gradients, text splitting and measuring against the current font, a single MIDI player fed from
 * a packed sound file, and small math, array and random routines. Public image loaders choose a
 * cache level with setCacheType and then call a private loader that reads and fills activeCache.
 * Palette routines depend on findChunkOffset setting pixelDataLength just before the effect, remap
 * and CRC steps read it. Packed resource files share one layout: an int count n, n int offsets,
 * then the block bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Font;
import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameUtil {
    public final static int MAX_SAVE_SLOTS = 7;

    public static final boolean DEBUG = false;

    // 金钱增加一倍
    public static final boolean FLAG_DOUBLE_MONEY = false;

    // 升三级
    public static final boolean FLAG_LEVEL_UP_THREE = false;

    // 雷电术
    public static final boolean FLAG_THUNDER_SKILL = false;

    // 内置金币
    public static final boolean FLAG_BUILTIN_GOLD = true;

    // 杀闪电
    public static final boolean FLAG_KILL_LIGHTNING = false;

    // 激活正版
    public static final boolean FLAG_ACTIVATE_FULL = false;

    // 彩色效果
    public static final boolean FLAG_COLOR_EFFECT = false;

    // 游戏状态编号区
    public final static int STATE_TITLE = 10;// 标题

    public final static int STATE_MENU = 20;// 菜单主界面

    public final static int STATE_MENU_SUB = 21;// 菜单子选项

    /**
     * Battle states occupy 31 to 34 and shop states 40 to 42, so each screen family shares a tens
     * digit.
     */
    public final static int STATE_BATTLE_START = 31;// 战斗开始

    public final static int STATE_BATTLE = 32;// 战斗

    public final static int STATE_BATTLE_END = 33;// 战斗结束界面

    public final static int STATE_RESULT = 34;// 战斗结果
    // =========================
    public final static int STATE_SHOP = 40; // 商店

    public final static int STATE_SHOP_BUY = 41;// 商店买物品

    public final static int STATE_SHOP_SELL = 42;// 商店卖物品

    public final static int STATE_DIALOG = 50;// 对话

    public final static int STATE_MAP = 60; // 大地图

    public final static int STATE_SAVE = 70;// 存档

    public final static int STATE_LOAD = 80;// 读档

    public final static int STATE_OPTIONS = 90; // 设置

    public final static int STATE_CREDITS = 91; // 游戏介绍

    public static final int STATE_EXIT = 999;// 游戏退出界面

    public static final boolean FLAG_STATE_TRACE = false;

    /**
     * Equals STATE_CREDITS; STATE_EXIT at 999 lies above it.
     */
    public static final int STATE_LAST = 91; // 最后一个状态

    public static final boolean FLAG_DIALOG_AUTO = false;

    public static final boolean FLAG_DIALOG_SKIP = false;

    public static final boolean FLAG_DIALOG_FACE = true;

    public static final int DIR_LEFT_EXTRA = 5;

    public static final int DIR_RIGHT_EXTRA = 6;

    public static final int ELEMENT_TYPE_8 = 8;

    public static final int ELEMENT_TYPE_9 = 9;

    // ========================layout align 常量=========================================================
    public static final int ALIGN_LEFT = 0;
    // 左对齐

    public static final int ALIGN_CENTER = 1;
    // 居中对齐

    public static final int ALIGN_RIGHT = 2;
    // 右对齐

    public static final int ALIGN_TOP = 3;
    // 顶对齐

    public static final int ALIGN_BOTTOM = 4;
    // 底对齐

    public static final int ALIGN_FILL = 5;
    // 填充

    // ========================元素类型常量=========================================

    public static final int ELEMENT_TYPE_7 = 7;

    public static final int ELEMENT_TYPE_11 = 11;

    public static final int ELEMENT_TYPE_12 = 12;

    public static final int ELEMENT_TYPE_13 = 13;

    public static final int ELEMENT_TYPE_14 = 14;

    public static final int ELEMENT_TYPE_15 = 15;

    public static final int ELEMENT_TYPE_16 = 16;

    // ========================界面滚动=============================================

    public final static int SCROLL_NONE = 0;// 滚动无

    public final static int SCROLL_UP = 1; // 上滚动

    public final static int SCROLL_DOWN = 2; // 下滚动

    // ========================A版=========================================

    public static final boolean VERSION_A_PAY_SMS = false;

    public static final boolean VERSION_A_PAY_WAP = false;

    public static final boolean VERSION_A_MORE_GAMES = false;

    public static final boolean VERSION_A_SHOW_URL = false;

    // ========================mode ========================================

    public static final int MUSIC_TITLE = 0;

    /**
     * playMusic maps MUSIC_TITLE, MUSIC_MAP and MUSIC_BATTLE to sound-pack blocks 0, 1 and 2, each
     * looped.
     */
    public static final int MUSIC_MAP = 1;

    public static final int MUSIC_BATTLE = 2;

    public static final int MODE_3 = 3;

    public static final int MODE_4 = 4;

    public static final int MODE_5 = 5;

    public static final int MODE_6 = 6;

    /**
     * MODE_NONE, MODE_A and MODE_B reuse the values 0 to 2, the same as the MUSIC_ constants, so
     * the groups are told apart only by where they are passed.
     */
    public static final int MODE_NONE = 0;

    public static final int MODE_A = 1;

    public static final int MODE_B = 2;

    // ========================panel id ====================================
    public static final int PANEL_0 = 0;

    public static final int PANEL_1 = 1;

    public static final int PANEL_2 = 2;

    public static final int PANEL_3 = 3;

    public static final int PANEL_4 = 4;

    // ========================getConfigString 方法参数值定义===============================
    public final static byte TEXT_ID_102 = (byte) 102;// 取字符串id

    /**
     * TEXT_ID_102 and TEXT_ID_103 are getConfigString keys whose results detectPlatform passes to
     * Class.forName.
     */
    public final static byte TEXT_ID_103 = (byte) 103;// 取字符串id

    public final static byte URL_ID_120 = (byte) 120;// 取字符串id

    // ========================
    public final static int SOUND_RATE = 8000;

    /**
     * Packed file read by loadSoundTrack: an int count, that many int offsets, then one MIDI track
     * per block.
     */
    public final static String SOUND_PACK_PATH = "/s.bin"; // 声音路径

    /**
     * The TEXT_ID_ and URL_ID_ values are case keys of getConfigString; an id without a case
     * there, such as 2, gives the text ERROR.
     */
    public final static byte TEXT_ID_0 = (byte) 0;// 取字符串id名字

    public final static byte TEXT_ID_1 = (byte) 1;// 取字符串id名字

    public final static byte TEXT_ID_2 = (byte) 2;// 取字符串id名字

    public final static byte TEXT_ID_3 = (byte) 3;// 取字符串id名字

    public final static byte TEXT_ID_4 = (byte) 4;// 取字符串id名字

    public final static byte TEXT_ID_5 = (byte) 5;// 取字符串id名字

    public final static byte TEXT_ID_6 = (byte) 6;// 取字符串id名字

    public final static byte TEXT_ID_7 = (byte) 7;// 取字符串id

    public final static byte URL_ID_10 = (byte) 10;

    public final static byte URL_ID_20 = (byte) 20;

    public final static byte URL_ID_21 = (byte) 21;

    public final static byte URL_ID_22 = (byte) 22;

    public final static byte URL_ID_23 = (byte) 23;

    public final static byte URL_ID_24 = (byte) 24;

    public final static byte URL_ID_25 = (byte) 25;

    // ========================
    public final static byte URL_ID_28 = (byte) 28;

    public final static byte URL_ID_26 = (byte) 26;

    public final static byte URL_ID_27 = (byte) 27;

    /**
     * Keys for the class names that detectEmulator tries to load.
     */
    public final static byte CLASS_ID_100 = (byte) 100;// 类ID

    public final static byte CLASS_ID_101 = (byte) 101;// 类ID

    /**
     * Set only by setCacheType; 1 selects cacheLevelOne and 2 selects cacheLevelTwo.
     */
    public static int currentCacheType; // 当前缓存图片类型

    /**
     * Holds one step of history: restorePreviousCache returns to it, and that call itself
     * overwrites it with the level being left.
     */
    public static int previousCacheType; // 上一次的缓存图片类型

    /**
     * Table that every private image loader reads and fills; it is null until setCacheType first
     * runs with 1 or 2.
     */
    public static Hashtable activeCache; // 处于活动状态的图片缓存

    public static boolean unusedLoadFlag = false;

    // ----------------------- 缓存 -------------------------
    private static Hashtable intArrayCache = new Hashtable(); // 整型数组缓存

    /**
     * Entries stay until clearCache removes them, and clearCache works only on this level-one
     * table.
     */
    public static Hashtable cacheLevelOne = new Hashtable(); // 一级图片缓存

    /**
     * Level-two table, filled through getAlphaImage, loadTypedImageCacheTwo and loadImageCacheTwo;
     * clearCache never removes from it.
     */
    public static Hashtable cacheLevelTwo = new Hashtable(); // 二级图片缓存

    /**
     * Byte length of the chunk last found by findChunkOffset or findChunkInstance. The palette
     * loops walk it in three-byte steps and computeCrc covers it plus four type bytes, so the find
     * call must run just before them.
     */
    public static int pixelDataLength = 0; // 像素块数据长度

    // ---------------------- SIN值查表，每项间隔5度，0到90度 --------------
    public static final int[] SIN_TABLE = {0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256};

    // --------------------- 随机数生成对象 ---------------------
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Scratch vector shared by splitTextKeepTags and splitByWidth; each call clears it and returns
     * a copied array, so its contents last only until the next split.
     */
    public static Vector splitBuffer = new Vector(); // 分割字符串缓存

    /**
     * Set by toggleSoundByVolume to match whether the volume is above zero; playSound neither
     * reads nor writes it.
     */
    public static boolean soundOn = false; // 声音开关 默认为关闭

    // ===================================================
    private static int soundId = GameData.soundTable[0][0];

    /**
     * Last level asked for; setVolume stores it even with no player, and the two-argument
     * playSound and replaySound reuse it.
     */
    private static int soundLevel = 20; // 声音等级

    /**
     * Loop choice remembered for replaySound.
     */
    private static boolean soundLoop = true; // 是否重复播放标识

    /**
     * The only player; it is null until loadSoundTrack succeeds and again after stopSound, so each
     * track change closes it and builds a new one.
     */
    private static Player player = null; // 声音播放器

    public static int ROLE_CODE = 52;

    /**
     * Read during class initialisation, so GameMIDlet.instance must already be set when GameUtil
     * is first used; soundId likewise reads GameData.soundTable[0][0] at that time.
     */
    public static String channelId = GameMIDlet.instance.getAppProperty("Channel-ID"); // 读取自身渠道id

    public static int LEVEL_CODE = 19;

    public static String defaultText = "";

    // 重置当前缓存。即将缓存模式改回调用前的那一个
    public static void restorePreviousCache() {
        // Example: with level 2 active, setCacheType(1) sets previous to 2; this call sets 2 again
        // and previous becomes 1, so a second call would flip back to 1.
        setCacheType(previousCacheType);
    }

    // crc校验表
    private static long[] buildCrcTable() {
        // Table for the reflected CRC-32 polynomial 0xEDB88320, the checksum PNG chunks carry;
        // entry j is the remainder of the single byte j after eight shift-and-xor rounds.
        long[] ai = new long[256];
        for (int j = 0; j < 256; j++) {
            long l = j;
            for (byte byte0 = 8; --byte0 >= 0; )
                if ((l & 1L) == 1L)
                    l = l >>> 1 ^ 0xedb88320L;
                else
                    l >>>= 1;
            ai[j] = l & 0xffffffffL;
        }
        return ai;
    }

    // 生成 月/日 时:分 格式的时间串
    public static String formatTimestamp() {
        // Calendar fields 2, 5, 11 and 12 are month, day of month, hour of day and minute. Month
        // is zero-based, hence the +1, and it is the only field left without a leading zero, so
        // month field 2, day 7, hour 9, minute 5 give 3/07 09:05.
        Date date1 = new Date();
        StringBuffer stringbuffer = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        stringbuffer.append(calendar.get(2) + 1);
        stringbuffer.append("/");
        if (calendar.get(5) <= 9)
            stringbuffer.append("0");
        stringbuffer.append(calendar.get(5));
        stringbuffer.append(" ");
        if (calendar.get(11) <= 9)
            stringbuffer.append("0");
        stringbuffer.append(calendar.get(11));
        stringbuffer.append(":");
        if (calendar.get(12) <= 9)
            stringbuffer.append("0");
        stringbuffer.append(calendar.get(12));
        return stringbuffer.toString();
    }

    // 获得音量等级
    public static int getVolumeLevel() {
        // Returns 0 when no player exists or the player offers no VolumeControl; otherwise it
        // returns the level of the last VolumeControl among the controls.
        int i = 0;
        if (player != null) {
            VolumeControl volumecontrol = null;
            Control[] acontrol = player.getControls();
            for (int j = 0; j < acontrol.length; j++)
                if (acontrol[j] instanceof VolumeControl)
                    volumecontrol = (VolumeControl) acontrol[j];
            if (volumecontrol != null)
                i = volumecontrol.getLevel();
        }
        return i;
    }

    // 重新播放
    public static void replaySound() {
        // Replays with the track, loop choice and level left by the last playSound or setVolume
        // call.
        playSound(soundId, soundLoop, soundLevel);
    }

    // 停止播放
    public static void stopSound() {
        // Steps down through the player states: stop if started, release resources if prefetched,
        // then close. Clearing the field makes the next playSound or toggleSoundByVolume load a
        // fresh player.
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                }
                catch (MediaException _ex) {
                }
            }
            if (player.getState() == Player.PREFETCHED)
                player.deallocate();
            player.close();
            player = null;
        }
    }

    // 按当前音量决定播放或停止
    public static void toggleSoundByVolume() {
        // Builds a player for the remembered track when none exists so its volume can be read; the
        // second null check covers loadSoundTrack failing.
        if (player == null)
            loadSoundTrack(soundId);
        if (player == null)
            return;
        VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");
        int i = volumecontrol.getLevel();
        volumecontrol.isMuted();
        // Copies the level the player reports into soundLevel, so replaySound plays at that level;
        // a level of zero takes the stop branch instead.
        setVolume(i);
        System.out.println("111sound level:  " + i);
        if (i > 0) {
            replaySound();
            soundOn = true;
        } else {
            stopSound();
            soundOn = false;
        }
    }

    // 打包argb
    public static int packArgb(int a, int r, int g, int b) {
        // Components are added, not masked, so each must lie in 0 to 255; for example 255, 16, 32,
        // 48 gives 0xFF102030.
        return (a << 24) + (r << 16) + (g << 8) + b;
    }

    public static int indexOfInt(int i, int ai[]) {
        // Linear scan returning the first matching index, or -1 when the value is absent or the
        // array is empty.
        for (int j = 0; j < ai.length; j++)
            if (i == ai[j])
                return j;

        return -1;
    }

    // 在short数组中查找元素下标
    public static int indexOfShort(int i, short ai[]) {
        for (int j = 0; j < ai.length; j++)
            if (i == ai[j])
                return j;

        return -1;
    }

    // 在short中获得一个值
    public static int shortOrDefault(int i, short ai[], int j) {
        // Returns ai[j] when j is below the length and the default i otherwise, so
        // shortOrDefault(7, {3, 4}, 5) gives 7.
        return j >= ai.length ? i : ai[j];
    }

    // 合并rgb
    public static long packRgb(byte byte0, byte byte1, byte byte2) {
        // Each byte is masked to 0 to 255 before shifting, so a signed -1 counts as 0xFF; -1, 0,
        // 16 gives 0xFF0010.
        return ((byte0 & 0xff) << 16) + ((byte1 & 0xff) << 8) + (byte2 & 0xff);
    }

    // 合并byte为long
    public static long packBytes4(byte byte0, byte byte1, byte byte2, byte byte3) {
        // Big-endian: the first byte is the most significant. The sum is formed in int arithmetic
        // before it is widened to long, and PNG chunk lengths and types are read with it.
        return ((byte0 & 0xff) << 24) + ((byte1 & 0xff) << 16) + ((byte2 & 0xff) << 8) + (byte3 & 0xff);
    }

    // 给非零像素叠加一个值
    public static Image applyBrightness(int i, Image image) {
        // Returns null when ClipRegion reports no alpha support. Each nonzero ARGB value gets i
        // added as a plain integer, which is how createSolidImage applies the top byte of its
        // colour; all-zero pixels stay untouched.
        if (!ClipRegion.alphaSupported)
            return null;
        int k = image.getWidth();
        int l = image.getHeight();
        int i1 = k * l;
        int ai[] = new int[i1];
        int ai1[] = new int[i1];
        try {
            // If reading the pixels fails, the exception is only printed and the all-zero buffer
            // yields a fully transparent image.
            image.getRGB(ai, 0, k, 0, 0, k, l);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        for (int j = 0; j < i1; j++)
            ai1[j] = ai[j] + (ai[j] == 0 ? 0 : i);

        return Image.createRGBImage(ai1, k, l, true);
    }

    public static Image applyTransparency(Image image, int i) {
        // i is a percentage; values outside 0 to 99 return the same image object unchanged.
        if (i < 0 || i >= 100)
            return image;
        // Percentage to alpha byte: 50 gives 255 * 50 / 100 = 127.
        int j = 255 * i / 100;
        int ai[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(ai, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int l = j << 24;
        // Only pixels with nonzero alpha receive the new alpha, so transparent areas stay
        // transparent; the 0xffffff mask keeps the RGB bits.
        for (int k = 0; k < ai.length; k++)
            if (ai[k] >> 24 != 0)
                ai[k] = ai[k] & 0xffffff | l;

        return Image.createRGBImage(ai, image.getWidth(), image.getHeight(), true);
    }

    // 创建染色的图片
    private static Image createShadedImage(String path, int mode, int value, int divisor, int color) throws IOException {
        // Reads the whole PNG into memory and finds the palette chunk, which also sets
        // pixelDataLength for the three steps that follow.
        byte abyte0[] = readFileBytes(path);
        int i1 = findChunkOffset(abyte0);
        applyPixelEffect(abyte0, i1, mode, value, divisor, color);
        // PNG CRCs cover the chunk type and data, so the range starts four bytes before the data
        // offset and runs pixelDataLength + 4 bytes; the result replaces the stored CRC right
        // after the data so createImage accepts the edited bytes.
        long l3 = computeCrc(abyte0, i1 - 4, pixelDataLength + 4);
        writeInt32(abyte0, i1 + pixelDataLength, l3);
        return Image.createImage(abyte0, 0, abyte0.length);
    }

    // 加载重染图像
    public static Image loadRecoloredImage(String path, int mode, int value, int fromColors[], int toColors[]) {
        // Leaves the level-one cache selected after returning. A mode of zero or above goes to
        // createShadedImage with divisor 10; a negative mode selects colour remapping.
        setCacheType(1);
        return loadImageCachedRemap(path, mode, value, fromColors, toColors);
    }

    // 将图片缓存到一级缓存
    public static Image loadImageWithBytes(String s, int i, byte abyte0[]) {
        // The int is the byte offset at which abyte0 overwrites the file before decoding; the
        // cache key is the path plus the last four bytes of abyte0 read as a big-endian number.
        setCacheType(1);
        return loadImageCachedBytes(s, i, abyte0);
    }

    // 加载染色后的图片
    public static Image loadImageRemapped(String s, int ai[], int ai1[]) throws IOException {
        // Same palette rewrite as createShadedImage, but each exact colour from ai is replaced by
        // the colour at the same index in ai1; the result is not cached.
        byte abyte0[] = readFileBytes(s);
        int i = findChunkOffset(abyte0);
        remapColors(abyte0, i, ai, ai1);
        long l1 = computeCrc(abyte0, i - 4, pixelDataLength + 4);
        writeInt32(abyte0, i + pixelDataLength, l1);
        return Image.createImage(abyte0, 0, abyte0.length);
    }

    // 对第一个集合执行集合操作：0 取交集，1 取差集，2 取并集
    public static Vector applySetOperation(Vector vector, Vector vector1, int i) {
        // Mutates and returns vector and only reads vector1; an unknown i leaves vector unchanged.
        switch (i) {
            case 1:
                for (int j = 0; j < vector1.size(); j++) {
                    // Removes only the first occurrence of each element of vector1, so {1, 1, 2}
                    // minus {1} gives {1, 2}.
                    int l = vector.indexOf(vector1.elementAt(j));
                    if (l != -1)
                        vector.removeElementAt(l);
                }

                break;

            case 2:
                // Appends each element of vector1 not already present; a value repeated inside
                // vector1 is added once, because the second copy is then found.
                for (int k = 0; k < vector1.size(); k++)
                    if (vector.indexOf(vector1.elementAt(k)) == -1)
                        vector.addElement(vector1.elementAt(k));

                break;

            case 0:
                // Keeps elements of vector equal to some element of vector1. After a removal i1
                // steps back, so the element shifted into that slot is checked too; {1, 2, 3} with
                // {2, 3, 4} gives {2, 3}.
                for (int i1 = 0; i1 < vector.size(); i1++) {
                    boolean flag = true;
                    for (int j1 = 0; j1 < vector1.size(); j1++)
                        if (vector.elementAt(i1).equals(vector1.elementAt(j1))) {
                            flag = false;
                            break;
                        }

                    if (flag) {
                        vector.removeElementAt(i1);
                        i1--;
                    }
                }

                break;
        }
        return vector;
    }

    // 播放声音
    private static void playSound(int id, boolean loop, int level) {
        // ClipRegion.soundDisabled turns off all playback, including remembering the requested
        // track.
        if (ClipRegion.soundDisabled)
            return;

        System.out.println("soundId " + id + " soundLevel " + level + " " + soundLevel);

        // 第一个id为要播放的音乐编号,第三个为音量
        if (id < 0 || level <= 0) {
            // Plays nothing but records the track and loop, so a later replaySound at a higher
            // level plays it; any running player is left as it is.
            soundId = id;
            soundLoop = loop;
            return;
        }
        // 如果播放的音乐和当前的音乐同个id且当前音乐播放器存在和当前播放器处于播
        // 放状态，则仅仅改变音量
        if (soundId == id && player != null && player.getState() == Player.STARTED) {
            // The same track is already running, so only the level changes and the music is not
            // restarted.
            setVolume(level);
            return;
        }

        try {
            // A different track closes the old player, so loadSoundTrack below builds one for the
            // new id; the same id keeps the existing player.
            if (soundId != id)
                stopSound();
            soundId = id;
            soundLoop = loop;
            // A null player after a failed load ends in the catch below, and the game continues
            // silent.
            if (player == null)
                loadSoundTrack(soundId);
            // 设置音量
            setVolume(level);
            // 如果播放器处于播放状态，停止播放
            if (player.getState() == Player.STARTED)
                player.stop();
            // 循环或只播放一次
            if (loop)
                player.setLoopCount(-1);
            else
                player.setLoopCount(1);
            // 开始播放
            player.start();
        }
        // A host that cannot play MIDI fails here; the game goes on without sound.
        catch (Exception _ex) {
        }

    }

    // 依次绘制文字
    private static void drawMenuItems(Graphics graphics, String as[]) {
        // Draws the lines of as in colour 0x00FFFF, 20 pixels apart from y = 10, and a back label
        // anchored at y = 355; the screen is not cleared first.
        graphics.setColor(0xffff);
        for (int i = 0; i < as.length; i++)
            graphics.drawString(as[i], 5, i * 20 + 10, Graphics.TOP | Graphics.LEFT);

        graphics.drawString("返回", 5, 355, Graphics.BOTTOM | Graphics.LEFT);
    }

    // 将错误信息通过界面形式显示出来
    public static void showErrorDialog(String s, Throwable throwable) {
        // Blocks the caller in a loop until key mask 0x1000 is pressed, redrawing about every 60
        // ms; the text is split on '|' into lines at most 350 pixels wide in the current font.
        if (throwable != null) {
            s = s + throwable.toString(); // 将异常名称取出
            throwable.printStackTrace(); // 并和错误信息一起显示
        }
        String as[] = splitText(s, '|', 350); // 按指定的宽度拆分错误信息
        boolean flag = false;
        Graphics graphics = GameData.graphics;
        while (!flag) {
            ClipRegion.beginInput();
            if (ClipRegion.isKeyPressed(0x1000))
                flag = true;
            ClipRegion.endInput();
            drawMenuItems(graphics, as);
            GameData.canvas.flush();
            GameData.sleep(60L);
        }
    }

    // 按模式对像素数据做颜色处理
    private static void applyPixelEffect(byte[] data, int offset, int mode, int value, int divisor, int color) {
        // Every mode walks pixelDataLength bytes as R, G, B triples from offset, so offset and
        // length must come from the same findChunkOffset call; channels are read with & 0xff to
        // undo byte sign.
        switch (mode) {
            case 0: // 灰度后按指定颜色着色
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    // Tint: the average brightness g blends from the colour in value toward white,
                    // channel = c + (255 - c) * g / 255. With value 0xFF0000 a black entry becomes
                    // pure red and white stays white.
                    int gray = ((data[p] & 0xff) + (data[p + 1] & 0xff) + (data[p + 2] & 0xff)) / 3;
                    int r = value >> 16 & 0xff;
                    int g = value >> 8 & 0xff;
                    int b = value & 0xff;
                    data[p] = (byte) (r + (255 - r) * gray / 255);
                    data[p + 1] = (byte) (g + (255 - g) * gray / 255);
                    data[p + 2] = (byte) (b + (255 - b) * gray / 255);
                }
                break;
            // Moves each channel the fraction value/divisor of the way to color, so divisor must
            // be nonzero. For cr = 90, r = 255, value 1 and divisor 3: 90 + 165 * 1 / 3 = 145.
            case 1: { // 按 value/divisor 的比例向目标颜色过渡
                int r = color >> 16 & 0xff;
                int g = color >> 8 & 0xff;
                int b = color & 0xff;
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int cr = data[p] & 0xff;
                    int cg = data[p + 1] & 0xff;
                    int cb = data[p + 2] & 0xff;
                    data[p] = (byte) (cr + (r - cr) * value / divisor);
                    data[p + 1] = (byte) (cg + (g - cg) * value / divisor);
                    data[p + 2] = (byte) (cb + (b - cb) * value / divisor);
                }
                break;
            }
            case 2: // 对比度
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int cr = data[p] & 0xff;
                    int cg = data[p + 1] & 0xff;
                    int cb = data[p + 2] & 0xff;
                    // Scale factor in 1/65536 units: value 0 gives 65536, which leaves channels
                    // unchanged. Value 64 gives 320 * 320 = 102400, so a channel of 192 becomes
                    // (64 * 102400 >> 16) + 128 = 228.
                    int factor = (value + 256) * (value + 256);
                    data[p] = (byte) clampValue(((cr - 128) * factor >> 16) + 128, 0, 255);
                    data[p + 1] = (byte) clampValue(((cg - 128) * factor >> 16) + 128, 0, 255);
                    data[p + 2] = (byte) clampValue(((cb - 128) * factor >> 16) + 128, 0, 255);
                }
                break;
            case 3: // 反色
                // Flipping all eight bits equals 255 minus the channel.
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    data[p] = (byte) (data[p] ^ 0xff);
                    data[p + 1] = (byte) (data[p + 1] ^ 0xff);
                    data[p + 2] = (byte) (data[p + 2] ^ 0xff);
                }
                break;
            case 4: // 灰度
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int gray = ((data[p] & 0xff) + (data[p + 1] & 0xff) + (data[p + 2] & 0xff)) / 3;
                    data[p] = (byte) gray;
                    data[p + 1] = (byte) gray;
                    data[p + 2] = (byte) gray;
                }
                break;
            case 5: // 二值化
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    // value is compared with the channel sum, which runs from 0 to 765; sums at or
                    // below it become black and the rest become white, since byte -1 is 0xFF.
                    if ((data[p] & 0xff) + (data[p + 1] & 0xff) + (data[p + 2] & 0xff) <= value) {
                        data[p] = 0;
                        data[p + 1] = 0;
                        data[p + 2] = 0;
                    } else {
                        data[p] = -1;
                        data[p + 1] = -1;
                        data[p + 2] = -1;
                    }
                }
                break;
            case 6: // 亮度超过阈值的像素变灰
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int cr = data[p] & 0xff;
                    int cg = data[p + 1] & 0xff;
                    int cb = data[p + 2] & 0xff;
                    // Only entries whose channel sum exceeds value turn grey; darker ones keep
                    // their colour.
                    if (cr + cg + cb > value) {
                        int gray = (cr + cg + cb) / 3;
                        data[p] = (byte) gray;
                        data[p + 1] = (byte) gray;
                        data[p + 2] = (byte) gray;
                    }
                }
                break;
            case 7: // 各通道加上指定颜色
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int cr = data[p] & 0xff;
                    int cg = data[p + 1] & 0xff;
                    int cb = data[p + 2] & 0xff;
                    // Adds each byte of value to its channel and clamps at 255, so 0x202020 on a
                    // channel of 0xF0 gives 255.
                    data[p] = (byte) clampValue(cr + (value >> 16 & 0xff), 0, 255);
                    data[p + 1] = (byte) clampValue(cg + (value >> 8 & 0xff), 0, 255);
                    data[p + 2] = (byte) clampValue(cb + (value & 0xff), 0, 255);
                }
                break;
            case 8: // 非指定颜色的像素替换为 color
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    // Entries exactly equal to value, read as 0xRRGGBB, are kept, and every other
                    // entry becomes color, so only that one colour survives.
                    if (packRgb(data[p], data[p + 1], data[p + 2]) != value) {
                        data[p] = (byte) (color >> 16 & 0xff);
                        data[p + 1] = (byte) (color >> 8 & 0xff);
                        data[p + 2] = (byte) (color & 0xff);
                    }
                }
                break;
            case 9: // 非指定颜色的像素变灰
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    // Keeps the one colour equal to value and greys all others.
                    if (packRgb(data[p], data[p + 1], data[p + 2]) != value) {
                        int gray = ((data[p] & 0xff) + (data[p + 1] & 0xff) + (data[p + 2] & 0xff)) / 3;
                        data[p] = (byte) gray;
                        data[p + 1] = (byte) gray;
                        data[p + 2] = (byte) gray;
                    }
                }
                break;
            case 10: // 非指定颜色的像素清除低位
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    if (packRgb(data[p], data[p + 1], data[p + 2]) != value) {
                        int cr = data[p] & 0xff;
                        int cg = data[p + 1] & 0xff;
                        int cb = data[p + 2] & 0xff;
                        // Here value is a bit count: shifting right then left clears that many low
                        // bits, so with 4 a channel of 0xAB becomes 0xA0.
                        data[p] = (byte) (cr >> value << value);
                        data[p + 1] = (byte) (cg >> value << value);
                        data[p + 2] = (byte) (cb >> value << value);
                    }
                }
                break;
            case 11: // 各通道减去指定颜色
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int cr = data[p] & 0xff;
                    int cg = data[p + 1] & 0xff;
                    int cb = data[p + 2] & 0xff;
                    // Subtracts each byte of value from its channel, clamped at 0.
                    data[p] = (byte) clampValue(cr - (value >> 16 & 0xff), 0, 255);
                    data[p + 1] = (byte) clampValue(cg - (value >> 8 & 0xff), 0, 255);
                    data[p + 2] = (byte) clampValue(cb - (value & 0xff), 0, 255);
                }
                break;
            case 12: // 怀旧色
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int cr = data[p] & 0xff;
                    int cg = data[p + 1] & 0xff;
                    int cb = data[p + 2] & 0xff;
                    // Weights in 1/65536 units are about 0.393, 0.769, 0.189 for red, 0.349,
                    // 0.686, 0.168 for green and 0.272, 0.534, 0.131 for blue; a white entry
                    // becomes 255, 255, 238.
                    data[p] = (byte) clampValue(cr * 25756 + 50397 * cg + cb * 12386 >> 16, 0, 255);
                    data[p + 1] = (byte) clampValue(cr * 22872 + 44958 * cg + cb * 11010 >> 16, 0, 255);
                    data[p + 2] = (byte) clampValue(cr * 17826 + cg * 34996 + cb * 8585 >> 16, 0, 255);
                }
                break;
            case 13: // 各通道平方
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int cr = data[p] & 0xff;
                    int cg = data[p + 1] & 0xff;
                    int cb = data[p + 2] & 0xff;
                    // Squares each channel on a 0 to 255 scale, which darkens mid-tones: 128
                    // becomes 64 while 255 becomes 254.
                    data[p] = (byte) (cr * cr / 256);
                    data[p + 1] = (byte) (cg * cg / 256);
                    data[p + 2] = (byte) (cb * cb / 256);
                }
                break;
            case 14:
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    // Sets red and green to the average and blue to 255, then falls through into
                    // case 15 on the same entries.
                    int gray = ((data[p] & 0xff) + (data[p + 1] & 0xff) + (data[p + 2] & 0xff)) / 3;
                    data[p] = (byte) clampValue(gray, 0, 255);
                    data[p + 1] = (byte) clampValue(gray, 0, 255);
                    data[p + 2] = (byte) 255;
                }
                // 无 break，继续执行 15 的变换
            case 15:
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int cr = data[p] & 0xff;
                    int cg = data[p + 1] & 0xff;
                    int cb = data[p + 2] & 0xff;
                    // Each output is the product of the other two original channels over 256, and
                    // all three are read before any write, so (255, 128, 0) gives (0, 0, 127).
                    data[p] = (byte) clampValue(cg * cb / 256, 0, 255);
                    data[p + 1] = (byte) clampValue(cb * cr / 256, 0, 255);
                    data[p + 2] = (byte) clampValue(cr * cg / 256, 0, 255);
                }
                break;
            case 16:
                for (int k = 0; k < pixelDataLength; k += 3) {
                    int p = offset + k;
                    int cr = data[p] & 0xff;
                    int cg = data[p + 1] & 0xff;
                    int cb = data[p + 2] & 0xff;
                    // Signed square of a channel difference over 128, clamped, so negative
                    // differences become 0; g - b = 64 gives 64 * 64 / 128 = 32 for red.
                    data[p] = (byte) clampValue(Math.abs(cg - cb) * (cg - cb) / 128, 0, 255);
                    data[p + 1] = (byte) clampValue((cr - cb) * Math.abs(cr - cb) / 128, 0, 255);
                    data[p + 2] = (byte) clampValue((cr - cg) * Math.abs(cr - cg) / 128, 0, 255);
                }
                break;
            default:
                break;
        }
    }

    // 按颜色表重染色：fromColors 中的颜色替换为 toColors 中对应的颜色
    private static void remapColors(byte abyte0[], int i, int ai[], int ai1[]) {
        // Each palette entry is compared with every colour in ai. rgb is read once, so a replaced
        // entry is not matched again, and when ai holds a colour twice the later index wins; ai1
        // must be at least as long as ai.
        for (int k = 0; k < pixelDataLength; k += 3) {
            int rgb = (int) packRgb(abyte0[i + k], abyte0[i + k + 1], abyte0[i + k + 2]);
            for (int j = 0; j < ai.length; j++) {
                if (rgb == ai[j]) {
                    abyte0[i + k] = (byte) (ai1[j] >> 16 & 0xff);
                    abyte0[i + k + 1] = (byte) (ai1[j] >> 8 & 0xff);
                    abyte0[i + k + 2] = (byte) (ai1[j] & 0xff);
                }
            }
        }
    }

    // 按大端序写入4个字节
    private static void writeInt32(byte abyte0[], int i, long l) {
        int j = 0;
        do {
            if (j >= 4)
                break;
            // Shifts by 24, 16, 8 and 0 for j = 0 to 3, so 0x1A2B3C4D is written as 1A 2B 3C 4D.
            abyte0[i + j] = (byte) (l >> 24 - j * 8 & 255L);
            j++;
        }
        while (true);
    }

    // 整型数组赋初值
    public static void fillArray(int ai[], int i) {
        for (int j = 0; j < ai.length; j++)
            ai[j] = i;

    }

    // 复制图块
    public static void copyTile(int ai[], int i, int ai1[], int j, int k, int l, boolean flag) {
        // Row counts round up, so a partial last row still counts. i and j are the destination and
        // source widths; k and l are the destination column and row of the source's top-left
        // corner.
        int i1 = ai.length / i + (ai.length % i != 0 ? 1 : 0);
        int j1 = ai1.length / j + (ai1.length % j != 0 ? 1 : 0);
        // The loops clip to the destination's right edge and last row, so source pixels past them
        // are cut off; k and l must not be negative.
        for (int k1 = l; k1 < Math.min(i1, l + j1); k1++) {
            for (int l1 = k; l1 < Math.min(i, k + j); l1++) {
                int i2 = k1 * i + l1;
                int j2 = (l1 - k) + (k1 - l) * j;
                // With flag set, zero source values are skipped and the destination keeps what it
                // had.
                if (!flag || ai1[j2] != 0)
                    ai[i2] = ai1[j2];
            }

        }
    }

    // 是否在一个区域里面
    public static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
        // Edges count as inside; left must be at most right and top at most bottom.
        return x <= right && x >= left && y <= bottom && y >= top;
    }

    // 矩形覆盖
    public static boolean inRectOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Touching edges count as overlap; each rectangle is given by two corners with x1 <= x2
        // and y1 <= y2.
        return ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1;
    }

    // 请求平台打开指定地址，失败返回false
    public static boolean openUrl(String url, boolean flag) {
        // platformRequest returns true when MIDP requires the MIDlet to exit before the request is
        // handled; any exception gives false.
        boolean flag1 = false;
        try {
            flag1 = GameMIDlet.instance.platformRequest(url);
        }
        catch (Exception exception) {

        }
        return flag1;
    }

    // 生成从起始色到结束色的渐变数组
    public static int[] buildGradientArray(int i, int j, int k) {
        // Entry l is step l of i from j toward k. The last entry is step i - 1, so k itself is
        // never reached: for i = 4 from 0 to 0xFF the entries are 0, 63, 127, 191.
        int[] ai = new int[i];
        for (int l = 0; l < i; l++)
            ai[l] = lerpColor(l, i, j, k);

        return ai;
    }

    // 生成渐变数组并放到缓存中，flag 为真时生成对称渐变
    public static int[] cachedGradient(int i, int j, int k, boolean flag) {
        // The key is the text of j, k, i and flag joined; the cached array is handed out shared,
        // so callers must not modify it.
        String s = new StringBuffer().append(j).append(k).append(i).append(flag).toString();
        int[] ai;
        if (intArrayCache.containsKey(s)) // 從緩存取顏色數組
            ai = (int[]) intArrayCache.get(s);
        else { // 存入顏色數組的緩存中
            if (flag) {
                // Symmetric form: a half-length ramp is mirrored from both ends and the middle
                // index set to k, so for i = 5 the result is from, half[1], k, half[1], from.
                int[] ai1 = buildGradientArray(i / 2, j, k);
                ai = new int[i];
                for (int i1 = 0; i1 < ai1.length; i1++) {
                    ai[i1] = ai1[i1]; // 前一半
                    ai[(i - i1) - 1] = ai1[i1]; // 后一半
                }
                // For even i this overwrites the first entry of the mirrored half with k.
                ai[i / 2] = k;
            } else
                ai = buildGradientArray(i, j, k);
            intArrayCache.put(s, ai);
        }
        return ai;
    }

    // 复制int数组，null时返回空数组
    public static int[] cloneIntArray(int[] ai) {
        // Both branches allocate a new array, so the caller can change the result without touching
        // the input.
        int[] ai1;
        if (ai == null)
            ai1 = new int[0];
        else {
            ai1 = new int[ai.length];
            arraycopy(ai, 0, ai1, 0, ai.length);
        }

        return ai1;
    }

    // 逐项相减
    public static int[] subtractArrays(int[] ai, int[] ai1) {
        // The result has the shorter input's length; extra entries of the longer one are ignored.
        int i = Math.min(ai.length, ai1.length);
        int[] ai2 = new int[i];
        for (int j = 0; j < i; j++)
            ai2[j] = ai[j] - ai1[j];

        return ai2;
    }

    // 拼接多段渐变，每段为{长度,起始色,结束色}
    public static int[] buildSegmentArray(int[][] ai) {
        // Each row is {length, from, to}. The key concatenates every value, and the total length
        // is the sum of the first entries, so {{3, a, b}, {2, b, c}} gives 5 colours.
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        for (int j = 0; j < ai.length; j++) {
            for (int l = 0; l < ai[j].length; l++)
                stringbuffer.append(ai[j][l]);

            i += ai[j][0]; // 累计总长度
        }

        String s = stringbuffer.toString(); // 缓存键
        int[] ai1; // 存放结果的数组
        if (intArrayCache.containsKey(s))
            ai1 = (int[]) intArrayCache.get(s);
        else {
            ai1 = new int[i];
            for (int k = 0, i1 = 0; k < ai.length; k++) {
                // Segments come from the gradient cache as well, so each segment array is shared
                // with gradientOf callers.
                int[] ai2 = gradientOf(ai[k][0], ai[k][1], ai[k][2]);
                arraycopy(ai2, 0, ai1, i1, ai2.length);
                i1 += ai2.length;
            }

            intArrayCache.put(s, ai1); // 放入整型数组的缓存中
        }
        return ai1;
    }

    // 拆分文字
    public static String[] splitText(String s, char c, int i) {
        // Colour codes are dropped from the pieces.
        return splitTextKeepTags(s, c, i, false);
    }

    // 按宽度和分隔符分割文字，flag 为真时保留颜色代码
    public static String[] splitTextKeepTags(String s, char c, int i,
                                             boolean flag) {
        // null input gives null rather than an empty array.
        if (s == null)
            return null;
        splitBuffer.removeAllElements(); // 拆分后的文本块存这里
        Font font = ClipRegion.font; // 当前字库
        StringBuffer stringbuffer = new StringBuffer(); // 每段文字都存在这里
        int j = 0; // 累计已处理的文本尺寸
        for (int k = 0; k < s.length(); k++) {
            char c1 = s.charAt(k);
            // A separator or newline ends a piece without being kept, and two in a row yield an
            // empty piece.
            if (c1 == c || c1 == '\n') // 遇到分隔符或换行
            {
                splitBuffer.addElement(stringbuffer.toString());
                stringbuffer.delete(0, stringbuffer.length());
                j = 0;
                continue;
            }
            // A '#' starts a seven-character colour code; it takes no width and is copied whole
            // only when flag is set.
            if (c1 == '#') { // 跳过颜色代码
                if (flag)
                    stringbuffer.append(s.substring(k, k + 7));
                k += 6;
            } else if (i > 0 && j + font.charWidth(c1) > i) {
                splitBuffer.addElement(stringbuffer.toString());
                stringbuffer.delete(0, stringbuffer.length());
                k--;
                j = 0;
            } else {
                j += font.charWidth(c1);
                stringbuffer.append(c1);
            }
        }

        // 处理最后剩余的文本块
        if (stringbuffer.length() > 0)
            splitBuffer.addElement(stringbuffer.toString());
        String[] pieces = new String[splitBuffer.size()];
        splitBuffer.copyInto(pieces);
        return pieces;
    }

    // 克隆short数组
    public static short[] cloneShortArray(short[] asid) {
        short[] asid1;
        if (asid == null)
            asid1 = new short[0];
        else {
            asid1 = new short[asid.length];
            arraycopy(asid, 0, asid1, 0, asid.length);
        }
        return asid1;
    }

    // 对short数组排序，可去重
    public static short[] sortShorts(short[] asid, boolean removeDuplicates) {
        // Sorts a copy, so asid keeps its order; null gives an empty array.
        short[] asid1;
        if (asid == null) {
            asid1 = new short[0];
        } else {
            asid1 = new short[asid.length];
            System.arraycopy(asid, 0, asid1, 0, asid.length);
            // 排序short类型数组
            for (int i = 0; i < asid1.length; i++) {
                // Exchange sort, O(n squared): after pass i, slot i holds the smallest remaining
                // value.
                for (int j = i + 1; j < asid1.length; j++)
                    if (asid1[i] > asid1[j]) {
                        short word0 = asid1[i];
                        asid1[i] = asid1[j];
                        asid1[j] = word0;
                    }
            }
            // 去除相同的元素
            if (removeDuplicates) {
                // Keeps the first of each value by checking against those already kept, then trims
                // to k entries, so {3, 1, 3, 2} becomes {1, 2, 3}.
                short[] asid2 = new short[asid.length];
                int k = 0;
                for (int l = 0; l < asid1.length; l++) {
                    boolean flag = true;
                    for (int i1 = 0; i1 < k; i1++) {
                        if (asid1[l] != asid2[i1])
                            continue;
                        flag = false;
                        break;
                    }

                    if (flag) {
                        asid2[k] = asid1[l];
                        k++;
                    }
                }

                asid1 = new short[k];
                System.arraycopy(asid2, 0, asid1, 0, k);
            }
        }
        return asid1;
    }

    // 合并两个short数组并排序去重
    public static short[] mergeShorts(short[] asid, short[] asid1) {
        // Neither input may be null; the result is a new sorted array without duplicates.
        short[] as;
        // 生成组合的数组
        as = new short[asid.length + asid1.length];
        System.arraycopy(asid, 0, as, 0, asid.length);
        System.arraycopy(asid1, 0, as, asid.length, asid1.length);
        // 排序合并的数组
        return sortShorts(as, true);
    }

    // 读取文件包，ai 为要读取的块索引，null 表示全部
    public static byte[][] loadPackBlocks(String s, int ai[]) {
        // Block k is the bytes from offset k to offset k + 1, so n offsets describe n - 1 blocks.
        System.out.println("读取文件包 " + s + " " + ai);
        byte abyte0[][] = null;
        DataInputStream datainputstream = null;
        try {
            datainputstream = new DataInputStream(MIDPHelper.d(s.getClass(), s));
            int i = datainputstream.readInt(); // 偏移表项数
            // The result has n slots, but wanted blocks fill it from slot 0 in file order: with ai
            // = {2, 5}, block 2 lands in slot 0 and block 5 in slot 1, and the later slots stay
            // null.
            abyte0 = new byte[i][];
            int[] ai1 = new int[i];
            for (int j = 0; j < i; j++)
                ai1[j] = datainputstream.readInt(); // 循环读取偏移量
            int blockCount = 0; // 对应abyte0中的索引
            for (int k = 0; k < i - 1; k++)
            {
                int j1 = ai1[k + 1] - ai1[k]; // 用相邻偏移之差算出块大小
                // ai null selects every block; unwanted blocks are skipped so the stream stays
                // aligned on the next block's first byte.
                if (ai == null || containsInt(k, ai))
                {
                    byte[] buf = new byte[j1];
                    datainputstream.readFully(buf);
                    abyte0[blockCount] = buf;
                    blockCount++;
                } else
                    datainputstream.skip(j1);
            }
        } catch (IOException ioexception) {
            // A read error opens the blocking error dialog, then the method returns whatever was
            // read so far, possibly null.
            showError("loadblock " + ioexception);
        } finally {
            try {
                // If the stream was never opened, this close fails and the failure is ignored.
                datainputstream.close();
            } catch (Exception _ex) {
            }
        }
        return abyte0;
    }

    // 判断是否为发行方版本
    public static boolean isPublisherBuild() {
        // Only the exact value TRUE after trimming counts; a missing property gives false.
        String value = GameMIDlet.instance.getAppProperty("X6GAME");
        if (value != null && value.trim().equals("TRUE"))
            return true;
        return false;
    }

    // 检测模拟器
    public static int detectEmulator() {
        try {
            // Class.forName either returns a class or throws, so each test means the named class
            // can be loaded; the names come from getConfigString.
            if (Class.forName(GameUtil.getConfigString(GameUtil.CLASS_ID_100)) != null)
                GameData.emulatorType = 1;
        } catch (Exception e) {
        }
        try {
            if (GameData.emulatorType == 0 && Class.forName(GameUtil.getConfigString(GameUtil.CLASS_ID_101)) != null)
                GameData.emulatorType = 2;
        } catch (Exception e) {
        }

        // The memory test runs only when neither class was found.
        if (GameData.emulatorType == 0)
            if ((Runtime.getRuntime().totalMemory() - 3146203) == 4853797)
                GameData.emulatorType = 3;

        // The second and third tests run only while emulatorType is still 0, so an earlier nonzero
        // value survives unless the first class loads.
        return GameData.emulatorType;
    }

    // 检测平台
    public static int detectPlatform() {
        try {
            // Checks run in a fixed order and the first class that loads decides the result: 1, 2
            // or 3, or 0 when none loads.
            if (Class.forName(getConfigString(TEXT_ID_102)) != null)
                return 1;
        } catch (ClassNotFoundException _ex) {

        }
        try {
            if (Class.forName(getConfigString(TEXT_ID_103)) != null)
                return 2;
        } catch (ClassNotFoundException _ex) {

        }
        try {
            if (Class.forName("y") != null)
                return 3;
        } catch (ClassNotFoundException _ex) {

        }
        return 0;
    }

    public static void arraycopy(Object obj, int i, Object obj1, int j, int k) {
        System.arraycopy(obj, i, obj1, j, k);
    }

    public static int randomInt(int i) {
        // The result lies in 0 to i inclusive, so randomInt(5) gives 0 to 5.
        return Math.abs(random.nextInt()) % (i + 1);
    }

    public static int lerpColor(int step, int total, int from, int to) {
        // Clamps step to 0 and total, then interpolates each of the four bytes separately with
        // integer division; from 0xFF000000 to 0xFFFFFFFF at step 1 of 4, every colour channel is
        // 255 / 4 = 63.
        if (step <= 0)
            return from;
        if (step >= total)
            return to;
        int a1 = from >> 24 & 0xff;
        int r1 = from >> 16 & 0xff;
        int g1 = from >> 8 & 0xff;
        int b1 = from & 0xff;
        int a2 = to >> 24 & 0xff;
        int r2 = to >> 16 & 0xff;
        int g2 = to >> 8 & 0xff;
        int b2 = to & 0xff;
        return (a1 + (a2 - a1) * step / total << 24) + (r1 + (r2 - r1) * step / total << 16) + (g1 + (g2 - g1) * step / total << 8) + (b1 + (b2 - b1) * step / total);
    }

    public static int randomElement(int ai[]) {
        // randomInt(length - 1) gives 0 to length - 1, so every index can be chosen; an empty
        // array fails.
        return ai[randomInt(ai.length - 1)];
    }

    public static int maxTextWidth(String[] strings) {
        // Uses measureText, so each string's width counts only up to its first '|'.
        int max = 0;
        for (int i = 0; i < strings.length; i++) {
            int l = measureText(strings[i]);
            if (l > max)
                max = l;
        }
        return max;
    }

    // 查找指定类型的PNG块，返回块数据的起始位置，并记录块长度
    public int findChunkInstance(byte[] bytes, int p2) {
        // Starts at byte 33, just past the 8-byte PNG signature and the 25-byte header chunk, and
        // hops by length + 12 (length, type and CRC fields). Returns the data offset of the first
        // chunk whose type equals p2 and records its length in pixelDataLength; 0 means not found.
        for (int i = 33; i < bytes.length; i = (int) (i + packBytes4(bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]) + 12L)) {
            if (packBytes4(bytes[i + 4], bytes[i + 5], bytes[i + 6], bytes[i + 7]) == p2) {
                pixelDataLength = (int) packBytes4(bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]);
                return i + 8;
            }
        }
        return 0;
    }

    // 按指定的类型读图片
    public static Image loadImageByType(int type, String path)
            throws IOException {
        // Types 2 to 4 move palette colours 1/3, 2/3 and all the way to white, and 5 to 7 do the
        // same toward black; 1 is grey, 8 inverted, 9 uses mode 12. Any other type gives null.
        switch (type) {
            case 0:
                return loadImageFile(path);
            case 1:
                return createShadedImage(path, 4, 0, 0, 0);
            case 2:
                return createShadedImage(path, 1, 1, 3, 0xffffff);
            case 3:
                return createShadedImage(path, 1, 2, 3, 0xffffff);
            case 4:
                return createShadedImage(path, 1, 3, 3, 0xffffff);
            case 5:
                return createShadedImage(path, 1, 1, 3, 0);
            case 6:
                return createShadedImage(path, 1, 2, 3, 0);
            case 7:
                return createShadedImage(path, 1, 3, 3, 0);
            case 8:
                return createShadedImage(path, 3, 0, 0, 0);
            case 9:
                return createShadedImage(path, 12, 0, 0, 0);
        }
        return null;
    }

    public static int[] gradientOf(int i, int j, int k) {
        // Non-symmetric cached gradient; the arguments are length, from colour, to colour.
        return GameUtil.cachedGradient(i, j, k, false);
    }

    // 两段渐变：前 splitAt 项从 from 到 middle，其余从 middle 到 to
    public static int[] combinedGradient(int length, int splitAt, int from, int middle, int to) {
        // The key joins all five numbers. The first splitAt entries ramp from from toward middle
        // and the rest from middle toward to, each part stopping one step short of its end colour;
        // splitAt must lie between 0 and length.
        String key = new StringBuffer().append(from).append(middle).append(to).append(length).append(splitAt).toString();
        int[] result;
        if (intArrayCache.containsKey(key))
            result = (int[]) intArrayCache.get(key);
        else {
            result = new int[length];
            int[] first = buildGradientArray(splitAt, from, middle);
            arraycopy(first, 0, result, 0, first.length);
            int[] second = buildGradientArray(length - splitAt, middle, to);
            arraycopy(second, 0, result, splitAt, second.length);
            intArrayCache.put(key, result);
        }
        return result;
    }

    // 数组中是否含有该值
    public static boolean containsInt(int i, int[] ai) {
        return GameUtil.indexOfInt(i, ai) >= 0;
    }

    // 数组中是否含有该值 short
    public static boolean containsShort(int i, short[] ai) {
        return GameUtil.indexOfShort(i, ai) >= 0;
    }

    // 清空数组
    public static void clearArray(Object[] array) {
        // null is allowed and does nothing.
        if (array != null) {
            for (int i = 0; i < array.length; i++)
                array[i] = null;
        }
    }

    // 以字符串分割字符串
    public static String[] splitByDelimiter(String str1, String delimiter, int maxCount) {
        // Returns null when the string is shorter than the delimiter.
        if (str1.length() < delimiter.length()) {
            System.out.println("以字符串分割字符串,长度不对，快检查~~~~~~~~~~~");
            return null;
        }

        // ---------- 先统计出分隔符出现的位置 ----------
        int delimiterLength = delimiter.length();
        Vector v = new Vector();
        int count = 0;
        // Each match's start is recorded and i jumps to the match's last character, so matches do
        // not overlap; with maxCount above 0, the search stops after maxCount matches.
        for (int i = 0; i <= str1.length() - delimiterLength; i++) {
            int index = str1.substring(i).indexOf(delimiter);
            if (index >= 0) {
                if (maxCount > 0 && count >= maxCount)
                    break;
                count++;
                i = i + index + delimiterLength - 1;
                v.addElement(String.valueOf(i - delimiterLength + 1));
            }
        }
        int lastIndex = 0;

        // ---------- 根据分隔符位置截取各段 ----------
        String[] str = new String[maxCount > 0 ? maxCount : count];
        // Piece n runs from the end of the previous delimiter to the start of delimiter n, so
        // a,b,c split on ',' gives {a, b}; when maxCount exceeds the match count, the extra slots
        // stay null.
        for (int i = 0; i < count; i++) {
            int pos = Integer.parseInt(String.valueOf(v.elementAt(i)));
            str[i] = str1.substring(lastIndex, pos);
            lastIndex = pos + delimiterLength;
        }
        return str;
    }

    // 按字符个数拆分字符串
    public static String[] splitByWidth(String str, char sepChar, int width) {
        // Splits like splitTextKeepTags but by character count instead of pixel width, with no
        // colour-code handling; width 3 turns abcdefg into abc, def, g.
        splitBuffer.removeAllElements();
        StringBuffer sb = new StringBuffer();
        int totalWidth = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == sepChar || c == '\n') {
                splitBuffer.addElement(sb.toString());
                sb.delete(0, sb.length());
                totalWidth = 0;
                continue;
            }
            if (width > 0 && totalWidth >= width) {
                splitBuffer.addElement(sb.toString());
                sb.delete(0, sb.length());
                i--;
                totalWidth = 0;
            } else {
                totalWidth++;
                sb.append(c);
            }
        }
        if (sb.length() > 0)
            splitBuffer.addElement(sb.toString());
        String[] aString1 = new String[splitBuffer.size()];
        splitBuffer.copyInto(aString1);
        return aString1;
    }

    private static Image loadImageCachedBytes(String path, int type, byte[] bytes) {
        // The key is the path plus the last four bytes of bytes read as a big-endian number, so
        // bytes needs at least four entries.
        int i = bytes.length;
        long l = packBytes4(bytes[i - 4], bytes[i - 3], bytes[i - 2], bytes[i - 1]);
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(path);
        stringbuffer.append(l);
        String s = stringbuffer.toString();
        Image image;
        if (activeCache.containsKey(s)) {
            image = (Image) activeCache.get(s);
        } else {
            image = null;
            try {
                image = loadImageBytesAt(path, type, bytes);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            activeCache.put(s, image);
        }
        return image;
    }

    /**
     * The key is built from the mode, value and both colour arrays. A mode of zero or above runs
     * applyPixelEffect with divisor 10 and value also as the target colour; a negative mode remaps
     * colours instead.
     */
    private static Image loadImageCachedRemap(String s, int i, int j, int ai[],
                                               int ai1[]) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(i);
        stringbuffer.append(j);
        for (int k = 0; k < ai.length; k++) {
            stringbuffer.append(ai[k]);
        }

        for (int l = 0; l < ai1.length; l++) {
            stringbuffer.append(ai1[l]);
        }

        String s1 = stringbuffer.toString();
        Image image;
        if (activeCache.containsKey(s1)) {
            image = (Image) activeCache.get(s1);
        } else {
            image = null;
            try {
                if (i >= 0)
                    image = createShadedImage(s, i, j, 10, j);
                else
                    image = loadImageRemapped(s, ai, ai1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            activeCache.put(s1, image);
        }
        return image;
    }

    // 创建带透明度的纯色图，存入二级缓存
    public static Image getAlphaImage(int color, int width, int height) {
        // Switches to level two before the lookup and leaves it selected.
        setCacheType(2);
        return createSolidImageAlpha(color, width, height);
    }

    public static Image loadTypedImage(String path, int type) {
        setCacheType(1);
        return loadCachedByKey(path, type);
    }

    public static void playSound(int id, boolean loop) {
        // Uses the stored soundLevel.
        playSound(id, loop, soundLevel);
    }

    // 从缓存中移除重染色图片
    public static void clearRemapCacheEntry(String s, int i, int j, int ai[], int ai1[]) {
        // Builds the same key as loadImageCachedRemap, so both must change together or this entry
        // would no longer be found.
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(i);
        stringbuffer.append(j);
        for (int k = 0; k < ai.length; k++) {
            stringbuffer.append(ai[k]);
        }
        for (int l = 0; l < ai1.length; l++) {
            stringbuffer.append(ai1[l]);
        }
        clearCache(stringbuffer.toString());
    }

    // 从缓存中移除按字节替换生成的图片
    public static void clearBytesCacheEntry(String path, int type, byte[] bytes) {
        // The key matches loadImageCachedBytes; type is not part of it.
        int i = bytes.length;
        clearCache(new StringBuffer().append(path)
                .append(packBytes4(bytes[i - 4], bytes[i - 3], bytes[i - 2], bytes[i - 1])).toString());
    }

    public static int clampFromZero(int value, int max) {
        return clampValue(value, 0, max);
    }

    // 计算crc32
    private static long computeCrc(byte[] bytes, int offset, int length) {
        // Standard CRC-32: start at all ones, feed each byte through the table, invert at the end.
        // The table is rebuilt on every call.
        long[] table = buildCrcTable();
        long crc = 0xffffffffL;
        for (int i = offset; i < offset + length; i++) {
            crc = crc >> 8 ^ table[(int) ((bytes[i] ^ crc) & 0xffL)];
        }
        return crc ^ 0xffffffffL;
    }

    private static Image createSolidImageAlpha(int color, int width, int height) {
        Image image = null;
        if (ClipRegion.alphaSupported) {
            // Without alpha support the method returns null and caches nothing.
            String key = new StringBuffer().append("alpha").append(color).append(width).append(height).toString();
            if (activeCache.containsKey(key)) {
                image = (Image) activeCache.get(key);
            } else {
                try {
                    image = createSolidImage(color, width, height);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                activeCache.put(key, image);
            }
        }
        return image;
    }

    public static Image loadTypedImageCacheTwo(String path, int type) {
        setCacheType(2);
        return loadCachedByKey(path, type);
    }

    // 读取图片文件，并用 bytes 覆盖从 offset 开始的数据
    public static Image loadImageBytesAt(String path, int offset, byte[] bytes) throws IOException {
        // bytes replaces the file's contents from offset onward without changing its length, so
        // offset + bytes.length must fit inside the file.
        byte[] data = readFileBytes(path);
        for (int i = 0; i < bytes.length; i++) {
            data[i + offset] = bytes[i];
        }
        return Image.createImage(data, 0, data.length);
    }

    // 按编号取配置文字
    public static String getConfigString(byte id) {
        // Unlisted ids give ERROR; ids 5, 10 and 20 read application properties and give null when
        // the property is missing.
        String s = "ERROR";
        switch (id) {
            case 0:
                s = "【操作说明】||方向键（上、下、左、右）：控制菜单指令或角色移动||方向键（中）：确定/对话/开启宝箱||点击屏幕左上角或A键：剧情提示|点击屏幕右上角或B键：开启/关闭幻兽飞行|点击屏幕左下角：调出系统菜单/确定操作|点击屏幕右下角：调出属性菜单/取消操作";
                break;
            case 1:
                s = "《古剑奇缘》|版本：1.0.0|Acme工作室|客服电话: |000-00000000-000|客服邮箱：|support@acme.example";
                break;
            case 3:
                s = "Nokia";
                break;
            case 4:
                s = "Nokia/N5800,Nokia/N73,Nokia/E62,Motorola/E6";
                break;
            case 5:
                s = GameMIDlet.instance.getAppProperty("Channel-ID");
                break;
            case 6:
                s = "（此处购买将开启所有剧情）。需支付信息费4元，需发送2条短信，2元/条（不含通信费）";
                break;
            case 7:
                s = "需花费8000银。";
                break;
            case 10:
                s = GameMIDlet.instance.getAppProperty("MIDlet-Version");
                break;
            case 20:
                s = GameMIDlet.instance.getAppProperty("GameCenterUrl");
                break;
            case 21:
                s = "http://wap.acme.example";
                break;
            case 22:
                s = "http://portal-one.example/game/provider";
                break;
            case 23:
                s = "http://portal-two.example/com.php";
                break;
            case 24:
                s = "http://portal-three.example/list.asp";
                break;
            case 25:
                s = "http://portal-four.example/";
                break;
            case 26:
                s = "http://portal-five.example/wml/index";
                break;
            case 27:
                s = "http://portal-six.example/game/idx.do";
                break;
            case 28:
                s = "http://portal-seven.example/cp/";
                break;
            case 100:
                // The strings for ids 100 to 103 are built from byte values with the platform
                // default charset; detectEmulator and detectPlatform use them as class names.
                s = new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101,
                        116});
                break;
            case 101:
                s = new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111,
                        114});
                break;
            case 102:
                s = new String(new byte[]{88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110});
                break;
            case 103:
                s = new String(new byte[]{88, 77, 101, 115, 115, 97, 103, 101});
                break;
            default:
                break;
        }
        return s;
    }

    // 返回两数之间（含）的随机数
    public static int randomRange(int i, int j) {
        // Arguments may come in either order: after the swap i is the larger, so randomRange(3, 0)
        // and randomRange(0, 3) both give 0 to 3.
        if (j >= i) {
            int k = j;
            j = i;
            i = k;
        }
        return Math.abs(random.nextInt()) % (i - j + 1) + j;
    }

    // 创建一个纯色图，颜色的高8位作为透明度
    public static Image createSolidImage(int color, int width, int height) {
        // Fills an opaque mutable image with the RGB part, then applyBrightness adds the top byte
        // of color to every pixel; without alpha support the result is null.
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xffffff & color);
        graphics.fillRect(0, 0, width, height);
        return applyBrightness(~0xffffff & color, image);
    }

    private static Image loadCachedByKey(String s, int i) {
        // The key is the path followed by the type, so /a.png with type 2 gives /a.png2.
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(s);
        stringbuffer.append(i);
        String s1 = stringbuffer.toString();
        Image image;
        if (activeCache.containsKey(s1)) {
            image = (Image) activeCache.get(s1);
        } else {
            image = null;
            try {
                image = loadImageByType(i, s);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            activeCache.put(s1, image);
        }
        return image;
    }

    public static void clearCacheEntry(String s, int i) {
        // Same key form as loadCachedByKey.
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(s);
        stringbuffer.append(i);
        clearCache(stringbuffer.toString());
    }

    public static boolean inRangeInclusive(int i, int j, int k) {
        // Bounds may come in either order, and both ends count as inside.
        if (j > k) {
            int l = j;
            j = k;
            k = l;
        }
        return i >= j && i <= k;
    }

    // 计算文字按宽度折行后的行数
    public static int countLines(String s, int width) {
        // Counts lines as they would be drawn. '|' starts a new line only after some text, colour
        // codes and '@' take no width, and a character that would pass width wraps and is measured
        // again on the new line.
        Font font = ClipRegion.font;
        int lineCount = 1;
        int curr = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '|') {
                if (curr > 0) {
                    lineCount++;
                    curr = 0;
                }
            } else if (c == '#') {
                i += 6;
            } else if (c == '@')
                ;
            else if (curr > 0 && curr + font.charWidth(c) > width) {
                lineCount++;
                i--;
                curr = 0;
            } else {
                curr += font.charWidth(c);
            }
        }
        // A trailing '|' lowers the count by one; s must not be empty, because its last character
        // is read.
        char lastChar = s.charAt(s.length() - 1);
        if (lastChar == '|')
            lineCount--;
        return lineCount;
    }

    public static int clampValue(int value, int min, int max) {
        // Bounds may be reversed, so clampValue(300, 255, 0) gives 255.
        int min2 = min;
        int max2 = max;
        if (min > max) {
            min2 = max;
            max2 = min;
        }
        if (value > max2)
            value = max2;
        else if (value < min2)
            value = min2;
        return value;
    }

    // 显示错误
    public static void showError(String msg) {
        GameUtil.showErrorDialog(msg, null);
    }

    public static String[] splitTextWidth(String str, int width) {
        // Splits on '|' and newlines; width is in pixels of the current font.
        return splitText(str, '|', width);
    }

    // 超出范围时回绕到另一端
    public static int wrapValue(int value, int min, int max) {
        // A value outside the range moves by one range width, once: wrapValue(8, 0, 6) gives 8 - 7
        // = 1, and wrapValue(-1, 0, 6) gives 6.
        int min2 = min;
        int max2 = max;
        if (min > max) {
            min2 = max;
            max2 = min;
        }
        if (value > max2)
            value -= max2 - min2 + 1;
        else if (value < min2)
            value += max2 - min2 + 1;
        return value;
    }

    public static Image loadImageFromPath(String s) {
        setCacheType(1);
        return loadCachedImage(s);
    }

    public static byte[] loadBytesAt(String s, int i) {
        // With a single requested block, the block always sits in slot 0 of loadPackBlocks'
        // result.
        return loadPackBlocks(s, new int[]{i})[0];
    }

    public static int[] splitIntoParts(int sum, int parts, int percent) {
        // percent of sum is spread as random extra over the first parts - 1 pieces, and the last
        // piece takes the rest. With sum 100, parts 4 and percent 20: base 20 plus up to 5 each,
        // so three pieces of 20 to 25 and a last of 25 to 40.
        int[] pieces = new int[parts];
        int fixedSum = sum * percent / 100;
        int base = (sum - fixedSum) / parts;
        int deviation = fixedSum / parts;
        int s = 0;
        for (int j = 0; j < parts - 1; j++) {
            pieces[j] = base + randomRange(deviation, 0);
            s += pieces[j];
        }

        pieces[parts - 1] = sum - s;
        return pieces;
    }

    public static Image loadImageCacheTwo(String s) {
        setCacheType(2);
        return loadCachedImage(s);
    }

    public static Image loadImageFile(String s) {
        // A missing file opens the blocking error dialog with the path, then null is returned.
        Image image = null;
        try {
            image = Image.createImage(s);

            if (image != null)
                return image;
        } catch (IOException ioexception) {
            showErrorDialog((new StringBuffer()).append("CreatImage error!").append("|path = ").append(s).toString(), ioexception);
        }
        return null;
    }

    // 反转色彩
    public static int invertColor(int value) {
        // Alpha is forced to 255 and each colour channel becomes 255 minus itself, so 0x00102030
        // gives 0xFFEFDFCF.
        return packArgb(255, 255 - (value >> 16 & 255), 255 - (value >> 8 & 255), 255 - (value & 255));

    }

    private static Image loadCachedImage(String s) {
        Image image;
        // Keyed by the path alone.
        if (activeCache.containsKey(s)) {
            image = (Image) activeCache.get(s);
        } else {
            image = GameUtil.loadImageFile(s);
            activeCache.put(s, image);
        }
        return image;
    }

    public static void clearCache(String str) {
        // Always works on the level-one table, then restores the level that was active, so the
        // caller's cache choice is kept; level-two entries cannot be removed this way.
        if (null == str)
            return;
        setCacheType(1);
        activeCache.remove(str);
        restorePreviousCache();
        System.gc(); // 呼叫垃圾收集
    }

    public static void setCacheType(int cacheType) {
        // Values other than 1 and 2 are recorded but leave activeCache where it was.
        previousCacheType = currentCacheType;
        currentCacheType = cacheType;
        switch (currentCacheType) {
            case 1:
                activeCache = cacheLevelOne;
                break;

            case 2:
                activeCache = cacheLevelTwo;
                break;
        }
    }

    public static void noOp(int i) {
    }

    public static byte[] readFileBytes(String s) {
        // Reads one byte at a time until end of stream; an IOException is printed and null is
        // returned.
        byte abyte0[] = null;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

            InputStream inputstream = MIDPHelper.d(s.getClass(), s);
            for (int k = inputstream.read(); k > -1; k = inputstream.read())
                bytearrayoutputstream.write(k);

            abyte0 = bytearrayoutputstream.toByteArray();

            inputstream.close();
            bytearrayoutputstream.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return abyte0;
    }

    // 正弦查表，表中每项间隔5度，72项为一周
    public static int sinLookup(int i) {
        // The angle is in steps of five degrees, 72 per turn, counting up from zero, and results
        // are scaled so 256 means 1. sinLookup(20), 100 degrees, reads SIN_TABLE[16] = 252.
        int j = i % (360 / 5);
        // 第一象限
        if (j <= 90 / 5) // 18
            return SIN_TABLE[j];
        // 第二象限
        if (j <= 180 / 5) // 36
            return SIN_TABLE[180 / 5 - j];
        // 第三象限
        if (j <= 270 / 5) // 54
            return -SIN_TABLE[j - 180 / 5];
            // 第四象限
        else
            return -SIN_TABLE[360 / 5 - j];
    }

    public static int measureText(String s) {
        // Stops at the first '|', so only the first line is measured; colour codes and '@' add no
        // width.
        Font curFont = ClipRegion.font;
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '|')
                break;
            if (c == '#')
                i += 6;
            else if (c == '@')
                ;
            else
                sum += curFont.charWidth(c);
        }
        return sum;
    }

    // 偏移90度后查表
    public static int sinLookupOffset(int i) {
        // Adding 18 steps shifts the angle by 90 degrees and gives the cosine, so
        // sinLookupOffset(0) returns 256.
        return sinLookup(18 + i);
    }

    public static String[] splitBar(String str) {
        // Width 0 turns wrapping off, so this splits only on '|' and newlines.
        return splitTextWidth(str, 0);
    }

    private static int findChunkOffset(byte[] bytes) {
        // Same chunk walk as findChunkInstance, fixed to the palette chunk type; it returns the
        // data offset and sets pixelDataLength, or returns 0 with pixelDataLength unchanged.
        int i = 33;
        long l = 0xffffffffL;
        for (int i2 = i; i2 < bytes.length; i2 = (int) (i2 + packBytes4(bytes[i2], bytes[i2 + 1], bytes[i2 + 2], bytes[i2 + 3]) + 12L)) {
            l = packBytes4(bytes[i2 + 4], bytes[i2 + 5], bytes[i2 + 6], bytes[i2 + 7]);
            // 0x504C5445 即 PLTE 调色板块
            if (l == 1347179589L) {
                int i1 = (int) packBytes4(bytes[i2], bytes[i2 + 1], bytes[i2 + 2], bytes[i2 + 3]);
                pixelDataLength = i1;
                return i2 + 8;
            }
        }
        return 0;
    }

    public static DataInputStream openDataInput(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public static void sleepAndGc(int millis) {
        try {
            // Collects garbage before the pause; an interrupt just ends the sleep early.
            System.gc();
            // 线程睡眠多长时间
            Thread.sleep(millis);
        } catch (InterruptedException e) {

        }
    }

    // 设置开启时振动
    public static void vibrate(int millis) {
        // Vibrates only when game setting 1 is nonzero.
        if (GameMenu.getSetting(1) != 0) {
            Display.getDisplay(GameMIDlet.instance).vibrate(millis);
        }
    }

    // 循环播放编号0到2的音乐
    public static void playMusic(int mode) {
        // Unknown modes do nothing.
        switch (mode) {
            case MUSIC_TITLE:
                playSound(0, true);
                break;
            case MUSIC_MAP:
                playSound(1, true);
                break;
            case MUSIC_BATTLE:
                playSound(2, true);
                break;
        }
    }

    public static void setVolume(int level) {
        // Stores the level first, so it also applies to a player created later.
        soundLevel = level;
        if (player != null) {
            VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");

            if (volumecontrol != null)
                volumecontrol.setLevel(level);
        }
    }

    /**
     * Uses the same pack layout as loadPackBlocks, read from SOUND_PACK_PATH. Blocks before id
     * are skipped and block id becomes a MIDI player. realize and prefetch are done here so that
     * start has less to do. Errors are ignored, and player keeps its earlier value.
     */
    private static void loadSoundTrack(int id) {
        DataInputStream datainputstream = null;
        try {
            datainputstream = new DataInputStream(MIDPHelper.d(SOUND_PACK_PATH.getClass(), SOUND_PACK_PATH));
            int soundSize = datainputstream.readInt();
            int offset[] = new int[soundSize];
            for (int i = 0; i < soundSize; i++)
                offset[i] = datainputstream.readInt();

            for (int i = 0; i < soundSize - 1; i++) {
                int j = offset[i + 1] - offset[i];
                if (i < id) {
                    datainputstream.skip(j);
                    continue;
                }
                byte abyte0[] = new byte[j];
                datainputstream.readFully(abyte0);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                player = Manager.createPlayer(bytearrayinputstream, "audio/midi");
                bytearrayinputstream.close();
                player.realize();
                player.prefetch();
                break;
            }

        } catch (Exception _ex) {
        } finally {
            try {
                // This also covers a stream that never opened.
                datainputstream.close();
            } catch (Exception _ex) {
            }
        }
    }

    public static void showAchievement(int id) {
        // Ids 0 and 1 open a dialog on the current map; other ids show nothing.
        StageScene scene = GameData.currentMap;
        if (GameData.achievementCounts[id] < 1) {
        }
        switch (id) {
            case 0:
                scene.showDialog(-1, -1, "失忆铁匠", "Acme的秘密，一般人我不告诉他。");
                break;

            case 1:
                scene.showDialog(-1, -1, "跳崖队长", "跳崖是个轻松获得神功的好方式。");
                break;
        }
    }

    public static boolean enableFeature(int featureIndex) {
        // Joins fixed parts with ':::' and passes the result with a fixed key to
        // LicenseCheck.check; an index outside 1 to 7 leaves both parts empty. A true result shows
        // a success message and is returned.
        String vSignature = "";
        String vType = "";
        switch (featureIndex) {
            case 1:
                vType = "000";
                vSignature = "false";
                break;
            case 2:
                vType = "001";
                vSignature = "true";
                break;
            case 3:
                vType = "002";
                vSignature = "false";
                break;
            case 4:
                vType = "003";
                vSignature = "true";
                break;
            case 5:
                vType = "004";
                vSignature = "true";
                break;
            case 6:
                vType = "005";
                vSignature = "true";
                break;
            case 7:
                vType = "006";
                vSignature = "false";
                break;
        }

        boolean flag = LicenseCheck.check("true" + ":::" + vSignature + ":::" + vType, "123456789");
        if (flag) {
            GameMenu.showMessageDefault("功能开启成功！");
        }
        return flag;
    }

    public static boolean purchaseFeature(int featureIndex) {
        // Shows a confirm prompt. Only when GameMenu.showCenteredText returns true is this index's
        // code, with ',1' appended, checked through LicenseCheck.check; success also shows a
        // message.
        String vType = "";
        String prompt = "";
        switch (featureIndex) {
            case 1:
                vType = "PAYCODE_PLACEHOLDER_01";
                prompt = "购买双倍经验。附赠妙手空空，附赠3000金钱。当前为1倍经验。只需支付10元，请您确认是否购买？";
                break;
            case 2:
                vType = "PAYCODE_PLACEHOLDER_02";
                prompt = "购买仙缘礼包，获50个仙缘，3000金钱。只需支付5元，请您确认是否购买？";
                break;
            case 3:
                vType = "PAYCODE_PLACEHOLDER_03";
                prompt = "购买幻兽飞行，无视一切障碍物。附赠1000金钱。只需支付10元，请您确认是否购买？";
                break;
            case 4:
                vType = "PAYCODE_PLACEHOLDER_04";
                prompt = "购买连升三级。附赠3000金钱。只需支付4元，请您确认是否购买？";
                break;
            case 5:
                vType = "PAYCODE_PLACEHOLDER_05";
                prompt = "购买“杀”侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。只需支付2元，请您确认是否购买？";
                break;
            case 6:
                vType = "PAYCODE_PLACEHOLDER_06";
                prompt = "购买原地复活，体气全满，附赠1000金钱。只需支付3元，请您确认是否购买？";
                break;
            case 7:
                vType = "PAYCODE_PLACEHOLDER_07";
                prompt = "购买激活正版，决心获得力量，逆天改命，成为霸主傲视苍生？只需支付4元，请您确认是否购买？";
                break;
        }
        boolean flag = false;
        if (GameMenu.showCenteredText(prompt, true, true) == true) {
            String vKeyContext = vType + "," + "1";
            flag = LicenseCheck.check(vKeyContext, "123456789");
        }
        if (flag) {
            GameMenu.showMessageDefault("功能开启成功！");
        }
        return flag;
    }
}
