/*
 * Backs the drag-sortable feed settings list. feedsInfo is read as flat triples whose first two
 * entries are a feed key and its description, and the comma-separated RSSFEEDS preference gives
 * the saved order. The constructor builds FeedOrder from that preference, seeding it with every
 * feed on first run. getView shows each row in FeedOrder order and writes its checkbox straight to
 * a boolean preference keyed by the feed name. drop reorders FeedOrder only in memory;
 * saveFeedsOrder is what persists it, so a caller must invoke it to keep a drag.
 */
package it.lannorio.fastnewsreader.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.lannorio.fastnewsreader.R;
import it.lannorio.fastnewsreader.components.DragSortListView;

import java.util.Arrays;
import java.util.HashMap;

public class FeedSettingsAdapter extends BaseAdapter implements DragSortListView.DropListener, DragSortListView.RemoveListener {

  public static class viewHolder {
    String fName;
    TextView tvName;
    TextView tvDesc;
    CheckBox cc;

  }

  private LayoutInflater mInflater;
  /**
   * Flat triples from the feedsInfo array: index 3n is a feed key and 3n+1 its description; the
   * third entry of each triple is not read here.
   */
  String[] FeedInfo;
  /**
   * Feed keys in display order; getView and drop index into it by list position.
   */
  String[] FeedOrder;
  HashMap<String, String> feedDescs;
  private SharedPreferences prefs;
  private Context context;

  public FeedSettingsAdapter(Context con) {

    context = con;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    Resources res = con.getResources();
    int resID = con.getResources().getIdentifier("feedsInfo", "array", con.getPackageName());
    FeedInfo = res.getStringArray(resID);
    feedDescs = new HashMap<String, String>();
    // One slot per feed of feedsInfo.
    FeedOrder = new String[FeedInfo.length / 3];
    for (int i = 0; i < FeedInfo.length; i += 3) {
      feedDescs.put(FeedInfo[i], FeedInfo[i + 1]);
    }

    prefs = PreferenceManager.getDefaultSharedPreferences(con.getApplicationContext());

    String feedKeys = prefs.getString("RSSFEEDS", null);
    // On first run every key is saved in feedsInfo order, e.g. keys A, B, C give "A,B,C".
    if (feedKeys == null) {
      // setup default
      feedKeys = FeedInfo[0];
      for (int i = 3; i < FeedInfo.length; i += 3) {
        feedKeys += "," + FeedInfo[i];
      }
      SharedPreferences.Editor ed = prefs.edit();
      ed.putString("RSSFEEDS", feedKeys);
      ed.commit();
    }

    // i counts filled slots; any slot past the last accepted key stays null.
    int i = 0;
    Log.d("FASTNEWSREADER", "feedKeys " + feedKeys);
    for (String key : feedKeys.split(",")) {
      // A key listed twice, or that an update removed from feedsInfo, has no slot.
      if (!feedDescs.containsKey(key) || Arrays.asList(FeedOrder).contains(key))
        continue;
      FeedOrder[i] = key;
      i++;
    }

  }

  public void saveFeedsOrder() {

    SharedPreferences.Editor ed = prefs.edit();
    // Joins FeedOrder back into the same comma list the constructor parses; the first element
    // seeds the string, so the array must have at least one slot.
    String fo = FeedOrder[0];
    for (int i = 1; i < FeedOrder.length; i++) {
      fo += "," + FeedOrder[i];
    }
    ed.putString("RSSFEEDS", fo);
    ed.commit();
    Log.d("FASTNEWS", "saveFeedsOrder " + fo);
  }

  public int getCount() {
    return FeedInfo == null ? 0 : FeedInfo.length / 3;
  }

  public Object getItem(int position) {
    return FeedInfo == null ? null : FeedInfo[position * 3];
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(final int position, View convertView, ViewGroup parent) {
    convertView = (convertView != null) ? convertView : mInflater.inflate(R.layout.feedsettings_list_item, null);

    viewHolder vh = (viewHolder) convertView.getTag();
    // A recycled view keeps its holder only if it was last bound to the same feed; otherwise a
    // fresh holder is built and re-tagged.
    if (vh == null || !vh.fName.equals(FeedOrder[position])) {
      vh = new viewHolder();
      vh.tvName = (TextView) convertView.findViewById(R.id.feedName);
      vh.tvDesc = (TextView) convertView.findViewById(R.id.feedDescription);
      vh.fName = FeedOrder[position];
      convertView.setTag(vh);
    }

    vh.tvName.setText(FeedOrder[position]);
    vh.tvDesc.setText(this.feedDescs.get(FeedOrder[position]));

    final CheckBox cc = (CheckBox) convertView.findViewById(R.id.checkBox1);
    // The listener is cleared first so that restoring the stored state on a recycled checkbox does
    // not fire the previous row's listener and overwrite another feed's flag.
    cc.setOnCheckedChangeListener(null);
    // A feed with no stored flag shows as enabled.
    cc.setChecked(this.prefs.getBoolean(FeedOrder[position], true));

    // Captured so the listener writes to the feed this row showed when bound, not to whatever
    // position is current later.
    final String myFeed = FeedOrder[position];

    cc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(myFeed, isChecked);
        ed.commit();
        Log.d("FASTNEWS", "OnChecked : " + myFeed + " val: " + Boolean.toString(isChecked));

      }
    });

    return convertView;
  }

  @Override
  public void remove(int which) {
    if (which >= 0 && which <= FeedOrder.length) {
      Log.d("FASTNEWS", "OnRemove : " + Integer.toString(which));

    }

  }

  @Override
  public void drop(int from, int to) {

    // Moving down shifts the entries from from+1 through to up one slot, e.g. [A,B,C,D] with from
    // 0 and to 2 gives [B,C,A,D].
    if (from < to) {
      String temp = FeedOrder[from];
      for (int i = from; i < to; i++) {
        FeedOrder[i] = FeedOrder[i + 1];
      }
      FeedOrder[to] = temp;

      notifyDataSetChanged();
    } else if (to < from) {
      String temp = FeedOrder[from];
      for (int i = from - 1; i >= to; i--) {
        FeedOrder[i + 1] = FeedOrder[i];
      }
      FeedOrder[to] = temp;

      notifyDataSetChanged();
    }
    Log.d("FASTNEWS", "OnDrop : " + Integer.toString(from) + " -> " + Integer.toString(to));

  }
}
