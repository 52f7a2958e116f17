package com.wawagame.qmgd.mz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.GameUtil;
import com.galtenor.open.HostService;
import com.galtenor.open.VersionManager;
import com.meizu.gamecenter.service.GameCenterApp;
import com.umeng.analytics.game.UMGameAgent;
import com.ww.charge.sdkHelp.MeiZuHelper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Hosts the game under Robolectric the way a device would: the application (started by
 * Robolectric), external storage mounted, the game center app's services when asked for, the
 * AppActivity, and HostService fed with every service start the game makes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    protected Application app;
    protected HostService host;
    private int startId = 0;
    /** the game center app's two services, once installed */
    protected GameCenterApp.AccountService account;
    protected GameCenterApp.GameBarService gameBar;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Cocos2dxLuaJavaBridge.CALLS.clear();
        UMGameAgent.EVENTS.clear();
        GameSdk.CALLS.clear();
    }

    /** the singletons outlive a test in this JVM: the next application start makes new ones */
    @After
    public void tearDownHost() {
        MeiZuHelper.mzGameBarPlatform = null;
        GameUtil.instance = null;
        ReflectionHelpers.setStaticField(VersionManager.class, "instance", null);
    }

    /** installs the game center app stand-in and hands its two services to the host */
    protected void installGameCenter() {
        account = new GameCenterApp.AccountService();
        gameBar = new GameCenterApp.GameBarService();
        PackageInfo info = new PackageInfo();
        info.packageName = GameCenterApp.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        bindable(GameCenterApp.ACTION_ACCOUNT, account);
        bindable(GameCenterApp.ACTION_GAME_BAR, gameBar);
    }

    protected void bindable(String action, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(GameCenterApp.PACKAGE),
                new ComponentName(GameCenterApp.PACKAGE, action), binder);
    }

    protected AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** the service the update platform's intents start */
    protected HostService host() {
        if (host == null) {
            host = Robolectric.buildService(HostService.class).create().get();
        }
        return host;
    }

    /** delivers the service starts made so far to HostService, as the system would */
    protected void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            host().onStartCommand(intent, 0, ++startId);
        }
    }

    /** runs the main looper (and delivers service starts once HostService is up) until done */
    protected void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (host != null) {
                deliverServiceStarts();
            }
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** writes a zip of the given entries: name, content, name, content... */
    protected static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return file;
    }

    /** the game's folder on external storage, game_res/ */
    protected String gameRes() {
        return GameUtil.getAppRootDir(app) + "game_res/";
    }

    /** the last value Lua got for a callback id or global function, or null */
    protected static String lua(Object target) {
        synchronized (Cocos2dxLuaJavaBridge.CALLS) {
            for (int i = Cocos2dxLuaJavaBridge.CALLS.size() - 1; i >= 0; i--) {
                String[] call = Cocos2dxLuaJavaBridge.CALLS.get(i);
                if (call[0].equals(String.valueOf(target))) {
                    return call[1];
                }
            }
        }
        return null;
    }
}
