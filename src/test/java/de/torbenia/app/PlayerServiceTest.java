package de.torbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Jobs 10 to 15: RadioPlayerService started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    static final String ROCK = "https://stream.station-one.example/stream/rock";

    static Intent intent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), RadioPlayerService.class).setAction(action);
    }

    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    static ExoPlayer player(RadioPlayerService service) throws Exception {
        Field field = RadioPlayerService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (ExoPlayer) field.get(service);
    }

    static String state() {
        return Pages.lastStatus().getStringExtra(RadioPlayerService.EXTRA_STATE);
    }

    static String message() {
        return Pages.lastStatus().getStringExtra(RadioPlayerService.EXTRA_MESSAGE);
    }

    @Test
    public void focusLossMutesAndRegainReconnectsOnceWithFade() throws Exception {
        Served.streams();
        ServiceController<RadioPlayerService> controller = Robolectric.buildService(RadioPlayerService.class,
                intent(RadioPlayerService.ACTION_PLAY).putExtra("streamUrl", ROCK)).create().startCommand(0, 1);
        RadioPlayerService service = controller.get();
        ExoPlayer player = player(service);
        until(player::isPlaying);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(service.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        until(() -> "paused".equals(state()));
        assertEquals("Wiedergabe unterbrochen", message());
        assertEquals(0f, player.getVolume(), 0f);
        int before = Pages.statuses().size();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        until(player::isPlaying);
        String since = Pages.statuses().subList(before, Pages.statuses().size()).toString();
        assertTrue(since, since.contains("Verbinde mit dem aktuellen Live-Stream ..."));
        assertFalse(since, since.contains("unterbrochen") || since.contains("verbindet neu"));
        assertTrue(player.getVolume() < 0.5f);
        until(() -> player.getVolume() == 1f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        until(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("paused", state());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
