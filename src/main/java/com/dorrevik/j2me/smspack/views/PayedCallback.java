/*
 * Callback that receives a payment's outcome: true on success, false on failure.
 */
package com.dorrevik.j2me.smspack.views;

public interface PayedCallback {
    /**
     * 支付成功或失败
     */
    public void onPayed(boolean success);
}
