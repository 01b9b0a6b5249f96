package online.pellaren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Insets;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import shadows.ShadowSupportWebView;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends AppTest {
    /**
     * Extracts the custom shadow rather than using shadowOf, because only the custom shadow has
     * the timer flag.
     */
    private boolean timersPaused() {
        return ((ShadowSupportWebView) Shadow.extract(activity.webView)).timersPaused;
    }

    @Test
    public void pauseClosesTheGraceWindowAndPausesTimersAfterThreeSeconds() {
        // Opens a grace window a minute ahead, so the test can see pause reset it to 0.
        activity.resourceCache.graceExpiresAt = SystemClock.elapsedRealtime() + 60_000;
        controller.pause();
        assertEquals(0L, activity.resourceCache.graceExpiresAt);
        // At 2,900 ms the delayed pause has not run yet. The next 100 ms reaches 3,000 ms, when it
        // fires.
        idle(2_900);
        assertFalse(timersPaused());
        idle(100);
        assertTrue(timersPaused());
    }

    @Test
    public void resumeWithinThreeSecondsKeepsTimersRunning() {
        controller.pause();
        idle(1_000);
        // Resuming at 1,000 ms, before the 3,000 ms delay ends, must cancel the pending pause.
        // Idling 5,000 ms covers the time it would have fired.
        controller.resume();
        idle(5_000);
        assertFalse(timersPaused());
    }

    @Test
    public void destroyReleasesTheWebView() {
        WebView webView = activity.webView;
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Loading a page after destroy must not bring back a WebView: the field stays null and the
        // call must not fail.
        activity.loadPage(HOME);
        assertNull(activity.webView);
    }

    @Test
    public void lostRendererRecreatesTheActivity() {
        WebView webView = activity.webView;
        // The crash detail passed in is null, so the handler has to cope without it and still
        // return true.
        assertTrue(client().onRenderProcessGone(webView, null));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Recreation is posted, so the looper must run before the old activity is destroyed. After
        // that, the controller holds a new instance that has loaded the home page.
        idle(0);
        assertTrue(activity.isDestroyed());
        assertEquals(HOME, shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test
    public void backAsksAndLeaveMovesTheTaskToBack() {
        activity.onBackPressed();
        // Clicking the dialog's positive button chooses to leave, which moves the task to the
        // back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void systemBarInsetsBecomeTheRootPadding() {
        View root = (View) activity.webView.getParent();
        // The insets are left 1, top 24, right 3 and bottom 48, so each side of the padding can be
        // told apart.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        assertEquals(Insets.of(1, 24, 3, 48),
            Insets.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    }
}
