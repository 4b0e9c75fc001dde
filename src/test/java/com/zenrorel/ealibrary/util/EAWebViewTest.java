package com.zenrorel.ealibrary.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.*;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrorel.android.R;
import com.zenrorel.ealibrary.R$string;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import support.Wait;

/** EAWebView with its WebViewErrorView. */
@RunWith(RobolectricTestRunner.class)
public class EAWebViewTest {
    private static final String BASE = "http://127.0.0.1:8080";
    private static final String START = BASE + "/start";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final EAWebView view = new EAWebView(activity, Robolectric.buildAttributeSet().build());
    private final WebView web = view.findViewById(R.id.web_view);
    private final View errorView = view.findViewById(R.id.error_view);
    private final List<Object> events = new ArrayList<>();

    private int shown(int id) {
        return view.findViewById(id).getVisibility();
    }

    private String info() {
        return ((TextView) view.findViewById(R.id.error_info_text)).getText().toString();
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private void progress(int... values) {
        for (int value : values) {
            shadowOf(web).getWebChromeClient().onProgressChanged(web, value);
        }
    }

    private void httpError(boolean mainFrame, int status) {
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", status, "Error", null, null);
        client().onReceivedHttpError(web, request(mainFrame), response);
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(START); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void aLoadShowsItsProgressThenThePage() {
        view.setOnPageProgressEventHandler(events::add);
        view.setOnPageSuccessHandler(() -> events.add("done"));

        view.setUrls(BASE, START, true);
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown(R.id.progress_bar));
        assertFalse(web.isEnabled());
        progress(40);
        assertEquals(40, ((ProgressBar) view.findViewById(R.id.progress_bar)).getProgress());
        progress(100);
        client().onPageFinished(web, START);

        assertEquals(Arrays.asList(40, 100, "done"), events);
        assertEquals(View.INVISIBLE, shown(R.id.progress_bar));
        assertTrue(web.isEnabled());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void loadErrorsShowTheErrorViewAndRetryLoads() {
        view.setOnPageStartedEventHandler(() -> events.add("start"));
        view.setOnPageErrorEventHandler(() -> events.add(info()));
        view.setUrls(BASE, START, true);
        // Only the page's own HTTP error counts, not an image's.
        httpError(false, 500);
        assertEquals(View.GONE, errorView.getVisibility());
        httpError(true, 404);
        progress(100);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, shown(R.id.action_button));
        assertEquals(View.GONE, shown(R.id.working_container));

        view.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        progress(10, 100);
        assertEquals(View.VISIBLE, web.getVisibility());

        WebResourceError lookupFailed = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client().onReceivedError(web, request(false), lookupFailed);
        assertEquals(View.GONE, errorView.getVisibility());
        client().onReceivedError(web, request(true), lookupFailed);
        assertEquals(Arrays.asList("start", "404", "start", "net::ERR_NAME_NOT_RESOLVED"), events);
        // The error view's own button retries too.
        view.findViewById(R.id.action_button).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
    }

    @Test
    public void sevenSecondsWithoutProgressShowTheHang() {
        view.loadUrl(START);
        progress(20, 100);
        // The next load stalls before any progress.
        long start = System.currentTimeMillis();
        view.loadUrl(START);
        Wait.until(() -> errorView.getVisibility() == View.VISIBLE);

        assertTrue(System.currentTimeMillis() - start >= 7000);
        assertTrue(info().startsWith("startPageHangWatcherThread detected page hang"));
        assertEquals(View.VISIBLE, shown(R.id.working_container));
        assertEquals(View.GONE, shown(R.id.action_button));
    }

    @Test
    public void linksOutsideTheAllowedHostsOpenOutside() {
        view.setUrls(BASE, START, false);
        for (String url : new String[]{BASE + "/a", "https://help.zenrorel.com/a", "https://accounts.google.com/o"}) {
            assertFalse(client().shouldOverrideUrlLoading(web, url));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        for (String url : new String[]{"https://notzenrorel.com/x", BASE + "/doc?open_in_separate_browser=1"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, url));
            // The page stays as it was, with no load waiting.
            assertEquals(View.INVISIBLE, shown(R.id.progress_bar));
            assertTrue(web.isEnabled());
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }

        // Offline: nothing opens, and the error view says why.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(client().shouldOverrideUrlLoading(web, "https://other.example/x"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(activity.getString(R.string.internet_not_available), info());
    }

    @Test
    public void backGoesThroughTheHistoryOrToTheStart() {
        view.setOnPageStartedEventHandler(() -> events.add("start"));
        view.setUrls(BASE, START, false);
        view.goBack();
        assertEquals(START, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).setCanGoBack(true);
        client().shouldOverrideUrlLoading(web, "https://recovery.zenrorel.com/x");
        view.goBack(); // leaving a recovery page starts no load
        assertEquals(2, events.size());
        client().shouldOverrideUrlLoading(web, BASE + "/a");
        view.goBack();
        assertEquals(4, events.size());
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        view.runJavascriptOnMainThread("show()");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:show()", shadowOf(web).getLastLoadedUrl());
        progress(100);
    }

    @Test
    public void theSupportLinkWritesAnEmailWithTheError() {
        View link = view.findViewById(R.id.report_email_link);
        link.performClick();
        assertNull("no e-mail app", shadowOf(app).getNextStartedActivity());

        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        link.performClick();

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        MailTo mailTo = MailTo.parse(mail.getDataString());
        assertEquals(activity.getString(R$string.err_link_support_email_address), mailTo.getTo());
        assertEquals("My app encountered a problem!", mailTo.getSubject());
        assertTrue(mailTo.getBody().endsWith("Error details:\n" + activity.getString(R.string.webview_error_explainer)));
    }
}
