/*
 * Chrome client that decides which window-opening requests the main WebView may create.
 */
package app.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import online.pellaren.game.MainActivity;

/**
 * Gives user-initiated pop-up windows a temporary WebView that routes their
 * first navigation and is destroyed after 15 seconds.
 */
public final class PopupChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PopupChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Returning false makes the WebView refuse windows opened without a user gesture.
        if (!userGesture) return false;
        WebView tempWebView = new WebView(activity);
        tempWebView.setWebViewClient(new MainWebViewClient(this, 1));
        // The 15-second destroy is scheduled whether or not a navigation happens; the kind-1
        // client destroys the view sooner if it routes one.
        activity.mainHandler.postDelayed(new DeferredAction(tempWebView, 2), 15_000L);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(tempWebView);
        // Hands the new WebView back to the opener, which loads the pop-up's content into it.
        resultMsg.sendToTarget();
        return true;
    }
}
