/*
 * Sets up the SDK utilities and then the version manager with this application, before activities,
 * services or receivers are created.
 */
package com.obreno.wawapak;

import android.app.Application;

import com.galtenor.open.VersionManager;
import com.obreno.wawapak.sdk.util.SdkUtil;

public class WaWaApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        SdkUtil.initApplication(this);
        VersionManager.getInstance().pkInit(this);
    }
}
