package com.meizu.gamebar;

import android.os.Bundle;

/** Calls from the game bar back into the game. */
interface IMzGameBarResponse {
    void onStartIntent(in Bundle bundle);
    void onTakeSnapshot();
}
