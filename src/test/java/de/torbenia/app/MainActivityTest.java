/*
 * Drives MainActivity's WebView callbacks directly through the Robolectric shadow: page start and
 * finish, load errors, URL overrides, request interception, downloads, back handling, the
 * JavaScript bridge, status broadcasts and render-process loss. Each test starts from a freshly
 * set-up activity whose started-service and started-activity queues are cleared, so only intents
 * caused by the test itself are read. Service intents may be posted to the main looper, which
 * nextService idles before reading. The banner view is shared by the retry text and the
 * link-failure text, so bannerShows checks visibility and exact text together.
 */
package de.torbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/** Jobs 2 to 8: MainActivity, its WebViewClient, download listener, bridge and status receiver. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BANNER_TEXT = "Radio Hybrid konnte nicht geladen werden. Tippe hier, um es erneut zu versuchen.";
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;
    private WebViewClient client;

    @Before
    public void launch() {
        // As Android does from the manifest's enableOnBackInvokedCallback, which Robolectric's parser drops.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = Pages.webView(activity);
        page = shadowOf(webView);
        client = page.getWebViewClient();
        // Launch already starts the status request; clearing it keeps nextService and
        // getNextStartedActivity from returning launch intents.
        shadowOf(activity).clearStartedServices();
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * A minimal request stub: only the URL and the main-frame flag vary between calls; method is
     * GET and hasGesture is always true.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Visibility alone is not enough, because the same view shows different messages.
     */
    private boolean bannerShows(String text) {
        return Pages.banner(activity).getVisibility() == View.VISIBLE
                && text.equals(Pages.banner(activity).getText().toString());
    }

    private Intent nextService() {
        // Idling first runs posted work, so a service start posted to the main looper rather than
        // called directly is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void pageReadyInjectsBridgeAndThemeElseShowsRetryBanner() throws Exception {
        client.onPageStarted(webView, Pages.HOME_URL, null);
        client.onPageFinished(webView, Pages.HOME_URL);
        String theme = page.getLastEvaluatedJavascript();
        assertTrue(theme.contains("rh-retro-theme") && theme.contains(".retro-radio__face"));
        assertTrue(theme.contains(RetroRadioTheme.readAsset(activity, "retro/retro-app.js")));
        assertTrue(theme.contains("retro-radio__face {"));
        // The callback receives the page's answer to the injected ready check; "true" hides the
        // banner, while "false" below shows it.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.GONE, Pages.banner(activity).getVisibility());

        client.onPageStarted(webView, Pages.HOME_URL, null);
        client.onPageFinished(webView, Pages.HOME_URL);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(bannerShows(BANNER_TEXT));
        // Tapping the banner must reload exactly once, counted against the value before the click.
        int reloads = page.getReloadInvocations();
        Pages.banner(activity).performClick();
        assertEquals(reloads + 1, page.getReloadInvocations());

        // Another page gets the native audio bridge but not the theme, and a main-frame error the banner.
        client.onPageStarted(webView, "https://www.station-one.example/impressum.html", null);
        client.onPageFinished(webView, "https://www.station-one.example/impressum.html");
        assertTrue(page.getLastEvaluatedJavascript().contains("window.TorbeNiaNative="));
        assertTrue(bannerShows(BANNER_TEXT));
        client.onPageStarted(webView, Pages.HOME_URL, null);
        // After onPageStarted the banner is hidden; an error for a subresource (mainFrame false)
        // keeps it hidden, while the same error for the main frame shows it.
        client.onReceivedError(webView, request(Pages.HOME_URL, false), null);
        assertFalse(bannerShows(BANNER_TEXT));
        client.onReceivedError(webView, request(Pages.HOME_URL, true), null);
        assertTrue(bannerShows(BANNER_TEXT));
    }

    @Test
    public void linksGoToPlayerWebViewOrAnotherApp() throws Exception {
        String stream = "https://stream.station-one.example/stream/pop";
        // A stream URL is consumed (true) and turned into a PLAY service intent carrying the URL,
        // instead of loading in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(stream, true)));
        Intent play = nextService();
        assertEquals(RadioPlayerService.ACTION_PLAY, play.getAction());
        assertEquals(stream, play.getStringExtra(RadioPlayerService.EXTRA_STREAM_URL));
        // The player page with a different query returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://station-one.example/android-player.html?x=1", true)));

        String other = "https://www.station-one.example/impressum.html";
        // Other pages of the site are handed to another app through ACTION_VIEW with the URL as
        // data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(other, true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(other, view.getDataString());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the mailto link takes the failure path that shows the link-failure text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:radio@station-one.example"));
        assertTrue(bannerShows(activity.getString(R.string.link_open_failed)));

        WebResourceResponse empty = client.shouldInterceptRequest(webView, request("https://stream.station-one.example/torbenia.mp3", false));
        // read() returning -1 at once proves the intercepted response has an empty body; the
        // stream is sent to the service as a play intent instead.
        assertEquals(-1, empty.getData().read());
        assertEquals("https://stream.station-one.example/torbenia.mp3",
                nextService().getStringExtra(RadioPlayerService.EXTRA_STREAM_URL));
    }

    @Test
    public void downloadsOpenOnlyTheSitesApkExternally() {
        String apk = "https://www.station-one.example/downloads/radio-hybrid-android-2.3.25.apk";
        // Arguments are URL, user agent, content disposition, MIME type and content length; only
        // the app's APK URL is opened externally.
        page.getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 1);
        assertEquals(apk, shadowOf(activity).getNextStartedActivity().getDataString());
        // A non-app download starts no activity and shows the link-failure text instead.
        page.getDownloadListener().onDownloadStart("https://www.station-one.example/file.zip", "", "", "application/zip", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(bannerShows(activity.getString(R.string.link_open_failed)));
    }

    @Test
    public void backUsesHistoryThenMovesTaskToBackThenFinishes() {
        OnBackInvokedCallback back = activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
        // The three branches in order: WebView history first, then moving the task back while the
        // activity is task root, otherwise finishing.
        page.setCanGoBack(true);
        back.onBackInvoked();
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        shadowOf(activity).setIsTaskRoot(true);
        back.onBackInvoked();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Moving the task back must not also finish the activity.
        assertFalse(activity.isFinishing());
        shadowOf(activity).setIsTaskRoot(false);
        back.onBackInvoked();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeControlsReachThePlayerService() {
        // Fetched by the name the page uses and cast so the bridge methods can be called directly.
        MainActivity.TorbeNiaBridge bridge = (MainActivity.TorbeNiaBridge) page.getJavascriptInterface("TorbeNiaAndroid");
        String rock = "https://stream.station-one.example/stream/rock";
        bridge.play();
        bridge.pause();
        bridge.stop();
        bridge.playUrl(rock);
        bridge.toggle();
        bridge.toggleUrl(rock);
        bridge.reconnect();
        bridge.status();
        bridge.updateMetadata("Song", "Band", "Rock");
        // Expected service actions for the nine calls above, in order: pause sends STOP like stop,
        // playUrl sends PLAY, and toggleUrl sends TOGGLE with the URL.
        String[] actions = {"PLAY", "STOP", "STOP", "PLAY", "TOGGLE", "TOGGLE", "RECONNECT", "REQUEST_STATUS", "UPDATE_METADATA"};
        for (String action : actions) {
            Intent intent = nextService();
            assertEquals("de.torbenia.app.action." + action, intent.getAction());
            assertEquals(RadioPlayerService.class.getName(), intent.getComponent().getClassName());
            // Only intents carrying a stream URL are checked against it, which covers playUrl and
            // toggleUrl.
            if (intent.hasExtra(RadioPlayerService.EXTRA_STREAM_URL)) assertEquals(rock, intent.getStringExtra(RadioPlayerService.EXTRA_STREAM_URL));
            if (action.equals("UPDATE_METADATA")) assertEquals("Band", intent.getStringExtra(RadioPlayerService.EXTRA_ARTIST));
        }
        // After nine intents the queue must be empty, so no bridge call sent a second intent.
        assertNull(nextService());
    }

    @Test
    public void statusBroadcastReachesThePageAndKeepsStartupBanner() {
        // The main-frame error shows the banner first, so the test can check that a status
        // broadcast does not hide it.
        client.onReceivedError(webView, request(Pages.HOME_URL, true), null);
        // setPackage limits the broadcast to the app's own receivers; the quoted word and the
        // slashes in the URL exercise escaping.
        activity.sendBroadcast(new Intent(RadioPlayerService.ACTION_STATUS_CHANGED).setPackage(activity.getPackageName())
                .putExtra("state", "playing").putExtra("playing", true).putExtra("message", "Er sagt \"hallo\"")
                .putExtra("streamUrl", "https://stream.station-one.example/torbenia.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        // Expected script: the extras as JSON with quotes escaped as \" and slashes as \/, guarded
        // so the page function is only called if it exists.
        assertEquals("window.TorbeNiaNativeStatus&&window.TorbeNiaNativeStatus({\"state\":\"playing\",\"playing\":true,"
                + "\"message\":\"Er sagt \\\"hallo\\\"\",\"streamUrl\":\"https:\\/\\/stream.station-one.example\\/torbenia.mp3\"});",
                page.getLastEvaluatedJavascript());
        assertTrue(bannerShows(BANNER_TEXT));
    }

    @Test
    public void renderProcessGoneDropsWebViewAndRecreates() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        WebView gone = Pages.webView(first);
        // Returning true reports the crash as handled; the old WebView must be destroyed and
        // detached at once, before any new one exists.
        assertTrue(shadowOf(gone).getWebViewClient().onRenderProcessGone(gone, null));
        assertTrue(shadowOf(gone).wasDestroyCalled());
        assertNull(gone.getParent());
        // Idling runs the posted recreation, after which the activity holds a different WebView.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Pages.webView(controller.get()));
        assertTrue(Pages.webView(controller.get()) != gone);
    }
}
