/*
 * Checks a remote JSON release manifest for a higher version code and hands the APK to the system
 * DownloadManager. Once the download finishes, it copies the APK into private storage and checks
 * its size, SHA-256, package name, version and signing certificates against the installed app
 * before offering it for install. Progress lives in the "app_update" SharedPreferences (saved
 * manifest, download id, timestamps, verified hash), which checkNow reads and rewrites on each
 * call so it survives restarts. check and verifiedForInstall run on one shared daemon worker
 * thread, and a class-wide flag allows only one check at a time. Each check result is reported as
 * a small JSON status string whose state is current, downloading, ready or error.
 */
package de.torbenia.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Independent APK update service with signature, size and SHA-256 verification. */
public final class AppUpdateManager {
    /**
     * Used only when no ManifestSource was injected; redirects are not followed, so this exact
     * address must answer with 200.
     */
    private static final String MANIFEST_URL =
            "https://www.player-app.example/downloads/app-release.json";
    /**
     * Minimum gap between manifest fetches (15 minutes), measured against the stored checkedAt
     * time.
     */
    private static final long CHECK_INTERVAL = 15L * 60L * 1000L;
    /**
     * 30 minutes: how long a failed verification blocks new attempts via retryAfter, and how long
     * a failed or vanished download is reported as error after it was enqueued.
     */
    private static final long RETRY_INTERVAL = 30L * 60L * 1000L;
    /**
     * A single thread keeps checks and install verifications from overlapping; the daemon flag
     * keeps it from holding the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "PlayerAppUpdate");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by the class lock and shared by all instances; a check called while it is set
     * returns at once without ever invoking its callback.
     */
    private static boolean checking;

    /**
     * Receives the JSON built by status, called on the worker thread.
     */
    public interface Callback { void complete(String statusJson); }
    public interface FileCallback { void complete(File file); }
    /**
     * When supplied, readManifest returns this source's result instead of making a network
     * request.
     */
    interface ManifestSource { JSONObject read() throws Exception; }

    private final Context context;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    private final ManifestSource manifestSource;

    public AppUpdateManager(Context context) {
        this(context, null);
    }

    /**
     * The application context is kept so the manager does not hold on to an activity.
     */
    AppUpdateManager(Context context, ManifestSource manifestSource) {
        this.context = context.getApplicationContext();
        this.manifestSource = manifestSource;
        prefs = this.context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
        downloads = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns 0 when the package lookup fails; checkNow treats 0 as nothing to update.
     */
    public static int installedCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            return 0;
        }
    }

    /**
     * Claims the flag under the lock before queuing work, so two quick calls cannot both start a
     * check.
     */
    public void check(Callback callback) {
        synchronized (AppUpdateManager.class) {
            if (checking) return;
            checking = true;
        }
        WORKER.execute(() -> {
            String status;
            try { status = checkNow(); }
            catch (Exception error) {
                Release saved = savedRelease();
                status = status(saved, saved != null && saved.code > installedCode(context)
                        ? "error" : "current");
            } finally { synchronized (AppUpdateManager.class) { checking = false; } }
            callback.complete(status);
        });
    }

    /**
     * Steps run in order: discard leftovers of an already installed release, honour retryAfter,
     * follow a tracked download, rate-limit, fetch the manifest, enqueue. Example: installed 45,
     * saved code 45 with download id 7, so download 7 is removed, release and id are cleared, and
     * the call continues to the interval check.
     */
    String checkNow() throws Exception {
        int installed = installedCode(context);
        if (installed <= 0) return status(null, "current");
        Release saved = savedRelease();
        long id = prefs.getLong("downloadId", -1L);
        if (saved != null && saved.code <= installed && id >= 0) {
            downloads.remove(id);
            prefs.edit().remove("downloadId").remove("release").apply();
            saved = null;
            id = -1L;
        }
        long now = System.currentTimeMillis();
        // Inside the retryAfter window after a failed verification, nothing is queried or fetched.
        if (saved != null && saved.code > installed && now < prefs.getLong("retryAfter", 0L)) {
            return status(saved, "error");
        }
        if (id >= 0 && saved != null) {
            // The copy was already verified for this exact hash, so it reports ready without
            // asking DownloadManager.
            if (verifiedFile().isFile()
                    && prefs.getString("verifiedSha", "").equals(saved.sha)) {
                return status(saved, "ready");
            }
            try (Cursor cursor =
                    downloads.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor != null && cursor.moveToFirst()) {
                    int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    // Any copy or verification failure removes the download and sets retryAfter;
                    // after that window the id is gone, so a later call fetches the manifest and
                    // downloads again.
                    if (state == DownloadManager.STATUS_SUCCESSFUL) {
                        try {
                            prepareVerifiedFile(saved);
                            return status(saved, "ready");
                        } catch (Exception ignored) {
                            downloads.remove(id);
                            prefs.edit().remove("downloadId")
                                    .putLong("retryAfter", now + RETRY_INTERVAL).apply();
                            return status(saved, "error");
                        }
                    }
                    // Pending, running or paused downloads count as downloading; a failed one or a
                    // missing row falls through.
                    if (state != DownloadManager.STATUS_FAILED)
                        return status(saved, "downloading");
                }
            }
            // A failed or missing download stays error for 30 minutes after enqueueing; afterwards
            // it is removed and checkedAt is reset to 0 so the manifest is fetched right below.
            if (now - prefs.getLong("downloadAt", 0L) < RETRY_INTERVAL) {
                return status(saved, "error");
            }
            downloads.remove(id);
            prefs.edit().remove("downloadId").putLong("checkedAt", 0L).apply();
        }
        if (now - prefs.getLong("checkedAt", 0L) < CHECK_INTERVAL) {
            return status(null, "current");
        }
        // Stored before fetching, so a failing fetch also waits the full interval.
        prefs.edit().putLong("checkedAt", now).apply();

        JSONObject json = readManifest();
        Release release = new Release(json);
        // The Release constructor throws on an invalid manifest, which check turns into error or
        // current.
        if (release.code <= installed) return status(null, "current");

        File directory = context.getExternalFilesDir("updates");
        if (directory == null) throw new IllegalStateException("No download storage");
        // The name comes from the version code, e.g. code 46 gives update-46.apk, the same name
        // prepareVerifiedFile reads back.
        File destination = new File(directory, "update-" + release.code + ".apk");
        if (destination.exists() && !destination.delete()) {
            throw new IllegalStateException("Old update unavailable");
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url))
                .setTitle("Player App " + release.name)
                .setDescription("Update wird geladen. Installation erst nach deiner Zustimmung.")
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(context, "updates", destination.getName());
        long downloadId = downloads.enqueue(request);
        // commit is synchronous so a failed write is seen; the new download is then cancelled so
        // none runs untracked. Clearing retryAfter and verifiedSha starts the new release with
        // fresh state.
        if (!prefs.edit()
                .putString("release", json.toString())
                .putLong("downloadId", downloadId)
                .putLong("downloadAt", now)
                .remove("retryAfter")
                .remove("verifiedSha")
                .commit()) {
            downloads.remove(downloadId);
            throw new IllegalStateException("Could not persist download");
        }
        return status(release, "downloading");
    }

    /**
     * Fields come straight from the manifest JSON; the constructor rejects anything outside the
     * accepted shape.
     */
    public static final class Release {
        final int code;
        final String name;
        final String url;
        final String sha;
        final long bytes;

        Release(JSONObject json) throws Exception {
            code = json.getInt("versionCode");
            name = json.getString("versionName");
            url = json.getString("url");
            sha = json.getString("sha256");
            bytes = json.getLong("bytes");
            // Accepts only a positive code, a name of three dot-separated numbers, a url built
            // exactly from that name (name 2.3.25 needs a url ending in app-android-2.3.25.apk), a
            // lowercase 64-digit hex digest, and a size from 1 byte to 30 MiB (31457280).
            if (code <= 0 || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || !url.equals("https://www.player-app.example/downloads/app-android-"
                    + name + ".apk")
                    || !sha.matches("[a-f0-9]{64}")
                    || bytes <= 0 || bytes > 30L * 1024L * 1024L) {
                throw new IllegalArgumentException("Invalid release manifest");
            }
        }
    }

    /**
     * 15-second connect and read timeouts; any non-200 answer, redirects included, throws.
     */
    private JSONObject readManifest() throws Exception {
        if (manifestSource != null) return manifestSource.read();
        HttpURLConnection connection =
                (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Manifest unavailable");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so a body of exactly 16384 bytes is accepted and one
                    // byte more fails.
                    if (output.size() + read > 16384) {
                        throw new IllegalStateException("Manifest too large");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Returns null when nothing is stored or the stored JSON fails Release validation.
     */
    private Release savedRelease() {
        try { return new Release(new JSONObject(prefs.getString("release", ""))); }
        catch (Exception error) { return null; }
    }

    /**
     * Lives in internal app storage, apart from the external directory DownloadManager writes to.
     */
    private File verifiedFile() {
        return new File(context.getFilesDir(), "verified-update/update.apk");
    }

    /**
     * Copies via a temp file and aborts once more than release.bytes bytes arrive, verifies the
     * copy, then replaces the verified file by rename. verifiedSha is written only after the
     * rename, so checkNow's ready shortcut implies a file that passed verify.
     */
    private void prepareVerifiedFile(Release release) throws Exception {
        File downloaded = new File(context.getExternalFilesDir("updates"),
                "update-" + release.code + ".apk");
        File verified = verifiedFile();
        if (!verified.getParentFile().isDirectory() && !verified.getParentFile().mkdirs()) {
            throw new IllegalStateException("No private storage");
        }
        File copy = new File(verified.getParentFile(), "download.tmp");
        try (FileInputStream input = new FileInputStream(downloaded);
                FileOutputStream output = new FileOutputStream(copy)) {
            byte[] buffer = new byte[32768]; long copied = 0; int read;
            while ((read = input.read(buffer)) != -1) {
                copied += read;
                if (copied > release.bytes) throw new IllegalStateException("Update too large");
                output.write(buffer, 0, read);
            }
        }
        // Verification runs on the private copy, not on the externally stored download.
        verify(copy, release);
        if (verified.exists() && !verified.delete()) {
            throw new IllegalStateException("Old verified update unavailable");
        }
        if (!copy.renameTo(verified)) throw new IllegalStateException("Cannot finalize update");
        prefs.edit().putString("verifiedSha", release.sha).apply();
    }

    /**
     * Streams in 32 KiB chunks and yields 64 lowercase hex characters, the same format Release
     * requires for sha.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte item : digest.digest()) {
            // The mask avoids sign extension: byte -1 formats as ff rather than a negative value.
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    /**
     * Throws SecurityException. The cheap checks run first: version still newer than installed,
     * exact byte length, hash. The archive's package name, version code, version name and signing
     * certificates must then match the installed app, certificates compared as ordered arrays.
     */
    void verify(File file, Release release) throws Exception {
        if (release.code <= installedCode(context) || file.length() != release.bytes
                || !sha256(file).equals(release.sha)) {
            throw new SecurityException("Update integrity failed");
        }
        PackageManager packages = context.getPackageManager();
        PackageInfo candidate = packages.getPackageArchiveInfo(
                file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = packages.getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (candidate == null
                || !context.getPackageName().equals(candidate.packageName)
                || candidate.versionCode != release.code
                || !release.name.equals(candidate.versionName)
                || candidate.signatures == null
                || installed.signatures == null || installed.signatures.length == 0
                || !Arrays.equals(installed.signatures, candidate.signatures)) {
            throw new SecurityException("Update identity failed");
        }
    }

    /**
     * Re-verifies the file on each call; the callback gets null when no release is saved or any
     * check throws.
     */
    public void verifiedForInstall(FileCallback callback) {
        WORKER.execute(() -> {
            File result = null;
            try {
                Release release = savedRelease();
                if (release != null) {
                    verify(verifiedFile(), release);
                    result = verifiedFile();
                }
            } catch (Exception ignored) {
            }
            callback.complete(result);
        });
    }

    /**
     * Always yields state, versionName, versionCode and url; a null release gives empty strings
     * and 0.
     */
    private String status(Release release, String state) {
        try {
            return new JSONObject()
                    .put("state", state)
                    .put("versionName", release == null ? "" : release.name)
                    .put("versionCode", release == null ? 0 : release.code)
                    .put("url", release != null ? release.url : "")
                    .toString();
        } catch (Exception error) {
            // Fallback used if building the JSON throws.
            return "{\"state\":\"current\"}";
        }
    }
}
