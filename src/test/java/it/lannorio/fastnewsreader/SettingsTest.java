/*
 * Checks the settings screens and how their results reach the main screen. openSettings and
 * leaveSettings reproduce the round trip: the menu starts Preferences for a result, the test
 * builds that activity from the captured intent, and after Back hands its result code back to the
 * main screen, which then reloads its settings. FeedsSettingsActivity is checked for its list of
 * feeds, reordering by drag, and the checkbox that turns a feed off.
 */
package it.lannorio.fastnewsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.preferences.FeedsSettingsActivity;
import it.lannorio.fastnewsreader.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class SettingsTest extends AppTest {

    /** Opens Settings from the main screen's menu. */
    private ActivityController<Preferences> openSettings(FastNewsReaderActivity main) {
        shadowOf(main).clickMenuItem(FastNewsReaderActivity.MENU_SETTINGS);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The main screen starts Settings with request code 5.
        assertEquals(5, started.requestCode);
        return Robolectric.buildActivity(Preferences.class, started.intent).setup();
    }

    /** Leaves Settings with Back and hands its result to the main screen. */
    private void leaveSettings(FastNewsReaderActivity main, ActivityController<Preferences> settings) {
        // Back sets the result code that is handed on to the main screen.
        settings.get().onBackPressed();
        int result = shadowOf(settings.get()).getResultCode();
        settings.pause().stop().destroy();
        // Delivers the captured result code, with no data intent, to the main screen's
        // onActivityResult.
        shadowOf(main).receiveResult(new Intent(main, Preferences.class), result, null);
    }

    /**
     * A single touch at x 10 and at the vertical middle of row, in the list's own coordinates.
     */
    private static void touch(View view, int action, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void settingsResultMakesTheMainScreenReloadTheImageSetting() {
        FastNewsReaderActivity main = startApp(new Intent(Intent.ACTION_MAIN));
        ActivityController<Preferences> settings = openSettings(main);
        // The preference changes while Settings is open; the main screen holds N only once the
        // result arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ImagesDownload", "N").commit();
        leaveSettings(main, settings);
        assertEquals("N", Globals.getInstance().imagesLoad);
    }

    @Test
    public void draggingAFeedOntoTheFirstRowStoresTheNewOrder() {
        // a key listed twice, and one that feedsInfo no longer holds, get no row
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RSSFEEDS", "World,Tech,Gone,Sport,World").commit();
        ActivityController<FeedsSettingsActivity> screen = Robolectric.buildActivity(FeedsSettingsActivity.class).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.feedsList);
        // Row 1 shows Tech's description, so the rows are World, Tech and Sport once the duplicate
        // World and the unknown Gone are dropped.
        assertEquals("Technology news", ((TextView) list.getChildAt(1).findViewById(R.id.feedDescription)).getText());

        // Press on row 2 (Sport), drag over row 0 and release there: Sport moves to the front and
        // the other two shift down.
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(2));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(0));
        // The new order is written to RSSFEEDS when the screen pauses, so the preferences are read
        // only after pause().
        screen.pause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the three listed feeds are saved, so the duplicate and Gone leave the stored value.
        assertEquals("Sport,World,Tech", prefs.getString("RSSFEEDS", null));
    }

    @Test
    public void untickedFeedLeavesTheMainScreen() {
        FastNewsReaderActivity main = startApp(new Intent(Intent.ACTION_MAIN));
        ActivityController<Preferences> settings = openSettings(main);
        // The feeds entry is the third preference of the first category; its click listener starts
        // FeedsSettingsActivity for a result, captured next.
        PreferenceCategory category = (PreferenceCategory) settings.get().getPreferenceScreen().getPreference(0);
        Preference feeds = category.getPreference(2);
        feeds.getOnPreferenceClickListener().onPreferenceClick(feeds);
        ShadowActivity.IntentForResult started = shadowOf(settings.get()).getNextStartedActivityForResult();

        ActivityController<FeedsSettingsActivity> screen = Robolectric.buildActivity(FeedsSettingsActivity.class, started.intent).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.feedsList);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox1)).performClick();
        // Row 1 (Tech) was unticked; the change still reaches the main screen although the result
        // passed back is RESULT_CANCELED, so the screen stores it itself rather than through the
        // result.
        screen.pause().stop().destroy();
        shadowOf(settings.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        leaveSettings(main, settings);

        assertEquals(Arrays.asList("World", "Sport"), Globals.getInstance().FeedsOrder);
        assertEquals(2, Globals.getInstance().viewPager.getAdapter().getCount());
        // The pager must use the adapter kept in Globals, checked by identity, now with two pages.
        assertTrue(Globals.getInstance().viewPager.getAdapter() == Globals.getInstance().feedsAdapter);
    }
}
