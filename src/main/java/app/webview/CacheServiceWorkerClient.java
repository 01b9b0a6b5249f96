/*
 * Intercepts Service Worker fetches and answers same-origin asset GETs from the bundled pack,
 * using PackCache's maps and openResponse. Unlike the main-frame client, it ignores the grace
 * window and instead requires the URL to carry the expected hash prefix.
 */
package app.webview;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.net.URI;

import online.pellaren.game.MainActivity;

public final class CacheServiceWorkerClient extends ServiceWorkerClient {
    public final MainActivity activity;

    public CacheServiceWorkerClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Serves a bundled asset to a Service Worker request only when its URL
     * carries exactly one __art token equal to the asset's SHA-256 prefix.
     * Range requests are left to the network.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        PackCache cache = activity.resourceCache;
        String url = request.getUrl().toString();
        String method = request.getMethod();
        String path = cache.urlPolicy.resolveAssetPath(url, method, false);
        if (path == null) return null;
        // Range requests get null because openResponse always returns the whole file with status
        // 200.
        for (String header : request.getRequestHeaders().keySet()) {
            if ("Range".equalsIgnoreCase(header)) return null;
        }
        String token = null;
        try {
            String rawQuery = URI.create(url).getRawQuery();
            if (rawQuery != null) {
                boolean duplicate = false;
                // Takes the first __art= value, and a second one marks a duplicate. For example,
                // ?v=1&__art= followed by 24 lowercase hex characters yields that token, while two
                // __art parts, uppercase letters or 23 characters leave token null.
                for (String part : rawQuery.split("&")) {
                    if (part.startsWith("__art=")) {
                        if (token != null) {
                            duplicate = true;
                            break;
                        }
                        token = part.substring(6);
                    }
                }
                if (duplicate || token == null || !token.matches("[0-9a-f]{24}")) token = null;
            }
        } catch (RuntimeException error) {
            token = null;
        }
        // An asset with no stored prefix has expected null, so equals fails and the request goes
        // to the network.
        String expected = cache.sha256Prefixes.get(path);
        String mime = cache.mimeTypes.get(path);
        return token != null && mime != null && token.equals(expected) ? cache.openResponse(path, mime) : null;
    }
}
