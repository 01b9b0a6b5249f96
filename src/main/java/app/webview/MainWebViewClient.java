/*
 * WebViewClient shared by the main WebView (kind 0, whose host is the MainActivity) and temporary
 * pop-up WebViews (kind 1, whose host is the PopupChromeClient). For the main frame it tracks each
 * load through the activity's loadCounter, homeUrl, loadFailed and status layout. After a
 * same-origin page finishes, it asks for the pack version, which can open the PackCache grace
 * window, and it serves bundled assets only while that window lasts. It routes navigations to a
 * browser sign-in, an external link or the WebView itself. The pop-up client only routes its first
 * navigation through the activity and then destroys its view.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URI;
import java.net.URLEncoder;

import online.pellaren.game.MainActivity;
import online.pellaren.game.R;

/** Main-frame client (kind 0) and client of pop-up windows (kind 1). */
public final class MainWebViewClient extends WebViewClient {
    public final int kind;
    /**
     * Cast according to kind, so pairing a kind with the wrong host type fails with
     * ClassCastException.
     */
    public final Object host;

    public MainWebViewClient(Object host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) host;
                // While loadFailed is set the status view stays visible; the load timeout task is
                // cancelled either way.
                if (!activity.loadFailed) activity.statusLayout.setVisibility(View.GONE);
                activity.mainHandler.removeCallbacks(activity.loadTimeoutTask);
                if (activity.urlHelper.isSameOrigin(url)) {
                    // The token is taken now so that a reply arriving after the next
                    // onPageStarted, which increments loadCounter, is ignored.
                    final int expectedToken = activity.loadCounter;
                    // This mode 1 reply reads the version from a meta tag on the page, not from
                    // the window variable that CacheCheckTask reads.
                    activity.webView.evaluateJavascript(
                            "window.__vmkNativeCacheSafe && !navigator.serviceWorker?.controller ? "
                                    + "(document.querySelector('meta[name=\"ben-dua-version\"]')?.content || '') : ''",
                            new JsResultCallback(this, expectedToken, 1));
                    MainActivity.refreshPackVersion(activity);
                }
                // Writes cookies to persistent storage after every finished main-frame load.
                CookieManager.getInstance().flush();
                break;
            default:
                super.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) host;
                activity.loadFailed = false;
                // Incrementing invalidates every token captured for the previous page in
                // CacheCheckTask and JsResultCallback.
                activity.loadCounter++;
                // Payment and cross-origin pages are never stored as homeUrl, so the retry button
                // returns to the last ordinary site page.
                if (activity.urlHelper.isSameOrigin(url) && !activity.urlHelper.isPaymentUrl(url)) {
                    activity.homeUrl = url;
                }
                // Closes the grace window on every page start; it can reopen only when the new
                // page reports a matching version.
                activity.resourceCache.graceExpiresAt = 0L;
                break;
            default:
                super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (kind) {
            case 0:
                // Sub-resource failures are ignored; only a failed main document shows the
                // connection error.
                if (request.isForMainFrame()) {
                    ((MainActivity) host).showConnectionError();
                }
                break;
            default:
                super.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        switch (kind) {
            case 0:
                // For example, 500 or 502 shows the error, while 503 and any 4xx status leave the
                // served page in place.
                if (request.isForMainFrame() && response.getStatusCode() >= 500 && response.getStatusCode() != 503) {
                    ((MainActivity) host).showConnectionError();
                }
                break;
            default:
                super.onReceivedHttpError(view, request, response);
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (kind) {
            case 0:
                // The dead renderer's WebView is destroyed and dropped, so later deferred tasks
                // see null, and recreate builds a new activity. Returning true reports the loss as
                // handled, so the app process is not killed.
                view.destroy();
                MainActivity activity = (MainActivity) host;
                activity.webView = null;
                activity.recreate();
                return true;
            default:
                view.destroy();
                return true;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 0: {
                PackCache cache = ((MainActivity) host).resourceCache;
                // Bundled assets are served only inside the grace window and never for Range requests.
                if (SystemClock.elapsedRealtime() >= cache.graceExpiresAt) return null;
                for (String header : request.getRequestHeaders().keySet()) {
                    if ("Range".equalsIgnoreCase(header)) return null;
                }
                // Passing isForMainFrame makes resolveAssetPath refuse document loads, so only
                // sub-resources can come from the bundle. Paths absent from the manifest fall
                // through to the network.
                String path = cache.urlPolicy.resolveAssetPath(request.getUrl().toString(), request.getMethod(),
                        request.isForMainFrame());
                String mime = path == null ? null : cache.mimeTypes.get(path);
                if (mime == null) return null;
                return cache.openResponse(path, mime);
            }
            default:
                return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 0:
                String url = request.getUrl().toString();
                // Sub-frame navigations are left to the WebView without any routing.
                if (!request.isForMainFrame()) return false;
                MainActivity activity = (MainActivity) host;

                if (activity.urlHelper.isAuthUrl(url)) {
                    UrlPolicy policy = activity.urlHelper;
                    String siteHost = policy.host;
                    // Only a Google PKCE sign-in request is rebuilt and opened in the browser.
                    String authUrl;
                    try {
                        if (policy.isAuthUrl(url)) {
                            String rawQuery = URI.create(url).getRawQuery();
                            String provider = UrlPolicy.getQueryParam(rawQuery, "provider");
                            String challenge = UrlPolicy.getQueryParam(rawQuery, "code_challenge");
                            String challengeMethod = UrlPolicy.getQueryParam(rawQuery, "code_challenge_method");
                            // The URL is rebuilt only when provider is google, code_challenge is
                            // 43 to 128 base64url characters and the method is s256. All other
                            // query parameters are dropped and the redirect is fixed to the app
                            // scheme. An auth URL that fails these checks is still consumed and
                            // opens nothing.
                            if ("google".equals(provider)
                                    && challenge != null && challenge.matches("[A-Za-z0-9_-]{43,128}")
                                    && "s256".equals(challengeMethod)) {
                                authUrl = "https://" + siteHost
                                        + "/auth/v1/authorize?provider=google&prompt=select_account&"
                                        + "code_challenge=" + challenge + "&code_challenge_method=s256&"
                                        + "redirect_to=" + URLEncoder.encode("online.pellaren.game://google-login", "UTF-8");
                            } else {
                                authUrl = null;
                            }
                        } else {
                            authUrl = null;
                        }
                    } catch (Exception error) {
                        authUrl = null;
                    }
                    if (authUrl != null) {
                        SharedPreferences.Editor editor = activity.getSharedPreferences("google", Context.MODE_PRIVATE).edit();
                        String currentUrl = activity.webView == null ? null : activity.webView.getUrl();
                        // The return target defaults to /auth.html and keeps the current path only
                        // when that path is / or /auth.html; for example, a current path of /play
                        // returns to /auth.html.
                        String returnPath = "/auth.html";
                        if (currentUrl != null) {
                            try {
                                if (policy.isSameOrigin(currentUrl)) {
                                    String rawPath = URI.create(currentUrl).getRawPath();
                                    if ("/".equals(rawPath) || "/auth.html".equals(rawPath)) {
                                        returnPath = rawPath;
                                    }
                                }
                            } catch (RuntimeException ignored) {
                            }
                        }
                        // Saves the return URL and the current time in milliseconds to private
                        // preferences with apply, which writes asynchronously, before the browser
                        // is started.
                        editor.putString("return", "https://" + siteHost + returnPath)
                                .putLong("at", System.currentTimeMillis()).apply();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
                                .addCategory(Intent.CATEGORY_BROWSABLE);
                        Bundle extras = new Bundle();
                        // A null session binder under the Custom Tabs extra key asks a supporting
                        // browser to open the link as a Custom Tab; other browsers show a normal
                        // view.
                        extras.putBinder("android.support.customtabs.extra.SESSION", null);
                        intent.putExtras(extras);
                        intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", Color.rgb(23, 20, 60));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException error) {
                            // If no activity can handle the intent, a toast is shown and the
                            // navigation is still consumed.
                            Toast.makeText(activity, R.string.link_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }

                // Payment pages never load in the WebView; the user is sent to a fixed external
                // link instead.
                if (activity.urlHelper.isPaymentUrl(url)) {
                    activity.openExternalLink("https://discord.gg/example");
                    return true;
                }

                // Any other host, port or scheme goes out through openExternalLink. Only
                // same-origin main-frame pages return false and load in the WebView.
                if (!activity.urlHelper.isSameOrigin(url)) {
                    activity.openExternalLink(url);
                    return true;
                }

                return false;
            default:
                // The pop-up WebView only carries its target URL. Its first navigation is routed
                // and then the view is destroyed; PopupChromeClient's delayed destroy covers
                // pop-ups that never navigate.
                final String popupUrl = request.getUrl().toString();
                PopupChromeClient popup = (PopupChromeClient) host;
                if (popup.activity.urlHelper.isPaymentUrl(popupUrl)) {
                    popup.activity.openExternalLink("https://discord.gg/example");
                } else if (popup.activity.urlHelper.isSameOrigin(popupUrl)) {
                    // Same-origin targets open in the main WebView through loadPage rather than in
                    // the pop-up.
                    popup.activity.loadPage(popupUrl);
                } else {
                    popup.activity.openExternalLink(popupUrl);
                }
                view.destroy();
                return true;
        }
    }
}
