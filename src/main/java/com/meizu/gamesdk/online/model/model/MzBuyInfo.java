/*
 * Holds one payment order, built with chained setters that each return this, and converts it to a
 * Bundle under fixed keys and back. toBundle writes all eleven values and fromBundle reads the
 * same keys, so a round trip keeps every field.
 */
package com.meizu.gamesdk.online.model.model;

import android.os.Bundle;

/** 支付订单，以 Bundle 形式交给游戏中心 */
public class MzBuyInfo {
    /**
     * Each key names one Bundle entry, and toBundle and fromBundle must use the same string for
     * it.
     */
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_USER_UID = "user_uid";
    /**
     * This key is public because PayController checks a returned Bundle for it to recognise a paid
     * order.
     */
    public static final String KEY_ORDER_ID = "cp_order_id";
    private static final String KEY_SIGN_TYPE = "sign_type";
    private static final String KEY_SIGN = "sign";
    private static final String KEY_BUY_COUNT = "buy_amount";
    private static final String KEY_ORDER_AMOUNT = "total_price";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_PRODUCT_SUBJECT = "product_subject";
    private static final String KEY_PER_PRICE = "product_per_price";
    private static final String KEY_CREATE_TIME = "create_time";

    private String appid;
    private String userUid;
    private String orderId;
    private String signType;
    private String sign;
    /**
     * The buy count is an int and the create time a long; every other value, prices included, is a
     * string.
     */
    private int buyCount;
    private String orderAmount;
    private String productId;
    private String productSubject;
    private String perPrice;
    private long createTime;

    public MzBuyInfo setAppid(String appid) {
        this.appid = appid;
        return this;
    }

    public MzBuyInfo setUserUid(String userUid) {
        this.userUid = userUid;
        return this;
    }

    public MzBuyInfo setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public MzBuyInfo setSignType(String signType) {
        this.signType = signType;
        return this;
    }

    public MzBuyInfo setSign(String sign) {
        this.sign = sign;
        return this;
    }

    public MzBuyInfo setBuyCount(int buyCount) {
        this.buyCount = buyCount;
        return this;
    }

    public MzBuyInfo setOrderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
        return this;
    }

    public MzBuyInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public MzBuyInfo setProductSubject(String productSubject) {
        this.productSubject = productSubject;
        return this;
    }

    public MzBuyInfo setPerPrice(String perPrice) {
        this.perPrice = perPrice;
        return this;
    }

    public MzBuyInfo setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    /**
     * Unset strings are written as null and unset numbers as 0, because the fields keep their
     * defaults.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(KEY_APP_ID, appid);
        b.putString(KEY_USER_UID, userUid);
        b.putString(KEY_ORDER_ID, orderId);
        b.putString(KEY_SIGN_TYPE, signType);
        b.putString(KEY_SIGN, sign);
        b.putInt(KEY_BUY_COUNT, buyCount);
        b.putString(KEY_ORDER_AMOUNT, orderAmount);
        b.putString(KEY_PRODUCT_ID, productId);
        b.putString(KEY_PRODUCT_SUBJECT, productSubject);
        b.putString(KEY_PER_PRICE, perPrice);
        b.putLong(KEY_CREATE_TIME, createTime);
        return b;
    }

    /**
     * Keys missing from b read back as null strings, and as 0 for the count and the time; b itself
     * must not be null.
     */
    public static MzBuyInfo fromBundle(Bundle b) {
        return new MzBuyInfo().setAppid(b.getString(KEY_APP_ID))
                .setUserUid(b.getString(KEY_USER_UID))
                .setOrderId(b.getString(KEY_ORDER_ID))
                .setSignType(b.getString(KEY_SIGN_TYPE))
                .setSign(b.getString(KEY_SIGN))
                .setBuyCount(b.getInt(KEY_BUY_COUNT))
                .setOrderAmount(b.getString(KEY_ORDER_AMOUNT))
                .setProductId(b.getString(KEY_PRODUCT_ID))
                .setProductSubject(b.getString(KEY_PRODUCT_SUBJECT))
                .setPerPrice(b.getString(KEY_PER_PRICE))
                .setCreateTime(b.getLong(KEY_CREATE_TIME));
    }
}
