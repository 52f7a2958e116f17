/*
 * Builds the record that reports a payment result, from either of two menu types, and renders it
 * for logging. Each create overload takes an order ID, a menu, a signature, a result code and a
 * result text. It copies the menu's price and service values into a fresh instance through the
 * setters and fills fixed defaults for the rest. It keeps the text only when the code equals
 * RESULT.FAILED. No state is shared between calls.
 */
package com.ww.charge.entity;

import com.ww.platform.utils.ChargeUtils;
import com.ww.platform.utils.LogWawa;

public class ChargeRequestLXMoneyEntity {

    /**
     * Neither create method sets this, so it stays 0 unless a caller sets it.
     */
    private int userID;
    /**
     * In the ChargeMenuInfoEntity path this is the menu amount divided by 100 with integer
     * division, so 650 and 699 both become 6; the fast-menu path copies the amount unchanged.
     */
    private int money;
    /**
     * Neither create method sets this, so it stays null unless a caller sets it.
     */
    private String mid;
    private String mdn;
    private int sp;
    private int spServiceID;
    private String consumeCode;
    private int moneyType;
    private int type;
    private String signedData;
    private String signature;
    private int newFlag;
    /**
     * Both create methods give this the same value as sp.
     */
    private int sp1;
    private int parameter1;
    private String strPram1;
    private String strPram2;
    private int gameID;
    private int magicID;
    /**
     * Keeps the undivided amount, so with a menu amount of 650, money is 6 and moneyFen is 650.
     */
    private int moneyFen;

    @Override
    public String toString() {
        // Labels and values are joined with no separators, so the output reads like
        // userID:5money:6mid:null.
        return "ChargeRequestLXMoneyEntity:userID:" + userID + "money:" + money +
                "mid:" + mid + "mdn:" + mdn +
                "sp:" + sp + "spServiceID:" + spServiceID +
                "consumeCode:" + consumeCode + "moneyType:" + moneyType +
                "type:" + type + "signedData:" + signedData + "signature:" + signature +
                "newFlag:" + newFlag + "sp1:" + sp1 + "parameter1:" + parameter1 +
                "strPram1:" + strPram1 + "strPram2:" + strPram2 + "gameID:" + gameID +
                "magicID:" + magicID + "moneyFen:" + moneyFen;
    }

    /**
     * These are the codes that create compares against resultCode; FAILED is the only one that
     * changes what gets stored.
     */
    public static final class RESULT {
        public static final int FAILED = 24;
        public static final int SUCCEED = 29;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMdn() {
        return mdn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public int getSp() {
        return sp;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public int getSpServiceID() {
        return spServiceID;
    }

    public void setSpServiceID(int spServiceID) {
        this.spServiceID = spServiceID;
    }

    public String getConsumeCode() {
        return consumeCode;
    }

    public void setConsumeCode(String consumeCode) {
        this.consumeCode = consumeCode;
    }

    public int getMoneyType() {
        return moneyType;
    }

    public void setMoneyType(int moneyType) {
        this.moneyType = moneyType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSignedData() {
        return signedData;
    }

    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getNewFlag() {
        return newFlag;
    }

    public void setNewFlag(int newFlag) {
        this.newFlag = newFlag;
    }

    public int getSp1() {
        return sp1;
    }

    public void setSp1(int sp1) {
        this.sp1 = sp1;
    }

    public int getParameter1() {
        return parameter1;
    }

    public void setParameter1(int parameter1) {
        this.parameter1 = parameter1;
    }

    public String getStrPram1() {
        return strPram1;
    }

    public void setStrPram1(String strPram1) {
        this.strPram1 = strPram1;
    }

    public String getStrPram2() {
        return strPram2;
    }

    public void setStrPram2(String strPram2) {
        this.strPram2 = strPram2;
    }

    public int getGameID() {
        return gameID;
    }

    public void setGameID(int gameID) {
        this.gameID = gameID;
    }

    public int getMagicID() {
        return magicID;
    }

    public void setMagicID(int magicID) {
        this.magicID = magicID;
    }

    public int getMoneyFen() {
        return moneyFen;
    }

    public void setMoneyFen(int moneyFen) {
        this.moneyFen = moneyFen;
    }

    public static ChargeRequestLXMoneyEntity create(String orderID, ChargeMenuInfoEntity chargeMenuInfoEntity, String signature, int resultCode, String result) {
        LogWawa.i("orderID=" + orderID);
        // The money type comes from the cash type at the selected index, mapped by ChargeUtils.
        // getSelItem is read again on the next line, so every list lookup here uses that same
        // index.
        int moneyType = ChargeUtils.getMoneyTypeByCashType(chargeMenuInfoEntity.getCashType().get(chargeMenuInfoEntity.getSelItem()));
        int i = chargeMenuInfoEntity.getSelItem();
        ChargeRequestLXMoneyEntity entity = new ChargeRequestLXMoneyEntity();
        entity.setMoney(chargeMenuInfoEntity.getMoney().get(i) / 100);
        entity.setMdn("");
        entity.setSp(chargeMenuInfoEntity.getSp().get(i));
        entity.setSpServiceID(chargeMenuInfoEntity.getSpServiceID().get(i));
        entity.setConsumeCode("");
        entity.setMoneyType(moneyType);
        entity.setType(resultCode);
        // The order ID is stored in signedData, because the record has no separate order field.
        entity.setSignedData(orderID);
        entity.setSignature(signature);
        entity.setNewFlag(1);
        entity.setSp1(chargeMenuInfoEntity.getSp().get(i));
        // The selected item's charge type goes into parameter1; the fast-menu overload puts its
        // flag here instead.
        entity.setParameter1(chargeMenuInfoEntity.getChargeType().get(i));
        entity.setStrPram1("");
        // Only a failed report carries the result text; any other code, SUCCEED included, leaves
        // strPram2 empty.
        if (resultCode == ChargeRequestLXMoneyEntity.RESULT.FAILED) {
            entity.setStrPram2(result);
        } else {
            entity.setStrPram2("");
        }
        entity.setGameID(0);
        entity.setMagicID(0);
        entity.setMoneyFen(chargeMenuInfoEntity.getMoney().get(i));
        return entity;
    }

    public static ChargeRequestLXMoneyEntity create(String orderID, ChargeFastMenuInfoEntity
            chargeFastMenuInfoEntity, String signature, int resultCode, String result) {
        LogWawa.i("orderID=" + orderID);
        ChargeRequestLXMoneyEntity entity = new ChargeRequestLXMoneyEntity();
        // Unlike the other overload, the amount is copied as it is, with no division by 100.
        entity.setMoney(chargeFastMenuInfoEntity.getMoney());
        entity.setMdn("");
        // split takes a regular expression, so the dot is escaped; unescaped it would match every
        // character. A value such as 12.345 gives sp 12 and spServiceID 345. A value with no dot
        // makes spinfo[1] throw ArrayIndexOutOfBoundsException, and a part that is not digits
        // makes parseInt throw NumberFormatException; in both cases no entity is returned.
        String[] spinfo = chargeFastMenuInfoEntity.getSpServiceID().split("\\.");
        int sp = Integer.parseInt(spinfo[0]);
        int spServiceID = Integer.parseInt(spinfo[1]);
        entity.setSp(sp);
        entity.setSpServiceID(spServiceID);
        entity.setConsumeCode("");
        LogWawa.e("create entity.getMoneyType()=" + chargeFastMenuInfoEntity.getMoneyType());
        entity.setMoneyType(chargeFastMenuInfoEntity.getMoneyType());
        entity.setType(resultCode);
        entity.setSignedData(orderID);
        entity.setSignature(signature);
        entity.setNewFlag(1);
        entity.setSp1(sp);
        // The fast menu's flag fills the place that the charge type takes in the other overload.
        entity.setParameter1(chargeFastMenuInfoEntity.getFlag());
        entity.setStrPram1("");
        if (resultCode == ChargeRequestLXMoneyEntity.RESULT.FAILED) {
            entity.setStrPram2(result);
        } else {
            entity.setStrPram2("");
        }
        entity.setGameID(0);
        entity.setMagicID(0);
        entity.setMoneyFen(chargeFastMenuInfoEntity.getMoneyFen());
        return entity;
    }
}
