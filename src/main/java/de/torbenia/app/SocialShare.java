/*
 * Shares a station link through the system chooser, optionally with a story image. send first
 * validates the link with validUrl and bounds the title and text, doing nothing if any check
 * fails. A supplied base64 PNG is decoded, checked, written to the cache and attached through a
 * FileProvider URI; any failure there leaves a plain-text share. The chooser is started on the UI
 * thread.
 */
package de.torbenia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class SocialShare {
    /**
     * Accepts only https links to the station host with no user info, the default port and the
     * exact path /index.html, at most 2048 characters long.
     */
    static boolean validUrl(String value) {
        if (value == null || value.length() > 2048) return false;
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme())
            && "www.station.example".equals(uri.getHost())
            && uri.getUserInfo() == null
            && uri.getPort() == -1
            && "/index.html".equals(uri.getPath());
    }

    static void send(Activity activity, String title, String text, String link, String pngBase64) {
        if (!validUrl(link) || title == null || text == null || title.length() > 1000 || text.length() > 4000) return;
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
        // The length cap bounds the decoded data to about 8.25 MB (11,000,000 × 3 / 4 bytes).
        if (pngBase64 != null && !pngBase64.isEmpty() && pngBase64.length() <= 11_000_000) {
            try {
                byte[] data = Base64.decode(pngBase64, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is decoded, so the size and type check reads no pixels; the
                // image must be a 1080 × 1920 PNG.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (options.outWidth != 1080 || options.outHeight != 1920 || !"image/png".equals(options.outMimeType)) {
                    throw new IllegalArgumentException("Invalid card");
                }
                File directory = new File(activity.getCacheDir(), "social-share");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cache unavailable");
                // A random file name keeps separate shares from overwriting each other's cards.
                File file = new File(directory, "story-" + UUID.randomUUID() + ".png");
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(data);
                }
                // The authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws and the text-only share is used.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
                // The read grant and the clip data let the receiving app open the content URI.
                intent.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri(title, uri));
            } catch (Exception ignored) {
                // Fall back to sharing the text and link only.
            }
        }
        activity.runOnUiThread(() -> {
            // A finishing or destroyed activity skips the chooser, and a failed launch is ignored.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            try { activity.startActivity(Intent.createChooser(intent, null)); }
            catch (RuntimeException ignored) { }
        });
    }
}
