/*
 * Hosts the station's web player in a full-screen WebView and hands its audio to
 * RadioPlayerService instead of letting the page play streams. Stream URLs are caught in three
 * places: link navigation (handleUrl), resource requests (shouldInterceptRequest), and the
 * injected script that patches media play() to call the TorbeNiaAndroid bridge. All three end in
 * service intents. The service reports back through an ACTION_STATUS_CHANGED broadcast, which
 * updatePlayerStatus forwards to the page as a JSON status call. The WebView stays hidden behind a
 * spinner until the current load is themed and drawn, and pageGeneration keeps callbacks from a
 * superseded load from revealing it.
 */
package de.torbenia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Owns the WebView, the spinner and the bottom status banner, and runs every view change on the
 * main thread; bridge and background callbacks post to mainHandler first.
 */
public class MainActivity extends Activity {

    /**
     * The query string carries the same build tag as WEB_BUILD_VERSION, so a new web build also
     * gets a URL that differs from the cached one.
     */
    private static final String HOME_URL = "https://www.station-one.example/android-player.html?app=android&nativeAudio=1&v=20261101_start_design_2323_001";
    /**
     * Compared with the value stored in prefs on each create; a mismatch makes onCreate skip
     * restoring the saved WebView state.
     */
    private static final String WEB_BUILD_VERSION = "20261101_start_design_2323_001";
    private static final String WEB_PREFS_NAME = "radio_hybrid_webview";
    private static final String PREF_WEB_BUILD_VERSION = "web_build_version";

    /**
     * Host and path recognised as the radio stream by isStreamUrl; the host is compared without
     * regard to case.
     */
    private static final String STREAM_HOST = "stream.station-one.example";
    private static final String ORIGINAL_STREAM_PATH = "/torbenia.mp3";

    /**
     * Request code for the POST_NOTIFICATIONS prompt; no result handler here reads it back.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 7301;
    /**
     * Target for all work that arrives from WebView background threads, the JavaScript bridge and
     * AppUpdateManager callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private ProgressBar progressBar;
    private TextView statusText;
    private AppUpdateManager appUpdates;
    /**
     * Incremented at each onPageStarted; callbacks capture the value and do nothing once it has
     * moved on.
     */
    private long pageGeneration;
    /**
     * Set by showStartupError and cleared at each page start; while true, status updates leave the
     * error banner on screen and a finished load stays hidden.
     */
    private boolean startupError;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean receiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which buildLayout calls, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Creates webView, so every later step that uses it (settings, history clearing, state
        // restore) must follow this call.
        buildLayout();
        configureSystemBars();
        // Created before the WebView gets its bridge, because bridge methods read appUpdates.
        appUpdates = new AppUpdateManager(this);
        configureWebView();
        // On API 33+ back presses go through this callback; older versions reach
        // handleBackNavigation through onKeyUp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.getBackInvokedDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBackNavigation);
        }
        registerPlayerStatusReceiver();
        requestNotificationPermissionIfNeeded();

        // A new web build discards the saved WebView state and starts fresh.
        boolean webVersionChanged = prepareWebContentVersion();
        // Restoring is attempted only for a recreated activity whose web build tag has not
        // changed.
        if (savedInstanceState != null && !webVersionChanged) {
            // restoreState returns null when the bundle holds no usable WebView state, so the home
            // page is loaded instead.
            if (webView.restoreState(savedInstanceState) == null) {
                webView.loadUrl(HOME_URL);
            }
        } else {
            webView.loadUrl(HOME_URL);
        }
        // Asks the service to broadcast its current state so the page can show playback that is
        // already running.
        sendServiceAction(RadioPlayerService.ACTION_REQUEST_STATUS);
    }

    /**
     * Returns true and stores the new tag when the saved tag differs from WEB_BUILD_VERSION; a
     * first launch stores the tag and also returns true.
     */
    private boolean prepareWebContentVersion() {
        SharedPreferences prefs = getSharedPreferences(WEB_PREFS_NAME, MODE_PRIVATE);
        if (WEB_BUILD_VERSION.equals(prefs.getString(PREF_WEB_BUILD_VERSION, ""))) {
            return false;
        }
        // Drops back-stack entries that may point at pages from the previous web build.
        webView.clearHistory();
        prefs.edit().putString(PREF_WEB_BUILD_VERSION, WEB_BUILD_VERSION).apply();
        return true;
    }

    /**
     * On API 32 and lower the permission does not exist, and on 33+ the prompt appears only while
     * it is not yet granted.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Lets onCreate bring back the page and its history after a configuration change,
            // unless the web build changed meanwhile.
            webView.saveState(outState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Writes cookies to disk so a session survives if the process is killed while in the
        // background.
        CookieManager.getInstance().flush();
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so a late status broadcast cannot call into a WebView that is being
        // destroyed.
        unregisterPlayerStatusReceiver();
        if (webView != null) {
            webView.stopLoading();
            // Removing the bridge before destroy keeps scripts still running in the page from
            // calling into this activity.
            webView.removeJavascriptInterface("TorbeNiaAndroid");
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }

    /**
     * Steps back in WebView history first; with no history, on API 31+ a root task is moved to the
     * background instead of being finished, otherwise the activity finishes.
     */
    private void handleBackNavigation() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isTaskRoot()) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    /**
     * On API 33+ this returns through super, so back is not handled twice alongside the dispatcher
     * callback.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackNavigation();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    private void configureSystemBars() {
        Window window = getWindow();
        // The same dark colour as the root background, so bars and content join without a seam.
        window.setStatusBarColor(Color.rgb(8, 19, 27));
        window.setNavigationBarColor(Color.rgb(8, 19, 27));
        // Content draws behind the system bars; the insets listener in buildLayout then pads the
        // root to keep it clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // A value of 0 under this mask clears both light-appearance bits, which keeps bar
                // icons light on the dark bars.
                controller.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // Pre-API 30 path does the same through view flags; the light navigation bar flag
            // exists only from API 26.
            int flags = window.getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void buildLayout() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(8, 19, 27));

        webView = new WebView(this);
        // Hidden until onPageFinished has themed the page and the first frame is drawn, so the
        // spinner shows instead of an unstyled page.
        webView.setVisibility(View.INVISIBLE);
        webView.setBackgroundColor(Color.rgb(247, 248, 243));
        // Fixes the initial zoom at 100 percent, which matches setTextZoom(100) and the viewport
        // the injected script sets.
        webView.setInitialScale(100);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        root.addView(progressBar, progressParams);

        statusText = new TextView(this);
        statusText.setVisibility(View.GONE);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(14f);
        statusText.setGravity(Gravity.CENTER);
        statusText.setBackgroundColor(Color.rgb(29, 35, 43));
        statusText.setPadding(24, 14, 24, 14);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.BOTTOM;
        root.addView(statusText, statusParams);
        setContentView(root);
        // Pads the root by system bars, display cutout and keyboard together, so the banner at the
        // bottom rises above the on-screen keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            int mask = WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime();
            Insets bars = insets.getInsets(mask);
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets keeps child views from applying the same padding a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(root);
    }

    @SuppressWarnings("deprecation")
    private void configureWebView() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Only first-party cookies are kept; the web player's session lives in these and is
        // flushed at pause, stop and page finish.
        cookies.setAcceptThirdPartyCookies(webView, false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pages cannot start web audio without a user gesture, which leaves stream playback to the
        // patched play() and the native service.
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Blocks http sub-resources on the https player page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // The name must match the one removed in onDestroy and the window.TorbeNiaAndroid calls in
        // the injected script.
        webView.addJavascriptInterface(new TorbeNiaBridge(), "TorbeNiaAndroid");
        webView.setWebChromeClient(new WebChromeClient());
        // Only downloads that pass isAppDownload are handed to another app; any other download
        // shows the link-failed banner.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Uri uri = Uri.parse(url);
            if (isAppDownload(uri)) {
                openExternalUrl(uri);
            } else {
                statusText.setText(R.string.link_open_failed);
                statusText.setVisibility(View.VISIBLE);
            }
        });
        // Routes navigation, stream requests, load progress, errors and renderer crashes for the
        // single WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Invalidates theme and draw callbacks still pending from the previous load, then
                // shows the spinner and hides any old banner.
                pageGeneration++;
                startupError = false;
                view.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                statusText.setOnClickListener(null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Stream requests are handed to the native player; the page gets an empty body.
                if (isStreamUrl(request.getUrl())) {
                    // shouldInterceptRequest runs on a WebView background thread, so the service
                    // start is posted to the main thread.
                    mainHandler.post(() -> playStreamUrl(request.getUrl().toString()));
                    return emptyStreamResponse();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Persists cookies set by the page as soon as it finishes loading.
                CookieManager.getInstance().flush();
                // Runs on each finished load; the script's own flag stops it from patching the
                // same document twice.
                injectNativeAudioBridge();
                // Captured now and checked in both callbacks, because a newer load may start
                // before theming or drawing completes.
                long generation = pageGeneration;
                RetroRadioTheme.apply(MainActivity.this, view, url, themeReady -> {
                    // Ignore results that belong to an older page load.
                    if (view == webView && generation == pageGeneration && !isDestroyed()) {
                        // A main-frame error of this load keeps the banner, even where the
                        // theme reports true on the WebView's own error page.
                        if (!themeReady || startupError) {
                            showStartupError(view);
                            return;
                        }
                        // Waits until the themed content is ready to draw before showing the
                        // WebView, which avoids a flash of the unstyled page.
                        view.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                            @Override
                            public void onComplete(long requestId) {
                                if (view == webView && generation == pageGeneration && !isDestroyed()) {
                                    progressBar.setVisibility(View.GONE);
                                    statusText.setVisibility(View.GONE);
                                    view.setVisibility(View.VISIBLE);
                                    sendServiceAction(RadioPlayerService.ACTION_REQUEST_STATUS);
                                }
                            }
                        });
                    }
                });
            }

            // Only main-frame failures show the error banner; failed images, scripts or other
            // sub-resources leave the page as it is.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    showStartupError(view);
                }
            }

            // Returning true tells the WebView the crash was handled, so the app process is not
            // killed with the renderer.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                view.destroy();
                // Nulled so that onDestroy, updatePlayerStatus and the bridge callbacks skip the
                // destroyed view.
                webView = null;
                // Posted so recreate runs after this callback returns, building a fresh WebView
                // through onCreate.
                mainHandler.post(MainActivity.this::recreate);
                return true;
            }
        });
    }

    /**
     * Also called when theming fails, not only for network errors, and it keeps the WebView hidden
     * until a reload succeeds.
     */
    private void showStartupError(WebView view) {
        startupError = true;
        view.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        statusText.setText("Radio Hybrid konnte nicht geladen werden. Tippe hier, um es erneut zu versuchen.");
        statusText.setVisibility(View.VISIBLE);
        // Tapping the banner reloads the same view, which fires onPageStarted and clears the error
        // state again.
        statusText.setOnClickListener(clickedView -> view.reload());
    }

    /**
     * Returns true when the app handles the URL itself: stream URLs go to the player, and every
     * other URL except the player page opens in an external app.
     */
    private boolean handleUrl(Uri uri) {
        if (isStreamUrl(uri)) {
            playStreamUrl(uri.toString());
            return true;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Only the player page itself stays inside the WebView.
        if ("https".equalsIgnoreCase(scheme) && host != null
                && ("www.station-one.example".equalsIgnoreCase(host)
                || "station-one.example".equalsIgnoreCase(host))
                && "/android-player.html".equals(uri.getPath())) {
            // Example: an https link on either host form whose path is /android-player.html, with
            // any query, stays in the WebView; the same host with path /news goes external.
            return false;
        }
        // Links with other schemes, such as mailto or intent-free custom schemes, also land here
        // and go to whatever app handles ACTION_VIEW.
        openExternalUrl(uri);
        return true;
    }

    static boolean isAppDownload(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        // Example: /downloads/radio-hybrid-android-2.3.24.apk matches, while
        // /downloads/radio-hybrid-android-2.3.apk fails because three numeric parts are required,
        // and a null host fails the equalsIgnoreCase checks.
        return "https".equalsIgnoreCase(scheme)
                && ("www.station-one.example".equalsIgnoreCase(host)
                || "station-one.example".equalsIgnoreCase(host))
                && path != null
                && path.matches("/downloads/radio-hybrid-android-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk");
    }

    /**
     * Used for downloads and navigation alike; when no app can handle the intent, startActivity
     * throws and the banner is shown instead of crashing.
     */
    private void openExternalUrl(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (RuntimeException ignored) {
            statusText.setText(R.string.link_open_failed);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isTrustedHost(String host, String domain) {
        return domain.equalsIgnoreCase(host)
                || host.toLowerCase(Locale.ROOT).endsWith("." + domain);
    }

    private boolean isStreamUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        String host = uri.getHost();
        String path = uri.getPath();
        if (!STREAM_HOST.equalsIgnoreCase(host) || path == null) {
            return false;
        }
        // The mp3 path is compared without regard to case, while the /stream/ prefix must match
        // exactly; the query string is ignored because only getPath is checked.
        return ORIGINAL_STREAM_PATH.equalsIgnoreCase(path) || path.startsWith("/stream/");
    }

    /**
     * Builds a new stream for each call, because WebView reads and consumes the body of every
     * response it gets.
     */
    private WebResourceResponse emptyStreamResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Patches HTMLMediaElement.play so that stream URLs are routed to the TorbeNiaAndroid
     * bridge and any web playback of them is stopped. Also defines the TorbeNiaNative facade
     * and the TorbeNiaNativeStatus callback. Each status callback stops web playback again
     * before notifying the page.
     */
    private void injectNativeAudioBridge() {
        // Besides the play patch it sets the app version label on the player page, forces a
        // non-zooming device-width viewport and adds fit-to-width CSS. The script's stream pattern
        // accepts only the listed channel names, while isStreamUrl accepts any path under
        // /stream/.
        webView.evaluateJavascript(
                "(function(){if(window.__torbeNiaNativeInstalled){return;}"
                        + "window.__torbeNiaNativeInstalled=true;"
                        + "if(location.pathname==='/android-player.html'){"
                        + "var version=document.querySelector('.app-version');"
                        + "if(version)version.textContent='Radio Hybrid Android 2.3.24';"
                        + "}"
                        + "var viewport=document.querySelector('meta[name=viewport]');"
                        + "if(!viewport){viewport=document.createElement('meta');viewport.name='viewport';document.head.appendChild(viewport);}"
                        + "viewport.content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, viewport-fit=cover';"
                        + "document.documentElement.classList.add('torbenia-android-webview');"
                        + "var style=document.createElement('style');style.id='torbenia-android-fit';"
                        + "style.textContent='html.torbenia-android-webview,html.torbenia-android-webview body{width:100%!important;max-width:100%!important;overflow-x:hidden!important;-webkit-text-size-adjust:100%!important;}"
                        + ".torbenia-android-webview img,.torbenia-android-webview video,.torbenia-android-webview canvas,.torbenia-android-webview iframe{max-width:100%!important;}"
                        + ".torbenia-android-webview audio{width:100%!important;max-width:100%!important;}"
                        + ".torbenia-android-webview button,.torbenia-android-webview a,.torbenia-android-webview [role=button]{touch-action:manipulation;}';"
                        + "document.head.appendChild(style);"
                        + "function currentRadioUrl(el){return (el.currentSrc||el.src||'');}"
                        + "function isRadioStreamUrl(u){return /^https:\\/\\/stream\\.station-one\\.example\\/(torbenia\\.mp3|stream\\/(space|hoerbuch|science-fiction|album-des-monats|zemivo-top100|top40|rock|pop|hiphop|metal|dance|techno|deutschpur|chill|cover))(\\?|$)/.test(String(u||''));}"
                        + "function isRadioStream(el){return isRadioStreamUrl(currentRadioUrl(el));}"
                        + "function stopWebStream(){try{document.querySelectorAll('audio,video').forEach(function(el){if(isRadioStream(el)){el.pause();el.removeAttribute('src');el.load();}});}catch(e){}}"
                        + "var originalPlay=HTMLMediaElement.prototype.play;"
                        + "HTMLMediaElement.prototype.play=function(){var u=currentRadioUrl(this);"
                        + "if(isRadioStreamUrl(u)){stopWebStream();window.TorbeNiaAndroid.playUrl(u);return Promise.resolve();}"
                        + "return originalPlay.apply(this,arguments);};"
                        + "window.TorbeNiaNative={"
                        + "play:function(url){window.TorbeNiaAndroid.playUrl(url||'');},"
                        + "pause:function(){window.TorbeNiaAndroid.stop();},"
                        + "stop:function(){window.TorbeNiaAndroid.stop();},"
                        + "toggle:function(url){window.TorbeNiaAndroid.toggleUrl(url||'');},"
                        + "status:function(){window.TorbeNiaAndroid.status();},"
                        + "metadata:function(title,artist,channel){window.TorbeNiaAndroid.updateMetadata(title||'',artist||'',channel||'');}"
                        + "};"
                        + "window.TorbeNiaNativeStatus=function(status){try{stopWebStream();"
                        + "window.dispatchEvent(new CustomEvent('torbenia:native-status',{detail:status}));"
                        + "if(window.TorbeNiaApp&&typeof window.TorbeNiaApp.onNativePlayerStatus==='function'){"
                        + "window.TorbeNiaApp.onNativePlayerStatus(status);}"
                        + "}catch(e){}};"
                        + "stopWebStream();"
                        + "})();",
                null);
    }

    /**
     * Called from the status receiver on the main thread; null state, message and URL become idle
     * and empty strings before they reach the page.
     */
    private void updatePlayerStatus(String state, boolean playing, String message, String streamUrl) {
        String safeState = state == null ? "idle" : state;
        String safeMessage = message == null ? "" : message;
        // A startup error banner stays visible, since status updates arrive whether or not the
        // page loaded.
        if (!startupError) {
            statusText.setVisibility(View.GONE);
        }
        if (webView != null) {
            // JSONObject.quote escapes each string and playing is written as a bare boolean.
            // Example: state null, playing true, other values null gives
            // {"state":"idle","playing":true,"message":"","streamUrl":""}.
            String json = "{"
                    + "\"state\":" + JSONObject.quote(safeState) + ","
                    + "\"playing\":" + playing + ","
                    + "\"message\":" + JSONObject.quote(safeMessage) + ","
                    + "\"streamUrl\":" + JSONObject.quote(streamUrl == null ? "" : streamUrl)
                    + "}";
            webView.evaluateJavascript(
                    "window.TorbeNiaNativeStatus&&window.TorbeNiaNativeStatus(" + json + ");",
                    null);
        }
    }

    /**
     * Sends the action with no stream URL, so the service falls back to its own current stream for
     * play and toggle.
     */
    private void sendServiceAction(String action) {
        Intent intent = new Intent(this, RadioPlayerService.class).setAction(action);
        // Actions that may start playback need a foreground service on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (RadioPlayerService.ACTION_PLAY.equals(action)
                || RadioPlayerService.ACTION_TOGGLE.equals(action))) {
            ApiCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Always started as a foreground service on API 26+, because a play request can begin audio
     * while the app is in the background.
     */
    private void playStreamUrl(String streamUrl) {
        Intent intent = new Intent(this, RadioPlayerService.class)
                .setAction(RadioPlayerService.ACTION_PLAY)
                .putExtra(RadioPlayerService.EXTRA_STREAM_URL, streamUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Same foreground start rule as playStreamUrl, since a toggle may start playback.
     */
    private void toggleStreamUrl(String streamUrl) {
        Intent intent = new Intent(this, RadioPlayerService.class)
                .setAction(RadioPlayerService.ACTION_TOGGLE)
                .putExtra(RadioPlayerService.EXTRA_STREAM_URL, streamUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    private void registerPlayerStatusReceiver() {
        IntentFilter filter = new IntentFilter(RadioPlayerService.ACTION_STATUS_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported on API 33+, so only broadcasts from this app reach the receiver; older
            // versions have no such flag here.
            ApiCompat.registerReceiver(this, playerStatusReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerStatusReceiver, filter);
        }
        // Set only after registration succeeded, which lets onDestroy unregister exactly once.
        receiverRegistered = true;
    }

    private void unregisterPlayerStatusReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(playerStatusReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Receivers registered without a handler run on the main thread, so updatePlayerStatus can
     * touch views directly.
     */
    private final BroadcastReceiver playerStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action; this check also drops an intent with a null
            // action.
            if (!RadioPlayerService.ACTION_STATUS_CHANGED.equals(intent.getAction())) {
                return;
            }
            String state = intent.getStringExtra(RadioPlayerService.EXTRA_STATE);
            String message = intent.getStringExtra(RadioPlayerService.EXTRA_MESSAGE);
            String streamUrl = intent.getStringExtra(RadioPlayerService.EXTRA_STREAM_URL);
            boolean playing = intent.getBooleanExtra(RadioPlayerService.EXTRA_PLAYING, false);
            updatePlayerStatus(state, playing, message, streamUrl);
        }
    };

    /**
     * Shows a confirmation dialog; only the positive button asks AppUpdateManager for a verified
     * update file.
     */
    private void confirmUpdateInstall() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Update installieren?")
                .setMessage("Die heruntergeladene Version wird erneut geprueft. Bei der Installation kann die Wiedergabe beendet werden.")
                .setNegativeButton("Spaeter", null)
                .setPositiveButton("Installieren", (dialog, which) -> appUpdates.verifiedForInstall(verifiedUpdate -> {
                    // The verification result may arrive on any thread, so it is handled on the
                    // main thread and dropped once the activity is going away.
                    mainHandler.post(() -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // A null file means no fully verified download exists, so nothing is
                        // installed.
                        if (verifiedUpdate == null) {
                            Toast.makeText(this, "Kein vollstaendig geprueftes Update vorhanden.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            // On API 26+ without the install-unknown-apps grant, the user is sent
                            // to this app's settings page and must tap install again afterwards.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                                Toast.makeText(this, "Bitte diese Quelle erlauben und danach erneut auf Update installieren tippen.", Toast.LENGTH_LONG).show();
                                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(settings);
                                return;
                            }
                            // The authority must match a FileProvider declared for the app;
                            // getUriForFile throws IllegalArgumentException otherwise, which the
                            // catch below turns into a toast.
                            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".updates", verifiedUpdate);
                            Intent install = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(install);
                        } catch (RuntimeException failure) {
                            Toast.makeText(this, "Installation konnte nicht geoeffnet werden. Bitte spaeter erneut versuchen.", Toast.LENGTH_LONG).show();
                        }
                    });
                }))
                .show();
    }

    /**
     * Exposed to page scripts as window.TorbeNiaAndroid; its methods run on a WebView background
     * thread, so those that touch views or start services post to mainHandler.
     */
    public class TorbeNiaBridge {
        @JavascriptInterface
        public void persistSession() {
            CookieManager.getInstance().flush();
        }

        @JavascriptInterface
        public void shareSong(String title, String text, String link, String pngBase64) {
            SocialShare.send(MainActivity.this, title, text, link, pngBase64);
        }

        /**
         * Returns directly without posting, so the page gets the installed version code as a
         * synchronous return value.
         */
        @JavascriptInterface
        public int getVersionCode() {
            return AppUpdateManager.installedCode(MainActivity.this);
        }

        /**
         * The check result is inserted into the script as a literal expression and passed to
         * window.TorbeNiaUpdateStatus if the page defines it.
         */
        @JavascriptInterface
        public void checkForUpdate() {
            appUpdates.check(result -> mainHandler.post(() -> {
                if (webView == null || isFinishing() || isDestroyed()) {
                    return;
                }
                // Checked again on the main thread because the WebView may have been destroyed or
                // the activity finished while the check ran.
                webView.evaluateJavascript(
                        "window.TorbeNiaUpdateStatus&&window.TorbeNiaUpdateStatus("
                                + result + ");",
                        null);
            }));
        }

        @JavascriptInterface
        public void requestUpdateInstall() {
            mainHandler.post(MainActivity.this::confirmUpdateInstall);
        }

        @JavascriptInterface
        public void play() {
            mainHandler.post(() -> sendServiceAction(RadioPlayerService.ACTION_PLAY));
        }

        /**
         * Pause sends the same ACTION_STOP as stop, so the stream ends instead of holding its
         * position.
         */
        @JavascriptInterface
        public void pause() {
            mainHandler.post(() -> sendServiceAction(RadioPlayerService.ACTION_STOP));
        }

        @JavascriptInterface
        public void playUrl(String streamUrl) {
            mainHandler.post(() -> playStreamUrl(streamUrl));
        }

        @JavascriptInterface
        public void stop() {
            mainHandler.post(() -> sendServiceAction(RadioPlayerService.ACTION_STOP));
        }

        @JavascriptInterface
        public void toggle() {
            mainHandler.post(() -> sendServiceAction(RadioPlayerService.ACTION_TOGGLE));
        }

        @JavascriptInterface
        public void toggleUrl(String streamUrl) {
            mainHandler.post(() -> toggleStreamUrl(streamUrl));
        }

        @JavascriptInterface
        public void reconnect() {
            mainHandler.post(() -> sendServiceAction(RadioPlayerService.ACTION_RECONNECT));
        }

        @JavascriptInterface
        public void status() {
            mainHandler.post(() -> sendServiceAction(RadioPlayerService.ACTION_REQUEST_STATUS));
        }

        /**
         * Sent with startService even on API 26+, because a metadata update does not start
         * playback.
         */
        @JavascriptInterface
        public void updateMetadata(String title, String artist, String channelLabel) {
            mainHandler.post(() -> {
                Intent intent = new Intent(MainActivity.this, RadioPlayerService.class)
                        .setAction(RadioPlayerService.ACTION_UPDATE_METADATA)
                        .putExtra(RadioPlayerService.EXTRA_TITLE, title)
                        .putExtra(RadioPlayerService.EXTRA_ARTIST, artist)
                        .putExtra(RadioPlayerService.EXTRA_CHANNEL_LABEL, channelLabel);
                startService(intent);
            });
        }
    }
}
