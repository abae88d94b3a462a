/*
 * Builds the main screen's pages from the shared Globals state. FeedsOrder gives the count and
 * titles, Items holds each feed's loaded items, and FeedsState says which pages are stale. A page
 * for a loaded feed gets a SingleFeedAdapter, registered in FeedAdapters, and on a tap sends
 * message 72 with the feed name and row position. A page for an unloaded feed starts a thread that
 * asks bgService to read the feed from the database. A page is replaced when getItemPosition
 * reports POSITION_NONE because its feed is marked changed.
 */
package it.lannorio.fastnewsreader;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.lannorio.fastnewsreader.Data.FeedState;
import it.lannorio.fastnewsreader.Globals.Globals;

import java.util.HashMap;

/**
 * One page per enabled feed, titled with the feed's name; a page whose feed is not loaded yet
 * asks the background service for it and is built again once the feed has arrived.
 */
public class FeedsPagerAdapter extends PagerAdapter {

    private Context ctxt;
    private Messenger mMessenger;
    /**
     * Live pages by position, so getViewAt can hand out a page; destroyItem removes an entry only
     * if it still maps to the view being destroyed.
     */
    private HashMap<Integer, View> pages = new HashMap<Integer, View>();

    public FeedsPagerAdapter(Context ctxt, Messenger mMessenger) {
        this.ctxt = ctxt;
        this.mMessenger = mMessenger;
    }

    @Override
    public int getCount() {
        return Globals.getInstance().FeedsOrder.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Globals.getInstance().FeedsOrder.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Globals g = Globals.getInstance();
        final String fn = g.FeedsOrder.get(position);
        View page = LayoutInflater.from(ctxt).inflate(R.layout.feed_page, container, false);
        // The tag carries the feed name that getItemPosition later uses to look up this page's
        // state.
        page.setTag(fn);

        if (g.Items.get(fn) != null) {
            SingleFeedAdapter sfa = new SingleFeedAdapter(ctxt, fn);
            g.FeedAdapters.put(fn, sfa);
            ListView lv = (ListView) page.findViewById(R.id.feedList);
            lv.setAdapter(sfa);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Message message = Message.obtain(null, 72);
                    Bundle data = new Bundle();
                    data.putString("FeedName", fn);
                    // Stored as a long although the position is an int, so the receiver must read
                    // it with getLong.
                    data.putLong("Position", position);
                    message.setData(data);
                    try {
                        mMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            page.findViewById(R.id.progressBar).setVisibility(View.GONE);
            // Clearing isChanged marks this fresh page as current, so getItemPosition keeps it
            // instead of rebuilding it.
            if (g.FeedsState != null && g.FeedsState.get(fn) != null)
                g.FeedsState.get(fn).isChanged = false;
        } else {
            new Thread(new Runnable() {
                public void run() {
                    // Runs on its own thread so the database read does not block the UI thread.
                    g.bgService.fetchDataFromDB(fn, mMessenger, 0);
                }
            }).start();
        }

        container.addView(page);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        if (pages.get(position) == object)
            pages.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        HashMap<String, FeedState> states = Globals.getInstance().FeedsState;
        FeedState fs = states == null ? null : states.get(((View) object).getTag());
        return fs != null && fs.isChanged ? POSITION_NONE : POSITION_UNCHANGED;
    }

    public View getViewAt(int idx) {
        return pages.get(idx);
    }
}
