/*
 * Plays a live radio stream from a started foreground service that ties together an ExoPlayer, a
 * platform MediaSession and a media notification. Actions come in through onStartCommand intents,
 * session callbacks and notification buttons. Each play, pause and stop path sets the shared
 * shouldPlay flag, persists it with the stream URL in SharedPreferences and broadcasts a status
 * intent, so a sticky restart can resume and the app's UI can follow along. Player, network, audio
 * device and media route callbacks drive three behaviours: reconnects with exponential backoff, a
 * muted live reconnect with a volume fade after transient audio focus loss, and a pause when a
 * Bluetooth or noisy audio route drops. Delayed work and audio device callbacks all run on one
 * main-looper Handler.
 */
package de.torbenia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaRouter;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

public class RadioPlayerService extends Service {

    /**
     * Intent actions handled by onStartCommand, except ACTION_STATUS_CHANGED, which is the action
     * of the package-scoped broadcast that publishStatus sends.
     */
    public static final String ACTION_PLAY = "de.torbenia.app.action.PLAY";
    public static final String ACTION_PAUSE = "de.torbenia.app.action.PAUSE";
    public static final String ACTION_STOP = "de.torbenia.app.action.STOP";
    public static final String ACTION_TOGGLE = "de.torbenia.app.action.TOGGLE";
    public static final String ACTION_RECONNECT = "de.torbenia.app.action.RECONNECT";
    public static final String ACTION_REQUEST_STATUS = "de.torbenia.app.action.REQUEST_STATUS";
    public static final String ACTION_STATUS_CHANGED = "de.torbenia.app.action.STATUS_CHANGED";
    public static final String ACTION_UPDATE_METADATA = "de.torbenia.app.action.UPDATE_METADATA";

    /**
     * Extra keys; EXTRA_STREAM_URL is read from incoming play and toggle intents and is also
     * written into every status broadcast.
     */
    public static final String EXTRA_STREAM_URL = "streamUrl";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_CHANNEL_LABEL = "channelLabel";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_PLAYING = "playing";
    public static final String EXTRA_MESSAGE = "message";
    private static final String STREAM_HOST = "stream.station-one.example";

    /**
     * Used until another stream is played, and stored instead whenever a URL being persisted fails
     * sanitizeStreamUrl.
     */
    private static final String DEFAULT_STREAM_URL = "https://stream.station-one.example/torbenia.mp3";
    private static final String CHANNEL_ID = "radio_hybrid_playback";
    /**
     * Holds whether playback should be active, the last stream URL, and whether playback ran over
     * a Bluetooth route; onStartCommand reads these on a restart that arrives with a null intent.
     */
    private static final String PREFS_NAME = "radio_hybrid_playback";
    private static final String PREF_SHOULD_PLAY = "should_play";
    private static final String PREF_STREAM_URL = "stream_url";
    private static final String PREF_BLUETOOTH_ROUTE = "bluetooth_route";
    private static final int NOTIFICATION_ID = 1201;
    /**
     * Backoff bounds for scheduleReconnect: 2 s, doubled per attempt and capped at 60 s. The
     * network delay debounces bursts of onAvailable callbacks.
     */
    private static final int RECONNECT_BASE_DELAY_MS = 2_000;
    private static final int RECONNECT_MAX_DELAY_MS = 60_000;
    private static final int NETWORK_RECONNECT_DELAY_MS = 1_500;
    private static final String TAG = "TorbeNiaPlayer";

    /**
     * Main-looper handler that runs every runnable posted here and receives audio device
     * callbacks, so those paths all read and write the state fields on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Receives route, manual-action and disconnect events; its answers decide whether a route loss
     * pauses playback and whether playback resumes once a Bluetooth route is back.
     */
    private final BluetoothPlaybackPolicy bluetoothPolicy = new BluetoothPlaybackPolicy();
    private ExoPlayer player;
    private MediaSession mediaSession;
    private NativeNowPlayingPoller metadataPoller;
    private AudioManager audioManager;
    private MediaRouter mediaRouter;
    private ConnectivityManager connectivityManager;
    /**
     * Whether playback is wanted, as opposed to what the player is doing right now. play sets it,
     * every pause and stop path clears it, it is persisted, and it is checked before any
     * reconnect, fade or resume is started.
     */
    private boolean shouldPlay;
    /**
     * True between startForeground and stopForeground; updateNotification does nothing while it is
     * false.
     */
    private boolean foreground;
    private boolean networkCallbackRegistered;
    private boolean noisyReceiverRegistered;
    private boolean audioDeviceCallbackRegistered;
    /**
     * Set only inside resetPlayerForCurrentStream, so the IDLE or ENDED state caused by that
     * deliberate stop does not schedule a reconnect.
     */
    private boolean playerResetInProgress;
    /**
     * fadePending means the player was reconnected muted and should fade in once it actually
     * plays. liveResumePending means a transient focus loss muted playback and a reconnect waits
     * for focus to return.
     */
    private boolean fadePending;
    private boolean liveResumePending;
    /**
     * Backoff counter for scheduleReconnect; it is reset to zero whenever the player reaches
     * STATE_READY.
     */
    private int reconnectAttempts;
    private boolean reconnectScheduled;
    /**
     * Volume captured before a focus mute; cancelLiveResume restores it, and it is the fade's
     * target.
     */
    private float resumeVolume = 1f;
    /**
     * Non-null only while a fade is queued or running; startLiveFade uses it to refuse a second
     * fade at the same time.
     */
    private Runnable fadeRunnable;

    /**
     * The delayed automatic resume after a Bluetooth route returns, kept so cancelBluetoothResume
     * can remove it from the handler.
     */
    private Runnable bluetoothResumeRunnable;
    /**
     * Artwork for the current title; while it is null, the launcher icon held in fallbackArtwork
     * is shown in the session and the notification.
     */
    private Bitmap currentArtwork;
    private Bitmap fallbackArtwork;
    /**
     * One of idle, buffering, playing, paused, stopped or error. It is read by the notification
     * text, the session state, and the listener's choice between reporting paused and stopped.
     */
    private String currentState = "idle";
    private String currentMessage = "";
    /**
     * Now-playing values shown in the session and notification; play resets title, artist and
     * channel label when the stream changes.
     */
    private String currentStreamUrl = DEFAULT_STREAM_URL;
    private String currentTitle = "Radio Hybrid";
    private String currentArtist = "Livestream";
    private String currentChannelLabel = "Radio Hybrid Original";

    /**
     * Runs after the backoff delay. Clearing the flag first lets a failure during reconnectNow
     * schedule the next attempt.
     */
    private final Runnable reconnectRunnable = () -> {
        reconnectScheduled = false;
        reconnectNow();
    };

    /**
     * Runs after the network debounce. It reconnects only if playback is wanted, the player exists
     * and is neither playing, buffering nor ready, and a network with internet is active, so a
     * stream that is still working is not interrupted by a network change.
     */
    private final Runnable networkReconnectRunnable = () -> {
        int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        if (!shouldPlay || player == null || player.isPlaying()
                || playbackState == Player.STATE_BUFFERING
                || playbackState == Player.STATE_READY
                || !isNetworkAvailable()) {
            return;
        }
        Log.i(TAG, "Netzwerkwechsel: Reconnect wird ausgeloest");
        reconnectNow();
    };

    /**
     * Work from these callbacks is handed to the main-looper handler instead of being done in the
     * callback itself.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            Log.i(TAG, "Netzwerk verfuegbar: " + network);
            // Removing before posting means only the last onAvailable within 1.5 s leads to a
            // reconnect check, even when several networks appear together.
            if (shouldPlay) {
                handler.removeCallbacks(networkReconnectRunnable);
                handler.postDelayed(networkReconnectRunnable, NETWORK_RECONNECT_DELAY_MS);
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            Log.w(TAG, "Netzwerk verloren: " + network);
            // A lost network only changes the status shown; reconnects come from the player
            // listener and from onAvailable.
            handler.post(() -> {
                if (shouldPlay) {
                    publishStatus("buffering", true, "Netzwerkverbindung wird wiederhergestellt ...");
                }
            });
        }
    };

    /**
     * ACTION_AUDIO_BECOMING_NOISY, sent when output is about to switch to the built-in speaker,
     * goes through the same policy-gated pause as a lost Bluetooth route.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pauseForExternalAudioRouteChange("ACTION_AUDIO_BECOMING_NOISY");
            }
        }
    };

    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Each newly added wired, USB or USB-headset sink is reported to the policy before the
            // route is re-evaluated. The USB headset type exists only from API 26, hence the
            // version check.
            for (AudioDeviceInfo device : addedDevices) {
                if (device.isSink() && (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET))) {
                    bluetoothPolicy.newWiredOutput();
                }
            }
            refreshAudioRoute();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            // Only removals that include a Bluetooth sink matter. Playback pauses only if the
            // policy last saw Bluetooth selected, and any queued automatic resume is dropped
            // either way.
            if (containsBluetoothOutput(removedDevices)) {
                if (bluetoothPolicy.wasBluetoothSelected()) {
                    pauseForExternalAudioRouteChange("bluetooth_device_removed");
                }
                traceAudio("bluetooth_device_removed_callback");
                cancelBluetoothResume();
            }
        }
    };

    private final MediaRouter.SimpleCallback routeCallback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo route) {
            // Both route selection and route changes simply re-evaluate whether Bluetooth is the
            // live-audio route.
            refreshAudioRoute();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshAudioRoute();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through startService-style intents, so binding returns no
        // binder.
        return null;
    }

    @Override
    public void onCreate() {
        // The channel must exist before the first startForeground. The poller shares the main
        // handler, so its results arrive on the same thread as the rest of this class.
        super.onCreate();
        createNotificationChannel();
        metadataPoller = new NativeNowPlayingPoller(handler);
        fallbackArtwork = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Log.i(TAG, "Service erstellt");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_REQUEST_STATUS : intent.getAction();
        String streamUrl = sanitizeStreamUrl(intent == null ? null : intent.getStringExtra(EXTRA_STREAM_URL));
        Log.i(TAG, "onStartCommand action=" + action + ", startId=" + startId);

        // Sticky-restart path. ensurePlaybackInfrastructure must run first because it fetches
        // audioManager, and without it isBluetoothRouteSelected always returns false.
        if (intent == null && loadPersistedShouldPlay()) {
            ensurePlaybackInfrastructure();
            // Playback last ran over Bluetooth but that route is not back, so the stored flag is
            // cleared and the service stops rather than resuming on another output.
            if (prefs().getBoolean(PREF_BLUETOOTH_ROUTE, false) && !isBluetoothRouteSelected()) {
                currentStreamUrl = loadPersistedStreamUrl();
                persistPlaybackState(false, currentStreamUrl);
                publishStatus("paused", false, "Bluetooth-Audio nicht verbunden.");
                stopSelf();
                return START_NOT_STICKY;
            }
            Log.i(TAG, "Service wurde von Android neu gestartet, aktiver Stream wird wieder aufgenommen");
            play(loadPersistedStreamUrl());
            return START_STICKY;
        }

        if (ACTION_PLAY.equals(action)) {
            traceAudio("manual_play");
            play(streamUrl);
        } else if (ACTION_PAUSE.equals(action)) {
            pausePlayback();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_TOGGLE.equals(action)) {
            traceAudio("manual_toggle");
            // Toggle stops only when the player is really playing and the request names no stream
            // or the current one; a different valid URL switches streams through play.
            if (player != null && player.isPlaying() && (streamUrl == null || streamUrl.equals(currentStreamUrl))) {
                stopPlayback();
            } else {
                play(streamUrl);
            }
        } else if (ACTION_RECONNECT.equals(action)) {
            reconnectNow();
        } else if (ACTION_UPDATE_METADATA.equals(action)) {
            // Metadata intents are applied only while the service is in the foreground with a
            // session. Otherwise this start is stopped at once, so a metadata intent alone does
            // not keep the service running.
            if (!foreground || mediaSession == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            // While playback is wanted, the intent's metadata is ignored and the service stays
            // sticky.
            if (shouldPlay) {
                return START_STICKY;
            }
            updateMetadata(
                    intent == null ? null : intent.getStringExtra(EXTRA_TITLE),
                    intent == null ? null : intent.getStringExtra(EXTRA_ARTIST),
                    intent == null ? null : intent.getStringExtra(EXTRA_CHANNEL_LABEL)
            );
        } else {
            // Any other or unknown action just re-broadcasts the current status, and a service
            // that is neither foreground nor meant to play stops this start again.
            publishStatus(currentState, player != null && player.isPlaying(), currentMessage);
            if (!foreground && !shouldPlay) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
        }
        // Sticky while playback is wanted or the notification is up, so the system may recreate
        // the service with a null intent.
        return shouldPlay || foreground ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app task ends playback fully and clears the persisted flag, so no sticky
        // restart resumes it.
        Log.i(TAG, "App-Task geschlossen: Wiedergabe wird beendet");
        stopPlayback();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // cancelLiveResume runs while the player still exists, so a muted volume is restored
        // before release. Receivers and callbacks are unregistered before the session and player
        // are released.
        if (metadataPoller != null) metadataPoller.close();
        cancelLiveResume();
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(networkReconnectRunnable);
        reconnectScheduled = false;
        cancelBluetoothResume();
        unregisterAudioDeviceCallback();
        unregisterNoisyReceiver();
        unregisterNetworkCallback();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        Log.i(TAG, "Service zerstoert");
        super.onDestroy();
    }

    private void createPlayer() {
        // Buffer settings: at least 15 s and at most 60 s buffered, playback starting after 1 s of
        // audio or 3 s after a rebuffer. Time thresholds take priority over byte size.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 60_000, 1_000, 3_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();

        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        // Passing true lets ExoPlayer manage audio focus; that is the source of the
        // suppression-reason and AUDIO_FOCUS_LOSS callbacks handled below.
        player.setAudioAttributes(audioAttributes, true);
        // Keeps wake and Wi-Fi locks while playing, so streaming continues with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setMediaItem(MediaItem.fromUri(currentStreamUrl));
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                Log.d(TAG, "Player state=" + state + ", shouldPlay=" + shouldPlay);
                if (state == Player.STATE_BUFFERING) {
                    // Buffering is reported only while playback is wanted, so the rebuffer after a
                    // stop or pause does not show as connecting.
                    if (shouldPlay) publishStatus("buffering", shouldPlay, "Radio Hybrid puffert ...");
                } else if (state == Player.STATE_READY) {
                    // READY means the connection worked, so backoff starts again at 2 s and any
                    // pending reconnect is dropped.
                    reconnectAttempts = 0;
                    reconnectScheduled = false;
                    handler.removeCallbacks(reconnectRunnable);
                    if (player.isPlaying()) {
                        publishStatus("playing", true, "");
                    } else if (shouldPlay && player.getPlayWhenReady()) {
                        player.play();
                    } else {
                        // Keeps an earlier paused state instead of replacing it with stopped,
                        // along with its message.
                        publishStatus("paused".equals(currentState) ? "paused" : "stopped", false, currentMessage);
                    }
                } else if (state == Player.STATE_ENDED && shouldPlay && !playerResetInProgress) {
                    scheduleReconnect("Stream wurde beendet, verbinde erneut ...");
                } else if (state == Player.STATE_IDLE && shouldPlay && !playerResetInProgress) {
                    scheduleReconnect("Stream ist unterbrochen, verbinde erneut ...");
                }
                updateNotification();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // If focus has returned with a live resume pending, the reconnect is posted and
                // this stale playing event is not reported.
                if (isPlaying && resumeLiveAfterFocus()) return;
                // After a muted reconnect, the fade starts the first time playback really runs.
                if (isPlaying && fadePending) startLiveFade();
                Log.d(TAG, "isPlaying=" + isPlaying + ", shouldPlay=" + shouldPlay);
                if (isPlaying) {
                    reconnectScheduled = false;
                    handler.removeCallbacks(reconnectRunnable);
                    publishStatus("playing", true, "");
                } else if (!shouldPlay) {
                    publishStatus("paused".equals(currentState) ? "paused" : "stopped", false, currentMessage);
                } else if (!playerResetInProgress
                        && player.getPlaybackState() == Player.STATE_READY
                        && player.getPlayWhenReady()
                        && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                    scheduleReconnect("Wiedergabe wurde unerwartet unterbrochen ...");
                }
                updateNotification();
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
                // Transient focus loss and its end arrive as suppression-reason changes.
                handleFocusSuppression(playbackSuppressionReason);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // ExoPlayer clears playWhenReady with this reason on permanent focus loss. The
                // service then shuts down like stopPlayback, but reports paused, removes the
                // notification and persists false so no restart resumes.
                if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
                    cancelLiveResume();
                    bluetoothPolicy.manualAction();
                    cancelBluetoothResume();
                    shouldPlay = false;
                    persistPlaybackState(false, currentStreamUrl);
                    handler.removeCallbacks(reconnectRunnable);
                    handler.removeCallbacks(networkReconnectRunnable);
                    reconnectScheduled = false;
                    publishStatus("paused", false, "");
                    updateNotification();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_REMOVE);
                    } else {
                        stopForeground(true);
                    }
                    foreground = false;
                    stopSelf();
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.w(TAG, "Player error: " + error.getMessage(), error);
                // Errors while playback is wanted go into backoff. Otherwise an error is reported,
                // unless the user had paused.
                if (shouldPlay) {
                    scheduleReconnect("Streamfehler, neuer Verbindungsversuch ...");
                } else if (!"paused".equals(currentState)) {
                    publishStatus("error", false, "Streamfehler");
                }
            }
        });
        // The session is created only together with the player, since createPlayer runs only while
        // player is null.
        createMediaSession();
    }


    private void ensurePlaybackInfrastructure() {
        // Safe to call repeatedly: the player is built once, and each register method returns
        // early once it has succeeded.
        if (player == null) createPlayer();
        registerNetworkCallback();
        registerNoisyReceiver();
        registerAudioDeviceCallback();
    }

    private void createMediaSession() {
        mediaSession = new MediaSession(this, "TorbeNiaMediaSession");
        // Transport controls from the system, headsets and other session clients reach the same
        // play, pause and stop paths as the intents.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                traceAudio("media_session_play");
                play();
            }

            @Override
            public void onPause() {
                pausePlayback();
            }

            @Override
            public void onStop() {
                stopPlayback();
            }
        });
        updateMediaMetadata();
        mediaSession.setActive(true);
        updateMediaSessionState(false);
    }

    private void play() {
        play(null);
    }

    private void play(String requestedStreamUrl) {
        // Everything needed (player, session, callbacks) is created before any state changes.
        ensurePlaybackInfrastructure();
        // Captured before cancelLiveResume clears it; a pending live resume forces the player to
        // be reset below instead of continuing where it was muted.
        boolean hadPendingLiveResume = liveResumePending;
        cancelLiveResume();
        // A manual play is reported to the policy, any queued automatic resume is dropped, and the
        // current route is reported before playback starts.
        bluetoothPolicy.manualAction();
        cancelBluetoothResume();
        bluetoothPolicy.routeSelected(isBluetoothRouteSelected());
        boolean streamChanged = false;
        // A new stream resets title, artist and artwork, and builds the label from channelFor; for
        // example, a channel value of rock gives Radio Hybrid rock.
        if (requestedStreamUrl != null && !requestedStreamUrl.equals(currentStreamUrl)) {
            currentStreamUrl = requestedStreamUrl;
            currentTitle = "Radio Hybrid";
            currentArtist = "Livestream";
            currentArtwork = null;
            String channel = NativeNowPlayingPoller.channelFor(requestedStreamUrl);
            currentChannelLabel = "hoerbuch".equals(channel) ? "Radio Hybrid H\u00f6rbuch" :
                    "science-fiction".equals(channel) ? "Radio Hybrid Science Fiction" : "Radio Hybrid " + channel;
            updateMediaMetadata();
            streamChanged = true;
        }
        shouldPlay = true;
        reconnectScheduled = false;
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(networkReconnectRunnable);
        // The flag is persisted before the player starts, so a sticky restart during start-up
        // resumes the same stream.
        persistPlaybackState(true, currentStreamUrl);
        publishStatus("buffering", true, "Radio Hybrid startet ...");
        // Promotes to foreground before preparing, so the notification is shown while the stream
        // connects.
        ensureForeground();

        // A changed stream or a pending live resume reloads from scratch. IDLE, for example after
        // pausePlayback cleared the items, or a missing item sets the URL and prepares. Otherwise
        // the loaded item simply continues.
        if (streamChanged || hadPendingLiveResume) {
            resetPlayerForCurrentStream();
        } else if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.setMediaItem(MediaItem.fromUri(currentStreamUrl));
            player.prepare();
        } else if (player.getCurrentMediaItem() == null) {
            player.setMediaItem(MediaItem.fromUri(currentStreamUrl));
            player.prepare();
        }
        player.play();
        // The poller feeds now-playing text, availability and artwork for the current URL until a
        // pause or stop calls stop on it.
        metadataPoller.start(currentStreamUrl, new NativeNowPlayingPoller.Listener() {
            public void update(String title, String artist) {
                updateMetadata(title, artist, currentChannelLabel);
            }

            public void availability(boolean active) {
                // On channels that isSpokenChannel accepts, an inactive report pauses playback.
                if (!active && NativeNowPlayingPoller.isSpokenChannel(
                        NativeNowPlayingPoller.channelFor(currentStreamUrl))) {
                    pausePlayback();
                }
            }

            public void artwork(String metadataTitle, String metadataArtist, Bitmap bitmap) {
                // Artwork is kept only if its metadata, cleaned the same way, still matches the
                // current title and artist, so artwork for a track that has already changed is
                // dropped.
                if (currentTitle.equals(safeMetadataText(metadataTitle, "Radio Hybrid"))
                        && currentArtist.equals(safeMetadataText(metadataArtist, "Livestream"))) {
                    currentArtwork = bitmap;
                    updateMediaMetadata();
                    updateNotification();
                }
            }
        });
        updateNotification();
    }

    private void pausePlayback() {
        // Unlike stopPlayback, this keeps the service and notification in the foreground.
        if (metadataPoller != null) metadataPoller.stop();
        bluetoothPolicy.manualAction();
        cancelBluetoothResume();
        shouldPlay = false;
        // Set before the player stops, so listener callbacks fired by the stop keep reporting
        // paused rather than stopped.
        currentState = "paused";
        cancelLiveResume();
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(networkReconnectRunnable);
        reconnectScheduled = false;
        persistPlaybackState(false, currentStreamUrl);
        if (player != null) {
            // stop and clearMediaItems drop the buffered stream, so the next play goes through the
            // IDLE branch and reloads the live URL.
            player.pause();
            player.stop();
            player.clearMediaItems();
        }
        publishStatus("paused", false, "");
        updateNotification();
    }

    private void stopPlayback() {
        stopPlayback("");
    }

    private void stopPlayback(String message) {
        // Ends playback and the service entirely: state persisted as inactive, all reconnects and
        // resumes cancelled, notification removed.
        if (metadataPoller != null) metadataPoller.stop();
        traceAudio("manual_pause_or_stop");
        bluetoothPolicy.manualAction();
        cancelBluetoothResume();
        shouldPlay = false;
        persistPlaybackState(false, currentStreamUrl);
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(networkReconnectRunnable);
        reconnectScheduled = false;
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        cancelLiveResume();
        publishStatus("stopped", false, message);
        updateNotification();
        // STOP_FOREGROUND_REMOVE exists from API 24; older releases use the boolean overload with
        // the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        foreground = false;
        stopSelf();
    }

    private void pauseForExternalAudioRouteChange(String reason) {
        // The policy decides from shouldPlay and isPlaying whether this route loss pauses; when it
        // declines, the event is only traced and nothing changes.
        long receivedAt = SystemClock.elapsedRealtime();
        boolean previousBluetooth = bluetoothPolicy.wasBluetoothSelected();
        if (!bluetoothPolicy.disconnect(shouldPlay, player != null && player.isPlaying())) {
            traceAudio("disconnect_ignored reason=" + reason);
            return;
        }
        shouldPlay = false;
        // State and message are set before the player stops, so listener callbacks report paused
        // with this message.
        currentState = "paused";
        currentMessage = "Audioverbindung getrennt. Livestream pausiert.";
        if (player != null) {
            player.pause();
            traceAudio("pause_requested reason=" + reason + " receivedAtMs=" + receivedAt + " previousBluetooth=" + previousBluetooth);
            player.stop();
            player.clearMediaItems();
        }
        cancelLiveResume();
        cancelBluetoothResume();
        persistPlaybackState(false, currentStreamUrl);
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(networkReconnectRunnable);
        reconnectScheduled = false;
        publishStatus("paused", false, currentMessage);
        updateNotification();
        Log.i(TAG, "Audio route lost: paused, resumePending=" + bluetoothPolicy.isResumePending());
    }

    private void cancelBluetoothResume() {
        // Removes the queued automatic Bluetooth resume, if any; after this no earlier route event
        // can trigger play.
        if (bluetoothResumeRunnable != null) handler.removeCallbacks(bluetoothResumeRunnable);
        bluetoothResumeRunnable = null;
    }

    private void refreshAudioRoute() {
        // Going from Bluetooth to no Bluetooth pauses through the policy. Going to Bluetooth while
        // the policy has a resume pending queues play after 750 ms. Each call cancels an earlier
        // queued resume first, so only the latest route event can resume.
        boolean selected = isBluetoothRouteSelected();
        boolean previous = bluetoothPolicy.wasBluetoothSelected();
        if (!selected && previous) pauseForExternalAudioRouteChange("bluetooth_route_lost");
        bluetoothPolicy.routeSelected(selected);
        traceAudio("route_changed previousBluetooth=" + previous + " selectedBluetooth=" + selected);
        // Re-persisting while playing keeps the stored Bluetooth-route flag in line with the
        // current route.
        if (shouldPlay) persistPlaybackState(true, currentStreamUrl);
        cancelBluetoothResume();
        if (selected && bluetoothPolicy.isResumePending()) {
            // The generation is captured now and handed back with a fresh route check when the
            // runnable fires; play runs only if consumeResume accepts both.
            long generation = bluetoothPolicy.generation();
            bluetoothResumeRunnable = () -> {
                bluetoothResumeRunnable = null;
                if (bluetoothPolicy.consumeResume(generation, isBluetoothRouteSelected())) {
                    traceAudio("automatic_resume");
                    Log.i(TAG, "Bluetooth route restored: resume once");
                    play();
                } else {
                    traceAudio("automatic_resume_suppressed");
                }
            };
            traceAudio("reconnect_route_ready_delay_750ms");
            handler.postDelayed(bluetoothResumeRunnable, 750);
        }
    }

    private void traceAudio(String event) {
        // Tracing is skipped unless the app is built debuggable.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        Log.d("TorbeNiaBtTest", "elapsedMs=" + SystemClock.elapsedRealtime()
                + " event=" + event
                + " bluetooth=" + bluetoothPolicy.wasBluetoothSelected()
                + " resumePending=" + bluetoothPolicy.isResumePending()
                + " shouldPlay=" + shouldPlay
                + " state=" + currentState
                + " isPlaying=" + (player != null && player.isPlaying()));
    }

    private boolean isBluetoothRouteSelected() {
        // Bluetooth counts as selected only if a Bluetooth sink is present and, from API 24, the
        // live-audio MediaRouter route reports a Bluetooth device type. Older releases fall back
        // to isBluetoothA2dpOn.
        if (audioManager == null || !containsBluetoothOutput(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mediaRouter != null) {
            MediaRouter.RouteInfo selected = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
            return selected != null && selected.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH;
        }
        return audioManager.isBluetoothA2dpOn();
    }

    private void reconnectNow() {
        // Starts a reconnect at once, after clearing pending ones. It does nothing when playback
        // is not wanted or while focus holds playback back, and it falls back to backoff when no
        // network with internet is active.
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(networkReconnectRunnable);
        reconnectScheduled = false;
        if (!shouldPlay || player == null) {
            traceAudio("network_reconnect_suppressed");
            return;
        }
        if (player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            traceAudio("network_reconnect_suppressed_audio_focus");
            return;
        }
        if (!isNetworkAvailable()) {
            scheduleReconnect("Keine Netzwerkverbindung, warte auf Verbindung ...");
            return;
        }
        publishStatus("buffering", true, "Radio Hybrid verbindet neu ...");
        ensureForeground();
        Log.i(TAG, "Reconnect jetzt: " + currentStreamUrl);
        // Reconnecting always reloads the URL from scratch; play() after it starts playback once
        // prepared.
        resetPlayerForCurrentStream();
        player.play();
        updateNotification();
    }


    private void handleFocusSuppression(int reason) {
        // Transient focus loss while playing mutes the player and marks a live resume as pending.
        // When the suppression ends, resumeLiveAfterFocus posts the reconnect.
        if (reason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS
                && shouldPlay && player != null) {
            // The volume is captured only at the first loss in a sequence; during a pending resume
            // or a fade the player is at 0 or partway up, which must not become the restore
            // target.
            if (!liveResumePending && !fadePending) {
                resumeVolume = player.getVolume();
            }
            if (fadeRunnable != null) handler.removeCallbacks(fadeRunnable);
            fadeRunnable = null;
            fadePending = false;
            liveResumePending = true;
            player.setVolume(0f);
            // No reconnect may run while focus is lost; the live resume replaces it.
            handler.removeCallbacks(reconnectRunnable);
            handler.removeCallbacks(networkReconnectRunnable);
            reconnectScheduled = false;
            publishStatus("paused", false, "Wiedergabe unterbrochen");
            updateNotification();
        } else if (reason == Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            resumeLiveAfterFocus();
        }
    }

    /**
     * Returns true only when a live resume was pending and focus is fully back. The reconnect is
     * posted: this runs inside ExoPlayer's listener callbacks, whose own events arrive only after
     * they return, so a reset made here would be taken as a dropped stream.
     */
    private boolean resumeLiveAfterFocus() {
        if (!liveResumeReady()) {
            return false;
        }
        // Removing before posting means repeated calls within one round of callbacks queue only
        // one reconnect.
        handler.removeCallbacks(liveResumeRunnable);
        handler.post(liveResumeRunnable);
        return true;
    }

    /**
     * Reconnects muted and leaves fadePending set, so the fade starts once playback actually runs.
     * Until then liveResumePending stays set, so a stale isPlaying=true starts no fade.
     */
    private final Runnable liveResumeRunnable = () -> {
        // Checked again because focus may be lost once more between the post and this run.
        if (!liveResumeReady()) {
            return;
        }
        liveResumePending = false;
        fadePending = true;
        player.setVolume(0f);
        publishStatus("buffering", true, "Verbinde mit dem aktuellen Live-Stream ...");
        resetPlayerForCurrentStream();
        player.play();
        updateNotification();
    };

    /**
     * True only while a focus-muted resume waits, playback is still wanted, a player exists, and
     * nothing holds playback back.
     */
    private boolean liveResumeReady() {
        return liveResumePending && shouldPlay && player != null
                && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    private void startLiveFade() {
        // Ramps volume from 0 to resumeVolume over 1.5 s in 50 ms steps; for example, after 750 ms
        // progress is 0.5 and the volume is half of resumeVolume.
        if (fadeRunnable != null) return;
        long started = SystemClock.elapsedRealtime();
        fadeRunnable = new Runnable() {
            public void run() {
                // A cleared fade flag, a stop, a missing player or a new focus loss ends the ramp
                // without finishing; cancelLiveResume then restores the volume.
                if (!fadePending || !shouldPlay || player == null || liveResumePending) return;
                float progress = Math.min(1f, (SystemClock.elapsedRealtime() - started) / 1500f);
                player.setVolume(resumeVolume * progress);
                if (progress < 1f) handler.postDelayed(this, 50);
                else {
                    fadePending = false;
                    fadeRunnable = null;
                }
            }
        };
        handler.post(fadeRunnable);
    }

    private void cancelLiveResume() {
        if (fadeRunnable != null) handler.removeCallbacks(fadeRunnable);
        // The volume is restored only if a mute or fade was under way, so it is left alone
        // otherwise.
        if (player != null && (liveResumePending || fadePending)) player.setVolume(resumeVolume);
        fadeRunnable = null;
        liveResumePending = false;
        fadePending = false;
    }

    private void resetPlayerForCurrentStream() {
        // The flag covers the whole stop-and-prepare sequence, and finally clears it even if a
        // call throws. Callers start playback with play() afterwards.
        playerResetInProgress = true;
        try {
            player.stop();
            player.clearMediaItems();
            player.setMediaItem(MediaItem.fromUri(currentStreamUrl));
            player.prepare();
        } finally {
            playerResetInProgress = false;
        }
    }

    private void scheduleReconnect(String message) {
        // Nothing is scheduled unless playback is wanted.
        if (!shouldPlay) {
            return;
        }
        publishStatus("buffering", true, message);
        // While a reconnect is already waiting, further failures only update the status; the
        // attempt counter is not raised, so they do not lengthen the delay.
        if (reconnectScheduled) {
            updateNotification();
            return;
        }
        // Delay is 2000 × 2^(attempt−1) with the shift capped at 5: attempts 1–5 give 2, 4, 8, 16,
        // 32 s, and attempt 6 onward gives 64 s, limited to 60 s.
        int attempt = Math.max(1, ++reconnectAttempts);
        int multiplier = 1 << Math.min(attempt - 1, 5);
        int delay = Math.min(RECONNECT_MAX_DELAY_MS, RECONNECT_BASE_DELAY_MS * multiplier);
        Log.i(TAG, "Reconnect geplant in " + delay + "ms, Versuch " + attempt + ": " + message);
        reconnectScheduled = true;
        handler.postDelayed(reconnectRunnable, delay);
        updateNotification();
    }

    private void ensureForeground() {
        // Once in the foreground, later calls only refresh the notification.
        if (foreground) {
            updateNotification();
            return;
        }
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the media-playback service type is passed to startForeground.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foreground = true;
        Log.d(TAG, "Foreground Service aktiv");
    }

    private void updateNotification() {
        // Before ensureForeground or after stopForeground, no notification is posted, so a pause
        // or stop does not bring one back.
        if (!foreground) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // Building the notification also pushes the current playback state into the session
        // through updateMediaSessionState.
        boolean playing = player != null && player.isPlaying();
        Intent contentIntent = new Intent(this, MainActivity.class);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this,
                1,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setLargeIcon(currentArtwork == null ? fallbackArtwork : currentArtwork)
                .setContentTitle(currentChannelLabel)
                .setContentText(statusTextForNotification(playing))
                .setContentIntent(contentPendingIntent)
                .setOngoing(playing || shouldPlay)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (mediaSession != null) {
            // The compact view shows actions 0 and 1, which are play/pause and stop.
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1));
        }

        // Pause is offered while playback is wanted even if audio is not yet playing. Play and
        // pause share request code 2 but differ by action, so they are separate PendingIntents.
        if (playing || shouldPlay) {
            builder.addAction(android.R.drawable.ic_media_pause, "Pause", servicePendingIntent(ACTION_PAUSE, 2));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, "Play", servicePendingIntent(ACTION_PLAY, 2));
        }

        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                servicePendingIntent(ACTION_STOP, 4));

        updateMediaSessionState(playing);
        return builder.build();
    }

    private String statusTextForNotification(boolean playing) {
        // For example, artist A and title T give A – T; the default title or an empty one gives
        // the generic playing text.
        if (playing) {
            if ("Radio Hybrid".equals(currentTitle) || currentTitle.isEmpty()) return "Livestream l\u00e4uft";
            return currentArtist.isEmpty() ? currentTitle : currentArtist + " \u2013 " + currentTitle;
        }
        if ("buffering".equals(currentState)) return "Verbindet mit dem Livestream";
        if ("paused".equals(currentState)) return "Livestream pausiert";
        return "Livestream gestoppt";
    }

    private PendingIntent servicePendingIntent(String action, int requestCode) {
        // Immutable service intents; FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the
        // same action and request code.
        Intent intent = new Intent(this, RadioPlayerService.class).setAction(action);
        return PendingIntent.getService(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void updateMediaSessionState(boolean playing) {
        // Maps currentState to a session state; idle, error and stopped all end up as
        // STATE_STOPPED. Play, pause and stop are advertised in every state.
        if (mediaSession == null) {
            return;
        }
        int state = PlaybackState.STATE_STOPPED;
        if (playing) {
            state = PlaybackState.STATE_PLAYING;
        } else if ("buffering".equals(currentState)) {
            state = PlaybackState.STATE_BUFFERING;
        } else if ("paused".equals(currentState)) {
            state = PlaybackState.STATE_PAUSED;
        } else if ("stopped".equals(currentState)) {
            state = PlaybackState.STATE_STOPPED;
        }
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(
                        state,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                        playing ? 1.0f : 0.0f
                )
                .build());
        traceAudio("media_session_state=" + state);
    }

    private void updateMetadata(String title, String artist, String channelLabel) {
        // Titles that isTechnicalTitle flags are replaced by the defaults for both title and
        // artist.
        if (title != null && NativeNowPlayingPoller.isTechnicalTitle(title)) {
            title = "Radio Hybrid";
            artist = "Livestream";
        }
        // Artwork is cleared whenever title, artist or label changes, so an old cover is not shown
        // for a new track; the poller's artwork callback can set it again.
        if (!currentTitle.equals(safeMetadataText(title, "Radio Hybrid"))
                || !currentArtist.equals(safeMetadataText(artist, "Livestream"))
                || !currentChannelLabel.equals(safeMetadataText(channelLabel, "Radio Hybrid"))) {
            currentArtwork = null;
        }
        currentTitle = safeMetadataText(title, "Radio Hybrid");
        currentArtist = safeMetadataText(artist, "Livestream");
        currentChannelLabel = safeMetadataText(channelLabel, "Radio Hybrid");
        updateMediaMetadata();
        updateNotification();
    }

    private String safeMetadataText(String value, String fallback) {
        // Null, blank or whitespace-only input gives the fallback. Runs of CR, LF and tab become
        // one space, and the result is cut to 120 characters; for example, "  Foo\n\tBar " becomes
        // "Foo Bar".
        if (value == null) return fallback;
        String output = value.trim().replaceAll("[\\r\\n\\t]+", " ");
        if (output.isEmpty()) return fallback;
        return output.length() > 120 ? output.substring(0, 120) : output;
    }

    private void updateMediaMetadata() {
        if (mediaSession == null) return;
        // Both album-art keys carry the same bitmap, falling back to the launcher icon.
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, currentArtist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, currentChannelLabel)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, currentArtwork == null ? fallbackArtwork : currentArtwork)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, currentArtwork == null ? fallbackArtwork : currentArtwork)
                .build());
    }

    private String sanitizeStreamUrl(String value) {
        // Returns null for anything not allowed, and null is read elsewhere as keep the current
        // stream.
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(value);
        // vt is read from the full URL before the query is cut off; an opaque URI yields no vt.
        String verifiedSignature = uri.isHierarchical() ? uri.getQueryParameter("vt") : null;
        int queryStart = value.indexOf('?');
        if (queryStart >= 0) {
            value = value.substring(0, queryStart);
        }
        // A vt that is present must be exactly 64 lowercase hex characters, otherwise the whole
        // URL is rejected.
        if (verifiedSignature != null && !verifiedSignature.matches("[a-f0-9]{64}")) {
            return null;
        }
        if (!value.startsWith("https://" + STREAM_HOST + "/")) {
            return null;
        }
        // Only the default URL or /stream/ followed by one of the listed names passes. Other query
        // parameters were already cut, so ".../stream/rock?vt=<64 hex>&x=1" comes back as
        // ".../stream/rock?vt=<64 hex>".
        if (!DEFAULT_STREAM_URL.equals(value)
                && !value.matches("https://stream\\.station-one\\.example/stream/(space|hoerbuch|science-fiction|album-des-monats|zemivo-top100|top40|rock|pop|hiphop|metal|dance|techno|deutschpur|chill|cover)")) {
            return null;
        }
        return value + (verifiedSignature == null ? "" : "?vt=" + verifiedSignature);
    }

    private void publishStatus(String state, boolean playing, String message) {
        // The current state and message are updated before broadcasting; setPackage limits
        // delivery to this app.
        currentState = state;
        currentMessage = message == null ? "" : message;
        Intent intent = new Intent(ACTION_STATUS_CHANGED)
                .setPackage(getPackageName())
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_PLAYING, playing)
                .putExtra(EXTRA_MESSAGE, currentMessage)
                .putExtra(EXTRA_STREAM_URL, currentStreamUrl);
        sendBroadcast(intent);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. Low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Steuerung fuer den Radio-Hybrid-Livestream");
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void registerNetworkCallback() {
        // The flag is set only after registration succeeds, so a failed attempt is retried on the
        // next play.
        if (networkCallbackRegistered) {
            return;
        }
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        try {
            // From API 24 the default network is followed; the INTERNET request is used only on
            // older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                connectivityManager.registerNetworkCallback(request, networkCallback);
            }
            networkCallbackRegistered = true;
            Log.i(TAG, "NetworkCallback registriert");
        } catch (RuntimeException exception) {
            Log.w(TAG, "NetworkCallback konnte nicht registriert werden", exception);
        }
    }

    private void unregisterNetworkCallback() {
        // Unregistering is skipped unless registration succeeded. An IllegalArgumentException from
        // a callback that is no longer registered is ignored.
        if (connectivityManager == null || !networkCallbackRegistered) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException ignored) {
            // Callback war bereits abgemeldet.
        }
        networkCallbackRegistered = false;
    }

    private boolean isNetworkAvailable() {
        // Without a ConnectivityManager the network is assumed to be available, so reconnects are
        // not blocked.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        Network activeNetwork = manager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void registerNoisyReceiver() {
        // Registered once per service life and removed in onDestroy.
        if (noisyReceiverRegistered) {
            return;
        }
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        noisyReceiverRegistered = true;
    }

    private void unregisterNoisyReceiver() {
        if (!noisyReceiverRegistered) {
            return;
        }
        try {
            unregisterReceiver(noisyReceiver);
        } catch (IllegalArgumentException ignored) {
            // Bereits abgemeldet.
        }
        noisyReceiverRegistered = false;
    }

    private void registerAudioDeviceCallback() {
        // Callbacks are delivered on the main handler. The flag stays false if no AudioManager is
        // available, so registration is retried later.
        if (audioDeviceCallbackRegistered) {
            return;
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, handler);
        mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mediaRouter != null) {
            mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, routeCallback);
        }
        // Seeds the policy with the route current at registration, so the first route event has a
        // previous value to compare with.
        bluetoothPolicy.routeSelected(isBluetoothRouteSelected());
        audioDeviceCallbackRegistered = true;
        Log.i(TAG, "AudioDeviceCallback registriert");
    }

    private void unregisterAudioDeviceCallback() {
        if (!audioDeviceCallbackRegistered || audioManager == null) {
            return;
        }
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        if (mediaRouter != null) mediaRouter.removeCallback(routeCallback);
        audioDeviceCallbackRegistered = false;
    }

    private boolean containsBluetoothOutput(AudioDeviceInfo[] devices) {
        // True if any entry is a Bluetooth sink; a null array gives false.
        if (devices == null) {
            return false;
        }
        for (AudioDeviceInfo device : devices) {
            if (isBluetoothOutputDevice(device)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBluetoothOutputDevice(AudioDeviceInfo device) {
        // A2DP and SCO count on every release, BLE headset and speaker from API 31, and BLE
        // broadcast from API 33.
        if (device == null || !device.isSink()) return false;
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return type == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && type == AudioDeviceInfo.TYPE_BLE_BROADCAST);
        }
        return false;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private void persistPlaybackState(boolean shouldPlay, String streamUrl) {
        // The Bluetooth flag is stored true only while playing over Bluetooth. A URL that fails
        // sanitizeStreamUrl is replaced by the default. apply writes asynchronously.
        prefs().edit()
                .putBoolean(PREF_SHOULD_PLAY, shouldPlay)
                .putBoolean(PREF_BLUETOOTH_ROUTE, shouldPlay && bluetoothPolicy.wasBluetoothSelected())
                .putString(PREF_STREAM_URL, sanitizeStreamUrl(streamUrl) == null
                        ? DEFAULT_STREAM_URL : streamUrl)
                .apply();
        Log.d(TAG, "Playback-State gespeichert: active=" + shouldPlay);
    }

    private boolean loadPersistedShouldPlay() {
        // False when nothing was stored yet.
        return prefs().getBoolean(PREF_SHOULD_PLAY, false);
    }

    private String loadPersistedStreamUrl() {
        // The stored URL is checked again; if it fails, this returns null and play keeps the
        // current stream.
        return sanitizeStreamUrl(prefs().getString(PREF_STREAM_URL, DEFAULT_STREAM_URL));
    }
}
