/*
 * Builds and sends an activation purchase made with a single text message, and builds the texts
 * shown around it. Subclasses give parallel arrays of cost IDs, message prefixes, command codes
 * and service names. findPriceIndex maps a cost ID to the shared position used to read the other
 * arrays. sendSms builds the message from that position's prefix plus the MIDlet's Key application
 * property and sends it to the fixed port. The description and confirmation texts read prices from
 * the inherited prices array, indexed directly by the cost ID.
 */
package com.belranex.t11;

/**
 * 短信激活方式基类
 * 用于处理通过发送短信来激活游戏的场景
 * 子类需要实现：
 *   - getGameName()       ：游戏名称
 *   - getCostIds()        ：所有可选的计费点 ID 数组
 *   - getCodePrefixes()   ：各计费点的短信内容前缀
 *   - getCommandCodes()   ：各计费点的命令码
 *   - getServiceNames()   ：各计费点的服务内容名称
 */
public abstract class BOXSMSActivationMessage extends XMessage {

    // ========================
    //   抽象接口：子类必须实现
    // ========================

    /**
     * 获取游戏名称
     */
    abstract public String getGameName();

    /**
     * 获取短信发送目标号码（接收扣费短信的端口）
     */
    @Override
    public String getPortNumber() {
        return "106588992";
    }

    /**
     * 获取所有计费点的 costId 数组
     */
    abstract public int[] getCostIds();

    /**
     * 获取各计费点的短信内容前缀
     */
    abstract public String[] getCodePrefixes();

    /**
     * 获取各计费点的服务内容名称
     */
    abstract public String[] getServiceNames();

    /**
     * 获取各计费点的命令码
     */
    abstract public String[] getCommandCodes();

    // ========================
    //   核心逻辑
    // ========================

    /**
     * 根据 costId 找到对应的下标，找不到时返回 0
     */
    public int findPriceIndex(int costID) {
        // Linear scan over the subclass array; getCostIds() is called again on each pass. Example:
        // with cost IDs {5, 7}, cost ID 7 returns 1.
        for (int i = 0; i < getCostIds().length; i++) {
            if (costID == getCostIds()[i]) {
                return i;
            }
        }
        // An unknown cost ID falls back to position 0, so it reuses the first entry's prefix,
        // command code and service name; cost ID 9 against {5, 7} returns 0.
        return 0;
    }

    /**
     * 获取文字颜色
     */
    @Override
    public int getTextColor() {
        return 0xFFFFFF;
    }

    /**
     * 构建短信内容（前缀 + 密钥）
     */
    public String buildSmsContent(int costID) {
        // The message is prefix plus the Key property, so a prefix "AB" and key "123" give
        // "AB123"; if the property is absent, getAppProperty returns null and concatenation
        // appends the text "null".
        String key = this.getMIDlet().getAppProperty("Key");
        return getCodePrefixes()[findPriceIndex(costID)] + key;
    }

    /**
     * 获取命令码（取决于costID）
     */
    public String getCommandCode(int costID) {
        return getCommandCodes()[findPriceIndex(costID)];
    }

    /**
     * 发送短信
     * @param costID 计费点ID
     */
    @Override
    public boolean sendSms(int costID) {
        // Sends to the same literal number that getPortNumber returns rather than calling it, so a
        // subclass overriding getPortNumber does not change where this message goes.
        return SMSChargeProxy.sendMessage(buildSmsContent(costID), "106588992");
    }

    /**
     * 获取计费模式，固定返回 0
     */
    @Override
    public int getBillingMode() {
        return 0;
    }

    /**
     * 获取支付子类型 (固定为 0)
     */
    @Override
    public int getPaySubType() {
        return 0;
    }

    /**
     * 获取短信说明文本
     */
    @Override
    public String getDescription(int costID) {
        String note = new StringBuffer()
        .append("|游戏名称：").append(getGameName())
        .toString();
        note += "|服务提供商：示范互动娱乐集团";
        note += "|激活方式：短信激活";
        // The price is shown twice, multiplied by 100 as points and as the plain amount, so a
        // price of 2 reads as 200 points equal to 2 yuan.
        note += new StringBuffer().append("|需").append(prices[costID] * 100)
                    .append("点（等同于").append(prices[costID]).append("元人民币）。")
                    .append("如果您的点数帐户余额不足，")
                    .append("系统将自动从话费帐户中补足相应金额。")
                    .toString();
        return note;
    }

    /**
     * 获取确认对话框文本
     */
    @Override
    public String getConfirmText(int costID) {
        // The dialog is built as '|'-ended segments: greeting, game name, service name with
        // quantity X1, provider, a divider, tariff and the confirm instruction.
        String text = "尊敬的客户，您即将购买：|";
        text +=  new StringBuffer().append("游戏名称：").append(getGameName()).append("|").toString();
        text +=  new StringBuffer().append("计费内容：")
                .append(getServiceNames()[findPriceIndex(costID)])
                .append("X1|")
                .toString();
        text += "服务提供商：示范互动娱乐集团|";
        text += "-----------------------|";
        // The service name above uses findPriceIndex while prices here is indexed by the raw cost
        // ID, so the two agree only when cost IDs equal their positions.
        text += new StringBuffer().append("资费说明：").append(prices[costID] * 100)
                    .append("点（等同于").append(prices[costID]).append("元人民币）。")
                    .append("如果您的点数帐户余额不足，")
                    .append("系统将自动从话费帐户中补足相应金额。|").toString();
        text += "点击“确认”按钮确认购买。中国移动";
        return text;
    }

    /**
     * 是否需要确认框
     */
    @Override
    public boolean needsConfirm() {
        return true;
    }

    /**
     * 自定义按钮标签
     */
    @Override
    public String[] getButtonLabels() {
        return new String[] { "确定", "返回" };
    }
}
