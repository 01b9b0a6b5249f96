/*
 * Starts MainActivity as the launcher does, under Robolectric, and plays the page's part in the
 * tests: requests and answers go to the clients that the activity hands out.
 */
package online.pellaren.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A fresh activity is launched before every test. The helpers only build inputs for the activity's
 * clients or read state through shadows, so tests use them after launch.
 */
abstract class AppTest {
    /**
     * The page that launch is expected to load first; subclasses compare loaded URLs against it.
     */
    static final String HOME = "https://game.example/index.html";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        // The intent matches the launcher entry, so the activity starts the same way as a cold
        // start from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start, post-create, resume and visible in that order, so views and
        // clients exist before the test body runs.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // Runs only the tasks already due on the main looper, without moving its clock. Delayed
        // work such as the load timeout is still pending when a test starts.
        idle(0);
    }

    /**
     * Reads the client installed on the activity's current WebView. Call it again after the
     * activity replaces its WebView.
     */
    WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that becomes due. This
     * is how tests reach delayed callbacks.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return request(url, mainFrame, Collections.emptyMap());
    }

    static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        // Every request is a GET with a user gesture and no redirect; only the URL, the main-frame
        // flag and the headers vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
