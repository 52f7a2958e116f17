/*
 * Declares what an app-store SDK helper has to provide: setup on the main activity, login through
 * QQ or WeChat, payment against a normal charge menu, and forwarding of activity events.
 */
package com.obreno.wawapak.party3;

import android.app.Activity;
import android.content.Intent;

import com.ww.charge.entity.ChargeMenuInfoEntity;

/**
 * 腾讯应用宝sdk调用外部工具类接口
 */
public interface YsdkInterface {
    /**
     * 主画面初始化
     *
     * @param activity
     */
    public void initMainActivity(Activity activity);

    /**
     * QQ登录
     */
    public void loginforQQ();

    /**
     * 微信登录
     */
    public void loginforWx();

    /**
     * 支付
     *
     * @param activity
     * @param menu
     * @param data
     */
    public void pay(Activity activity, ChargeMenuInfoEntity menu, String data);

    public void onResume(Activity activity);

    public void onPause(Activity activity);

    public void onStop(Activity activity);

    public void onRestart(Activity activity);

    /**
     * Unlike the lifecycle calls above, this call and onActivityResult receive no activity.
     */
    public void onNewIntent(Intent intent);

    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
