package com.obreno.wawapak.party3;

import android.app.Activity;
import android.content.Context;

import com.ww.charge.entity.ChargeMenuInfoEntity;

/**
 * 豆壳单机sdk调用外部工具类接口
 */
public interface DKSingleInterface {
    /**
     * Application中初始化
     *
     * @param context
     */
    public void initFrontiaApplication(Context context);

    /**
     * 主画面初始化
     *
     * @param activity
     */
    public void initSDK(Activity activity);

    /**
     * 计费
     *
     * @param activity
     * @param type
     * @param menu
     * @param data
     */
    public void pay(Activity activity, int type, ChargeMenuInfoEntity menu, String data);

    /**
     * 退出游戏
     *
     * @param activity
     */
    public void exitGame(Activity activity);

    public void dkOnResume(Activity activity);

    public void dkOnPause(Activity activity);

    public void pinxuanOnpause(Activity activity);
}
