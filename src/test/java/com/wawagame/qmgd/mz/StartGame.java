/*
 * Runs the game from start to first update check in one test. A local update server is started and
 * its address stored as the spare domain, then the game center is installed, AppActivity is
 * launched and device facts are printed. The test then makes the login call and waits for its Lua
 * answer and the game bar. It ends by broadcasting an update query and waiting until the server
 * has seen the update request. The server must be running before its host:port is written, and it
 * is stopped last.
 */
package com.wawagame.qmgd.mz;

import android.content.Context;
import android.content.Intent;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.server.UpdateServer;
import com.umeng.analytics.game.UMGameAgent;
import com.ww.platform.utils.LoginUtil;
import com.ww.platform.utils.PhoneTool;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;

/**
 * The program's start here: the application and AppActivity under Robolectric with the game
 * center app and update server stand-ins, then the Lua game's first call (login) and an update
 * check. Prints what came up.
 * Run: mvn -q test -Dtest=StartGame
 */
public class StartGame extends GameHost {

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer();
        server.start();
        // commit() writes synchronously, so the server address is stored before the activity
        // launches and before the query broadcast is sent.
        app.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE).edit()
                .putString("spareDomainOpen", server.getHostPort()).commit();
        installGameCenter();
        AppActivity activity = launch();
        System.out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        System.out.println("activity:    " + activity.getClass().getName() + " finishing="
                + activity.isFinishing() + ", PhoneTool sees it: " + (PhoneTool.getActivity() == activity));
        System.out.println("device:      net=" + PhoneTool.checkNetState() + ", version=" + PhoneTool.getVersionName()
                + ", UA=" + PhoneTool.getPhoneUA());
        LoginUtil.LoginSdk(1, 2, 3);
        // The login answer may arrive on Lua callback slot 1 or slot 2, so either one ends the
        // wait.
        waitFor("the login answer", () -> lua(1) != null || lua(2) != null);
        waitFor("the game bar", () -> gameBar.shown);
        System.out.println("login:       Lua ok <- " + lua(1) + ", game bar shown=" + gameBar.shown);
        app.sendBroadcast(new Intent("com.galtenor.open.action.queryUpdate").setPackage(app.getPackageName()));
        host();
        waitFor("the update check", () -> server.requests().contains("/picksdkgame.php"));
        System.out.println("update:      server " + server.getHostPort() + " asked " + server.requests());
        System.out.println("analytics:   " + UMGameAgent.EVENTS);
        System.out.println("plugin host: " + GameSdk.CALLS);
        server.stop();
    }
}
