package com.obreno.wawapak.party3;

import android.content.Context;

import com.ww.charge.entity.ChargeMenuInfoEntity;

/**
 * 小米sdk调用外部工具类接口
 */
public interface XiaoMiInterface {
    /**
     * Application中初始化
     *
     * @param context
     */
    public void init(Context context);

    /**
     * 登录
     */
    public void login();

    /**
     * 计费
     *
     * @param menu
     * @param data
     */
    public void charge(ChargeMenuInfoEntity menu, String data);
}
