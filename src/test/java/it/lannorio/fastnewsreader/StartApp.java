package it.lannorio.fastnewsreader;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import it.lannorio.fastnewsreader.Globals.Globals;

import org.junit.Test;

/**
 * The app's start, as the README runs it (mvn -B test -Dtest=StartApp), with the feed server
 * stand-in up: prints the feed names in the indicator and the titles on the page shown.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        startApp(new Intent(Intent.ACTION_MAIN));
        Globals g = Globals.getInstance();
        System.out.println("Feeds in the indicator:");
        for (int i = 0; i < g.feedsAdapter.getCount(); i++)
            System.out.println("  " + g.feedsAdapter.getPageTitle(i));
        String shown = g.FeedsOrder.get(g.viewPager.getCurrentItem());
        ListView list = feedList(shown, 1);
        System.out.println("Page " + shown + ":");
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.itemTitle)).getText()
                    + " (" + ((TextView) list.getChildAt(i).findViewById(R.id.itemDate)).getText() + ")");
    }
}
