/*
 * Checks that bundled pack files are served in place of the network. The page reports its pack
 * version through evaluateJavascript some time after it finishes. Only version 1 turns serving on,
 * and the next page start turns it off. Service-worker requests are served only when their __art
 * value equals the first 24 hex characters of the file's SHA-256.
 */
package online.pellaren.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import shadows.ShadowServiceWorkerController.PlainController;

@RunWith(RobolectricTestRunner.class)
public class PackTest extends AppTest {
    private static final String ASSET = "https://game.example/assets/square.png";

    /**
     * The bundled copy of square.png; a served response must match it byte for byte.
     */
    private static byte[] file() throws Exception {
        return Files.readAllBytes(Paths.get("src/main/assets/pack/assets/square.png"));
    }

    private static void assertServed(WebResourceResponse response) throws Exception {
        assertEquals("image/png", response.getMimeType());
        // The served response carries exactly three headers.
        assertEquals(3, response.getResponseHeaders().size());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(body);
        }
        assertArrayEquals(file(), body.toByteArray());
    }

    /**
     * Requests the asset with the main-frame flag false, as a subresource.
     */
    private WebResourceResponse mainFrameRequest() {
        return client().shouldInterceptRequest(activity.webView, request(ASSET, false));
    }

    private void pageReportsVersion(String version) {
        client().onPageStarted(activity.webView, HOME, null);
        client().onPageFinished(activity.webView, HOME);
        // 6,000 ms lets the activity's delayed version check run its evaluateJavascript.
        idle(6_000);
        // Passes the callback a JSON string literal, the form evaluateJavascript gives for a
        // string result, for example "1" with its quotes for version 1.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + version + "\"");
    }

    @Test
    public void matchingPackVersionServesBundledFilesUntilTheNextPage() throws Exception {
        pageReportsVersion("1");
        assertServed(mainFrameRequest());
        // A request with a Range header is not served from the pack, even when the version
        // matches.
        assertNull(client().shouldInterceptRequest(activity.webView,
            request(ASSET, false, Collections.singletonMap("Range", "bytes=0-"))));
        client().onPageStarted(activity.webView, HOME, null);
        // A new page start turns pack serving off until the page reports its version again.
        assertNull(mainFrameRequest());
    }

    @Test
    public void otherPackVersionLeavesRequestsToTheNetwork() {
        pageReportsVersion("2");
        assertNull(mainFrameRequest());
    }

    @Test
    public void serviceWorkerRequestsNeedTheFilesHashToken() throws Exception {
        // %064x pads the 256-bit digest to 64 hex characters so that leading zeros count; the
        // token is the first 24 of them.
        String prefix = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(file())))
            .substring(0, 24);
        ServiceWorkerClient workers = ((PlainController) ServiceWorkerController.getInstance()).client;
        // Other query parameters, such as v, may sit beside the token.
        assertServed(workers.shouldInterceptRequest(request(ASSET + "?v=3&__art=" + prefix, false)));
        assertNull(workers.shouldInterceptRequest(request(ASSET + "?__art=" + "0".repeat(24), false)));
        // A token that does not match the hash is refused, and so is a repeated __art parameter
        // even when both copies match.
        assertNull(workers.shouldInterceptRequest(request(ASSET + "?__art=" + prefix + "&__art=" + prefix, false)));
    }
}
