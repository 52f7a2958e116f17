package com.meizu.account;

import android.os.Bundle;
import com.meizu.account.IAccountAuthResponse;

/** The account service of the game center app (action com.meizu.account.auth.service). */
interface IAccountAuthService {
    void requestLogin(in Bundle data, IAccountAuthResponse response);
    void requestPay(in Bundle data, IAccountAuthResponse response);
}
