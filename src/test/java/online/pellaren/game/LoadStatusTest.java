/*
 * Checks how the WebViewClient callbacks drive the status overlay. A finished page hides the
 * overlay. A main-frame network error, an HTTP server error other than 503, or the 30-second load
 * timeout shows the connection error with a retry button. Retry reloads the last site page that
 * started and puts back the connecting text.
 */
package online.pellaren.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadStatusTest extends AppTest {
    /**
     * Checks the retry button's visibility, and checks the message only when the error should be
     * shown.
     */
    private void assertError(boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.retryButton.getVisibility());
        if (shown)
            assertEquals(activity.getString(R.string.connection_error), activity.statusText.getText().toString());
    }

    private static WebResourceResponse status(int code) {
        // A response that carries only the status code, with empty headers and a null body.
        return new WebResourceResponse("text/html", "UTF-8", code, "Status", Collections.emptyMap(), null);
    }

    @Test
    public void finishedPageHidesTheOverlayAndCancelsTheTimeout() {
        client().onPageFinished(activity.webView, HOME);
        assertEquals(View.GONE, activity.statusLayout.getVisibility());
        // Idling past the 30-second timeout shows that finishing the page cancelled it.
        idle(30_000);
        assertEquals(View.GONE, activity.statusLayout.getVisibility());
    }

    @Test
    public void onlyMainFrameErrorsShowTheConnectionError() {
        WebViewClient client = client();
        // An error for a request that is not in the main frame is ignored. The error object is
        // null, so the handler decides from the request alone.
        client.onReceivedError(activity.webView, request("https://game.example/a.png", false), null);
        assertError(false);
        client.onReceivedError(activity.webView, request(HOME, true), null);
        assertError(true);
    }

    @Test
    public void httpServerErrorsOtherThan503ShowTheConnectionError() {
        WebViewClient client = client();
        // 503 and 404 both leave the error hidden; only the later 502 shows it.
        client.onReceivedHttpError(activity.webView, request(HOME, true), status(503));
        client.onReceivedHttpError(activity.webView, request(HOME, true), status(404));
        assertError(false);
        client.onReceivedHttpError(activity.webView, request(HOME, true), status(502));
        assertError(true);
    }

    @Test
    public void timeoutShowsTheErrorAndRetryReloadsTheLastSitePage() {
        // Starting a page arms the timeout and records the URL that retry reloads.
        client().onPageStarted(activity.webView, "https://game.example/play", null);
        // 29,000 ms is one second short of the timeout; the next 1,000 ms reaches it.
        idle(29_000);
        assertError(false);
        idle(1_000);
        assertError(true);
        activity.retryButton.performClick();
        assertEquals("https://game.example/play", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.connecting), activity.statusText.getText().toString());
    }
}
