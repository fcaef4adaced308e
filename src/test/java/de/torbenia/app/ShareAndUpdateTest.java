/*
 * Robolectric tests that drive MainActivity's JavaScript bridge for song sharing and app updates,
 * and call AppUpdateManager directly for manifest, retry and verification rules. launch() builds
 * the activity, takes the bridge the page sees as "TorbeNiaAndroid", clears already started
 * activities and gives the installed package the same signature that archive() reports, so signer
 * checks pass unless a test changes them. Share tests read the intent wrapped in the started
 * chooser. Update tests serve a manifest through Served, mark DownloadManager requests as done,
 * register archive info for the files the manager checks, and poll with until() because results
 * arrive asynchronously.
 */
package de.torbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 16 to 19 through the TorbeNiaAndroid bridge, and the update rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndUpdateTest {
    /**
     * The accepted share link; the loop in shareSongSendsTextLinkAndStoryCard shows that changing
     * its scheme, userinfo, port, host or path, or passing null, blocks sharing, while this query
     * string is allowed.
     */
    private static final String LINK = "https://www.station.example/index.html?song=42";
    /**
     * release() hashes these bytes and announces their length, and write() puts them into every
     * candidate file, so size and hash match unless a test changes the file.
     */
    private static final byte[] APK = "not really an apk, but the bytes the manifest announces".getBytes(StandardCharsets.UTF_8);
    private MainActivity activity;
    private MainActivity.TorbeNiaBridge bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests call the bridge's methods directly, the same object the page's JavaScript would
        // call.
        bridge = (MainActivity.TorbeNiaBridge) shadowOf(Pages.webView(activity)).getJavascriptInterface("TorbeNiaAndroid");
        // Clearing here means shared() and peekNextStartedActivity only see activities started by
        // the test itself.
        shadowOf(activity).clearNextStartedActivities();
        // The same signature as in archive(), so a downloaded archive counts as signed by the
        // installed app; a different one fails verification.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
    }

    /**
     * The card image arrives from the page as base64 without line breaks.
     */
    private static String png(int width, int height) throws Exception {
        return Base64.encodeToString(Served.png(width, height), Base64.NO_WRAP);
    }

    /**
     * Idles the main looper so work the bridge posted runs, then unwraps the chooser; returns null
     * when no activity was started.
     */
    private Intent shared() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSongSendsTextLinkAndStoryCard() throws Exception {
        // A 1080x1920 image is shared as a PNG through the app's content provider, with read
        // permission granted and the same Uri in the ClipData.
        bridge.shareSong("Song", "Jetzt läuft Song von Band", LINK, png(1080, 1920));
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("Song", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Jetzt läuft Song von Band\n" + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("de.torbenia.app.updates", card.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(card, send.getClipData().getItemAt(0).getUri());

        // A square image is not attached; the share still goes out as plain text with the link.
        bridge.shareSong("Song", "Text", LINK, png(1080, 1080));
        Intent fallback = shared();
        assertEquals("text/plain", fallback.getType());
        assertNull(fallback.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Input that is not base64 falls back to text instead of failing the share.
        bridge.shareSong("Song", "Text", LINK, "kein base64 !");
        assertEquals("text/plain", shared().getType());

        for (String link : new String[] {"https://evil.example/index.html", "http://www.station.example/index.html",
                "https://user@www.station.example/index.html", "https://www.station.example:8443/index.html",
                "https://www.station.example/other.html", null}) {
            // With a null image, every one of these links still leads to no started activity at
            // all.
            bridge.shareSong("Song", "Text", link, null);
            assertNull(link, shared());
        }
        // A null title, or a text of 4001 characters, is refused outright.
        bridge.shareSong(null, "Text", LINK, null);
        assertNull(shared());
        bridge.shareSong("Song", "x".repeat(4001), LINK, null);
        assertNull(shared());
    }

    @Test
    public void versionForThePageIsTheInstalledCode() {
        // 45 is the installed versionCode; manifests announcing 45 are reported as current.
        assertEquals(45, bridge.getVersionCode());
    }

    /**
     * Builds a manifest whose sha256 and bytes describe APK, written to a cache file only to be
     * hashed; the url carries the versionName.
     */
    private static JSONObject release(int code, String name) throws Exception {
        return new JSONObject().put("versionCode", code).put("versionName", name)
                .put("url", "https://www.player-app.example/downloads/app-android-" + name + ".apk")
                .put("sha256", AppUpdateManager.sha256(write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "apk"))))
                .put("bytes", APK.length);
    }

    /**
     * Returns the same file so calls can chain, for example write(file) restoring the exact bytes
     * after an append.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(APK);
        }
        return file;
    }

    private static void until(java.util.function.BooleanSupplier done) {
        PlayerServiceTest.until(done);
    }

    /**
     * Archive info as PackageManager would report it for a downloaded APK, with the installed
     * package name and signature.
     */
    private PackageInfo archive(String name, int code) {
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        info.versionCode = code;
        info.versionName = name;
        info.signatures = new Signature[] {new Signature("0a0b")};
        return info;
    }

    /**
     * The id AppUpdateManager stores in its preferences, or -1 when none is stored.
     */
    private long downloadId() {
        return activity.getSharedPreferences("app_update", 0).getLong("downloadId", -1);
    }

    /**
     * Marks the download successful, writes the APK bytes into the external "updates" directory,
     * and registers the same archive info for both paths under verified-update, so whichever one
     * gets parsed reports this name and code.
     */
    private void finishDownload(String name, int code) throws Exception {
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        shadowOf(shadowOf(downloads).getRequest(downloadId())).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        write(new File(activity.getExternalFilesDir("updates"), "update-" + code + ".apk"));
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
                new File(activity.getFilesDir(), "verified-update/download.tmp").getAbsolutePath(), archive(name, code));
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
                new File(activity.getFilesDir(), "verified-update/update.apk").getAbsolutePath(), archive(name, code));
    }

    /** The page asks to install, and the user confirms the dialog. */
    private void confirmInstall() {
        bridge.requestUpdateInstall();
        // The bridge posts the dialog; idling shows it before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void updateCheckDownloadsVerifiesAndInstalls() throws Exception {
        // Installs the https handler so the manifest fetch is answered from BODIES.
        Served.streams();
        // The manifest announces code 46, one above the installed 45, so a download starts.
        Served.BODIES.put("https://www.player-app.example/downloads/app-release.json",
                release(46, "2.3.25").toString().getBytes(StandardCharsets.UTF_8));
        bridge.checkForUpdate();
        until(() -> String.valueOf(shadowOf(Pages.webView(activity)).getLastEvaluatedJavascript()).contains("TorbeNiaUpdateStatus("));
        String script = shadowOf(Pages.webView(activity)).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.TorbeNiaUpdateStatus&&window.TorbeNiaUpdateStatus({\"state\":\"downloading\""));
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(Uri.parse("https://www.player-app.example/downloads/app-android-2.3.25.apk"), shadowOf(shadowOf(downloads).getRequest(downloadId())).getUri());

        finishDownload("2.3.25", 46);
        // After the download finished, a second check reports ready instead of downloading again.
        bridge.checkForUpdate();
        until(() -> shadowOf(Pages.webView(activity)).getLastEvaluatedJavascript().contains("\"state\":\"ready\""));

        // Without permission to install unknown apps, confirming opens the settings screen instead
        // of the installer.
        confirmInstall();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // Once installs are allowed, confirming starts ACTION_VIEW on a content Uri of the app's
        // provider.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        confirmInstall();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("de.torbenia.app.updates", install.getData().getAuthority());

        // A verified file that no longer matches is not installed.
        new File(activity.getFilesDir(), "verified-update/update.apk").delete();
        // With the verified copy deleted, confirming only shows a toast and starts no installer.
        confirmInstall();
        until(() -> "Kein vollstaendig geprueftes Update vorhanden.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private AppUpdateManager manager(JSONObject manifest) {
        return new AppUpdateManager(activity, () -> manifest);
    }

    @Test
    public void invalidManifestsAreRejected() throws Exception {
        // Each pair breaks one field: a zero code, a two-part versionName, a url whose name
        // differs from versionName, a different sha256, zero bytes, and one byte over 30 MiB.
        String[][] broken = {{"versionCode", "0"}, {"versionName", "2.3"}, {"url", "https://www.player-app.example/downloads/app-android-9.9.9.apk"},
            {"sha256", "AB".repeat(32)}, {"bytes", "0"}, {"bytes", String.valueOf(30L * 1024 * 1024 + 1)}};
        for (String[] change : broken) {
            JSONObject manifest = release(46, "2.3.25").put(change[0], change[1]);
            try {
                manager(manifest).checkNow();
                fail(change[0]);
            } catch (IllegalArgumentException | org.json.JSONException expected) { }
            // Clearing the stored state keeps one rejected manifest from affecting the next case.
            activity.getSharedPreferences("app_update", 0).edit().clear().commit();
        }
        assertTrue(manager(release(45, "2.3.24")).checkNow().contains("\"state\":\"current\""));
        assertTrue(manager(release(46, "2.3.25")).checkNow().contains("\"state\":\"current\""));
    }

    @Test
    public void failedDownloadsAndVerificationWaitThirtyMinutes() throws Exception {
        AppUpdateManager updates = manager(release(46, "2.3.25"));
        // The manager starts a download request for code 46 and stores its id.
        assertTrue(updates.checkNow().contains("downloading"));
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // A failed download reports error; with downloadAt 29 minutes ago it still does, at 31
        // minutes a new download starts, so the wait is thirty minutes.
        shadowOf(shadowOf(downloads).getRequest(downloadId())).setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(updates.checkNow().contains("\"state\":\"error\""));
        SharedPreferences prefs = activity.getSharedPreferences("app_update", 0);
        prefs.edit().putLong("downloadAt", System.currentTimeMillis() - 29 * 60_000L).commit();
        assertTrue(updates.checkNow().contains("\"state\":\"error\""));
        prefs.edit().putLong("downloadAt", System.currentTimeMillis() - 31 * 60_000L).commit();
        assertTrue(updates.checkNow().contains("downloading"));

        // The finished archive reports 2.3.26 against the manifest's 2.3.25, so verification fails
        // and retryAfter is set about thirty minutes ahead.
        finishDownload("2.3.26", 46);
        assertTrue(updates.checkNow().contains("\"state\":\"error\""));
        assertTrue("inside the retry window", updates.checkNow().contains("\"state\":\"error\""));
        assertTrue(prefs.getLong("retryAfter", 0) > System.currentTimeMillis() + 29 * 60_000L);
    }

    @Test
    public void verificationChecksSizeHashPackageVersionAndSigners() throws Exception {
        // verify() does not need a manifest, so the supplier can return null.
        AppUpdateManager updates = manager(null);
        AppUpdateManager.Release release = new AppUpdateManager.Release(release(46, "2.3.25"));
        File file = write(new File(activity.getFilesDir(), "candidate.apk"));
        String path = file.getAbsolutePath();
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, archive("2.3.25", 46));
        updates.verify(file, release);
        // Each entry differs from the manifest in exactly one thing: versionCode 47, versionName
        // 2.3.26, another package name, or another signer.
        PackageInfo[] wrong = {archive("2.3.25", 47), archive("2.3.26", 46), archive("2.3.25", 46), archive("2.3.25", 46)};
        wrong[2].packageName = "de.other.app";
        wrong[3].signatures = new Signature[] {new Signature("0c0d")};
        for (PackageInfo info : wrong) {
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, info);
            assertVerifyFails(updates, file, release);
        }
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, archive("2.3.25", 46));
        // Appending one byte breaks the size even though the archive info matches.
        try (FileOutputStream output = new FileOutputStream(file, true)) {
            output.write(1);
        }
        assertVerifyFails(updates, file, release);
        // Right size and archive info, but a sha256 that differs from the file's hash.
        AppUpdateManager.Release other = new AppUpdateManager.Release(release(46, "2.3.25").put("sha256", "0".repeat(64)));
        assertVerifyFails(updates, write(file), other);
    }

    /**
     * Verification signals failure with a SecurityException; returning normally fails the test.
     */
    private static void assertVerifyFails(AppUpdateManager updates, File file, AppUpdateManager.Release release) throws Exception {
        try {
            updates.verify(file, release);
            fail();
        } catch (SecurityException expected) { }
    }

    @Test
    public void onlyOneCheckRunsAtATime() throws Exception {
        // started tells the test the first check is inside the supplier; release holds it there.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AppUpdateManager slow = new AppUpdateManager(activity, () -> {
            started.countDown();
            release.await();
            return release(45, "2.3.24");
        });
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> second = new AtomicReference<>();
        slow.check(first::set);
        started.await();
        // A check started while another is running never calls back, so second stays null while
        // first reports current.
        slow.check(second::set);
        release.countDown();
        until(() -> first.get() != null);
        assertTrue(first.get().contains("current"));
        assertNull(second.get());
    }
}
