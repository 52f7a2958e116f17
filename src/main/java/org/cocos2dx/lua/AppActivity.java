/*
 * Runs the game and connects its Java side. onCreate registers the download receiver, gives
 * GameUtil this activity and its handler, then starts the SDK layer and the analytics helper.
 * Handler messages become toasts, an exit, or an APK download requested from DownloadService. When
 * that service broadcasts a finished APK, the receiver passes the file path to
 * PhoneTool.updateVersion. Lifecycle callbacks go to SdkUtil, and resume and pause also go to the
 * analytics helper when one was found.
 */
package org.cocos2dx.lua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galtenor.open.DownloadService;
import com.galtenor.open.GameConfig;
import com.galtenor.open.GameUtil;
import com.obreno.wawapak.party3.UmengAndroidInterface;
import com.obreno.wawapak.sdk.util.SDKConstants;
import com.obreno.wawapak.sdk.util.SdkUtil;
import com.ww.platform.utils.PhoneTool;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;

/**
 * The game's activity: the engine runs the Lua game in it, and it serves what the game's Java
 * side needs from it (GameJNI messages, SDK lifecycle, installing a downloaded APK).
 */
public class AppActivity extends Cocos2dxActivity {
    private UmengAndroidInterface mUmeng;

    /**
     * A Handler built with no looper binds to the thread that creates the activity, the main
     * thread, so GameUtil's messages are handled there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GameConfig.MSG_SHOW_TIPS:
                    // msg.obj has to be a String. Any other type makes this cast throw
                    // ClassCastException.
                    Toast.makeText(AppActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case GameConfig.MSG_EXIT_GAME:
                    finish();
                    break;
                case GameConfig.MSG_DOWNLOAD_APK:
                    downloadApk(msg);
                    break;
                default:
                    break;
            }
        }
    };

    /** a finished APK download opens the installer */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only downloads of type "apk" start an update. Other finished downloads are ignored
            // here.
            if ("apk".equals(intent.getStringExtra(DownloadService.TYPE))) {
                // The path is FILEPATH plus a separator plus FILENAME. For example, folder
                // root/apk and name game.apk give root/apk/game.apk, the same naming that
                // downloadApk uses.
                PhoneTool.updateVersion(intent.getStringExtra(DownloadService.FILEPATH) + File.separator
                        + intent.getStringExtra(DownloadService.FILENAME));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the quit check, so onDestroy has a registration to undo even when the
        // activity finishes straight away.
        registerReceiver(mDownloadReceiver, new IntentFilter(DownloadService.FINISH_INTENT));
        // started by the update platform to close the game
        if (getIntent().getBooleanExtra("quit", false)) {
            // Returning here skips all setup and leaves mUmeng null, which the null checks in
            // onResume and onPause allow for.
            finish();
            return;
        }
        GameUtil.getIntance().setContext(this);
        // Giving GameUtil this handler is how the MSG_ messages handled above reach the activity.
        GameUtil.getIntance().setHandler(mHandler);
        SdkUtil.initAppActivity(this);
        // The helper is looked up by tag and can be null, which is why each use below checks for
        // it.
        mUmeng = (UmengAndroidInterface) SdkUtil.getSDKHELPER(SDKConstants.TAG_UMANDROID);
        if (mUmeng != null) {
            mUmeng.initApp(this);
        }
        PhoneTool.initUAInfo();
    }

    /** a new APK offered by the game: HostService downloads it */
    private void downloadApk(Message msg) {
        Bundle b = msg.getData();
        // A missing url makes the substring call below throw NullPointerException.
        String url = b.getString("url");
        Intent intent = new Intent(DownloadService.ACTION_DLOADSVC);
        intent.setPackage(getPackageName());
        intent.putExtra(DownloadService.URL, url);
        // The file name is the text after the last '/'. For example, a/b/game.apk gives game.apk,
        // and a URL with no '/' is used whole because lastIndexOf returns -1.
        intent.putExtra(DownloadService.FILENAME, url.substring(url.lastIndexOf('/') + 1));
        intent.putExtra(DownloadService.FILEPATH, GameUtil.getAppRootDir(this) + "apk");
        intent.putExtra(DownloadService.MD5, b.getString("md5"));
        intent.putExtra(DownloadService.TYPE, b.getString("type"));
        intent.putExtra(DownloadService.VERSION, b.getString("version"));
        // An arg1 of 1 marks a forced update and any other value does not. arg2 is the size, sent
        // on as text, so 2048 becomes "2048".
        intent.putExtra(DownloadService.FORCE, msg.arg1 == 1);
        intent.putExtra(DownloadService.SIZE, String.valueOf(msg.arg2));
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkUtil.onResume(this);
        if (mUmeng != null) {
            mUmeng.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkUtil.onPause(this);
        if (mUmeng != null) {
            mUmeng.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SdkUtil.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SdkUtil.onRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdkUtil.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkUtil.onActivityResult(requestCode, resultCode, data);
        // Both SdkUtil and PhoneTool receive every result, whatever its request code.
        PhoneTool.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        SdkUtil.OnDestroy(this);
        // Undoes the registration made in onCreate. This also runs after the early finish for a
        // quit intent, because registration happens before that check.
        unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }
}
