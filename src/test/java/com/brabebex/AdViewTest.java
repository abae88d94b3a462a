package com.brabebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import it.lannorio.fastnewsreader.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdViewTest extends AppTest {

    private AdView ad;

    /** An AdView for the client shown in an activity; its WebView once it holds the ad. */
    private WebView showAd(String client) {
        AdProvider.setBrabebexId(client);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new AdView(activity);
        activity.setContentView(ad);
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
        assertTrue(html, html.contains("GET /ad/abc?allowCloseByUser=false&gender=female&minage=18&maxage=30&type=brabebex "));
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
    public void closeFromTheAdHidesTheAdView() {
        WebView web = showAd("close");
        ((BrabebexJSInterface) shadowOf(web).getJavascriptInterface("JSInterface")).close();
        waitFor(() -> ad.getVisibility() == View.GONE);
    }
}
