/*
 * URL checks with no state except the site host, which is parsed once from the fixed origin.
 * isSameOrigin underlies the others. resolveAssetPath filters both live requests and PackCache's
 * manifest keys, while isAuthUrl and isPaymentUrl route main-frame navigations. Parse errors give
 * false or null.
 */
package app.webview;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * URL checks for navigation and the asset cache: same-origin HTTPS, the auth
 * and payment pages, and cacheable asset paths.
 */
public final class UrlPolicy {
    /**
     * Compared against the lowercased text after the last dot, so IMAGE.PNG matches and
     * archive.tar.gz does not.
     */
    public static final HashSet<String> ASSET_EXTENSIONS = new HashSet<>(Arrays.asList(
            "png", "webp", "jpg", "jpeg", "gif", "svg",
            "ttf", "woff", "woff2", "ogg", "mp3", "wav"));
    public final String host = URI.create("https://game.example").getHost();

    public static boolean isHttpsUrl(String url) {
        try {
            URI uri = URI.create(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Returns the raw, still percent-encoded value of the first key=value part; a key without = is
     * not found. For example, the query a=1&b=2 with key b gives 2.
     */
    public static String getQueryParam(String query, String key) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1);
        }
        return null;
    }

    public final String resolveAssetPath(String url, String method, boolean mainFrame) {
        // Main-frame loads and non-GET methods never count as asset requests, whatever the path.
        if (!"GET".equals(method) || mainFrame || !isSameOrigin(url)) return null;
        String path = URI.create(url).getRawPath();
        // Rejecting every percent sign, backslash, dot-dot and doubled slash lets the raw path be
        // appended to the pack folder without decoding. For example, /assets/../x.png and
        // /assets/a%2Fb.png both give null.
        if (path == null || path.contains("%") || path.contains("\\") || path.contains("..")
                || path.contains("//") || (!path.startsWith("/assets/") && !path.startsWith("/fonts/"))) return null;
        int dot = path.lastIndexOf('.');
        if (dot < 0 || !ASSET_EXTENSIONS.contains(path.substring(dot + 1).toLowerCase(Locale.ROOT))) return null;
        return path;
    }

    public final boolean isSameOrigin(String url) {
        try {
            URI uri = URI.create(url);
            // The default port and an explicit 443 both count; user info or any other port makes
            // the URL cross-origin.
            return "https".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (RuntimeException error) {
            return false;
        }
    }

    public final boolean isAuthUrl(String url) {
        try {
            return isSameOrigin(url) && "/auth/v1/authorize".equals(URI.create(url).getRawPath());
        } catch (RuntimeException error) {
            return false;
        }
    }

    public final boolean isPaymentUrl(String url) {
        try {
            URI uri = URI.create(url);
            return isHttpsUrl(url) && isSameOrigin(url) && "/payment.html".equals(uri.getPath());
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
