/*
 * Operations that a game center backend provides; MzGameCenterPlatform sends its calls to one of
 * them.
 */
package com.meizu.gamesdk.online.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.meizu.gamesdk.model.callback.MzExitListener;
import com.meizu.gamesdk.model.callback.MzLoginListener;
import com.meizu.gamesdk.model.callback.MzPayListener;

/** 游戏中心平台接口 */
public interface IGameCenterPlatform {
    /**
     * The key comes before the id here, the reverse of MzGameCenterPlatform.init.
     */
    void init(Context context, String appKey, String appId);

    void login(Activity activity, MzLoginListener listener);

    void payOnline(Activity activity, Bundle payInfo, MzPayListener listener);

    void logout(Context context);

    void exitSDK(Activity activity, MzExitListener listener);
}
