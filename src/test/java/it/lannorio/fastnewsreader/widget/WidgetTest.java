/*
 * Checks the home-screen widgets. Creating a widget through the shadow AppWidgetManager makes its
 * provider start an update service, which runStartedService builds and starts; the service reads
 * items from Globals.db and fills the widget views. The small widget shows one item per widget and
 * opens it in FastNewsReaderActivity, the big widget lists items through WidgetRemoteViewService
 * and asks for one more update once images arrive, and ConfigureWidget returns the widget id.
 */
package it.lannorio.fastnewsreader.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import it.lannorio.fastnewsreader.AppTest;
import it.lannorio.fastnewsreader.FastNewsReaderActivity;
import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WidgetTest extends AppTest {

    /** Runs the update service that the widget provider started, as Android would. */
    private void runStartedService(Class<? extends UpdateWidgetService> type) {
        // Takes the next service the shadow application recorded; a service of another type fails
        // the assertion.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    @Test
    public void smallWidgetShowsTheLatestItemAndOpensIt() {
        // All feeds are downloaded first, so the store holds the server's items before the widget
        // exists.
        bindService().updateAllActiveFeeds(0);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(FastNewsWidgetSmall.class, R.layout.widget_layout_small);
        runStartedService(UpdateWidgetServiceSmall.class);
        // The image view turns visible only once the update has finished, so waiting on it covers
        // the asynchronous work.
        waitFor(() -> shadowOf(manager).getViewFor(id).findViewById(R.id.widgetItemImageSmall).getVisibility() == View.VISIBLE);

        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("A phone that lasts a week on one charge",
                ((TextView) widget.findViewById(R.id.widgetItemTitleSmall)).getText().toString());
        assertEquals("Tech", ((TextView) widget.findViewById(R.id.widgetItemCategorySmall)).getText().toString());
        assertTrue(((TextView) widget.findViewById(R.id.widgetItemDateSmall)).getText().toString().endsWith("ago"));

        // Clicking the row starts the activity with the item's link, title and content as extras.
        widget.findViewById(R.id.layoutRowSmall).performClick();
        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals(FastNewsReaderActivity.class.getName(), click.getComponent().getClassName());
        assertEquals("http://news.example/tech/battery", click.getStringExtra("it.lannorio.fastnewsreader.link"));
        assertEquals("A phone that lasts a week on one charge", click.getStringExtra("it.lannorio.fastnewsreader.title"));
        assertTrue(click.getStringExtra("it.lannorio.fastnewsreader.content").contains("seven days"));
    }

    private static String smallTitle(AppWidgetManager manager, int id) {
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widgetItemTitleSmall)).getText().toString();
    }

    @Test
    public void smallWidgetsShowDistinctItemsAsFarAsTheyGoAndReleaseTheService() {
        // Only the feed settings are read, so no download runs and the store holds just the four
        // items inserted next.
        bindService().readFeedSettings(false);
        Globals g = Globals.getInstance();
        // Items 1 to 4 get pubDates 1000 to 4000, so Item 4 is the newest.
        for (int k = 1; k <= 4; k++)
            g.db.insertRecord("World", "Item " + k, "", null, 1000, 1000 * k, "http://news.example/" + k, null);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] ids = new int[4];
        for (int k = 0; k < ids.length; k++)
            ids[k] = shadowOf(manager).createWidget(FastNewsWidgetSmall.class, R.layout.widget_layout_small);

        // more widgets than feeds; two updates before the service is bound
        Intent start = shadowOf(app).getNextStartedService();
        // The service is only created, and onStart is called directly twice, so both requests
        // reach the same instance.
        UpdateWidgetServiceSmall small = Robolectric.buildService(UpdateWidgetServiceSmall.class, start).create().get();
        small.onStart(start, 1);
        small.onStart(start, 2);
        waitFor(() -> true);
        // Each widget gets a different item, newest first in widget order: ids[0] shows Item 4 and
        // ids[3] Item 1.
        for (int k = 0; k < ids.length; k++)
            assertEquals("Item " + (4 - k), smallTitle(manager, ids[k]));
        // After both updates the service has released its connection.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // fewer items than widgets
        g.db.removeOldestNews(Long.MAX_VALUE);
        // The store was just emptied, so this is the only item; it is checked on the last widget,
        // ids[3].
        g.db.insertRecord("Tech", "Only one", "", null, 1000, 1000, "http://news.example/one", null);
        runStartedService(UpdateWidgetServiceSmall.class);
        waitFor(() -> true);
        assertEquals("Only one", smallTitle(manager, ids[3]));
    }

    @Test
    public void bigWidgetListsTheLatestItemsAndLoadsTheirImagesOnce() {
        bindService().updateAllActiveFeeds(0);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(FastNewsWidgetBig.class, R.layout.widget_layout_big);
        runStartedService(UpdateWidgetServiceBig.class);

        Globals g = Globals.getInstance();
        // The factory picks the widget by the WidgetId extra; it lists eight rows, all the stored
        // items (3 World, 3 Tech, 2 Sport), with the Tech battery headline first.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetRemoteViewService.class)
                .onGetViewFactory(new Intent().putExtra("it.lannorio.fastnewsreader.WidgetId", id));
        assertEquals(8, rows.getCount());
        assertEquals("A phone that lasts a week on one charge",
                ((TextView) rows.getViewAt(0).apply(app, null).findViewById(R.id.widgetItemTitleBig)).getText().toString());

        // the images arrive and the widgets are updated once more
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Once the images arrive the widgets are updated a second time, and after that no further
        // service starts, so images are fetched only once.
        runStartedService(UpdateWidgetServiceBig.class);
        waitFor(() -> true);
        // filist[0].bmp holds the loaded bitmap of the first listed item.
        assertNotNull(g.filist[0].bmp);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void configurationOkAddsTheWidgetAndBackCancels() {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // OK finishes with RESULT_OK and echoes back the id 7 from the configure intent.
        ActivityController<ConfigureWidget> ok = Robolectric.buildActivity(ConfigureWidget.class, configure).setup();
        ok.get().findViewById(R.id.okconfig).performClick();
        assertTrue(ok.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ok.get()).getResultCode());
        assertEquals(7, shadowOf(ok.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        ActivityController<ConfigureWidget> back = Robolectric.buildActivity(ConfigureWidget.class, configure).setup();
        // Back leaves RESULT_CANCELED, so the host does not add the widget.
        back.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back.get()).getResultCode());
    }
}
