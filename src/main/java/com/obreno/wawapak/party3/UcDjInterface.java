package com.obreno.wawapak.party3;

import android.app.Activity;
import android.content.Context;

import com.ww.charge.entity.ChargeMenuInfoEntity;

/**
 * UC单机sdk调用外部工具类接口
 */
public interface UcDjInterface {
    /**
     * Application中初始化
     *
     * @param context
     */
    public void initApplication(Context context);

    /**
     * 主画面初始化
     *
     * @param activity
     */
    public void init(Activity activity);

    /**
     * 计费
     *
     * @param activity
     * @param menu
     * @param data
     */
    public void charge(Activity activity, ChargeMenuInfoEntity menu, String data);

    /**
     * 退出游戏
     */
    public void exit();
}
