/*
 * Shows the feeds in a DragSortListView whose drops go straight to the adapter, and the same
 * adapter saves the resulting order.
 */
package it.lannorio.fastnewsreader.preferences;

import android.app.Activity;
import android.os.Bundle;

import it.lannorio.fastnewsreader.R;
import it.lannorio.fastnewsreader.components.DragSortListView;

/**
 * Enables, disables and reorders the feeds; the order is saved when the screen is left.
 */
public class FeedsSettingsActivity extends Activity {

  private FeedSettingsAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feeds_settings);
    adapter = new FeedSettingsAdapter(this);
    DragSortListView list = (DragSortListView) findViewById(R.id.feedsList);
    list.setAdapter(adapter);
    list.setDropListener(adapter);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving in onPause covers leaving by back, home or another activity, since each of these
    // pauses the screen first.
    adapter.saveFeedsOrder();
  }
}
