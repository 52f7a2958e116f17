/*
 * Drives the game activity through entry points that the native side calls, and checks what each
 * one produces: a toast, a download-service start and a finished activity. Each JNI call posts its
 * work to the main looper, so the looper is idled before each check. The other tests check that
 * application setup survives a channel resource setting, and that a launch intent carrying the
 * quit extra closes the game.
 */
package com.wawagame.qmgd.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;

import com.galtenor.open.DownloadService;
import com.galtenor.open.GameJNI;
import com.galtenor.open.HostService;
import com.obreno.wawapak.sdk.util.SdkUtil;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends GameHost {

    @Test
    public void activityServesTheGameJniMessages() {
        AppActivity activity = launch();
        assertFalse(activity.isFinishing());

        GameJNI.onShowTips("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // The FILENAME extra is the last path segment of the URL, game-7.apk. The size and MD5
        // arguments pass through as strings, and force passes through as a boolean.
        GameJNI.downloadNewApk("apk", "7", "http://127.0.0.1/dl/game-7.apk", "1234", true, "abc123");
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_DLOADSVC, start.getAction());
        // The start intent names no class; resolving it through the package manager shows that
        // HostService serves the download action.
        ResolveInfo target = app.getPackageManager().resolveService(start, 0);
        assertEquals(HostService.class.getName(), target.serviceInfo.name);
        assertEquals("http://127.0.0.1/dl/game-7.apk", start.getStringExtra(DownloadService.URL));
        assertEquals("game-7.apk", start.getStringExtra(DownloadService.FILENAME));
        assertEquals("abc123", start.getStringExtra(DownloadService.MD5));
        assertEquals("1234", start.getStringExtra(DownloadService.SIZE));
        assertTrue(start.getBooleanExtra(DownloadService.FORCE, false));

        GameJNI.onSystemExit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cmChannelStartsWithoutItsNativeLibrary() {
        // a CM channel build on a device that lacks libmegjb
        SdkUtil.initApplication(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Every other resource id falls through to the real resources, so only the
                        // channel string differs. The test passes if initApplication returns
                        // without throwing.
                        return id == R.string.platform_for_other_sdk ? "cmsdk_qd" : super.getString(id);
                    }
                };
            }
        });
    }

    @Test
    public void quitExtraClosesTheGame() {
        Intent quit = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("quit", true);
        // setup() runs create, start and resume. The activity is already finishing when setup()
        // returns, so the quit extra is handled during startup.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, quit).setup().get();
        assertTrue(activity.isFinishing());
    }
}
