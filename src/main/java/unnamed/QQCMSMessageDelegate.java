/*
 * Answers the queries of the QQCMSMessage base class by forwarding each one to a static GameHelper
 * method with its arguments unchanged. It also adds a public getSlotCost lookup of its own. The
 * class declares no fields, so every value is read from GameHelper when asked and nothing is
 * cached. Message text, button labels, layout values and drawing calls all pass straight through,
 * and this class enforces no order among calls such as beginFrame and endFrame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.belranex.t11.QQCMSMessage;

import javax.microedition.midlet.MIDlet;

public class QQCMSMessageDelegate extends QQCMSMessage {

    @Override
    public int getMaxCount(int budgetIndex) {
        // No range check on budgetIndex here; GameHelper.getMaxCount alone decides the result for
        // any index.
        return GameHelper.getMaxCount(budgetIndex);
    }

    @Override
    public void showButtons(String primary, String secondary, int screenId, int flags) {
        GameHelper.showButtons(primary, secondary, screenId, flags);
    }

    /**
     * All arguments, width included, are forwarded as given. The text is wrapped to that width
     * inside GameHelper.splitWithIndex.
     */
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
        // This class does not track an open frame or pair this call with endFrame.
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
        // Having no fields, this class has nothing local to reset.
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
        // The retry limit is filled from GameHelper.getRetryCount, a differently named getter.
        return GameHelper.getRetryCount();
    }

    @Override
    public int getBaseX() {
        // Layout values such as these are read anew on each call, so a change made inside
        // GameHelper between two calls is seen by the next one.
        return GameHelper.getBaseX();
    }

    @Override
    public int getBaseY() {
        return GameHelper.getBaseY();
    }

    @Override
    public int getTotalOffset() {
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
        // The array is returned as GameHelper hands it over; this method makes no copy of its own.
        return GameHelper.getButtonLabels();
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
     * Reads GameHelper.getTip. This title and the texts below come from GameHelper without any
     * change here.
     */
    @Override
    public String getMessageTitle() {
        return GameHelper.getTip();
    }

    @Override
    public String getSubtitle() {
        return GameHelper.getSubtitle();
    }

    @Override
    public String getDescription() {
        return GameHelper.getDescription();
    }

    @Override
    public String getDefaultText() {
        return GameHelper.getDefaultText();
    }

    @Override
    public String getFooter() {
        return GameHelper.getFooter();
    }

    @Override
    public void initMessages() {
        // Message setup is left wholly to GameHelper.initMessages; this class prepares nothing
        // before or after the call.
        GameHelper.initMessages();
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
    public Font getFont() {
        return GameHelper.getFont();
    }

    @Override
    public Graphics getGraphics() {
        return GameHelper.getGraphics();
    }

    @Override
    public MIDlet getMIDlet() {
        // getMIDlet and getMidletApp read two different GameHelper methods, getMIDlet and getApp;
        // nothing here ensures they return the same instance.
        return GameHelper.getMIDlet();
    }

    @Override
    public int getVersion() {
        return GameHelper.getVersion();
    }

    public MIDlet getMidletApp() {
        return GameHelper.getApp();
    }

    @Override
    public boolean checkFlag(int commandId) {
        // commandId reaches GameHelper.checkFlag unchanged, so the meaning of each id is set
        // there.
        return GameHelper.checkFlag(commandId);
    }

    @Override
    public void setFullScreenMode(boolean enabled) {
        GameHelper.setFullScreenMode(enabled);
    }

    @Override
    public String[] splitString(String source, char delimiter) {
        // Like splitWithIndex, but without a width argument.
        return GameHelper.splitString(source, delimiter);
    }

    public int getSlotCost(int costIndex) {
        return GameHelper.getSlotCost(costIndex);
    }

    @Override
    public int getDefaultState(int itemIndex) {
        // itemIndex passes through unchanged to GameHelper.getDefaultState.
        return GameHelper.getDefaultState(itemIndex);
    }
}
