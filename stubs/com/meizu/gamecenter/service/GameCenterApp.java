package com.meizu.gamecenter.service;

import android.os.Bundle;
import android.os.RemoteException;

import com.meizu.account.IAccountAuthResponse;
import com.meizu.account.IAccountAuthService;
import com.meizu.gamebar.IMzGameBarResponse;
import com.meizu.gamebar.IMzGameBarService;

/**
 * Stand-in for the Meizu game center app (package com.meizu.gamecenter.service), which on a device
 * serves the account service (login and pay) and the game bar to the game. It answers from what
 * it is sent, but bills nothing: every order is answered unpaid. A run hands its binders to the
 * host for the two service actions.
 */
public class GameCenterApp {
    public static final String PACKAGE = "com.meizu.gamecenter.service";
    public static final String ACTION_ACCOUNT = "com.meizu.account.auth.service";
    public static final String ACTION_GAME_BAR = "com.meizu.gamecenter.gamebar.service";

    /** The account service: login answers an account made from the request; no order is ever paid here. */
    public static class AccountService extends IAccountAuthService.Stub {
        /** the last request, login or pay */
        public volatile Bundle lastRequest;
        /** the code every order is refused with when errorCode picks no other */
        public static final int NOT_PAID = 1;
        /** when not 0, the next request is refused with this code (e.g. 2, the player cancelled) */
        public volatile int errorCode = 0;

        @Override
        public void requestLogin(Bundle data, IAccountAuthResponse response) throws RemoteException {
            if (refused(data, response)) {
                return;
            }
            String uid = String.valueOf(Math.abs((data.getString("packageName") + data.getString("appid")).hashCode()));
            Bundle account = new Bundle();
            account.putString("accountName", "mz_" + uid);
            account.putString("accountUid", uid);
            account.putString("authToken", Integer.toHexString((uid + data.getString("appkey")).hashCode()));
            response.onResult(account);
        }

        @Override
        public void requestPay(Bundle data, IAccountAuthResponse response) throws RemoteException {
            if (!refused(data, response)) {
                response.onError(NOT_PAID, "not paid: there is no billing behind this stand-in");
            }
        }

        protected boolean refused(Bundle data, IAccountAuthResponse response) throws RemoteException {
            lastRequest = data;
            int code = errorCode;
            errorCode = 0;
            if (code != 0) {
                response.onError(code, "refused by the game center: " + code);
            }
            return code != 0;
        }
    }

    /** The game bar: keeps whether it is set up, resumed and shown, and can ask for a screenshot. */
    public static class GameBarService extends IMzGameBarService.Stub {
        public volatile String packageName;
        public volatile boolean resumed;
        public volatile boolean shown;
        private volatile IMzGameBarResponse mResponse;

        @Override
        public void init(Bundle data) {
            packageName = data.getString("packageName");
        }

        @Override
        public void onResume(Bundle data, IMzGameBarResponse response) {
            resumed = true;
            mResponse = response;
        }

        @Override
        public void onPause(Bundle data) {
            resumed = false;
        }

        @Override
        public void showGameBar(Bundle data) {
            shown = true;
        }

        @Override
        public void hideGameBar(Bundle data) {
            shown = false;
        }

        /** the player's screenshot button: the game is asked from a binder thread of its own */
        public void takeSnapshot() {
            final IMzGameBarResponse response = mResponse;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        response.onTakeSnapshot();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
