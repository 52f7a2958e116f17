/*
 * Runs the update platform against a local UpdateServer over HTTP. It covers component updates
 * found by a query and installed, patch and whole-jar downloads, MD5 rejection, pausing, resuming
 * and stopping from the notification, the wake lock across parallel downloads, and a forced update
 * while the game runs. It also covers OTA package and shell downloads with resume, and the
 * update-info, user id, spare domain and upload requests. Before each test the server starts, its
 * address is stored as the spare domain, the network reports connected Wi-Fi, and a receiver
 * starts recording broadcasts. Tests then poll the server's logs, the recorded broadcasts and the
 * game resource files.
 */
package com.wawagame.qmgd.mz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.DownloadComponentService;
import com.galtenor.open.DownloadService;
import com.galtenor.open.GameDetail;
import com.galtenor.open.GameJNI;
import com.galtenor.open.GameUtil;
import com.galtenor.open.OTAUpdateInfo;
import com.galtenor.open.VersionManager;
import com.galtenor.open.platform.NextChapter;
import com.galtenor.server.UpdateServer;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class UpdateServerTest extends GameHost {
    private UpdateServer server;
    /** every progress and error the update platform broadcasts: {action, game, progress} */
    private final List<String[]> broadcasts = Collections.synchronizedList(new ArrayList<String[]>());

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer();
        server.start();
        // Storing the server's host:port as spareDomainOpen sends the platform's requests to this
        // server.
        app.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE).edit()
                .putString("spareDomainOpen", server.getHostPort()).commit();
        // The active network is set to a connected Wi-Fi network, so the platform sees a working
        // connection that is not mobile data.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        IntentFilter filter = new IntentFilter(DownloadComponentService.PROGRESS_INTENT);
        // Only the component error action is built by prefixing the package name. The other
        // actions are used as they are.
        filter.addAction(app.getPackageName() + DownloadComponentService.ERROR_INTENT);
        filter.addAction(DownloadService.PROGRESS_INTENT);
        filter.addAction(DownloadService.ERROR_INTENT);
        filter.addAction("com.galtenor.open.action.updateInfo");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The third field holds the progress extra, falling back to result and then to 0.
                // Progress and update-info broadcasts therefore share one column; for example, an
                // update-info broadcast with result 2 is stored as "2".
                broadcasts.add(new String[]{intent.getAction(), intent.getStringExtra(DownloadComponentService.GAMEID),
                        String.valueOf(intent.getIntExtra("progress", intent.getIntExtra("result", 0)))});
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Tells whether any recorded broadcast has this action and third-field value. Iteration locks
     * the synchronized list, because the receiver may add entries while a wait condition reads it.
     */
    private boolean broadcast(String action, String value) {
        synchronized (broadcasts) {
            for (String[] b : broadcasts) {
                if (b[0].equals(action) && b[2].equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the last value recorded for the component progress action, or 0 if there is none.
     * Because the last value wins, a later -2 replaces an earlier percentage.
     */
    private int progress() {
        int last = 0;
        synchronized (broadcasts) {
            for (String[] b : broadcasts) {
                if (b[0].equals(DownloadComponentService.PROGRESS_INTENT)) {
                    last = Integer.parseInt(b[2]);
                }
            }
        }
        return last;
    }

    /**
     * True once the server has logged a statistics report whose first field equals action. The
     * tests wait for "2" after a component is installed.
     */
    private boolean statistics(String action) {
        for (String[] s : server.statistics()) {
            if (s[0].equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call sends a fresh query broadcast limited to this package. Tests use it both to start
     * an update and to repeat one.
     */
    private void queryUpdate() {
        app.sendBroadcast(new Intent("com.galtenor.open.action.queryUpdate").setPackage(app.getPackageName()));
        host();
    }

    private String md5(File f) {
        return GameUtil.getIntance().computeFileMd5(f.getPath());
    }

    /**
     * Writes seeded random bytes under cache/server, so the same name, size and seed always give
     * the same file and the same MD5.
     */
    private File serverFile(String name, int size, long seed) throws Exception {
        File f = new File(app.getCacheDir(), "server/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), UpdatePlatformTest.random(size, seed));
        return f;
    }

    /**
     * Installs jar as version 4 of game 20000 with lib x and marks the resource directory and
     * component list as extracted. A server offering version 5 is then an update.
     */
    private void install(File jar) throws Exception {
        File local = new File(gameRes() + "3rd/jar/x.jar");
        local.getParentFile().mkdirs();
        Files.copy(jar.toPath(), local.toPath());
        UpdatePlatformTest.write(new File(gameRes() + "3rd/config/x.cfg"), UpdatePlatformTest.cfg("20000", "x", "4", local.getPath()));
        app.getSharedPreferences("excl_lb_extractInfo", Context.MODE_PRIVATE).edit().putString("resExtracted", gameRes())
                .putString("components", "x.cfg").putString("gid", "20000").commit();
    }

    @Test
    public void queryUpdateDownloadsAndInstallsANewComponent() throws Exception {
        // A 50000-byte jar is offered as version 5 of game 20000, lib x, which has no installed
        // copy yet.
        File jar = serverFile("x.jar", 50000, 5);
        server.addComponent("20000", "x", "Game", "5", jar).flag = 0x4000;
        // another game installed here is not touched by this game's update
        File other = UpdatePlatformTest.write(new File(gameRes() + "3rd/jar/y.jar"), "other game");
        UpdatePlatformTest.write(new File(gameRes() + "3rd/config/y.cfg"), UpdatePlatformTest.cfg("20001", "y", "2", other.getPath()));
        queryUpdate();
        waitFor("the installed component", () -> statistics("2"));
        // The y jar and config must still exist, because the update for game 20000 touches only
        // the x files.
        assertTrue(other.exists());
        assertTrue(new File(gameRes() + "3rd/config/y.cfg").exists());
        File installed = new File(gameRes() + "3rd/jar/x.jar");
        assertEquals(md5(jar), md5(installed));
        assertTrue(new File(gameRes() + "3rd/config/x.cfg").exists());
        SharedPreferences info = app.getSharedPreferences("excl_lb_extractInfo", Context.MODE_PRIVATE);
        assertEquals("x.cfg", info.getString("components", null));
        assertEquals(gameRes(), info.getString("resExtracted", null));
        // Only the first two elements of the first GameSdk call are compared: the doDexOpt name
        // and the installed jar path.
        assertEquals(Arrays.<Object>asList("doDexOpt", installed.getPath()), GameSdk.CALLS.get(0).subList(0, 2));
        assertEquals(100, progress());
        // The last statistics report carries JSON, and its pkg field must name the installed lib.
        assertEquals("x", new JSONObject(server.statistics().get(server.statistics().size() - 1)[1]).getString("pkg"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getNotification(DownloadComponentService.DOWNLOAD_COMPLETE_NOTE_ID) != null);

        // up to date: the server lists nothing and nothing is downloaded
        int files = server.requests().size();
        // The request count taken just before this query limits the check below to requests this
        // second query made.
        queryUpdate();
        waitFor("the empty answer", () -> broadcast("com.galtenor.open.action.updateInfo", "2"));
        for (String request : server.requests().subList(files, server.requests().size())) {
            assertFalse(request, request.startsWith("/files/"));
        }
    }

    /** offers x.jar as a patch of x-4.jar to a client holding x-4.jar or another jar; returns what was downloaded */
    private List<String> updateFromPatchOffer(boolean clientHoldsBase, boolean patchEveryClient) throws Exception {
        // The new jar is the 200000-byte base with 3000 bytes replaced at offset 5000. bsdiff then
        // builds the patch from base to new.
        File old = serverFile("x-4.jar", 200000, 4);
        byte[] next = Files.readAllBytes(old.toPath());
        System.arraycopy(UpdatePlatformTest.random(3000, 9), 0, next, 5000, 3000);
        File jar = new File(app.getCacheDir(), "server/x.jar");
        Files.write(jar.toPath(), next);
        File patch = new File(app.getCacheDir(), "server/x.patch");
        UpdatePlatformTest.bsdiff(old, jar, patch);
        // The client holds either the exact base or an unrelated 20000-byte jar, depending on
        // clientHoldsBase.
        install(clientHoldsBase ? old : serverFile("x-3.jar", 20000, 3));
        UpdateServer.Component c = server.addComponent("20000", "x", "Game", "5", jar);
        c.patch = patch;
        c.original = old;
        // According to the tests below, patchEveryClient offers the patch even to a client whose
        // jar is not the base.
        c.patchEveryClient = patchEveryClient;
        queryUpdate();
        // Whichever file was downloaded, the installed jar must end up equal to next.
        waitFor("the updated component", () -> statistics("2"));
        assertArrayEquals(next, Files.readAllBytes(new File(gameRes() + "3rd/jar/x.jar").toPath()));
        List<String> files = new ArrayList<String>();
        for (String request : server.requests()) {
            if (request.startsWith("/files/")) {
                // Logged requests may carry a range part after a space, so only the path is kept.
                files.add(request.split(" ")[0]);
            }
        }
        return files;
    }

    @Test
    public void patchDownloadBuildsTheNewJar() throws Exception {
        // Holding the base, the client fetches only the patch.
        assertEquals(Arrays.asList("/files/x.patch"), updateFromPatchOffer(true, false));
    }

    @Test
    public void clientWithoutThePatchBaseDownloadsTheWholeJar() throws Exception {
        // Without the base, the client fetches the whole jar and not the patch.
        assertEquals(Arrays.asList("/files/x.jar"), updateFromPatchOffer(false, false));
    }

    @Test
    public void patchForAnotherBaseIsAskedForOnceMoreWithoutTheLocalMd5() throws Exception {
        // After a patch for another base, the client queries picksdkgame.php a second time,
        // sending no md5, and then fetches the whole jar.
        assertEquals(Arrays.asList("/files/x.jar"), updateFromPatchOffer(false, true));
        assertEquals(2, server.requests().stream().filter(r -> r.equals("/picksdkgame.php")).count());
        assertNull(server.lastQuery("/picksdkgame.php").get("md5"));
    }

    @Test
    public void wrongDownloadMd5IsNotInstalled() throws Exception {
        File old = serverFile("x-4.jar", 20000, 4);
        install(old);
        // The offered download MD5 does not match the jar, so nothing is installed. The old jar
        // keeps its MD5, and the partial .dload file is removed.
        server.addComponent("20000", "x", "Game", "5", serverFile("x.jar", 30000, 5)).dmd5 = "0123456789abcdef0123456789abcdef";
        queryUpdate();
        String error = app.getPackageName() + DownloadComponentService.ERROR_INTENT;
        waitFor("the error", () -> broadcasts.stream().anyMatch(b -> b[0].equals(error)));
        assertEquals(md5(old), md5(new File(gameRes() + "3rd/jar/x.jar")));
        assertFalse(new File(gameRes() + "3rd/jar/x.jar.dload").exists());
    }

    /** the player accepts the update NextChapter offers: a download with a progress notification */
    private NextChapter acceptUpdate() {
        // The first entry of queryDlList(1, 0) is shown, so the server must offer at least one
        // component.
        GameDetail detail = VersionManager.getInstance().queryDlList(1, 0).get(0);
        NextChapter page = Robolectric.buildActivity(NextChapter.class, new Intent(app, NextChapter.class)
                .putExtra("detail", detail)).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** taps a button of the download notification: the intent its PendingIntent carries */
    private Intent tap(int requestCode) {
        // FLAG_NO_CREATE returns the PendingIntent the notification already registered under
        // requestCode, or null if there is none. The match ignores extras, so the saved intent
        // carries the button's own extras.
        PendingIntent button = PendingIntent.getService(app, requestCode,
                new Intent(DownloadComponentService.ACTION_DLOADCOMP).setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE);
        Intent intent = shadowOf(button).getSavedIntent();
        // The saved intent is started directly, as a tap would do, and returned so the caller can
        // check its extras.
        app.startService(intent);
        return intent;
    }

    private void waitForDownloadEnd() {
        // downloadMap is the component service's static map of running downloads, read by
        // reflection. An empty map means no download is left.
        Map<?, ?> downloads = ReflectionHelpers.getStaticField(DownloadComponentService.class, "downloadMap");
        waitFor("the download to end", downloads::isEmpty);
    }

    @Test
    public void notificationPausesAndResumesTheDownload() throws Exception {
        File jar = serverFile("x.jar", 300000, 6);
        server.addComponent("20000", "x", "Game", "5", jar);
        // A chunk delay slows the 300000-byte download so that a pause can land midway.
        server.setChunkDelay(5);
        host();
        NextChapter page = acceptUpdate();
        // Waiting for 10 percent makes sure part of the file is on disk before pausing.
        waitFor("some progress", () -> progress() >= 10);
        // Request code 1 is the pause and resume button: the first tap pauses and the second
        // resumes.
        Intent pause = tap(1);
        assertEquals(DownloadComponentService.NOTE_DOWNLOAD_PAUSE, pause.getIntExtra(DownloadComponentService.NOTIFICATION_DOWNLOAD, -1));
        waitForDownloadEnd();
        shadowOf(Looper.getMainLooper()).idle();
        // A stopped download is reported as progress -2.
        assertTrue(broadcast(DownloadComponentService.PROGRESS_INTENT, "-2"));
        // the page keeps the last percentage it showed
        int shown = ((ProgressBar) page.findViewById(R.id.next_chapter_progress)).getProgress();
        assertTrue(shown >= 10);
        assertEquals(app.getString(R.string.next_chapter_downloading, shown),
                ((TextView) page.findViewById(R.id.next_chapter_status)).getText().toString());
        // The partial .dload file must be non-empty and shorter than the server file, so the
        // resume has bytes to skip.
        long partial = new File(gameRes() + "3rd/jar/x.jar.dload").length();
        assertTrue(partial > 0 && partial < jar.length());

        // The delay is removed so the resumed download finishes quickly.
        server.setChunkDelay(0);
        Intent resume = tap(1);
        assertFalse(resume.getBooleanExtra(DownloadComponentService.CANCEL_DOWNLOADING, true));
        waitFor("the resumed download", () -> statistics("2"));
        // The resume must request a range starting at the partial length: with a .dload of N
        // bytes, it asks for bytes=N-.
        assertTrue(server.requests().toString(), server.requests().contains("/files/x.jar bytes=" + partial + "-"));
        assertEquals(md5(jar), md5(new File(gameRes() + "3rd/jar/x.jar")));
    }

    @Test
    public void notificationStopsTheDownload() throws Exception {
        server.addComponent("20000", "x", "Game", "5", serverFile("x.jar", 300000, 7));
        server.setChunkDelay(5);
        host();
        acceptUpdate();
        waitFor("some progress", () -> progress() >= 10);
        // Request code 2 is the stop button. Unlike pause, it removes the progress notification
        // and installs nothing.
        tap(2);
        waitForDownloadEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcast(DownloadComponentService.PROGRESS_INTENT, "-2"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(DownloadComponentService.DOWNLOAD_PROGRESS_NOTE_ID));
        assertFalse(new File(gameRes() + "3rd/jar/x.jar").exists());
    }

    @Test
    public void wakeLockIsHeldUntilTheLastDownloadEnds() throws Exception {
        // A 5000-byte and a 300000-byte component under a chunk delay make the first download end
        // well before the second.
        server.addComponent("20000", "x", "Game", "5", serverFile("x.jar", 5000, 14));
        server.addComponent("20001", "y", "Other", "2", serverFile("y.jar", 300000, 15));
        server.setChunkDelay(5);
        host();
        for (GameDetail detail : VersionManager.getInstance().queryDlList(1, 0)) {
            app.startService(DownloadComponentService.downloadIntent(app, detail));
        }
        Map<?, ?> downloads = ReflectionHelpers.getStaticField(DownloadComponentService.class, "downloadMap");
        // Waits until x is installed and its entry has left downloadMap.
        waitFor("the first download", () -> statistics("2") && !downloads.containsKey("20000"));
        // At that moment y must still be downloading and the wake lock still held.
        synchronized (downloads) {
            assertTrue(downloads.containsKey("20001"));
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        server.setChunkDelay(0);
        waitForDownloadEnd();
        // Once the map is empty, the wake lock must be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void forcedUpdateWhileTheGameRunsOpensNextChapter() throws Exception {
        // Making AppActivity the top task and storing runningGameId 20000 lets the platform see
        // this game as running.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, AppActivity.class);
        shadowOf(am).setTasks(Arrays.asList(top));
        app.getSharedPreferences("excl_lb_gameInfo", Context.MODE_PRIVATE).edit().putString("runningGameId", "20000").commit();
        server.addComponent("20000", "x", "Game", "5", serverFile("x.jar", 300000, 8)).forceUpdate = "1";
        server.setChunkDelay(5);
        // The first query starts the forced download. The second, sent while it runs, leads to
        // NextChapter being opened.
        queryUpdate();
        waitFor("the download", () -> progress() > 0);
        queryUpdate();
        waitFor("NextChapter", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(NextChapter.class.getName(), update.getComponent().getClassName());
        NextChapter page = Robolectric.buildActivity(NextChapter.class, update).setup().get();
        android.widget.TextView title = page.findViewById(R.id.next_chapter_title);
        // The title is filled in with the game name asynchronously, so the test waits for it.
        waitFor("the update's detail", () -> "Game".contentEquals(title.getText()));
        server.setChunkDelay(0);
        // With the delay removed, the download completes and the page finishes only after progress
        // reaches 100.
        waitFor("the end of the update", page::isFinishing);
        assertEquals(100, progress());
    }

    @Test
    public void otaPackageIsDownloadedResumedAndInstalled() throws Exception {
        AppActivity activity = launch();
        File apk = serverFile("game-2.apk", 40000, 10);
        server.addUpdate("apk", "2", apk, true);
        // A local file holding the first 1000 bytes acts as the partial download, so the client
        // must resume from byte 1000.
        File local = new File(GameUtil.getAppRootDir(activity) + "apk/game-2.apk");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), Arrays.copyOf(Files.readAllBytes(apk.toPath()), 1000));
        host();
        // The arguments follow the update info: type, version, url, size, force flag and expected
        // MD5.
        GameJNI.downloadNewApk("apk", "2", server.fileUrl(apk), String.valueOf(apk.length()), true, md5(apk));
        waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
        // The request log shows the download resumed from byte 1000 instead of starting over.
        assertTrue(server.requests().toString(), server.requests().contains("/files/game-2.apk bytes=1000-"));
        assertEquals(md5(apk), md5(local));
        // At least one progress broadcast lies strictly between 2 and 100, so progress was
        // reported midway and not only at the ends.
        assertTrue(broadcasts.stream().anyMatch(b -> b[0].equals(DownloadService.PROGRESS_INTENT)
                && Integer.parseInt(b[2]) > 2 && Integer.parseInt(b[2]) < 100));

        File shell = zip(new File(app.getCacheDir(), "server/shell.zip"), "libshell.so", "native", "shell.jar", "code");
        server.addUpdate("shell", "3", shell, false);
        File cache = new File("/data/data/" + app.getPackageName() + "/.platformcache");
        new File(cache, "libshell.so").delete();
        SharedPreferences shellPrefs = app.getSharedPreferences("excl_lb_shell", Context.MODE_PRIVATE);
        // an archive that is not the one the update names is not unpacked
        int requests = server.requests().size();
        // This call passes the package's MD5 instead of the shell archive's. The downloaded
        // archive therefore fails the check, is not unpacked, and updating stays false.
        GameJNI.downloadNewApk("shell", "3", server.fileUrl(shell), String.valueOf(shell.length()), false, md5(apk));
        // The download only counts as taken once shell.zip appears among requests made after this
        // point. An empty map before the download starts therefore cannot end the wait early.
        waitForOtaEnd(() -> server.requests().subList(requests, server.requests().size()).contains("/files/shell.zip"));
        assertFalse(new File(cache, "libshell.so").exists());
        assertFalse(shellPrefs.getBoolean("updating", false));

        // With the right MD5 the shell is unpacked: libshell.so goes to .platformcache, shell.jar
        // goes only to tmp/shell, and version 3 is stored.
        GameJNI.downloadNewApk("shell", "3", server.fileUrl(shell), String.valueOf(shell.length()), false, md5(shell));
        waitFor("the shell update", () -> shellPrefs.getBoolean("updating", false));
        assertEquals("native", new String(Files.readAllBytes(new File(cache, "libshell.so").toPath()), "UTF-8"));
        assertTrue(new File(cache, "tmp/shell/shell.jar").exists());
        assertFalse(new File(cache, "shell.jar").exists());
        assertEquals("3", shellPrefs.getString("currentShellVersion", null));
        // the package and its folder are not writable by other apps
        assertFalse(Files.getPosixFilePermissions(local.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(Files.getPosixFilePermissions(local.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    /** waits until the OTA downloader has taken a download (seen when `taken` holds) and finished it */
    private void waitForOtaEnd(BooleanSupplier taken) {
        // This is DownloadService's own static map, separate from the component service's map.
        Map<?, ?> downloads = ReflectionHelpers.getStaticField(DownloadService.class, "downloadMap");
        waitFor("the OTA download to end", () -> taken.getAsBoolean() && downloads.isEmpty());
    }

    @Test
    public void otaPackageTheServerCannotResumeIsDownloadedWholeOnTheNextTry() throws Exception {
        AppActivity activity = launch();
        File apk = serverFile("game-2.apk", 40000, 13);
        server.addUpdate("apk", "2", apk, true);
        // With range requests off, the first try ends in an error broadcast. The second try
        // downloads the whole file and installs it with the full MD5.
        server.setRangeSupport(false);
        File local = new File(GameUtil.getAppRootDir(activity) + "apk/game-2.apk");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), Arrays.copyOf(Files.readAllBytes(apk.toPath()), 1000));
        host();
        GameJNI.downloadNewApk("apk", "2", server.fileUrl(apk), String.valueOf(apk.length()), true, md5(apk));
        waitForOtaEnd(() -> broadcasts.stream().anyMatch(b -> b[0].equals(DownloadService.ERROR_INTENT)));
        GameJNI.downloadNewApk("apk", "2", server.fileUrl(apk), String.valueOf(apk.length()), true, md5(apk));
        waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(md5(apk), md5(local));
    }

    @Test
    public void updateInfoDomainUserAndUpload() throws Exception {
        VersionManager vm = VersionManager.getInstance();
        File apk = serverFile("game-2.apk", 5000, 11);
        server.addUpdate("apk", "2", apk, true);
        server.addUpdate("shell", "3", serverFile("shell.zip", 100, 12), false);
        // queryUpdateInfo(null) returns both updates in the order they were added. It stores the
        // apk update as a semicolon-separated string in excl_lb_updateInfo.
        List<OTAUpdateInfo> infos = vm.queryUpdateInfo(null);
        assertEquals(2, infos.size());
        assertEquals("shell", infos.get(1).type);
        assertEquals("type=apk;force=true;url=" + server.fileUrl(apk) + ";version=2;size=5000;md5=" + md5(apk) + ";",
                app.getSharedPreferences("excl_lb_updateInfo", Context.MODE_PRIVATE).getString("updateInfoOpen", null));

        // After the singleton is reset by reflection, a new instance returns the same user id
        // without any new request, so the id comes from stored state and not from the server.
        String uid = vm.getUserId();
        assertEquals("1001", uid);
        int requests = server.requests().size();
        ReflectionHelpers.setStaticField(VersionManager.class, "instance", null);
        VersionManager.getInstance().setContext(app);
        assertEquals(uid, VersionManager.getInstance().getUserId());
        assertEquals(requests, server.requests().size());

        // the fixed domain host is reached through the proxy the caller passes
        SharedPreferences domain = app.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE);
        // With spareDomainOpen cleared, querySpareDomain goes to the fixed domain host. The proxy
        // parameter routes that request to the local server, which answers with its own address.
        domain.edit().putString("spareDomainOpen", "").commit();
        server.setSpareDomain(server.getHostPort());
        HttpParams params = new BasicHttpParams();
        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", server.getPort()));
        VersionManager.getInstance().querySpareDomain(params);
        assertEquals(server.getHostPort(), domain.getString("spareDomainOpen", null));

        // After requestUpload(true), a queryDlList call uploads this app's own package file. The
        // upload header starts with the file's length and MD5.
        server.requestUpload(true);
        VersionManager.getInstance().queryDlList(1, 0);
        File self = new File(app.getPackageResourcePath());
        assertArrayEquals(Files.readAllBytes(self.toPath()), server.uploaded());
        assertTrue(server.uploadHeader().startsWith("len=" + self.length() + ";md5=" + md5(self) + ";"));
    }
}
