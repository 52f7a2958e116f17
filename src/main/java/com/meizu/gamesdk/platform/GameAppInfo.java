/*
 * Holds a game's app key and app id as a fixed pair. Equality and hash both compare the two
 * strings and accept nulls, so pairs built from equal values can serve as the same map key.
 */
package com.meizu.gamesdk.platform;

import android.text.TextUtils;

/** The game's key and id at the game center, fixed by init. */
public class GameAppInfo {
    private final String mAppKey;
    private final String mAppId;

    public GameAppInfo(String appKey, String appId) {
        mAppKey = appKey;
        mAppId = appId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppId() {
        return mAppId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GameAppInfo)) {
            return false;
        }
        GameAppInfo other = (GameAppInfo) o;
        // TextUtils.equals treats two nulls as equal, which matches hashCode counting a null
        // string as 0.
        return TextUtils.equals(mAppKey, other.mAppKey) && TextUtils.equals(mAppId, other.mAppId);
    }

    @Override
    public int hashCode() {
        return 31 * (mAppKey == null ? 0 : mAppKey.hashCode()) + (mAppId == null ? 0 : mAppId.hashCode());
    }
}
