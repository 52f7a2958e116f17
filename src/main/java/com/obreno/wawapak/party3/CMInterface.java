package com.obreno.wawapak.party3;

import android.app.Activity;

/**
 * CM sdk调用外部工具类接口
 */

public interface CMInterface {
    /**
     * 初始化应用
     *
     * @param activity
     * @param appId
     */
    public void initApp(Activity activity, String appId);

    /**
     * 计费
     *
     * @param activity
     * @param priceCode
     */
    public void charge(Activity activity, String priceCode, String certID, Object billingFlag);


    /**
     * 退出游戏
     *
     * @param activity
     */
    public void exitGame(Activity activity);
}
