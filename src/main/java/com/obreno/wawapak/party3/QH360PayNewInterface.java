package com.obreno.wawapak.party3;

import android.app.Activity;

import com.ww.charge.entity.ChargeMenuInfoEntity;

/**
 * 360 sdk 1.5.0调用外部工具类接口
 */
public interface QH360PayNewInterface {
    /**
     * 初始化
     *
     * @param activity
     */
    public void qh360init(Activity activity);

    /**
     * 登录
     *
     * @param activity
     */
    public void qh360Login(Activity activity);

    /**
     * 游戏服务器登录成功后通知sdk
     *
     * @param type
     * @param userid
     */
    public void loginsuccess(int type, String userid);

    /**
     * 支付
     *
     * @param activity
     * @param menu
     * @param moneyAmount
     * @param data
     * @param productId
     * @param productName
     * @param url
     */
    public void qh360Pay(Activity activity, ChargeMenuInfoEntity menu, String moneyAmount, String data,
                         String productId, String productName, String url);
}
