/*
 * Registers a script that the WebView runs at the start of every document whose origin matches one
 * of the given rules, through the WebView's support-library glue.
 */
package scripts;

import android.webkit.WebView;

import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import webview.support.WebViewSupportLoader;

public final class DocumentStartScripts {
    public static void addDocumentStartScript(WebView webView, String script, Set<String> allowedOriginRules)
            throws ReflectiveOperationException {
        WebViewProviderFactoryBoundaryInterface factory = (WebViewProviderFactoryBoundaryInterface)
            WebViewSupportLoader.createProxy(WebViewProviderFactoryBoundaryInterface.class,
                WebViewSupportLoader.loadHandlerFactory());
        WebViewProviderBoundaryInterface provider = (WebViewProviderBoundaryInterface)
            WebViewSupportLoader.createProxy(WebViewProviderBoundaryInterface.class, factory.createWebView(webView));
        provider.addDocumentStartJavaScript(script, allowedOriginRules.toArray(new String[0]));
    }
}
