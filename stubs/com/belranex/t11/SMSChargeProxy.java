/*
 * Stand-in for the SMS billing SDK's sending proxy (no registry serves the SDK). Sending needs the
 * Wireless Messaging API, which MicroEmulator lacks, so no SMS is sent here and both calls answer
 * false (not sent).
 */
package com.belranex.t11;

public class SMSChargeProxy {

    /** Sends one SMS with the given text to address; true if it was sent. */
    public static boolean sendMessage(String content, String address) {
        return false;
    }

    /** Sends one charge SMS for the given charge point; true if it was sent. */
    public static boolean sendCharge(String serviceCode, String port, String gameId, String channelId,
                                     String partnerId, int version, int tradeId, Object extra) {
        return false;
    }
}
