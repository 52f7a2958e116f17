package com.obreno.wawapak.party3;

import android.app.Activity;
import android.content.Context;

/**
 * 魅族sdk调用外部工具类接口
 */
public interface MeiZuInterface {
    /**
     * Application中初始化
     *
     * @param context
     */
    public void init(Context context);

    /**
     * 登录
     *
     * @param activity
     */
    public void login(Activity activity);

    /**
     * 支付
     *
     * @param activity
     * @param menu 计费菜单（普通或快充）
     * @param orderid "orderId,sign,createTime"
     */
    public void charge(Activity activity, Object menu, String orderid);

    /**
     * 注销
     *
     * @param activity
     */
    public void logout(Activity activity);

    public void onDestroy();

    public void onReSume();

    public void onPause();
}
