/*
 * A mutable bean for a normal charge menu laid out as parallel lists. Index i of each list
 * describes the same charge item, and selItem names the index being bought. Setters store the
 * caller's list references and getters return those same references, so a change to a returned
 * list changes this menu. ChargeUtils.charge obtains an instance from ChargeManager and hands it
 * to SdkUtil.charge on the UI thread.
 */
package com.ww.charge.entity;

import java.util.List;

/**
 * 普通计费菜单：selItem 为选中项，各列表按下标一一对应同一计费项
 */
public class ChargeMenuInfoEntity {

    /**
     * Nothing here checks this index against count or against any list's size. An out-of-range
     * value only fails when a caller reads that position. For example, selItem 3 with three names
     * makes getName().get(3) throw IndexOutOfBoundsException.
     */
    private int selItem;
    private int menuId;
    /**
     * Stored on its own, and no setter ties it to the lengths of the lists.
     */
    private int count;
    /**
     * Every list field stays null until its setter runs, so a getter for an unset list returns
     * null rather than an empty list.
     */
    private List<Integer> itemId;
    private List<String> name;
    private List<Integer> hot;
    /**
     * Passed through ChargeUtils.getMoneyTypeByCashType unchanged. For example, a cash type of 2
     * gives money type 2.
     */
    private List<Integer> cashType;
    private List<Integer> chargeType;
    private List<Integer> toUser;
    private List<String> chargeCmd;
    private List<String> menuData;
    private List<Integer> menuFlag;
    /**
     * This list, cash and donateCash are separate per-item lists. Nothing here relates their
     * values to each other.
     */
    private List<Integer> money;
    private List<Integer> sp;
    /**
     * Holds Integer values per item, whereas ChargeFastMenuInfoEntity keeps a single String of the
     * same name.
     */
    private List<Integer> spServiceID;
    private List<Integer> cash;
    private List<Integer> donateCash;
    private List<String> menuKey;
    /**
     * The three description lists are read by index like the other lists. They have no link to
     * each other beyond sharing item positions.
     */
    private List<String> description1;
    private List<String> description2;
    private List<String> description3;
    private List<Integer> confirm;
    private List<Integer> smsType;
    private List<String> smsOrder;

    public int getSelItem() {
        return selItem;
    }

    public void setSelItem(int selItem) {
        this.selItem = selItem;
    }

    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Integer> getItemId() {
        return itemId;
    }

    public void setItemId(List<Integer> itemId) {
        this.itemId = itemId;
    }

    public List<String> getName() {
        return name;
    }

    public void setName(List<String> name) {
        this.name = name;
    }

    public List<Integer> getHot() {
        return hot;
    }

    public void setHot(List<Integer> hot) {
        this.hot = hot;
    }

    public List<Integer> getCashType() {
        return cashType;
    }

    public void setCashType(List<Integer> cashType) {
        this.cashType = cashType;
    }

    public List<Integer> getChargeType() {
        return chargeType;
    }

    public void setChargeType(List<Integer> chargeType) {
        this.chargeType = chargeType;
    }

    public List<Integer> getToUser() {
        return toUser;
    }

    public void setToUser(List<Integer> toUser) {
        this.toUser = toUser;
    }

    public List<String> getChargeCmd() {
        return chargeCmd;
    }

    public void setChargeCmd(List<String> chargeCmd) {
        this.chargeCmd = chargeCmd;
    }

    public List<String> getMenuData() {
        return menuData;
    }

    public void setMenuData(List<String> menuData) {
        this.menuData = menuData;
    }

    public List<Integer> getMenuFlag() {
        return menuFlag;
    }

    public void setMenuFlag(List<Integer> menuFlag) {
        this.menuFlag = menuFlag;
    }

    public List<Integer> getMoney() {
        return money;
    }

    public void setMoney(List<Integer> money) {
        this.money = money;
    }

    public List<Integer> getSp() {
        return sp;
    }

    public void setSp(List<Integer> sp) {
        this.sp = sp;
    }

    public List<Integer> getSpServiceID() {
        return spServiceID;
    }

    public void setSpServiceID(List<Integer> spServiceID) {
        this.spServiceID = spServiceID;
    }

    public List<Integer> getCash() {
        return cash;
    }

    public void setCash(List<Integer> cash) {
        this.cash = cash;
    }

    public List<Integer> getDonateCash() {
        return donateCash;
    }

    public void setDonateCash(List<Integer> donateCash) {
        this.donateCash = donateCash;
    }

    public List<String> getMenuKey() {
        return menuKey;
    }

    public void setMenuKey(List<String> menuKey) {
        this.menuKey = menuKey;
    }

    public List<String> getDescription1() {
        return description1;
    }

    public void setDescription1(List<String> description1) {
        this.description1 = description1;
    }

    public List<String> getDescription2() {
        return description2;
    }

    public void setDescription2(List<String> description2) {
        this.description2 = description2;
    }

    public List<String> getDescription3() {
        return description3;
    }

    public void setDescription3(List<String> description3) {
        this.description3 = description3;
    }

    public List<Integer> getConfirm() {
        return confirm;
    }

    public void setConfirm(List<Integer> confirm) {
        this.confirm = confirm;
    }

    public List<Integer> getSmsType() {
        return smsType;
    }

    public void setSmsType(List<Integer> smsType) {
        this.smsType = smsType;
    }

    public List<String> getSmsOrder() {
        return smsOrder;
    }

    public void setSmsOrder(List<String> smsOrder) {
        this.smsOrder = smsOrder;
    }

    @Override
    public String toString() {
        // Each list prints through its own toString and unset lists print as null. For example,
        // names A and B give "name=[A, B]" and an unset hot list gives "hot=null".
        return "ChargeMenuInfoEntity [selItem=" + selItem
                + ", menuId=" + menuId
                + ", count=" + count
                + ", itemId=" + itemId
                + ", name=" + name
                + ", hot=" + hot
                + ", cashType=" + cashType
                + ", chargeType=" + chargeType
                + ", toUser=" + toUser
                + ", chargeCmd=" + chargeCmd
                + ", menuData=" + menuData
                + ", menuFlag=" + menuFlag
                + ", money=" + money
                + ", sp=" + sp
                + ", spServiceID=" + spServiceID
                + ", cash=" + cash
                + ", donateCash=" + donateCash
                + ", menuKey=" + menuKey
                + ", description1=" + description1
                + ", description2=" + description2
                + ", description3=" + description3
                + ", confirm=" + confirm
                + ", smsType=" + smsType
                + ", smsOrder=" + smsOrder + "]";
    }
}
