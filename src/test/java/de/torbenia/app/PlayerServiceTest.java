/*
 * Starts RadioPlayerService through Robolectric controllers with the intents MainActivity or the
 * system would send, and observes it through its STATUS_CHANGED broadcasts, its notification, its
 * saved preferences and, by reflection, its player and media session fields. Tests that wait for
 * real playback call Served.streams() first so stream URLs return data. start reuses one
 * controller per test and raises the start id on every call, while service creates extra
 * instances; all of them are destroyed after each test. until polls by sleeping real time and
 * advancing the main looper, because conditions can depend on work outside posted main-thread
 * tasks.
 */
package de.torbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaRouter;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 9 to 15: RadioPlayerService started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Both are accepted stream URLs; the first test shows that rejected URLs leave the service on
     * the previously accepted one.
     */
    static final String ROCK = "https://stream.station-one.example/stream/rock";
    static final String DEFAULT = "https://stream.station-one.example/torbenia.mp3";
    /**
     * Every controller created in a test, including those made directly by service, so destroy can
     * release all of them.
     */
    private final List<ServiceController<RadioPlayerService>> services = new ArrayList<>();
    private ServiceController<RadioPlayerService> controller;
    private int startId;

    static Intent intent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), RadioPlayerService.class).setAction(action);
    }

    static Intent play(String url) {
        return intent(RadioPlayerService.ACTION_PLAY).putExtra(RadioPlayerService.EXTRA_STREAM_URL, url);
    }

    /** A new service instance, released after the test so that its player stops with it. */
    private ServiceController<RadioPlayerService> service(Intent intent) {
        ServiceController<RadioPlayerService> created = Robolectric.buildService(RadioPlayerService.class, intent).create();
        services.add(created);
        return created;
    }

    private RadioPlayerService start(Intent intent) {
        // The first call creates the controller with that intent; later calls reuse it with a new
        // intent and start id, as repeated startService calls reach one running service.
        if (controller == null) controller = service(intent);
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    @After
    public void destroy() {
        for (ServiceController<RadioPlayerService> created : services) created.destroy();
    }

    static void until(BooleanSupplier condition) {
        // Up to 2000 rounds of 5 ms real sleep plus 20 ms of looper time: about 10 s of wall clock
        // and 40 s of simulated main-thread time.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The failure message lists every status so far, which makes a timeout readable.
        assertTrue(Pages.statuses().toString(), condition.getAsBoolean());
    }

    static ExoPlayer player(RadioPlayerService service) {
        // Reads the private field named player; renaming that field in the service breaks these
        // tests.
        return ReflectionHelpers.getField(service, "player");
    }

    static String state() {
        return Pages.lastStatus().getStringExtra(RadioPlayerService.EXTRA_STATE);
    }

    static String message() {
        return Pages.lastStatus().getStringExtra(RadioPlayerService.EXTRA_MESSAGE);
    }

    static String streamUrl() {
        return Pages.lastStatus().getStringExtra(RadioPlayerService.EXTRA_STREAM_URL);
    }

    static Notification notification() {
        // The notification is looked up by the id the service is expected to post it under.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1201);
    }

    static String actions(Notification notification) {
        StringBuilder titles = new StringBuilder();
        // Titles are joined with single spaces, giving for example "Pause Stop".
        for (Notification.Action action : notification.actions) titles.append(action.title).append(' ');
        return titles.toString().trim();
    }

    static SharedPreferences prefs() {
        // The file name and the keys stream_url, should_play and bluetooth_route must match what
        // the service writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("radio_hybrid_playback", Context.MODE_PRIVATE);
    }

    @Test
    public void playUrlFromPagePlaysSanitisedStreamInForeground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.TorbeNiaBridge bridge = (MainActivity.TorbeNiaBridge) shadowOf(Pages.webView(activity)).getJavascriptInterface("TorbeNiaAndroid");
        // A 64-character lowercase hex value, long enough to pass the vt rule; the service keeps
        // vt and drops other query parameters.
        String signature = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        bridge.playUrl(ROCK + "?x=1&vt=" + signature);
        shadowOf(Looper.getMainLooper()).idle();
        // The first started service is the launch status request; it is discarded so the next one
        // is the play intent from playUrl.
        shadowOf(activity).getNextStartedService();
        RadioPlayerService service = start(shadowOf(activity).getNextStartedService());
        // Expected sanitised URL: x=1 removed, vt kept as the only parameter.
        String rock = ROCK + "?vt=" + signature;
        assertEquals(rock, player(service).getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player(service).getPlayWhenReady());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Radio Hybrid rock", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause Stop", actions(foreground));
        // Playing persists the URL and should_play, which a sticky restart reads to resume.
        assertEquals(rock, prefs().getString("stream_url", ""));
        assertTrue(prefs().getBoolean("should_play", false));
        assertTrue(Pages.statuses().contains("buffering: Radio Hybrid startet ..."));
        assertEquals(rock, streamUrl());

        start(play(DEFAULT));
        assertEquals(DEFAULT, streamUrl());
        // A stream on another host and a vt value that fails the rule are both rejected, so
        // streamUrl and the player stay on DEFAULT from the previous call.
        start(play("https://stream.elsewhere.example/stream/rock"));
        start(play(ROCK + "?vt=ABC"));
        assertEquals(DEFAULT, streamUrl());
        assertEquals(DEFAULT, player(service).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void pauseStopToggleStatusFromIntentsNotificationAndSession() throws Exception {
        Served.streams();
        RadioPlayerService service = start(play(ROCK));
        until(player(service)::isPlaying);
        // actions[0] is Pause while playing; sending its PendingIntent records a service start,
        // which is then delivered through start.
        notification().actions[0].actionIntent.send();
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("paused", state());
        assertEquals("Play Stop", actions(notification()));
        // Pausing keeps the service in the foreground but clears should_play, so a restart would
        // not resume.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertFalse(prefs().getBoolean("should_play", true));

        MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        // The session's internal callback stub is called directly to imitate a play command from a
        // controller, with a caller name and two zero integers.
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        ReflectionHelpers.callInstanceMethod(callbacks, "onPlay", ClassParameter.from(String.class, "test"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        until(player(service)::isPlaying);
        assertEquals(ROCK, streamUrl());

        // Toggling with a URL other than the playing one switches to it; toggling again with the
        // same URL while playing stops playback and the service.
        start(intent(RadioPlayerService.ACTION_TOGGLE).putExtra(RadioPlayerService.EXTRA_STREAM_URL, DEFAULT));
        assertEquals(DEFAULT, streamUrl());
        until(player(service)::isPlaying);
        start(intent(RadioPlayerService.ACTION_TOGGLE).putExtra(RadioPlayerService.EXTRA_STREAM_URL, DEFAULT));
        assertEquals("stopped", state());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A status request to a new, idle service reports idle and the service stops itself at
        // once.
        ServiceController<RadioPlayerService> idle = service(intent(RadioPlayerService.ACTION_REQUEST_STATUS)).startCommand(0, 1);
        assertEquals("idle", state());
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());

        RadioPlayerService playing = service(play(ROCK)).startCommand(0, 1).get();
        // Removing the task while playing reports stopped and stops the service.
        playing.onTaskRemoved(null);
        assertEquals("stopped", state());
        assertTrue(shadowOf(playing).isStoppedBySelf());
    }

    @Test
    public void failuresReconnectWithBackoffAndOnNewNetwork() {
        Served.streams();
        String broken = "https://stream.station-one.example/stream/metal";
        // An empty body makes this stream fail, which starts the error and reconnect path.
        Served.BODIES.put(broken, new byte[0]);
        start(play(broken));
        until(() -> Pages.statuses().contains("buffering: Streamfehler, neuer Verbindungsversuch ..."));
        String waiting = "buffering: Keine Netzwerkverbindung, warte auf Verbindung ...";
        // Backoff: 2 s, doubling to 60 s. Each step is checked just before and just after it is due.
        int[] delays = {2_000, 4_000, 8_000, 16_000, 32_000, 60_000, 60_000};
        for (int i = 0; i < delays.length; i++) {
            // 400 ms before each due time the count of waiting statuses must still be i and 400 ms
            // later i + 1, so each delay is pinned within 400 ms on both sides.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delays[i] - 400));
            assertEquals(i, Collections.frequency(Pages.statuses(), waiting));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(i + 1, Collections.frequency(Pages.statuses(), waiting));
        }

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Giving the active network the internet capability and calling onAvailable on every
        // registered callback imitates the network coming back.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        // 1.5 s of looper time lets the reconnect triggered by the network callback run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String reconnecting = "buffering: Radio Hybrid verbindet neu ...";
        int reconnects = Collections.frequency(Pages.statuses(), reconnecting);
        assertTrue(reconnects > 0);
        // A manual reconnect intent must add exactly one more reconnect status.
        start(intent(RadioPlayerService.ACTION_RECONNECT));
        assertEquals(reconnects + 1, Collections.frequency(Pages.statuses(), reconnecting));
    }

    @Test
    public void stickyRestartResumesPersistedStreamUnlessBluetoothIsGone() {
        // commit writes synchronously, so the new service reads these values when it starts.
        prefs().edit().putBoolean("should_play", true).putString("stream_url", ROCK).putBoolean("bluetooth_route", false).commit();
        RadioPlayerService service = service(null).get();
        // A null intent is what Android delivers to a sticky service restarted after its process
        // died; the service resumes the saved stream and stays sticky.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(Pages.statuses().contains("buffering: Radio Hybrid startet ..."));
        assertEquals(ROCK, streamUrl());
        assertTrue(player(service).getPlayWhenReady());

        // With bluetooth_route saved as true and no Bluetooth output registered here, the restart
        // pauses instead, clears should_play, returns START_NOT_STICKY and stops itself.
        prefs().edit().putBoolean("should_play", true).putBoolean("bluetooth_route", true).commit();
        RadioPlayerService restarted = service(null).get();
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
        assertEquals("paused: Bluetooth-Audio nicht verbunden.", state() + ": " + message());
        assertFalse(prefs().getBoolean("should_play", true));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void nowPlayingShowsTitleArtistCoverAndPausesUnavailableSpokenChannel() throws Exception {
        Served.streams();
        // generatedAt is the current time in seconds so the snapshot counts as fresh; it must also
        // be committed and of the same channel.
        String playlist = "{\"rock\":{\"channel\":\"rock\",\"queueCommitted\":true,\"generatedAt\":" + System.currentTimeMillis() / 1000
                + ",\"nowPlaying\":{\"title\":\"Song\",\"artist\":\"Band\",\"coverPath\":\"/covers/song.png\"}}}";
        Served.BODIES.put("https://stream.station.example/hour-playlist.json", playlist.getBytes(StandardCharsets.UTF_8));
        // A 40 by 30 cover at the path named in nowPlaying; waiting for a large icon 40 wide
        // proves it was fetched and attached.
        Served.BODIES.put("https://www.player-app.example/covers/song.png", Served.png(40, 30));
        RadioPlayerService service = start(play(ROCK));
        until(() -> player(service).isPlaying() && notification().getLargeIcon().getBitmap().getWidth() == 40);
        // The notification text is artist, en dash, title.
        assertEquals("Band \u2013 Song", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Served.BODIES.put("https://stream.station.example/hour-playlist.json",
                playlist.replace("\"Song\"", "\"Song\",\"song_known\":false").getBytes(StandardCharsets.UTF_8));
        start(play(ROCK));
        until(() -> "Livestream l\u00e4uft".equals(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

        // A disabled spoken channel makes the service pause instead of playing.
        Served.BODIES.put("https://www.station.example/theme-status.php?channel=hoerbuch",
                "{\"channel\":\"hoerbuch\",\"enabled\":false}".getBytes(StandardCharsets.UTF_8));
        start(play("https://stream.station-one.example/stream/hoerbuch"));
        until(() -> "paused".equals(state()));
        assertEquals("Radio Hybrid H\u00f6rbuch", notification().extras.getString(Notification.EXTRA_TITLE));
        // Metadata sent by the page overrides the notification; channelLabel becomes its title.
        start(intent(RadioPlayerService.ACTION_UPDATE_METADATA).putExtra("title", "Kapitel 1")
                .putExtra("artist", "Autorin").putExtra("channelLabel", "Seite"));
        assertEquals("Seite", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bluetoothLossPausesItsReturnResumesAndNoisyPauses() {
        Served.streams();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // Sets the port role to sink (AudioPort.ROLE_SINK) so the built device counts as an
        // output.
        ReflectionHelpers.setField(ReflectionHelpers.getField(headset, "mPort"), "mRole", 2);
        ShadowMediaRouter router = shadowOf(RuntimeEnvironment.getApplication().getSystemService(MediaRouter.class));
        // Each connect and disconnect changes both the audio device list and the media router's
        // Bluetooth route.
        shadowOf(audio).addOutputDevice(headset, false);
        router.addBluetoothRoute();
        RadioPlayerService service = start(play(ROCK));
        until(player(service)::isPlaying);

        shadowOf(audio).removeOutputDevice(headset, false);
        router.removeBluetoothRoute();
        // Losing the Bluetooth output while playing pauses with this message, and its return
        // resumes playback without any intent.
        assertEquals("paused: Audioverbindung getrennt. Livestream pausiert.", state() + ": " + message());
        shadowOf(audio).addOutputDevice(headset, false);
        router.addBluetoothRoute();
        until(player(service)::isPlaying);

        // The becoming-noisy broadcast pauses and clears playWhenReady.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("paused", state());
        assertFalse(player(service).getPlayWhenReady());
    }

    @Test
    public void focusLossMutesAndRegainReconnectsOnceWithFade() throws Exception {
        Served.streams();
        RadioPlayerService service = start(play(ROCK));
        ExoPlayer player = player(service);
        until(player::isPlaying);
        // The listener of the last focus request is the one the service registered when playback
        // started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(service.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        // A transient loss mutes to volume 0 and reports paused with the interruption message.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        until(() -> "paused".equals(state()));
        assertEquals("Wiedergabe unterbrochen", message());
        assertEquals(0f, player.getVolume(), 0f);
        int before = Pages.statuses().size();
        // Regaining focus reconnects once to the live stream, without an interruption or reconnect
        // status, and the volume starts below half and fades up to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        until(player::isPlaying);
        String since = Pages.statuses().subList(before, Pages.statuses().size()).toString();
        assertTrue(since, since.contains("Verbinde mit dem aktuellen Live-Stream ..."));
        assertFalse(since, since.contains("unterbrochen") || since.contains("verbindet neu"));
        assertTrue(player.getVolume() < 0.5f);
        until(() -> player.getVolume() == 1f);

        // A permanent loss pauses, leaves the foreground and stops the service.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        until(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("paused", state());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
