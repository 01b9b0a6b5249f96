/*
 * Loads the bundled pack manifest once, at construction, into two maps keyed by path: the MIME
 * type and the hash prefix. It keeps only the paths that UrlPolicy accepts as cacheable assets.
 * The main-frame client and the Service Worker client both read these maps and call openResponse
 * to stream the file from the assets pack folder. refreshGrace opens a 60-second window when the
 * page's reported version matches the manifest's, and the main-frame client closes it again on
 * every page start.
 */
package app.webview;

import android.content.res.AssetManager;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Serves game-pack files bundled in the APK assets for the URLs listed in
 * pack-manifest.json. Each entry records its MIME type and, when the manifest
 * has a valid SHA-256, its 24-hex prefix. A short grace window is opened only
 * when the page reports the same pack version as the bundled manifest.
 */
public final class PackCache {
    public final HashMap<String, String> mimeTypes = new HashMap<>();
    public final HashMap<String, String> sha256Prefixes = new HashMap<>();
    /**
     * Holds the manifest version and stays empty until that field is read; while it is empty,
     * refreshGrace always sets the deadline to zero.
     */
    public String version;
    // elapsedRealtime deadline until which the main-frame client may serve
    // bundled assets; reset on every page start and set by refreshGrace.
    public volatile long graceExpiresAt;
    public final AssetManager assets;
    public final UrlPolicy urlPolicy;

    public PackCache(AssetManager assets, UrlPolicy urlPolicy) {
        this.version = "";
        graceExpiresAt = 0L;
        this.assets = assets;
        this.urlPolicy = urlPolicy;
        try (InputStream in = assets.open("pack-manifest.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            JSONObject manifest = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            version = manifest.getString("version");
            JSONObject files = manifest.getJSONObject("files");
            Iterator<String> keys = files.keys();
            while (keys.hasNext()) {
                String path = keys.next();
                // Each manifest key is appended to the site origin so that resolveAssetPath
                // applies the same filter as live requests; for example, /assets/a.png is kept and
                // /index.html is dropped.
                String url = "https://game.example" + path;
                if (urlPolicy.resolveAssetPath(url, "GET", false) != null) {
                    JSONObject file = files.getJSONObject(path);
                    mimeTypes.put(path, file.getString("mime"));
                    String sha256 = file.optString("sha256", "");
                    // Only a 64-character lowercase hex digest yields a prefix, its first 24
                    // characters. An entry without one still gets a MIME type but no prefix, so
                    // the Service Worker client never serves it.
                    if (sha256.matches("[0-9a-f]{64}")) sha256Prefixes.put(path, sha256.substring(0, 24));
                }
            }
        } catch (Exception error) {
            // Any read or JSON failure empties both maps, so the bundle serves nothing rather than
            // a partial set.
            mimeTypes.clear();
            sha256Prefixes.clear();
        }
    }

    public final WebResourceResponse openResponse(String path, String mime) {
        try {
            // The stream is handed to the WebView, which reads it. A missing asset or any open
            // failure returns null, which sends the request to the network.
            InputStream stream = assets.open("pack" + path, AssetManager.ACCESS_STREAMING);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Access-Control-Allow-Origin", "https://game.example");
            return new WebResourceResponse(mime, null, 200, "OK", headers, stream);
        } catch (Exception error) {
            return null;
        }
    }

    public final void refreshGrace(String remoteVersion) {
        // For example, a manifest version 12 and a page version 12 at elapsedRealtime 5000 give a
        // deadline of 65000. A different, empty or null remote version gives 0.
        graceExpiresAt = !version.isEmpty()
                && version.equals(remoteVersion)
                ? SystemClock.elapsedRealtime() + 60_000L : 0L;
    }
}
