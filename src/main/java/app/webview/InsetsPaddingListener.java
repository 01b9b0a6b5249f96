/*
 * Window-insets listener that turns the combined insets into view padding.
 */
package app.webview;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Pads the view so its content clears system bars, display cutouts and the IME. */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Below API 30 the padding is left unchanged, because the typed getInsets call exists only
        // from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        }
        // Returns the insets unconsumed.
        return insets;
    }
}
