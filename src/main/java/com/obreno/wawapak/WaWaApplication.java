package com.obreno.wawapak;

import android.app.Application;

import com.obreno.wawapak.sdk.util.SdkUtil;

public class WaWaApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        SdkUtil.initApplication(this);
    }
}
