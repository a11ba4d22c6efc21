/*
 * Charges a pay item through two confirmed text messages, each sent to its own number chosen by
 * the current step. tryCharge drives the sequence with the inherited charge stage and a per-item
 * entry in sendFlags. The first message sets the flag and moves to stage 1; the second completes
 * the purchase. saveState writes the flags and the save time after the inherited state, and
 * loadState reads them back in the same order. loadState clears all flags and the step when more
 * than a day has passed since the save. The step, flags and timestamp are static, so all instances
 * share them.
 */
package com.belranex.t11;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * LianDongYouShi 计费基类
 * 一次计费分两步发送短信完成
 * 子类需要实现：
 *   - getChannelName()    ：短信内容开头的通道名称
 *   - getProductName()    ：产品名称
 *   - getCustomerId()     ：客户 ID
 *   - getPrice()          ：各条计费的价格描述
 *   - getWorker()         ：工作线程
 * 内置特性：
 *   - 距上次保存超过1天后，读取时重置发送标注
 */
public abstract class LianDongYouShiMessage extends XMessage {

    // ========== 抽象方法（子类必须实现）==========

    /**
     * 获取产品的通道名称
     */
    public abstract String getChannelName(int index);

    /**
     * 获取产品名称
     */
    public abstract String getProductName(int index);

    /**
     * 获取该计费项的价格描述
     * @param index 计费项索引
     * @return 价格字符串
     */
    public abstract String getPrice(int index);

    /**
     * 获取客户 ID
     */
    public abstract String getCustomerId();

    /**
     * 获取工作线程实例
     */
    public abstract Thread getWorker();

    /**
     * 设置当前发送步骤
     */
    public void setCurrentStep(int step) {
        // currentStep picks the destination from pathNumbers, so only 0 and 1 are valid values.
        currentStep = step;
    }

    // ========== 常量 ==========
    /**
     * 1天（毫秒）
     */
    public static final long MS_PER_DAY = 24 * 60 * 60 * 1000L;

    /**
     * 5秒（毫秒）
     */
    public static final long TIMEOUT_MS = 5 * 1000L;

    /** 第一步 */
    private static final int STEP_FIRST = 0;

    /** 第二步 */
    private static final int STEP_SECOND = 1;

    /**
     * 提示文本
     */
    public static final String TIP_TEXT = "(完成两次确认点播流程后，可成功开启该功能，返回则开启失败。)";

    // ========== 标注：是否已开启功能 ==========

    /**
     * 标注：是否已开启功能
     */
    public static boolean featureOpened = false;

    // ========== 私有字段 ==========

    /**
     * 各计费项第一步是否已发送成功，索引0~19对应各计费项
     */
    private static int[] sendFlags = new int[20];

    /**
     * 当前发送步骤：0=第一步，1=第二步
     */
    private static int currentStep = 0;

    /**
     * 各步骤对应的接收号码，下标=步骤编号
     */
    private static String[] pathNumbers = {
            "1065800810115790",  // 第一步
            "1065800810125790", // 第二步
    };

    /**
     * 上次保存的时间戳
     */
    public static long lastTimeMillis = 0L;

    /**
     * 发送次数
     */
    public int sendCount = 1;

    // ========== 工具方法 ==========

    /**
     * 构建短信内容
     * @param costID 计费项索引
     */
    private String buildPayInfo(int costID) {
        // Fields are joined with single spaces and no trailing space, as "<channel> GID:<game>
        // CID:<customer> TID:<trade> PID:<partner> VID:<version>"; tradeIds is read at costID.
        String info = "";
        info += getChannelName(costID) + " ";
        info += "GID:" + getGameId() + " ";
        info += "CID:" + getCustomerId() + " ";
        info += "TID:" + tradeIds[costID] + " ";
        info += "PID:" + getPartnerId() + " ";
        info += "VID:" + getVersion();
        return info;
    }

    /**
     * 获取客服电话
     */
    private static String getHotline() {
        return "010-00000000-000";
    }

    /**
     * 获取备用电话
     */
    private String getBackupHotline() {
        return "4000000000";
    }

    // ========== 时间戳方法 ==========

    /**
     * 把当前时间记为时间戳
     */
    public static long resetTimestamp() {
        // Stores and returns the current time; saveState calls this first, so the written
        // timestamp is the moment of saving.
        return lastTimeMillis = System.currentTimeMillis();
    }

    /**
     * 检查距保存的时间戳是否已超过1天，超过返回 true
     */
    public static boolean isTrialExpired() {
        long time1 = lastTimeMillis;                    // 保存的时间戳（首次为0）
        System.out.println("time1= "+time1);
        long time2 = System.currentTimeMillis();        // 当前时间戳
        System.out.println("time2= "+time2);
        System.out.println("time2 -time1 = "+(time2 -time1)+"毫秒");
        // MS_PER_DAY is 86,400,000 ms; a timestamp of 0 counts as expired, a gap of exactly one
        // day does not, and 25 hours does.
        return (time2 - time1) > MS_PER_DAY;            // 差值 > 1天时返回 true
    }

    // ========== 短信发送 ==========

    /**
     * 执行发送短信
     * @param costID 计费项索引
     */
    @Override
    public boolean sendSms(int costID) {
        // The destination depends on currentStep, not on getPortNumber, so the step must be set
        // before sending.
        return SMSChargeProxy.sendMessage(
                buildPayInfo(costID),
                pathNumbers[currentStep]
        );
    }

    @Override
    public String[] getButtonLabels() {
        return new String[]{"确认", "返回"};
    }

    /**
     * 获取短信发送目标号码
     */
    @Override
    public String getPortNumber() {
        return "123";
    }

    // ========== 每个计费项的发送标注管理 ==========

    /**
     * 标注计费项 costID 的第一步已发送成功
     */
    public void markSent(int costID) {
        sendFlags[costID] = 1;
    }

    /**
     * 检查计费项 costID 的第一步是否已发送成功
     */
    public boolean isSent(int costID) {
        // costID must lie in 0..19 because sendFlags has 20 entries.
        return sendFlags[costID] == 1;
    }

    /**
     * 根据支付上限和已支付次数，重置计费项 costID 的发送标注
     */
    public void updateSentFlag(int costID) {
        // Decides whether the next purchase of this item restarts at step one: a limit of 0, or a
        // limit above 1 with at least one recorded payment, clears the flag; a limit of 1, or a
        // limit above 1 with no payment yet, keeps it, so the next tryCharge goes straight to the
        // second step.
        if (payLimits[costID] == 0) {
            // 上限为0，重置发送标注
            sendFlags[costID] = 0;
        } else if (payLimits[costID] > 1) {
            // 上限大于1
            if (payCounts[costID] >= 1) {
                // 已支付过，重置发送标注
                sendFlags[costID] = 0;
            }
        }
    }

    /**
     * 执行两步计费
     * @param costID 计费项索引
     */
    @Override
    public boolean tryCharge(int costID) {
        System.out.println("costID=============="+costID);
        boolean result = false;

        // The loop ends only when a confirmation is declined or the second message succeeds; a
        // failed send loops back to the same step's confirmation.
        while (true) {
            // Step one runs only at stage 0 with no flag for this item; a flag left from an
            // earlier purchase skips it.
            if (chargeStage == 0 && !isSent(costID)) {
                // 计费第一步
                if(!confirmFirstStep(costID)) {
                    setChargeStage(0);
                    onChargeFailed(costID);
                    break;
                }
                setCurrentStep(0);
                // handleStep resets the stage to 0 even on success, so setChargeStage(1) must come
                // after it; markSent then lets a later call start at the second step.
                boolean sendSuccess = handleStep(costID);
                if(sendSuccess) {
                    setChargeStage(1);
                    setCurrentStep(1);
                    markSent(costID);
                    saveRecords();
                }
                // After a successful send the second-step branch runs next; after a failed one the
                // stage is still 0 and the first confirmation is asked again.
                continue;
            }
            if (chargeStage == 1 || isSent(costID)) {
                // 计费第二步
                if(!confirmSecondStep(costID)) {
                    setChargeStage(0);
                    onChargeFailed(costID);
                    break;
                }

                setCurrentStep(1);
                boolean sendSuccess = handleStep(costID);
                // A failed second send keeps the flag set, so the loop shows the second-step
                // confirmation again rather than restarting.
                if(!sendSuccess){
                    continue;
                }
                setChargeStage(0);
                setCurrentStep(0);
                // Stage and step are back at 0 here, and updateSentFlag then decides whether the
                // next purchase of this item starts at step one.
                updateSentFlag(costID);
                saveRecords();
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 发送当前步骤的短信并处理结果
     * @return 发送失败时为 false
     */
    public boolean handleStep(int costID) {
        // Maps the send result: 0 is success and calls onChargeSucceeded only on the second step;
        // 1 reports failure; 2 reports cancellation yet returns true; other values return false
        // without touching the stage. Cases 0, 1 and 2 all reset the stage to 0.
        int sendResult = sendWithRetry(costID);
        switch (sendResult){
            case 0:
                if(currentStep==1){
                    onChargeSucceeded(costID);
                    setChargeStage(0);
                }else{
                    setChargeStage(0);
                };
                return true;
            case 1:
                onChargeFailed(costID);
                setChargeStage(0);
                return false;
            case 2:
                onChargeCancelled(costID);
                setChargeStage(0);
                return true;
            default:
                return false;
        }
    }

    /**
     * 发送短信，成功返回 0，失败返回 1
     */
    @Override
    public int sendWithRetry(int costID) {
        // Sends once and maps the boolean to 0 (sent) or 1 (not sent). Any waiting indicator is
        // ended first; on platform type 2, full-screen mode is switched off after a 100 ms pause
        // before sending and switched back on after another pause.
        if (isWaiting()) {
            endWaiting();
        }
        if(getPlatformType() == 2) {
             sleep(100);
            this.setFullScreenMode(false);
        }

        int result;
        if(!sendSms(costID)) {
            result = 1;
        } else {
            result = 0;
        }
        if(getPlatformType() == 2) {
             sleep(100);
            this.setFullScreenMode(true);
        }
        return result;
    }

    /**
     * 获取第一步确认提示文本
     */
    @Override
    public String getConfirmPrompt(int costID) {
        // First confirmation text: header from getConfirmHeader, product and price, main hotline,
        // and the same note as TIP_TEXT.
        String confirmText = "";
        confirmText +=  getConfirmHeader(costID);
        confirmText += "尊敬的用户,";
        confirmText += "点击下一步即同意向" + "10658008" + "发送短信以确认购买";
        confirmText += getProductName(costID)+ ",";
        confirmText += "费用为" + getPrice(costID) + "元,不含通信费。";
        confirmText += "客服电话" + getHotline();
        confirmText += "(完成两次确认点播流程后，可成功开启该功能，返回则开启失败。)";
        return confirmText;
    }

    /**
     * 获取成功提示文本
     */
    @Override
    public String getSuccessMessage(int costID) {
        // Appends product, price and hotline to the inherited success text.
        String successMessage = super.getSuccessMessage(costID);
        successMessage += "感谢你使用通信账户支付服务,";
        successMessage += "购买" + getProductName(costID) + "成功,";
        successMessage += "费用" + getPrice(costID) + "元,不含通信费。";
        successMessage += "客服电话" + getHotline();
        return successMessage;
    }

    /**
     * 获取第二步确认提示文本
     */
    @Override
    public String getConfirmText(int costID) {
        // Second confirmation text; it names the backup hotline rather than the one in the first
        // prompt.
        String retryText = "";
        retryText += "尊敬的用户,";
        retryText += "再次点击下一步即同意向" + "10658008" + "发送短信以完成支付";
        retryText += getProductName(costID) + ",";
        retryText += "费用为" + getPrice(costID) + "元,不含通信费。";
        retryText += "客服电话" + getBackupHotline();
        return retryText;
    }

    @Override
    public void saveState(DataOutputStream out) throws IOException {
        System.out.println("存取计费信息...laindongyoushi");
        // 在保存前更新时间戳
        resetTimestamp();
        // Write order is inherited state, 20 flag ints, then the timestamp long; loadState reads
        // in exactly this order, and both loops assume 20 entries to match sendFlags.
        super.saveState( out);
        for(int i=0; i<20; i++) {
            System.out.println("mo1_is_send_or_not["+i+"]="+sendFlags[i]);
            out.writeInt(sendFlags[i]);
        }
        out.writeLong(lastTimeMillis);
    }

    @Override
    public String getUnsupportedMessage() {
        String errorText = "用户您好！";
        errorText +="此手机号码暂时无法完成通信账户支付,";
        errorText +="请稍后再试或使用其他支付方式购买。";
        errorText +="感谢您的支持！";
        errorText +="详情请咨询"+getBackupHotline();
        return errorText;
    }

    @Override
    public void loadState(DataInputStream in) throws IOException {
        System.out.println("读取计费信息...laindongyoushi");
        super.loadState( in);
        for(int i=0; i<20; i++) {
            sendFlags[i] = in.readInt();
            System.out.println("mo1_is_send_or_not["+i+"]="+sendFlags[i]);
        }
        lastTimeMillis = in.readLong();
        // After more than a day, all first-step flags, the charge stage and the current step are
        // cleared, so any half-finished two-step purchase starts over at step one.
        if(isTrialExpired()) {
            for (int i = 0; i < 20; i++) {
                sendFlags[i] = 0;
            }
            setChargeStage(0);
            setCurrentStep(0);
        }
    }

    // ========== 是否需要确认框 ==========
    @Override
    public boolean needsConfirm() {
        return true;
    }
}
