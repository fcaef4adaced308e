/*
 * Launches MainActivity through Robolectric's full lifecycle and checks what a first start leaves
 * behind: the loaded page, the JavaScript bridge, the status-bar colour, the notification
 * permission request and the status request sent to RadioPlayerService. It then starts the service
 * with a play intent and reads its foreground notification, channel and published status through
 * Pages. Finally it recreates the activity to check that saved WebView history is restored instead
 * of reloaded. The service controller is destroyed at the end so its player does not outlive the
 * test.
 */
package de.torbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

/** Job 1, and the app's start here: MainActivity and RadioPlayerService as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsPlayerPageAndStartsPlayback() {
        // setup() runs create through resume and visible, so everything MainActivity does on
        // launch has happened before any assertion.
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launched.get();
        WebView webView = Pages.webView(activity);
        assertEquals(Pages.HOME_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue("a new web build clears the history", shadowOf(webView).wasClearHistoryCalled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("TorbeNiaAndroid"));
        assertEquals(Color.rgb(8, 19, 27), activity.getWindow().getStatusBarColor());
        // getLastRequestedPermission keeps only the most recent request, so the notification
        // permission must be part of that last request.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // The first service the activity starts is expected to be the status request, not a play
        // command.
        Intent status = shadowOf(activity).getNextStartedService();
        assertEquals(RadioPlayerService.ACTION_REQUEST_STATUS, status.getAction());
        assertEquals(RadioPlayerService.class.getName(), status.getComponent().getClassName());
        assertEquals("Dieser Link kann auf diesem Gerät nicht geöffnet werden.",
                activity.getString(R.string.link_open_failed));

        // startCommand(0, 1) passes flags 0 and start id 1, as for the first start of a new
        // service.
        ServiceController<RadioPlayerService> service = Robolectric.buildService(RadioPlayerService.class,
                new Intent(activity, RadioPlayerService.class).setAction(RadioPlayerService.ACTION_PLAY)).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification.getLargeIcon());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals("Radio Hybrid Wiedergabe",
                manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        // Read before recreate so the printed message is the one published by this play start.
        Intent published = Pages.lastStatus();
        assertTrue(Pages.statuses().contains("buffering: Radio Hybrid startet ..."));
        // The same web build restores the saved page instead of loading the home page again.
        shadowOf(webView).pushEntryToHistory(Pages.HOME_URL + "#rock");
        // Pushing an entry gives the shadow WebView a current URL to save; recreate passes that
        // state to the new instance, which must restore it without clearing history.
        launched.recreate();
        WebView restored = Pages.webView(launched.get());
        assertEquals(Pages.HOME_URL + "#rock", restored.getUrl());
        assertFalse(shadowOf(restored).wasClearHistoryCalled());
        System.out.println("MainActivity shows " + shadowOf(webView).getLastLoadedUrl()
                + "; RadioPlayerService: " + published.getStringExtra(RadioPlayerService.EXTRA_MESSAGE));
        service.destroy();
    }
}
