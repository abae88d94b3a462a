/*
 * Drives FastNewsReaderActivity through startApp and checks the views it fills and the shared
 * Globals singleton: pager and indicator, feed lists, the article page of the flipper, the options
 * menu and the Back key. Tests that seed the store call bindService first and insert through
 * Globals.getInstance().db before starting the app. feedList and waitFor are used wherever a
 * result is not there as soon as the call returns, such as downloaded rows or the read mark.
 */
package it.lannorio.fastnewsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import it.lannorio.fastnewsreader.Globals.Globals;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MainScreenTest extends AppTest {

    /**
     * getChildAt counts only the rows currently laid out, so row must be one that is on screen.
     */
    private static String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.itemTitle)).getText().toString();
    }

    /**
     * Article text is shown through loadDataWithBaseURL, so the last HTML passed to it is what the
     * user sees.
     */
    private static String shownHtml(FastNewsReaderActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void startShowsOnePagePerFeedWithItsNameInTheActionBar() {
        startApp(new Intent(Intent.ACTION_MAIN));
        Globals g = Globals.getInstance();
        // The pager count and page titles follow FeedsOrder by index: page 1 is Tech.
        assertEquals(Arrays.asList("World", "Tech", "Sport"), g.FeedsOrder);
        assertEquals(3, g.viewPager.getAdapter().getCount());
        assertEquals("Tech", g.viewPager.getAdapter().getPageTitle(1));
        // Identity check: the action bar's custom view must be the very indicator instance held in
        // Globals.
        assertTrue(g.actionBar.getCustomView() == g.indicator);
    }

    @Test
    public void pageListsItsItemsNewestFirstWithRelativeDates() {
        startApp(new Intent(Intent.ACTION_MAIN));
        // Waits until the World list shows three rows, the items the feed server returns, before
        // checking their order.
        ListView list = feedList("World", 3);
        assertEquals("Rain ends a long dry summer", title(list, 0));
        assertEquals("Harbour city opens its new bridge", title(list, 1));
        assertEquals("Museum returns a stolen painting", title(list, 2));
        String date = ((TextView) list.getChildAt(0).findViewById(R.id.itemDate)).getText().toString();
        // The date text is also the failure message, so a mismatch shows what was rendered.
        assertTrue(date, date.endsWith("ago"));
    }

    @Test
    public void feedOlderThanTenMinutesIsDownloadedAgain() {
        long now = System.currentTimeMillis();
        bindService();
        // Last seen is now minus 11 minutes, past the ten-minute limit, so starting the app
        // downloads World again: the stored item plus three downloaded ones gives four.
        Globals.getInstance().db.insertRecord("World", "Kept from before", "old", null, now - 11 * 60 * 1000, 1000, "http://news.example/old", null);
        startApp(new Intent(Intent.ACTION_MAIN));
        feedList("World", 4);
        assertEquals(4, Globals.getInstance().db.readFeed("World").mItems.length);
    }

    @Test
    public void freshFeedIsNotDownloadedUntilRefresh() {
        bindService();
        // Last seen is now, so the feed is fresh: the list shows only this stored row and no
        // update runs until MENU_REFRESH brings in the three downloaded items.
        Globals.getInstance().db.insertRecord("World", "Only stored", "text", null, System.currentTimeMillis(), 1000, "http://news.example/stored", null);
        FastNewsReaderActivity activity = startApp(new Intent(Intent.ACTION_MAIN));
        ListView list = feedList("World", 1);
        assertEquals(1, list.getCount());
        assertFalse(Globals.getInstance().FeedsState.get("World").updating);

        shadowOf(activity).clickMenuItem(FastNewsReaderActivity.MENU_REFRESH);
        assertEquals(4, feedList("World", 4).getCount());
    }

    @Test
    public void tappingAnItemShowsItMarksItReadAndBackReturns() {
        FastNewsReaderActivity activity = startApp(new Intent(Intent.ACTION_MAIN));
        Globals g = Globals.getInstance();
        ListView list = feedList("World", 3);
        // Clicks the second row, the bridge item in newest-first order.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The click is handled asynchronously; the checks below start only once appState reaches
        // 82, the value later seen while the flipper shows the article.
        waitFor(() -> g.appState == 82);

        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(shownHtml(activity).contains("The bridge links the two halves of the old port."));
        assertTrue(shownHtml(activity).contains("Harbour city opens its new bridge"));
        // The progress bar stays visible until the WebViewClient reports the page finished;
        // calling onPageFinished by hand is what hides it here.
        assertEquals(View.VISIBLE, g.gpb.getVisibility());
        WebView wv = (WebView) activity.findViewById(R.id.webview);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "about:blank");
        assertEquals(View.GONE, g.gpb.getVisibility());
        // The read mark lands later, hence the wait; only the tapped item at index 1 is marked.
        waitFor(() -> g.db.readFeed("World").mItems[1].isRead());
        assertFalse(g.db.readFeed("World").mItems[0].isRead());

        // Back on the article flips to the list page, sets appState to 81 and puts the indicator
        // back as the action bar's custom view.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(81, g.appState);
        assertTrue(g.actionBar.getCustomView() == g.indicator);
    }

    @Test
    public void widgetClickShowsTheArticleAtOnce() {
        // The widget click carries the whole article in extras, so right after start the activity
        // is already in state 82 with the article page shown.
        Intent click = new Intent("it.lannorio.fastnewsreader.LANNORIO_WIDGET_CLICK")
                .putExtra("it.lannorio.fastnewsreader.link", "http://news.example/world/rain")
                .putExtra("it.lannorio.fastnewsreader.title", "Rain ends a long dry summer")
                .putExtra("it.lannorio.fastnewsreader.feedname", "World")
                .putExtra("it.lannorio.fastnewsreader.content", "<p>First rain</p>");
        FastNewsReaderActivity activity = startApp(click);
        Globals g = Globals.getInstance();
        assertEquals(82, g.appState);
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        assertTrue(shownHtml(activity).contains("<p>First rain</p>"));
        // The source line links the article URL under the feed name taken from the feedname extra.
        assertTrue(shownHtml(activity).contains("Source: <a href=\"http://news.example/world/rain\">World</a>"));
    }

    @Test
    public void menuSharesOpensSendsFeedbackAndExits() {
        // Only link and title are given; the menu actions checked below use nothing else.
        FastNewsReaderActivity activity = startApp(new Intent("it.lannorio.fastnewsreader.LANNORIO_WIDGET_CLICK")
                .putExtra("it.lannorio.fastnewsreader.link", "http://news.example/a")
                .putExtra("it.lannorio.fastnewsreader.title", "A"));

        shadowOf(activity).clickMenuItem(FastNewsReaderActivity.MENU_SHARE);
        // Share and feedback go through a chooser, so the intent to inspect is the one held in the
        // started intent's EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://news.example/a"));
        assertEquals("A", share.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity).clickMenuItem(FastNewsReaderActivity.MENU_HOME);
        // MENU_HOME opens the link itself and shows no toast.
        assertEquals("http://news.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getLatestToast());

        shadowOf(activity).clickMenuItem(FastNewsReaderActivity.MENU_FEEDBACK);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Contact form for Fast News Reader", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity).clickMenuItem(FastNewsReaderActivity.MENU_EXIT);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheListAsksBeforeExitingOrWarnsFirstWithoutConfirmation() {
        FastNewsReaderActivity activity = startApp(new Intent(Intent.ACTION_MAIN));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With default settings Back on the list opens a dialog instead of finishing; finishing
        // follows the positive button, possibly later, hence waitFor.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        // With ExitConfirmation off, the first Back is consumed and only shows a toast, and the
        // second Back finishes the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ExitConfirmation", false).commit();
        activity = startApp(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
