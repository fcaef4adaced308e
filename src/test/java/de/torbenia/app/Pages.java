/*
 * Test helpers that find MainActivity's views by their position in its root layout and read the
 * STATUS_CHANGED broadcasts the Robolectric application has recorded. Positions are fixed, WebView
 * at index 0 and banner at index 2, so a layout change must update these indices. statuses
 * flattens every status into "state: message" strings for containment and counting, while
 * lastStatus returns the newest status intent itself.
 */
package de.torbenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: the views MainActivity builds, and the broadcasts RadioPlayerService sends. */
final class Pages {
    /**
     * MainActivity is expected to load exactly this URL on a first launch.
     */
    static final String HOME_URL = "https://www.station-one.example/android-player.html?app=android&nativeAudio=1&v=20261101_start_design_2323_001";

    private Pages() {}

    static ViewGroup root(Activity activity) {
        // The content frame's first child is the root layout MainActivity sets.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static TextView banner(Activity activity) {
        return (TextView) root(activity).getChildAt(2);
    }

    /** Each STATUS_CHANGED broadcast so far as "state: message". */
    static List<String> statuses() {
        List<String> result = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (RadioPlayerService.ACTION_STATUS_CHANGED.equals(sent.getAction())) {
                result.add(sent.getStringExtra(RadioPlayerService.EXTRA_STATE) + ": " + sent.getStringExtra(RadioPlayerService.EXTRA_MESSAGE));
            }
        }
        return result;
    }

    static Intent lastStatus() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks backwards so the newest matching broadcast wins; returns null when no status has
        // been sent yet.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (RadioPlayerService.ACTION_STATUS_CHANGED.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }
}
