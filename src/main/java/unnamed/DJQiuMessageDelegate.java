/*
 * Supplies the DJQiuMessage base class with the values and hooks it queries. Most answers are
 * forwarded to static GameHelper methods, and the rest are fixed constants. The class declares no
 * fields, so each answer is produced at call time and nothing is cached between calls. The
 * per-item getters for goods id, fee amount, cost code and cost name ignore their index and return
 * an empty string or zero, while the message texts and the button labels come back null. Drawing
 * goes through beginFrame, endFrame, getGraphics and drawBackground, each passed straight to
 * GameHelper with no checks added here.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Displayable;
import com.belranex.t11.DJQiuMessage;

import javax.microedition.midlet.MIDlet;

public class DJQiuMessageDelegate extends DJQiuMessage {

    @Override
    public int getMaxCount(int budgetIndex) {
        // budgetIndex is handed on unchanged with no range check here, so GameHelper.getMaxCount
        // alone decides what an out-of-range index yields.
        return GameHelper.getMaxCount(budgetIndex);
    }

    /**
     * The item index is not read: index 0 and index 5 get the same empty string, and the fee
     * amount, cost code and cost name below behave the same way.
     */
    @Override
    public String getGoodsId(int itemIndex) {
        return "";
    }

    @Override
    public int getFeeAmount(int itemIndex) {
        return 0;
    }

    @Override
    public String getCostCode(int itemIndex) {
        return "";
    }

    @Override
    public String getCostName(int itemIndex) {
        return "";
    }

    /**
     * Every index reports true, so no item can be switched off through this delegate.
     */
    @Override
    public boolean isItemEnabled(int index) {
        return true;
    }

    @Override
    public void showButtons(String primary, String secondary, int screenId, int flags) {
        GameHelper.showButtons(primary, secondary, screenId, flags);
    }

    @Override
    public String[] splitWithIndex(String source, char delimiter, int width) {
        return GameHelper.splitWithIndex(source, delimiter, width);
    }

    @Override
    public int getScreenWidth() {
        return GameHelper.getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return GameHelper.getScreenHeight();
    }

    @Override
    public Graphics beginFrame() {
        // Returns whatever Graphics GameHelper.beginFrame yields; this class does not track
        // whether a frame is open or pair the call with endFrame.
        return GameHelper.beginFrame();
    }

    @Override
    public void endFrame() {
        GameHelper.endFrame();
    }

    @Override
    public int getStateFlag() {
        return GameHelper.getStateFlag();
    }

    @Override
    public boolean isFeatureEnabled() {
        return GameHelper.isFeatureEnabled();
    }

    @Override
    public boolean isDisabled() {
        return GameHelper.isDisabled();
    }

    @Override
    public int getMinCount() {
        return GameHelper.getMinCount();
    }

    @Override
    public int getIconSize() {
        return GameHelper.getIconSize();
    }

    @Override
    public int getTileSize() {
        return GameHelper.getTileSize();
    }

    @Override
    public int getColumnCount() {
        return GameHelper.getColumnCount();
    }

    @Override
    public int getOffsetX() {
        return GameHelper.getOffsetX();
    }

    @Override
    public void clearState() {
        // With no fields of its own, this class has nothing local to reset, so clearing affects
        // only what GameHelper.clearState touches.
        GameHelper.clearState();
    }

    @Override
    public int getOffsetY() {
        return GameHelper.getOffsetY();
    }

    @Override
    public int getAppId() {
        return GameHelper.getAppId();
    }

    @Override
    public int getRetryLimit() {
        return 0;
    }

    @Override
    public int getBaseX() {
        return GameHelper.getBaseX();
    }

    @Override
    public int getBaseY() {
        return GameHelper.getBaseY();
    }

    @Override
    public int getTotalOffset() {
        // Layout values such as these are read anew on each call, so a change made inside
        // GameHelper between two calls is seen by the next one.
        return GameHelper.getTotalOffset();
    }

    @Override
    public int getMaxY() {
        return GameHelper.getMaxY();
    }

    @Override
    public int getBaseZ() {
        return GameHelper.getBaseZ();
    }

    @Override
    public boolean isReady() {
        return GameHelper.isReady();
    }

    @Override
    public boolean isLoaded() {
        return GameHelper.isLoaded();
    }

    @Override
    public String getSaveKey() {
        return GameHelper.getSaveKey();
    }

    @Override
    public String[] getButtonLabels() {
        // Null rather than an empty array, so a caller reading its length must test for null
        // first.
        return null;
    }

    @Override
    public int getBaseRate() {
        return GameHelper.getBaseRate();
    }

    @Override
    public int getLimit() {
        return GameHelper.getLimit();
    }

    /**
     * Title, subtitle, description, default text and footer all return null; Java concatenation
     * turns null into the four letters null, so "Title: " + getMessageTitle() yields "Title:
     * null", not "Title: ".
     */
    @Override
    public String getMessageTitle() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getDefaultText() {
        return null;
    }

    @Override
    public String getFooter() {
        return null;
    }

    @Override
    public void initMessages() {
        GameHelper.initMessages();
    }

    @Override
    public Font getFont() {
        return GameHelper.getFont();
    }

    @Override
    public Graphics getGraphics() {
        return GameHelper.getGraphics();
    }

    /**
     * Null here; getPayListener is the method that returns a Displayable.
     */
    @Override
    public Displayable getMessageStyle() {
        return null;
    }

    public String getBannerText() {
        return GameHelper.getLocalizedText();
    }

    @Override
    public void drawBackground() {
        GameHelper.drawBackground();
    }

    @Override
    public boolean isVibrating() {
        return GameHelper.isVibrating();
    }

    @Override
    public int getVersionCode() {
        return GameHelper.getVersionCode();
    }

    @Override
    public int getBuildCode() {
        return GameHelper.getBuildCode();
    }

    @Override
    public String[] getArgs() {
        return GameHelper.getArgs();
    }

    @Override
    public String getUrl() {
        return GameHelper.getUrl();
    }

    @Override
    public String getChannel() {
        return GameHelper.getChannel();
    }

    @Override
    public String getPartnerId() {
        return GameHelper.getPartnerId();
    }

    @Override
    public int getFlags() {
        return GameHelper.getFlags();
    }

    @Override
    public int getOptionValue() {
        return 0;
    }

    @Override
    public int getVersion() {
        return GameHelper.getVersion();
    }

    @Override
    public MIDlet getMIDlet() {
        return GameHelper.getMIDlet();
    }

    @Override
    public boolean checkFlag(int commandId) {
        return GameHelper.checkFlag(commandId);
    }

    /**
     * This group returns empty strings instead of null, so length checks give 0 and concatenation
     * adds nothing, unlike the null text getters above.
     */
    @Override
    public String getProductName() {
        return "";
    }

    @Override
    public String getChannelName() {
        return "";
    }

    @Override
    public String getServiceNumber() {
        return "";
    }

    @Override
    public String getFeeText() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    public String getPromptText() {
        return GameHelper.getNotice();
    }

    public String getHintText() {
        // These four text getters and getRetryCount below carry no @Override and return null or
        // zero, matching the constant answers above.
        return null;
    }

    public String getLabelText() {
        return null;
    }

    public String getSubtitleText() {
        return null;
    }

    public String getCaptionText() {
        return null;
    }

    public int getRetryCount() {
        return 0;
    }

    /**
     * Returns a reference to the static field, not a copy: the game canvas, the screen the pay
     * canvas gives the display back to.
     */
    public Displayable getPayListener() {
        return GameData.canvas;
    }

    @Override
    public int getDefaultState(int itemIndex) {
        // itemIndex passes through unchanged, so the default state for each item is whatever
        // GameHelper.getDefaultState reports.
        return GameHelper.getDefaultState(itemIndex);
    }

    @Override
    public String[] splitString(String source, char delimiter) {
        // Takes the same source and delimiter as splitWithIndex, but no width argument.
        return GameHelper.splitString(source, delimiter);
    }

    @Override
    public void setFullScreenMode(boolean enabled) {
        GameHelper.setFullScreenMode(enabled);
    }
}
