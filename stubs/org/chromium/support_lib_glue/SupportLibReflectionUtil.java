/*
 * Stand-in for the support-library glue inside an installed WebView, which the app loads by this
 * class and method name. Its factory reports the features that this stand-in implements
 * (DOCUMENT_START_SCRIPT), and createWebView gives each WebView a provider whose
 * addDocumentStartJavaScript keeps the script and its origin rules for that WebView.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    /** Each WebView's document-start scripts, mapped to their origin rules. */
    public static final Map<WebView, Map<String, String[]>> documentStartScripts = new WeakHashMap<>();

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {Features.DOCUMENT_START_SCRIPT};
                case "createWebView":
                    return createWebViewProvider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler createWebViewProvider(WebView webView) {
        return (proxy, method, args) -> {
            if (!"addDocumentStartJavaScript".equals(method.getName()))
                throw new UnsupportedOperationException(method.getName());
            documentStartScripts.computeIfAbsent(webView, view -> new LinkedHashMap<>())
                .put((String) args[0], (String[]) args[1]);
            return null;
        };
    }
}
