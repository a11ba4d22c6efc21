/*
 * Holds the whole game state in static fields and drives the game. mainLoop shows the title menu
 * and then runs scenes one after another, while changeScene keeps naming the next one. newGame and
 * readGame both fill the state and queue nextSceneId, and runScene loads that scene next.
 * writeGame and readGame must keep the same field order in the record. The fixed tables are filled
 * by the static initialisers in declaration order, and resetProgress resets the flag and counter
 * fields together.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.belranex.t11.XMessage;

/**
 * Game state and tables, all static: the engine handles, the scene flow and main loop, saving and
 * loading, the party and script variables, flags, purchases and the fixed game tables.
 *
 * The static initialisers touch no other game class: GameUtil reads soundTable while it
 * initialises, and GameUi/GameMenu copy the canvas while they do.
 *
 * Save slot i is the first record of record store "game_save_i" (big-endian):
 * UTF label (GameUtil.formatTimestamp), UTF info (scene name and leader level), s32 scene id,
 * s32 hero x, s32 hero y, s32 hero direction, ints vars, s8 hero count and one Hero.writeSaveData
 * record per hero in GameData.heroes order, s8 member count and s8 hero index per member, s8
 * current role (party index, -1 none), s16 n + n x (s16 id, s16 count) bag items, the same for the
 * bag equipment, s32 money, s32 仙缘, s8 cultivation level, s32 expMultiplier, bool hasFlight,
 * bool hasStealSkill, s16 levelCap, s32 unlockFlags, bool itemEnabled, bool menuEnabled,
 * s32 musicId, then ints purchased, levelUpShown, levelRewardClaimed, collectRewardClaimed,
 * rewardStates, weapon seen flags, beast seen flags, achievementCounts, itemUseCounts, and
 * s32 battleCount, winCount, escapeCount, fleeCount. "ints" is s16 n followed by n s32.
 * The settings are the first record of "game_settings": ints GameMenu.settingValues.
 */
public class GameData {
	/**
	 * Sizes the roster and the rows of learnSkillTable; loadHeroes reads records 0 to 2 of
	 * /hero.bin.
	 */
	public static final int HERO_COUNT = 3;
	/**
	 * resetProgress allocates vars at this size, and readGame copies at most this many saved
	 * values.
	 */
	public static final int VAR_COUNT = 256;
	/** The scene a new game starts in (file /s1, first entry) and the hero's place there. */
	public static final int FIRST_SCENE = 10;
	public static final int FIRST_X = 180;
	public static final int FIRST_Y = 180;
	public static final int FIRST_DIRECTION = 0;
	public static final int START_MONEY = 500;
	/** Milliseconds per frame, as StageScene.run paces its frames. */
	public static final int FRAME_TIME = 80;
	/** Money the money pack (purchase 8) gives. */
	public static final int MONEY_PACK = 10000;
	/**
	 * The slot number is appended to the name, as in "game_save_0".
	 */
	private static final String SLOT_STORE = "game_save_";
	private static final String SETTINGS_STORE = "game_settings";

	// ---------------------------------------------------------------- engine handles
	public static ClipRegion canvas;
	public static Graphics graphics;
	public static XMessage message;
	public static ClipRegion gameState;
	/**
	 * Time the last frame ended, set by waitFrame. It starts at 0, so the first call only yields.
	 */
	private static long frameStart;

	// ---------------------------------------------------------------- scene flow and saving
	public static StageScene currentMap;
	/** Id of the current scene, as given to StageScene.loadStage. */
	public static int sceneId;
	public static int gameMode;
	/** Slot last saved or loaded in this game, -1 for none. */
	public static int saveSlot = -1;
	public static int thumbWidth = 24;
	/** Seven slot rows of thumbHeight + 10 fit the 128-pixel list of GameUi.drawSaveSlots. */
	public static int thumbHeight = 8;
	/** 0 while the scenes run, 1 at the title. */
	private static int state = 1;
	/**
	 * Only destroy sets this, and both loops of mainLoop test it.
	 */
	private static boolean destroyed;
	/**
	 * Where the next scene starts. nextSceneId -1 means no scene is queued, and runScene sets it
	 * back to -1 once it takes it.
	 */
	private static int nextSceneId = -1, nextX, nextY, nextDir;

	// ---------------------------------------------------------------- party and variables
	public static ItemRules playerTeam;
	/**
	 * The whole roster in /hero.bin order. Party members are these same objects, and writeGame
	 * saves each member as its index here.
	 */
	public static Hero[] heroes;
	/**
	 * writeGame stores its party index, or -1 when no member is this hero.
	 */
	public static Hero currentRole;
	public static int[] vars = new int[VAR_COUNT];

	// ---------------------------------------------------------------- flags and counters
	public static int expMultiplier = 1;
	public static boolean hasFlight;
	public static boolean hasStealSkill;
	public static int unlockFlags;
	public static boolean itemEnabled = true;
	public static boolean menuEnabled = true;
	/** Per purchase id, 1 once bought. */
	private static int[] purchased = new int[11];
	public static int musicId;
	public static int pendingValue;
	public static String pendingText;
	/** Values event scripts read with op 83. Nothing in the game fills them. */
	public static int[] valueTable = new int[16];
	public static int emulatorType;
	/** Row 0 starts with the track GameUtil plays first, the title music. */
	public static int[][] soundTable = {{0}};
	public static int[] achievementCounts = new int[2];
	public static int battleCount, winCount, escapeCount, lastTurnCount;
	public static int fleeCount;
	public static int[] itemUseCounts = new int[113];

	// ---------------------------------------------------------------- hero growth
	/** Exp to leave level L is expTable[L]; 99 is the top level. */
	public static int[] expTable = new int[100];
	/**
	 * New games start at 60; purchase 9 raises it to expTable.length - 1, which is 99. Purchase 4
	 * never levels past it.
	 */
	public static int levelCap = 60;
	/** Skill learned on reaching [hero][level], -1 none. */
	public static short[][] learnSkillTable = new short[HERO_COUNT][100];
	/** Base speed by hero. */
	public static int[] baseDefenses = {20, 16, 24};
	public static int[] levelUpShown = new int[5];
	public static String[] levelUpValues = {
			"等级达到10级，可以去商店购买更好的装备了",
			"等级达到20级，记得用秘籍提升技能",
			"等级达到30级，镶嵌灵石可以强化武器和铠甲",
			"等级达到40级，修炼元婴可以大幅提升能力",
			"等级达到50级，目前的等级上限为60级"
	};
	/** Per set: piece ids, piece counts, the bonus record worn in the last slot at each count. */
	public static int[][][] setBonusTable = {
			{{256, 257, 258, 259, 260}, {3, 4, 5}, {266, 267, 268}},
			{{261, 262, 263, 264, 265}, {3, 4, 5}, {269, 270, 271}}
	};
	/** Title by [hero][level band]: below 10, 10s, 20s, 30s, 40s, 50..79, 80..98, 99. */
	public static String[][] levelTitles = {
			{"初出茅庐", "剑道新秀", "青锋少侠", "剑气纵横", "一代剑客", "剑道宗师", "剑仙", "剑神"},
			{"初学乍练", "妙手仁心", "杏林新秀", "回春妙手", "悬壶济世", "医道宗师", "药王", "医仙"},
			{"无名小卒", "暗影新秀", "夜行客", "追魂使", "无影刺客", "刺道宗师", "鬼影", "影神"}
	};

	static {
		// Exp grows with the square of the level: expTable[0] = 100, expTable[10] = 100 + 40 * 100
		// = 4100, expTable[99] = 392140.
		for (int i = 0; i < expTable.length; i++) {
			expTable[i] = 100 + 40 * i * i;
		}
		// Every entry starts at -1 (none) before the four learning levels are written.
		for (int h = 0; h < HERO_COUNT; h++) {
			for (int i = 0; i < 100; i++) {
				learnSkillTable[h][i] = -1;
			}
		}
		// The first tier of each of a hero's skill groups; the first group comes with the hero.
		short[][] learned = {{5, 7, 14, 19}, {35, 28, 40, 45}, {56, 62, 68, 75}};
		// Hero h learns learned[h][k] on reaching levels[k]; for example, hero 1 learns 28 at
		// level 12.
		int[] levels = {5, 12, 20, 28};
		for (int h = 0; h < HERO_COUNT; h++) {
			for (int k = 0; k < levels.length; k++) {
				learnSkillTable[h][levels[k]] = learned[h][k];
			}
		}
	}

	// ---------------------------------------------------------------- economy
	/** Per shop: {{kind}, {ids}}. Shop 0 is also the shop opened in battle. */
	public static int[][][] shopTables = {
			{{1}, {0, 1, 2, 4, 5, 7, 8, 9, 11, 12, 13, 14, 15}},
			{{1}, {16, 20, 21, 27, 31, 35, 38, 44, 48, 52, 56, 61, 66, 71, 77}},
			{{0}, {200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213}},
			{{0}, {214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227}},
			{{0}, {228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241}},
			{{0}, {242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255}},
			{{1}, {2, 3, 6, 7, 8, 10, 15, 105, 106}},
			{{1}, {81, 82, 83, 84, 85, 86}}
	};
	/** Rows {base equipment, gem item, cost, result equipment}. */
	public static int[][] inlayRecipes = new int[32][];
	public static int priceDivisor = 1;

	static {
		// Tier t (0..7) holds the armour 201 + 7t and the three weapons 202 + 7t + hero. A weapon
		// with 火灵石 (105) becomes 272 + 3t + hero, an armour with 玄灵石 (106) becomes 296 + t.
		for (int t = 0; t < 8; t++) {
			// Weapons fill rows 3t + h (0 to 23) and armours rows 24 to 31. For tier 2 and hero 1,
			// weapon 202 + 14 + 1 = 217 with gem 105 at cost 900 becomes 272 + 6 + 1 = 279.
			for (int h = 0; h < 3; h++) {
				inlayRecipes[t * 3 + h] = new int[] {202 + 7 * t + h, 105, 300 * (t + 1), 272 + 3 * t + h};
			}
			// For tier 2, armour 215 becomes 298.
			inlayRecipes[24 + t] = new int[] {201 + 7 * t, 106, 300 * (t + 1), 296 + t};
		}
	}

	// ---------------------------------------------------------------- quests and rewards
	/** Main quests: {vars[0] needed, item, equipment}. */
	public static int[][] levelRewards = {
			{1, 1, 205}, {2, 5, 206}, {4, 9, 212}, {6, 7, 213}, {8, 3, 219}, {10, 10, 220}, {12, 105, 226},
			{14, 106, 227}
	};
	public static String[] levelRewardNames = {
			"初入江湖", "崭露头角", "小有名气", "行侠仗义", "御兽飞天", "名动一方", "正邪之争", "逆天改命"
	};
	/** Side quests: {variable, target, item, equipment}. */
	public static int[][] collectRewards = {
			{100, 10, 107, 256}, {101, 10, 108, 257}, {102, 10, 109, 258}, {103, 10, 110, 259}, {104, 10, 111, 260},
			{105, 5, 112, 264}
	};
	public static String[] collectRewardNames = {"猎狼", "除蛇", "伏虎", "斩妖", "驱鬼", "屠龙"};
	public static String[] questHints = {
			"城外的狼群还在作乱，继续清剿吧",
			"山中毒蛇伤人，再去除掉一些",
			"虎患未平，继续上山伏虎",
			"妖物仍在作祟，继续斩妖",
			"夜里仍有鬼火出没，继续驱鬼",
			"恶龙尚未伏诛，还需继续讨伐"
	};
	public static String[] rewardTabNames = {"主线任务", "支线任务"};
	/**
	 * One flag per main quest; resetProgress reallocates it at the length of levelRewards.
	 */
	public static int[] levelRewardClaimed = new int[8];
	/**
	 * One flag per side quest, sized to collectRewards.
	 */
	public static int[] collectRewardClaimed = new int[6];
	/** Rewards granted when a scene starts: 0 none, 1 pending, 2 granted. Nothing sets one pending. */
	public static int[] rewardStates = new int[0];
	/**
	 * rewardStates is always allocated to this length, so both are empty here.
	 */
	public static int[] rewardItems = new int[0];

	// ---------------------------------------------------------------- cultivation
	public static String[] cultivationNames = {
			"炼气期", "筑基期", "结丹期", "元婴期", "出窍期", "分神期", "合体期", "渡劫期", "大乘期", "天仙期"
	};
	public static String[] cultivationDescs = {
			"体力提升100", "真气提升60", "攻击提升10", "防御提升10",
			"躲闪提升1%", "会心提升1%", "体力提升300，真气提升150", "攻击提升30，防御提升20",
			"躲闪提升2%，会心提升2%", "攻击提升50，体力提升500，真气提升300，防御提升30"
	};
	/** 仙缘 to reach each level. */
	public static int[] cultivationCosts = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
	/**
	 * {stat, amount} rows per level. Stats (GameMenu.applyStat): 0 attack, 1 hp, 2 qi, 3 defence,
	 * 4 dodge and 5 critical in 1/100 %.
	 */
	public static int[][][] cultivationBonuses = {
			{{1, 100}}, {{2, 60}}, {{0, 10}}, {{3, 10}}, {{4, 100}}, {{5, 100}}, {{1, 300}, {2, 150}},
			{{0, 30}, {3, 20}}, {{4, 200}, {5, 200}}, {{0, 50}, {1, 500}, {2, 300}, {3, 30}}
	};
	/** The same rows for items 107..112. */
	public static int[][][] statBonusTables = {{{0, 5}}, {{1, 50}}, {{2, 30}}, {{3, 5}}, {{4, 50}}, {{5, 50}}};

	// ---------------------------------------------------------------- handbook
	/** Rank i: {stage, name}; the stage is cultivation level 10 - i. */
	public static String[][] rankingEntries = {
			{"天仙期", "紫霄真人"}, {"大乘期", "玄机子"}, {"渡劫期", "碧云仙子"},
			{"合体期", "铁剑先生"}, {"分神期", "清风道长"}, {"出窍期", "白鹤居士"},
			{"元婴期", "落霞散人"}, {"结丹期", "青松老人"}, {"筑基期", "赤炎尊者"},
			{"炼气期", "云游僧"}
	};
	public static String[] weaponNames = {
			"太虚剑", "太虚扇", "太虚匕", "炎·太虚剑", "炎·太虚扇", "炎·太虚匕", "天罡剑", "天罡扇", "天罡匕", "玄天剑"
	};
	public static String[] beastNames = {"青龙", "白虎", "朱雀", "玄武", "麒麟", "九尾狐", "饕餮", "穷奇", "梼杌", "混沌"};
	/** {equipment id, seen}. */
	public static int[][] weaponUnlocks = {
			{251, 0}, {252, 0}, {253, 0}, {293, 0}, {294, 0}, {295, 0}, {244, 0}, {245, 0}, {246, 0}, {263, 0}
	};
	/** {enemy unit id, seen}. */
	public static int[][] beastUnlocks = {
			{30, 0}, {31, 0}, {32, 0}, {33, 0}, {34, 0}, {35, 0}, {36, 0}, {37, 0}, {38, 0}, {39, 0}
	};
	public static String[][] codexDescriptions = {
			{
					"紫霄宫之主，修为已臻天仙，俯瞰众生。", "精通奇门遁甲，大乘境界的隐世高人。",
					"碧云峰仙子，正在渡劫飞升。", "以一柄铁剑闻名天下，修为已至合体。",
					"清风观观主，道法精深。", "白鹤山隐士，元神已能出窍。",
					"游历四方的散修，已结元婴。", "青松观的老道，金丹已成。",
					"脾气火爆的修士，刚刚筑基。", "四处化缘的僧人，初入修行之门。"
			},
			{
					"太虚铸就的神剑，八十级方可使用。", "太虚铸就的宝扇，八十级方可使用。",
					"太虚铸就的匕首，八十级方可使用。", "镶嵌火灵石的太虚剑，锋芒更盛。",
					"镶嵌火灵石的太虚扇，威力更强。", "镶嵌火灵石的太虚匕，快如闪电。",
					"天罡之气凝成的宝剑，六十级方可使用。", "天罡之气凝成的宝扇，六十级方可使用。",
					"天罡之气凝成的匕首，六十级方可使用。", "玄天套装中的宝剑，集齐套装威力倍增。"
			},
			{
					"东方神兽，掌管风雨。", "西方神兽，主杀伐。",
					"南方神兽，浴火不灭。", "北方神兽，龟蛇合体。",
					"仁兽，见之则天下太平。", "九尾妖狐，善于迷惑人心。",
					"上古凶兽，贪食无厌。", "上古凶兽，背生双翼。",
					"上古凶兽，桀骜难驯。", "上古凶兽，无面无目。"
			}
	};

	// ---------------------------------------------------------------- texts
	public static String[] loadingTips = {
			"按左软键打开系统菜单，可以存档和读档",
			"按右软键打开队伍菜单，可以查看装备和技能",
			"药品可以在战斗中使用，也可以在队伍菜单中使用",
			"秘籍可以让角色领悟或提升技能",
			"把灵石镶嵌到武器和铠甲上可以强化它们",
			"集齐三件以上同一套装的装备，可以获得额外加成",
			"仙缘可以用来修炼元婴，提升主角的能力",
			"倒下的队友可以用还魂香复活"
	};
	public static int tipIndex;
	/** Ending appraisal by vars[68]. */
	public static String[] appraisals = {"初窥门径", "小有所成", "登堂入室", "出类拔萃", "登峰造极"};
	/** {vertical line gap, horizontal line gap, vertical character gap, horizontal character gap}. */
	public static int[] textSpacing = {8, 6, 2, 2};

	// ---------------------------------------------------------------- battle animation
	/** Enemy battle sprites; attackHitFrames holds the hit frames of each one's attack. */
	public static String[] attackAnimNames = new String[20];
	public static int[][] attackHitFrames = new int[20][];
	/** [hero][0 normal, 1 critical] hit frames of the attack. */
	public static int[][][] heroHitFrames = {{{2}, {2, 4}}, {{2}, {2, 4}}, {{1, 3}, {1, 3, 5}}};
	/** Per effect animation: hit frames, the first also the sound frame. 2 is items, 22 the 杀 strike. */
	public static int[][] effectHitFrames = new int[24][];

	static {
		// Enemy sprite i is "/f_m" + i, from /f_m0 to /f_m19, and each one hits on frame 2.
		for (int i = 0; i < attackAnimNames.length; i++) {
			attackAnimNames[i] = "/f_m" + i;
			attackHitFrames[i] = new int[] {2};
		}
		// Every effect hits on frame 2 unless one of the lines below overrides it.
		for (int i = 0; i < effectHitFrames.length; i++) {
			effectHitFrames[i] = new int[] {2};
		}
		effectHitFrames[2] = new int[] {1};
		effectHitFrames[6] = new int[] {2, 4, 6};
		effectHitFrames[16] = new int[] {2, 4, 6};
		effectHitFrames[17] = new int[] {3, 6};
		effectHitFrames[21] = new int[] {2, 4};
		effectHitFrames[22] = new int[] {4, 8, 12};
	}

	// ---------------------------------------------------------------- timing
	public static void sleep(long ms) {
		// An interruption just ends the wait early.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits out the rest of the frame, FRAME_TIME after the last one ended.
	 */
	public static void waitFrame() {
		// This is zero or negative when the frame overran. For example, frameStart 1000 and now
		// 1100 gives -20, so the thread yields instead of sleeping.
		long wait = frameStart + FRAME_TIME - System.currentTimeMillis();
		if (wait > 0) {
			sleep(wait);
		} else {
			Thread.yield();
		}
		// Taken after the wait, so the next frame counts from here and includes any oversleep.
		frameStart = System.currentTimeMillis();
	}

	/**
	 * Waits for a key after a page of text.
	 */
	public static void waitPage() {
		GameMenu.waitForConfirm(true);
	}

	// ---------------------------------------------------------------- flow
	/**
	 * The game thread: billing, menus and saved settings, then the title and the scenes in turn
	 * until destroy.
	 */
	public static void mainLoop() {
		// message must exist before any menu runs, since purchase calls message.showMessage.
		message = new DJQiuMessageDelegate();
		message.init();
		GameMenu.initAll();
		GameMenu.initSettings();
		// Saved settings are applied after initSettings has run.
		loadSettings();
		while (!destroyed) {
			// The inner loop runs scenes only while state is 0 and a scene is queued. A
			// changeScene to -1 leaves nextSceneId at -1, which ends the loop and returns to the
			// title.
			setState(1);
			GameMenu.runTitleMenu();
			while (!destroyed && state == 0 && nextSceneId >= 0) {
				runScene();
			}
		}
	}

	/** Applies the settings record that save(2) keeps, when there is one. */
	static void loadSettings() {
		int[] settings = readInts(readStore(SETTINGS_STORE));
		if (settings != null) {
			GameMenu.applySettings(settings);
		}
	}

	private static void runScene() {
		// The target is copied and nextSceneId cleared before loading, so a changeScene made while
		// this scene runs queues the one after it.
		sceneId = nextSceneId;
		int x = nextX;
		int y = nextY;
		int dir = nextDir;
		nextSceneId = -1;
		StageScene scene = StageScene.loadStage(sceneId, 360, 360);
		currentMap = scene;
		// Negative coordinates, which writeGame stores when there was no hero sprite, skip placing
		// the hero.
		if (scene.heroSprite != null && x >= 0 && y >= 0) {
			scene.placeSprite(scene.heroSprite, dir, x, y);
		}
		scene.run();
		// Cleared so changeScene and destroy no longer touch a finished scene.
		currentMap = null;
	}

	public static void setState(int s) {
		state = s;
	}

	/**
	 * Ends the current scene; the next one is sceneId with the hero at x, y facing dir. A sceneId
	 * of -1 goes back to the title.
	 */
	public static void changeScene(int sceneId, int x, int y, int dir) {
		nextSceneId = sceneId;
		nextX = x;
		nextY = y;
		nextDir = dir;
		// Stopping the running scene is what makes the switch: its run returns, and the inner loop
		// of mainLoop picks up the queued id.
		if (currentMap != null) {
			currentMap.running = false;
			currentMap = null;
		}
	}

	/**
	 * A fresh roster from /hero.bin, hero 0 alone in the party, and the first scene next.
	 */
	public static void newGame() {
		// resetProgress runs first, so the flag arrays are fresh before the party is built.
		resetProgress();
		heroes = loadHeroes();
		playerTeam = new ItemRules();
		currentRole = null;
		// Hero 0 of heroes.
		playerTeam.addMember(0);
		playerTeam.setMoney(START_MONEY);
		playerTeam.addItem(0, 3);
		playerTeam.addItem(4, 3);
		// With -1, saveProgress writes nothing until the player saves.
		saveSlot = -1;
		nextSceneId = FIRST_SCENE;
		nextX = FIRST_X;
		nextY = FIRST_Y;
		nextDir = FIRST_DIRECTION;
	}

	public static void destroy() {
		// Set before stopping the scene, so both loops of mainLoop end once run returns.
		destroyed = true;
		if (currentMap != null) {
			currentMap.running = false;
		}
		GameUtil.stopSound();
		GameMIDlet.instance.notifyDestroyed();
	}

	/**
	 * Everything a new game starts from, apart from the roster and the party.
	 */
	private static void resetProgress() {
		// Each array is made anew at the size of the table it tracks, so no values carry over from
		// the last game.
		vars = new int[VAR_COUNT];
		expMultiplier = 1;
		hasFlight = false;
		hasStealSkill = false;
		levelCap = 60;
		unlockFlags = 0;
		itemEnabled = true;
		menuEnabled = true;
		musicId = 0;
		purchased = new int[11];
		levelUpShown = new int[levelUpValues.length];
		levelRewardClaimed = new int[levelRewards.length];
		collectRewardClaimed = new int[collectRewards.length];
		rewardStates = new int[rewardItems.length];
		// weaponUnlocks and beastUnlocks are fixed tables, so only their seen column is cleared.
		for (int i = 0; i < weaponUnlocks.length; i++) {
			weaponUnlocks[i][1] = 0;
		}
		for (int i = 0; i < beastUnlocks.length; i++) {
			beastUnlocks[i][1] = 0;
		}
		achievementCounts = new int[2];
		itemUseCounts = new int[113];
		battleCount = winCount = escapeCount = fleeCount = 0;
	}

	/**
	 * Each hero is read fresh and made ready, so readGame can build a complete roster before
	 * laying the saved data over it.
	 */
	private static Hero[] loadHeroes() {
		Hero[] list = new Hero[HERO_COUNT];
		for (int i = 0; i < list.length; i++) {
			list[i] = new Hero();
			list[i].loadFromStream(GameUtil.openDataInput(GameUtil.loadBytesAt("/hero.bin", i)));
			list[i].reloadStats();
			list[i].resetForBattle();
		}
		return list;
	}

	public static int getVarCount() {
		return vars.length;
	}

	// ---------------------------------------------------------------- purchases
	public static boolean isEnabled(int id) {
		// Ids outside 0 to 10 count as not bought.
		return id >= 0 && id < purchased.length && purchased[id] != 0;
	}

	/**
	 * Runs the purchase dialog for billing id and, when it was paid, gives what the item's
	 * success text promises (the dialog shows that text; ids 8 to 10 have none, so a notice says
	 * it here). The battle code runs the 杀 strike of id 5 and lets the battle go on after id 6.
	 */
	public static boolean purchase(int id) {
		// A false result means not paid: nothing is given and the purchase stays unmarked.
		if (!message.showMessage(id)) {
			return false;
		}
		switch (id) {
		case 1:
			expMultiplier = 2;
			hasStealSkill = true;
			playerTeam.addMoney(3000);
			break;
		case 2:
			playerTeam.addAffinity(50);
			playerTeam.addMoney(3000);
			break;
		case 3:
			hasFlight = true;
			playerTeam.addMoney(1000);
			break;
		case 4:
			for (int i = 0; i < playerTeam.memberCount; i++) {
				// Each member gains up to 3 levels but never past levelCap. At level 58 with cap
				// 60 that is 2. At or above the cap the count is 0 or less, so no level is added.
				raiseLevels(playerTeam.members[i], Math.min(3, levelCap - playerTeam.members[i].level));
			}
			playerTeam.addMoney(3000);
			break;
		case 5:
			playerTeam.addMoney(2000);
			break;
		case 6:
			for (int i = 0; i < playerTeam.memberCount; i++) {
				// Refills the hp and qi of every member.
				playerTeam.members[i].resetForBattle();
			}
			playerTeam.addMoney(1000);
			break;
		case 8:
			playerTeam.addMoney(MONEY_PACK);
			GameMenu.showToast("获得" + MONEY_PACK + "金钱", 10);
			break;
		case 9:
			levelCap = expTable.length - 1;
			GameMenu.showToast("等级上限已开启", 10);
			break;
		case 10:
			hasStealSkill = true;
			GameMenu.showToast("习得妙手空空", 10);
			break;
		default:
			break;
		}
		// The mark is set after the reward, also for ids 0 and 7, which give nothing here; ids
		// outside 0 to 10 are not recorded.
		if (id >= 0 && id < purchased.length) {
			purchased[id] = 1;
		}
		return true;
	}

	/**
	 * Level by level, with the skills of each level, then full hp and qi as after a level-up.
	 */
	private static void raiseLevels(Hero hero, int levels) {
		// One level at a time, so the skill of each level in learnSkillTable is looked up; a
		// single jump would only check the final level.
		for (int i = 0; i < levels; i++) {
			hero.addLevels(1);
			short skill = learnSkillTable[hero.typeId][hero.level];
			if (skill != -1) {
				hero.learnSkill(skill);
			}
		}
		hero.reloadStats();
		hero.resetForBattle();
	}

	// ---------------------------------------------------------------- saving
	/**
	 * 1 saves the game into a slot the player picks; 2 saves the settings.
	 */
	public static void save(int what) {
		// Values other than 1 and 2 do nothing.
		if (what == 2) {
			writeStore(SETTINGS_STORE, writeInts(GameMenu.settingValues));
		} else if (what == 1) {
			String[] labels = new String[GameUtil.MAX_SAVE_SLOTS];
			String[] infos = new String[labels.length];
			boolean[] empty = new boolean[labels.length];
			readSlotHeaders(labels, infos, empty);
			// The cursor starts on the slot last used, or on slot 0 when there is none.
			int slot = GameMenu.chooseSaveSlot(false, Math.max(saveSlot, 0), null, empty, labels, infos);
			if (slot >= 0) {
				writeGame(slot);
				GameMenu.showMessageDefault("存档成功");
			}
		}
	}

	/**
	 * Script op 40: the same as the save in the system menu.
	 */
	public static void saveData() {
		save(1);
	}

	/**
	 * Keeps a granted reward: rewrites the slot of this game, if it has one.
	 */
	public static void saveProgress() {
		// Does nothing in a game never saved or loaded, since no slot is known.
		if (saveSlot >= 0) {
			writeGame(saveSlot);
		}
	}

	/**
	 * Lets the player pick a slot and reads it. Back or an empty slot returns false and changes
	 * nothing; a read game is in place and its scene is the next one.
	 */
	public static boolean loadRecord() {
		String[] labels = new String[GameUtil.MAX_SAVE_SLOTS];
		String[] infos = new String[labels.length];
		boolean[] empty = new boolean[labels.length];
		readSlotHeaders(labels, infos, empty);
		int slot = GameMenu.chooseSaveSlot(true, Math.max(saveSlot, 0), null, empty, labels, infos);
		// An empty slot is turned down before readGame; readGame also fails on a missing store or
		// a short record.
		return slot >= 0 && !empty[slot] && readGame(slot);
	}

	/**
	 * Reads slot into place. Everything is read first, so a damaged record changes nothing.
	 */
	private static boolean readGame(int slot) {
		byte[] data = readStore(SLOT_STORE + slot);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = GameUtil.openDataInput(data);
			// The label and info are only for the slot list, so they are skipped here.
			in.readUTF();
			in.readUTF();
			int[] place = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
			int[] savedVars = readInts(in);
			// The roster is rebuilt from /hero.bin and the saved data laid over it, so a record
			// with fewer heroes keeps the rest fresh.
			Hero[] savedHeroes = loadHeroes();
			int heroCount = in.readByte();
			for (int i = 0; i < heroCount; i++) {
				savedHeroes[i].readSaveData(in);
			}
			// Member hero indexes, in party order.
			byte[] party = new byte[in.readByte()];
			in.readFully(party);
			int role = in.readByte();
			short[][] bagItems = readBag(in);
			short[][] bagEquips = readBag(in);
			int money = in.readInt();
			int affinity = in.readInt();
			int cultivation = in.readByte();
			int multiplier = in.readInt();
			boolean flight = in.readBoolean();
			boolean steal = in.readBoolean();
			int cap = in.readShort();
			int unlocks = in.readInt();
			boolean items = in.readBoolean();
			boolean menu = in.readBoolean();
			int music = in.readInt();
			// The nine int lists, in the order of the lists array in writeGame.
			int[][] lists = new int[9][];
			for (int i = 0; i < lists.length; i++) {
				lists[i] = readInts(in);
			}
			int[] counts = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};

			// Global state is first touched here. All the reads above come first, so an
			// IOException leaves the current game as it was.
			resetProgress();
			heroes = savedHeroes;
			playerTeam = new ItemRules();
			currentRole = null;
			for (int i = 0; i < party.length; i++) {
				playerTeam.addMember(party[i]);
			}
			// Members go in first so that role, the saved party index or -1, can refer to them.
			playerTeam.selectMember(role);
			playerTeam.itemIds = bagItems[0];
			playerTeam.itemCounts = bagItems[1];
			playerTeam.equipIds = bagEquips[0];
			playerTeam.equipCounts = bagEquips[1];
			playerTeam.setProgress(money, affinity, cultivation);
			// copy keeps the live array sizes: a longer saved list is cut, and a shorter one
			// leaves zeros from resetProgress.
			copy(savedVars, vars);
			expMultiplier = multiplier;
			hasFlight = flight;
			hasStealSkill = steal;
			levelCap = cap;
			unlockFlags = unlocks;
			itemEnabled = items;
			menuEnabled = menu;
			musicId = music;
			copy(lists[0], purchased);
			copy(lists[1], levelUpShown);
			copy(lists[2], levelRewardClaimed);
			copy(lists[3], collectRewardClaimed);
			copy(lists[4], rewardStates);
			// Only the seen column is restored, row by row, up to the shorter length.
			for (int i = 0; i < lists[5].length && i < weaponUnlocks.length; i++) {
				weaponUnlocks[i][1] = lists[5][i];
			}
			for (int i = 0; i < lists[6].length && i < beastUnlocks.length; i++) {
				beastUnlocks[i][1] = lists[6][i];
			}
			copy(lists[7], achievementCounts);
			copy(lists[8], itemUseCounts);
			battleCount = counts[0];
			winCount = counts[1];
			escapeCount = counts[2];
			fleeCount = counts[3];
			// The saved place is queued but not entered; startLoadedGame enters it.
			nextSceneId = place[0];
			nextX = place[1];
			nextY = place[2];
			nextDir = place[3];
			saveSlot = slot;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Goes to the scene and place of the game loadRecord has read.
	 */
	public static void startLoadedGame() {
		// Uses the next-scene values that readGame set; changeScene also stops any scene that is
		// running.
		changeScene(nextSceneId, nextX, nextY, nextDir);
	}

	private static void writeGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The info line the slot list shows: the scene name when in a scene, plus the level of
			// the first party member, such as 12 followed by 级.
			String info = (currentMap != null ? currentMap.name + " " : "") + playerTeam.members[0].level + "级";
			out.writeUTF(GameUtil.formatTimestamp());
			out.writeUTF(info);
			// sceneId, the scene being played, not the queued one.
			out.writeInt(sceneId);
			if (currentMap != null && currentMap.heroSprite != null) {
				out.writeInt(currentMap.heroSprite.x);
				out.writeInt(currentMap.heroSprite.y);
				out.writeInt(currentMap.heroSprite.direction);
			} else {
				// -1 for x, y and direction tells runScene not to place the hero after loading.
				out.writeInt(-1);
				out.writeInt(-1);
				out.writeInt(-1);
			}
			writeInts(out, vars);
			// All heroes are saved, whether in the party or not.
			out.writeByte(heroes.length);
			for (int i = 0; i < heroes.length; i++) {
				heroes[i].writeSaveData(out);
			}
			out.writeByte(playerTeam.memberCount);
			int role = -1;
			for (int i = 0; i < playerTeam.memberCount; i++) {
				for (int h = 0; h < heroes.length; h++) {
					// Each member is written as its index in heroes, found by identity.
					if (heroes[h] == playerTeam.members[i]) {
						out.writeByte(h);
					}
				}
				// role stays -1 when currentRole is null or not a member.
				if (playerTeam.members[i] == currentRole) {
					role = i;
				}
			}
			out.writeByte(role);
			writeBag(out, playerTeam.itemIds, playerTeam.itemCounts);
			writeBag(out, playerTeam.equipIds, playerTeam.equipCounts);
			out.writeInt(playerTeam.getMoney());
			out.writeInt(playerTeam.getAffinity());
			out.writeByte(playerTeam.getCultivationLevel());
			out.writeInt(expMultiplier);
			out.writeBoolean(hasFlight);
			out.writeBoolean(hasStealSkill);
			out.writeShort(levelCap);
			out.writeInt(unlockFlags);
			out.writeBoolean(itemEnabled);
			out.writeBoolean(menuEnabled);
			out.writeInt(musicId);
			// Only the seen column goes into the record, as plain int lists.
			int[] weaponSeen = new int[weaponUnlocks.length];
			for (int i = 0; i < weaponSeen.length; i++) {
				weaponSeen[i] = weaponUnlocks[i][1];
			}
			int[] beastSeen = new int[beastUnlocks.length];
			for (int i = 0; i < beastSeen.length; i++) {
				beastSeen[i] = beastUnlocks[i][1];
			}
			// This order is the one readGame expects in lists[0] to lists[8].
			int[][] lists = {purchased, levelUpShown, levelRewardClaimed, collectRewardClaimed, rewardStates, weaponSeen,
					beastSeen, achievementCounts, itemUseCounts};
			for (int i = 0; i < lists.length; i++) {
				writeInts(out, lists[i]);
			}
			out.writeInt(battleCount);
			out.writeInt(winCount);
			out.writeInt(escapeCount);
			out.writeInt(fleeCount);
			out.flush();
			// An IOException before this line leaves the store and saveSlot unchanged.
			writeStore(SLOT_STORE + slot, bytes.toByteArray());
			saveSlot = slot;
		} catch (IOException e) {
		}
	}

	private static void readSlotHeaders(String[] labels, String[] infos, boolean[] empty) {
		// Every slot starts as empty with the text 空记录. A slot is marked used only when its two
		// leading strings read back.
		for (int i = 0; i < labels.length; i++) {
			labels[i] = "";
			infos[i] = "空记录";
			empty[i] = true;
			byte[] data = readStore(SLOT_STORE + i);
			if (data != null) {
				try {
					DataInputStream in = GameUtil.openDataInput(data);
					labels[i] = in.readUTF();
					infos[i] = in.readUTF();
					empty[i] = false;
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * ids and counts run in parallel, and counts must be at least as long as ids.
	 */
	private static void writeBag(DataOutputStream out, short[] ids, short[] counts) throws IOException {
		out.writeShort(ids.length);
		for (int i = 0; i < ids.length; i++) {
			out.writeShort(ids[i]);
			out.writeShort(counts[i]);
		}
	}

	private static short[][] readBag(DataInputStream in) throws IOException {
		// Row 0 holds the ids and row 1 the counts, both of the saved length; a count of 0 gives
		// two empty rows.
		short[][] bag = new short[2][in.readShort()];
		for (int i = 0; i < bag[0].length; i++) {
			bag[0][i] = in.readShort();
			bag[1][i] = in.readShort();
		}
		return bag;
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		// The length is an s16, so a list holds at most 32767 values; itemUseCounts, at 113, fits.
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static int[] readInts(DataInputStream in) throws IOException {
		int[] values = new int[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	private static byte[] writeInts(int[] values) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// ByteArrayOutputStream does not throw on write; the catch only meets the checked
		// exception that DataOutputStream declares.
		try {
			writeInts(new DataOutputStream(bytes), values);
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	private static int[] readInts(byte[] data) {
		try {
			// null for a missing store or a record too short to read, so loadSettings simply
			// applies nothing.
			return data == null ? null : readInts(GameUtil.openDataInput(data));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * As many values as both arrays hold.
	 */
	private static void copy(int[] from, int[] to) {
		// For example, 5 values into an array of 3 copies 3; 3 values into an array of 5 leaves
		// the last two as they were.
		System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
	}

	/**
	 * The first record of the store, or null when there is none.
	 */
	private static byte[] readStore(String name) {
		try {
			// Opened without creating, so a store never written throws
			// RecordStoreNotFoundException, a RecordStoreException, and null is returned.
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Record ids start at 1, so the first record added is id 1.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	private static void writeStore(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// One record per store: replaced when present, added otherwise.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
}
