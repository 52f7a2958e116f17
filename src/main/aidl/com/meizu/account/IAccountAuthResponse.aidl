package com.meizu.account;

import android.os.Bundle;

/** Answers of the game center's account service to one login or pay request. */
interface IAccountAuthResponse {
    void onResult(in Bundle result);
    void onError(int errorCode, String errorMessage);
    void onStartIntent(in Bundle bundle);
}
