package com.obreno.wawapak.party3;

import android.app.Activity;

/**
 * 华为sdk调用外部工具类接口
 */
public interface HuaWeiPayInterface {
    /**
     * 初始化
     *
     * @param activity
     */
    public void huaweiInit(Activity activity);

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
     * @param data
     */
    public void pay(Activity activity, Object menu, String data);

    public void HWOnResume(Activity activity);

    public void HWOnPause(Activity activity);

    public void HWOnDestory(Activity activity);
}
