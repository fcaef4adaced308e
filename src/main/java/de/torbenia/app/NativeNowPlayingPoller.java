/*
 * Polls now-playing metadata for one stream channel every ten seconds on a background executor and
 * hands title, artist, availability and cover art to a listener through the main-thread handler.
 * start derives the channel from the stream URL. Each scheduled run then fetches JSON through the
 * injected Fetcher, filters and relabels it, and posts the results. By default the Fetcher is
 * download, which picks a status endpoint per channel and normalises the reply through spaceSong,
 * spokenSong or snapshotSong. A generation counter, bumped by stop and captured by each start,
 * lets callbacks posted by an earlier session discard themselves. close must come last because it
 * shuts the executor down.
 */
package de.torbenia.app;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class NativeNowPlayingPoller {
    /**
     * Returns the raw JSON text for a channel; the scheduled task parses it, and any exception it
     * throws just skips that cycle.
     */
    interface Fetcher { String fetch(String channel) throws Exception; }
    /**
     * Every callback is posted to the main handler and runs only while its session's generation is
     * still current.
     */
    interface Listener {
        void update(String title, String artist);
        default void availability(boolean enabled) {}
        default void artwork(String title, String artist, Bitmap cover) {}
    }

    private final Handler main;
    private final Fetcher fetcher;
    private final ScheduledExecutorService worker;
    /**
     * Incremented by each stop and read inside callbacks running on the main handler, so it is
     * volatile.
     */
    private volatile long generation;
    private ScheduledFuture<?> task;
    /**
     * Cover URL and bitmap from the previous cycle, used only inside the scheduled task, so an
     * unchanged cover is not loaded again.
     */
    private String cachedArtworkUrl = "";
    private Bitmap cachedArtwork;

    NativeNowPlayingPoller(Handler main) {
        this(main, NativeNowPlayingPoller::download, Executors.newSingleThreadScheduledExecutor());
    }

    NativeNowPlayingPoller(Handler main, Fetcher fetcher, ScheduledExecutorService worker) {
        this.main = main;
        this.fetcher = fetcher;
        this.worker = worker;
    }

    void start(String streamUrl, Listener listener) {
        // Stopping first cancels any running poll and bumps the generation, so the value captured
        // below belongs only to this session.
        stop();
        long currentGeneration = generation;
        // An unsupported channel throws here, after stop, so the old poll stays cancelled and
        // nothing new is scheduled.
        String channel = channelFor(streamUrl);
        // The first run is immediate; each later run starts 10 s after the previous one finishes.
        task = worker.scheduleWithFixedDelay(() -> {
            // Catching every exception keeps the fixed-delay schedule alive, because an exception
            // escaping the task would suppress all later runs.
            try {
                JSONObject data = new JSONObject(fetcher.fetch(channel));
                String title = data.optString("title", "").trim();
                String artist = data.optString("artist", "").trim();
                // An empty title or a reply for another channel skips the whole cycle, so the
                // listener keeps its previous values.
                if (title.isEmpty() || !channel.equals(data.optString("channel", channel))) return;
                // Unknown songs and file-like titles are replaced by a fixed placeholder title and
                // artist.
                if (!data.optBoolean("song_known", true) || isTechnicalTitle(title)) {
                    title = "Radio Hybrid";
                    artist = "Livestream";
                }
                artist = rankedArtist(channel, artist, data.optInt("rank", 0));
                final String nextTitle = title;
                final String nextArtist = artist;
                main.post(() -> { if (currentGeneration == generation) listener.update(nextTitle, nextArtist); });
                if (isSpokenChannel(channel)) {
                    // The space channel counts as available when enabled and canContinue are both
                    // true; the other spoken channels need state playing and enabled.
                    final boolean enabled = "space".equals(channel)
                        ? data.optBoolean("enabled") && data.optBoolean("canContinue")
                        : "playing".equals(data.optString("state")) && data.optBoolean("enabled");
                    main.post(() -> { if (currentGeneration == generation) listener.availability(enabled); });
                }
                // No cover path is used for unknown songs or the placeholder title; the resulting
                // empty URL then goes through the cache check and loader like any other.
                String cover = data.optBoolean("song_known", true) && !"Radio Hybrid".equals(title)
                    ? NativeArtwork.safeUrl(data.optString("coverPath", ""))
                    : "";
                // The cached bitmap is reused only when the URL is unchanged and the earlier load
                // produced a bitmap.
                Bitmap artwork = cover.equals(cachedArtworkUrl) && cachedArtwork != null
                    ? cachedArtwork
                    : NativeArtwork.load(cover);
                cachedArtworkUrl = cover;
                cachedArtwork = artwork;
                main.post(() -> {
                    if (currentGeneration == generation) listener.artwork(nextTitle, nextArtist, artwork);
                });
            } catch (Exception ignored) { }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Takes the path segment after the stream prefix, up to any query, so a stream URL ending in
     * /stream/rock?x=1 gives rock; URLs without that prefix fall back to main. The result must be
     * one of the listed channels, otherwise IllegalArgumentException is thrown.
     */
    static String channelFor(String streamUrl) {
        String prefix = "https://stream.station-one.example/stream/";
        String channel = streamUrl.startsWith(prefix)
            ? streamUrl.substring(prefix.length()).split("\\?", 2)[0]
            : "main";
        if (!channel.matches("main|space|hoerbuch|science-fiction|album-des-monats|zemivo-top100|top40|rock|pop|hiphop|metal|dance|techno|deutschpur|chill|cover")) {
            throw new IllegalArgumentException("Unsupported channel");
        }
        return channel;
    }

    /**
     * Appends the chart position for the two chart channels only: top40 with artist A and rank 7
     * gives A · Top 40 · Platz 7, and an empty artist drops the leading part. Ranks below 1 or
     * above the chart size (40 or 100) return the artist unchanged, as does every other channel,
     * whose max is 0.
     */
    static String rankedArtist(String channel, String artist, int rank) {
        int max = "top40".equals(channel) ? 40 : "zemivo-top100".equals(channel) ? 100 : 0;
        if (rank < 1 || rank > max) return artist;
        String label = max == 100 ? "ZEMIVO Top 100" : "Top 40";
        return (artist.isEmpty() ? "" : artist + " \u00b7 ") + label + " \u00b7 Platz " + rank;
    }

    void stop() {
        // Bumping the generation makes callbacks already queued on the main handler skip
        // themselves; cancel(true) also interrupts a run in progress.
        generation++;
        if (task != null) task.cancel(true);
        task = null;
    }

    void close() {
        stop();
        // After this the executor rejects new tasks, so start can no longer schedule a poll.
        worker.shutdownNow();
    }

    /**
     * Spoken channels read their status endpoint. Music channels read the shared hourly playlist
     * and pick their own snapshot, passing the current time in seconds for the freshness check.
     */
    private static String download(String channel) throws Exception {
        if ("space".equals(channel)) return spaceSong(downloadUrl("https://www.station.example/space-status.php")).toString();
        if (isSpokenChannel(channel)) return spokenSong(downloadUrl("https://www.station.example/theme-status.php?channel=" + channel), channel).toString();
        JSONObject data = snapshotSong(downloadUrl("https://stream.station.example/hour-playlist.json"), channel, System.currentTimeMillis() / 1000L);
        // Chart channels attach a rank only when the chart reply names the same title and artist,
        // ignoring case. If that request fails, the song is still returned without a rank, which
        // rankedArtist receives as 0.
        if ("top40".equals(channel) || "zemivo-top100".equals(channel)) {
            try {
                JSONObject thematic = new JSONObject(downloadUrl("https://www.station.example/now-playing.php?channel=" + channel));
                if (data.optString("title").equalsIgnoreCase(thematic.optString("title"))
                    && data.optString("artist").equalsIgnoreCase(thematic.optString("artist"))) {
                    data.put("rank", thematic.optInt("rank", 0));
                }
            } catch (Exception ignored) { }
        }
        return data.toString();
    }

    static JSONObject spaceSong(String body) throws Exception {
        JSONObject s = new JSONObject(body);
        // A reply for another channel is rejected. When broadcasting is off or cannot continue,
        // the title and artist become an off-air notice marked as a known song.
        if (!"space".equals(s.optString("channel"))) throw new IOException("Space channel mismatch");
        if (!s.optBoolean("enabled") || !s.optBoolean("canContinue")) {
            s.put("title", "Sendepause - Heute ab 21:00 Uhr");
            s.put("artist", "SPACE - Into the Universe");
            s.put("song_known", true);
        }
        // Guarantees a non-empty title so start does not skip the cycle.
        if (s.optString("title").isEmpty()) s.put("title", "SPACE - Into the Universe");
        return s;
    }

    static JSONObject audiobookSong(String body) throws Exception {
        return spokenSong(body, "hoerbuch");
    }

    static boolean isSpokenChannel(String channel) {
        return "space".equals(channel) || "hoerbuch".equals(channel) || "science-fiction".equals(channel);
    }

    static JSONObject spokenSong(String body, String channel) throws Exception {
        JSONObject s = new JSONObject(body);
        if (!isSpokenChannel(channel) || !channel.equals(s.optString("channel"))) throw new IOException("Spoken channel mismatch");
        // When not enabled or not in state playing, an off-air title is shown and coverPath is
        // cleared.
        if (!s.optBoolean("enabled") || !"playing".equals(s.optString("state"))) {
            s.put("title", "Sendepause");
            s.put("artist", "science-fiction".equals(channel) ? "Sample Station Science Fiction" : "Sample Station Hoerbuch");
            s.put("coverPath", "");
            s.put("song_known", true);
        } else {
            // Otherwise the speaker is appended: artist X with speaker Y gives X - Gelesen von Y
            // on the audiobook channel and X - Y on science-fiction; with no speaker the artist
            // stays as is.
            String artist = s.optString("artist", "");
            String speaker = s.optString("speaker", "");
            String separator = "science-fiction".equals(channel) ? " - " : " - Gelesen von ";
            s.put("artist", speaker.isEmpty() ? artist : artist + separator + speaker);
        }
        return s;
    }

    static boolean isTechnicalTitle(String title) {
        // Matches, case-insensitively and after trimming, identifiers such as trk- codes, 24 to 64
        // hex digits or a UUID, optionally with an audio file extension, for example trk-a1_b.mp3.
        return title.trim().matches("(?i)(?:trk-[a-z0-9_-]+|[a-f0-9]{24,64}|[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})(?:\\.(?:mp3|wav|flac|m4a|ogg))?");
    }

    static JSONObject snapshotSong(String body, String channel, long now) throws Exception {
        // getJSONObject throws when the playlist has no entry for the channel.
        JSONObject snapshot = new JSONObject(body).getJSONObject(channel);
        // With now 1000, a generatedAt of 950 is 50 s old and rejected, while 1025 is 25 s ahead
        // and accepted; a missing generatedAt reads as 0 and so fails the age check.
        long generatedAt = snapshot.optLong("generatedAt", 0L);
        // Accept only committed snapshots at most 45 s old and at most 30 s ahead of the local clock.
        if (!channel.equals(snapshot.optString("channel")) || !snapshot.optBoolean("queueCommitted") || now - generatedAt > 45L || generatedAt - now > 30L) {
            throw new IOException("Invalid live snapshot");
        }
        JSONObject song = snapshot.getJSONObject("nowPlaying");
        // Stamping the channel lets the channel check in start pass for music channels.
        song.put("channel", channel);
        return song;
    }

    private static String downloadUrl(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check and becomes an
        // IOException.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Metadata unavailable");
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    // The check runs before each write, so the body never exceeds 2 MiB (2,097,152
                    // bytes).
                    if (body.size() + read > 2 * 1024 * 1024) throw new IOException("Metadata too large");
                    body.write(buffer, 0, read);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnect runs on both the success path and the failure path.
            connection.disconnect();
        }
    }
}
