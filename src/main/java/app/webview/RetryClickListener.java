/*
 * Click handler that reloads through the activity's loadPage using homeUrl, which the main-frame
 * client updates on each same-origin, non-payment page start.
 */
package app.webview;

import android.view.View;

import online.pellaren.game.MainActivity;

/** Reloads the last same-origin page that started loading. */
public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.loadPage(activity.homeUrl);
    }
}
