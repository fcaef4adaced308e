/*
 * Injects a bundled retro theme into the station's player page inside a WebView. apply first uses
 * isPlayerPage to check that the URL is the https player page on either station host. It then
 * reads CSS and JS from the app assets through readAsset and runs them together with a version
 * label update. The callback gets true only if the page afterwards has both the radio face element
 * and the theme style element. A different page or a missing asset reports false.
 */
package de.torbenia.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class RetroRadioTheme {
    private RetroRadioTheme() {}

    static boolean isPlayerPage(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme())
            && ("www.station-one.example".equals(uri.getHost()) || "station-one.example".equals(uri.getHost()))
            && "/android-player.html".equals(uri.getPath());
    }

    static String readAsset(Context context, String path) throws IOException {
        try (InputStream input = context.getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void apply(Context context, WebView webView, String url, ValueCallback<Boolean> callback) {
        if (!isPlayerPage(url)) {
            callback.onReceiveValue(false);
            return;
        }
        try {
            String css = readAsset(context, "retro/retro-app.css");
            String js = readAsset(context, "retro/retro-app.js");
            // The style element is looked up by a fixed id and created only once, so repeated
            // applies replace its text instead of adding more style tags; JSONObject.quote turns
            // the CSS into a JavaScript string literal.
            String style = "(function(){var s=document.getElementById('rh-retro-theme');if(!s){s=document.createElement('style');"
                + "s.id='rh-retro-theme';document.head.append(s);}s.textContent=" + JSONObject.quote(css) + ";})();";
            String version = "(function(){var v=document.querySelector('.app-version');if(v)v.textContent="
                + JSONObject.quote("Sample Station Android 2.3.24") + ";})();";
            // The last expression of the script is its result and arrives as JSON text, so the
            // callback sees true only for the string true.
            webView.evaluateJavascript(style + js + version
                    + "Boolean(document.querySelector('.retro-radio__face') && document.getElementById('rh-retro-theme'));",
                result -> callback.onReceiveValue("true".equals(result)));
        } catch (IOException error) {
            Log.e("RetroRadioTheme", "Bundled theme unavailable", error);
            callback.onReceiveValue(false);
        }
    }
}
