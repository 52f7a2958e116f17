/*
 * Forwards showGameBar and each activity lifecycle call to one GameBarPlatformImpl, built once
 * from the activity and the initial position; it keeps no state of its own.
 */
package com.meizu.gamesdk.online.core;

import android.app.Activity;

import com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.platform.GameBarPlatformImpl;

/** 游戏悬浮条：跟随 Activity 的生命周期 */
public class MzGameBarPlatform {
    private final GameBarPlatformImpl mImpl;

    public MzGameBarPlatform(Activity activity, int initPos) {
        mImpl = new GameBarPlatformImpl(activity, initPos);
    }

    public void onActivityCreate() {
        mImpl.initGameBar();
    }

    public void showGameBar() {
        mImpl.showGameBar();
    }

    public void onActivityResume() {
        mImpl.onResume();
    }

    public void onActivityPause() {
        mImpl.onPause();
    }

    public void onActivityDestroy() {
        mImpl.destroy();
    }
}
