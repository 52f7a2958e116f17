/*
 * Login request for the account auth service: it sends the game's package name, app id and app
 * key, and turns the reply into one MzLoginListener callback on the main thread. A reply with all
 * three account keys is a success, a reply with "retry" restarts the whole request, and anything
 * else reports an unknown error.
 */
package com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.platform;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.meizu.account.IAccountAuthResponse;
import com.meizu.account.IAccountAuthService;
import com.meizu.gamesdk.model.callback.MzLoginListener;
import com.meizu.gamesdk.model.model.LoginResultCode;
import com.meizu.gamesdk.model.model.MzAccountInfo;
import com.meizu.gamesdk.platform.GameAppInfo;

public class LoginController extends BaseController {

    private static final String TAG = LoginController.class.getSimpleName();
    private MzLoginListener mListener;

    public LoginController(Activity activity, MzLoginListener listener, GameAppInfo gameInfo) {
        super(activity, gameInfo);
        mListener = listener;
        // A null listener is rejected at construction, so the handlers below never need to check
        // it.
        if (null == mListener) {
            throw new IllegalArgumentException("MzLoginListener cant be null!");
        }
    }

    @Override
    protected final void onAuthResult(Bundle b) {
        // Success needs all three keys present; their values are passed on as stored.
        if (b.containsKey("accountName")
                && b.containsKey("accountUid")
                && b.containsKey("authToken")) {
            String accountName = b.getString("accountName");
            String accountUid = b.getString("accountUid");
            String authToken = b.getString("authToken");
            MzAccountInfo accountInfo = new MzAccountInfo(accountName,
                    accountUid, authToken);
            mListener.onLoginResult(LoginResultCode.LOGIN_SUCCESS, accountInfo, null);
        } else if (b.containsKey("retry")) {
            // Starts a new background request through BaseController; each "retry" reply repeats
            // it, with no limit here.
            requestAuth();
        } else {
            // A reply with neither account data nor "retry" is reported as an unknown error with
            // no account.
            mListener.onLoginResult(LoginResultCode.LOGIN_ERROR_UNKNOWN, null, "未知异常");
        }
    }

    @Override
    protected final void onServiceError(int errorCode, String errorMessage) {
        Log.e(TAG, "service error : " + errorMessage + " , " + errorCode);
        // The service's error code is mapped through LoginResultCode.fixCode; the message is
        // passed on unchanged.
        mListener.onLoginResult(LoginResultCode.fixCode(errorCode), null, errorMessage);
    }

    @Override
    protected final void onServiceException() {
        Log.e(TAG, "service exception");
        mListener.onLoginResult(LoginResultCode.LOGIN_ERROR_SERVICE_EXCEPTION, null, "游戏服务发生异常");
    }

    @Override
    protected final void sendLoginRequest(IAccountAuthService service,
                                          IAccountAuthResponse response) throws RemoteException {
        // mGameInfo comes from PlatformImpl, which only builds this controller after checking that
        // init has run.
        String pkgName = mActivity.getPackageName();
        Bundle data = new Bundle();
        data.putString("packageName", pkgName);
        data.putString("appid", mGameInfo.getAppId());
        data.putString("appkey", mGameInfo.getAppKey());
        service.requestLogin(data, response);
    }

}
