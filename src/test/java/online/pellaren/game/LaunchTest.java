package online.pellaren.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.ServiceWorkerController;

import app.webview.CacheServiceWorkerClient;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import shadows.ShadowServiceWorkerController.PlainController;
import webview.support.WebViewSupportLoader;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {
    @Test
    public void launchLoadsHomePageBehindTheOverlayWithRestrictedServiceWorkers() {
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.statusLayout.getVisibility());
        assertEquals(activity.getString(R.string.connecting), activity.statusText.getText().toString());
        assertEquals(View.GONE, activity.retryButton.getVisibility());
        // The cast holds because the shadow's getInstance returns its PlainController.
        PlainController workers = (PlainController) ServiceWorkerController.getInstance();
        assertFalse(workers.settings.getAllowFileAccess() || workers.settings.getAllowContentAccess());
        assertTrue(workers.client instanceof CacheServiceWorkerClient);
    }

    @Test
    public void launchRegistersTheBootstrapForTheSiteOrigin() throws Exception {
        // The map is keyed by script text, so the registered script must equal the asset file's
        // exact contents.
        String bootstrap = new String(Files.readAllBytes(Paths.get("src/main/assets/native-bootstrap.js")), "UTF-8");
        Map<String, String[]> scripts = SupportLibReflectionUtil.documentStartScripts.get(activity.webView);
        assertEquals(1, scripts.size());
        // The origin rule is only the scheme and host, with no path and no trailing slash.
        assertArrayEquals(new String[] {"https://game.example"}, scripts.get(bootstrap));
        assertTrue(activity.bootstrapInjected);
    }

    @Test
    public void unknownFeatureNameThrows() {
        // FeatureFlag.entries holds only DOCUMENT_START_SCRIPT, so any other name is expected to
        // throw.
        assertThrows(RuntimeException.class, () -> WebViewSupportLoader.isFeatureEnabled("NO_SUCH_FEATURE"));
    }
}
