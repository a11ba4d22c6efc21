/*
 * Sends one charge through SMSChargeProxy.sendCharge for pay items that may take several paid
 * messages, and builds the text that explains the charge. The charge is identified by the
 * inherited service, port, game, channel, partner and version values plus the item's trade ID.
 * getDescription compares the game's SMS balance with the item price. It then tells the player
 * either which message to send next or that the balance already covers the price.
 */
package com.belranex.t11;

/**
 * 北纬M3短信计费基类
 * 处理北纬M3计费方式，支持多条短信计费
 */
public abstract class BeiweiM3Message extends XMessage {
    /** 发送数量 */
    public int sendCount = 1;

    /** 按钮标签 */
    public String[] buttonLabels = { "点播", "返回" };

    // ========== 抽象方法（子类必须实现）==========

    /**
     * 获取余额不足时追加的提示文本
     */
    public abstract String getTopUpHint();

    // ========== 可选重写方法 ==========

    /**
     * 执行发送短信
     * @param costID 计费项索引
     */
    @Override
    public boolean sendSms(int costID) {
        // The trade ID is read from tradeIds by position, so costID must be a valid index there;
        // the last argument is passed as null.
        return SMSChargeProxy.sendCharge(
                getServiceCode(),
                getPortNumber(),
                getGameId(),
                getChannelId(),
                getPartnerId(),
                getVersion(),
                tradeIds[costID],
                null
        );
    }

    /**
     * 获取按钮标签
     */
    @Override
    public String[] getButtonLabels() {
        return new String[] { "点播", "返回" };
    }

    /**
     * 获取文本颜色
     */
    @Override
    public int getTextColor() {
        return 0xFFFFFF;
    }

    /**
     * 获取计费描述文本
     * @param costID 计费项索引
     */
    @Override
    public String getDescription(int costID) {
        StringBuffer sb = new StringBuffer();

        // 基础费用信息
        sb.append("信息费");
        sb.append(getUnitPrice(costID));
        sb.append("元/条（共");
        // Message count is price divided by unit price: a price of 6 at 2 per message reports 3
        // messages.
        sb.append(prices[costID] / getUnitPrice(costID));
        sb.append("条，合计");
        sb.append(prices[costID]);
        sb.append("元）|");

        sb.append(new StringBuffer().append("需支付").append(prices[costID]).toString());

        // 余额检查
        if (smsBalance < prices[costID]) {
            sb.append(new StringBuffer().append("元,共需发送").append(prices[costID] / getUnitPrice(costID))
                    .append("条扣费短信，请点击点播发送第").append(smsBalance / getUnitPrice(costID) + 1)
                    .append("条。|").toString());
            sb.append(getTopUpHint());
        } else {
            sb.append("元。您本游戏中短信账户余额为");
            sb.append(smsBalance);
            sb.append("元。点击确认无需发送短信即可完成本次支付，费用在本游戏短信账户余额中扣除。");
        }

        return sb.toString();
    }
}
