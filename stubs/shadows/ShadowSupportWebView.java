/*
 * Stand-in for the parts of the installed WebView that Robolectric's WebView lacks: the class
 * loader that holds the support-library glue (here the loader of the glue stand-in), and the
 * JavaScript timers, whose paused state it keeps.
 */
package shadows;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowSupportWebView extends ShadowWebView {
    public boolean timersPaused;

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Implementation
    protected void pauseTimers() {
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
    }
}
