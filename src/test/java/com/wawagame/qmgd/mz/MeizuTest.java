/*
 * Exercises the game center integration under Robolectric: login, payment, logout, the game bar,
 * the exit dialog and platform initialisation. Most tests install the two bindable services,
 * launch the activity and call the entry points that Lua uses. They then poll with waitFor until
 * an answer shows up among the recorded Lua calls, because binds and replies arrive through the
 * main looper. Fields on the account and game-bar services both steer the game center and record
 * what the game asked of it.
 */
package com.wawagame.qmgd.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.meizu.account.IAccountAuthResponse;
import com.meizu.gamecenter.service.GameCenterApp;

import com.meizu.gamesdk.model.callback.MzExitListener;
import com.meizu.gamesdk.model.callback.MzLoginListener;
import com.meizu.gamesdk.model.model.MzAccountInfo;
import com.meizu.gamesdk.online.platform.proxy.v2.GameCenterPlatformProxyV2;
import com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.platform.PlatformImpl;
import com.obreno.wawapak.sdk.util.SdkUtil;
import com.ww.charge.sdkHelp.MeiZuHelper;
import com.ww.platform.utils.ChargeManager;
import com.ww.platform.utils.ChargeUtils;
import com.ww.platform.utils.LoginUtil;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MeizuTest extends GameHost {

    /** a game center that pays the order it got: only a test can make an order paid */
    static class PaidAccountService extends GameCenterApp.AccountService {
        @Override
        public void requestPay(Bundle data, IAccountAuthResponse response) throws RemoteException {
            // refused() comes from the base service. Only when refused() returns false does this
            // override send the request bundle back as a result, which marks the order paid.
            if (!refused(data, response)) {
                response.onResult(new Bundle(data));
            }
        }
    }

    /**
     * Counts MzGameLog lines that begin with event=N and a space; the space keeps event 1 from
     * matching event=10. Callers compare counts taken before and after a call, so events logged
     * during setup do not count.
     */
    private static int events(int event) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MzGameLog")) {
            if (item.msg.startsWith("event=" + event + " ")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void loginAnswersLuaAndShowsTheGameBar() {
        installGameCenter();
        launch();
        LoginUtil.LoginSdk(1, 2, 3);
        waitFor("login", () -> lua(1) != null);
        // the SDK was initialised with the ids the right way round
        assertEquals(app.getString(R.string.meizu_appid), account.lastRequest.getString("appid"));
        assertEquals(app.getString(R.string.meizu_appkey), account.lastRequest.getString("appkey"));
        // A successful login answer has four ;-separated fields: two non-empty values, the app id,
        // and then 83.
        String[] answer = lua(1).split(";");
        assertEquals(4, answer.length);
        assertTrue(answer[0].length() > 0 && answer[1].length() > 0);
        assertEquals(app.getString(R.string.meizu_appid), answer[2]);
        assertEquals("83", answer[3]);
        waitFor("the game bar", () -> gameBar.shown);
        assertEquals(app.getPackageName(), gameBar.packageName);

        // A non-zero errorCode makes the next login fail, and the second callback id, 5, receives
        // yes.
        account.errorCode = 7;
        LoginUtil.LoginSdk(4, 5, 6);
        waitFor("the refused login", () -> lua(5) != null);
        assertEquals("yes", lua(5));
    }

    @Test
    public void loginWithoutTheGameCenterFails() {
        launch();
        LoginUtil.LoginSdk(1, 2, 3);
        // Without the game center installed, the failure id is answered at once, so no waitFor is
        // needed.
        assertEquals("yes", lua(2));
    }

    @Test
    public void payAnswersLuaAndReportsTheOrder() throws Exception {
        installGameCenter();
        AppActivity activity = launch();
        // the game center as stubs/ ships it pays no order
        ChargeUtils.charge(50, "order0", ChargeTest.MENU, 54, "order0,SIGN,1699999999");
        waitFor("the unpaid answer", () -> lua(50) != null);
        assertTrue(lua(50).startsWith("1;54;"));
        assertEquals("false", lua("callChargeState"));

        // Rebinding the account action to a paying service means the next charge reaches it. The
        // selected item's 1999 fen then goes out as total_price 19.99.
        account = new PaidAccountService();
        bindable(GameCenterApp.ACTION_ACCOUNT, account);
        ChargeUtils.charge(51, "order1", ChargeTest.MENU, 54, "order1,SIGN,1700000000");
        waitFor("the pay answer", () -> lua(51) != null);
        assertTrue(lua(51).startsWith("0;54;"));
        assertEquals("19.99", account.lastRequest.getString("total_price"));
        assertEquals("sign", account.lastRequest.getString("sign"));
        JSONObject report = new JSONObject(lua("callChargeReportState"));
        assertEquals("order1", report.getString("signedData"));
        // A paid order is reported with type 29, and the global callChargeState function receives
        // true.
        assertEquals(29, report.getInt("type"));
        assertEquals("true", lua("callChargeState"));

        // With errorCode 2, the charge is answered with code 2 and reported as type 24 with
        // CANCEL.
        account.errorCode = 2;
        ChargeUtils.charge(52, "order2", ChargeTest.MENU, 54, "order2,SIGN,1700000001");
        waitFor("the cancelled pay", () -> lua(52) != null);
        assertTrue(lua(52).startsWith("2;54;"));
        report = new JSONObject(lua("callChargeReportState"));
        assertEquals("order2", report.getString("signedData"));
        assertEquals(24, report.getInt("type"));
        assertEquals("CANCEL", report.getString("strPram2"));
        assertEquals("false", lua("callChargeState"));

        // Calling the helper directly skips ChargeUtils, so no Lua answer follows. The test
        // instead waits for cp_order_id, and the fast menu's 600 fen appears as 6.00.
        new MeiZuHelper().charge(activity, ChargeManager.getInstance().getChargeFastMenuInfo("order3", ChargeTest.FAST_MENU),
                "order3,S,1700000002");
        waitFor("the fast menu order", () -> "order3".equals(account.lastRequest.getString("cp_order_id")));
        assertEquals("6.00", account.lastRequest.getString("total_price"));
    }

    @Test
    public void logoutIsLocalAndTheHelperLogsOut() {
        installGameCenter();
        AppActivity activity = launch();
        LoginUtil.Logout(61, 62, 63);
        // Before any login, logout answers the third id with yes straight away.
        assertEquals("yes", lua(63));

        LoginUtil.LoginSdk(1, 2, 3);
        waitFor("login", () -> lua(1) != null);
        int before = events(6);
        // After a login, the helper logs event 6 once and answers the first logout id, 61. It
        // unbinds a service connection only later, on the main looper.
        new MeiZuHelper().logout(activity);
        assertEquals(before + 1, events(6));
        assertEquals("yes", lua(61));
        waitFor("the bar unbound", () -> shadowOf(app).getUnboundServiceConnections().size() > 0);
    }

    @Test
    public void gameBarFollowsTheActivity() {
        installGameCenter();
        AppActivity activity = launch();
        LoginUtil.LoginSdk(1, 2, 3);
        waitFor("the game bar", () -> gameBar.shown);
        // onResume and onPause are forwarded to the game bar, which tracks them in its resumed
        // flag.
        SdkUtil.onResume(activity);
        waitFor("resume", () -> gameBar.resumed);
        SdkUtil.onPause(activity);
        waitFor("pause", () -> !gameBar.resumed);

        File shot = new File(activity.getCacheDir(), "gamebar_snapshot.png");
        gameBar.takeSnapshot();
        waitFor("the snapshot", shot::exists);
        assertTrue(shot.length() > 0);

        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        // OnDestroy unbinds exactly one connection before it returns, so this count is checked
        // without waiting.
        SdkUtil.OnDestroy(activity);
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void exitDialogAnswersStayAndExit() {
        AppActivity activity = launch();
        final List<Integer> codes = new ArrayList<Integer>();
        MzExitListener listener = new MzExitListener() {
            public void callback(int code, String msg) {
                codes.add(code);
            }
        };
        GameCenterPlatformProxyV2 platform = new GameCenterPlatformProxyV2();
        // The positive button is expected to report code 2 and the negative button code 1. The
        // looper is idled so both callbacks have run.
        platform.exitSDK(activity, listener);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        platform.exitSDK(activity, listener);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) codes.get(0));
        assertEquals(1, (int) codes.get(1));
    }

    @Test
    public void platformNeedsOneInit() {
        AppActivity activity = launch();
        PlatformImpl platform = new PlatformImpl();
        MzLoginListener listener = new MzLoginListener() {
            public void onLoginResult(int code, MzAccountInfo accountInfo, String errorMsg) {
            }
        };
        try {
            platform.login2(activity, listener);
            fail("login before init");
        } catch (IllegalArgumentException expected) {
        }
        // A second init2 with the same key and id logs no new event 1. Swapping key and id throws,
        // and neither failure finishes the activity.
        int before = events(1);
        platform.init2(app, "key", "id");
        platform.init2(app, "key", "id");
        assertEquals(before + 1, events(1));
        try {
            platform.init2(app, "id", "key");
            fail("init with other ids");
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(activity.isFinishing());
    }
}
