package com.obreno.wawapak.party3;

import android.app.Activity;

/**
 * 支付宝sdk调用外部工具类接口
 */
public interface AliPayInterface {
    /**
     * 支付宝支付
     *
     * @param activity
     * @param menu 计费菜单（普通或快充）
     * @param data
     */
    public void mobilePay(Activity activity, Object menu, String data);
}
