/*
 * Tests the rules that MainActivity, RadioPlayerService, BluetoothPlaybackPolicy,
 * NativeNowPlayingPoller and NativeArtwork apply, calling them directly with fixed inputs instead
 * of through running components. The private sanitizeStreamUrl is reached by reflection on a
 * created service. Tables pair each input with its expected result, where null means rejected, and
 * rejections elsewhere are expected as exceptions or empty strings. Only the poller test runs work
 * on a background executor, waiting with PlayerServiceTest.until.
 */
package de.torbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The rules the jobs rest on: links, stream URLs, Bluetooth policy, now-playing data and artwork. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void appDownloadsAreTheSitesVersionedApks() {
        assertTrue(MainActivity.isAppDownload(Uri.parse("https://station-one.example/downloads/radio-hybrid-android-2.3.24.apk")));
        // Scheme and host compare case-insensitively, with and without www, and the version needs
        // three numeric parts, 10.0.1 included.
        assertTrue(MainActivity.isAppDownload(Uri.parse("HTTPS://WWW.Station-One.example/downloads/radio-hybrid-android-10.0.1.apk")));
        // Rejected in order: plain http, another subdomain, a two-part version, a path outside
        // downloads, and a local file.
        for (String url : new String[] {"http://www.station-one.example/downloads/radio-hybrid-android-2.3.24.apk",
                "https://cdn.station-one.example/downloads/radio-hybrid-android-2.3.24.apk",
                "https://www.station-one.example/downloads/radio-hybrid-android-2.3.apk",
                "https://www.station-one.example/radio-hybrid-android-2.3.24.apk", "file:///sdcard/x.apk"}) {
            assertFalse(url, MainActivity.isAppDownload(Uri.parse(url)));
        }
    }

    @Test
    public void streamUrlsAreSanitised() {
        RadioPlayerService service = Robolectric.buildService(RadioPlayerService.class).create().get();
        // "ab" repeated 32 times gives a 64-character lowercase hex value.
        String vt = "?vt=" + "ab".repeat(32);
        String[][] cases = {
            {" https://stream.station-one.example/stream/space?x=1 ", "https://stream.station-one.example/stream/space"},
            {"https://stream.station-one.example/torbenia.mp3?a=b" + vt.replace('?', '&'), "https://stream.station-one.example/torbenia.mp3" + vt},
            {"https://stream.station-one.example/stream/jazz", null},
            {"https://stream.station-one.example/stream/rock/", null},
            {"https://stream.station-one.example/stream/rock#x", null},
            {"http://stream.station-one.example/stream/rock", null},
            {"https://stream.station-one.example/stream/rock?vt=AB" + "ab".repeat(31), null},
            {"   ", null},
            {"blob:https://www.station-one.example/1", null},
        };
        for (String[] item : cases) {
            assertEquals(item[0], item[1], ReflectionHelpers.callInstanceMethod(service, "sanitizeStreamUrl",
                    ClassParameter.from(String.class, item[0])));
        }
    }

    @Test
    public void bluetoothPolicyHandlesEachDisconnectOnceAndResumesOnce() {
        BluetoothPlaybackPolicy policy = new BluetoothPlaybackPolicy();
        // The second disconnect argument is whether playback was running, as the messages below
        // show; a handled disconnect returns true once, and a repeat of the same loss returns
        // false.
        policy.routeSelected(true);
        assertTrue(policy.disconnect(false, true));
        assertTrue(policy.isResumePending());
        assertFalse(policy.disconnect(true, true));
        policy.routeSelected(true);
        assertFalse("a pending resume keeps the disconnect handled", policy.disconnect(true, true));
        // consumeResume succeeds only with the current generation and a true flag, and only once.
        long generation = policy.generation();
        assertFalse(policy.consumeResume(generation, false));
        assertFalse(policy.consumeResume(generation - 1, true));
        assertTrue(policy.consumeResume(generation, true));
        assertFalse(policy.consumeResume(policy.generation(), true));
        assertTrue(policy.wasBluetoothSelected());

        // When not playing, a disconnect is handled but nothing becomes pending, and a repeat is
        // not handled again.
        assertTrue(policy.disconnect(true, false));
        assertFalse("not playing: nothing to resume", policy.isResumePending());
        assertFalse(policy.disconnect(true, false));
        // After newWiredOutput a disconnect is handled without a pending resume, because Bluetooth
        // was not selected.
        policy.newWiredOutput();
        assertTrue(policy.disconnect(false, true));
        assertFalse("Bluetooth was not selected", policy.isResumePending());
        assertFalse(policy.disconnect(false, false));

        policy.routeSelected(true);
        policy.disconnect(true, true);
        long before = policy.generation();
        // A manual action cancels the pending resume, and the generation read before it no longer
        // resumes.
        policy.manualAction();
        assertFalse(policy.isResumePending());
        assertFalse(policy.consumeResume(before, true));
    }

    @Test
    public void channelsRanksAndTechnicalTitles() {
        // Query strings are ignored; the default stream and other hosts map to main, and an
        // unknown channel path throws.
        assertEquals("rock", NativeNowPlayingPoller.channelFor("https://stream.station-one.example/stream/rock?vt=1"));
        assertEquals("main", NativeNowPlayingPoller.channelFor("https://stream.station-one.example/torbenia.mp3"));
        assertEquals("main", NativeNowPlayingPoller.channelFor("https://stream.elsewhere.example/stream/rock"));
        try {
            NativeNowPlayingPoller.channelFor("https://stream.station-one.example/stream/jazz");
            fail();
        } catch (IllegalArgumentException expected) { }
        // The rank is appended only for chart channels and in-range positions: 7 in top40 shows,
        // 41 and 0 do not, rock never; with an empty artist only label and rank remain.
        assertEquals("X \u00b7 Top 40 \u00b7 Platz 7", NativeNowPlayingPoller.rankedArtist("top40", "X", 7));
        assertEquals("ZEMIVO Top 100 \u00b7 Platz 100", NativeNowPlayingPoller.rankedArtist("zemivo-top100", "", 100));
        assertEquals("X", NativeNowPlayingPoller.rankedArtist("top40", "X", 41));
        assertEquals("X", NativeNowPlayingPoller.rankedArtist("top40", "X", 0));
        assertEquals("X", NativeNowPlayingPoller.rankedArtist("rock", "X", 3));
        // Technical titles: trk- names with or without an extension, 24 hex digits, and a UUID
        // with an audio extension; 23 hex digits, a .txt name and plain words are not.
        for (String title : new String[] {"trk-a_1", "TRK-9.mp3", "0123456789abcdef01234567", "01234567-89ab-cdef-0123-456789abcdef.FLAC"}) {
            assertTrue(title, NativeNowPlayingPoller.isTechnicalTitle(title));
        }
        for (String title : new String[] {"Song", "0123456789abcdef0123456", "trk-a.txt", "Track 5"}) {
            assertFalse(title, NativeNowPlayingPoller.isTechnicalTitle(title));
        }
    }

    @Test
    public void snapshotsMustBeCommittedFreshAndOfTheChannel() throws Exception {
        // Freshness window in seconds: 45 old or 30 ahead passes, 46 old or 31 ahead throws;
        // uncommitted, wrong-channel and missing generatedAt snapshots also throw.
        long now = 1_000_000L;
        assertEquals("rock", NativeNowPlayingPoller.snapshotSong(snapshot("rock", true, now - 45), "rock", now).getString("channel"));
        assertEquals("Song", NativeNowPlayingPoller.snapshotSong(snapshot("rock", true, now + 30), "rock", now).getString("title"));
        for (String body : new String[] {snapshot("rock", true, now - 46), snapshot("rock", true, now + 31),
                snapshot("rock", false, now), snapshot("pop", true, now), "{\"rock\":{\"channel\":\"rock\",\"queueCommitted\":true}}"}) {
            try {
                // The replace renames the pop snapshot's key to rock, so only its inner channel
                // field mismatches.
                NativeNowPlayingPoller.snapshotSong(body.replace("\"pop\":", "\"rock\":"), "rock", now);
                fail(body);
            } catch (Exception expected) { }
        }
    }

    private static String snapshot(String channel, boolean committed, long generatedAt) {
        return "{\"" + channel + "\":{\"channel\":\"" + channel + "\",\"queueCommitted\":" + committed
                + ",\"generatedAt\":" + generatedAt + ",\"nowPlaying\":{\"title\":\"Song\"}}}";
    }

    @Test
    public void spokenChannelsShowSpeakersOrBreak() throws Exception {
        String playing = "{\"channel\":\"%s\",\"enabled\":true,\"state\":\"playing\",\"title\":\"T\",\"artist\":\"A\",\"speaker\":\"B\"}";
        // Audiobook artist becomes author, " - Gelesen von ", speaker; other spoken channels join
        // author and speaker with " - ".
        assertEquals("A - Gelesen von B", NativeNowPlayingPoller.audiobookSong(String.format(playing, "hoerbuch")).getString("artist"));
        assertEquals("A - B", NativeNowPlayingPoller.spokenSong(String.format(playing, "science-fiction"), "science-fiction").getString("artist"));
        // An idle state yields a break entry titled Sendepause with the cover cleared and
        // song_known true.
        JSONObject pause = NativeNowPlayingPoller.spokenSong("{\"channel\":\"hoerbuch\",\"enabled\":true,\"state\":\"idle\",\"coverPath\":\"/c.png\"}", "hoerbuch");
        assertEquals("Sendepause", pause.getString("title"));
        assertEquals("", pause.getString("coverPath"));
        assertTrue(pause.getBoolean("song_known"));
        // canContinue picks between the break title with its start time and the show title.
        JSONObject space = NativeNowPlayingPoller.spaceSong("{\"channel\":\"space\",\"enabled\":true,\"canContinue\":false}");
        assertEquals("Sendepause - Heute ab 21:00 Uhr", space.getString("title"));
        assertEquals("SPACE - Into the Universe", NativeNowPlayingPoller.spaceSong("{\"channel\":\"space\",\"enabled\":true,\"canContinue\":true}").getString("title"));
        // A snapshot for another channel, or a channel that is not spoken, throws.
        for (String[] wrong : new String[][] {{"{\"channel\":\"hoerbuch\"}", "science-fiction"}, {"{\"channel\":\"rock\"}", "rock"}}) {
            try {
                NativeNowPlayingPoller.spokenSong(wrong[0], wrong[1]);
                fail(wrong[1]);
            } catch (Exception expected) { }
        }
    }

    @Test
    public void pollerReplacesTechnicalTitlesAndReportsAvailability() {
        List<String> seen = new ArrayList<>();
        // The fetcher returns an idle spoken status for hoerbuch and a technical title for every
        // other channel; close shuts the poller down at the end.
        NativeNowPlayingPoller poller = new NativeNowPlayingPoller(new Handler(Looper.getMainLooper()),
                channel -> channel.equals("hoerbuch") ? "{\"channel\":\"hoerbuch\",\"title\":\"T\",\"enabled\":true,\"state\":\"idle\"}"
                        : "{\"title\":\"trk-123.mp3\",\"artist\":\"X\"}", Executors.newSingleThreadScheduledExecutor());
        NativeNowPlayingPoller.Listener listener = new NativeNowPlayingPoller.Listener() {
            public void update(String title, String artist) { seen.add(title + "/" + artist); }
            public void availability(boolean enabled) { seen.add("available=" + enabled); }
        };
        poller.start("https://stream.station-one.example/stream/rock", listener);
        PlayerServiceTest.until(() -> !seen.isEmpty());
        // The technical title is replaced by the station name and Livestream.
        assertEquals("Radio Hybrid/Livestream", seen.get(0));
        poller.start("https://stream.station-one.example/stream/hoerbuch", listener);
        // Switching to the hoerbuch stream eventually reports the channel as unavailable.
        PlayerServiceTest.until(() -> seen.contains("available=false"));
        poller.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void artworkUrlsAndDecodeAreBounded() {
        // A relative path is trimmed and resolved against the player host; a listed cover host
        // with explicit port 443 passes unchanged.
        assertEquals("https://www.player-app.example/covers/a.png", NativeArtwork.safeUrl(" /covers/a.png "));
        assertEquals("https://cover-partner.example:443/a.jpg", NativeArtwork.safeUrl("https://cover-partner.example:443/a.jpg"));
        // Rejected inputs, all returning "": http, an unknown host, a non-default port, user info,
        // empty and null.
        for (String url : new String[] {"http://www.player-app.example/a.png", "https://evil.example/a.png",
                "https://www.player-app.example:8443/a.png", "https://u:p@player-app.example/a.png", "", null}) {
            assertEquals(String.valueOf(url), "", NativeArtwork.safeUrl(url));
        }
        // Byte arrays that are not images decode to null.
        assertNull(NativeArtwork.decode(new byte[11]));
        assertNull(NativeArtwork.decode(new byte[64]));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3000 by 1000 image is scaled by 1/8 to 375 by 125, keeping its 3:1 ratio.
        Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap decoded = NativeArtwork.decode(png.toByteArray());
        assertEquals(375, decoded.getWidth());
        assertEquals(125, decoded.getHeight());
    }
}
