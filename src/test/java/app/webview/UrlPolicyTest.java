/*
 * Checks UrlPolicy's two decisions on one shared instance: whether a URL counts as the site's own
 * origin, and whether a request may be answered from a path in the app's bundled assets. For the
 * second, a null result means the request is not served that way.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    private final UrlPolicy policy = new UrlPolicy();

    @Test
    public void sameOriginIsHttpsOnTheSiteHostAndDefaultPort() {
        assertTrue(policy.isSameOrigin("https://game.example:443/play"));
        assertFalse(policy.isSameOrigin("https://game.example:8443/play"));
        // User info in the authority makes the URL fail even though the host and default port
        // match.
        assertFalse(policy.isSameOrigin("https://user@game.example/play"));
        assertFalse(policy.isSameOrigin("http://game.example/play"));
    }

    @Test
    public void assetPathsAreSafeSubresourceGets() {
        // The result is the URL's path exactly as given, including the case of the file name.
        assertEquals("/fonts/Title.WOFF2", policy.resolveAssetPath("https://game.example/fonts/Title.WOFF2", "GET", false));
        // A dot segment, an encoded slash, a POST method or a true third argument each give null.
        assertNull(policy.resolveAssetPath("https://game.example/assets/../index.png", "GET", false));
        assertNull(policy.resolveAssetPath("https://game.example/assets/a%2Fb.png", "GET", false));
        assertNull(policy.resolveAssetPath("https://game.example/assets/a.png", "POST", false));
        assertNull(policy.resolveAssetPath("https://game.example/assets/a.png", "GET", true));
    }
}
