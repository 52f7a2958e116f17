/*
 * A mutable bean for one fast-charge menu. Every field has a plain getter and setter that checks
 * nothing, and toString prints all twenty fields in declaration order. ChargeUtils.fastCharge gets
 * an instance from ChargeManager and passes it to SdkUtil.fastCharge on the UI thread. Int fields
 * read 0 and string fields read null until their setter has run.
 */
package com.ww.charge.entity;

/**
 * 快充计费菜单
 */
public class ChargeFastMenuInfoEntity {

    private int flag;
    private String sendTo;
    private String command;
    private String description;
    private String midURL;
    /**
     * Held as one String here, while ChargeMenuInfoEntity keeps a List of Integer under the same
     * name. Moving a value between the two menus therefore means converting between text and
     * numbers.
     */
    private String spServiceID;
    private String tips;
    /**
     * Stored apart from moneyFen, and neither setter touches the other field. If a caller sets
     * only one of them, the two values can disagree.
     */
    private int money;
    private int loopTimes;
    private int fortune;
    private int menuID;
    /**
     * ChargeUtils.getMoneyTypeByCashType returns its argument unchanged, so moneyType uses the
     * same codes as the cashType list in the normal menu.
     */
    private int moneyType;
    private String menuName;
    private int serviceCode;
    private int depFromAct;
    /**
     * This single value corresponds to the per-item confirm list in ChargeMenuInfoEntity. Here
     * there is one value for the whole menu, not one per item.
     */
    private int confirm;
    /**
     * This menu has only description3. It has no description1 or description2, unlike
     * ChargeMenuInfoEntity, which has all three as lists.
     */
    private String description3;
    private int moneyFen;
    private int smsType;
    /**
     * Together with smsType, this mirrors the per-item smsType and smsOrder lists of the normal
     * menu, as one value each.
     */
    private String smsOrder;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getSendTo() {
        return sendTo;
    }

    public void setSendTo(String sendTo) {
        this.sendTo = sendTo;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMidURL() {
        return midURL;
    }

    public void setMidURL(String midURL) {
        this.midURL = midURL;
    }

    public String getSpServiceID() {
        return spServiceID;
    }

    public void setSpServiceID(String spServiceID) {
        this.spServiceID = spServiceID;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getLoopTimes() {
        return loopTimes;
    }

    public void setLoopTimes(int loopTimes) {
        this.loopTimes = loopTimes;
    }

    public int getFortune() {
        return fortune;
    }

    public void setFortune(int fortune) {
        this.fortune = fortune;
    }

    public int getMenuID() {
        return menuID;
    }

    public void setMenuID(int menuID) {
        this.menuID = menuID;
    }

    public int getMoneyType() {
        return moneyType;
    }

    public void setMoneyType(int moneyType) {
        this.moneyType = moneyType;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public int getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(int serviceCode) {
        this.serviceCode = serviceCode;
    }

    public int getDepFromAct() {
        return depFromAct;
    }

    public void setDepFromAct(int depFromAct) {
        this.depFromAct = depFromAct;
    }

    public int getConfirm() {
        return confirm;
    }

    public void setConfirm(int confirm) {
        this.confirm = confirm;
    }

    public String getDescription3() {
        return description3;
    }

    public void setDescription3(String description3) {
        this.description3 = description3;
    }

    public int getMoneyFen() {
        return moneyFen;
    }

    public void setMoneyFen(int moneyFen) {
        this.moneyFen = moneyFen;
    }

    public int getSmsType() {
        return smsType;
    }

    public void setSmsType(int smsType) {
        this.smsType = smsType;
    }

    public String getSmsOrder() {
        return smsOrder;
    }

    public void setSmsOrder(String smsOrder) {
        this.smsOrder = smsOrder;
    }

    @Override
    public String toString() {
        // String concatenation prints unset strings as null and unset ints as 0. For example, a
        // fresh instance begins "ChargeFastMenuInfoEntity [flag=0, sendTo=null, command=null".
        return "ChargeFastMenuInfoEntity [flag=" + flag
                + ", sendTo=" + sendTo
                + ", command=" + command
                + ", description=" + description
                + ", midURL=" + midURL
                + ", spServiceID=" + spServiceID
                + ", tips=" + tips
                + ", money=" + money
                + ", loopTimes=" + loopTimes
                + ", fortune=" + fortune
                + ", menuID=" + menuID
                + ", moneyType=" + moneyType
                + ", menuName=" + menuName
                + ", serviceCode=" + serviceCode
                + ", depFromAct=" + depFromAct
                + ", confirm=" + confirm
                + ", description3=" + description3
                + ", moneyFen=" + moneyFen
                + ", smsType=" + smsType
                + ", smsOrder=" + smsOrder + "]";
    }
}
