/*
 * Static helper with no state that applies the swipe-revealed transient bar behaviour to whichever
 * insets controller the caller passes.
 */
package app.webview;

import android.view.WindowInsetsController;

/**
 * System gestures may temporarily reveal the system bars, which then hide
 * again on their own.
 */
public abstract class WindowBarsHelper {
    public static void setTransientBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
