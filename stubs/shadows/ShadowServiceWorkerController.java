/*
 * Stand-in for the WebView provider's service-worker controller, which Robolectric lacks:
 * getInstance returns one plain controller that keeps the settings it is given and the client it
 * is handed, so that a run can reach that client.
 */
package shadows;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static PlainController instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new PlainController();
        return instance;
    }

    public static final class PlainController extends ServiceWorkerController {
        public final PlainSettings settings = new PlainSettings();
        public ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }

    public static final class PlainSettings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true, fileAccess = true, blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        /**
         * These setters only store the value here. In a real WebView, blocking network loads stops
         * service workers from fetching over the network.
         */
        @Override public void setBlockNetworkLoads(boolean flag) { blockNetworkLoads = flag; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
