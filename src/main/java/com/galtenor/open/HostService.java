/*
 * An Android service that routes each start intent by action to one of two downloaders or to
 * forward, and stops itself once no work is left. Both downloaders share its BusyManager and use
 * the service as their Context. Each intent counts as busy while it is handled, so stopping waits
 * for the intent and for any task still registered with the manager. An intent with any other
 * action is counted and released and does nothing else.
 */
package com.galtenor.open;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galtenor.open.platform.NextChapter;

/**
 * The service the update platform's intents start: it hosts the component downloader
 * (gameverchk) and the OTA downloader (apkverchk), opens screens for fw, and stops itself when
 * nothing is busy.
 */
public class HostService extends Service {
    public static final String ACTION_FW = "com.galtenor.open.action.fw";

    private BusyManager mBusyManager;
    private DownloadComponentService mComponentDownloader;
    private DownloadService mDownloader;

    @Override
    public void onCreate() {
        super.onCreate();
        // GameUtil's shared instance gets this service as its Context before the downloaders are
        // built.
        GameUtil.getIntance().setContext(this);
        mBusyManager = new BusyManager(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        });
        mComponentDownloader = new DownloadComponentService(mBusyManager, this);
        mDownloader = new DownloadService(mBusyManager, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is marked busy first, so a task that a downloader adds and removes during the
        // call cannot empty the set and stop the service in the middle of it.
        mBusyManager.add(intent);
        String action = intent.getAction();
        if (DownloadComponentService.ACTION_DLOADCOMP.equals(action)) {
            mComponentDownloader.onHandleIntent(intent);
        } else if (DownloadService.ACTION_DLOADSVC.equals(action)) {
            mDownloader.onHandleIntent(intent);
        } else if (ACTION_FW.equals(action)) {
            forward(intent);
        }
        mBusyManager.remove(intent);
        // With not sticky, a service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /** type=1: enter the game; detail: ask about that update in NextChapter */
    private void forward(Intent intent) {
        Intent target;
        // type=1 is checked first, so an intent that carries both type=1 and a detail launches the
        // game.
        if (intent.getIntExtra("type", 0) == 1) {
            target = getPackageManager().getLaunchIntentForPackage(getPackageName());
        } else if (intent.hasExtra("detail")) {
            target = new Intent(this, NextChapter.class);
            target.putExtra("detail", intent.getSerializableExtra("detail"));
            target.putExtra("dataConnection", intent.getBooleanExtra("dataConnection", false));
        } else {
            return;
        }
        // An activity started from a service Context needs a new task.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(target);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
