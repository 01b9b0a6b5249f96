/*
 * Hosts the game page in a single full-screen WebView with a status overlay for connecting and
 * error states. onCreate builds the views, restricts the page and its service workers, optionally
 * adds the bootstrap script, and then either completes a pending login or loads the home page.
 * Loads go through loadPage, which enforces the origin rule and arms a 30 second timeout; the
 * lifecycle callbacks pause, resume and clean up scheduled work on the shared main-thread handler.
 * resourceCache.graceExpiresAt is reset to 0 on pause, on connection errors and when the bootstrap
 * is absent.
 */
package online.pellaren.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.webview.CacheCheckTask;
import app.webview.CacheServiceWorkerClient;
import app.webview.DeferredAction;
import app.webview.ExitDialogListener;
import app.webview.InsetsPaddingListener;
import app.webview.MainWebViewClient;
import app.webview.PackCache;
import app.webview.PeriodicCacheCheck;
import app.webview.PopupChromeClient;
import app.webview.RetryClickListener;
import app.webview.UrlPolicy;
import app.webview.WindowBarsHelper;

import androidx.webkit.WebViewCompat;
import webview.support.WebViewSupportLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class MainActivity extends Activity {
    public static final int DEFAULT_VERSION = 0;

    public final UrlPolicy urlHelper = new UrlPolicy();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String homeUrl = "https://game.example/index.html";
    public final DeferredAction loadTimeoutTask = new DeferredAction(this, 0);
    public final DeferredAction pauseTask = new DeferredAction(this, 1);
    public final PeriodicCacheCheck resumeTask = new PeriodicCacheCheck(this);

    public WebView webView;
    public LinearLayout statusLayout;
    public TextView statusText;
    public Button retryButton;
    /**
     * True only after the bootstrap asset was read completely and registered; refreshPackVersion
     * depends on it.
     */
    public boolean bootstrapInjected;
    public boolean loadFailed, paused;
    public int loadCounter;
    public PackCache resourceCache;

    /**
     * Without the bootstrap the page cannot take part in the version check, so the grace window is
     * simply closed. Otherwise the script clears the page's version value, fetches version.json
     * past the HTTP cache when the page allows it and no service worker controls it, and stores
     * the version or an empty string. The check task is posted with the load counter captured now,
     * 6000 ms later, which is after the fetch's 5000 ms abort limit, so the fetch has settled by
     * then.
     */
    public static void refreshPackVersion(MainActivity activity) {
        if (!activity.bootstrapInjected) {
            activity.resourceCache.graceExpiresAt = 0L;
            return;
        }
        int epoch = activity.loadCounter;
        String script = "window.__vmkPackVersion='';" +
            "if(window.__vmkNativeCacheSafe&&!navigator.serviceWorker?.controller)" +
            "fetch('/version.json',{cache:'no-store',signal:AbortSignal.timeout(5000)})" +
            ".then(r=>r.ok?r.json():null)" +
            ".then(v=>{window.__vmkPackVersion=v?.version||''})" +
            ".catch(()=>{window.__vmkPackVersion=''})";
        activity.webView.evaluateJavascript(script, null);
        activity.mainHandler.postDelayed(new CacheCheckTask(activity, epoch), 6000);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout rootLayout = new FrameLayout(this);
        // The same dark color is set on the root, the WebView and the overlay, so the background
        // matches whichever layer is showing.
        rootLayout.setBackgroundColor(Color.rgb(0x17, 0x14, 0x3C));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(0x17, 0x14, 0x3C));
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        statusLayout = new LinearLayout(this);
        statusLayout.setOrientation(LinearLayout.VERTICAL);
        statusLayout.setGravity(Gravity.CENTER);
        statusLayout.setPadding(32, 32, 32, 32);
        statusLayout.setBackgroundColor(Color.rgb(0x17, 0x14, 0x3C));
        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(18);
        statusText.setGravity(Gravity.CENTER);
        retryButton = new Button(this);
        retryButton.setText(R.string.retry);
        retryButton.setOnClickListener(new RetryClickListener(this));
        statusLayout.addView(statusText);
        statusLayout.addView(retryButton);
        FrameLayout.LayoutParams statusParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added after the WebView, the overlay is drawn on top of it until it is hidden.
        rootLayout.addView(statusLayout, statusParams);

        rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        setContentView(rootLayout);

        // WebView settings
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are off, and plain HTTP subresources are refused on the HTTPS
        // page.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Multiple windows are enabled while scripts may not open them on their own, so new
        // windows can only come from user actions through the chrome client.
        settings.setSupportMultipleWindows(true);
        WebView.setWebContentsDebuggingEnabled(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this WebView only; first-party cookies are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        resourceCache = new PackCache(getAssets(), urlHelper);

        // Service workers get the same file and content restrictions as the page.
        ServiceWorkerController swc = ServiceWorkerController.getInstance();
        ServiceWorkerWebSettings sws = swc.getServiceWorkerWebSettings();
        sws.setAllowContentAccess(false);
        sws.setAllowFileAccess(false);
        sws.setBlockNetworkLoads(false);
        sws.setCacheMode(WebSettings.LOAD_DEFAULT);
        swc.setServiceWorkerClient(new CacheServiceWorkerClient(this));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.preferredRefreshRate = 60f;
        getWindow().setAttributes(wlp);
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // The feature name must exist in the flag table or isFeatureEnabled throws here and
        // onCreate fails.
        if (WebViewSupportLoader.isFeatureEnabled(DOCUMENT_START_SCRIPT)) {
            try (InputStream bootstrap = getAssets().open("native-bootstrap.js")) {
                ByteArrayOutputStream code = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the asset in 4096-byte chunks until read returns -1, then decodes the
                // whole buffer as UTF-8.
                for (int read; (read = bootstrap.read(buffer)) != -1; ) code.write(buffer, 0, read);
                WebViewCompat.addDocumentStartJavaScript(
                    webView,
                    new String(code.toByteArray(), StandardCharsets.UTF_8),
                    Collections.singleton("https://game.example"));
                bootstrapInjected = true;
            } catch (Exception error) {
                bootstrapInjected = false;
            }
        }
        webView.setWebViewClient(new MainWebViewClient(this, 0));
        webView.setWebChromeClient(new PopupChromeClient(this));

        // A login result that was accepted has already started its own load, so the home page is
        // loaded only when none was.
        if (!handleLoginIntent(getIntent())) loadPage("https://game.example/index.html");
    }

    @Override
    public final void onResume() {
        super.onResume();
        paused = false;
        // Cancels the pause cleanup posted by onPause when the activity returns within its 3000 ms
        // delay.
        mainHandler.removeCallbacks(pauseTask);
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
        // Removing before posting keeps at most one resume task queued.
        mainHandler.removeCallbacks(resumeTask);
        mainHandler.post(resumeTask);
        // Hide the system bars again on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.systemBars());
                WindowBarsHelper.setTransientBarsBehavior(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public final void onPause() {
        paused = true;
        mainHandler.removeCallbacks(resumeTask);
        // Discard the grace pack on every pause.
        resourceCache.graceExpiresAt = 0L;
        CookieManager.getInstance().flush();
        if (webView != null)
            webView.onPause();
        // Run the deferred pause cleanup after a short delay.
        mainHandler.removeCallbacks(pauseTask);
        mainHandler.postDelayed(pauseTask, 3000);
        super.onPause();
    }
    /**
     * Passed to isFeatureEnabled in onCreate.
     */
    private static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    public final void loadPage(String url) {
        // Ignores URLs outside the allowed origin and any call after onDestroy has cleared
        // webView.
        if (!urlHelper.isSameOrigin(url) || webView == null) return;
        // Payment URLs are never loaded in the WebView; the fixed external link is opened instead.
        if (urlHelper.isPaymentUrl(url)) { openExternalLink("https://discord.gg/example"); return; }
        loadFailed = false;
        statusText.setText(R.string.connecting);
        retryButton.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        // Removing first keeps only one timeout pending, so each load restarts the 30000 ms
        // countdown.
        mainHandler.removeCallbacks(loadTimeoutTask);
        mainHandler.postDelayed(loadTimeoutTask, 30_000);
    }

    /**
     * Called when a load fails; loadFailed stays true until the next loadPage call.
     */
    public final void showConnectionError() {
        // Show the retry UI and discard the grace pack.
        loadFailed = true;
        resourceCache.graceExpiresAt = 0L;
        statusText.setText(R.string.connection_error);
        retryButton.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
    }

    public final boolean handleLoginIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
            || intent.getData() == null) return false;
        String resultQuery = null;
        String raw = intent.getData().toString();
        try {
            URI uri = URI.create(raw);
            // Only the app's own scheme with the login host is handled; a malformed URI makes
            // URI.create throw, which is caught and leaves resultQuery null.
            if ("online.pellaren.game".equalsIgnoreCase(uri.getScheme())
                && "google-login".equalsIgnoreCase(uri.getHost())) {
                String code = UrlPolicy.getQueryParam(uri.getRawQuery(), "code");
                String error = UrlPolicy.getQueryParam(uri.getRawQuery(), "error");
                // The error may also arrive in the fragment.
                if (error == null) error = UrlPolicy.getQueryParam(uri.getRawFragment(), "error");
                // Values are checked before being put into a URL: for example, a code of "abc" is
                // too short, and with no error present the result is google_error=server_error.
                if (code != null && code.matches("[A-Za-z0-9-]{8,128}"))
                    resultQuery = "google_code=" + code;
                else if (error != null && error.matches("[a-z_]{1,64}"))
                    resultQuery = "google_error=" + error;
                else resultQuery = "google_error=server_error";
            }
        } catch (RuntimeException ignored) {}
        if (resultQuery == null) return false;

        SharedPreferences preferences = getSharedPreferences("google", MODE_PRIVATE);
        String returnUrl = preferences.getString("return", null);
        long age = System.currentTimeMillis() - preferences.getLong("at", 0);
        // The stored return target is cleared whenever a login result was recognized, even when it
        // is then rejected, so it can be used once.
        preferences.edit().clear().apply();
        // The target must be same-origin and saved no more than 15 * 60 * 1000 = 900000 ms ago; a
        // negative age or a missing "at", which counts from 0, fails this check.
        if (returnUrl != null && urlHelper.isSameOrigin(returnUrl)
            && age >= 0 && age <= 15 * 60 * 1000L) {
            loadPage(returnUrl + "?" + resultQuery);
            return true;
        }
        return false;
    }

    public final void openExternalLink(String url) {
        // Payment URLs are replaced by the fixed link, then anything that is not HTTPS is dropped.
        if (urlHelper.isPaymentUrl(url)) url = "https://discord.gg/example";
        if (!UrlPolicy.isHttpsUrl(url)) return;
        try {
            // The BROWSABLE category limits the intent to apps that accept links from a browser;
            // when none exists, a toast is shown instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, R.string.link_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onBackPressed() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setNegativeButton(R.string.stay, null)
            .setPositiveButton(R.string.leave, new ExitDialogListener(this))
            .show();
    }

    /**
     * setIntent makes getIntent return the newest intent; the result is ignored, so a non-login
     * intent loads nothing.
     */
    @Override public final void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleLoginIntent(intent); }

    @Override public final void onDestroy() {
        // Clears every pending task on the handler, including the load timeout, the pause cleanup
        // and any cache check, before the WebView goes away.
        mainHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            // A null webView makes loadPage and the lifecycle null checks skip all later WebView
            // calls.
            webView = null;
        }
        super.onDestroy();
    }

}
