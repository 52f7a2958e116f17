package com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.platform;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Checks that the game center app, which serves login, pay and the game bar, is installed, and
 * hands the caller's param back with the answer.
 */
public class SdkInstallHelper {
    static final String GAME_CENTER_PACKAGE = "com.meizu.gamecenter.service";

    public interface InstallListener {
        void onInstallResult(Activity activity, Object param, boolean isSuccess);
    }

    private final Activity mActivity;
    private final Object mParam;
    private final InstallListener mListener;

    public SdkInstallHelper(Activity activity, Object param, InstallListener listener) {
        mActivity = activity;
        mParam = param;
        mListener = listener;
    }

    public void start() {
        boolean installed;
        try {
            mActivity.getPackageManager().getPackageInfo(GAME_CENTER_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        mListener.onInstallResult(mActivity, mParam, installed);
    }
}
