/*
 * Self-rescheduling runnable on the activity's main handler.
 */
package app.webview;

import online.pellaren.game.MainActivity;

/**
 * Every 45 seconds while the activity is not paused, refreshes the pack
 * version check for a same-origin page.
 */
public final class PeriodicCacheCheck implements Runnable {
    public final MainActivity activity;

    public PeriodicCacheCheck(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.paused && activity.webView != null
                && activity.urlHelper.isSameOrigin(activity.webView.getUrl())) {
            MainActivity.refreshPackVersion(activity);
        }
        // The loop ends the first time it runs while paused. Each separate post of this runnable
        // starts its own 45-second chain.
        if (!activity.paused) activity.mainHandler.postDelayed(this, 45_000L);
    }
}
