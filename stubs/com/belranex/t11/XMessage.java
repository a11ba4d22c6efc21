/*
 * Stand-in for the SMS billing SDK's engine base (no registry serves the SDK). Written from its
 * callers: the channel bases in src/main/java/com/belranex/t11 and the game's *MessageDelegate
 * classes. It keeps the items the game registers, runs the purchase dialog on the game thread
 * through the host hooks and keeps the pay counts in a record store. Sending goes through
 * SMSChargeProxy, which cannot send here, so a purchase answers unpaid.
 */
package com.belranex.t11;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class XMessage {

    /** Number of item ids (0..MAX_ITEMS-1) an instance can hold. */
    public static final int MAX_ITEMS = 20;

    /** Height of the soft-key bar under the text area. */
    private static final int KEY_BAR_HEIGHT = 30;

    /** Gap between the screen edge and the text. */
    private static final int MARGIN = 10;

    /** Extra space between text lines. */
    private static final int LINE_GAP = 4;

    /** Labels used when the host gives none (getButtonLabels() may answer null). */
    private static final String[] DEFAULT_LABELS = { "确认", "取消" };

    private static final String WAIT_TEXT = "正在处理，请稍候……";

    /** Shown when the player declines an item or cancels its charge. */
    private static final String DECLINED_TEXT = "已取消购买，未获得任何物品。";

    /** Answers of a dialog screen. */
    private static final int KEY_NONE = 0;
    private static final int KEY_CONFIRM = 1;
    private static final int KEY_BACK = 2;

    private static final int RESULT_NONE = 0;
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILED = 2;
    private static final int RESULT_CANCELLED = 3;

    // ==================== 计费项数据 ====================

    /** price in yuan per item id */
    public int[] prices = new int[MAX_ITEMS];

    /** charge-point id per item id */
    public int[] tradeIds = new int[MAX_ITEMS];

    /** 0 = unlimited, N = may be bought N times */
    public int[] payLimits = new int[MAX_ITEMS];

    /** times paid per item id (persisted) */
    public int[] payCounts = new int[MAX_ITEMS];

    /** yuan sent by SMS but not yet spent on an item (persisted) */
    public int smsBalance;

    /** step of a multi-step charge (persisted) */
    public int chargeStage;

    private boolean[] registered = new boolean[MAX_ITEMS];
    private String[][] descriptions = new String[MAX_ITEMS][];
    private String[][] successTexts = new String[MAX_ITEMS][];
    private String[] cancelTexts = new String[MAX_ITEMS];

    /** outcome of the last charge, set by onChargeSucceeded/Failed/Cancelled */
    private int lastResult = RESULT_NONE;

    /** a "please wait" screen is up while a charge is being sent */
    private boolean waiting;

    // ==================== 入口 ====================

    /**
     * Registers the items (initMessages) and reads the pay counts back from the record store named
     * by getSaveKey().
     */
    public void init() {
        initMessages();
        loadRecords();
    }

    /**
     * The blocking purchase dialog, run on the game thread. Shows the item's description with the
     * two soft keys; confirm starts the payment and waits while it is pending, back cancels. A
     * result text follows until a key is pressed.
     *
     * @return true only when the item was paid (or, with a pay limit, was already bought up to it)
     */
    public boolean showMessage(int id) {
        if (id < 0 || id >= MAX_ITEMS || !registered[id]) {
            return false;
        }
        if (!isItemEnabled(id)) {
            showNotice(cancelTexts[id]);
            return false;
        }

        // An item bought up to its limit is given again without paying (a kept purchase).
        if (payLimits[id] != 0 && payCounts[id] >= payLimits[id]) {
            showNotice(getSuccessMessage(id));
            return true;
        }

        String body = join(descriptions[id]);
        body = append(body, getDescription(id));
        body = append(body, getDescription());
        body = append(body, getFooter());
        String title = append(getMessageTitle(), getSubtitle());
        if (!ask(title, body)) {
            showNotice(DECLINED_TEXT);
            return false;
        }

        lastResult = RESULT_NONE;
        waiting = true;
        drawScreen(null, WAIT_TEXT, null, null);
        boolean paid = startPayment(id);
        waiting = false;
        while (isPending()) {
            drawScreen(null, WAIT_TEXT, null, null);
        }
        if (!paid) {
            paid = isSuccess();
        }

        if (paid) {
            showNotice(getSuccessMessage(id));
        } else if (lastResult == RESULT_CANCELLED) {
            showNotice(DECLINED_TEXT);
        } else {
            showNotice(getUnsupportedMessage());
        }
        return paid;
    }

    /**
     * Registers item id. The per-id arrays hold MAX_ITEMS entries. state (the host's default
     * state) is not used by this engine. cancelText is shown when the host refuses the item
     * (isItemEnabled false).
     */
    public void addMessage(int id, int tradeId, String[] descriptions, String[] successTexts,
                           int payLimit, int price, int state, String cancelText) {
        registered[id] = true;
        tradeIds[id] = tradeId;
        this.descriptions[id] = descriptions;
        this.successTexts[id] = successTexts;
        payLimits[id] = payLimit;
        prices[id] = price;
        cancelTexts[id] = cancelText;
    }

    // ==================== 宿主接口（由游戏实现）====================

    public abstract int getMaxCount(int budgetIndex);

    public abstract void showButtons(String primary, String secondary, int screenId, int flags);

    public abstract String[] splitWithIndex(String source, char delimiter, int width);

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract Graphics beginFrame();

    public abstract void endFrame();

    public abstract int getStateFlag();

    public abstract boolean isFeatureEnabled();

    public abstract boolean isDisabled();

    public abstract int getMinCount();

    public abstract int getIconSize();

    public abstract int getTileSize();

    public abstract int getColumnCount();

    public abstract int getOffsetX();

    public abstract int getOffsetY();

    public abstract void clearState();

    public abstract int getAppId();

    public abstract int getRetryLimit();

    public abstract boolean isReady();

    public abstract boolean isLoaded();

    public abstract String getSaveKey();

    public abstract String[] getButtonLabels();

    public abstract int getBaseRate();

    public abstract int getLimit();

    public abstract String getMessageTitle();

    public abstract String getSubtitle();

    public abstract String getDescription();

    public abstract String getDefaultText();

    public abstract String getFooter();

    public abstract void initMessages();

    public abstract void drawBackground();

    public abstract boolean isVibrating();

    public abstract int getVersionCode();

    public abstract int getBuildCode();

    public abstract String[] getArgs();

    public abstract String getUrl();

    public abstract String getChannel();

    public abstract String getPartnerId();

    public abstract int getFlags();

    public abstract Font getFont();

    public abstract Graphics getGraphics();

    public abstract MIDlet getMIDlet();

    public abstract int getVersion();

    public abstract boolean checkFlag(int commandId);

    public abstract void setFullScreenMode(boolean enabled);

    public abstract String[] splitString(String source, char delimiter);

    public abstract int getDefaultState(int itemIndex);

    // ==================== 可选宿主接口 ====================

    public int getBaseX() {
        return 0;
    }

    /** Bottom of the text area: above the soft-key bar. */
    public int getBaseY() {
        return getScreenHeight() - KEY_BAR_HEIGHT;
    }

    public int getTotalOffset() {
        return getBaseX() + getBaseY();
    }

    public int getMaxY() {
        return getBaseY();
    }

    public int getBaseZ() {
        return 0;
    }

    public boolean isItemEnabled(int index) {
        return true;
    }

    public Displayable getMessageStyle() {
        return null;
    }

    public int getOptionValue() {
        return 0;
    }

    // ==================== 通道参数 ====================

    public String getServiceCode() {
        return "";
    }

    public String getPortNumber() {
        return "";
    }

    public String getGameId() {
        return "";
    }

    public String getChannelId() {
        return getMIDlet().getAppProperty("Channel-ID");
    }

    /** yuan per SMS */
    public int getUnitPrice(int costID) {
        return getMaxCount(costID);
    }

    public int getTextColor() {
        return 0xFFFFFF;
    }

    public int getBillingMode() {
        return 0;
    }

    public int getPaySubType() {
        return 0;
    }

    public int getChargeMode() {
        return 0;
    }

    public int getPlatformType() {
        return 0;
    }

    public boolean needsConfirm() {
        return false;
    }

    // ==================== 文本 ====================

    /** Fee text of item costID; lines separated by '|'. */
    public String getDescription(int costID) {
        int unit = getUnitPrice(costID);
        int count = unit > 0 ? (prices[costID] + unit - 1) / unit : 1;
        return "信息费" + prices[costID] + "元，需发送" + count + "条短信，" + unit + "元/条";
    }

    public String getConfirmHeader(int costID) {
        return "";
    }

    public String getConfirmPrompt(int costID) {
        return getConfirmHeader(costID) + append(join(descriptions[costID]), getDescription(costID));
    }

    public String getConfirmText(int costID) {
        return getConfirmHeader(costID) + "需支付" + prices[costID] + "元，确认购买吗？";
    }

    /** The success texts registered for costID, joined by '|'. */
    public String getSuccessMessage(int costID) {
        return join(successTexts[costID]);
    }

    public String getUnsupportedMessage() {
        return "短信发送失败，本次购买未完成。";
    }

    // ==================== 计费流程 ====================

    /** Starts the charge for item index; true if it was paid. */
    public boolean startPayment(int index) {
        return tryCharge(index);
    }

    /**
     * One charge: an optional second confirmation, then as many SMS as the price needs at
     * getUnitPrice yuan each. Each SMS sent adds to smsBalance (saved at once), and the price is
     * taken from the balance when it is covered, so SMS sent before a failure are not lost.
     */
    public boolean tryCharge(int costID) {
        int unit = getUnitPrice(costID);
        if (needsConfirm() && !confirmSecondStep(costID)) {
            onChargeCancelled(costID);
            return false;
        }
        while (smsBalance < prices[costID]) {
            int result = sendWithRetry(costID);
            if (result == 2) {
                onChargeCancelled(costID);
                return false;
            }
            if (result != 0) {
                onChargeFailed(costID);
                return false;
            }
            smsBalance += unit > 0 ? unit : prices[costID];
            saveRecords();
        }
        smsBalance -= prices[costID];
        onChargeSucceeded(costID);
        return true;
    }

    /** Sends one charge SMS, trying again up to getRetryLimit() times: 0 sent, 1 failed, 2 cancelled. */
    public int sendWithRetry(int costID) {
        if (isWaiting()) {
            endWaiting();
        }
        for (int i = 0; i <= getRetryLimit(); i++) {
            if (sendSms(costID)) {
                return 0;
            }
        }
        return 1;
    }

    public boolean sendSms(int costID) {
        return SMSChargeProxy.sendCharge(getServiceCode(), getPortNumber(), getGameId(), getChannelId(),
                getPartnerId(), getVersion(), tradeIds[costID], null);
    }

    public boolean isPending() {
        return false;
    }

    public boolean isSuccess() {
        return lastResult == RESULT_SUCCESS;
    }

    public boolean isFailed() {
        return lastResult == RESULT_FAILED;
    }

    public boolean confirmFirstStep(int costID) {
        return ask(null, getConfirmPrompt(costID));
    }

    public boolean confirmSecondStep(int costID) {
        return ask(null, getConfirmText(costID));
    }

    public void setChargeStage(int stage) {
        chargeStage = stage;
    }

    public void onChargeSucceeded(int costID) {
        payCounts[costID]++;
        saveRecords();
        lastResult = RESULT_SUCCESS;
    }

    public void onChargeFailed(int costID) {
        lastResult = RESULT_FAILED;
    }

    public void onChargeCancelled(int costID) {
        lastResult = RESULT_CANCELLED;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void endWaiting() {
        waiting = false;
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ==================== 存储 ====================

    /** Writes saveState() as the one record of the store named by getSaveKey(). */
    public void saveRecords() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            saveState(out);
            out.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(getSaveKey(), true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /** Reads the record saveRecords() wrote, if there is one, through loadState(). */
    private void loadRecords() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(getSaveKey(), true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                if (data != null) {
                    loadState(new DataInputStream(new ByteArrayInputStream(data)));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /** MAX_ITEMS ints payCounts, then int smsBalance, then int chargeStage. */
    public void saveState(DataOutputStream out) throws IOException {
        for (int i = 0; i < MAX_ITEMS; i++) {
            out.writeInt(payCounts[i]);
        }
        out.writeInt(smsBalance);
        out.writeInt(chargeStage);
    }

    public void loadState(DataInputStream in) throws IOException {
        for (int i = 0; i < MAX_ITEMS; i++) {
            payCounts[i] = in.readInt();
        }
        smsBalance = in.readInt();
        chargeStage = in.readInt();
    }

    // ==================== 对话框 ====================

    /** A text screen with both soft keys; true for confirm, false for back. */
    private boolean ask(String title, String body) {
        String[] labels = labels();
        return runScreen(title, body, labels[0], labels[1], false);
    }

    /** A text screen that stays until a key is pressed; nothing is shown for an empty text. */
    private void showNotice(String text) {
        if (text != null && text.length() > 0) {
            runScreen(null, text, labels()[0], null, true);
        }
    }

    private String[] labels() {
        String[] labels = getButtonLabels();
        return labels != null && labels.length >= 2 ? labels : DEFAULT_LABELS;
    }

    /**
     * Draws the screen once a frame until confirm (isReady) or back (isLoaded), or with anyKey
     * until any key. Keys are not read in the first frame, so the key that opened the screen does
     * not answer it; anyKey also waits until all keys are up once.
     */
    private boolean runScreen(String title, String body, String left, String right, boolean anyKey) {
        boolean armed = false;
        boolean released = false;
        while (true) {
            Graphics g = beginFrame();
            int answer = KEY_NONE;
            if (armed) {
                int keys = getStateFlag();
                if (isReady()) {
                    answer = KEY_CONFIRM;
                } else if (isLoaded()) {
                    answer = KEY_BACK;
                } else if (anyKey && released && keys != 0 && checkFlag(keys)) {
                    answer = KEY_CONFIRM;
                }
                if (keys == 0) {
                    released = true;
                }
            }
            draw(g, title, body, left, right);
            endFrame();
            if (answer != KEY_NONE) {
                return answer == KEY_CONFIRM;
            }
            armed = true;
        }
    }

    /** One frame of a text screen. */
    private void drawScreen(String title, String body, String left, String right) {
        Graphics g = beginFrame();
        draw(g, title, body, left, right);
        endFrame();
    }

    /**
     * The game screen dimmed behind (drawBackground), the title lines centred, the body wrapped to
     * the screen width ('|' starts a new line), the block centred above the soft-key bar.
     */
    private void draw(Graphics g, String title, String body, String left, String right) {
        drawBackground();
        Font font = getFont();
        if (font == null) {
            font = Font.getDefaultFont();
        }
        g.setFont(font);
        int lineHeight = font.getHeight() + LINE_GAP;
        int top = getOffsetY() + MARGIN;
        int bottom = getMaxY();
        int x = getOffsetX() + MARGIN;
        int width = getScreenWidth() - getOffsetX() - 2 * MARGIN;

        String[] titleLines = title != null && title.length() > 0 ? splitString(title, '|') : null;
        String[] bodyLines = body != null && body.length() > 0 ? splitWithIndex(body, '|', width) : null;
        int count = (titleLines != null ? titleLines.length + 1 : 0) + (bodyLines != null ? bodyLines.length : 0);
        int y = top + Math.max(0, (bottom - top - count * lineHeight) / 2);

        g.setColor(getTextColor());
        if (titleLines != null) {
            for (int i = 0; i < titleLines.length && y + lineHeight <= bottom; i++) {
                g.drawString(titleLines[i], x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight;
            }
            y += lineHeight;
        }
        if (bodyLines != null) {
            for (int i = 0; i < bodyLines.length && y + lineHeight <= bottom; i++) {
                g.drawString(bodyLines[i], x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
        }
        showButtons(left, right, 0, 0);
    }

    private static String join(String[] parts) {
        String text = "";
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                text = append(text, parts[i]);
            }
        }
        return text;
    }

    /** a + '|' + b, leaving out an empty or null part. */
    private static String append(String a, String b) {
        if (b == null || b.length() == 0) {
            return a == null ? "" : a;
        }
        if (a == null || a.length() == 0) {
            return b;
        }
        return a + "|" + b;
    }
}
