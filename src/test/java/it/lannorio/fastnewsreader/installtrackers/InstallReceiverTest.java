/*
 * Sends the install-referrer broadcast and checks through ShadowLog that two receivers each wrote
 * one message under its own tag, and that the app also registers a receiver for boot completion.
 */
package it.lannorio.fastnewsreader.installtrackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.lannorio.fastnewsreader.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class InstallReceiverTest extends AppTest {

    @Test
    public void installBroadcastReachesBothTrackers() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        // Only one tag is waited on; the other tag's log is read at once, so its message must
        // already be there.
        waitFor(() -> !ShadowLog.getLogsForTag("AnalyticsStandIn").isEmpty());
        assertEquals("conversion goal mm-goal-placeholder", ShadowLog.getLogsForTag("MillennialStandIn").get(0).msg);
        assertEquals("campaign referrer utm_source=shop", ShadowLog.getLogsForTag("AnalyticsStandIn").get(0).msg);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }
}
