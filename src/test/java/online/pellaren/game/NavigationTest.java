/*
 * Passes navigations to MainActivity's WebViewClient and WebChromeClient and checks where each one
 * goes. Site pages stay in the WebView, other HTTPS links open a browsable VIEW intent, and Google
 * sign-in is rewritten and sent to the browser. The app-scheme answer comes back through a new
 * intent and loads the site's auth page. Pop-ups need a user gesture, their first navigation loads
 * in the main WebView, and an unused pop-up is destroyed after 15 seconds.
 */
package online.pellaren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTest {
    /**
     * A 43-character challenge made of letters, digits, a dash and an underscore.
     */
    private static final String CHALLENGE = "abcdefghijABCDEFGHIJ0123456789-_abcdefghijk";
    /**
     * Lower-case s256, with no prompt and no redirect_to; the URL sent to the browser adds both.
     */
    private static final String SIGN_IN =
        "https://game.example/auth/v1/authorize?provider=google&code_challenge=" + CHALLENGE + "&code_challenge_method=s256";

    private boolean navigate(String url) {
        return client().shouldOverrideUrlLoading(activity.webView, request(url, true));
    }

    /**
     * Takes the next started intent, checks that it is a browsable VIEW, and returns its URI. Null
     * means nothing was started.
     */
    private Uri nextBrowsableView() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        return intent.getData();
    }

    private void answer(String query) {
        // Delivers the sign-in answer as an app-scheme URL with the given query, passed to the
        // activity as a new intent the way a browser redirect would arrive.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("online.pellaren.game://google-login?" + query)));
    }

    private String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void sitePagesStayAndOtherLinksGoToTheBrowser() {
        // A navigation that returns false stays in the WebView. A request to another host that is
        // not for the main frame is also left alone and starts nothing.
        assertFalse(navigate("https://game.example/play"));
        assertFalse(client().shouldOverrideUrlLoading(activity.webView, request("https://ads.example/", false)));
        assertNull(nextBrowsableView());
        assertTrue(navigate("https://other.example/news"));
        assertEquals(Uri.parse("https://other.example/news"), nextBrowsableView());
        // A plain http link to another host is blocked without opening anything.
        assertTrue(navigate("http://other.example/news"));
        assertNull(nextBrowsableView());
        // The payment page is blocked, and an outside invite link is opened in its place.
        assertTrue(navigate("https://game.example/payment.html"));
        assertEquals(Uri.parse("https://discord.gg/example"), nextBrowsableView());
    }

    @Test
    public void linkWithoutBrowserShowsToast() {
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(navigate("https://other.example/news"));
        assertEquals(activity.getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleSignInOpensTheBrowserAndItsAnswerLoadsTheReturnPage() {
        assertTrue(navigate(SIGN_IN));
        // prompt=select_account is inserted after provider, and redirect_to with the
        // percent-encoded app-scheme address is appended; the challenge and method are kept as
        // sent.
        assertEquals(Uri.parse("https://game.example/auth/v1/authorize?provider=google&prompt=select_account&code_challenge="
                + CHALLENGE + "&code_challenge_method=s256&redirect_to=online.pellaren.game%3A%2F%2Fgoogle-login"),
            nextBrowsableView());
        answer("code=abcd1234-EFGH");
        assertEquals("https://game.example/auth.html?google_code=abcd1234-EFGH", loaded());
        // A second answer is ignored and the loaded page still carries the first code, so one
        // sign-in accepts one answer.
        answer("code=efgh5678");
        assertEquals("https://game.example/auth.html?google_code=abcd1234-EFGH", loaded());
    }

    @Test
    public void badSignInRequestsAndAnswers() {
        // Another provider is blocked and opens nothing.
        assertTrue(navigate(SIGN_IN.replace("google", "github")));
        assertNull(nextBrowsableView());
        navigate(SIGN_IN);
        // An answer whose code is only abc loads the auth page with google_error=server_error
        // instead of a code.
        answer("code=abc");
        assertEquals("https://game.example/auth.html?google_error=server_error", loaded());
    }

    @Test
    public void popUpsNeedAGestureAndRouteTheirFirstNavigation() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // With the gesture argument false, no window is created.
        assertFalse(chrome.onCreateWindow(activity.webView, false, false, window()));
        Message used = window(), unused = window();
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, used));
        // Both gesture-backed requests succeed. Afterwards, used navigates and unused never does.
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, unused));
        WebView popUp = ((WebView.WebViewTransport) used.obj).getWebView();
        WebViewClient popUpClient = shadowOf(popUp).getWebViewClient();
        // The pop-up's first main-frame navigation is taken over: the URL loads in the main
        // WebView and the pop-up is destroyed.
        assertTrue(popUpClient.shouldOverrideUrlLoading(popUp, request("https://game.example/shop", true)));
        assertEquals("https://game.example/shop", loaded());
        assertTrue(shadowOf(popUp).wasDestroyCalled());
        WebView idle = ((WebView.WebViewTransport) unused.obj).getWebView();
        // The unused pop-up survives 14,000 ms and is destroyed once 15,000 ms have passed.
        idle(14_000);
        assertFalse(shadowOf(idle).wasDestroyCalled());
        idle(1_000);
        assertTrue(shadowOf(idle).wasDestroyCalled());
    }

    private Message window() {
        // A message for the main looper whose obj is a fresh WebViewTransport; onCreateWindow puts
        // the pop-up WebView in it.
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, activity.webView.new WebViewTransport());
    }
}
