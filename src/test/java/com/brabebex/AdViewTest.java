/*
 * Tests the ad view under Robolectric with a WebView shadow that throws when called off the main
 * looper, so any off-thread WebView access in the ad code surfaces as an exception. The tests
 * cover fetching and caching an ad's HTML for a client id, loading it into the view's WebView with
 * its clients, showing and hiding during a load, and closing through the JavaScript interface.
 * Each test waits with waitFor, which runs the main looper while background threads work.
 */
package com.brabebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import it.lannorio.fastnewsreader.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers the shadow, so every WebView created in these tests uses it.
 */
@Config(shadows = AdViewTest.UiThreadWebView.class)
public class AdViewTest extends AppTest {

    /** A WebView that, as Android's does, refuses calls from other threads than the UI thread. */
    @Implements(WebView.class)
    public static class UiThreadWebView extends ShadowWebView {
        @Implementation
        protected WebSettings getSettings() {
            checkThread();
            return super.getSettings();
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            checkThread();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        private static void checkThread() {
            // Compares loopers rather than threads, so code run by idling the main looper passes
            // the check.
            if (Looper.myLooper() != Looper.getMainLooper())
                throw new IllegalStateException("WebView called on " + Thread.currentThread().getName());
        }
    }

    private AdView ad;

    /** An AdView for the client shown in an activity; its WebView once it holds the ad. */
    private WebView showAd(String client) {
        AdProvider.setBrabebexId(client);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new AdView(activity);
        activity.setContentView(ad);
        // Waits until a child exists and the last child WebView has received data, so the returned
        // WebView already holds the ad.
        waitFor(() -> ad.getChildCount() > 0 && shadowOf((WebView) ad.getChildAt(ad.getChildCount() - 1))
                .getLastLoadDataWithBaseURL() != null);
        return (WebView) ad.getChildAt(ad.getChildCount() - 1);
    }

    @Test
    public void adIsFetchedForTheClientAndReusedWithinAMinute() {
        AdProvider.setBrabebexId(null);
        assertEquals("", AdProvider.getData("Mozilla", null, "brabebex"));

        AdProvider.setBrabebexId("abc");
        AdProvider.setDetails(new BrabebexInfo(BrabebexInfo.Gender.FEMALE, 18, 30));
        String html = AdProvider.getData("Mozilla", null, "brabebex");
        // The html is also the failure message, so a mismatch shows what was actually received.
        assertTrue(html, html.contains("GET /ad/abc?allowCloseByUser=false&gender=female&minage=18&maxage=30&type=brabebex "));
        // A second call giving equal output checks that the fetched ad is reused.
        assertEquals(html, AdProvider.getData("Mozilla", null, "brabebex"));
    }

    @Test
    public void visibleAdViewLoadsTheAdIntoItsWebView() {
        WebView web = showAd("view");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(" for view</a>"));
        assertTrue(shadowOf(web).getWebViewClient() instanceof ErrorWebViewClient);
        assertTrue(shadowOf(web).getWebChromeClient() instanceof ProgressChromeClient);
    }

    @Test
    public void hidingTheAdWhileItLoadsKeepsOneWebViewAndTheNewRotation() throws Exception {
        AdProvider.setBrabebexId("toggle");
        AdProvider.getData("Mozilla"); // cached: each load then waits only for the UI thread
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new AdView(activity);
        activity.setContentView(ad);
        // Hides and shows again before any looper time passes, so the hide comes while the load is
        // still pending.
        ad.setVisibility(View.GONE);
        ad.setVisibility(View.VISIBLE);
        waitFor(() -> shadowOf((WebView) ad.getChildAt(0)).getLastLoadDataWithBaseURL() != null);
        // Runs the @After check early so every ad thread has ended before children are counted;
        // the next waitFor then handles their remaining messages.
        backgroundWorkEnds();
        waitFor(() -> true);
        // Only one WebView may remain after both loads.
        assertEquals(1, ad.getChildCount());

        // the first load's cancellation leaves the rotation of the ad shown running
        Field timer = AdView.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(ad)).schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, AdView.BrabebexLoader.POLL_INTERVAL);
    }

    @Test
    public void closeFromTheAdHidesTheAdView() {
        WebView web = showAd("close");
        ((BrabebexJSInterface) shadowOf(web).getJavascriptInterface("JSInterface")).close();
        // Waits, since the hide can happen after close returns.
        waitFor(() -> ad.getVisibility() == View.GONE);
    }
}
