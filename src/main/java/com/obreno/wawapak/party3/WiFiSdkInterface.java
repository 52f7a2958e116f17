package com.obreno.wawapak.party3;

import android.app.Activity;
import android.content.Context;

public interface WiFiSdkInterface {

    /**
     * 初始化
     *
     * @param context
     */
    void initApp(Context context);

    /**
     * 计费
     *
     * @param activity
     * @param billingFlag
     * @param paySerial
     */
    void charge(Activity activity, Object billingFlag, String paySerial);

}
