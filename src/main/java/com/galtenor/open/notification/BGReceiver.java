/*
 * Reacts to network, media-mount and app broadcasts by scheduling game-version checks and
 * recording the outcome reported for an APK. Network and mount events post a delayed message to a
 * static handler. The handler rechecks the network and may start the gameverchk service, depending
 * on bundled asset folders and a stored extraction flag. App-state events update a success flag
 * and a failure counter in the excl_lb_crash preferences, and a reported failure ends with this
 * process killing game processes and then itself. The last context received is kept in a static
 * field that the handler and the queryUpdate branch read, so onReceive must run before the handler
 * does.
 */
package com.galtenor.open.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.GameUtil;
import com.galtenor.open.GlobalSettingsHelper;

public class BGReceiver extends BroadcastReceiver{
    public static final String TAG = "BGReceiver";

    /**
     * Set on every broadcast that passes the first check, even one whose intent or action is null.
     * download_handler and the queryUpdate branch read it.
     */
    private static Context mContext;
    public static boolean launched = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A VM result or a false USE_LEBIAN flag drops every broadcast, and mContext is not
        // updated either.
        if (GameSdk.isRunningOnVm(context) || !GlobalSettingsHelper.getGlobalBoolean("USE_LEBIAN")) {
            Log.d(TAG, "running on vm or disabled");
            return;
        }
        mContext = context;
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        Log.d(TAG, "BGReceiver onReceive enter, action=" + action);

        // Example: broadcasts at 0 s, 3 s and 5 s each remove the pending message and post a new
        // one, so the handler runs once, at 15 s.
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") || action.equals("android.intent.action.MEDIA_MOUNTED")) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean networkable = false;
            if (info != null) {
                // Only availability is checked here; the handler checks again and also requires
                // isConnected, because the network can change during the 10 s delay.
                networkable = info.isAvailable();
            }
            if (networkable) {
                download_handler.removeMessages(0);
                download_handler.sendEmptyMessageDelayed(0, 10 * 1000);
            }
        } else if (action.equals("com.galtenor.open.action.appstate")) {
            // A missing state extra gives -1, which skips the whole counter block below; a missing
            // error extra counts as the normal case 0.
            int state = intent.getIntExtra("state", -1);
            String apkPath = intent.getStringExtra("apk");
            int error = intent.getIntExtra("error", 0);
            int pid = intent.getIntExtra("pid", 0);
            Log.d(TAG, "onReceive apkPath = " + apkPath + ", state = " + state
                    + ", error=" + error + ", pid=" + pid);
            // MODE_MULTI_PROCESS exists from HONEYCOMB on, so older devices fall back to
            // MODE_PRIVATE; in multi-process mode the file is reloaded when another process has
            // changed it.
            SharedPreferences crash_sp = context.getSharedPreferences("excl_lb_crash",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            boolean success = crash_sp.getBoolean("success", false);
            int  unsupport_count = crash_sp.getInt("unsupported", 0);
            boolean startOldVersion = false;
            Log.d(TAG, "startOldVersion=" + startOldVersion +", success=" + success
                    + ", count=" + unsupport_count);
            Intent run = new Intent();
            run.setClassName(context.getPackageName(),
                    "com.galtenor.open.KXQP");
            run.putExtra("thirdcrashed", true);
            run.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Receivers are re-enabled before any counter update, ahead of the process kill
            // further down.
            if (error == 1) {
                GameUtil.getIntance().enableReceivers(context);
            }

            if (state >= 0) {
                // States 1 and 3 are handled the same way; state 2 also needs a non-empty apk path
                // and then always requests a check.
                if (state == 1) {
                    if (error == 0) {// normal
                        // Each commit writes synchronously, so both values are on disk before
                        // onReceive goes on.
                        crash_sp.edit().putBoolean("success", true).commit();
                        crash_sp.edit().putInt("unsupported", 0).commit();
                    } else if (error == 1) {
                        // Example: a stored count of 2 becomes 3; a missing key starts from 0 and
                        // becomes 1.
                        int unsupport = crash_sp.getInt("unsupported", 0);
                        crash_sp.edit().putInt("unsupported", unsupport + 1).commit();
                        if (startOldVersion) {
                            context.startActivity(run);
                        }
                    }
                } else if (state == 2) {
                    if (apkPath != null && apkPath.length() > 0) {
                        if (error == 0) {// normal
                            crash_sp.edit().putBoolean("success", true).commit();
                            crash_sp.edit().putInt("unsupported", 0).commit();
                        } else if (error == 1) {// unsupport
                            int unsupport = crash_sp.getInt("unsupported", 0);
                            crash_sp.edit().putInt("unsupported", unsupport + 1).commit();
                            Log.d(TAG, "unsupport=" + (unsupport + 1) + ", sp="
                                    + crash_sp.getInt("unsupported", 0));
                            if (startOldVersion) {
                                context.startActivity(run);
                            }
                        }
                        // Started whenever the path is non-empty, whatever the error code,
                        // including codes other than 0 and 1.
                        Intent downlaodServiceIntent = new Intent(
                                "com.galtenor.open.action.gameverchk");
                        downlaodServiceIntent.setPackage(context.getPackageName());
                        downlaodServiceIntent.putExtra("check", true);
                        context.startService(downlaodServiceIntent);
                    }
                } else if (state == 3) {
                    if (error == 0) {// normal
                        crash_sp.edit().putBoolean("success", true).commit();
                        crash_sp.edit().putInt("unsupported", 0).commit();
                    } else if (error == 1) {
                        int unsupport = crash_sp.getInt("unsupported", 0);
                        crash_sp.edit().putInt("unsupported", unsupport + 1).commit();
                        if (startOldVersion) {
                            context.startActivity(run);
                        }
                    }
                }
            }
            // The failure count was committed synchronously above, so it survives killProcess;
            // that call ends this process, and nothing after it runs.
            if (error == 1) {
                GameUtil util = GameUtil.getIntance();
                util.setContext(mContext);
                GameUtil.getIntance().killGameProcesses(context);
                int mypid = android.os.Process.myPid();
                util.stopProcServices(mypid);
                android.os.Process.killProcess(mypid);
            }
        } else if (action.equals("com.galtenor.open.action.queryUpdate")) {
            boolean showDialog = intent.getBooleanExtra("showDialog", false);
            // The flag is read and then removed at once, so a stored true suppresses only this one
            // request. Example: with the flag true this broadcast starts nothing, and the next one
            // starts the service.
            boolean queryUpdating = mContext.getSharedPreferences("excl_lb_gameInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .getBoolean("queryUpdating", false);
            mContext.getSharedPreferences("excl_lb_gameInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS).edit().remove("queryUpdating").commit();
            Log.d(TAG, "queryUpdating:" + queryUpdating);
            if (!queryUpdating) {
                Log.d(TAG, "BGReceiver onReceive start dlcs");
                Intent downlaodServiceIntent = new Intent(
                        "com.galtenor.open.action.gameverchk");
                downlaodServiceIntent.setPackage(mContext.getPackageName());
                downlaodServiceIntent.putExtra("queryUpdate", true);
                downlaodServiceIntent.putExtra("showDialog", showDialog);
                mContext.startService(downlaodServiceIntent);
            }
        } else if (action.equals("com.galtenor.open.action.sg")) {
            // A missing apk_path extra gives null, which is passed on unchanged.
            String path = intent.getStringExtra("apk_path");
            if (!GameSdk.sdkExists(context)) {
                Log.d(TAG, "BGReceiver com.galtenor.open.action.sg not ready");
            } else {
                GameUtil.getIntance().startApp(GameSdk.getInstance(), path, null, false);
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this class;
     * what is 0 is the only code posted or removed.
     */
    private static Handler download_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "BGReceiver handleMessage enter");
            // mContext was set by the onReceive call that posted this message.
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean networkable = false;
            if (info != null) {
                Log.d(TAG, "BGReceiver handleMessage networkInfo != null");
                // Stricter than the check in onReceive: the network must be both available and
                // connected.
                networkable = info.isAvailable() && info.isConnected();
            }
            if (networkable) {
                try {
                    SharedPreferences extractInfo = mContext.getSharedPreferences(
                            "excl_lb_extractInfo",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS);
                    String resExtracted = extractInfo.getString("resExtracted", null);
                    AssetManager assetManager = mContext.getResources().getAssets();
                    // list can throw IOException; the catch below takes any exception, and then no
                    // check is started.
                    String[] assetConfig = assetManager.list("extract/3rd/config");
                    String[] assetJars = assetManager.list("extract/3rd/jar");
                    if (assetJars.length == 0) {
                        // if there's no external jar to extract, lookup for
                        // external apk
                        assetJars = assetManager.list("extract/3rd/apk");
                    }
                    // The check is skipped only when there is exactly one config entry, nothing
                    // has been recorded as extracted, and at least one jar or apk asset exists.
                    // Example: 1 config, resExtracted null, 2 jars means no service start; 2
                    // configs means a start.
                    if (assetConfig.length != 1  || resExtracted != null || assetJars.length == 0) {
                        Log.d(TAG, "BGReceiver handleMessage start dlcs");
                        Intent downlaodServiceIntent = new Intent(
                                "com.galtenor.open.action.gameverchk");
                        downlaodServiceIntent.setPackage(mContext.getPackageName());
                        downlaodServiceIntent.putExtra("checkPeriod", true);
                        mContext.startService(downlaodServiceIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
