/*
 * Checks the PhoneTool functions that Lua calls for device facts, network state, pages and system
 * intents, picked images, scan results, saved accounts and hot-update data. Robolectric shadows
 * are set just before each read, and results meant for Lua are read back through lua(). Calls that
 * start activities are checked through the next intent recorded on the launched activity's shadow.
 * Activity results are fed back with receiveResult or callOnActivityResult.
 */
package com.wawagame.qmgd.mz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obreno.wawapak.sdk.util.SdkUtil;
import com.ww.platform.utils.FileUtils;
import com.ww.platform.utils.PhoneTool;
import com.ww.platform.wap.ActivityNotifyWap;
import com.ww.platform.wap.WapActivity;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

public class PhoneToolTest extends GameHost {

    @Test
    public void deviceAndNetworkAsLuaReadsThem() throws Exception {
        launch();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setDeviceId("865000000000001");
        shadowOf(tm).setSimOperator("46000");
        // Before any wifi is set, the state reads cmnet and the operator code is the SIM operator
        // 46000 as an int. IMEI and device id both return the set device id.
        assertEquals("cmnet", PhoneTool.checkNetState());
        assertEquals(46000, PhoneTool.getNetworkOperatorCode());
        assertEquals("865000000000001", PhoneTool.getIMEI());
        assertEquals("865000000000001", PhoneTool.getPhoneDeviceId());
        assertTrue(SdkUtil.isYDOperator());
        assertFalse(SdkUtil.isLTOperator());
        shadowOf(tm).setSimOperator("20404");
        assertTrue(SdkUtil.isDXOperator());

        // Clearing the cached FileUtils makes PhoneTool build a new one for this test's
        // application.
        ReflectionHelpers.setStaticField(PhoneTool.class, "fileUtils", null);
        // The id is 32 lowercase hex digits, repeats on a second call, and is saved under
        // uuid_filename, where FileUtils.readSDFile finds it.
        String uuid = PhoneTool.getMacAddress();
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, PhoneTool.getMacAddress());
        assertEquals(uuid, new FileUtils(app).readSDFile(app.getString(R.string.uuid_filename)));

        assertEquals(1, PhoneTool.getVersionCode());
        assertEquals("1.0", PhoneTool.getVersionName());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 2).putExtra(BatteryManager.EXTRA_SCALE, 3));
        // Level 2 of scale 3 gives 2 * 100 / 3 = 66.67, which is reported as the integer 66.
        assertEquals(66, PhoneTool.getBatteryStatus());
        // The result is the lowercase hex MD5 digest of the input; here it is the digest of abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PhoneTool.getSignMD5("abc"));

        // on wifi: operator 9, the signal bucket and the address text
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With mobile disconnected and wifi connected, the state is wifi and the operator code
        // becomes 9.
        assertEquals("wifi", PhoneTool.checkNetState());
        assertEquals(9, PhoneTool.getNetworkOperatorCode());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-60);
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.0.1"));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(wifi);
        wm.setWifiEnabled(true);
        // An rssi of -60 falls in bucket 3. Each address octet is zero-padded to three digits, so
        // 0 becomes 000.
        assertEquals(3, PhoneTool.getWifistatus());
        assertEquals("192.168.000.001", PhoneTool.getIpAddress());
    }

    @Test
    public void pagesAndIntentsOpen() {
        AppActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        PhoneTool.loadWapActivity("http://127.0.0.1/notice.html");
        Intent wap = shadow.getNextStartedActivity();
        assertEquals(WapActivity.class.getName(), wap.getComponent().getClassName());
        WapActivity page = Robolectric.buildActivity(WapActivity.class, wap).setup().get();
        // WapActivity loads its intent's URL into the WebView that forms its content view.
        assertEquals("http://127.0.0.1/notice.html", shadowOf(webView(page)).getLastLoadedUrl());

        PhoneTool.openActivityNotifyWap("http://127.0.0.1/pay.php", "uid=1&sign=x");
        Intent notify = shadow.getNextStartedActivity();
        assertEquals(ActivityNotifyWap.class.getName(), notify.getComponent().getClassName());
        // The post data travels in the KEY_DATA extra. Building the activity checks only that it
        // starts without throwing.
        assertEquals("uid=1&sign=x", notify.getStringExtra("KEY_DATA"));
        Robolectric.buildActivity(ActivityNotifyWap.class, notify).setup();

        PhoneTool.appUpdate("http://127.0.0.1/game.apk");
        // The update URL and the tel: number travel as intent data. Settings is opened by action,
        // and the install intent carries the apk MIME type and a file URI.
        assertEquals(Uri.parse("http://127.0.0.1/game.apk"), shadow.getNextStartedActivity().getData());
        PhoneTool.makePhoneCall("10086");
        assertEquals(Uri.parse("tel:10086"), shadow.getNextStartedActivity().getData());
        PhoneTool.openNetSetting();
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());
        PhoneTool.updateVersion("/sdcard/game.apk");
        Intent install = shadow.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/game.apk")), install.getData());
    }

    private static android.webkit.WebView webView(Activity page) {
        return (android.webkit.WebView) shadowOf(page).getContentView();
    }

    @Test
    public void avatarAndScanResultsReachLua() {
        AppActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // 42 ends up in the crop file name, 42_upload_head.png, and 31 is the callback that
        // receives its path.
        PhoneTool.pickHeadFromAlbum(42, 31);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A picked content URI starts the crop activity, whose EXTRA_OUTPUT is where the cropped
        // image goes.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        // The path reaches Lua through the main looper. idleFor advances the looper clock 1.5
        // seconds, so delayed work has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(out.getPath(), lua(31));
        assertTrue(out.getPath().endsWith("42_upload_head.png"));

        PhoneTool.scanQRFuctionid = 32;
        // Request code 1 is the scan. A cancel leaves callback 32 unanswered, while RESULT_OK
        // sends the text of the result extra.
        shadow.callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(lua(32));
        Bundle scan = new Bundle();
        scan.putString("result", "http://qr.example/room/7");
        shadow.callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtras(scan));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("http://qr.example/room/7", lua(32));
    }

    @Test
    public void localAccountsAndHotUpdateData() throws Exception {
        Bundle param = new Bundle();
        param.putString("newvername", "1.2.0");
        param.putBoolean("updated", true);
        Intent start = new Intent(app, AppActivity.class).putExtra("param", param);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, start).setup().get();

        assertNull(PhoneTool.getAccount());
        PhoneTool.putAccount("openid,unionid");
        // putAccount stores the comma-joined text, and getAccount splits it back into two parts.
        assertArrayEquals(new String[]{"openid", "unionid"}, PhoneTool.getAccount());

        assertEquals("", PhoneTool.getAccount(false));
        FileOutputStream cfg = activity.openFileOutput("account.cfg", Context.MODE_PRIVATE);
        cfg.write("account=player1|pw\n".getBytes());
        cfg.close();
        // Without account.cfg, getAccount(false) gives the empty string. Once the file exists, it
        // returns the text after account=.
        assertEquals("player1|pw", PhoneTool.getAccount(false));

        PhoneTool.initHotUpdateData(41);
        // The |-separated answer includes 1.2.0 and true, taken from the param bundle the activity
        // started with.
        assertEquals("0.0.0|1.2.0|true|000", lua(41));
        launch();
        PhoneTool.initHotUpdateData(42);
        // After a relaunch without param, initHotUpdateData sends nothing to callback 42.
        assertNull(lua(42));
    }
}
