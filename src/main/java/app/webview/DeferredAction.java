/*
 * Runnable posted with a delay on the activity's handler. The target is the activity for kinds 0
 * and 1 and a pop-up WebView for any other kind, and run casts it to match.
 */
package app.webview;

import android.view.View;
import android.webkit.WebView;

import online.pellaren.game.MainActivity;

/**
 * Delayed task: kind 0 shows the connection error if the status view is still
 * visible, kind 1 pauses the WebView timers while the activity is paused, any
 * other kind destroys the given WebView.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                // Checked when the task runs, because the page may have finished or the activity
                // may have paused during the delay.
                if (!activity.paused && activity.statusLayout.getVisibility() == View.VISIBLE) {
                    activity.showConnectionError();
                }
                break;
            case 1:
                MainActivity lifecycleActivity = (MainActivity) target;
                // Re-checks paused so that a resume before the delay ends leaves the timers
                // running. webView is null after a render-process loss.
                if (lifecycleActivity.paused && lifecycleActivity.webView != null) lifecycleActivity.webView.pauseTimers();
                break;
            default:
                ((WebView) target).destroy();
        }
    }
}
