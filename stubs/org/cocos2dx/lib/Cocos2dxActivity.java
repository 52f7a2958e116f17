package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity (the engine, its GL view and its Lua VM are not
 * rebuilt here). It keeps what the game's Java side relies on: the running activity, handed out by
 * the static getContext().
 */
public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
