package com.wawagame.qmgd.mz;

import com.galtenor.kxqp.sdk.GameSdk;
import com.umeng.analytics.game.UMGameAgent;
import com.ww.platform.utils.LoginUtil;
import com.ww.platform.utils.PhoneTool;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;

/**
 * The program's start here: the application and AppActivity under Robolectric with the game
 * center app stand-in, then the Lua game's first call (login). Prints what came up.
 * Run: mvn -q test -Dtest=StartGame
 */
public class StartGame extends GameHost {

    @Test
    public void start() {
        installGameCenter();
        AppActivity activity = launch();
        System.out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        System.out.println("activity:    " + activity.getClass().getName() + " finishing="
                + activity.isFinishing() + ", PhoneTool sees it: " + (PhoneTool.getActivity() == activity));
        System.out.println("device:      net=" + PhoneTool.checkNetState() + ", version=" + PhoneTool.getVersionName()
                + ", UA=" + PhoneTool.getPhoneUA());
        LoginUtil.LoginSdk(1, 2, 3);
        waitFor("the login answer", () -> lua(1) != null || lua(2) != null);
        waitFor("the game bar", () -> gameBar.shown);
        System.out.println("login:       Lua ok <- " + lua(1) + ", game bar shown=" + gameBar.shown);
        System.out.println("analytics:   " + UMGameAgent.EVENTS);
        System.out.println("plugin host: " + GameSdk.CALLS);
    }
}
