/*
 * Reads once, through the WebView's support-library glue, which features the installed WebView
 * supports. When the glue cannot be loaded the set stays empty, so every feature is off.
 */
package features;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import webview.support.WebViewSupportLoader;

public final class FeatureTable {
    public static final Set<String> featureSet = new HashSet<>();

    static {
        try {
            WebViewProviderFactoryBoundaryInterface factory = (WebViewProviderFactoryBoundaryInterface)
                WebViewSupportLoader.createProxy(WebViewProviderFactoryBoundaryInterface.class,
                    WebViewSupportLoader.loadHandlerFactory());
            Collections.addAll(featureSet, factory.getSupportedFeatures());
        } catch (Exception ignored) {
            // The glue is missing or failed: the set stays empty.
        }
    }
}
