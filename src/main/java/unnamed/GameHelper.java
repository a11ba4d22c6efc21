/*
 * Static helper for a 360 by 360 pixel game screen. It paces frames, draws the background and
 * soft-key buttons, and registers seven message entries, with ids 1 to 7, in the shared message
 * object held by GameData. A frame is bracketed by beginFrame, which records the start time and
 * opens input handling in ClipRegion, and endFrame, which closes input, flushes the canvas and
 * sleeps out the rest of a 70 ms slot. initMessages resets defaultState and maxCount and then
 * fills the message object from one dialog set. The sets differ only in per-entry numbers, whether
 * the offer text starts with titlePrefix, and whether the count argument is a literal or maxCount.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.belranex.t11.XMessage;

import javax.microedition.midlet.MIDlet;

public class GameHelper {
	private static final int maxSlots = 15;
	/**
	 * Passed as the state argument to every addMessage call and returned by getDefaultState.
	 * resetDefaults sets it back to 1.
	 */
	public static int defaultState = 1;
	/**
	 * Only buildDialogSetE and buildDialogSetF pass it to addMessage. resetDefaults restores 2,
	 * which matches the literal most entries of the other sets pass in that position.
	 */
	public static int maxCount = 2;
	

	/**
	 * Prepended to each offer text, but only in buildDialogSetD.
	 */
	private static String titlePrefix = "《古剑奇缘-诛仙》动漫电子书游戏攻略提醒您：短信点播，您将获取";
	
	/**
	 * Millisecond timestamp written by beginFrame and read by endFrame. If endFrame runs while it
	 * is still 0, the elapsed time is huge, so endFrame does not sleep.
	 */
	static long frameStart = 0;

	

	static int getLimit()
	{
		return 10;
	}
	/**
	 * Indexed directly by getCostById. Slot 0 holds -1, so meaningful ids are 1 to 7, and any
	 * index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	static int[] costTable = { -1, 2, 1, 3, 2, 3, 1, 4 };
 
 
	/**
	 * Entries 1 to 7 equal the second addMessage argument for ids 1 to 7 in buildDialogSetA. The
	 * other sets use different numbers there; for example, id 2 gets 3 here but 32 in
	 * buildDialogSetC.
	 */
	static int[] slotCostTable = { -1, 13, 3, 10, 15, 10, 2, 1 };
	static int getCostById(int costId)
	{
		// The id is printed before indexing, so an out-of-range id still appears in the log before
		// the exception.
		System.out.println("////////////////////costId "+ costId);
		return costTable[costId];
	}
	

	/**
	 * The state argument is ignored and the result follows maxCount, which reads 2 after
	 * resetDefaults.
	 */
	public static int getMaxCount(int state)
	{
		return maxCount;
	}

	
	static int getSlotCost(int costIndex)
	{
		return slotCostTable[costIndex];
	}
	
	/**
	 * Each label maps to a key code for GameUi.drawSoftKeys over the full 360 by 360 area. A null
	 * or empty label leaves -1. On the left, the 点播 literal gives 6 and any other text gives 8; on
	 * the right, the 取消 literal gives 7 and any other text gives 9. The comparisons use ==, which
	 * compares by reference, so a label built at runtime with the same characters takes the other
	 * branch.
	 */
	public static void showButtons(String left, String right, int rx, int ry)
	{
		byte leftKey = -1;
		byte rightKey = -1;
		if (left != null && left != "")
		{
			if (left == "点播")
				leftKey = 6;
			else
				leftKey = 8;
		}

		if (right != null && right != "")
		{
			if (right == "取消")
				rightKey = 7;
			else
				rightKey = 9;
		}

		GameUi.drawSoftKeys(getGraphics(), 0, 0, 360, 360, leftKey, rightKey);
	}

	static void initArgs(String[] args) {

	}

	static String[] splitWithIndex(String str, char delimiter, int width) {

		return GameUtil.splitText(str, delimiter, width);
	}

	static int getScreenWidth() {
		return 360;
	}

	static int getScreenHeight() {
		return 360;
	}

	
	/**
	 * Call once per frame, paired with endFrame. The returned Graphics is the shared
	 * GameData.graphics, not a new context.
	 */
	static Graphics beginFrame() {
		// The start time is taken before ClipRegion.beginInput so the 70 ms budget in endFrame covers
		// the whole frame.
		frameStart = System.currentTimeMillis();
		ClipRegion.beginInput();
		// prepare graphics
		return getGraphics();
	}
 
	/**
	 * Input is closed and the canvas flushed before timing, so flush time counts against the
	 * budget. Example: the frame started at 1000 ms and now is 1030 ms, so it sleeps 1000 + 70 -
	 * 1030 = 40 ms. A frame that took 80 ms does not sleep, so each frame lasts at least 70 ms,
	 * about 14 per second at most.
	 */
	static void endFrame() {
		ClipRegion.endInput();
		GameData.canvas.flush();
		// keep fix fps
		long now = System.currentTimeMillis();
		if (now - frameStart < 70)
		{
			GameData.sleep(frameStart + 70 - now);
		}
	}

	
	public static String[] splitString(String str, char ch)
	{
		return GameUtil.splitTextKeepTags(str, ch, 0, false);
	}

	static int getStateFlag() {
		return ClipRegion.stateFlag;
	}

	static boolean isFeatureEnabled() {
		return ClipRegion.hasFlag(4096);
	}

	static boolean isDisabled() {
		return false;
	}

	static String getSubtitle() {
		
		return "";
	}

	static int getMinCount() {
		return 1;
	}

	static String getDescription() {
		return "";
	}

	static int getIconSize() {
		return 16;
	}

	static int getTileSize() {
		return 64;
	}

	static int getColumnCount() {
		return 4;
	}

	static int getOffsetX() {
		return 0;
	}

	static void clearState() {

	}

	static int getOffsetY() {
		return 0;
	}


	static String getDefaultText() {
		return GameUtil.defaultText;
	}

	static int getAppId() {
		return 1586213;
	}

	static int getRetryCount() {
		return 0;
	}

	public static int getBaseX() {
		return 0;
	}

	public static int getBaseY() {
		return 330;
	}

	public static int getTotalOffset() {
		// Sums 0 and 330, giving 330, the same value getMaxY returns.
		return getBaseX()+getBaseY();
	}
	public static int getMaxY() {
		return 330;
	}
	
	public static int getBaseZ() {
		return 0;
	}

	static boolean isReady() {
		// The result is ClipRegion's OK-key check, so it changes with input from frame to frame.
		return ClipRegion.isOkPressed();
	}

	static boolean isLoaded() {
		// The result is ClipRegion's back-key check, not a loading state.
		return ClipRegion.isBackPressed();
	}

	static String getFooter() {
		return "";
	}

	static String getTip() {
		return "";
	}

	static String getNotice() {
		return "";
	}

	static String getSaveKey() {
		return "Save52_SMS_RS";
	}

	static int getVersion() {
		return 100;
	}

	static String[] getButtonLabels() {
		return new String[] { "确认", "取消" };
	}

	static int getBaseRate() {
		return GameUtil.ROLE_CODE;
	}

	static void initMessages() {
		// resetDefaults runs first so that defaultState is 1 when each entry is registered. After
		// that, only buildDialogSetC fills the message object.
		resetDefaults();
		buildDialogSetC();
	}

	static String getLocalizedText() {
		return GameUtil.getConfigString((byte) 120);
	}

	/**
	 * The image is drawn over the whole screen with GameUi.backgroundTint. Then the clip on
	 * GameData.graphics, the same object getGraphics returns, is reset to the full screen so that
	 * later drawing starts unclipped.
	 */
	public static void drawBackground() {
		ClipRegion.backgroundImage.drawImage(getGraphics(), 0, 0, 360, 360,  GameUi.backgroundTint);
		GameData.graphics.setClip(0, 0, 360, 360);
	}

	private static void resetDefaults() {
		defaultState = 1;
		maxCount = 2;
	}
	public static boolean isVibrating() {
		return false;
	}
	
	public static int getVersionCode()
	{
		return 1586213;
	}
	public static int getBuildCode()
	{
		return 1586213;
	}
	public static String[] getArgs() {
		return null;
	}
	public static String getUrl() {
		return null;
	}
	
	public static String getChannel() {
		return null;
	}
	
	public static String getPartnerId() {
		return null;
	}
	
	public static int getFlags() {
		return 0;
	}
	public static Font getFont()
	{
		return ClipRegion.font;
	}
	static Graphics getGraphics() {
		return GameData.graphics;
	}
	public static MIDlet getMIDlet() {
		return GameMIDlet.app;
	}
	
	/**
	 * Uses the same second-argument numbers that slotCostTable mirrors. Unlike the other sets, id
	 * 7 passes 2 rather than 1 in the fifth position, and a log line is printed before adding.
	 */
	private static void buildDialogSetA() {
		 XMessage mdo = GameData.message;
		 System.out.println("***********************addmdodata  mdo? false");
		 mdo.addMessage(1, 13, new String[] {"开启双倍经验。附赠妙手空空，附赠3000金钱。"}, new String[] {"获取两倍经验成功，该功能已储存。"}, 1, 2, defaultState, "已经达到上限|不能重复购买");
		 mdo.addMessage(2, 3, new String[] {"打开仙缘礼包，获50个仙缘，3000金钱。"}, new String[] {"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, 2, defaultState, "");
		 mdo.addMessage(3, 10, new String[] {"习得白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"}, new String[] {"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"}, 1, 2, defaultState, "脚踏实地也很好");
		 mdo.addMessage(4, 15, new String[] {"立刻让全体成员连升三级。附赠3000金钱。"}, new String[] {"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, 2, defaultState, "角色均升级封顶|不必购买");
		 mdo.addMessage(5, 10, new String[] {"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"}, new String[] {"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, 2, defaultState, "当前操作不可用");
		 mdo.addMessage(6, 2, new String[] {"复活全体队友，体气全满，附赠1000金钱。"}, new String[] {"队友全部复活并获得1000金钱，|请注意及时存档。"}, 0, 2, defaultState, "");
		 mdo.addMessage(7, 1, new String[] {"开启后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"}, new String[] {"决心成为霸主！"}, 2, 4, defaultState, "");
	}
	
	/**
	 * Same texts as buildDialogSetA, but with second arguments 10, 32, 17, 14, 43, 12 and 28, and
	 * 1 in the fifth position for id 7. buildDialogSetC adds identical entries.
	 */
	private static void buildDialogSetB() {
		XMessage mdo = GameData.message;
		mdo.addMessage(1,10,new String[]{"开启双倍经验。附赠妙手空空，附赠3000金钱。"},new String[]{"获取两倍经验成功，该功能已储存。"}, 1, 2, defaultState,"已经达到上限|不能重复购买");
		mdo.addMessage(2,32,new String[]{"打开仙缘礼包，获50个仙缘，3000金钱。"},new String[]{"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, 2, defaultState,"");
		mdo.addMessage(3,17,new String[]{"习得白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"},new String[]{"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"},  1, 2,defaultState,"脚踏实地也很好");
		mdo.addMessage(4,14,new String[]{"立刻让全体成员连升三级。附赠3000金钱。"},new String[]{"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, 2, defaultState,"角色均升级封顶|不必购买");
		mdo.addMessage(5,43,new String[]{"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"},new String[]{"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, 2, defaultState,"当前操作不可用");
		mdo.addMessage(6,12,new String[]{"复活全体队友，体气全满，附赠1000金钱。"},new String[]{"队友全部复活并获得1000金钱，|请注意及时存档。"},  0, 2,defaultState,"" );
		mdo.addMessage(7,28,new String[]{"开启后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"},new String[]{"决心成为霸主！"}, 1, 4, defaultState,"");
	}
	
	public static void buildDialogSetC() {
		XMessage mdo = GameData.message;
		mdo.addMessage(1,10,new String[]{"开启双倍经验。附赠妙手空空，附赠3000金钱。"},new String[]{"获取两倍经验成功，该功能已储存。"}, 1, 2, defaultState,"已经达到上限|不能重复购买");
		mdo.addMessage(2,32,new String[]{"打开仙缘礼包，获50个仙缘，3000金钱。"},new String[]{"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, 2, defaultState,"");
		mdo.addMessage(3,17,new String[]{"习得白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"},new String[]{"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"},  1, 2,defaultState,"脚踏实地也很好");
		mdo.addMessage(4,14,new String[]{"立刻让全体成员连升三级。附赠3000金钱。"},new String[]{"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, 2, defaultState,"角色均升级封顶|不必购买");
		mdo.addMessage(5,43,new String[]{"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"},new String[]{"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, 2, defaultState,"当前操作不可用");
		mdo.addMessage(6,12,new String[]{"复活全体队友，体气全满，附赠1000金钱。"},new String[]{"队友全部复活并获得1000金钱，|请注意及时存档。"},  0, 2,defaultState,"" );
		mdo.addMessage(7,28,new String[]{"开启后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"},new String[]{"决心成为霸主！"}, 1, 4, defaultState,"");
	}
	
	/**
	 * Same numbers as buildDialogSetC, but each offer text starts with titlePrefix. For ids 1, 2,
	 * 3 and 7 the opening verb of the text is dropped after the prefix.
	 */
	public static void buildDialogSetD() {
		XMessage mdo = GameData.message;
		mdo.addMessage(1,10,new String[]{titlePrefix+"双倍经验。附赠妙手空空，附赠3000金钱。"},new String[]{"获取两倍经验成功，该功能已储存。"}, 1, 2, defaultState,"已经达到上限|不能重复购买");
		mdo.addMessage(2,32,new String[]{titlePrefix+"仙缘礼包，获50个仙缘，3000金钱。"},new String[]{"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, 2, defaultState,"");
		mdo.addMessage(3,17,new String[]{titlePrefix+"白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"},new String[]{"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"},  1, 2,defaultState,"脚踏实地也很好");
		mdo.addMessage(4,14,new String[]{titlePrefix+"立刻让全体成员连升三级。附赠3000金钱。"},new String[]{"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, 2, defaultState,"角色均升级封顶|不必购买");
		mdo.addMessage(5,43,new String[]{titlePrefix+"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"},new String[]{"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, 2, defaultState,"当前操作不可用");
		mdo.addMessage(6,12,new String[]{titlePrefix+"复活全体队友，体气全满，附赠1000金钱。"},new String[]{"队友全部复活并获得1000金钱，|请注意及时存档。"},  0, 2,defaultState,"" );
		mdo.addMessage(7,28,new String[]{titlePrefix+"后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"},new String[]{"决心成为霸主！"}, 1, 4, defaultState,"");
	}
	
	/**
	 * Matches buildDialogSetC except that every entry, id 7 included, takes its count from
	 * maxCount. The count recorded is whatever maxCount holds at the time of the call.
	 */
	private static void buildDialogSetE() {
		XMessage mdo = GameData.message;
		mdo.addMessage(1,10,new String[]{"开启双倍经验。附赠妙手空空，附赠3000金钱。"},new String[]{"获取两倍经验成功，该功能已储存。"}, 1, maxCount, defaultState,"已经达到上限|不能重复购买");
		mdo.addMessage(2,32,new String[]{"打开仙缘礼包，获50个仙缘，3000金钱。"},new String[]{"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, maxCount, defaultState,"");
		mdo.addMessage(3,17,new String[]{"习得白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"},new String[]{"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"},  1, maxCount,defaultState,"脚踏实地也很好");
		mdo.addMessage(4,14,new String[]{"立刻让全体成员连升三级。附赠3000金钱。"},new String[]{"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, maxCount, defaultState,"角色均升级封顶|不必购买");
		mdo.addMessage(5,43,new String[]{"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"},new String[]{"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, maxCount, defaultState,"当前操作不可用");
		mdo.addMessage(6,12,new String[]{"复活全体队友，体气全满，附赠1000金钱。"},new String[]{"队友全部复活并获得1000金钱，|请注意及时存档。"},  0, maxCount,defaultState,"" );
		mdo.addMessage(7,28,new String[]{"开启后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"},new String[]{"决心成为霸主！"}, 1, maxCount, defaultState,"");
	}
	
	
	/**
	 * Registers exactly the same entries as buildDialogSetE.
	 */
	private static void buildDialogSetF() {
		XMessage mdo = GameData.message;
		mdo.addMessage(1,10,new String[]{"开启双倍经验。附赠妙手空空，附赠3000金钱。"},new String[]{"获取两倍经验成功，该功能已储存。"}, 1, maxCount, defaultState,"已经达到上限|不能重复购买");
		mdo.addMessage(2,32,new String[]{"打开仙缘礼包，获50个仙缘，3000金钱。"},new String[]{"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, maxCount, defaultState,"");
		mdo.addMessage(3,17,new String[]{"习得白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"},new String[]{"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"},  1, maxCount,defaultState,"脚踏实地也很好");
		mdo.addMessage(4,14,new String[]{"立刻让全体成员连升三级。附赠3000金钱。"},new String[]{"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, maxCount, defaultState,"角色均升级封顶|不必购买");
		mdo.addMessage(5,43,new String[]{"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"},new String[]{"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, maxCount, defaultState,"当前操作不可用");
		mdo.addMessage(6,12,new String[]{"复活全体队友，体气全满，附赠1000金钱。"},new String[]{"队友全部复活并获得1000金钱，|请注意及时存档。"},  0, maxCount,defaultState,"" );
		mdo.addMessage(7,28,new String[]{"开启后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"},new String[]{"决心成为霸主！"}, 1, maxCount, defaultState,"");
	}

	static String getServiceCode() {
		return "40207400000";
	}
	
	/**
	 * costId is ignored, so every id gets the one shared defaultState.
	 */
	static int getDefaultState(int costId) {
		return defaultState;
	}
	
	static MIDlet getApp() {
		return GameMIDlet.app;
	}
	
	static boolean checkFlag(int flag) {
		return ClipRegion.checkFlag(flag);
	}
	
	static void setFullScreenMode(boolean fullScreenMode) {
		GameData.canvas.setFullScreenMode(fullScreenMode);
	}

}
