/*
 * Exercises the update platform's local steps without a network. These are: extracting bundled
 * components from the game package, installing a ready update when the application starts,
 * applying a bsdiff patch, copying channel entries into a game jar, reacting to platform
 * broadcasts and forward commands, and writing and reading a component's config. Each test builds
 * its own files under the app's cache, files or game resource directories. Results are checked
 * through files, shared preferences and the GameSdk.CALLS log. The static helpers cfg, write,
 * random and bsdiff are also used by UpdateServerTest.
 */
package com.wawagame.qmgd.mz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ProgressBar;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.BusyManager;
import com.galtenor.open.DownloadComponentService;
import com.galtenor.open.GameDetail;
import com.galtenor.open.GameUtil;
import com.galtenor.open.GlobalSettings;
import com.galtenor.open.VersionManager;
import com.galtenor.open.platform.NextChapter;
import com.obreno.wawapak.WaWaApplication;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipFile;

public class UpdatePlatformTest extends GameHost {

    /**
     * Builds a one-game config XML with a single ginfo element. savePath is written exactly as
     * given, so both "none" and a real jar path pass through. The name is always Game and the
     * level always 1.
     */
    static String cfg(String id, String lib, String version, String savePath) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<game>\n<ginfo id=\"" + id + "\" version=\"" + version
                + "\" name=\"Game\" abbr=\"" + lib + "\" level=\"1\" savepath=\"" + savePath + "\" />\n</game>\n";
    }

    /**
     * Parent directories are created first, because Files.write does not create them. The content
     * is written as UTF-8 and replaces any existing file.
     */
    static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void bundledComponentIsExtracted() throws Exception {
        // The package holds one component config and its code under assets/extract/3rd, plus two
        // other assets. The code entry is named x.apk, but extraction is expected to write it as
        // x.jar.
        File apk = zip(new File(app.getCacheDir(), "game.apk"),
                "assets/extract/3rd/config/x.cfg", cfg("20000", "x", "3", "none"),
                "assets/extract/3rd/jar/x.apk", "game code",
                "assets/UCGameConfig.ini", "channel=1",
                "assets/main.jar", "platform");
        String dst = gameRes();
        GameUtil util = GameUtil.getIntance();
        util.setFirstStart(true);
        // run() is called instead of start(), so extraction happens on this thread and its results
        // can be checked on the next line.
        util.new ExtractThread("20000", apk.getPath(), dst, true).run();
        assertEquals("game code", new String(Files.readAllBytes(new File(dst + "3rd/jar/x.jar").toPath()), "UTF-8"));
        assertTrue(new File(dst + "3rd/config/x.cfg").exists());
        SharedPreferences info = prefs("excl_lb_extractInfo");
        assertEquals("x.cfg", info.getString("components", null));
        assertEquals(dst, info.getString("resExtracted", null));
        assertEquals("20000", info.getString("gid", null));
        // The first recorded GameSdk call must be makeCache with three arguments: the extracted
        // jar, a per-lib plugin directory under /data/data/<package>/gameplugins/x, and that
        // directory's lib subfolder.
        assertEquals(Arrays.<Object>asList("makeCache", dst + "3rd/jar/x.jar",
                "/data/data/" + app.getPackageName() + "/gameplugins/x", "/data/data/" + app.getPackageName() + "/gameplugins/x/lib"),
                GameSdk.CALLS.get(0));

        // Extraction for the id "overlay" takes a different path. It packs resources into
        // overlay_res.zip, which keeps UCGameConfig.ini but drops main.jar. The zip path is
        // recorded in the extractInfo preferences rather than excl_lb_extractInfo.
        String overlay = app.getFilesDir() + "/overlay/";
        util.new ExtractThread("overlay", apk.getPath(), overlay, true).run();
        ZipFile res = new ZipFile(overlay + "overlay_res.zip");
        assertTrue(res.getEntry("assets/UCGameConfig.ini") != null);
        assertNull(res.getEntry("assets/main.jar"));
        res.close();
        assertEquals(overlay + "overlay_res.zip", prefs("extractInfo").getString("overlay_res", null));

        // a jar that can't be written: the extraction fails, is not marked done and releases its waiters
        String blocked = app.getFilesDir() + "/blocked/";
        // A directory already exists where x.jar must be written, so writing the jar fails.
        new File(blocked + "3rd/jar/x.jar").mkdirs();
        // The flag is set first so the failing run can be seen to clear it again.
        util.setExtracting(true);
        util.new ExtractThread("20000", apk.getPath(), blocked, true).run();
        assertFalse(util.isExtracting());
        assertEquals(1, info.getInt("extractdone", 0));
    }

    @Test
    public void readyUpdateIsInstalledAtStartAndItsJarWatched() throws Exception {
        String res = gameRes();
        File jar = write(new File(res + "3rd/jar/x.jar"), "old");
        // The installed config is version 3, and its savepath is the installed jar itself.
        write(new File(res + "3rd/config/x.cfg"), cfg("20000", "x", "3", jar.getPath()));
        prefs("excl_lb_extractInfo").edit().putString("resExtracted", res).putString("components", "x.cfg").commit();
        // Version 4 waits under 3rd/ready with its own config, and that config's savepath points
        // at the ready jar.
        File ready = write(new File(res + "3rd/ready/jar/x.jar"), "new");
        File readyCfg = write(new File(res + "3rd/ready/config/x.cfg"), cfg("20000", "x", "4", ready.getPath()));

        ((WaWaApplication) app).onCreate();
        // onCreate must move the ready jar over the installed one, delete the ready config and
        // rewrite the installed config to version 4. It must then ask GameSdk for doDexOpt on the
        // installed jar path.
        assertEquals("new", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
        assertFalse(readyCfg.exists());
        assertEquals("4", VersionManager.getInstance().parseLocalConfig(res + "3rd/config/x.cfg").version);
        assertEquals("doDexOpt", GameSdk.CALLS.get(0).get(0));
        assertEquals(jar.getPath(), GameSdk.CALLS.get(0).get(1));

        // Appending bytes changes the installed jar on disk. The application is expected to notice
        // this and restart AppActivity with findNew set to true.
        FileOutputStream out = new FileOutputStream(jar, true);
        out.write("patched".getBytes());
        out.close();
        // The restart arrives asynchronously, so the test waits for a started activity instead of
        // checking at once.
        waitFor("the game restart", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("findNew", false));
    }

    /**
     * Runs the external bsdiff tool, which must be on the PATH of the machine running the tests.
     * inheritIO shows its output, and any nonzero exit code fails the assertion.
     */
    static void bsdiff(File from, File to, File patch) throws Exception {
        assertEquals(0, new ProcessBuilder("bsdiff", from.getPath(), to.getPath(), patch.getPath()).inheritIO().start().waitFor());
    }

    /**
     * The generator is seeded, so a given size and seed always yield the same bytes, in this class
     * and in UpdateServerTest.
     */
    static byte[] random(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    public void patchIsApplied() throws Exception {
        File dir = app.getCacheDir();
        // The new file equals the old one except for 5000 bytes replaced from offset 1000. That
        // keeps the patch small next to the two 200000-byte files.
        byte[] old = random(200000, 1);
        byte[] next = old.clone();
        System.arraycopy(random(5000, 2), 0, next, 1000, 5000);
        File from = new File(dir, "old.jar");
        File to = new File(dir, "new.jar");
        Files.write(from.toPath(), old);
        Files.write(to.toPath(), next);
        File patch = new File(dir, "x.patch");
        bsdiff(from, to, patch);

        DownloadComponentService dcs = new DownloadComponentService(new BusyManager(() -> { }), app);
        File out = new File(dir, "out.jar");
        // upgradeByPatch receives the old file's MD5 and the expected result's MD5. With a correct
        // patch, the output must match next byte for byte.
        String omd5 = GameUtil.getIntance().computeFileMd5(from.getPath());
        String nmd5 = GameUtil.getIntance().computeFileMd5(to.getPath());
        assertTrue(dcs.upgradeByPatch(from.getPath(), omd5, out.getPath(), nmd5, patch.getPath(), 0));
        assertArrayEquals(next, Files.readAllBytes(out.toPath()));

        byte[] bad = Files.readAllBytes(patch.toPath());
        // XOR with 0x55 flips bits in the middle of the patch. The rebuilt output then cannot
        // match nmd5, so the call must return false and leave no output file.
        bad[bad.length / 2] ^= 0x55;
        Files.write(patch.toPath(), bad);
        // out is deleted first, so the exists() check below sees only what the failed call left
        // behind.
        out.delete();
        assertFalse(dcs.upgradeByPatch(from.getPath(), omd5, out.getPath(), nmd5, patch.getPath(), 0));
        assertFalse(out.exists());
    }

    @Test
    public void channelEntriesAreCopiedIntoTheJar() throws Exception {
        // The package carries two channel entries, a manifest and a dex. The jar has its own
        // channel file, manifest and dex.
        File apk = zip(new File(app.getCacheDir(), "game.apk"), "META-INF/BDPChannel.xml", "<ch>12</ch>",
                "META-INF/cychannel_77", "77", "META-INF/MANIFEST.MF", "apk manifest", "classes.dex", "dex");
        File jar = zip(new File(app.getCacheDir(), "x.jar"), "META-INF/BDPChannel.xml", "<ch>0</ch>",
                "META-INF/MANIFEST.MF", "jar manifest", "classes.dex", "game");
        // copyMetaInfo must replace the jar's BDPChannel.xml with the package's copy and add
        // cychannel_77. The jar keeps its own MANIFEST.MF and classes.dex. A size of 4 shows that
        // nothing else was added.
        GameUtil.getIntance().copyMetaInfo(apk.getPath(), jar.getPath());
        ZipFile z = new ZipFile(jar);
        assertEquals("<ch>12</ch>", new String(z.getInputStream(z.getEntry("META-INF/BDPChannel.xml")).readAllBytes()));
        assertEquals("77", new String(z.getInputStream(z.getEntry("META-INF/cychannel_77")).readAllBytes()));
        assertEquals("jar manifest", new String(z.getInputStream(z.getEntry("META-INF/MANIFEST.MF")).readAllBytes()));
        assertEquals("game", new String(z.getInputStream(z.getEntry("classes.dex")).readAllBytes()));
        assertEquals(4, z.size());
        z.close();
    }

    /**
     * The broadcast is limited to this app's package. The main looper is then idled so registered
     * receivers have run before the caller checks results.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backgroundReceiverHandlesPlatformBroadcasts() throws Exception {
        // state 2 with an apk path must start the download-component service as a check and record
        // success in excl_lb_crash.
        broadcast(new Intent("com.galtenor.open.action.appstate").putExtra("state", 2).putExtra("apk", "/x.jar"));
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(DownloadComponentService.ACTION_DLOADCOMP, check.getAction());
        assertTrue(check.getBooleanExtra("check", false));
        SharedPreferences crash = prefs("excl_lb_crash");
        assertTrue(crash.getBoolean("success", false));

        // state 3 with error 1 counts one unsupported result and kills the process. Robolectric
        // records the kill instead of performing it.
        broadcast(new Intent("com.galtenor.open.action.appstate").putExtra("state", 3).putExtra("error", 1));
        assertEquals(1, crash.getInt("unsupported", 0));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The showDialog extra must be passed through to the started query service.
        broadcast(new Intent("com.galtenor.open.action.queryUpdate").putExtra("showDialog", true));
        Intent query = shadowOf(app).getNextStartedService();
        assertTrue(query.getBooleanExtra(DownloadComponentService.QUERY_UPDATE, false));
        assertTrue(query.getBooleanExtra("showDialog", false));
        // While queryUpdating is true, a second query starts no service at all.
        prefs("excl_lb_gameInfo").edit().putBoolean("queryUpdating", true).commit();
        broadcast(new Intent("com.galtenor.open.action.queryUpdate"));
        assertNull(shadowOf(app).getNextStartedService());

        // The sg action starts the named jar through GameSdk, with false as the last argument.
        broadcast(new Intent("com.galtenor.open.action.sg").putExtra("apk_path", "/game/x.jar"));
        assertEquals(Arrays.<Object>asList("startApp", "/game/x.jar", false), GameSdk.CALLS.get(0));

        // With USE_LEBIAN off, the same broadcast adds no GameSdk call. The finally block sets the
        // static flag back to true so later tests are not affected.
        GlobalSettings.USE_LEBIAN = false;
        try {
            broadcast(new Intent("com.galtenor.open.action.sg").putExtra("apk_path", "/game/y.jar"));
            assertEquals(1, GameSdk.CALLS.size());
        } finally {
            GlobalSettings.USE_LEBIAN = true;
        }
    }

    @Test
    public void forwardOpensTheGameOrAsksAboutAnUpdate() {
        // type 1 with no detail opens AppActivity. Because nothing is busy, the service then stops
        // itself.
        host().onStartCommand(new Intent("com.galtenor.open.action.fw").putExtra("type", 1), 0, 1);
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertTrue("nothing busy: the service stops", shadowOf(host()).isStoppedBySelf());

        // The detail describes game 20000 with a .dload save path. With dataConnection true, the
        // service opens NextChapter, which asks before downloading over mobile data.
        GameDetail detail = new GameDetail("20000", "x", "Game", "http://127.0.0.1/x.jar", gameRes() + "3rd/jar/x.jar.dload",
                null, 100, "5", "1", "1", "0", false, "", "n5", "d5", true, 0, null, null);
        host().onStartCommand(new Intent("com.galtenor.open.action.fw").putExtra("detail", detail)
                .putExtra("dataConnection", true), 0, 2);
        Intent ask = shadowOf(app).getNextStartedActivity();
        NextChapter page = Robolectric.buildActivity(NextChapter.class, ask).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.next_chapter_ask_mobile), shadowOf(dialog).getMessage());
        // Accepting must start the download-component service with the detail's game id, url,
        // download MD5 and save path.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadComponentService.ACTION_DLOADCOMP, download.getAction());
        assertEquals("20000", download.getStringExtra(DownloadComponentService.GAMEID));
        assertEquals("http://127.0.0.1/x.jar", download.getStringExtra(DownloadComponentService.URL));
        assertEquals("d5", download.getStringExtra(DownloadComponentService.DMD5));
        assertEquals(detail.savePath, download.getStringExtra(DownloadComponentService.SAVEPATH));

        ProgressBar bar = page.findViewById(R.id.next_chapter_progress);
        // Progress for another game id (20001) leaves the bar at 40. Reaching 100 for this game
        // finishes the page.
        broadcast(progress("20000", 40));
        assertEquals(40, bar.getProgress());
        broadcast(progress("20001", 70));
        assertEquals(40, bar.getProgress());
        broadcast(progress("20000", 100));
        assertTrue(page.isFinishing());
    }

    /**
     * Builds the component progress broadcast: its action plus the game id and percentage extras
     * that receivers filter on.
     */
    static Intent progress(String gameId, int progress) {
        return new Intent(DownloadComponentService.PROGRESS_INTENT).putExtra(DownloadComponentService.GAMEID, gameId)
                .putExtra(DownloadComponentService.PROGRESS, progress);
    }

    @Test
    public void configRoundTripAndNewestLocalVersion() throws Exception {
        VersionManager vm = VersionManager.getInstance();
        String res = gameRes();
        File jar = write(new File(res + "3rd/jar/x.jar"), "v3");
        GameDetail detail = new GameDetail("20000", "x", "Game", "http://127.0.0.1/x.jar", jar.getPath(), null, 123,
                "3", "2", "1", "0", true, "o", "n", "d", true, 4, "title", "msg");
        // generateCfgFile followed by parseLocalConfig must return every field unchanged,
        // including the strings, the size, patch and autodl values, and the flag.
        vm.generateCfgFile(res + "3rd/config/x.cfg", detail);
        GameDetail back = vm.parseLocalConfig(res + "3rd/config/x.cfg");
        assertEquals(Arrays.asList("20000", "x", "Game", "http://127.0.0.1/x.jar", jar.getPath(), "3", "2", "1", "0",
                "o", "n", "d", "title", "msg"), Arrays.asList(back.gameId, back.gameLib, back.gameName, back.url,
                back.savePath, back.version, back.level, back.metaVersion, back.forceUpdate, back.omd5, back.nmd5,
                back.dmd5, back.notifyTitle, back.notifyMsg));
        assertEquals(Arrays.asList(123L, true, true, 4), Arrays.<Object>asList(back.size, back.patch, back.autodl, back.flag));

        // Ready version 4 is newer than installed version 3. getLocalGames must keep the ready
        // copy and delete the installed jar and config.
        File newer = write(new File(res + "3rd/ready/jar/x.jar"), "v4");
        write(new File(res + "3rd/ready/config/x.cfg"), cfg("20000", "x", "4", newer.getPath()));
        Map<String, GameDetail> local = vm.getLocalGames();
        assertEquals("4", local.get("20000").version);
        assertFalse(jar.exists());
        assertFalse(new File(res + "3rd/config/x.cfg").exists());

        // the newer one is found first: it stays and the older one goes
        write(jar, "v5");
        write(new File(res + "3rd/config/x.cfg"), cfg("20000", "x", "5", jar.getPath()));
        // Now the installed copy is version 5 against ready version 4. The installed jar is kept
        // unchanged, and the ready jar and config are deleted.
        assertEquals("5", vm.getLocalGames().get("20000").version);
        assertEquals("v5", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
        assertFalse(newer.exists());
        assertFalse(new File(res + "3rd/ready/config/x.cfg").exists());
    }
}
