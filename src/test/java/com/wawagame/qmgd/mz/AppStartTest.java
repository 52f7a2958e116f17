package com.wawagame.qmgd.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.galtenor.open.DownloadService;
import com.galtenor.open.GameJNI;
import com.galtenor.open.HostService;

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

        GameJNI.downloadNewApk("apk", "7", "http://127.0.0.1/dl/game-7.apk", "1234", true, "abc123");
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_DLOADSVC, start.getAction());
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
    public void quitExtraClosesTheGame() {
        Intent quit = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("quit", true);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, quit).setup().get();
        assertTrue(activity.isFinishing());
    }
}
