/*
 * Runnable that asks the page for its pack version and passes the reply to JsResultCallback in
 * mode 0, which may open the PackCache grace window.
 */
package app.webview;

import online.pellaren.game.MainActivity;

/**
 * Asks the current same-origin page for its pack version when native caching
 * is marked safe and no Service Worker controls the page.
 */
public final class CacheCheckTask implements Runnable {
    public final MainActivity activity;
    public final int token;

    public CacheCheckTask(MainActivity activity, int token) {
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void run() {
        // token is the loadCounter value taken when the task was created. A later page start
        // increments loadCounter, so a stale task does nothing.
        if (activity.paused || activity.webView == null || token != activity.loadCounter
                || !activity.urlHelper.isSameOrigin(activity.webView.getUrl())) return;
        activity.webView.evaluateJavascript(
                "window.__vmkNativeCacheSafe && !navigator.serviceWorker?.controller ? "
                        + "(window.__vmkPackVersion||'') : ''",
                new JsResultCallback(activity, token, 0));
    }
}
