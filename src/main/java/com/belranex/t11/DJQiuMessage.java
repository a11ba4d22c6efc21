/*
 * Runs a purchase through the SMSPayCanvas screen and keeps its outcome in static fields that
 * every instance shares. startPayment first checks the item's pay limit. An item already bought up
 * to its limit is marked successful without showing anything; otherwise the canvas is shown and
 * this object is handed to it so onPayed can report back. onPayed counts the purchase against
 * pendingIndex and saves records. Callers then poll isPending, isSuccess and isFailed, because
 * startPayment always returns false.
 */
package com.belranex.t11;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import com.dorrevik.j2me.smspack.views.PayedCallback;
import com.dorrevik.j2me.smspack.views.SMSPayCanvas;

/**
 * DJQiu 计费基类
 * 通过 Dorrevik 的短信支付界面 SMSPayCanvas 进行支付
 */
public abstract class DJQiuMessage extends XMessage implements PayedCallback {

    // ==================== 支付状态常量 ====================
    private static final int STATE_PENDING = 0;  // 支付中
    private static final int STATE_SUCCESS = 1;  // 支付成功
    /**
     * payState holds one of these three values; getPayStatus reuses them as return codes, where
     * FAILED means the item's limit is used up rather than a failed payment.
     */
    private static final int STATE_FAILED  = 2;  // 支付失败

    /** 等待支付的计费项序号 */
    private static int pendingIndex;
    /** 当前支付状态 */
    private static int payState = STATE_PENDING;


    // ==================== 支付状态管理 ====================

    private void setPayState(int state) {
        payState = state;
    }


    // ==================== 支付流程 ====================

    private void startPay(int index) {
        // pendingIndex must be set before the canvas appears, because onPayed reads it to know
        // which item's count to raise.
        pendingIndex = index;
        setPayState(STATE_PENDING);

        // The canvas is shown first, and then this object is registered through canvas.a. The
        // outcome arrives later through onPayed(boolean).
        SMSPayCanvas canvas = new SMSPayCanvas(
                getMIDlet(),
                getPayListener(),
                getProductName(),
                getChannelName(),
                getGoodsId(index),
                getServiceNumber(),
                getFeeAmount(index),
                getCostCode(index),
                getCostName(index),
                getTitle()
        );
        // The canvas replaces the current screen; the state stays pending until onPayed runs.
        Display.getDisplay(getMIDlet()).setCurrent(canvas);
        canvas.a(this);
    }

    /**
     * Returns FAILED when a nonzero limit is reached (limit 1, count 1), SUCCESS when the
     * inherited charge mode is nonzero, else PENDING; a limit of 0 means no limit.
     */
    private int getPayStatus(int index) {
        if (payLimits[index] != 0
                && payCounts[index] >= payLimits[index]) {
            return STATE_FAILED;
        }

        if (getChargeMode() != 0) {
            return STATE_SUCCESS;
        }

        return STATE_PENDING;
    }

    private void tryPay(int index) {
        // Only the limit-reached case skips the canvas and reports success at once; both other
        // results, including SUCCESS from a nonzero charge mode, open the canvas.
        if (getPayStatus(index) == STATE_FAILED) {
            setPayState(STATE_SUCCESS);
        } else {
            startPay(index);
        }
    }

    private void recordPayment(int index) {
        payCounts[index]++;
        saveRecords();
    }

    private void resetPendingIndex() {
        // -1 marks that no item is waiting for a payment result.
        pendingIndex = -1;
    }


    // ==================== 支付回调 ====================

    @Override
    public void onPayed(boolean success) {
        // On success the count is charged to pendingIndex and saved before the index is cleared;
        // on failure pendingIndex is left as it was and no count changes.
        if (success) {
            System.out.println("支付成功啦");
            recordPayment(pendingIndex);
            resetPendingIndex();
            setPayState(STATE_SUCCESS);
        } else {
            System.out.println("没有支付");
            setPayState(STATE_FAILED);
        }
    }


    // ==================== 启动入口 ====================

    /**
     * 启动具体计费流程，结果通过支付回调得到
     *
     * @param index 计费项序号
     * @return 固定返回 false
     */
    @Override
    public boolean startPayment(int index) {
        tryPay(index);

        // The result is not known when this returns, so false does not mean failure; read the
        // state queries afterwards.
        return false;
    }


    // ==================== 计费状态查询 ====================

    public int getPayState() {
        return payState;
    }

    /**
     * These read the shared static state, so any instance reports the latest payment made through
     * any instance.
     */
    @Override
    public boolean isPending() {
        return payState == STATE_PENDING;
    }

    @Override
    public boolean isSuccess() {
        return payState == STATE_SUCCESS;
    }

    @Override
    public boolean isFailed() {
        return payState == STATE_FAILED;
    }


    // ==================== 需要子类实现的抽象方法 ====================

    /** 获取服务号码 */
    public abstract String getServiceNumber();

    /** 获取产品名称 */
    public abstract String getProductName();

    /** 获取通道名称 */
    public abstract String getChannelName();

    /** 获取支付对应的商品 ID */
    public abstract String getGoodsId(int index);

    /** 获取支付金额 */
    public abstract int getFeeAmount(int index);

    /** 获取计费代码 */
    public abstract String getCostCode(int index);

    /** 获取计费名称 */
    public abstract String getCostName(int index);

    /** 获取计费说明文本 */
    public abstract String getFeeText();

    /** 获取支付界面标题 */
    public abstract String getTitle();

    /** 获取支付结果监听器 */
    public abstract Displayable getPayListener();
}
