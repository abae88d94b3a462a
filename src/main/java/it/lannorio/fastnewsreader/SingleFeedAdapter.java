/*
 * Reads the named feed's items from Globals.Items on every call instead of keeping a copy, so
 * replacing that array changes the list at its next refresh. Each row shows the title, a relative
 * date from prettyTime, and an image queued through the shared ImageLoader.
 */
package it.lannorio.fastnewsreader;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.lannorio.fastnewsreader.Data.FeedItem;
import it.lannorio.fastnewsreader.Globals.Globals;

/**
 * The rows of one feed's page: the items in Globals.Items, read ones in a lighter font.
 */
public class SingleFeedAdapter extends BaseAdapter {

    private Context ctxt;
    private String feedName;

    public SingleFeedAdapter(Context ctxt, String feedName) {
        this.ctxt = ctxt;
        this.feedName = feedName;
    }

    @Override
    public int getCount() {
        FeedItem[] items = Globals.getInstance().Items.get(feedName);
        // A feed that is not loaded yet gives an empty list instead of a failure.
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        return Globals.getInstance().Items.get(feedName)[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Globals g = Globals.getInstance();
        // Recycled rows are reused, so every field, including the image's visibility and tag, is
        // set again on each call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(ctxt).inflate(R.layout.feed_item, parent, false);
        FeedItem fi = (FeedItem) getItem(position);

        TextView title = (TextView) row.findViewById(R.id.itemTitle);
        title.setText(fi.getTitle());
        title.setTypeface(fi.isRead() ? g.fontNormal : g.fontBold);
        title.setTextColor(fi.isRead() ? Color.GRAY : Color.BLACK);

        TextView date = (TextView) row.findViewById(R.id.itemDate);
        date.setText(fi.getPubDate() != null ? g.prettyTime.format(fi.getPubDate()) : "");

        ImageView image = (ImageView) row.findViewById(R.id.itemImage);
        if (fi.getImg() != null) {
            image.setVisibility(View.VISIBLE);
            g.imageloader.DisplayImage(fi.getImg(), image);
        } else {
            // Clearing the tag makes any download still queued for this recycled view count as
            // reused, so its image is not shown here.
            image.setTag(null);
            image.setVisibility(View.GONE);
        }
        return row;
    }
}
