/*
 * Turns artwork references into bitmaps. safeUrl resolves a reference against a fixed base and
 * accepts only HTTPS on the default port to four fixed hosts. load reads at most 4 MiB within five
 * seconds, and decode downsamples so the longer side ends near 512 pixels. Every failure yields an
 * empty string or null instead of an exception.
 */
package de.torbenia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Pure Java artwork validation, bounded loading and safe sub-sampling decode. */
final class NativeArtwork {
    static String safeUrl(String raw) {
        try {
            if (raw == null || raw.trim().isEmpty()) return "";
            URL url = new URL(new URL("https://www.player-app.example/"), raw.trim());
            String host = url.getHost();
            boolean allowed = "https".equals(url.getProtocol()) && url.getUserInfo() == null
                    && (url.getPort() == -1 || url.getPort() == 443)
                    && ("www.player-app.example".equals(host) || "player-app.example".equals(host)
                    || "stream.player-app.example".equals(host) || "cover-partner.example".equals(host));
            return allowed ? url.toExternalForm() : "";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * The first pass reads only dimensions; fewer than 12 bytes, or a side outside 1 to 16384,
     * returns null.
     */
    static Bitmap decode(byte[] data) {
        if (data == null || data.length < 12) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 16384 || bounds.outHeight > 16384) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side divided by it is at most 512: for 3000
        // pixels, 1, 2, 4, 8 gives 375.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 512) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    static Bitmap load(String raw) {
        String safe = safeUrl(raw);
        if (safe.isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(safe).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            // An unknown length (-1) passes here; the read loop still enforces the 4 MiB cap.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLength() > 4 * 1024 * 1024) return null;
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // Overall five-second deadline on top of the per-read timeout; thread interruption
                // also aborts with null.
                long deadline = System.nanoTime() + 5_000_000_000L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()
                            || System.nanoTime() > deadline
                            || output.size() + read > 4 * 1024 * 1024) return null;
                    output.write(buffer, 0, read);
                }
                return decode(output.toByteArray());
            }
        } catch (Exception ignored) { return null; }
        finally { if (connection != null) connection.disconnect(); }
    }
}
