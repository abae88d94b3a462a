/*
 * Base for Robolectric tests. Each test starts with Globals reset and can bind a BackgroundService
 * instance so the activity's bind reaches it. It can then start the main activity, wait for its
 * pager, and find a feed's list once rows are drawn. waitFor drives all of this: it idles the main
 * looper in small steps and sleeps between checks so background threads make progress, failing
 * after its last round.
 */
package it.lannorio.fastnewsreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.service.BackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's parts as Android does: a fresh process state, BackgroundService bound through
 * its own binder, the main looper run while the background threads work.
 */
@RunWith(FeedReaderTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected BackgroundService service;

    @Before
    public void freshProcess() throws Exception {
        Field instance = Globals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new Globals, so no
        // state leaks between tests.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    /** The app's background threads end, and their messages are handled, within their own test. */
    @After
    public void backgroundWorkEnds() {
        // Waits until no other thread has an app or ad frame on its stack; running as @After also
        // fails any test whose threads outlive it.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t != Thread.currentThread()
                && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("it.lannorio.")
                        || f.getClassName().startsWith("com.brabebex."))));
    }

    protected BackgroundService bindService() {
        service = Robolectric.setupService(BackgroundService.class);
        // Maps the service's component to its own binder, so a bindService call in the app
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), service.onBind(null));
        return service;
    }

    protected FastNewsReaderActivity startApp(Intent intent) {
        // Binds lazily, so a test may call bindService first to prepare the service before
        // starting the app.
        if (service == null)
            bindService();
        FastNewsReaderActivity activity = Robolectric.buildActivity(FastNewsReaderActivity.class, intent).setup().get();
        waitFor(() -> Globals.getInstance().viewPager != null);
        return activity;
    }

    /** The list of the feed's page once it shows at least that many rows. */
    protected static ListView feedList(String feed, int rows) {
        Globals g = Globals.getInstance();
        waitFor(() -> {
            View page = g.feedsAdapter.getViewAt(g.FeedsOrder.indexOf(feed));
            ListView list = page == null ? null : (ListView) page.findViewById(R.id.feedList);
            return list != null && list.getChildCount() >= rows;
        });
        return (ListView) g.feedsAdapter.getViewAt(g.FeedsOrder.indexOf(feed)).findViewById(R.id.feedList);
    }

    protected static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms sleep give about 10 seconds of real time, plus 5 seconds of looper
        // time, before failing.
        for (int i = 0; i < 500; i++) {
            // Idling advances the main looper's clock by 10 ms and runs the messages that are due,
            // so posted results and delayed tasks get handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
