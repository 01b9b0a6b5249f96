/*
 * Handles evaluateJavascript results. The value arrives as a JSON literal, is decoded to a plain
 * string and is passed to PackCache.refreshGrace only if the activity is not paused and the token
 * still equals loadCounter.
 */
package app.webview;

import android.webkit.ValueCallback;

import online.pellaren.game.MainActivity;

import org.json.JSONTokener;

/**
 * Receives a pack version from page JavaScript; mode 0 targets the activity,
 * any other mode the main WebViewClient.
 */
public final class JsResultCallback implements ValueCallback<String> {
    public final int mode;
    public final Object target;
    public final int token;

    public JsResultCallback(Object target, int token, int mode) {
        this.mode = mode;
        this.target = target;
        this.token = token;
    }

    @Override
    public final void onReceiveValue(String encoded) {
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                // The token comparison drops a reply that arrives after a newer page has started,
                // so an old page's version cannot open the window for the new page.
                if (!mainActivity.paused && token == mainActivity.loadCounter) {
                    mainActivity.resourceCache.refreshGrace(decodeJsonString(encoded));
                }
                break;
            default:
                MainWebViewClient client = (MainWebViewClient) target;
                MainActivity activity = (MainActivity) client.host;
                // Mode 1 also requires the activity's bootstrapInjected flag to be set.
                if (activity.bootstrapInjected && !activity.paused && token == activity.loadCounter) {
                    activity.resourceCache.refreshGrace(decodeJsonString(encoded));
                }
        }
    }

    private static String decodeJsonString(String value) {
        try {
            Object decoded = new JSONTokener(value).nextValue();
            // For example, the literal "\"12\"" decodes to 12. A null literal, a number or a parse
            // failure gives an empty string, which refreshGrace treats as a mismatch and closes
            // the window.
            return decoded instanceof String ? (String) decoded : "";
        } catch (Exception error) {
            return "";
        }
    }
}
