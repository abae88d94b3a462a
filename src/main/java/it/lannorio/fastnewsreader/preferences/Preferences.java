/*
 * Builds the settings screen in code and reports through its activity result how much the caller
 * must refresh. prefsChanged holds 0 for nothing, 1 for the image or exit options and 10 for feed
 * changes, and setRes hands it to setResult when back is pressed. While resumed, the activity
 * listens to preference changes; the widget timing and notification keys refresh their list
 * summaries and reschedule the update alarm through AlarmUpdateService. The feed entry opens
 * FeedsSettingsActivity for a result, and any return from it sets the level to 10. Analytics
 * tracking starts and stops with the activity.
 */
package it.lannorio.fastnewsreader.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.EasyTracker;

import it.lannorio.fastnewsreader.R;
import it.lannorio.fastnewsreader.service.AlarmUpdateService;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  private SharedPreferences prefs;
  protected int prefsChanged;
  private ListPreference lpwt;
  private ListPreference lpnt;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    prefsChanged = 0;
    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
    PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
    inlinePrefCat.setTitle(R.string.SettingsSettings);
    root.addPreference(inlinePrefCat);
    // -----------------------------------------------images settings
    ListPreference lp = new ListPreference(this);
    lp.setTitle(R.string.SettingsImagesTitle);
    lp.setSummary(R.string.SettingsImagesDesc);
    lp.setKey("ImagesDownload");
    lp.setEntries(R.array.ImagesDownloadText);
    lp.setEntryValues(R.array.ImagesDownloadValues);
    // The first entry value becomes the default used while the key has no stored value.
    lp.setDefaultValue(lp.getEntryValues()[0]);

    // ----------------------------------------------set exit confirm
    CheckBoxPreference exitCB = new CheckBoxPreference(this);
    exitCB.setTitle(R.string.SettingsExitConfirm);
    exitCB.setSummary(R.string.SettingsExitConfirmDesc);
    exitCB.setKey("ExitConfirmation");
    exitCB.setDefaultValue(true);

    // ----------------------------------------------ADD
    inlinePrefCat.addPreference(lp);

    inlinePrefCat.addPreference(exitCB);

    final Context ctx = this;

    // ----------------------------------------------Feeds settings
    Preference ps = new Preference(this);
    ps.setTitle("Feeds Settings");
    ps.setSummary("Change active feeds and order");
    ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        Preferences.this.prefsChanged = 10; // force update just in case.
        // Request code 7 is what onActivityResult matches to mark feeds as changed.
        Preferences.this.startActivityForResult(new Intent(ctx, FeedsSettingsActivity.class), 7);

        return true;
      }
    });

    inlinePrefCat.addPreference(ps);

    // ----------------------------------------------ADD
    // -----------------------------------------------widget update time
    lpwt = new ListPreference(this);
    lpwt.setTitle(R.string.SettingsWidgetTimeTitle);
    lpwt.setKey("WidgetUpdateTime");
    lpwt.setEntries(R.array.WidgetUpdateTimeText);
    lpwt.setEntryValues(R.array.WidgetUpdateTimeValues);

    String[] vals = getResources().getStringArray(R.array.WidgetUpdateTimeValues);
    String[] texts = getResources().getStringArray(R.array.WidgetUpdateTimeText);
    // vals[2] is the default both here and in setDefaultValue below, so the loop finds the text
    // for the saved or default interval, e.g. with nothing saved the summary becomes texts[2].
    String currentVal = prefs.getString("WidgetUpdateTime", vals[2]);
    Log.d("FASTNEWSREADER ", "currentVal " + currentVal);
    for (int i = 0; i < vals.length; i++) {
      if (vals[i].equals(currentVal)) {
        Log.d("FASTNEWSREADER ", "currentText " + texts[i]);
        lpwt.setSummary(texts[i]);
        break;
      }
    }
    lpwt.setDefaultValue(vals[2]);

    // onResume repeats this summary update each time the screen returns, and
    // onSharedPreferenceChanged repeats it after each related change.
    lpwt.setSummary(lpwt.getEntry());
    inlinePrefCat.addPreference(lpwt);
    

    // ----------------------------------------------set notif enabled
    CheckBoxPreference notifCB = new CheckBoxPreference(this);
    notifCB.setTitle(R.string.SettingsNotificationsEnabled);
    notifCB.setSummary(R.string.SettingsNotificationsEnabledDesc);
    notifCB.setKey("NotificationsEnabled");
    notifCB.setDefaultValue(true);
    inlinePrefCat.addPreference(notifCB);
    
 // -----------------------------------------------how many notifications
    lpnt = new ListPreference(this);
    lpnt.setTitle(R.string.SettingsHowManyNotificationTitle);
    lpnt.setKey("HowManyNotifications");
    lpnt.setEntries(R.array.HowManyNotificationsText);
    lpnt.setEntryValues(R.array.HowManyNotificationsValues);
    // Given as a string to match the string entry values the list stores.
    lpnt.setDefaultValue("1");
    inlinePrefCat.addPreference(lpnt);
    

    // ---------------------------------------------------
    setPreferenceScreen(root);

  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // These two keys only ask the caller to reload the display settings.
    if (key.equals("ImagesDownload") || key.equals("ExitConfirmation")) {
      prefsChanged = 1;
    } else if (key.equals("WidgetUpdateTime") || key.equals("NotificationsEnabled") || key.equals("HowManyNotifications")) {

      // Both summaries show the chosen entry text, so each is refreshed when any of these three
      // keys changes, not only its own.
      if (lpwt != null) {
        lpwt.setSummary(lpwt.getEntry());
      }
      
      if (lpnt != null){
        lpnt.setSummary(lpnt.getEntry());
      }

      // update alarm settings
      AlarmUpdateService.setAlarm(this.getApplicationContext());

    } else {
      prefsChanged = 10; // feeds changes updates news
    }

  }

  @Override
  public void onBackPressed() {
    // The result must be set before super.onBackPressed finishes the activity, or the caller would
    // not receive prefsChanged.
    setRes();
    super.onBackPressed();
  }

  @SuppressLint("NewApi")
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    // Before Eclair the platform does not dispatch back presses to onBackPressed, so the back key
    // is routed to it by hand here to keep the result reported.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR
        && keyCode == KeyEvent.KEYCODE_BACK) {
      this.onBackPressed();
    }

    return super.onKeyDown(keyCode, event);
  }

  public void setRes() {
    // prefsChanged becomes the result code the caller sees: 0, 1 or 10.
    setResult(prefsChanged);
  }

  @Override
  protected void onResume() {
    super.onResume();

    lpwt.setSummary(lpwt.getEntry());
    lpnt.setSummary(lpnt.getEntry());
    
    // Changes made while this activity is paused are not delivered here, since the listener is
    // only registered between onResume and onPause.
    prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    prefs.unregisterOnSharedPreferenceChangeListener(this);

  }

  protected void onDestroy() {
    prefs.unregisterOnSharedPreferenceChangeListener(this);

    super.onDestroy();
  }

  @Override
  // This method is called once the sub activity has
  // finished, the resultCode is the status returned
  // by the child activity through its setResult()
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // Matches the request code used by the feed settings click; any result code from that screen
    // counts as a feed change.
    case 7:
      this.prefsChanged = 10;
      break;

    default:
      break;
    }
    
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with activityStop in onStop so the analytics session spans exactly the visible
    // period.
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

}
