package com.zenrorel.ealibrary.util;

import accessibility.util.Logger;
import accessibility.util.RateLimiter;
import accessibility.util.SdkUtils;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrorel.android.R;
import com.zenrorel.ealibrary.WebViewErrorView;

import java.util.function.Consumer;


/**
 * <p>An extended WebView. This class most basically encapsulates a WebView. However, it is also
 *  optimized to provide the specific behavior that we need in ZenroRel.
 *
 *  The most important of these features is detection and handling of webview errors, and webview page
 *  hangs. It is essential that we are able to detect these conditions and handle them, since
 *  if a webview hangs or goes blank, we must display some content to the user which allows
 *  them to take some kind of action to proceed.</p>
 *
 *  <p>The WebViewErrorView xml layout file automatically appears when when error conditions are detected.
 *  The WebView itself is hidden in the error state. Only a kill/relaunch or a "Retry" button
 *  clicked on by the user will cause the webview to be shown again. This will happen if a 'reload' button
 *  is pressed by the user, or if a method in this class is called, indicating a fresh page load.</p>
 *
 *  <p>In addition to proper error handling, this class has special missions like:
 *  - navigating to different URLs by exposing a public loadUrl() method in this class.
 *  - automatically opening links in an external browser (via android Intents) when they are:
 *    - a different domain from the original domain in use since app launch
 *    - the link href includes 'open_in_separate_browser' keyword</p>
 */
public class EAWebView extends ConstraintLayout {

    /**
     * Each EAWebView has its own limiter. It allows at most one new hang watcher per 500 ms.
     */
    RateLimiter throttle = new RateLimiter(500);

    private String baseUrl;
    private String startUrl = null;
    private String currentUrl = null;
    private volatile boolean hasWebviewError = false;
    private Button retryButton;
    private ProgressBar progressBar;
    private WebViewErrorView errorView;
    /**
     * Zero means no load is being watched. finishPageLoad sets it to 0, and any running watcher
     * then exits.
     */
    private volatile long lastProgressTime = 0;
    /**
     * Starts at -1 so the first finishPageLoad runs. beginPageLoad and onProgressChanged lower it
     * again.
     */
    private volatile int progress = -1;
    /**
     * Each watcher thread remembers the value it started with and stops once this has moved on.
     */
    private volatile int loadSequence = 0;
    private WebView webView;

    private Runnable onPageStartedHandler = null;
    private Runnable onPageSuccessHandler = null;
    private Runnable onPageErrorHandler = null;
    private Consumer<Integer> onPageProgressHandler = null;

    public EAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    /**
     * Hides the WebView and shows the error view. errorUrl is only logged. The WebView stays
     * hidden until a later finishPageLoad completes without an error.
     */
    private void enableWebviewError(String errorUrl, String errorDetails, String source) {
        Logger.debug("EAWEBVIEW", "enableWebviewError() called. errorUrl: " + errorUrl + ", errorDetails: " + errorDetails + ", source: " + source);
        hasWebviewError = true;
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setInfoText(errorDetails);

        // Only a detected hang shows the "working" indicator. Real load errors hide it.
        if (source.equals("startPageHangWatcherThread")) {
            Logger.debug("EAWEBVIEW", "source-->: startPageHangWatcherThread");
            errorView.showWorking();
        } else {
            Logger.debug("EAWEBVIEW", "source: " + source);
            errorView.hideWorking();
        }

        if (onPageErrorHandler != null) {
            onPageErrorHandler.run();
        }
    }


    private void handlePossibleError(String errorUrl, String errorDetails) {
        enableWebviewError(errorUrl, errorDetails, "handlePossibleError");
    }

    private void initView(Context context) {
        View mainView = View.inflate(context, R.layout.ea_web_view, this);

        errorView = mainView.findViewById(R.id.error_view);
        retryButton = mainView.findViewById(R.id.retry_button);
        progressBar = mainView.findViewById(R.id.progress_bar);

        errorView.setVisibility(View.GONE);

        webView = mainView.findViewById(R.id.web_view);
        configureWebView();

        retryButton.setOnClickListener((retryButtonView) -> onRetryClicked(retryButtonView));
        errorView.setOnActionClickListener((actionButtonView) -> onRetryClicked(actionButtonView));
    }

    private void onRetryClicked(View v) {
        reload();
    }

    /**
     * Must run on the main thread. It goes straight to the WebView, so no page-load state or hang
     * watcher is started.
     */
    private void runJavascript(String js) {
        webView.loadUrl("javascript:" + js);
    }

    /**
     * Clears the error flag and disables input until finishPageLoad re-enables it. The WebView is
     * not made visible here.
     */
    private void beginPageLoad() {
        hasWebviewError = false;
        progress = -1;
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        webView.setClickable(false);
        webView.setEnabled(false);

        // Set before the watcher starts so it does not read 0 and exit. An earlier watcher still
        // running also sees the fresh time.
        lastProgressTime = System.currentTimeMillis();
        startHangWatcher();

        if (onPageStartedHandler != null) {
            onPageStartedHandler.run();
        }
    }

    private Context getApplicationContext() {
        return webView.getContext().getApplicationContext();
    }

    /**
     * Runs on the main thread. Example: last progress at t=1000 and detection at t=8500 reports
     * 7500 ms.
     */
    private void onPageHangDetected() {
        long timeSinceLastProgress = System.currentTimeMillis() - lastProgressTime;

        String errorDetails = "startPageHangWatcherThread detected page hang"
                + "\ntime since last progress (ms) = " + timeSinceLastProgress;
        errorDetails += "\nProgress: " + webView.getProgress();
        enableWebviewError(webView.getUrl(), errorDetails, "startPageHangWatcherThread");
    }

    /**
     * Posts rather than runs, so even a main-thread caller gets the Runnable only after its
     * current work returns.
     */
    private void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

                        webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        getProgressBar().setProgress(newProgress);
                        // Any progress report restarts the 7 second hang window.
                        setLastProgressTime(System.currentTimeMillis());


                        if (getOnPageProgressHandler() != null) {
                            getOnPageProgressHandler().accept(newProgress);
                        }

                        if (newProgress >= 100) {
                            // Must run before setProgress. finishPageLoad acts only while
                            // progress is below 100, so storing 100 first would skip it.
                            triggerFinishPageLoad();
                        }

                        setProgress(newProgress);
                    }
                });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Usually the second finish call for a page. The progress guard makes it do
                // nothing.
                triggerFinishPageLoad();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                reportWebviewError(failingUrl, description, "onReceivedError");
            }

            @Override
            public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only main-frame HTTP errors show the error view. Failing images or iframes are
                // ignored.
                if (request.isForMainFrame()) {
                    reportWebviewError(request.getUrl().toString(), String.valueOf(errorResponse.getStatusCode()), "onReceivedHttpError");
                }
                /* <p>Notify the host application that an HTTP error has been received from the server while
                 * loading a resource. HTTP errors have status codes &gt;= 400. This callback will be called
                 * for any resource (iframe, image, etc.), not just for the main page.*/
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handleError(error.getUrl(), "onReceivedSslError(): " + error.toString());
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                String url, details;

                if (SdkUtils.isAtLeastSdk(Build.VERSION_CODES.M)) {
                    url = request.getUrl().toString();
                    details = error.getDescription().toString();
                } else {
                    url = view.getUrl();
                    details = error.toString();
                }

                // Only main-frame errors show the error view. Failing images or iframes are
                // ignored.
                if (request.isForMainFrame()) {
                    handleError(url, details);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url == null) {
                    setCurrentUrl(url);
                    return false;
                }

                // Starts load state before deciding whether the URL stays in this WebView.
                triggerBeginPageLoad();

                // Returning true stops the WebView from attempting the load while offline.
                if (!SdkUtils.isNetworkAvailable(getAppContext())) {
                    reportWebviewError(getWebView().getUrl(), getContext().getString(R.string.internet_not_available), "network not available");
                    return true;
                }

                // URLs with no host part load in place without the domain check.
                String newHost = Uri.parse(url).getHost();
                if (newHost == null) {
                    setCurrentUrl(url);
                    return false;
                }

                // baseUrl must already be set through setUrls, since Uri.parse is given this value
                // directly.
                String baseHost = Uri.parse(getBaseUrl()).getHost();

                boolean shouldLoadInThisApp = true;
                // The keyword anywhere in the URL, query included, forces the external browser
                // even for allowed hosts.
                if (url.contains("open_in_separate_browser")) {
                    shouldLoadInThisApp = false;
                } else if (!newHost.equals(baseHost)
                        && !isHostInDomain(newHost, "zenrorel.com")
                        && !isHostInDomain(newHost, "familysearch.org")
                        && !newHost.equals("accounts.google.com")
                        && !newHost.equals("accounts.youtube.com")
                        && !newHost.equals("vimeo.com")) {
                    shouldLoadInThisApp = false;
                }

                if (shouldLoadInThisApp) {
                    setCurrentUrl(url);
                    return false;
                } else {
                    // The link leaves this view, so its load state ends at once.
                    triggerFinishPageLoad();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Needed because the activity is started from the application context, not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // Failures are only logged. True is still returned, so the link does
                        // nothing in this view.
                        getAppContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("EAWEBVIEW", "Could not find an activity to load this url: " + url, e);
                    } catch (SecurityException e) {
                        Logger.error("EAWEBVIEW", "SecurityException when trying to find an activity to load this url: " + url, e);
                    }
                }

                return true;
            }
        });
    }

    private Context getAppContext() {
        return getApplicationContext();
    }

    private static boolean isHostInDomain(String host, String domain) {
        // The leading dot keeps lookalikes out. "a.zenrorel.com" matches, but
        // "xeveraccountable.com" does not.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Runs on a background thread and polls every 500 ms. A hang is reported once more than 7000
     * ms pass without progress, so up to about 7.5 s after the last report.
     */
    private void watchPageHang(final int loadSequenceLocal) {

        for (; ; ) {
            SdkUtils.sleep(500);

            if (loadSequenceLocal != loadSequence) {
                // Another page has loaded, abort this one.
                return;
            }

            if (lastProgressTime == 0) {
                // The page has already loaded. Don't watch.
                return;
            }

            if (hasWebviewError) {
                return;
            }

            if (progress == 100) {
                return;
            }

            if (System.currentTimeMillis() - lastProgressTime > 7 * 1000) {
                // The page is hanging.
                runOnMainThread(() -> onPageHangDetected());
                break;
            }
        }

    }

    private void startHangWatcher() {
        // If many calls come in quickly to this method, only run the
        // startPageHangWatcherThread() at most, every 500 ms.
        if(!throttle.allow()) {
            return;
        }

        // Makes every older watcher exit at its next poll.
        loadSequence++;
        final int loadSequenceLocal = loadSequence;
        new Thread(() -> watchPageHang(loadSequenceLocal)).start();
    }

    /**
     * Runs its body once per load. Setting lastProgressTime to 0 stops the watcher. Input is
     * re-enabled even after an error, but the WebView is shown only without one.
     */
    private void finishPageLoad() {
        if (progress < 100) {
            progress = 100;
            lastProgressTime = 0;

            progressBar.setVisibility(View.INVISIBLE);
            webView.setClickable(true);
            webView.setEnabled(true);

            if (!hasWebviewError) {
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                if (onPageSuccessHandler != null) {
                    onPageSuccessHandler.run();
                }
            }
        }
    }

    public void addJsInterface(Object java, String internalUniqueName) {
        webView.addJavascriptInterface(java, internalUniqueName);
    }

    public void clearHistory() {
        if (webView != null) {
            webView.clearHistory();
        }
    }

    public void goBack() {
        if (webView != null) {
            if (webView.canGoBack()) {
                try {
                    if (currentUrl != null) {
                        if (!currentUrl.substring(currentUrl.indexOf("/") + 2, currentUrl.indexOf(".")).contains("recovery")) {
                            beginPageLoad();
                        }
                    } else {
                        beginPageLoad();
                    }
                } catch (StringIndexOutOfBoundsException sioobe) {
                    String msg = "StringIndexOutOfBoundsException in goBack()."
                            + " currentUrl: '" + currentUrl + "'";
                    SdkUtils.logException(msg, sioobe);
                }
                webView.goBack();
            } else {
                // With no back history, the start URL loads instead. Nothing happens if setUrls
                // was never called.
                loadStartUrl();
            }
        }
    }

    public boolean hasLoadedUrl() {
        boolean loadedUrl = false;
        String url = webView.getUrl();
        if (url != null) {
            loadedUrl = true;
        }
        return loadedUrl;
    }

    public void loadUrl(String url) {
        // Load state and the watcher are set before the WebView begins reporting progress.
        beginPageLoad();
        webView.loadUrl(url);
    }

    public void reload() {
        if (webView != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Goes through loadUrl so the error state is cleared and the hidden WebView can be
            // shown again.
            loadUrl(webView.getUrl());
        }
    }

    public boolean getHasWebviewError() {
        return hasWebviewError;
    }

    public void loadStartUrl() {
        if (webView != null && startUrl != null) {
            loadUrl(startUrl);
        }
    }

    /**
     * baseUrl is the host that stays in-app. startUrl is the target of loadStartUrl and of goBack
     * with no history.
     */
    public void setUrls(String baseUrl, String startUrl, boolean shouldLoadNow) {
        this.baseUrl = baseUrl;
        this.startUrl = startUrl;

        if (shouldLoadNow) {
            loadStartUrl();
        }
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * Can be called from any thread. The script runs later on the main looper.
     */
    public void runJavascriptOnMainThread(String js) {
        runOnMainThread(() -> runJavascript(js));
    }

    public void setOnPageErrorEventHandler(Runnable handler) {
        onPageErrorHandler = handler;
    }

    public void setOnPageProgressEventHandler(Consumer<Integer> handler) {
        onPageProgressHandler = handler;
    }

    public void setOnPageStartedEventHandler(Runnable handler) {
        onPageStartedHandler = handler;
    }

    public void setOnPageSuccessHandler(Runnable handler) {
        onPageSuccessHandler =handler;
    }

    /**
     * -----------------------------------------------------------------------------------------
     * -----------------------------------------------------------------------------------------
     * From here onwards, these are getters/setters just to help with inner class functions.
     * -----------------------------------------------------------------------------------------
     * -----------------------------------------------------------------------------------------
     * -----------------------------------------------------------------------------------------
     */

    private void triggerBeginPageLoad() {
        beginPageLoad();
    }

    private void triggerFinishPageLoad() {
        finishPageLoad();
    }

    private Consumer<Integer> getOnPageProgressHandler() {
        return onPageProgressHandler;
    }

    private String getBaseUrl() {
        return baseUrl;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    private void setProgress(int progress) {this.progress = progress;}

    private void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    private void setLastProgressTime(long lastProgressTime) {
        this.lastProgressTime = lastProgressTime;
    }

    private void reportWebviewError(String errorUrl, String errorDetails, String source) {
        enableWebviewError(errorUrl, errorDetails, source);
    }

    private WebView getWebView() {
        return webView;
    }

    private void handleError(String errorUrl, String errorDetails) {
        handlePossibleError(errorUrl, errorDetails);
    }

}
