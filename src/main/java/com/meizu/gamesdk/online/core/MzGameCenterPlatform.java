/*
 * Static entry points that pass each call unchanged to one platform proxy. The only exception is
 * init, whose id and key swap places.
 */
package com.meizu.gamesdk.online.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.meizu.gamesdk.model.callback.MzLoginListener;
import com.meizu.gamesdk.model.callback.MzPayListener;
import com.meizu.gamesdk.online.platform.IGameCenterPlatform;
import com.meizu.gamesdk.online.platform.proxy.v2.GameCenterPlatformProxyV2;

/** 游戏中心入口：所有调用都交给同一个平台代理，init 的游戏信息对之后的登录和支付生效 */
public class MzGameCenterPlatform {
    /**
     * Created once when the class loads; every call in the process goes to this instance.
     */
    private static final IGameCenterPlatform sPlatform = new GameCenterPlatformProxyV2();

    public static void init(Context context, String appId, String appKey) {
        // the proxy takes the key first
        sPlatform.init(context, appKey, appId);
    }

    /**
     * The activity and listener go straight to the proxy, which owns the result callback.
     */
    public static void login(Activity activity, MzLoginListener listener) {
        sPlatform.login(activity, listener);
    }

    public static void payOnline(Activity activity, Bundle payInfo, MzPayListener listener) {
        sPlatform.payOnline(activity, payInfo, listener);
    }

    public static void logout(Context context) {
        sPlatform.logout(context);
    }
}
