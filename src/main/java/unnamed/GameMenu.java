/*
 * Runs the game's modal screens: title, pause and party menus, settings, shops, bag, equipment,
 * skills, quests, dialogs, confirmation boxes, and the intro and credits sequences. Nearly every
 * interactive method blocks in its own loop. Each pass calls ClipRegion.beginInput, tests keys,
 * calls ClipRegion.endInput, draws through GameUi or gameCore and ends the frame with
 * flushAndWait, returning only when the player confirms or backs out. Screens nest by calling one
 * another, for example runPartyMenu opens runBagScreen, which opens chooseItemAction, which can
 * open tradeItem. Shared static state links the calls: initAll and initSettings must fill
 * menuActions, pageActions and settingValues before the menus read them, addSceneArmy feeds
 * loadSceneMonsters and showMonsters, and the trace vectors feed saveTraceFile.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import me.gall.verdandi.APIBridge;
import me.gall.verdandi.APINotAvailableException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class GameMenu
{
  private static final int CANCEL = 3;
  public static final int MODE_NEW = 0;
  public static final int MODE_LOAD = 1;
  private static final short KEY_SOFT_LEFT = 0;
  private static final short KEY_SOFT_RIGHT = 1;
  private static final short KEY_UP = 2;
  private static final short KEY_DOWN = 3;
  private static final short KEY_FIRE = 4;
  public static final byte ITEM_GOLD = 0;
  public static final byte ITEM_FAIRY = 1;
  public static final byte ITEM_DOUBLE_EXP = 2;
  public static final byte ITEM_LEVEL_UP = 3;
  public static final byte ITEM_WEAPON = 4;
  public static final byte ITEM_FLY = 5;
  public static final byte ITEM_SKILL = 6;
  public static final int TYPE_WEAPON = 4;
  public static final int TYPE_ARMOR = 5;
  public static final int TYPE_ACCESSORY = 6;
  public static final int TYPE_BOOK = 7;
  public static final int TYPE_PILL = 8;
  public static final int TYPE_GEM = 9;
  public static final int TYPE_MATERIAL = 10;
  public static final int TYPE_OTHER = 11;
  public static final byte SKILL_FLY = 6;
  public static final byte STAT_ATK = 0;
  public static final byte STAT_MAG = 1;
  public static final byte STAT_STR = 2;
  public static final byte STAT_QI = 3;
  public static final byte STAT_SPIRIT = 4;
  public static final byte STAT_DEF = 5;
  private static final int TRAINING_SCENE = 44;
  private static final int TRAINING_X = 167;
  private static final int TRAINING_Y = 232;
  public static final int LEVEL_MAX_BASE = 5;
  public static final byte ITEM_SPECIAL = 7;
  public static final int OPTION_SOUND = 0;
  public static final int OPTION_VIBRATE = 1;
  public static final byte DLG_NORMAL = 0;
  public static final byte DLG_SCROLL = 1;
  public static final int SORT_NAME = 0;
  public static final int SORT_LEVEL = 1;
  public static final int SORT_ATK = 2;
  public static final int SORT_DEF = 3;
  public static final int VIEW_ROLE = 5;
  public static final int VIEW_BAG = 6;
  public static final int VIEW_SKILL = 7;
  public static final int VIEW_MAP = 8;
  public static final int VIEW_SYS = 9;
  public static final int VIEW_HELP = 10;
  public static final String OPTION_NAMES = "修改变量|添加物品|添加装备|添加技能|修改等级|修改经验|修改金钱|忽略明怪|切换关卡";
  public static final int NO_SELECTION = -1;
  /**
   * Rows of four shorts written by randomizeCell: an x inside the map width, a y between
   * -mapHeight and 0, a value from GameUtil.randomInt(4) and a value from GameUtil.randomRange(-1,
   * 1).
   */
  private static short[][] cellGrid;
  /**
   * One Vector per game variable, created lazily by traceVar with GameData.getVarCount() entries.
   * Each Vector collects every value written to that variable, in order, and saveTraceFile prints
   * one row per variable.
   */
  private static Vector[] varTrace;
  /**
   * Indexed by setting id, which is also the row of settingTable. initSettings gives it eight
   * entries, openSettings edits ids 0 to 3, and applySetting is the only method here that writes
   * into it.
   */
  public static int[] settingValues;
  /**
   * Maps each title-menu row to an action code for runMenuAction; stays null until initMenuActions
   * or initAll runs, and runTitleMenu wraps its selection over this length.
   */
  public static byte[] menuActions;
  /**
   * Maps each pause-menu row to a handleMenuChoice code. Filled by initPageActions; codes 0, 4, 6
   * and 10 are not in the list, so those cases of handleMenuChoice are never reached from
   * runPauseMenu.
   */
  public static byte[] pageActions;
  public static final int DEFAULT_FLAG = 0;
  /**
   * The single shared ClipRegion. screenGraphics is taken from it once at class load, and every
   * screen draws through that same Graphics.
   */
  private static ClipRegion gameCore = ClipRegion.instance;
  public static Graphics screenGraphics = gameCore.getGraphics();
  private static short cellWidth = 20;
  private static short cellOffsetX = 0;
  private static short cellOffsetY = 0;
  private static short mapWidth = 360;
  private static short mapHeight = 360;
  private static final byte[][] attrTable = { { 20, 10, 10, 10 }, { 30, 20, 10, 10 }, { 20, 30, 20, 10 }, { 0, 30, 20, 10 }, { 40, 20, 20, 20 }, { 30, 0, 30, 20 } };
  /**
   * One row per setting id: the title, the option labels joined by bars, and the description. The
   * number of labels sets the wrap range in openSettings, so the volume row has 11 values (0 to
   * 10) and the other three rows have two.
   */
  private static final String[][] settingTable = {
    new String[] { "游戏音量", "0|1|2|3|4|5|6|7|8|9|10", "设置游戏的音量大小" },
    new String[] { "手机振动", "X|V", "是否允许使用手机振动效果" },
    new String[] { "对话显示", "普通|滚动", "对话显示的方式,普通方式速度较快" },
    new String[] { "半透明色", "X|V", "是否允许使用半透明色,如果游戏无法正常进行,请关闭此项" } };
  public static final String[] mainMenuItems = {
    "新的游戏", "继续游戏", "游戏关于", "游戏帮助", "游戏设置", "退出游戏", "ＱＱ游戏中心", "Ｘ６俱乐部", "更多游戏", "精彩游戏", "ＱＱ社区", "积分榜单" };
  /**
   * Read from the application property once, when the class is loaded, so GameMIDlet.instance must
   * already exist by then.
   */
  public static String channelId = GameMIDlet.instance.getAppProperty("Channel-ID");
  public static boolean channelFlag = false;
  public static final String[] pauseMenuItems = {
    "购买金钱", "购买仙缘", "双倍经验", "连升三级", "购买妙手", "幻兽飞行", "继续游戏", "保存记录", "读取记录", "游戏设置", "QQ积分上传", "返回主菜单" };
  public static boolean musicOn = true;
  public static boolean inTrainingMode = false;
  /**
   * The scene, position and facing saved by runTrainingToggle when the player enters the training
   * scene, and restored from these fields when training ends.
   */
  private static int savedLevel = 0;
  private static int savedX = 0;
  private static int savedY = 0;
  private static int savedDir = 0;
  private static int trainingDir = 0;
  static int sceneIndex = 0;
  /**
   * varCount is the number of army ids in sceneIds; addSceneArmy grows both, and resetScene clears
   * them together with the two drop lists.
   */
  private static int varCount = 0;
  private static short[] sceneIds = null;
  /**
   * Drop lists for the current scene, built by loadSceneMonsters: enemiesA holds equipment and
   * enemiesB holds items. Both start empty, not null, so showMonsters can run before any scene is
   * loaded.
   */
  private static ItemData[] enemiesA = new ItemData[0];
  private static ItemData[] enemiesB = new ItemData[0];
  /**
   * Background pictures that runCredits and drawScrollingBg cycle through by index; showCgPage
   * builds its own path from the page index instead.
   */
  private static final String[] bgImages = { "/cg1.png", "/cg2.png", "/cg3.png", "/cg4.png", "/cg5.png" };
  private static final String[] introTexts = { "神州浩土，广瀚无边。唯中原大地，丰美肥沃。自古为正邪相争之地。" };
  /**
   * Scene ids from traceScene and dialog lines from traceDialog, kept in call order and written
   * out by saveTraceFile.
   */
  private static Vector sceneTrace = new Vector();
  private static Vector dialogTrace = new Vector();

  /**
   * Turns the decimal text of value into number-font glyph indexes: 42 becomes "42", then glyphs 5
   * and 3; a negative value also gets the minus glyph 13.
   */
  public static byte[] encodeInt(int value)
  {
    return encodeString(String.valueOf(value));
  }

  /**
   * Draws one frame of the loading bar and flushes it, then sleeps 50 ms directly, without the
   * frame wait that flushAndWait adds.
   */
  public static void drawFrame(int progress)
  {
    GameUi.drawLoading(screenGraphics, progress);
    gameCore.flush();
    GameData.sleep(50L);
  }

  /**
   * Ids of zero or less mean no portrait. Otherwise the id is appended to the fixed prefix without
   * padding, so 3 gives "a_rolehead03" and 12 gives "a_rolehead012".
   */
  public static RoleSprite createRoleHead(int headId)
  {
    if (headId <= 0)
      return null;
    return new RoleSprite("a_rolehead0" + headId, 0, true);
  }

  /**
   * Places cell index at a random x across the map and a random y above the top edge (between
   * -mapHeight and 0), and gives it two more random values.
   */
  private static void randomizeCell(int index)
  {
    cellGrid[index][0] = (short)GameUtil.randomRange(0, mapWidth);
    cellGrid[index][1] = (short)GameUtil.randomRange(-mapHeight, 0);
    cellGrid[index][2] = (short)GameUtil.randomInt(4);
    cellGrid[index][3] = (short)GameUtil.randomRange(-1, 1);
  }

  /**
   * Plain array read, with no default, so index must be below settingValues.length (eight after
   * initSettings).
   */
  public static int getSetting(int index)
  {
    return settingValues[index];
  }

  /**
   * Settings screen. Every change is applied at once through applySetting, so volume is heard
   * while the player edits it. Confirming saves with GameData.save(2) and reapplies all values;
   * backing out after a confirmation restores the snapshot. Mode 1 is the pause-menu call, which
   * also reports settings that need a restart.
   */
  public static void openSettings(int mode)
  {
    int[] ids = { 0, 1, 2, 3 };
    int count = ids.length;
    String[] titles = new String[count];
    String[][] descriptions = new String[count][];
    String[][] options = new String[count][];
    int[] values = new int[count];
    for (int i = 0; i < count; i++)
    {
      int id = ids[i];
      titles[i] = settingTable[id][0];
      options[i] = GameUtil.splitBar(settingTable[id][1]);
      descriptions[i] = GameUtil.splitTextWidth(settingTable[id][2], 130);
      values[i] = settingValues[id];
    }
    // Snapshot taken before any edit. The live edits below already overwrite settingValues, so
    // cancelling must reapply this copy rather than just discard values.
    int[] originalValues = GameUtil.cloneIntArray(values);
    // cursor[0] is the first visible row and cursor[1] the selected row, both kept by moveCursor.
    int[] cursor = { 0, 0 };
    int frame = 0;
    ClipRegion.clearKeys();
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isKeyPressed(64))
      {
        // Adding length minus one and taking the remainder steps back by one with wrap and never
        // goes negative: volume 0 becomes (0 + 10) % 11 = 10.
        values[cursor[1]] += options[cursor[1]].length - 1;
        values[cursor[1]] %= options[cursor[1]].length;
        applySetting(ids[cursor[1]], values[cursor[1]]);
      }
      else if (ClipRegion.isKeyPressed(260))
      {
        // Steps forward with wrap: volume 10 becomes 11 % 11 = 0.
        values[cursor[1]] += 1;
        values[cursor[1]] %= options[cursor[1]].length;
        applySetting(ids[cursor[1]], values[cursor[1]]);
      }
      else if (moveCursor(cursor, 4, count))
      {
        // frame is handed to drawOptionGrid, so resetting it restarts the drawing's frame count
        // for the newly selected row.
        frame = 0;
      }
      else if (ClipRegion.isKeyDown(4096))
      {
        if (confirmDefault("是否应用当前选项?"))
        {
          // Saving comes first; settingValues already holds the edited values because every change
          // was applied live.
          GameData.save(2);
          // applySetting reports a restart for ids 1, 2 and 3 whatever the value, and ids 0 to 3
          // are all reapplied here, so needsRestart is always true and the pause-menu notice
          // always shows.
          boolean needsRestart = applyAllSettings(ids, values);
          if ((mode == 1) && needsRestart)
            showMessageDefault("设置已经保存,部分设置需重新游戏方可生效!");
          running = false;
          frame = 0;
        }
      }
      else if ((ClipRegion.isBackPressed()) && (confirmDefault("是否放弃当前设置?")))
      {
        // Reapplying the snapshot puts back the volume and the stored values that the live edits
        // changed.
        applyAllSettings(ids, originalValues);
        running = false;
        frame = 0;
      }
      ClipRegion.endInput();
      frame++;
      GameUi.drawOptionGrid(screenGraphics, cursor[0], cursor[1], values, titles, options, descriptions, frame);
      flushAndWait();
    }
  }

  /**
   * Formats value as hundredths: 5 gives "0.05", 42 gives "0.42", 123 gives "1.23", 250 gives
   * "2.5" and 1234 gives "12.34". A zero last digit is dropped but a zero tenth is kept, so 200
   * gives "2.0". Negative values and values of 10000 or more give "100".
   */
  public static String formatPercent(int value)
  {
    String text;
    if ((value >= 0) && (value <= 9))
      text = "0.0" + value;
    else if ((value >= 10) && (value <= 99))
      text = "0." + value;
    else if ((value >= 100) && (value <= 999))
    {
      int whole = value / 100;
      int tenths = value / 10 % 10;
      int hundredths = value % 10;
      String suffix = hundredths == 0 ? "" : "" + hundredths;
      text = "" + whole + "." + tenths + suffix;
    }
    else if ((value >= 1000) && (value <= 9999))
    {
      int whole = value / 100;
      int tenths = value / 10 % 10;
      int hundredths = value % 10;
      String suffix = hundredths == 0 ? "" : "" + hundredths;
      text = "" + whole + "." + tenths + suffix;
    }
    else
      text = "100";
    return text;
  }

  /**
   * Runs the pause-menu action code taken from pageActions and returns true when the pause menu
   * should close. Purchases, saving and loading report their own messages; only continue, a
   * successful load, settings and a confirmed return to the title close the menu.
   */
  private static boolean handleMenuChoice(int choice)
  {
    boolean closeMenu = false;
    switch (choice)
    {
    case 0:
      GameData.purchase(8);
      break;
    case 1:
      GameData.purchase(2);
      break;
    case 2:
      // An experience multiplier above 1 means the double-experience purchase is already active,
      // so buying again is refused.
      if (GameData.expMultiplier > 1)
        showToast("当前经验为双倍|已经达到上限|不能重复购买", 10);
      else
        GameData.purchase(1);
      break;
    case 3:
      // Only roles that pass filterActiveRoles count; if none of them is below level 99 the
      // purchase is refused.
      Hero[] roles = filterActiveRoles(GameData.playerTeam.getMembers());
      boolean canLevel = false;
      for (int i = 0; i < roles.length; i++)
        if (roles[i].level < 99)
        {
          canLevel = true;
          break;
        }
      if (!canLevel)
      {
        showToast("角色均升级封顶|不必购买", 10);
        break;
      }
      // A role within 3 of GameData.levelCap would reach the cap with three levels; with a cap of
      // 60, level 57 counts. In that case purchase 9 must succeed first, or purchase 4 is never
      // attempted.
      boolean nearCap = false;
      for (int i = 0; i < roles.length; i++)
        if (roles[i].level >= GameData.levelCap - 3)
        {
          nearCap = true;
          break;
        }
      if (nearCap)
      {
        if (!confirmDefault("连升三级将达到等级上限，是否开启等级上限？"))
        {
          showMessageDefault("未获得连升三级功能");
          break;
        }
        // GameData.purchase returns whether the purchase went through; only a successful purchase
        // 9 lets the level-up purchase follow.
        if (!GameData.purchase(9))
        {
          showMessageDefault("未开启等级上限将不能获得连升三级功能");
          break;
        }
      }
      GameData.purchase(4);
      break;
    case 4:
      if (GameData.hasStealSkill)
      {
        showToast("已经习得妙手空空", 5);
        break;
      }
      GameData.purchase(10);
      break;
    case 5:
      // Flight can be bought only while it is not yet owned and once vars[0] has reached 8, the
      // same threshold runTrainingToggle uses; otherwise the player is told how to toggle flight.
      if ((!GameData.hasFlight) && (GameData.vars[0] >= 8))
      {
        GameData.purchase(3);
        break;
      }
      showMessageDefault("点击屏幕右上角切换飞行状态");
      break;
    case 6:
      closeMenu = true;
      break;
    case 7:
      // Saving and loading are both blocked while in training mode, since that mode depends on the
      // scene and position saved in this class.
      if (inTrainingMode)
      {
        showToast("修炼元婴中，不可存档", 20);
        break;
      }
      GameData.save(1);
      break;
    case 8:
      if (inTrainingMode)
      {
        showToast("修炼元婴中，不可读档", 20);
        break;
      }
      // Only a successful load starts the loaded game and closes the menu; a failed or cancelled
      // load leaves the pause menu open.
      if (GameData.loadRecord())
      {
        GameData.startLoadedGame();
        closeMenu = true;
      }
      break;
    case 9:
      // Mode 1 makes openSettings report settings that need a restart.
      openSettings(1);
      closeMenu = true;
      break;
    case 11:
      if (confirmDefault("是否确定退回主菜单?"))
      {
        inTrainingMode = false;
        // Leaves training mode first, then changeScene with all four arguments -1, the same call
        // runCredits makes when it ends.
        GameData.changeScene(-1, -1, -1, -1);
        closeMenu = true;
      }
      break;
    default:
      break;
    }
    return closeMenu;
  }

  /**
   * Categories 0 to 4 match the bag tabs in runBagScreen, which wraps its category to that
   * range. Any other value prints an error and returns null.
   */
  private static ItemData[] getItemsByType(int category)
  {
    ItemRules rules = GameData.playerTeam;
    ItemData[] items = null;
    switch (category)
    {
    case 0:
      // Category 0 lists the team's equipment in slots 0 to 4; the other categories ask
      // Hero.getMatchingItems for item types, with type 5 holding the gems that craftItem also
      // offers.
      items = rules.getEquipsBySlots(new int[] { 0, 1, 2, 3, 4 });
      break;
    case 1:
      items = Hero.getMatchingItems(new int[] { 0, 2 }, true);
      break;
    case 2:
      items = Hero.getMatchingItems(new int[] { 1 }, true);
      break;
    case 3:
      items = Hero.getMatchingItems(new int[] { 3 }, true);
      break;
    case 4:
      items = Hero.getMatchingItems(new int[] { 5 }, true);
      break;
    default:
      System.err.println("物品类型异常");
    }
    return items;
  }

  /**
   * Holds the battle screen for the given number of frames, redrawing and waiting once per frame.
   */
  public static void waitFrames(int frames)
  {
    for (int i = 0; i < frames; i++)
    {
      GameUi.drawBattleScreen(screenGraphics);
      flushAndWait();
    }
  }

  /**
   * level is a zero-based index into GameData.cultivationBonuses. Bonuses only go to
   * playerTeam.members[0]. reloadStats runs once after all of them, so derived stats follow the
   * changed base values.
   */
  private static void applyLevelUpEffects(int level)
  {
    for (int i = 0; i < GameData.cultivationBonuses[level].length; i++)
      applyStat(GameData.cultivationBonuses[level][i], GameData.playerTeam.members[0]);
    GameData.playerTeam.members[0].reloadStats();
  }

  /**
   * Appends the scene id to sceneTrace for saveTraceFile.
   */
  public static void traceScene(int sceneId)
  {
    sceneTrace.addElement(new Integer(sceneId));
  }

  /**
   * Moves index by at most one per call, down for key mask 65 and up for mask 20, then keeps it
   * within 0 to count - 1 by wrapping when wrap is set and by clamping otherwise.
   */
  public static int adjustIndex(int index, int count, boolean wrap)
  {
    if (ClipRegion.isKeyDown(65))
      index--;
    else if (ClipRegion.isKeyDown(20))
      index++;
    return wrap ? GameUtil.wrapValue(index, 0, count - 1) : GameUtil.clampValue(index, 0, count - 1);
  }

  /**
   * Splits text into option lines with GameUtil.splitTextWidth and shows them as a list;
   * selectOptionText feeds it bar-separated options such as "卸下|取消".
   */
  public static int selectWithText(int unused, String title, String text, boolean cancelable, StageScene scene)
  {
    return selectFromList(unused, title, GameUtil.splitTextWidth(text, -1), cancelable, scene);
  }

  public static int selectOption(int unused, String title, String[] options, boolean cancelable)
  {
    return selectFromList(unused, title, options, cancelable, null);
  }

  /**
   * The first parameter is never read. Returns the selected row on OK and -1 on Back, but Back
   * only works when cancelable is true, so otherwise OK is the only way out. With an empty options
   * array OK still returns 0.
   */
  public static int selectFromList(int unused, String title, String[] options, boolean cancelable, StageScene scene)
  {
    ClipRegion.clearKeys();
    int[] cursor = { 0, 0 };
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (!moveCursor(cursor, 4, options.length))
        if (ClipRegion.isOkPressed())
          running = false;
        else if ((cancelable) && (ClipRegion.isBackPressed()))
        {
          cursor[1] = -1;
          running = false;
        }
      ClipRegion.endInput();
      GameUi.drawPopupMenu(screenGraphics, cursor[0], cursor[1], title, options, scene);
      flushAndWait();
    }
    return cursor[1];
  }

  /**
   * Inlay screen. step 0 picks the base equipment, step 1 picks the gem, and step 2 or more is
   * ready to combine. OK at step 2 looks up the recipe, charges its cost and swaps the two inputs
   * for the result. Back leaves; the return value is always -1.
   */
  public static int craftItem(StageScene scene)
  {
    boolean running = true;
    int step = 0;
    ItemData baseItem = null;
    ItemData gem = null;
    int cost = 0;
    boolean affordable = true;
    int frame = 0;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isKeyDown(1))
      {
        // Moving back: step 2 returns to 1, step 3 to 2, and any other step to 0.
        if (step == 2)
          step = 1;
        else if (step == 3)
          step = 2;
        else
          step = 0;
      }
      else if (ClipRegion.isKeyDown(16))
      {
        // Moving forward from step 0 goes to the gem step; from any other step it reaches step 2
        // only once both the base and the gem are chosen.
        if (step == 0)
          step = 1;
        else if ((baseItem != null) && (gem != null))
          step = 2;
      }
      else if (ClipRegion.isOkPressed())
      {
        if (step >= 2)
        {
          ItemData result = null;
          // The result and the cost come from the first recipe matching both sortOrders. Money is
          // checked only when a recipe matches.
          for (int i = 0; i < GameData.inlayRecipes.length; i++)
          {
            if ((baseItem.sortOrder != GameData.inlayRecipes[i][0]) || (gem.sortOrder != GameData.inlayRecipes[i][1]))
              continue;
            cost = GameData.inlayRecipes[i][2];
            if (GameData.playerTeam.getMoney() >= cost)
            {
              result = ItemDb.getItem(0, GameData.inlayRecipes[i][3]);
              affordable = true;
            }
            else
            {
              affordable = false;
              result = null;
            }
            break;
          }
          // affordable starts true and is changed only when a recipe matches, so a pair with no
          // recipe falls through to the failure message with result null.
          if (!affordable)
          {
            showToast("金钱不足，不能锻造", 5);
          }
          else
          {
            showToast("正在镶嵌", 5);
            if (result == null)
            {
              showMessageDefault("镶嵌失败!");
            }
            else
            {
              showMessageDefault("恭喜你获得 " + result.name);
              // The inputs are removed and the result added before the money is taken, and the
              // cost is the one from the recipe that matched above.
              GameData.playerTeam.removeEquipment(baseItem.sortOrder, 1);
              GameData.playerTeam.removeItem(gem.sortOrder, 1);
              GameData.playerTeam.addEquipment(result.sortOrder, 1);
              int money = GameData.playerTeam.getMoney() - cost;
              GameData.playerTeam.setMoney(money);
            }
            // Reset only after an attempt. After a money failure the branch above keeps both
            // choices, so the player can retry without picking them again.
            gem = null;
            step = 0;
            baseItem = null;
          }
        }
        else if (step == 0)
        {
          ItemData picked = selectItem(GameData.playerTeam.getEquips(), 4, 4, false, true);
          if (picked != null)
          {
            // Preview cost shown before crafting: this loop does not stop early, so it takes the
            // last recipe whose base id matches, and a base with no recipe leaves the previous
            // cost on screen.
            for (int i = 0; i < GameData.inlayRecipes.length; i++)
              if (picked.sortOrder == GameData.inlayRecipes[i][0])
                cost = GameData.inlayRecipes[i][2];
            baseItem = picked;
          }
          frame = 0;
        }
        else if (step == 1)
        {
          // Gems are the items of type 5, the same list as bag category 4. Picking one when a base
          // is already chosen jumps straight to the ready step.
          ItemData picked = selectItem(Hero.getMatchingItems(new int[] { 5 }, true), 4, 4, false, true);
          if (picked != null)
            gem = picked;
          if ((baseItem != null) && (gem != null))
            step = 2;
          frame = 0;
        }
      }
      else if (ClipRegion.isBackPressed())
        running = false;
      ClipRegion.endInput();
      GameUi.drawGameScreen(screenGraphics);
      GameUi.drawFrame(screenGraphics, (byte)5, (byte)-1, (byte)-1);
      GameUi.drawInlayPanel(screenGraphics, baseItem, gem, null, cost, frame, step, false);
      frame++;
      flushAndWait();
    }
    return -1;
  }

  /**
   * Number picker that returns a value within min and max. Keys 1 and 16 change the value by step,
   * which grows while presses keep coming. Keys 64 and 4 always change it by one. OK returns the
   * value, and Back returns initial.
   */
  private static int adjustNumberPanel(String title, int initial, int min, int max)
  {
    boolean running = true;
    int height = ClipRegion.fontHeight * 5;
    int top = (360 - height) / 2;
    int step = 1;
    int holdCount = 0;
    int value = initial;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isKeyPressed(1))
      {
        holdCount++;
        value = GameUtil.clampValue(value - step, min, max);
      }
      else if (ClipRegion.isKeyPressed(16))
      {
        holdCount++;
        value = GameUtil.clampValue(value + step, min, max);
      }
      else if (ClipRegion.isKeyPressed(64))
      {
        value--;
        value = GameUtil.clampValue(value, min, max);
      }
      else if (ClipRegion.isKeyPressed(4))
      {
        value++;
        value = GameUtil.clampValue(value, min, max);
      }
      else if (ClipRegion.isOkPressed())
      {
        running = false;
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
        value = initial;
      }
      else
      {
        // A frame with no handled key ends the hold: the counter and the step fall back to 1.
        holdCount = 0;
        step = 1;
      }
      // holding the key speeds up the change
      if (holdCount >= step * 10)
        step += holdCount;
      ClipRegion.endInput();
      // A 120-pixel panel from x 120, so the text centred at x 180 sits in the middle of the
      // 360-pixel screen; the panel height is five font lines.
      gameCore.fillRect(screenGraphics, 120, top, 120, height, true, 16711680);
      screenGraphics.setColor(0);
      gameCore.drawString(screenGraphics, title, 180, top + ClipRegion.fontHeight, ClipRegion.anchorCenter);
      // The value is drawn in colour 65280 once it differs from initial, then the colour is set
      // back to 0 for the help lines.
      if (value != initial)
        screenGraphics.setColor(65280);
      gameCore.drawString(screenGraphics, "← " + value + " →", 180, top + ClipRegion.fontHeight * 2, ClipRegion.anchorCenter);
      screenGraphics.setColor(0);
      gameCore.drawString(screenGraphics, "左右键加减", 180, top + ClipRegion.fontHeight * 3, ClipRegion.anchorCenter);
      gameCore.drawString(screenGraphics, "上下键翻倍加减", 180, top + ClipRegion.fontHeight * 4, ClipRegion.anchorCenter);
      flushAndWait();
    }
    return value;
  }

  /**
   * Save-slot list. The index wraps over emptySlots.length, OK returns the highlighted slot, and
   * Back returns -1.
   */
  public static int runSaveSlotList(String title, int index, boolean[] emptySlots, Image[] icons, String[] names, String[] infos)
  {
    int result = -1;
    int frame = 0;
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isKeyPressed(1))
      {
        index--;
        index = GameUtil.wrapValue(index, 0, emptySlots.length - 1);
      }
      else if (ClipRegion.isKeyPressed(16))
      {
        index++;
        index = GameUtil.wrapValue(index, 0, emptySlots.length - 1);
      }
      else if (ClipRegion.isOkPressed())
      {
        running = false;
        result = index;
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
        result = -1;
      }
      ClipRegion.endInput();
      frame++;
      GameUi.drawSaveSlots(screenGraphics, title, index, emptySlots, icons, names, infos, frame);
      flushAndWait();
    }
    return result;
  }

  /**
   * Direction picker around the helm sprite. Values 1 to 5 are used, and 0 or less, or 5, start at
   * 2. The sprite action is always direction - 1. OK returns the direction and Back returns 0.
   */
  public static int chooseCommand(Hero hero, int direction)
  {
    if ((direction <= 0) || (direction == 5))
      direction = 2;
    RoleSprite overlay = Battle.currentInstance.helmSprite;
    overlay.play(direction - 1, true, false, true, false, 180, 140);
    BattleUnit[] units = { hero };
    boolean running = true;
    int frame = 0;
    while (running)
    {
      ClipRegion.beginInput();
      // Mask 85 is the sum of the four codes tested inside, so any of them enters this branch.
      // Each key cycles through three values: key 1 goes 2, 5, 4, 2; key 16 goes 2, 4, 5, 2; key
      // 64 goes 2, 1, 3, 2; key 4 goes 2, 3, 1, 2.
      if (ClipRegion.isKeyDown(85))
      {
        if (ClipRegion.isKeyDown(1))
          direction = direction == 4 ? 2 : direction == 5 ? 4 : 5;
        else if (ClipRegion.isKeyDown(16))
          direction = direction == 5 ? 2 : direction == 4 ? 5 : 4;
        else if (ClipRegion.isKeyDown(64))
          direction = direction == 1 ? 3 : direction == 3 ? 2 : 1;
        else if (ClipRegion.isKeyDown(4))
          direction = direction == 3 ? 1 : direction == 1 ? 2 : 3;
        overlay.setAction(direction - 1, true);
      }
      else if (ClipRegion.isOkPressed())
      {
        running = false;
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
        direction = 0;
      }
      frame++;
      GameUi.drawBattleScreen(screenGraphics);
      overlay.draw(screenGraphics, 0, 0);
      overlay.update();
      GameUi.drawHud(screenGraphics, units[0]);
      flushAndWait();
    }
    return direction;
  }

  /**
   * Wraps runSaveSlotList and loops until the choice is usable. Loading an empty slot shows a
   * toast and reopens the list. Saving over a used slot needs confirmation and reopens the list
   * when refused. A negative choice (Back) is returned as is.
   */
  public static int chooseSaveSlot(boolean loading, int index, Image[] icons, boolean[] emptySlots, String[] names, String[] infos)
  {
    String[] infoCopy = new String[names.length];
    for (int i = 0; i < names.length; i++)
      infoCopy[i] = infos[i];
    int slot = GameData.saveSlot;
    while (true)
    {
      int chosen = runSaveSlotList(loading ? "载入进度" : "存储进度", index, emptySlots, icons, names, infos);
      if (chosen < 0)
        return chosen;
      // An empty slot is always acceptable for saving, so only loading it sends the player back to
      // the list.
      if (emptySlots[chosen])
      {
        if (loading)
        {
          showToast("当前记录为空", 0);
          continue;
        }
      }
      else if ((!loading) && (!confirmDefault("是否覆盖当前记录？")))
      {
        continue;
      }
      return chosen;
    }
  }

  /**
   * Item grid picker. The grid has at least rows × columns cells, so the cursor can rest on empty
   * cells past the list; OK there returns null, as Back does. framed is not read. battleView picks
   * the battle layout or the inlay layout.
   */
  public static ItemData selectItem(ItemData[] items, int rows, int columns, boolean battleView, boolean framed)
  {
    ItemData selected = null;
    int[] cursor = { 0, 0 };
    int frame = 0;
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (moveGridCursor(cursor, rows, columns, items.length))
        frame = 0;
      else if (ClipRegion.isOkPressed())
      {
        if (cursor[1] < items.length)
          selected = items[cursor[1]];
        running = false;
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
        selected = null;
      }
      ClipRegion.endInput();
      frame++;
      if (battleView)
      {
        GameUi.drawBattleScreen(screenGraphics);
        GameUi.drawBattleItemGrid(screenGraphics, cursor[0], cursor[1], items, rows, columns, frame, true);
      }
      else
      {
        GameUi.drawFrame(screenGraphics, (byte)5, (byte)5, (byte)12);
        GameUi.drawInlayPanel(screenGraphics, null, null, null, 0, frame, 0, true);
        GameUi.drawInlayItemGrid(screenGraphics, cursor[0], cursor[1], items, rows, columns, frame, true);
      }
      flushAndWait();
    }
    return selected;
  }

  /**
   * Skill or item list for one hero. It reads items[0] before the loop, so items must not be
   * empty. OK returns the item only when hero.canAfford accepts it; otherwise hero.statusMessage
   * is shown and the list stays open. Back returns null.
   */
  public static ItemData selectItemForRole(ItemData[] items, Hero hero)
  {
    int[] cursor = { 0, 0 };
    String subtitle = items[cursor[1]].subtitle;
    ItemData selected = null;
    boolean running = true;
    int frame = 0;
    boolean refresh = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (moveCursor(cursor, 3, items.length))
        refresh = true;
      else if (ClipRegion.isOkPressed())
      {
        if (cursor[1] < items.length)
          selected = items[cursor[1]];
        if (!hero.canAfford(selected))
        {
          showMessageDefault(hero.statusMessage);
        }
        else
        {
          running = false;
        }
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
        selected = null;
      }
      ClipRegion.endInput();
      // refresh is set only when the cursor moves, so the subtitle and frame are updated once per
      // move rather than every frame.
      if (refresh)
      {
        refresh = false;
        frame = 0;
        subtitle = null;
        if ((cursor[1] >= 0) && (cursor[1] < items.length))
        {
          subtitle = items[cursor[1]].subtitle;
          refresh = false;
        }
      }
      GameUi.drawBattleScreen(screenGraphics);
      GameUi.drawSkillList(screenGraphics, hero, items, subtitle, cursor[0], cursor[1], frame);
      flushAndWait();
      frame++;
    }
    return selected;
  }

  /**
   * Returns null when the selection index is outside the list, which covers -1 for an unfocused
   * list and the empty cells of a grid.
   */
  private static ItemData pickItem(ItemData[] items, int[] cursor)
  {
    ItemData item = null;
    if ((cursor[1] >= 0) && (cursor[1] < items.length))
      item = items[cursor[1]];
    return item;
  }

  /**
   * Only tab 1 gets a hint; the first test adds nothing to tab == 1. The hint shows while the
   * quest's variable has started (above 0) but is still below its target. A row of collectRewards
   * is the variable index, then the target. Never returns null, so callers can call equals on the
   * result.
   */
  public static String questHint(int tab, int[][] quests, int top, int index)
  {
    if ((tab != 0) && (tab == 1) && (index >= 0) && (index < quests.length))
      return (GameData.vars[GameData.collectRewards[index][0]] > 0) && (GameData.vars[GameData.collectRewards[index][0]] < GameData.collectRewards[index][1]) ? GameData.questHints[index] : "";
    return "";
  }

  /**
   * Builds bar-separated lines, one for each positive stat, labelled by position in labels. The
   * two percentage stats go through formatPercent, so luckPower 250 gives "会心+2.5%|". An item with
   * no positive stat gives an empty string; a null item gives null.
   */
  public static String describeItemStats(ItemData item)
  {
    if (item == null)
      return null;
    StringBuffer buffer = new StringBuffer();
    String[] labels = { "低攻", "高攻", "体力", "真气", "会心", "防御", "躲闪" };
    if (item.dmgBonus > 0)
      buffer.append(labels[0] + "+" + item.dmgBonus + "|");
    if (item.dmgPenalty > 0)
      buffer.append(labels[1] + "+" + item.dmgPenalty + "|");
    if (item.attackPower > 0)
      buffer.append(labels[2] + "+" + item.attackPower + "|");
    if (item.defensePower > 0)
      buffer.append(labels[3] + "+" + item.defensePower + "|");
    if (item.luckPower > 0)
      buffer.append(labels[4] + "+" + formatPercent(item.luckPower) + "%|");
    if (item.damageMin > 0)
      buffer.append(labels[5] + "+" + item.damageMin + "|");
    if (item.magicPower > 0)
      buffer.append(labels[6] + "+" + formatPercent(item.magicPower) + "%|");
    return buffer.toString();
  }

  /**
   * Claims a quest reward after checking that it is unclaimed and finished. Tab 0 rows hold the
   * required vars[0] value, the item id and the equipment id. Tab 1 rows hold a variable index,
   * its target, the item id and the equipment id. The reward is given on OK; Back closes without
   * claiming.
   */
  private static void claimReward(byte tab, boolean focused, int[][] quests, int top, int index, int frame)
  {
    if ((index < 0) || (quests.length <= 0) || (index >= quests.length))
      return;
    boolean locked = false;
    if (tab == 0)
    {
      if (GameData.levelRewardClaimed[index] > 0)
      {
        showToast("已经领取过了", 5);
        return;
      }
      // Tab 0 compares the row's first number with vars[0]: a row needing 20 stays locked while
      // vars[0] is 15.
      locked = quests[index][0] > GameData.vars[0];
    }
    else if (tab == 1)
    {
      if (GameData.collectRewardClaimed[index] > 0)
      {
        showToast("已经领取过了", 5);
        return;
      }
      // Tab 1 is locked while the tracked variable is still below the row's target.
      locked = quests[index][1] > GameData.vars[quests[index][0]];
    }
    if (locked)
    {
      showToast("任务尚未完成，不可领取", 5);
      return;
    }
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isOkPressed())
      {
        int itemId = 0;
        int equipId = 0;
        if (tab == 0)
        {
          itemId = quests[index][1];
          equipId = quests[index][2];
          // The claimed flag is set in the same step that grants the reward, so a second attempt
          // stops at the already-claimed toast.
          GameData.levelRewardClaimed[index] = 1;
        }
        else if (tab == 1)
        {
          itemId = quests[index][2];
          equipId = quests[index][3];
          GameData.collectRewardClaimed[index] = 1;
        }
        GameData.playerTeam.addEquipment(equipId, 1);
        GameData.playerTeam.addItem(itemId, 1);
        ItemData item = ItemDb.getItem(1, itemId);
        ItemData equip = ItemDb.getItem(0, equipId);
        showToast("获得：|" + item.name + "×1", 3);
        showToast("获得：|" + equip.name + "×1", 3);
        return;
      }
      if (ClipRegion.isBackPressed())
        running = false;
      ClipRegion.endInput();
      GameUi.drawGameScreen(screenGraphics);
      GameUi.drawFrame(screenGraphics, (byte)1, (byte)2, (byte)12);
      GameUi.drawQuestPanel(screenGraphics, tab, focused, quests, top, index, frame, true);
      flushAndWait();
    }
  }

  /**
   * Mode 1 only fades out, 2 only fades in, and 3 does both. Other modes return before vibrate
   * and leave the current transition untouched.
   */
  public static void setFade(int transition, byte mode)
  {
    boolean fadeIn = false;
    boolean fadeOut = true;
    switch (mode)
    {
    case 1:
      break;
    case 2:
      fadeIn = true;
      fadeOut = false;
      break;
    case 3:
      fadeIn = true;
      break;
    default:
      return;
    }
    // The vibration happens only for the three accepted modes, because the default case returns
    // before this line.
    GameUtil.vibrate(500);
    GameUi.transitionId = transition;
    GameUi.transitionIn = fadeIn;
    GameUi.transitionOut = fadeOut;
  }

  /**
   * Shop grid of 4 rows by 6 columns over the items from ItemDb.getShopItems. The first item
   * starts selected, so the shop must not be empty. Moving onto an empty cell sets selected to
   * null, which disables OK. ItemData.clearTables runs when the shop closes.
   */
  public static void showShop(int shopIndex, StageScene scene)
  {
    ItemData[] items = ItemDb.getShopItems(GameData.shopTables[shopIndex][0][0], GameData.shopTables[shopIndex][1]);
    ItemData selected = items[0];
    int[] cursor = { 0, 0 };
    boolean running = true;
    int frame = 0;
    while (running)
    {
      ClipRegion.beginInput();
      if (moveGridCursor(cursor, 4, 6, items.length))
      {
        selected = pickItem(items, cursor);
        frame = 0;
      }
      else if ((ClipRegion.isOkPressed()) && (selected != null))
      {
        // tradeItem with false buys; it runs its own quantity loop and returns here afterwards.
        tradeItem(selected, false);
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
      }
      ClipRegion.endInput();
      frame++;
      GameUi.drawStage(screenGraphics, scene, false);
      GameUi.drawFrame(screenGraphics, (byte)6, (byte)10, (byte)12);
      GameUi.drawShopGrid(screenGraphics, cursor[0], cursor[1], items, 4, 6, frame, selected);
      flushAndWait();
    }
    ItemData.clearTables();
  }

  /**
   * Story picture page. The image starts with its bottom edge at y 196 and slides down 2 pixels
   * per frame until its top reaches y 49 or more. Only then does the text box start counting
   * frames. Back ends the page at any time, and the last parameter is not read.
   */
  private static void showCgPage(int index, String text, int unused)
  {
    boolean running = true;
    Image image = GameUtil.loadImageCacheTwo("/cg" + index + ".png");
    int imageY = 196 - image.getHeight();
    GameUi.enableSparkles(true);
    int frame = 0;
    while (running)
    {
      ClipRegion.beginInput();
      GameUi.drawBackgroundImage(screenGraphics, index, imageY, image);
      if (ClipRegion.isBackPressed())
        running = false;
      screenGraphics.setColor(16777215);
      GameUi.drawEffects(screenGraphics);
      // slide the picture in before the text starts scrolling
      if (imageY < 49)
      {
        imageY += 2;
      }
      else
      {
        GameUi.drawTextBox(screenGraphics, frame, text, 110, 243, 140, 70, GameUi.BLUE_COLORS);
        frame++;
      }
      ClipRegion.endInput();
      flushAndWait();
    }
  }

  /**
   * Mode 0 shows the sliding picture page and mode 1 the particle page; any other mode shows
   * nothing.
   */
  public static void showStoryPage(int index, String text, int mode, int extra)
  {
    if (mode == 0)
      showCgPage(index, text, extra);
    else if (mode == 1)
      showParticlePage(index, text);
  }

  public static void applyStatBonus(int bonusId, Hero hero)
  {
    // Bonus ids start at 107: id 107 reads table 0 and id 110 reads table 3. reloadStats runs
    // once, after all of the table's bonuses are applied.
    int[][] bonuses = GameData.statBonusTables[(bonusId - 107)];
    for (int i = 0; i < bonuses.length; i++)
      applyStat(bonuses[i], hero);
    hero.reloadStats();
  }

  /**
   * Scrolls text through a clipped window until all of it has passed, with no key to leave early.
   * Vertical text moves its columns leftwards; horizontal text moves its lines up. speed of 0 or
   * less becomes 2, and holding keys in mask 4352 moves the text at three times the speed.
   */
  public static void drawTextBox(StageScene scene, String text, int x, int y, int width, int height, boolean vertical, int speed, int spacing, int columnStep, int rowStep)
  {
    if (speed <= 0)
      speed = 2;
    int lineStep;
    if (vertical)
      lineStep = columnStep;
    else
      lineStep = rowStep;
    int charStep;
    if (vertical)
      charStep = rowStep;
    else
      charStep = columnStep;
    int extent;
    if (vertical)
      extent = width;
    else
      extent = height;
    // Lines are wrapped to as many characters as fit along them. For vertical text that is the
    // height divided by the row step; otherwise it is the width divided by the column step.
    String[] lines = GameUtil.splitByWidth(text, '|', (vertical ? height : width) / charStep);
    // Starting one line step back places the first line one step past the window edge (y + extent
    // + lineStep for horizontal text), so the text scrolls in from outside.
    int offset = -lineStep;
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isKeyHeld(4352))
        offset += speed * 2;
      ClipRegion.endInput();
      offset += speed;
      // With height 100, row step 20, three lines and speed 2, the offset goes from -20 up by 2
      // and must pass 100 + 60 = 160, which takes 91 frames.
      if (offset - extent > lines.length * lineStep)
        running = false;
      GameUi.drawStage(screenGraphics, scene, false);
      screenGraphics.setColor(0);
      ClipRegion.setClip(screenGraphics, x, y, width, height);
      for (int i = 0; i < lines.length; i++)
      {
        int textX;
        int textY;
        if (vertical)
        {
          textX = x - offset + i * lineStep + extent;
          textY = y + 6;
        }
        else
        {
          textY = y + extent + i * lineStep - offset;
          textX = x;
        }
        gameCore.drawText(screenGraphics, lines[i], textX, textY, 0, false, vertical, 0);
      }
      ClipRegion.resetClip(screenGraphics);
      drawConfirmButton(screenGraphics);
      flushAndWait();
    }
  }

  /**
   * Shows text a page at a time, centred on the 360-pixel screen. Each line is revealed over 20
   * frames by widening its clip. Any key finishes the rest of the current page at once, and
   * GameData.waitPage holds each finished page. vertical lays lines out as columns from right to
   * left; bigFont uses the large font metrics.
   */
  public static void drawWrappedText(StageScene scene, String text, int width, int height, boolean vertical, int[] colors, boolean bigFont)
  {
    int charHeight;
    if (bigFont)
      charHeight = gameCore.bigFontHeights[1];
    else
      charHeight = ClipRegion.fontHeight;
    int charWidth;
    if (bigFont)
      charWidth = gameCore.bigFontWidths[1];
    else
      charWidth = ClipRegion.fontWidth;
    int lineStep;
    int charStep;
    int charsPerLine;
    int linesPerPage;
    if (vertical)
    {
      // Gaps come from GameData.textSpacing: entries 0 and 2 are the line and character gaps for
      // vertical text, and entries 1 and 3 are the ones for horizontal text.
      lineStep = charWidth + GameData.textSpacing[0];
      charStep = charWidth + GameData.textSpacing[2];
      charsPerLine = height / charStep;
      linesPerPage = width / lineStep;
    }
    else
    {
      lineStep = charHeight + GameData.textSpacing[1];
      charStep = charWidth + GameData.textSpacing[3];
      charsPerLine = width / charStep;
      linesPerPage = height / lineStep;
    }
    String[] lines = GameUtil.splitByWidth(text, '|', charsPerLine);
    // A line that the splitter left longer than the limit widens the block, so the centring below
    // still fits it.
    for (int i = 0; i < lines.length; i++)
      if (lines[i].length() > charsPerLine)
        charsPerLine = lines[i].length();
    // Rounds up: 7 lines at 3 per page give 2 + 1 = 3 pages.
    int pages = lines.length / linesPerPage + (lines.length % linesPerPage == 0 ? 0 : 1);
    int left;
    int top;
    if (vertical)
    {
      left = (360 - width) / 2;
      top = (360 - charsPerLine * charStep) / 2;
    }
    else
    {
      left = (360 - charsPerLine * charStep) / 2;
      top = (360 - height) / 2;
    }
    for (int page = 0; page < pages; page++)
    {
      GameUi.drawStage(screenGraphics, scene, false);
      // skip is reset for each page, so a key shortens only the page it was pressed on.
      boolean skip = false;
      for (int line = 0; line < linesPerPage; line++)
      {
        int lineIndex = linesPerPage * page + line;
        if (lineIndex >= lines.length)
          break;
        String lineText = lines[lineIndex];
        int lineX;
        int lineY;
        if (vertical)
        {
          lineX = left + width - line * lineStep - charStep;
          lineY = top + charHeight / 2;
        }
        else
        {
          lineY = charHeight / 2 + top + line * lineStep;
          lineX = left;
        }
        // reveal the line in 20 steps, any key shows it at once
        for (int step = 0; step < 20; step++)
        {
          ClipRegion.beginInput();
          if (ClipRegion.isAnyKeyPressed())
            skip = true;
          ClipRegion.endInput();
          if (skip)
            step = 19;
          if (vertical)
            ClipRegion.setClip(screenGraphics, lineX, top, charStep, lineText.length() * charStep * (step + 1) / 20);
          else
            ClipRegion.setClip(screenGraphics, left, line * lineStep + top, lineText.length() * charStep * (step + 1) / 20, lineStep);
          for (int c = 0; c < lineText.length(); c++)
            if (vertical)
            {
              if (bigFont)
                gameCore.drawBigChar(screenGraphics, 1, gameCore.bigFontWidths[1], gameCore.bigFontHeights[1], "" + lineText.charAt(c), lineX, lineY + c * charStep, ClipRegion.anchorTopLeft, colors, false);
              else
                gameCore.drawColoredString(screenGraphics, "" + lineText.charAt(c), lineX, lineY + c * charStep, ClipRegion.anchorTopLeft, colors);
            }
            else if (bigFont)
              gameCore.drawBigChar(screenGraphics, 1, gameCore.bigFontWidths[1], gameCore.bigFontHeights[1], "" + lineText.charAt(c), lineX + c * charStep, lineY, ClipRegion.anchorTopLeft, colors, true);
            else
              gameCore.drawColoredString(screenGraphics, "" + lineText.charAt(c), lineX + c * charStep, lineY, ClipRegion.anchorTopLeft, colors);
          ClipRegion.resetClip(screenGraphics);
          drawConfirmButton(screenGraphics);
          flushAndWait();
        }
      }
      drawConfirmButton(screenGraphics);
      gameCore.flush();
      GameData.waitPage();
    }
  }

  /**
   * Sets the unlocked flag of every beast entry whose id appears among the army's targets;
   * runHandbook tab 2 opens details only for flagged entries. A null army changes nothing.
   */
  public static void markUnlockedArt(Team army)
  {
    if (army == null)
      return;
    for (int i = 0; i < army.targetIds.length; i++)
      for (int j = 0; j < GameData.beastUnlocks.length; j++)
        if (army.targetIds[i] == GameData.beastUnlocks[j][0])
          GameData.beastUnlocks[j][1] = 1;
  }

  /**
   * Party-menu slide. Mode 0 draws two frames with the frame top at half and then two thirds of
   * GameUi.WIDTH, and mode 1 draws one frame at one third. The corner image is drawn mirrored at
   * the top and mirrored and flipped just below it. runPartyMenu uses mode 0 on opening and mode 1
   * on closing.
   */
  private static void drawMenuSlide(Graphics g, int width, int y, int mode, int selected)
  {
    Image image = GameUtil.loadImageCacheTwo("/u_28.png");
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    if (mode == 0)
    {
      int[] positions = { GameUi.WIDTH / 2, GameUi.WIDTH - GameUi.WIDTH / 3 };
      for (int i = 0; i < positions.length; i++)
      {
        GameUi.drawGameScreen(g);
        GameUi.drawFrameTop(g, positions[i], y, selected, true);
        gameCore.drawImage(image, ClipRegion.flipTransform(true, false), GameUi.LEFT + positions[i] - imageWidth, 0);
        gameCore.drawImage(image, ClipRegion.flipTransform(true, true), GameUi.LEFT + positions[i] - imageWidth, imageHeight);
        flushAndWait();
      }
    }
    else if (mode == 1)
    {
      int position = GameUi.WIDTH / 3;
      GameUi.drawGameScreen(g);
      GameUi.drawFrameTop(g, position, y, selected, true);
      gameCore.drawImage(image, ClipRegion.flipTransform(true, false), GameUi.LEFT + position - imageWidth, 0);
      gameCore.drawImage(image, ClipRegion.flipTransform(true, true), position + GameUi.LEFT - imageWidth, imageHeight);
      flushAndWait();
    }
    else
    {
      System.err.println("菜单动画中串入非法参数！");
    }
  }

  /**
   * Detail card loop that runs until Back; mode and items go to GameUi.drawCodexCard unchanged.
   */
  private static void showItemDetail(Graphics g, int top, int index, int mode, ItemData[] items)
  {
    boolean running = true;
    int frame = 0;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isBackPressed())
        running = false;
      frame++;
      ClipRegion.endInput();
      GameUi.drawCodexCard(g, top, index, mode, frame, items);
      flushAndWait();
    }
  }

  // replays the #RRGGBB and @ color tags of the given lines so the next line starts in the right color
  public static void applyColorTags(Graphics g, String[] lines, int count)
  {
    // Colour tags are replayed from the default colour 604705 over the lines before count, so the
    // colour at the end matches the end of the earlier text.
    g.setColor(604705);
    GameUi.currentTextColor = 604705;
    for (int i = 0; (i < count) && (i < lines.length); i++)
    {
      String line = lines[i];
      for (int j = 0; j < line.length(); j++)
      {
        char c = line.charAt(j);
        if (c == '#')
        {
          // A "#" is followed by six hex digits read with radix 16, as in "#A022F8"; the index
          // then skips those six characters.
          GameUi.currentTextColor = Integer.parseInt(line.substring(j + 1, j + 7), 16);
          g.setColor(GameUi.currentTextColor);
          j += 6;
        }
        else if (c == '@')
        {
          GameUi.currentTextColor = 604705;
          g.setColor(GameUi.currentTextColor);
        }
      }
    }
  }

  /**
   * Shows text two lines per page in a dialog box. A page ends on a key, but only after its sixth
   * frame, so a press that is still held does not skip it. A duration of 20 or more also turns the
   * page after that many frames. Empty or null text shows nothing. When GameUtil.unusedLoadFlag is
   * set the text goes to the console instead.
   */
  public static void showMessage(String text, int duration, StageScene scene)
  {
    if ((text == null) || (text.length() <= 0))
      return;
    if (GameUtil.unusedLoadFlag)
    {
      System.out.println(">>" + text);
    }
    else
    {
      int left = GameUi.LEFT;
      int width = GameUi.WIDTH;
      int textX = left + 10;
      int textWidth = width - 20;
      // Durations below 20 become -1, which only a key can end: showToast with 5 or 10 waits for a
      // key, while 80 turns the page after 80 frames.
      if (duration < 20)
        duration = -1;
      String[] lines = GameUtil.splitTextKeepTags(text, '|', textWidth, true);
      ClipRegion.clearKeys();
      int ticks = 0;
      int color = 604705;
      int index = 0;
      while (index < lines.length)
      {
        // Each frame starts from the colour saved for this page, so redrawing the same page does
        // not carry over colour changes from its own tags.
        GameUi.currentTextColor = color;
        if (scene != null)
          GameUi.drawGameScreen(screenGraphics);
        // The last page of an odd count has a single line and gets the shorter box, 24 instead of
        // 48 high.
        if (index + 1 >= lines.length)
        {
          GameUi.drawDialogBox(screenGraphics, left, 150, width, 24);
          GameUi.drawTextBoxLine(screenGraphics, textX, 162, textWidth, lines[index], true);
        }
        else
        {
          GameUi.drawDialogBox(screenGraphics, left, 140, width, 48);
          GameUi.drawTextBoxLine(screenGraphics, textX, 152, textWidth, lines[index], true);
          GameUi.drawTextBoxLine(screenGraphics, textX, 176, textWidth, lines[(index + 1)], true);
        }
        ticks++;
        gameCore.flush();
        GameData.waitFrame();
        ClipRegion.beginInput();
        if ((duration <= 0) || (ticks <= duration))
        {
          if ((ticks > 5) && (ClipRegion.isAnyKeyPressed()))
          {
            ticks = 0;
            index += 2;
            // Keeps whatever GameUi.currentTextColor holds after drawing, so colour from a tag on this
            // page carries onto the next page.
            color = GameUi.currentTextColor;
          }
        }
        else
        {
          ticks = 0;
          index += 2;
          color = GameUi.currentTextColor;
        }
        ClipRegion.endInput();
      }
      // The shared text colour goes back to the default so later drawing starts from it.
      GameUi.currentTextColor = 604705;
    }
  }

  /**
   * Speaker dialog at the bottom of the screen, two lines per page, with the speaker tag above.
   * Settings 3 and 2 choose a translucent panel and scrolling page turns. portrait is drawn at the
   * bottom right with the given action. Unless keepSprite is set, it is replaced by a head sprite
   * from createRoleHead, which may be null. The text goes to the console when
   * GameUtil.unusedLoadFlag is set.
   */
  public static void showInfoPanel(String speaker, String text, StageScene scene, RoleSprite portrait, int action, boolean unused, boolean keepSprite)
  {
    if (GameUtil.unusedLoadFlag)
      System.out.println(speaker + ":" + text);
    if ((GameUtil.unusedLoadFlag) || (text == null) || (text.length() == 0))
      return;
    boolean translucent = false;
    if (getSetting(3) > 0)
      translucent = true;
    String[] lines = GameUtil.splitTextKeepTags(text, '|', 328, true);
    ClipRegion.clearKeys();
    // These locals shadow the static fields of the same names and only hold the portrait position
    // for restoring it.
    int savedX = 0;
    int savedY = 0;
    if (portrait != null)
    {
      savedX = portrait.x;
      savedY = portrait.y;
      if (!keepSprite)
        portrait = createRoleHead(portrait.getParam(0));
    }
    int index = 0;
    while (index < lines.length)
    {
      if (scene != null)
      {
        GameUi.drawGameScreen(screenGraphics);
        if ((portrait != null) && (action >= 0))
        {
          portrait.x = 360 - portrait.getWidth();
          portrait.y = 296;
          portrait.setAction(action, true);
          portrait.draw(screenGraphics);
        }
      }
      GameUi.drawDialogPanel(screenGraphics, 0, 296, 360, 64, translucent);
      GameUi.drawNameTag(screenGraphics, speaker, 0, 266, 108, 30, 64);
      // The page does not start from the previous page's end colour by itself, so the tags of all
      // earlier lines are replayed first.
      applyColorTags(screenGraphics, lines, index);
      for (int line = 0; line < 2; line++)
      {
        if (index + line < lines.length)
          GameUi.drawTextBoxLine(screenGraphics, 16, line * 44 / 2 + 317, 360, lines[(index + line)], false);
      }
      flushAndWait();
      ClipRegion.beginInput();
      if (ClipRegion.isOkPressed())
      {
        // On the last page the loop ends after the index step, so the sprite is still put back.
        if ((index + 2 < lines.length) && (getSetting(2) == 1))
        {
          applyColorTags(screenGraphics, lines, index);
          for (int shift = 0; shift < 44; shift += 7)
          {
            if (scene != null)
              GameUi.drawGameScreen(screenGraphics);
            if ((portrait != null) && (action >= 0))
            {
              portrait.x = 360 - portrait.getWidth();
              portrait.y = 296;
              portrait.setAction(action, true);
              portrait.draw(screenGraphics);
            }
            GameUi.drawNameTag(screenGraphics, speaker, 0, 266, 108, 30, 64);
            GameUi.drawDialogPanel(screenGraphics, 0, 296, 360, 64, translucent);
            ClipRegion.setClip(screenGraphics, 16, 306, 328, 44);
            for (int line = 0; line < 4; line++)
            {
              if (index + line < lines.length)
                GameUi.drawTextBoxLine(screenGraphics, 16, 317 - shift + line * 44 / 2, 360, lines[(index + line)], false);
            }
            ClipRegion.resetClip(screenGraphics);
            flushAndWait();
          }
        }
        index += 2;
      }
      // Runs every pass: the portrait is hidden and put back at its saved position, and the next
      // pass moves it again before drawing, so it ends hidden at its old place.
      if ((portrait != null) && (action >= 0))
      {
        portrait.visible = false;
        portrait.x = savedX;
        portrait.y = savedY;
      }
      ClipRegion.endInput();
    }
  }

  /**
   * Buy-only shop on the battle screen, a 4 × 4 grid; hero is not read. OK on an empty cell does
   * nothing.
   */
  public static void showBattleShop(Hero hero, ItemData[] items)
  {
    int[] cursor = { 0, 0 };
    boolean running = true;
    int frame = 0;
    while (running)
    {
      ClipRegion.beginInput();
      if (moveGridCursor(cursor, 4, 4, items.length))
        frame = 0;
      else if (ClipRegion.isOkPressed())
      {
        if (cursor[1] < items.length)
          tradeItem(items[cursor[1]], false);
      }
      else if (ClipRegion.isBackPressed())
        running = false;
      ClipRegion.endInput();
      frame++;
      GameUi.drawBattleScreen(screenGraphics);
      GameUi.drawBattleItemGrid(screenGraphics, cursor[0], cursor[1], items, 4, 4, frame, false);
      flushAndWait();
    }
  }

  /**
   * bonus[0] picks the stat and bonus[1] is the amount; {1, 5} adds 5 to baseStrength. Code 0
   * raises two stats at once, and unknown codes are ignored. Callers run reloadStats afterwards.
   */
  private static void applyStat(int[] bonus, Hero hero)
  {
    switch (bonus[0])
    {
    case 0:
      hero.baseIntellect += bonus[1];
      hero.baseSpirit += bonus[1];
      break;
    case 1:
      hero.baseStrength += bonus[1];
      break;
    case 2:
      hero.baseAgility2 += bonus[1];
      break;
    case 3:
      hero.baseLuck2 += bonus[1];
      break;
    case 4:
      hero.baseDefense2 += bonus[1];
      break;
    case 5:
      hero.baseResist += bonus[1];
      break;
    default:
      break;
    }
  }

  /**
   * Animates each role's HP and qi bars from the old values to the current ones in 11 steps (0 to
   * 10). OK returns at once; otherwise waitConfirm runs after the last step. At step 4, a bar
   * going from 100 to 200 shows 100 + 100 × 4 / 10 = 140.
   */
  public static void drawStatBars(Hero[] roles, int[] oldHp, int[] oldQi)
  {
    int height = roles.length * 30 + 10;
    int top = (360 - height) * 2 / 5;
    ClipRegion.clearKeys();
    int step = 0;
    int counter = 1;
    while (step <= 10)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isOkPressed())
      {
        ClipRegion.endInput();
        return;
      }
      ClipRegion.endInput();
      GameUi.drawOverlayBox(screenGraphics, 110, top, 140, height);
      for (int i = 0; i < roles.length; i++)
      {
        int rowY = i * 30 + top + 10 + 4;
        gameCore.drawColoredString(screenGraphics, roles[i].name, 120, rowY, 0, GameUi.LABEL_COLORS, true);
        int hp = oldHp[i] + (roles[i].hp - oldHp[i]) * step / 10;
        GameUi.drawProgressBox(screenGraphics, 170, rowY, 64, 6, 0, roles[i].maxHp, hp);
        int qi = oldQi[i] + (roles[i].qi - oldQi[i]) * step / 10;
        GameUi.drawProgressBox(screenGraphics, 170, rowY + 14, 64, 6, 1, roles[i].maxQi, qi);
      }
      flushAndWait();
      step++;
      counter++;
    }
    waitConfirm();
  }

  /**
   * Bag action menu. Option 0 equips or uses, option 1 sells through tradeItem and option 2
   * discards. Returns false when there is no item, the menu is cancelled, or no role is chosen for
   * equipping. Otherwise it returns true, and runBagScreen reloads its list.
   */
  private static boolean chooseItemAction(int category, ItemData item)
  {
    if (item == null)
      return false;
    String action = category == 0 ? "装备" : "使用";
    int choice = selectOptionText(null, action + "|出售|丢弃");
    if (choice < 0)
      return false;
    if (choice == 1)
      tradeItem(item, true);
    else if (choice == 2)
    {
      // sellPrice is what tradeItem pays for the item; items without one cannot be
      // discarded.
      if (item.sellPrice <= 0)
      {
        showToast("此物品不能丢弃!", -1);
      }
      else if (confirmDefault("确定要丢弃?"))
      {
        GameData.playerTeam.discard(item, item.level);
      }
    }
    else
    {
      switch (category)
      {
      case 0:
        Hero role = selectEquipRole();
        if (role == null)
          return false;
        int[] delta = role.previewEquipDelta(item);
        // A null preview means the role cannot take the item. Any reason starting with the level
        // message is cut down to that message; other reasons are shown in full.
        if (delta == null)
        {
          if (!role.statusMessage.startsWith("使用级别不够"))
          {
            showToast(role.statusMessage, 5);
            break;
          }
          showToast("使用级别不够", 5);
          break;
        }
        // applyStatDelta only shows the change and waits; the slot change is made only after it
        // returns true.
        if (applyStatDelta(role, delta, true, true))
        {
          role.previewSlotDelta(item);
          showToast("装备成功", 5);
        }
        break;
      case 1:
        GameData.playerTeam.useItem(item);
        break;
      case 2:
        // Only grade 1 entries of category 2 are learned; other grades do nothing, but the method
        // still returns true.
        if ((item.grade == 1) && (GameData.playerTeam.learnSkill(item)))
          showToast("成功习得" + item.name, 5);
        break;
      case 3:
        showToast("无法使用", -1);
        break;
      case 4:
        showToast("无法使用", -1);
        break;
      default:
        break;
      }
    }
    return true;
  }

  /**
   * Runs the title-menu action at index and returns true when the title menu should end. New game
   * and exit leave it, and loading leaves it only if it succeeds. About, help, settings and the
   * link stay in the menu. initMenuActions never lists codes 6, 7 or 8.
   */
  private static boolean runMenuAction(Graphics g, int index)
  {
    boolean leaveMenu = true;
    switch (menuActions[index])
    {
    case 0:
      GameUtil.stopSound();
      GameData.newGame();
      break;
    case 1:
      if (!GameData.loadRecord())
        return false;
      break;
    case 2:
      try
      {
        // The about screen comes from the device utility; if that API is missing the exception is
        // printed and the menu stays.
        APIBridge.getDeviceUtil().showAbout(GameMIDlet.context);
        return false;
      }
      catch (APINotAvailableException e)
      {
        e.printStackTrace();
      }
      return false;
    case 3:
      showScrollText(GameUtil.getConfigString((byte)0), false);
      return false;
    case 4:
      openSettings(0);
      return false;
    case 5:
      GameData.destroy();
      break;
    case 7:
      GameUtil.openUrl(GameUtil.getConfigString((byte)21), true);
      return false;
    case 8:
      return false;
    default:
      return false;
    }
    return leaveMenu;
  }

  /**
   * Quantity picker for buying or selling one item, returning whether a trade was made. Class 1
   * items of grade 3 are refused before anything else, for buying as well as selling. Buying needs
   * a positive maximum count; selling something worth 0 needs confirmation.
   */
  public static boolean tradeItem(ItemData item, boolean selling)
  {
    if ((item.classId == 1) && (item.grade == 3))
    {
      System.out.println("此物品不能出售, id=" + item.sortOrder + "  name = " + item.name + "datatype == " + item.grade);
      showToast("此物品不能出售", 3);
      return false;
    }
    ItemRules rules = GameData.playerTeam;
    byte classId = item.classId;
    // Selling pays sellPrice per item. Buying costs buyPrice divided by GameData.priceDivisor:
    // buyPrice 500 with divisor 2 costs 250 each, or 750 for three.
    int unitPrice = selling ? item.sellPrice : item.buyPrice / GameData.priceDivisor;
    int maxCount = rules.maxTradeCount(item.sortOrder, classId, selling);
    if (selling)
    {
      if ((item.sellPrice == 0) && (!showConfirmDialog("此物售价为0|确定要出售吗?", true)))
        return false;
    }
    else if (maxCount <= 0)
    {
      showToast("已经达到最大数量", 10);
      return false;
    }
    String title = (selling ? "出售" : "购买") + item.name;
    boolean running = true;
    boolean traded = false;
    int count = 1;
    while (running)
    {
      ClipRegion.beginInput();
      // The count stays between 1 and maxCount, and the panel shows unitPrice × count as the
      // total.
      if (ClipRegion.isKeyPressed(1))
      {
        if (count > 1)
          count--;
      }
      else if (ClipRegion.isKeyPressed(16))
      {
        if (count < maxCount)
          count++;
      }
      else if (ClipRegion.isOkPressed())
      {
        rules.trade(item, selling, count);
        running = false;
        traded = true;
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
        traded = false;
      }
      ClipRegion.endInput();
      // The panel is redrawn only while the loop continues, so nothing is drawn in the frame that
      // ends it.
      if (running)
      {
        GameUi.drawTradePanel(screenGraphics, title, count, maxCount, unitPrice * count);
        flushAndWait();
      }
    }
    return traded;
  }

  /**
   * Scrollable confirmation box that shows up to five lines of 22 pixels. With a title and 8 lines
   * the box is 5 × 22 + 30 + 10 = 150 high at top (360 - 150) / 2 = 105. Scrolling stops when the
   * last line is visible. OK returns true and Back false. Empty text returns false without
   * drawing.
   */
  public static boolean showScrollConfirm(String title, String text, boolean flag)
  {
    String[] lines = GameUtil.splitText(text, '|', 150);
    if (lines.length <= 0)
      return false;
    int headerHeight = ((title != null) && (title.length() > 0)) ? 30 : 10;
    int visible = Math.min(5, lines.length);
    int height = visible * 22 + headerHeight + 10;
    int top = 360 - height >> 1;
    int scroll = 0;
    int frame = 0;
    boolean result = false;
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isKeyPressed(1))
      {
        if (scroll > 0)
          scroll--;
      }
      else if (ClipRegion.isKeyPressed(16))
      {
        if (scroll + visible < lines.length)
          scroll++;
      }
      else if (ClipRegion.isOkPressed())
      {
        running = false;
        result = true;
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
        result = false;
      }
      ClipRegion.endInput();
      frame++;
      GameUi.drawOverlayBox(screenGraphics, 95, top, 170, height);
      if ((title != null) && (title.length() > 0))
        gameCore.drawColoredString(screenGraphics, title, 180, top + headerHeight / 2, ClipRegion.anchorCenter, GameUi.LABEL_COLORS);
      screenGraphics.setColor(16686112);
      for (int i = 0; i < visible; i++)
        GameUi.drawTextBoxLine(screenGraphics, 105, top + headerHeight + i * 22 + 11, 150, lines[(scroll + i)], flag);
      GameUi.drawBar(screenGraphics, 105, top + headerHeight - 10, 150, visible * 22 + 20, true, scroll, lines.length - visible, frame);
      flushAndWait();
    }
    // Clears keys after closing so the closing press does not reach the caller's loop.
    ClipRegion.clearKeys();
    return result;
  }

  public static boolean confirmBox(String text, boolean flag, StageScene scene)
  {
    return confirmBoxSized(text, flag, scene, 150, 140);
  }

  /**
   * OK/Back box centred across GameUi.WIDTH and inside a 204-pixel band that starts at y 78:
   * height 140 gives y (204 - 140) / 2 + 78 = 110. The text block starts two fifths into the free
   * space. Without a scene the box is drawn once and the loop only waits; with a scene it is
   * redrawn each frame.
   */
  public static boolean confirmBoxSized(String text, boolean flag, StageScene scene, int width, int height)
  {
    int lineHeight = ClipRegion.lineHeight;
    int boxX = GameUi.LEFT + (GameUi.WIDTH - width) / 2;
    int boxY = (204 - height) / 2 + 78;
    int textX = boxX + 10;
    int textWidth = width - 20;
    String[] lines = GameUtil.splitTextWidth(text, textWidth);
    int textY = boxY + 10 + (height - 20 - lines.length * lineHeight) * 2 / 5;
    ClipRegion.clearKeys();
    boolean drawn = false;
    boolean confirmed = false;
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isOkPressed())
      {
        running = false;
        confirmed = true;
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
      }
      ClipRegion.endInput();
      if ((!drawn) || (scene != null))
      {
        GameUi.drawStage(screenGraphics, scene);
        gameCore.fillPanel(screenGraphics, boxX, boxY, width, height, GameUi.BOX_COLORS, true);
        GameUi.currentTextColor = 604705;
        for (int i = 0; i < lines.length; i++)
          GameUi.drawTextBoxLine(screenGraphics, textX, lineHeight * i + textY + lineHeight / 2, textWidth, lines[i], flag);
        GameUi.drawSoftKeys(screenGraphics, boxX, boxY, width, height, (byte)10, (byte)12);
        drawn = true;
        gameCore.flush();
      }
      GameData.waitFrame();
    }
    return confirmed;
  }

  /**
   * Draws a full-screen box once and waits for confirmation; anyKey lets any key confirm. Three
   * lines start at (360 - 66) × 2 / 5 = 117.
   */
  public static boolean showCenteredText(String text, boolean anyKey, boolean flag)
  {
    String[] lines = GameUtil.splitTextWidth(text, 340);
    int top = (360 - lines.length * 22) * 2 / 5;
    gameCore.drawBox(screenGraphics, 0, 0, 360, 360, GameUi.OVERLAY_COLORS);
    GameUi.currentTextColor = 2437385;
    for (int i = 0; i < lines.length; i++)
      GameUi.drawTextBoxLine(screenGraphics, 10, i * 22 + top + 11, 340, lines[i], flag);
    GameUi.drawSoftKeys(screenGraphics, 0, 0, 360, 360, (byte)10, (byte)12);
    gameCore.flush();
    return waitForConfirm(anyKey);
  }

  /**
   * Shows a role's seven stat changes in a box and returns the player's confirmation; it changes
   * nothing itself. delta needs at least seven entries. Rows 5 and 6 are hundredths shown as
   * percentages, so -150 shows as "-1.5%". signed adds "+" to values that are not negative.
   */
  public static boolean applyStatDelta(Hero hero, int[] delta, boolean signed, boolean framed)
  {
    String[] labels = { "低攻", "高攻", "体力", "真气", "防御", "躲闪", "会心" };
    int height = (framed ? 10 : 0) + 130;
    int top = (360 - height) * 2 / 5;
    GameUi.drawOverlayBox(screenGraphics, 120, top, 120, height);
    if (framed)
      GameUi.drawSoftKeys(screenGraphics, 120, top, 120, height, (byte)10, (byte)12);
    gameCore.drawColoredString(screenGraphics, hero.name, 180, top + 12, ClipRegion.anchorCenter, GameUi.LABEL_COLORS, true);
    for (int i = 0; i < labels.length; i++)
    {
      int rowY = i * 14 + top + 28;
      gameCore.drawColoredLabel(screenGraphics, labels[i], 130, rowY, 0, GameUi.LABEL_COLORS);
      String valueText;
      if ((i != 5) && (i != 6))
      {
        valueText = "" + delta[i];
      }
      else
      {
        String sign = delta[i] < 0 ? "-" : "";
        valueText = sign + formatPercent(Math.abs(delta[i])) + "%";
      }
      GameUi.drawGlyphs(screenGraphics, (byte)4, 0, encodeString(valueText, signed), 230, rowY + 2, (byte)1);
    }
    gameCore.flush();
    return waitConfirm();
  }

  /**
   * Vertical keys with wrap, for the usual lists.
   */
  public static boolean moveCursor(int[] cursor, int visible, int count)
  {
    return moveCursor(cursor, visible, count, true, true);
  }

  /**
   * Grid cursor: cursor[0] is the first visible row and cursor[1] the cell index. The grid always
   * has at least rows × columns cells, so empty cells can be reached. Returns false only when none
   * of the four keys was pressed. There is no wrap.
   */
  public static boolean moveGridCursor(int[] cursor, int rows, int columns, int count)
  {
    int cells = Math.max(count, rows * columns);
    int totalRows = cells / columns + (cells % columns == 0 ? 0 : 1);
    if (ClipRegion.isKeyPressed(1))
    {
      if (cursor[1] / columns > 0)
      {
        cursor[1] -= columns;
        if (cursor[0] > cursor[1] / columns)
          cursor[0] -= 1;
      }
    }
    else if (ClipRegion.isKeyPressed(16))
    {
      if (cursor[1] / columns + 1 < totalRows)
      {
        cursor[1] += columns;
        // For a 4 × 4 view of 20 items (5 rows), moving down from cell 13 to cell 17 reaches row
        // 4, which is past the last visible row 3, so the first visible row becomes 1.
        if ((cursor[1] / columns > cursor[0] + rows - 1) && (cursor[0] + rows < totalRows))
          cursor[0] += 1;
      }
    }
    else if (ClipRegion.isKeyPressed(64))
    {
      if (cursor[1] > 0)
      {
        // Left and right walk cell by cell across row ends, scrolling the view when the cell
        // leaves it.
        cursor[1] -= 1;
        if (cursor[0] > cursor[1] / columns)
          cursor[0] -= 1;
      }
    }
    else if (ClipRegion.isKeyPressed(4))
    {
      if (cursor[1] + 1 < totalRows * columns)
      {
        cursor[1] += 1;
        if ((cursor[1] / columns > cursor[0] + rows - 1) && (cursor[0] + rows < totalRows))
          cursor[0] += 1;
      }
    }
    else
    {
      return false;
    }
    return true;
  }

  /**
   * List cursor: cursor[0] is the first visible row and cursor[1] the selected row. verticalKeys
   * picks codes 1 and 16 or 64 and 4. Returns true whenever one of the pair was pressed, even if
   * nothing moved.
   */
  public static boolean moveCursor(int[] cursor, int visible, int count, boolean verticalKeys, boolean wrap)
  {
    boolean moved = true;
    if (ClipRegion.isKeyPressed(verticalKeys ? 1 : 64))
    {
      if (cursor[1] > 0)
      {
        cursor[1] -= 1;
        if (cursor[0] > cursor[1])
          cursor[0] -= 1;
      }
      else if ((wrap) && (count >= visible))
      {
        cursor[1] = (count - 1);
        cursor[0] = (count - visible);
      }
    }
    else if (ClipRegion.isKeyPressed(verticalKeys ? 16 : 4))
    {
      if (cursor[1] < count - 1)
      {
        cursor[1] += 1;
        if (cursor[0] + visible <= cursor[1])
          cursor[0] += 1;
      }
      else if (wrap)
      {
        cursor[1] = 0;
        cursor[0] = 0;
      }
    }
    else
      moved = false;
    return moved;
  }

  /**
   * Target picker. It sorts units in place by slotIndex, so the caller's array order changes. An
   * empty list or maxTargets 0 returns an empty array without showing a screen. Back, when
   * cancelable, returns null.
   */
  public static BattleUnit[] selectTargets(BattleUnit actor, BattleUnit[] units, int maxTargets, boolean cancelable)
  {
    BattleUnit[] targets;
    if ((units.length == 0) || (maxTargets == 0))
    {
      targets = new BattleUnit[0];
    }
    else
    {
      int selected = 0;
      // The starting selection is set only when a swap brings a unit whose slotIndex equals
      // lastTargetSlot to position k, and only for enemy lists with an actor.
      for (int k = 0; k < units.length - 1; k++)
        for (int m = k + 1; m < units.length; m++)
        {
          if (units[k].slotIndex > units[m].slotIndex)
          {
            BattleUnit swap = units[k];
            units[k] = units[m];
            units[m] = swap;
            if ((units[0] instanceof EnemyUnit) && (actor != null) && (units[k].slotIndex == Battle.currentInstance.lastTargetSlot))
              selected = k;
          }
        }
      // maxTargets above the list size is capped, so at most every unit is marked.
      int count = Math.min(maxTargets, units.length);
      Vector chosen = new Vector();
      Battle.setCaption(units[selected].name);
      Battle.panCameraToUnit(units[selected], 32);
      ClipRegion.clearKeys();
      boolean done = false;
      while (!done)
      {
        ClipRegion.beginInput();
        if (ClipRegion.isKeyPressed(1))
        {
          selected++;
          selected = GameUtil.wrapValue(selected, 0, units.length - 1);
          Battle.setCaption(units[selected].name);
        }
        else if (ClipRegion.isKeyPressed(16))
        {
          selected--;
          selected = GameUtil.wrapValue(selected, 0, units.length - 1);
          Battle.setCaption(units[selected].name);
        }
        else if (ClipRegion.isOkPressed())
        {
          // Chosen units are collected in array order, so the wrapped example above returns units
          // 0, 3 and 4.
          for (int i = 0; i < units.length; i++)
            if (units[i].marked)
              chosen.addElement(units[i]);
          done = true;
        }
        else if ((cancelable) && (ClipRegion.isBackPressed()))
        {
          for (int i = 0; i < units.length; i++)
            units[i].marked = false;
          ClipRegion.endInput();
          return null;
        }
        ClipRegion.endInput();
        int markedCount = 0;
        // mark "count" units starting at the selection, wrapping around the end
        for (int i = 0; i < units.length; i++)
        {
          // Marks count units from the selection, wrapping past the end: with 5 units, selection 3
          // and count 3, units 3 and 4 match the second test and unit 0 the first (i < 3 - 2).
          units[i].marked = (i < count - (units.length - selected)) || ((i >= selected) && (i < selected + count));
          if (units[i].marked)
            markedCount++;
        }
        GameUi.drawBattleScreen(screenGraphics);
        // Cancelable enemy lists show the number of marked enemies as the caption, or the single
        // unit's footer; hero lists and non-cancelable lists draw the party footer.
        if ((cancelable) && (!(units[0] instanceof Hero)))
        {
          if (markedCount > 1)
            Battle.setCaption("选择" + markedCount + "个敌人");
          else
            GameUi.drawRoleFooter(screenGraphics, units[selected]);
        }
        else
          GameUi.drawPartyFooter(screenGraphics, units[selected], selected);
        flushAndWait();
      }
      // For pet lists with an actor, the chosen unit's slotIndex is kept in lastTargetSlot, which
      // the sort above compares against when picking the starting unit.
      if ((units[0] instanceof EnemyUnit) && (actor != null))
        Battle.currentInstance.lastTargetSlot = units[selected].slotIndex;
      // The marks are cleared again before returning.
      for (int i = 0; i < units.length; i++)
        units[i].marked = false;
      targets = new BattleUnit[chosen.size()];
      chosen.copyInto(targets);
    }
    return targets;
  }

  /**
   * Removes roles whose luck or agility is 0 and keeps the others in order; a null array is
   * returned unchanged.
   */
  public static Hero[] filterActiveRoles(Hero[] roles)
  {
    if (roles != null)
    {
      int inactive = 0;
      for (int i = 0; i < roles.length; i++)
        if ((roles[i].luck == 0) || (roles[i].agility == 0))
          inactive++;
      Hero[] active = new Hero[roles.length - inactive];
      int index = 0;
      for (int i = 0; i < roles.length; i++)
        if ((roles[i].luck != 0) && (roles[i].agility != 0))
        {
          active[index] = roles[i];
          index++;
        }
      roles = active;
    }
    return roles;
  }

  public static void showPlotHint()
  {
    showToast("剧情提示已开启，#A022F8点击屏幕左上角或A键@查看", 5);
  }

  public static void showMonsterHint()
  {
    showToast("#A022F8点击屏幕上边中间位置@，查看当前场景中怪物掉落", 5);
  }

  private static void initPageActions()
  {
    // Row order of the pause menu; each entry is a handleMenuChoice code.
    pageActions = new byte[] {
      1, 2, 3, 5, 7, 8, 9, 11 };
  }

  public static void noop()
  {
  }

  /**
   * Pause menu. It always returns false, since the loop only ends once running is false, so
   * runPartyMenu closes after it.
   */
  public static boolean runPauseMenu()
  {
    ClipRegion.clearKeys();
    int[] cursor = { 0, 0 };
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      // visible equals the entry count, so the whole list fits and never scrolls.
      if (!moveCursor(cursor, pageActions.length, pageActions.length))
      {
        if (ClipRegion.isBackPressed())
          running = false;
        else if (ClipRegion.isOkPressed())
          running = !handleMenuChoice(pageActions[cursor[1]]);
      }
      ClipRegion.endInput();
      GameUi.drawGameScreen(screenGraphics);
      GameUi.drawFrameBorders(screenGraphics, (byte)4, true);
      GameUi.drawPauseMenu(screenGraphics, pageActions, pauseMenuItems, cursor[0], cursor[1]);
      flushAndWait();
    }
    // Role sprites are released after the loop whichever way it ended.
    GameUi.releaseRoleSprites();
    return running;
  }

  public static void initAll()
  {
    // Must run before runTitleMenu and runPauseMenu, which index menuActions and pageActions;
    // settingValues is filled separately by initSettings.
    initMenuActions();
    initPageActions();
    noop3();
  }

  public static boolean waitConfirm()
  {
    // Only OK confirms; Back returns false.
    return waitForConfirm(false);
  }

  /**
   * Ends a frame for every menu loop: shows what was drawn, then waits for the next frame.
   */
  public static void flushAndWait()
  {
    gameCore.flush();
    GameData.waitFrame();
  }

  public static Hero selectEquipRole()
  {
    // Offers the names of active roles; Back returns null, and the index maps back into the same
    // filtered array.
    Hero[] roles = filterActiveRoles(GameData.playerTeam.getMembers());
    String[] names = new String[roles.length];
    for (int i = 0; i < roles.length; i++)
      names[i] = roles[i].name;
    int choice = selectOption(0, null, names, true);
    return choice >= 0 ? roles[choice] : null;
  }

  public static void initSettings()
  {
    // Ids 0 to 3 are the ones in settingTable: volume 5, vibration on, scrolling dialog and
    // translucency on. Entries 4 to 7 are not edited by openSettings.
    settingValues = new int[] {
      5, 1, 1, 1, 1, 1, 0, 2 };
  }

  public static void initMenuActions()
  {
    // Title rows in order: new game, continue, settings, help, about and exit. The action codes
    // also index mainMenuItems, so code 4 is shown as "游戏设置".
    menuActions = new byte[] {
      0, 1, 4, 3, 2, 5 };
  }

  public static void resetInput()
  {
    GameUtil.noOp(2);
  }

  /**
   * Title screen loop. Masks 65 and 20 move the selection with wrap, and OK runs runMenuAction,
   * leaving when it returns true. animFrame cycles 0 to 3 for drawTitleScreen.
   * GameData.setState(0) runs after the loop.
   */
  public static void runTitleMenu()
  {
    ClipRegion.clearKeys();
    GameUtil.playMusic(0);
    boolean running = true;
    int animFrame = 0;
    int selected = 0;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isOkPressed())
      {
        if (runMenuAction(screenGraphics, selected))
          running = false;
      }
      else if (ClipRegion.isKeyDown(65))
      {
        selected--;
        selected = GameUtil.wrapValue(selected, 0, menuActions.length - 1);
      }
      else if (ClipRegion.isKeyDown(20))
      {
        selected++;
        selected = GameUtil.wrapValue(selected, 0, menuActions.length - 1);
      }
      ClipRegion.endInput();
      int nextFrame = animFrame + 1;
      GameUi.drawTitleScreen(screenGraphics, menuActions, mainMenuItems, selected, animFrame);
      if (nextFrame > 3)
        nextFrame = 0;
      flushAndWait();
      animFrame = nextFrame;
    }
    GameData.setState(0);
    resetInput();
  }

  private static void drawJingcai()
  {
    // Drawn so that the image's bottom-right corner sits at the screen's bottom-right corner.
    Image image = GameUtil.loadImageCacheTwo("/jingcai.png");
    gameCore.drawImage(image, 0, 360 - image.getWidth(), 360 - image.getHeight());
  }

  public static void showFlyHint()
  {
    showToast("幻兽无视地域飞行，#A022F8点击屏幕右上角或B键@可再次飞起", 5);
  }

  /**
   * hero is not read; the items are shown in a 4 × 4 battle grid.
   */
  public static ItemData chooseBattleItem(ItemData[] items, Hero hero)
  {
    return selectItem(items, 4, 4, true, false);
  }

  /**
   * Mode 0 does nothing. Modes other than 1 and 2 flash with colour 0. setFlash doubles the
   * duration.
   */
  public static void startFlash(int duration, byte mode)
  {
    int color = 0;
    if (mode != 0)
    {
      if (mode == 1)
        color = 16711680;
      else if (mode == 2)
        color = 16777215;
      setFlash(duration, color);
    }
  }

  /**
   * The image's top-left corner is at (10, 336), and "确定" is centred on it.
   */
  private static void drawConfirmButton(Graphics g)
  {
    Image image = GameUtil.loadImageCacheTwo("/u_4.png");
    gameCore.drawImage(image, 0, 10, 336);
    g.setColor(2839622);
    gameCore.drawText(g, "确定", image.getWidth() / 2 + 10, image.getHeight() / 2 + 336, ClipRegion.anchorCenter, true, false, 0);
  }

  /**
   * The image is mirrored into the four corners. Over three frames, each copy moves from half off
   * screen (-width / 2) through a quarter to flush with its corner. Then times more frames
   * alternate a 2-pixel shake with the flush position. The frames are only flushed, with no frame
   * wait.
   */
  public static void drawFlash(Graphics g, int times)
  {
    Image image = GameUtil.loadImageCacheTwo("/a_sudu.png");
    int width = image.getWidth();
    int height = image.getHeight();
    int[][] offsets = { { -width / 2, -height / 2 }, { -width / 4, -height / 4 }, { 0, 0 } };
    for (int i = 0; i < offsets.length; i++)
    {
      GameUi.drawGameScreen(g);
      gameCore.drawRegion(image, 0, 0, width, height, ClipRegion.flipTransform(false, false), offsets[i][0] + 0, offsets[i][1] + 0, 0);
      gameCore.drawRegion(image, 0, 0, width, height, ClipRegion.flipTransform(true, false), 360 - width - offsets[i][0], offsets[i][1] + 0, 0);
      gameCore.drawRegion(image, 0, 0, width, height, ClipRegion.flipTransform(false, true), offsets[i][0] + 0, 360 - height - offsets[i][1], 0);
      gameCore.drawRegion(image, 0, 0, width, height, ClipRegion.flipTransform(true, true), 360 - width - offsets[i][0], 360 - height - offsets[i][1], 0);
      gameCore.flush();
    }
    int[][] shake = { { -2, -2 }, { 0, 0 } };
    for (int i = 0; i < times; i++)
    {
      GameUi.drawGameScreen(g);
      gameCore.drawRegion(image, 0, 0, width, height, ClipRegion.flipTransform(false, false), shake[(i % 2)][0] + 0, shake[(i % 2)][1] + 0, 0);
      gameCore.drawRegion(image, 0, 0, width, height, ClipRegion.flipTransform(true, false), 360 - width - shake[(i % 2)][0], shake[(i % 2)][1] + 0, 0);
      gameCore.drawRegion(image, 0, 0, width, height, ClipRegion.flipTransform(false, true), shake[(i % 2)][0] + 0, 360 - height - shake[(i % 2)][1], 0);
      gameCore.drawRegion(image, 0, 0, width, height, ClipRegion.flipTransform(true, true), 360 - width - shake[(i % 2)][0], 360 - height - shake[(i % 2)][1], 0);
      gameCore.flush();
    }
  }

  /**
   * Each repeat shows one black frame, with a frame wait, and then the colour, which stays on
   * screen until the next drawing.
   */
  private static void flashScreen(Graphics g, int color, int times)
  {
    for (int i = 0; i < times; i++)
    {
      gameCore.fillRect(g, 0, 0, 360, 360, true, 0);
      flushAndWait();
      gameCore.fillRect(g, 0, 0, 360, 360, true, color);
      gameCore.flush();
    }
  }

  /**
   * Tiles the background pictures from x to the right edge with gap pixels between them, each
   * centred vertically. The index cycles from index through count images.
   */
  private static void drawScrollingBg(Graphics g, int index, int x, int gap, int count)
  {
    while (x < 360)
    {
      Image image = GameUtil.loadImageCacheTwo(bgImages[index]);
      int y = (360 - image.getHeight()) / 2;
      gameCore.drawImage(image, 0, x, y);
      x += image.getWidth() + gap;
      index = GameUtil.wrapValue(index + 1, 0, count - 1);
    }
  }

  /**
   * ids and values are parallel; every pair is applied, with no early stop, and the result is true
   * if any of them asks for a restart.
   */
  public static boolean applyAllSettings(int[] ids, int[] values)
  {
    boolean needsRestart = false;
    for (int i = 0; i < values.length; i++)
      if (applySetting(ids[i], values[i]))
        needsRestart = true;
    return needsRestart;
  }

  /**
   * Offers flight, affinity or double experience. It keeps the same guards as handleMenuChoice,
   * and returns true only when a purchase went through.
   */
  public static boolean buyMenu()
  {
    boolean bought = false;
    int choice = selectOptionText(null, "购买幻兽送1000金|购买仙缘送3000金|购买双倍经验送3000金|算了，不买了");
    if (choice == 0)
    {
      if ((GameData.vars[0] >= 8) && (!GameData.hasFlight))
        bought = GameData.purchase(3);
      else
        showToast("已经习得幻兽飞行，无需再次购买", 3);
    }
    else if (choice == 1)
      bought = GameData.purchase(2);
    else if (choice == 2)
    {
      if (GameData.expMultiplier > 1)
        showToast("当前经验为双倍|已经达到上限|不能重复购买", 10);
      else
        bought = GameData.purchase(1);
    }
    return bought;
  }

  /**
   * Sets the owned flag of every weapon entry whose id matches an owned item; runHandbook tab 1
   * opens details only for flagged entries.
   */
  private static void markOwnedItems()
  {
    ItemData[] items = GameData.playerTeam.getAllItems();
    if (items != null)
      for (int i = 0; i < items.length; i++)
        for (int k = 0; k < GameData.weaponUnlocks.length; k++)
          if (items[i].sortOrder == GameData.weaponUnlocks[k][0])
            GameData.weaponUnlocks[k][1] = 1;
  }

  /**
   * Drop viewer. Equipment drops come before item drops in one list, and OK opens a detail card in
   * mode 3 for the highlighted row. The empty-scene message shows only when both lists are null,
   * as resetScene leaves them.
   */
  public static void showMonsters()
  {
    if ((enemiesA == null) && (enemiesB == null))
    {
      showToast("当前场景中没有怪物", 10);
      return;
    }
    int[] cursor = { 0, 0 };
    ItemData[] drops = new ItemData[enemiesA.length + enemiesB.length];
    int count = 0;
    for (int i = 0; i < enemiesA.length; i++)
      drops[(count++)] = enemiesA[i];
    for (int i = 0; i < enemiesB.length; i++)
      drops[(count++)] = enemiesB[i];
    int frame = 0;
    boolean running = true;
    while (running)
    {
      frame++;
      ClipRegion.beginInput();
      if (ClipRegion.isBackPressed())
        running = false;
      else if (ClipRegion.isOkPressed())
        showItemDetail(screenGraphics, cursor[0], cursor[1], 3, drops);
      else if (moveCursor(cursor, 4, count))
        frame = 0;
      ClipRegion.endInput();
      GameUi.drawGameScreen(screenGraphics);
      GameUi.drawFrameBorders(screenGraphics, (byte)9, true);
      GameUi.drawDropList(screenGraphics, cursor, drops);
      flushAndWait();
    }
  }

  public static void resetScene()
  {
    // After this, loadSceneMonsters does nothing until addSceneArmy records an army again.
    varCount = 0;
    sceneIds = null;
    enemiesA = null;
    enemiesB = null;
  }

  /**
   * Rebuilds the drop lists from the armies recorded by addSceneArmy. Every unit of an army is
   * cast to EnemyUnit.
   */
  public static void loadSceneMonsters()
  {
    if (sceneIds != null)
    {
      // Army ids are sorted before loading, so the drop lists come out in the same order whatever
      // order the armies were met in.
      sceneIds = GameUtil.sortShorts(sceneIds, true);
      short[] equipIds = new short[0];
      short[] itemIds = new short[0];
      int itemCount = 0;
      int equipCount = 0;
      for (int k = 0; k < sceneIds.length; k++)
      {
        EnemyArmy army = new EnemyArmy(sceneIds[k]);
        army.load();
        for (int n = 0; n < army.targetCount; n++)
        {
          EnemyUnit pet = (EnemyUnit)army.units[n];
          // Grows each array by copying the old ids aside, allocating the larger array, writing
          // the new unit's ids at the end and copying the old ids back in front.
          int newEquipCount = equipCount + pet.dropEquipIds.length;
          short[] oldEquips = new short[equipCount];
          GameUtil.arraycopy(equipIds, 0, oldEquips, 0, equipCount);
          equipIds = new short[newEquipCount];
          for (int m = 0; m < pet.dropEquipIds.length; m++)
            equipIds[(equipCount + m)] = pet.dropEquipIds[m];
          GameUtil.arraycopy(oldEquips, 0, equipIds, 0, equipCount);
          int newItemCount = itemCount + pet.dropItemIds.length;
          short[] oldItems = new short[itemCount];
          GameUtil.arraycopy(itemIds, 0, oldItems, 0, itemCount);
          itemIds = new short[newItemCount];
          for (int m = 0; m < pet.dropItemIds.length; m++)
            itemIds[(itemCount + m)] = pet.dropItemIds[m];
          GameUtil.arraycopy(oldItems, 0, itemIds, 0, itemCount);
          itemCount = newItemCount;
          equipCount = newEquipCount;
        }
      }
      short[] sortedEquips = GameUtil.sortShorts(equipIds, true);
      short[] sortedItems = GameUtil.sortShorts(itemIds, true);
      // Equipment ids resolve through ItemDb.getItem type 0 and item ids through type 1, as in
      // claimReward.
      enemiesA = new ItemData[sortedEquips.length];
      for (int k = 0; k < enemiesA.length; k++)
        enemiesA[k] = ItemDb.getItem(0, sortedEquips[k]);
      enemiesB = new ItemData[sortedItems.length];
      for (int k = 0; k < enemiesB.length; k++)
        enemiesB[k] = ItemDb.getItem(1, sortedItems[k]);
    }
  }

  /**
   * For each active role, calls equipItem with null for every equipped item, using the item's
   * grade as the slot argument.
   */
  public static void refreshRoleItems()
  {
    Hero[] roles = filterActiveRoles(GameData.playerTeam.getMembers());
    if (roles == null)
      return;
    for (int i = 0; i < roles.length; i++)
    {
      ItemData[] equipment = roles[i].getEquipmentArray();
      if (equipment == null)
        continue;
      for (int k = 0; k < equipment.length; k++)
      {
        if (equipment[k] == null)
          continue;
        roles[i].equipItem(equipment[k].grade, null);
      }
    }
  }

  private static int[] defaultSizes()
  {
    // Width 200 and height 250 of the credits text box, which runCredits also uses to centre it.
    return new int[] { 200, 250 };
  }

  private static String buildStatusText()
  {
    // Starts with three empty lines, then the lead member's level, realm title and cultivation
    // name. The cultivation name is GameData.cultivationNames at level - 1, or "无" at level 0.
    StringBuffer buffer = new StringBuffer().append("|||").append("姓名：方轻云|").append("等级：" + GameData.playerTeam.members[0].level + "|").append("称号：" + GameUi.getRealmName(GameData.playerTeam.members[0]) + "|").append("修真等级：" + (GameData.playerTeam.getCultivationLevel() > 0 ? GameData.cultivationNames[(GameData.playerTeam.getCultivationLevel() - 1)] : "无") + "|");
    ItemData[] equipment = GameData.playerTeam.members[0].getEquipmentArray();
    int score = 0;
    // The equipment score is the sum of rangeValue over the lead member's occupied slots.
    for (int slot = 0; slot < equipment.length; slot++)
    {
      ItemData item = equipment[slot];
      if (item != null)
        score += item.rangeValue;
    }
    // The appraisal line is indexed by vars[68], and the staff lines follow.
    return buffer.append("装备得分：" + score + "|").append("修仙鉴文：" + GameData.appraisals[GameData.vars[68]] + "|" + "|" + "|").append("总监制：青岚|").append("编剧、摄影：石溪|").append("舞台、美术：云舟|").append("技术、剧务：竹影|||").append("剧终").toString();
  }

  /**
   * Credits: the status and staff text scrolls in a box over backgrounds moving 4 pixels left per
   * frame, and each frame sleeps 40 ms. It ends on Back or when tick reaches lines × lineHeight +
   * 250; with 20 lines and a line step of 23 that is 710 frames. Training mode ends and
   * changeScene(-1, -1, -1, -1) runs afterwards.
   */
  public static void runCredits()
  {
    boolean running = true;
    int tick = 0;
    String text = buildStatusText();
    int[] sizes = defaultSizes();
    int textX = (360 - sizes[0]) / 2;
    int textY = (360 - sizes[1]) / 2;
    int lineHeight = ClipRegion.lineHeight + 3;
    int imageCount = bgImages.length;
    String[] lines = GameUtil.splitBar(text);
    int bgIndex = GameUtil.randomRange(0, imageCount - 1);
    int scrollX = 360;
    while (running)
    {
      tick++;
      ClipRegion.beginInput();
      gameCore.fillRect(screenGraphics, 0, 0, 360, 360, true, 0);
      Image image = GameUtil.loadImageCacheTwo(bgImages[bgIndex]);
      drawScrollingBg(screenGraphics, bgIndex, scrollX, 10, imageCount);
      scrollX -= 4;
      // When the first picture has moved fully off the left edge, the next picture leads and the
      // strip restarts at x 10.
      if (scrollX == -image.getWidth())
      {
        bgIndex = GameUtil.wrapValue(bgIndex + 1, 0, imageCount - 1);
        scrollX = 10;
      }
      if (ClipRegion.isBackPressed())
      {
        tick = 0;
        running = false;
      }
      if (tick % ((lines.length * lineHeight + sizes[1]) / 1) == 0)
        running = false;
      GameUi.drawTextBox(screenGraphics, tick, text, textX, textY, sizes[0], sizes[1], GameUi.BLUE_COLORS);
      GameUi.drawBackButton(screenGraphics);
      ClipRegion.endInput();
      gameCore.flush();
      GameData.sleep(40L);
    }
    inTrainingMode = false;
    GameData.changeScene(-1, -1, -1, -1);
  }

  /**
   * Centres the background image, reveals the intro text in a 220 × 220 block with the large font,
   * then closes the screen with runFadeOut.
   */
  public static void showTitle()
  {
    Image image = GameUtil.loadImageFile("/bg.png");
    int x = (360 - image.getWidth()) / 2;
    int y = (360 - image.getHeight()) / 2;
    gameCore.drawImage(image, 0, x, y);
    drawWrappedText(null, introTexts[0], 220, 220, false, GameUi.BLUE_COLORS, true);
    runFadeOut();
  }

  // closes the screen with a grid of growing black squares
  private static void runFadeOut()
  {
    int step = 0;
    while (true)
    {
      int nextStep = step + 1;
      if (step >= 36)
        return;
      screenGraphics.setColor(0);
      for (int row = 0; row < 19; row++)
      {
        int rowShift = -row;
        for (int col = 0; col < 19; col++)
        {
          int diagonal = col + rowShift;
          int inset = 18 - nextStep;
          // Early on, the width and height are zero or negative, so a cell shows nothing until its
          // turn, as with any Graphics.fillRect of that size.
          screenGraphics.fillRect(col * 20 + 0 + inset + diagonal, row * 20 + 0 + inset + diagonal, 20 - (inset + diagonal) * 2, 20 - (diagonal + inset) * 2);
        }
      }
      GameData.canvas.flush();
      GameData.sleep(60L);
      step = nextStep;
    }
  }

  /**
   * Never returns: it keeps reading and releasing input with nothing drawn.
   */
  public static void idleLoop()
  {
    String name = GameData.currentMap.name;
    while (true)
    {
      ClipRegion.beginInput();
      ClipRegion.endInput();
    }
  }

  public static void noop2()
  {
  }

  /**
   * Writes a CSV trace file through FileConnection: first the traced scene ids on one line, then
   * one row per variable with its index and every value written to it, then the dialog lines
   * encoded as gb2312. Returns false if any IOException occurs. varTrace must already exist, which
   * means traceVar has run at least once.
   */
  private static boolean saveTraceFile()
  {
    StringBuffer buffer = new StringBuffer();
    boolean saved;
    try
    {
      // Mode 2 is Connector.WRITE; the file is created if it does not exist before its stream is
      // opened.
      FileConnection file = (FileConnection)Connector.open("file://localhost/var.csv", 2);
      if (!file.exists())
        file.create();
      DataOutputStream stream = file.openDataOutputStream();
      stream.write("Scene Trace\r\n".getBytes());
      for (int i = 0; i < sceneTrace.size(); i++)
      {
        Integer scene = (Integer)sceneTrace.elementAt(i);
        stream.write((scene + ",").getBytes());
      }
      stream.write("\r\n\r\n".getBytes());
      stream.write("Var Trace\r\n".getBytes());
      for (int i = 0; i < varTrace.length; i++)
      {
        Vector values = varTrace[i];
        stream.write((i + ",").getBytes());
        buffer.delete(0, buffer.length());
        for (int j = 0; j < values.size(); j++)
        {
          Integer value = (Integer)values.elementAt(j);
          stream.write((value.intValue() + ",").getBytes());
        }
        stream.write("\r\n".getBytes());
      }
      stream.write("\r\n\r\n".getBytes());
      stream.write("Dialog Trace\r\n".getBytes());
      for (int i = 0; i < dialogTrace.size(); i++)
        stream.write((dialogTrace.elementAt(i) + "\r\n").getBytes("gb2312"));
      stream.flush();
      file.close();
      saved = true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      saved = false;
    }
    return saved;
  }

  /**
   * Lists every hero in GameData.heroes by name; Back returns null, and the choice indexes the
   * same array.
   */
  private static Hero selectRole()
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < GameData.heroes.length; i++)
      buffer.append(GameData.heroes[i].name + "|");
    int choice = selectOptionText("选择角色", buffer.toString());
    return choice < 0 ? null : GameData.heroes[choice];
  }

  public static void noop3()
  {
  }

  public static void noop4()
  {
  }

  /**
   * Party menu with six entries (0 to 5), chosen with keys 64 and 4 and wrapping. OK opens the
   * equipment, bag, skill, training, quest or pause screen. Training and pause can close the menu
   * by returning false. The slide runs on entry and exit, then gameCore.resetState(0).
   */
  public static void runPartyMenu()
  {
    int width = GameUi.WIDTH;
    drawMenuSlide(screenGraphics, width, 44, 0, 0);
    int frame = 0;
    boolean running = true;
    int selected = 0;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isOkPressed())
      {
        switch (selected)
        {
        case 0:
          runEquipScreen();
          break;
        case 1:
          runBagScreen();
          break;
        case 2:
          runSkillScreen();
          break;
        case 3:
          running = runTrainingToggle();
          break;
        case 4:
          runQuestScreen();
          break;
        case 5:
          running = runPauseMenu();
          break;
        default:
          break;
        }
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
      }
      else if (ClipRegion.isKeyPressed(64))
      {
        selected = GameUtil.wrapValue(selected - 1, 0, 5);
        frame = 0;
      }
      else if (ClipRegion.isKeyPressed(4))
      {
        selected = GameUtil.wrapValue(selected + 1, 0, 5);
        frame = 0;
      }
      ClipRegion.endInput();
      GameUi.drawGameScreen(screenGraphics);
      GameUi.drawFrameTop(screenGraphics, width, 44, selected, false);
      flushAndWait();
      frame++;
    }
    drawMenuSlide(screenGraphics, width, 44, 1, selected);
    gameCore.resetState(0);
  }

  /**
   * Returns whether the party menu should stay open. vars[0] below 8 keeps the function locked. In
   * training, a confirmed exit returns to the saved scene, position and facing. Area type 2
   * refuses entry. Otherwise the current place is saved and the player moves to scene 44 at (167,
   * 232), facing 1.
   */
  public static boolean runTrainingToggle()
  {
    boolean stayInMenu = true;
    if (GameData.vars[0] < 8)
      showMessageDefault("此功能尚未开启");
    else if (inTrainingMode)
    {
      if (showConfirmDialog("您是否要结束元婴修炼？", true))
      {
        inTrainingMode = false;
        GameData.changeScene(savedLevel, savedX, savedY, savedDir);
        stayInMenu = false;
      }
    }
    else if (RoleSprite.areaType == 2)
    {
      showToast("元婴圣地，不能使用幻兽飞行", 80);
    }
    else
    {
      savedLevel = GameData.sceneId;
      savedX = GameData.currentMap.heroSprite.x;
      savedY = GameData.currentMap.heroSprite.y;
      savedDir = GameData.currentMap.heroSprite.direction;
      trainingDir = 1;
      inTrainingMode = true;
      GameData.changeScene(TRAINING_SCENE, TRAINING_X, TRAINING_Y, trainingDir);
      stayInMenu = false;
    }
    return stayInMenu;
  }

  /**
   * Equipment screen with three levels. Without a panel, keys 64 and 4 switch roles and OK enters
   * the panel. In the panel, a slot from 0 to 5 is picked. While choosing, a 2 × 5 grid offers
   * candidates for that slot. Back steps out one level. Changes are shown through applyStatDelta
   * and made only when confirmed.
   */
  private static void runEquipScreen()
  {
    GameUi.initRoleSprites();
    Hero[] roles = filterActiveRoles(GameData.playerTeam.getMembers());
    Hero role = roles[0];
    int[] cursor = { 0, 0 };
    ItemData[] equipment = role.getEquipmentArray();
    for (int i = 0; i < GameUi.roleSprites.length; i++)
      GameUi.roleSprites[i].play(1, false, false, true, false, GameUi.LEFT + 48, 176);
    new ItemData();
    ItemData[] candidates = null;
    boolean showCursor = true;
    boolean inPanel = false;
    boolean choosing = false;
    int slot = 0;
    int roleIndex = 0;
    int frame = 0;
    while (true)
    {
      ClipRegion.beginInput();
      if (inPanel)
      {
        if (choosing)
        {
          showCursor = true;
          if (moveGridCursor(cursor, 2, 5, candidates.length))
          {
            frame = 0;
            showCursor = true;
          }
          else if (ClipRegion.isOkPressed())
          {
            ItemData picked = pickItem(candidates, cursor);
            int action;
            // The three menus are mapped to common codes: 0 equips or replaces, 1 unequips, 2
            // cancels. "卸下|取消" shifts 0 to 1 and 1 to 2; "装备|取消" maps 1 to 2. Back stays -1.
            if ((picked != null) && (equipment[slot] != null))
            {
              action = selectOptionText(null, "替换|卸下|取消");
            }
            else if ((picked == null) && (equipment[slot] != null))
            {
              action = selectOptionText(null, "卸下|取消");
              if (action >= 0)
                action++;
            }
            else
            {
              // An empty cell on an empty slot offers nothing; the continue also skips drawing for
              // that frame.
              if ((picked == null) || (equipment[slot] != null))
              {
                ClipRegion.endInput();
                continue;
              }
              action = selectOptionText(null, "装备|取消");
              if (action == 1)
                action++;
            }
            if ((action == 0) || (action == 1))
            {
              if (action == 1)
              {
                // The delta compares no item with the current one. After confirming, the slot is
                // cleared, the candidate list is rebuilt and the grid closes.
                if (applyStatDelta(role, role.compareStats(null, equipment[slot]), true, true))
                {
                  role.equipItem(slot, null);
                  equipment[slot] = null;
                  candidates = role.getEquippableItems(slot);
                  showCursor = false;
                  choosing = !choosing;
                }
              }
              else if (action == 0)
              {
                // The item is checked against canAfford before the stat preview; a refusal shows
                // statusMessage and keeps the grid open.
                if ((picked != null) && (!role.canAfford(picked)))
                {
                  showToast(role.statusMessage, -1);
                  showCursor = false;
                  ClipRegion.endInput();
                  continue;
                }
                if (applyStatDelta(role, role.compareStats(picked, equipment[slot]), true, true))
                {
                  role.equipItem(slot, picked);
                  equipment[slot] = picked;
                  candidates = role.getEquippableItems(slot);
                  showCursor = false;
                  choosing = !choosing;
                }
              }
            }
          }
          else if (ClipRegion.isBackPressed())
          {
            cursor[1] = 0;
            cursor[0] = 0;
            showCursor = false;
            choosing = false;
          }
        }
        else
        {
          if ((ClipRegion.isKeyPressed(1)) || (ClipRegion.isKeyPressed(64)))
          {
            // Adding 5 modulo 6 steps back with wrap: slot 0 goes to 5. Slot 5 only reports
            // whether the set bonus is active and opens no grid.
            slot += 5;
            slot %= 6;
            frame = 0;
          }
          else if ((ClipRegion.isKeyPressed(16)) || (ClipRegion.isKeyPressed(4)))
          {
            slot++;
            slot %= 6;
            frame = 0;
          }
          else if (ClipRegion.isOkPressed())
          {
            if (slot == 5)
            {
              if (equipment[slot] == null)
                showToast("套装属性未激活", 5);
              else
                showToast("套装属性已激活，请在右侧的属性面板中查看。", 5);
            }
            else
            {
              choosing = !choosing;
              cursor[1] = 0;
              cursor[0] = 0;
              candidates = role.getEquippableItems(slot);
              role.getEquippedItem(slot);
              frame = 0;
            }
          }
          else if (ClipRegion.isBackPressed())
          {
            slot = 0;
            frame = 0;
            inPanel = false;
            showCursor = true;
          }
          ClipRegion.endInput();
        }
      }
      else if (ClipRegion.isOkPressed())
      {
        showCursor = false;
        inPanel = true;
      }
      else
      {
        if (ClipRegion.isBackPressed())
          return;
        if (ClipRegion.isKeyDown(64))
        {
          // Role switching stops at the first and last active role instead of wrapping, and resets
          // the slot to 0.
          if (roleIndex > 0)
            roleIndex--;
          role = roles[roleIndex];
          slot = 0;
          frame = 0;
        }
        else if (ClipRegion.isKeyDown(4))
        {
          if (roleIndex + 1 < roles.length)
            roleIndex++;
          role = roles[roleIndex];
          slot = 0;
          frame = 0;
        }
      }
      // Reloaded every frame so that changes made above, or a role switch, show at once.
      equipment = role.getEquipmentArray();
      frame++;
      GameUi.drawGameScreen(screenGraphics);
      GameUi.drawFrame(screenGraphics, (byte)0, choosing ? (byte)-1 : (byte)1, (byte)12);
      GameUi.drawRolePage(screenGraphics, roleIndex, roles, role, 3, 2, equipment, slot, cursor, choosing ? 0 : frame, showCursor);
      if (choosing)
      {
        // The detail item is passed only when the cursor is on a real candidate, not on an empty
        // grid cell.
        if (cursor[1] < candidates.length)
          GameUi.drawEquipChoices(screenGraphics, 2, 5, cursor[0], cursor[1], slot, candidates, frame, candidates[cursor[1]]);
        else
          GameUi.drawEquipChoices(screenGraphics, 2, 5, cursor[0], cursor[1], slot, candidates, frame, null);
      }
      else if (inPanel)
      {
        GameUi.drawItemSlot(screenGraphics, equipment[slot], GameUi.LEFT + 72, 116, 0, frame);
      }
      ClipRegion.endInput();
      flushAndWait();
    }
  }

  /**
   * Skill screen. Unfocused, keys 1 and 16 cycle through the active roles with wrap, and OK or key
   * 4 focuses that role's skill list. Focused, the list scrolls four rows at a time and Back
   * unfocuses. Back while unfocused leaves.
   */
  private static void runSkillScreen()
  {
    int[] cursor = { 0, 0 };
    Hero[] roles = filterActiveRoles(GameData.playerTeam.getMembers());
    Hero role = roles[0];
    ItemData[] skills = role.getLearnedSkills();
    boolean focused = false;
    boolean done = false;
    int roleIndex = 0;
    int frame = 0;
    while (!done)
    {
      ClipRegion.beginInput();
      if (focused)
      {
        if ((skills != null) && (moveCursor(cursor, 4, skills.length)))
        {
          frame = 0;
        }
        else if (ClipRegion.isBackPressed())
        {
          focused = !focused;
          frame = 0;
        }
      }
      else if (ClipRegion.isKeyPressed(1))
      {
        roleIndex--;
        roleIndex = GameUtil.wrapValue(roleIndex, 0, roles.length - 1);
      }
      else if (ClipRegion.isKeyPressed(16))
      {
        roleIndex++;
        roleIndex = GameUtil.wrapValue(roleIndex, 0, roles.length - 1);
      }
      else if ((ClipRegion.isOkPressed()) || (ClipRegion.isKeyDown(4)))
      {
        if (!focused)
        {
          focused = !focused;
          cursor[1] = 0;
          cursor[0] = 0;
        }
      }
      else if (ClipRegion.isBackPressed())
      {
        done = true;
      }
      ClipRegion.endInput();
      // The skill list is reloaded only when the shown role changes, and the cursor is reset with
      // it.
      if (roles[roleIndex] != role)
      {
        role = roles[roleIndex];
        if (!focused)
        {
          cursor[1] = 0;
          cursor[0] = 0;
          skills = role.getLearnedSkills();
        }
      }
      frame++;
      GameUi.drawGameScreen(screenGraphics);
      GameUi.drawFrame(screenGraphics, (byte)3, (byte)10, (byte)12);
      GameUi.drawSkillPanel(screenGraphics, roleIndex, role, roles, skills, cursor[0], cursor[1], focused, frame);
      flushAndWait();
    }
  }

  /**
   * Bag screen over five categories, 0 to 4, cycled with keys 1 and 16. cursor[1] is -1 while
   * unfocused, so nothing is selected. OK or key 4 focuses the 4 × 4 grid on its first cell, and
   * OK there opens chooseItemAction. ItemData.clearTables runs on leaving.
   */
  private static void runBagScreen()
  {
    int[] cursor = { 0, -1 };
    ItemData[] items = getItemsByType(0);
    boolean focused = false;
    boolean running = true;
    ItemData selected = null;
    int category = 0;
    int frame = 0;
    while (running)
    {
      ClipRegion.beginInput();
      if (focused)
      {
        if ((items != null) && (moveGridCursor(cursor, 4, 4, items.length)))
        {
          selected = pickItem(items, cursor);
          frame = 0;
        }
        else if (ClipRegion.isOkPressed())
        {
          if (chooseItemAction(category, selected))
          {
            // After an action the list is reloaded; if it shrank below the cursor, the cursor goes
            // back to the first cell.
            items = getItemsByType(category);
            if (cursor[1] >= items.length)
            {
              cursor[0] = 0;
              cursor[1] = 0;
            }
            selected = pickItem(items, cursor);
          }
        }
        else if (ClipRegion.isBackPressed())
        {
          focused = !focused;
          cursor[1] = -1;
          selected = null;
          frame = 0;
        }
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
      }
      else if (ClipRegion.isKeyPressed(1))
      {
        category = GameUtil.wrapValue(category - 1, 0, 4);
        items = getItemsByType(category);
        frame = 0;
      }
      else if (ClipRegion.isKeyPressed(16))
      {
        category = GameUtil.wrapValue(category + 1, 0, 4);
        items = getItemsByType(category);
        frame = 0;
      }
      else if ((ClipRegion.isOkPressed()) || (ClipRegion.isKeyDown(4)))
      {
        focused = !focused;
        cursor[1] = 0;
        cursor[0] = 0;
        selected = pickItem(items, cursor);
        frame = 0;
      }
      ClipRegion.endInput();
      frame++;
      GameUi.drawGameScreen(screenGraphics);
      GameUi.drawFrame(screenGraphics, (byte)2, (byte)10, (byte)12);
      GameUi.drawItemPanel(screenGraphics, 4, 4, category, cursor[0], cursor[1], items, frame, selected, focused);
      flushAndWait();
    }
    ItemData.clearTables();
  }

  /**
   * Quest screen over tabs 0 and 1. Mask 17 switches tab through adjustIndex, which wraps over two
   * tabs and reloads the rows. OK or key 4 focuses the list; OK on a row runs claimReward. Back
   * unfocuses, then leaves. A hint box shows whenever questHint returns text.
   */
  private static void runQuestScreen()
  {
    int frame = 0;
    byte tab = 0;
    int[][] quests = ItemDb.getQuests((byte)0);
    int[] cursor = { 0, -1 };
    boolean focused = false;
    boolean running = true;
    while (running)
    {
      ClipRegion.beginInput();
      if (focused)
      {
        if (moveCursor(cursor, 4, quests.length))
        {
          frame = 0;
        }
        else if (ClipRegion.isOkPressed())
        {
          if ((cursor[1] < quests.length) && (cursor[1] > -1))
          {
            claimReward(tab, focused, quests, cursor[0], cursor[1], frame);
            ClipRegion.endInput();
            // This continue and the one after focusing skip drawing for that frame, since endInput
            // has already been called.
            continue;
          }
        }
        else if (ClipRegion.isBackPressed())
        {
          cursor[1] = -1;
          cursor[0] = 0;
          focused = false;
        }
      }
      else if (ClipRegion.isKeyDown(17))
      {
        tab = (byte)adjustIndex(tab, 2, true);
        quests = ItemDb.getQuests(tab);
      }
      else if ((ClipRegion.isKeyDown(4)) || (ClipRegion.isOkPressed()))
      {
        focused = !focused;
        cursor[1] = 0;
        cursor[0] = 0;
        ClipRegion.endInput();
        continue;
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
      }
      ClipRegion.endInput();
      frame++;
      GameUi.drawGameScreen(screenGraphics);
      GameUi.drawFrame(screenGraphics, (byte)1, (byte)2, (byte)12);
      GameUi.drawQuestPanel(screenGraphics, tab, focused, quests, cursor[0], cursor[1], frame, false);
      String hint = questHint(tab, quests, cursor[0], cursor[1]);
      if (!hint.equals(""))
        GameUi.drawHintBox(screenGraphics, hint, GameUi.LEFT + 8, 106, 70, 88, frame, focused);
      flushAndWait();
    }
  }

  /**
   * Records the army id from the sprite's parameter 1. sceneIds {12, 30} with varCount 2 becomes
   * {12, 30, 7} when army 7 is added. A null sprite is ignored.
   */
  public static void addSceneArmy(RoleSprite sprite)
  {
    if (sprite == null)
      return;
    short armyId = sprite.getParam(1);
    int oldCount = varCount;
    varCount += 1;
    // On the first call the array is created with one slot so that the copy of zero old entries
    // below has a source.
    if (sceneIds == null)
      sceneIds = new short[varCount];
    short[] grown = new short[varCount];
    GameUtil.arraycopy(sceneIds, 0, grown, 0, oldCount);
    grown[(varCount - 1)] = armyId;
    sceneIds = new short[varCount];
    GameUtil.arraycopy(grown, 0, sceneIds, 0, varCount);
  }

  public static void paintOverlay(Graphics g)
  {
  }

  /**
   * Waits for Back (false) or a confirmation (true), with Back tested first. Keys pressed earlier
   * are cleared at the start, so they cannot end the wait. anyKey is passed to
   * ClipRegion.isConfirmed.
   */
  public static boolean waitForConfirm(boolean anyKey)
  {
    boolean done = false;
    boolean confirmed = false;
    ClipRegion.clearKeys();
    while (!done)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isBackPressed())
      {
        done = true;
        confirmed = false;
      }
      else if (ClipRegion.isConfirmed(anyKey))
      {
        done = true;
        confirmed = true;
      }
      ClipRegion.endInput();
      GameData.waitFrame();
    }
    return confirmed;
  }

  /**
   * Position i in values is taken as the setting id, unlike applyAllSettings, which takes the ids
   * separately.
   */
  public static boolean applySettings(int[] values)
  {
    boolean needsRestart = false;
    for (int i = 0; i < values.length; i++)
      if (applySetting(i, values[i]))
        needsRestart = true;
    return needsRestart;
  }

  /**
   * Adds "+" to text not starting with "-": "15" becomes "+15", giving glyphs 12, 2 and 6.
   */
  public static byte[] encodeString(String text, boolean signed)
  {
    if ((signed) && (!text.startsWith("-")))
      return encodeString("+" + text);
    return encodeString(text);
  }

  /**
   * Story page with particles: the picture, text box and particles are redrawn each frame until
   * Back.
   */
  private static void showParticlePage(int index, String text)
  {
    boolean running = true;
    GameUi.initParticles(index, 160);
    int frame = 0;
    while (running)
    {
      frame++;
      ClipRegion.beginInput();
      GameUi.drawCg(screenGraphics, index);
      GameUi.drawTextBox(screenGraphics, frame, text, 120, 180, 120, 60, GameUi.BLUE_COLORS);
      GameUi.drawParticles(screenGraphics, 30, 160, 140);
      if (ClipRegion.isBackPressed())
        running = false;
      ClipRegion.endInput();
      flushAndWait();
    }
  }

  /**
   * Shows two frames of the image at y 100, with x at 180 - width and then 360 - width, so it ends
   * right-aligned. Then it holds for one second.
   */
  public static void drawSplash(Graphics g)
  {
    Image image = GameUtil.loadImageCacheTwo("/tou.png");
    int width = image.getWidth();
    int height = image.getHeight();
    int startX = -width;
    for (int i = 1; i <= 2; i++)
    {
      gameCore.fillRect(g, 0, 100, 360, height, true, 0);
      gameCore.drawImage(image, 0, i * 180 + startX, 100);
      gameCore.flush();
    }
    GameData.sleep(1000L);
  }

  public static void setAnimFlag(boolean enabled)
  {
    GameUi.animEnabled = enabled;
  }

  public static boolean showConfirmDialog(String text, boolean flag)
  {
    return confirmBox(text, flag, null);
  }

  /**
   * Non-negative values get a "+" when signed: 7 gives "+7", glyphs 12 and 8, while -3 gives
   * glyphs 13 and 4 through encodeInt.
   */
  public static byte[] encodeSignedInt(int value, boolean signed)
  {
    if ((signed) && (value >= 0))
      return encodeString("+" + value);
    return encodeInt(value);
  }

  /**
   * Cultivation screen. The list shows the 10 - level remaining realms, and only its first row,
   * the next realm, can be trained. A confirmed and paid step raises the level, applies that
   * level's stat bonuses and reports the new realm name. At level 10 OK only shows the maximum
   * message.
   */
  public static void runLevelUp(Graphics g)
  {
    int[] cursor = { 0, 0 };
    int level = GameData.playerTeam.getCultivationLevel();
    int nextLevel = level + 1;
    boolean running = true;
    int frame = 0;
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isOkPressed())
      {
        if (GameData.playerTeam.getCultivationLevel() == 10)
        {
          showToast("元婴已经修炼到最高级别", 4);
          continue;
        }
        // only the entry right after the current level can be trained
        if (level + 1 == cursor[1] + level + 1)
        {
          // The test above reduces to cursor[1] == 0. The confirmation comes before spendAffinity,
          // so declining never costs 仙缘, and a failed payment leaves the level unchanged.
          if ((nextLevel <= GameData.cultivationNames.length) && (confirmBoxSized("是否升级到" + GameData.cultivationNames[(nextLevel - 1)] + ",升级之后" + GameData.cultivationDescs[(nextLevel - 1)], false, null, GameUi.WIDTH, 204)) && (GameData.playerTeam.spendAffinity(GameData.cultivationCosts[(nextLevel - 1)])))
          {
            GameData.playerTeam.raiseCultivation();
            applyLevelUpEffects(nextLevel - 1);
            // The decrement makes nextLevel the index of the realm just reached, for the message;
            // both values are then read again from the team.
            nextLevel--;
            showMessageDefault("已经成功升级到" + GameData.cultivationNames[nextLevel]);
            level = GameData.playerTeam.getCultivationLevel();
            nextLevel = level + 1;
          }
        }
        else
        {
          showToast("修炼需循序渐进，以防走火入魔", 5);
        }
      }
      else if (!moveCursor(cursor, 3, 10 - level))
      {
        if (ClipRegion.isBackPressed())
          running = false;
      }
      ClipRegion.endInput();
      GameUi.drawFrameBorders(g, (byte)7, false);
      GameUi.drawRealmPanel(g, cursor[0], cursor[1], 10, level, frame);
      frame++;
      flushAndWait();
    }
    gameCore.resetState(0);
  }

  /**
   * Full-screen text reader with a gradient background. Lines are wrapped at 335 pixels and 340 /
   * lineHeight lines fit on a page. Keys 1 and 16 scroll by one line within the text, and Back
   * leaves. centered draws each line centred at x 180 rather than at x 10.
   */
  public static void showScrollText(String text, boolean centered)
  {
    screenGraphics.setFont(ClipRegion.font);
    String[] lines = GameUtil.splitText(text, '|', 335);
    int perPage = 340 / ClipRegion.lineHeight;
    int top = 0;
    int[] colors = { 5205073, 14805960 };
    boolean done = false;
    while (!done)
    {
      ClipRegion.beginInput();
      gameCore.fillGradientRect(screenGraphics, 0, 0, 360, 360, true, colors);
      screenGraphics.setColor(1586213);
      for (int i = 0; (i < perPage) && (top + i < lines.length); i++)
        if (centered)
          gameCore.drawString(screenGraphics, lines[(top + i)], 180, ClipRegion.lineHeight * i + 10, 1);
        else
          gameCore.drawString(screenGraphics, lines[(top + i)], 10, ClipRegion.lineHeight * i + 10, 0);
      if ((ClipRegion.isKeyPressed(1)) && (top > 0))
        top--;
      if (ClipRegion.isKeyPressed(16))
      {
        if (top + perPage < lines.length)
          top++;
      }
      else if (ClipRegion.isBackPressed())
        done = true;
      ClipRegion.endInput();
      GameUi.drawBackButton(screenGraphics);
      flushAndWait();
    }
  }

  /**
   * Handbook with three tabs, cycled with wrap by keys 64 and 4, over 10 rows shown 4 at a time
   * through mask 17. OK opens a detail card, except for a locked weapon on tab 1 or a locked beast
   * on tab 2. Owned weapons are marked once on entry.
   */
  public static void runHandbook(Graphics g)
  {
    int[] cursor = { 0, 0 };
    int tab = 0;
    boolean running = true;
    markOwnedItems();
    while (running)
    {
      ClipRegion.beginInput();
      if (ClipRegion.isOkPressed())
      {
        if (((tab != 1) || (GameData.weaponUnlocks[cursor[1]][1] != 0)) && ((tab != 2) || (GameData.beastUnlocks[cursor[1]][1] != 0)))
          showItemDetail(g, cursor[0], cursor[1], tab, null);
      }
      else if ((ClipRegion.isKeyPressed(64)) || (ClipRegion.isKeyDown(64)))
      {
        tab--;
        tab = GameUtil.wrapValue(tab, 0, 2);
        cursor[1] = 0;
        cursor[0] = 0;
      }
      else if ((ClipRegion.isKeyDown(4)) || (ClipRegion.isKeyPressed(4)))
      {
        tab++;
        tab = GameUtil.wrapValue(tab, 0, 2);
        cursor[1] = 0;
        cursor[0] = 0;
      }
      else if ((ClipRegion.isKeyDown(17)) || (ClipRegion.isKeyPressed(17)))
      {
        moveCursor(cursor, 4, 10);
      }
      else if (ClipRegion.isBackPressed())
      {
        running = false;
      }
      ClipRegion.endInput();
      GameUi.drawFrameBorders(g, (byte)8, false);
      GameUi.drawRankingPanel(g, tab, cursor[0], cursor[1]);
      flushAndWait();
    }
    gameCore.resetState(0);
  }

  /**
   * Stores the value first, then acts on it. Volume is scaled by 10, so 5 becomes 50, and 0 stops
   * sound and clears GameUtil.soundOn. Ids 1 to 3 only report that a restart is needed, whatever
   * the value. Other ids are stored only.
   */
  public static boolean applySetting(int index, int value)
  {
    boolean needsRestart = false;
    settingValues[index] = value;
    switch (index)
    {
    case 0:
      GameUtil.setVolume(value * 10);
      if (value <= 0)
      {
        GameUtil.stopSound();
        GameUtil.soundOn = false;
        break;
      }
      GameUtil.replaySound();
      GameUtil.soundOn = true;
      break;
    case 1:
      needsRestart = true;
      break;
    case 2:
      needsRestart = true;
      break;
    case 3:
      needsRestart = true;
      break;
    default:
      break;
    }
    return needsRestart;
  }

  /**
   * flashTimer is twice duration.
   */
  public static void setFlash(int duration, int color)
  {
    GameUi.flashColor = color;
    GameUi.flashTimer = duration * 2;
  }

  /**
   * Shakes the battle view for the next frames frames: bit 1 of axes shakes it horizontally and
   * bit 2 vertically.
   */
  public static void shake(int frames, int axes)
  {
    GameUi.shakeTimer = frames;
    GameUi.shakeHorizontal = (axes & 1) != 0;
    GameUi.shakeVertical = (axes & 2) != 0;
  }

  /**
   * While set, the battle view is drawn black.
   */
  public static void setDimmed(boolean dimmed)
  {
    GameUi.blackout = dimmed;
  }

  /**
   * Nothing holds a battle phase, so this does nothing.
   */
  public static void setPhase(int phase)
  {
  }

  /**
   * Plays the title text and the three intro scenes in order, each blocking until it is done.
   */
  public static void playIntro(Graphics g)
  {
    showTitle();
    drawIntro1(g);
    drawIntro2(g);
    drawIntro3(g);
  }

  /**
   * Creates one Vector per game variable on first use, then records the value and prints it; index
   * must be below GameData.getVarCount().
   */
  public static void traceVar(int index, int value)
  {
    if (varTrace == null)
    {
      varTrace = new Vector[GameData.getVarCount()];
      for (int i = 0; i < varTrace.length; i++)
        varTrace[i] = new Vector();
    }
    varTrace[index].addElement(new Integer(value));
    System.out.println("setVar " + index + "  value " + value);
  }

  /**
   * First intro scene. The image is drawn at y 60 with black bands above and below, held for four
   * frames. Then a sprite plays once, one frame per frame, centred at x 180 just above the image's
   * bottom edge. Four bursts follow at random positions, each ending with a one-frame flash of
   * colour 16711680.
   */
  private static void drawIntro1(Graphics g)
  {
    Image image = GameUtil.loadImageFile("/m1.png");
    RoleSprite sprite = new RoleSprite("/a_p1", 0, true);
    int frames = sprite.getFrameCount();
    gameCore.fillRect(g, 0, 0, 360, 60, true, 0);
    image.getWidth();
    int height = image.getHeight();
    int imageX = (360 - image.getWidth()) / 2;
    gameCore.fillRect(g, 0, 60, 360, height, true, 0);
    gameCore.drawImage(image, 0, imageX, 60);
    int restHeight = 300 - height;
    int restY = height + 60;
    gameCore.fillRect(g, 0, restY, 360, restHeight, true, 0);
    int ticks = 0;
    boolean waiting = true;
    while (waiting)
    {
      if (++ticks == 4)
        waiting = false;
      flushAndWait();
    }
    sprite.play(0, false, false, false, false, 180, height + 60 - 4);
    for (int i = 0; i < frames; i++)
    {
      gameCore.fillRect(g, 0, 0, 360, 60, true, 0);
      gameCore.drawImage(image, 0, imageX, 60);
      gameCore.fillRect(g, 0, restY, 360, restHeight, true, 0);
      sprite.draw(g);
      flushAndWait();
    }
    for (int i = 0; i < 4; i++)
    {
      RoleSprite burst = new RoleSprite("a_p2", 0, true);
      burst.play(1, false, false, false, false, GameUtil.randomRange(30, 330), GameUtil.randomRange(30, 330));
      int burstFrames = burst.getFrameCount();
      for (int f = 0; f < burstFrames; f++)
      {
        gameCore.fillRect(g, 0, 0, 360, 360, true, 0);
        burst.draw(g);
        gameCore.flush();
        if (f == burstFrames - 1)
          flashScreen(g, 16711680, 1);
      }
    }
    GameUtil.sleepAndGc(100);
  }

  /**
   * Second intro scene, one step every second pass: steps 0 to 2 move two figures and redraw the
   * title shifted by step × 3, step 4 draws the final figures, and step 6 ends the scene. The
   * right figure goes from (232, 75) to (233, 78), (236, 81) and (242, 87); the left one from
   * (100, 106) to (97, 104), (92, 102) and (85, 96).
   */
  private static void drawIntro2(Graphics g)
  {
    Image title = GameUtil.loadImageFile("/m2.png");
    Image finalRight = GameUtil.loadImageFile("/m3.png");
    Image movingRight = GameUtil.loadImageFile("/m4.png");
    Image movingLeft = GameUtil.loadImageFile("/m5.png");
    Image finalLeft = GameUtil.loadImageFile("/m6.png");
    title.getWidth();
    int height = title.getHeight();
    int titleX = (360 - title.getWidth()) / 2;
    int restHeight = 300 - height;
    int restY = height + 60;
    int step = 0;
    int[][] rightMoves = { { 1, 3 }, { 3, 3 }, { 6, 6 } };
    int[][] leftMoves = { { -3, -2 }, { -5, -2 }, { -7, -6 } };
    boolean running = true;
    gameCore.fillRect(g, 0, 0, 360, 360, true, 0);
    gameCore.drawImage(title, 0, titleX, 60);
    gameCore.drawImage(movingLeft, 0, 100, 106);
    gameCore.drawImage(movingRight, 0, 232, 75);
    int rightY = 75;
    int rightX = 232;
    int leftY = 106;
    int leftX = 100;
    int tick = 0;
    flushAndWait();
    while (running)
    {
      tick++;
      if (tick % 2 == 0)
      {
        if (step < rightMoves.length)
        {
          rightX += rightMoves[step][0];
          rightY += rightMoves[step][1];
          leftX += leftMoves[step][0];
          leftY += leftMoves[step][1];
          gameCore.drawRegion(title, title.getWidth() - step * 3, 0, step * 3, title.getHeight(), 0, titleX, 60, 0);
          gameCore.drawRegion(title, 0, 0, title.getWidth(), title.getHeight(), 0, step * 3 + titleX - 1, 60, 0);
          gameCore.drawImage(movingLeft, 0, leftX, leftY);
          gameCore.drawImage(movingRight, 0, rightX, rightY);
        }
        if (step == 4)
        {
          gameCore.drawRegion(title, title.getWidth() - step * 3, 0, step * 3, title.getHeight(), 0, titleX, 60, 0);
          gameCore.drawRegion(title, 0, 0, title.getWidth(), title.getHeight(), 0, step * 3 + titleX - 1, 60, 0);
          gameCore.drawImage(finalLeft, 0, 100, 68);
          gameCore.drawImage(finalRight, 0, 225, 116);
        }
        if (step == 6)
          running = false;
        step++;
      }
      gameCore.flush();
    }
    GameData.sleep(500L);
    GameUtil.sleepAndGc(10);
  }

  /**
   * Third intro scene: two bands centred vertically with a figure on each, redrawn at three
   * positions, followed by two colour flashes and a black screen. margin is half of what the two
   * bands leave free. Drawing happens when tick is a multiple of 4. Step 0 adds an extra tick, so
   * the steps fall on ticks 0, 4 and 8, and step 2 holds 1111 ms before the scene ends.
   */
  private static void drawIntro3(Graphics g)
  {
    Image topFigure = GameUtil.loadImageFile("/m8.png");
    Image bottomFigure = GameUtil.loadImageFile("/m7.png");
    Image topBand = GameUtil.loadImageFile("/m9.png");
    Image topCorner = GameUtil.loadImageFile("/m11.png");
    Image bottomBand = GameUtil.loadImageFile("/m10.png");
    Image bottomCorner = GameUtil.loadImageFile("/m12.png");
    boolean running = true;
    int tick = 0;
    int margin = (360 - topBand.getHeight() * 2) / 2;
    int bottomMarginY = 360 - margin;
    int topY = margin + 0;
    int bottomY = margin + 0 + topBand.getHeight();
    int[] topXs = { 170, 70, 50 };
    int[] bottomXs = { 40, 64, 140 };
    int step = 0;
    while (running)
    {
      if (tick % 4 == 0)
      {
        gameCore.fillRect(g, 0, 0, 360, margin, true, 0);
        GameUi.drawImageSprite(g, topBand, 0, topY, 360, topBand.getHeight());
        gameCore.drawImage(topCorner, 0, 360 - topCorner.getWidth(), margin + 0);
        GameUi.drawImageSprite(g, bottomBand, 0, bottomY, 360, bottomBand.getHeight());
        gameCore.drawImage(bottomCorner, 0, 0, margin + 0 + topBand.getHeight());
        gameCore.fillRect(g, 0, bottomMarginY, 360, margin, true, 0);
        gameCore.drawImage(topFigure, 0, topXs[step], topY);
        gameCore.drawImage(bottomFigure, 0, bottomXs[step], bottomY);
        if (step == 0)
          tick++;
        if (step == 2)
          GameData.sleep(1111L);
        if (step == topXs.length - 1)
          running = false;
        step++;
      }
      tick++;
      gameCore.flush();
    }
    GameData.waitFrame();
    GameUtil.sleepAndGc(20);
    flashScreen(g, 16777215, 2);
    gameCore.fillRect(g, 0, 0, 360, 360, true, 0);
    gameCore.flush();
  }

  /**
   * Passes no scene, so showMessage does not redraw the game screen behind the box.
   */
  public static void showToast(String text, int duration)
  {
    showMessage(text, duration, null);
  }

  /**
   * Back is allowed, so callers must handle -1.
   */
  public static int selectOptionText(String title, String options)
  {
    return selectWithText(0, title, options, true, null);
  }

  // maps each character to its glyph index in the number font
  public static byte[] encodeString(String text)
  {
    // Space maps to 0, digits '0' to '9' to 1 to 10, '/' to 11, '+' and ':' both to 12, '-' to 13,
    // '%' to 14 and '.' to 15. Five other characters share indexes 14 to 17. Any other character
    // goes through the digit formula, so 'A' would give 18.
    byte[] glyphs = new byte[text.length()];
    for (int i = 0; i < glyphs.length; i++)
    {
      int c = text.charAt(i);
      switch (c)
      {
      case 32:
        glyphs[i] = 0;
        break;
      case 37:
        glyphs[i] = 14;
        break;
      case 43:
        glyphs[i] = 12;
        break;
      case 45:
        glyphs[i] = 13;
        break;
      case 46:
        glyphs[i] = 15;
        break;
      case 47:
        glyphs[i] = 11;
        break;
      case 58:
        glyphs[i] = 12;
        break;
      case 20043:
        glyphs[i] = 16;
        break;
      case 25265:
        glyphs[i] = 17;
        break;
      case 26292:
        glyphs[i] = 16;
        break;
      case 36991:
        glyphs[i] = 15;
        break;
      case 38378:
        glyphs[i] = 14;
        break;
      default:
        c -= 48;
        glyphs[i] = (byte)(c + 1);
        break;
      }
    }
    return glyphs;
  }

  public static void showMessageDefault(String text)
  {
    // Duration -1 means the message waits for a key.
    showToast(text, -1);
  }

  public static boolean confirmDefault(String text)
  {
    // A plain confirmation box with no scene behind it.
    return showConfirmDialog(text, true);
  }

  public static void traceDialog(String line)
  {
    // Appends the line to dialogTrace, which saveTraceFile writes out.
    dialogTrace.addElement(line);
  }

  public void noop6(int value)
  {
  }
}
