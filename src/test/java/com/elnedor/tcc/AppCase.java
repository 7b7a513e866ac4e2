/*
 * Every test runs on the Robolectric runner. Before each one, the static state the app keeps for
 * its process is cleared: the settings cache, the excluded numbers, the pending-call and
 * foreground flags, the incoming layer and the sensor helper. The helpers seed the phone's
 * contacts, data rows and call log through the content resolver, read back the app's own call_log
 * table and pump the main looper. click walks the settings by key: find records the path of rows
 * through nested screens, and tap clicks each row in the list shown at that step.
 */
package com.elnedor.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.ListView;

import app.call.CallHelper;
import app.call.SensorHelper;
import app.calllog.CallLogDataHelper;
import app.preferences.SettingsStore;

import com.elnedor.tcc.controls.CallPrompt;
import com.elnedor.tcc.controls.IncomingLayer;
import com.elnedor.tcc.controls.PinLock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import phone.Launcher;
import phone.PhoneStandIn;

/** Starts each test on a fresh app: the phone stand-in installed and the app's static state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

  protected Application app;

  @Before
  public void resetApp() {
    app = RuntimeEnvironment.getApplication();
    PhoneStandIn.install();
    // The app keeps these for the life of its process; each test is a new process here.
    SettingsStore.reloadSettings(app);
    // These fields are set by reflection; with the flag false and the list null, the next use
    // starts with nothing loaded.
    ReflectionHelpers.setStaticField(CallHelper.class, "excludedLoaded", false);
    ReflectionHelpers.setStaticField(CallHelper.class, "excludedNumbers", null);
    CallHelper.pendingCall = false;
    CallPrompt.foreground = false;
    PinLock.foreground = false;
    IncomingLayer.hide(app);
    SensorHelper.release();
  }

  /**
   * Goes through putSetting, so the value reaches the cache the app reads and keeps the Java type
   * passed.
   */
  protected void set(String key, Object value) {
    SettingsStore.putSetting(app, key, value);
  }

  /** Adds a contact to the phone's contacts; photo may be null. */
  protected long addContact(String name, byte[] photo) {
    ContentValues row = new ContentValues();
    row.put("display_name", name);
    row.put("data15", photo);
    // The new row id comes from the URI the insert returns and feeds contact_id in addData.
    return ContentUris.parseId(app.getContentResolver().insert(Contacts.CONTENT_URI, row));
  }

  /** Adds a phone (phone_v2), e-mail (email_v2) or address (postal-address_v2) to a contact. */
  protected void addData(long contact, String kind, String value, int type, String label) {
    ContentValues row = new ContentValues();
    row.put("contact_id", contact);
    // kind is appended to the item MIME prefix; value goes to data1, type to data2 and label to
    // data3.
    row.put(Data.MIMETYPE, "vnd.android.cursor.item/" + kind);
    row.put("data1", value);
    row.put("data2", type);
    row.put("data3", label);
    app.getContentResolver().insert(Data.CONTENT_URI, row);
  }

  /** Adds a call to the phone's call log. */
  protected void addCall(long date, int type, String number, int duration, String name) {
    ContentValues row = new ContentValues();
    row.put(Calls.DATE, date);
    row.put(Calls.TYPE, type);
    row.put(Calls.NUMBER, number);
    row.put(Calls.DURATION, duration);
    row.put(Calls.CACHED_NAME, name);
    app.getContentResolver().insert(Calls.CONTENT_URI, row);
  }

  /** One column of the app's own call log, oldest call first. */
  protected List<String> logged(String column) {
    CallLogDataHelper helper = new CallLogDataHelper(app);
    List<String> values = new ArrayList<>();
    // column is spliced into the SQL, so it must be a column name; the try block closes the cursor
    // before release closes the read connection it came from.
    try (Cursor rows = helper.openReadDatabase().rawQuery("SELECT " + column + " FROM call_log ORDER BY time_stamp", null)) {
      while (rows.moveToNext()) {
        values.add(rows.getString(0));
      }
    }
    // This helper is released here so no connection of its own stays open after the read.
    helper.release();
    return values;
  }

  /** The buy dialog is showing; it is closed again. */
  protected static void assertBuyDialog() {
    AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(buy.isShowing());
    assertEquals("This option comes with the full version.", shadowOf(buy).getMessage());
    // Dismissed so a later check on the latest dialog does not find this one still showing.
    buy.dismiss();
  }

  /** The pattern of the last vibration, or null. */
  protected long[] vibration() {
    return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
  }

  protected static void idle() {
    // Runs every task due on the main looper, on this thread, before returning.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until done, for work that the app hands to threads of its own. */
  protected static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 1000 rounds of idle plus a 10 ms sleep, about ten seconds; the idle and check after
    // the loop let a result posted during the last sleep still count.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      idle();
      Thread.sleep(10);
    }
    idle();
    if (!done.getAsBoolean()) {
      fail("timed out");
    }
  }

  protected Intent nextActivity() {
    return shadowOf(app).getNextStartedActivity();
  }

  protected <T extends Activity> T start(Class<T> type, Intent intent) {
    // The shown window gets the focus, as on a phone.
    return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
  }

  /** Starts the launcher activity as the home screen does. */
  protected Preferences openSettings() {
    return start(Preferences.class, Launcher.home(app));
  }

  /** Taps the row with this key, opening each sub-screen on the way to it. */
  protected static void click(Preferences settings, String key) {
    List<Preference> path = new ArrayList<>();
    if (!find(settings.getPreferenceScreen(), key, path)) {
      fail("no row " + key);
    }
    ListView list = settings.getListView();
    // After a sub-screen is tapped, the next row is looked for in the list of the dialog that
    // screen opened.
    for (Preference row : path) {
      tap(list, row);
      if (row instanceof PreferenceScreen) {
        list = ((PreferenceScreen) row).getDialog().findViewById(android.R.id.list);
      }
    }
  }

  private static void tap(ListView list, Preference row) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Rows are matched by identity; the click passes no view and uses the position as the id,
      // and a row missing from the shown list fails the test.
      if (list.getAdapter().getItem(i) == row) {
        list.performItemClick(null, i, i);
        idle();
        return;
      }
    }
    fail("row not shown: " + row.getKey());
  }

  private static boolean find(PreferenceGroup group, String key, List<Preference> path) {
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference row = group.getPreference(i);
      if (key.equals(row.getKey())) {
        path.add(row);
        return true;
      }
      // A category lists its rows in the same list; a sub-screen opens a list of its own.
      if (row instanceof PreferenceGroup) {
        path.add(row);
        if (find((PreferenceGroup) row, key, path)) {
          // A category is taken off the path once the key is found, because its rows are tapped in
          // the parent's list; a screen stays, since tapping it opens the list that holds the key.
          // For example, a key in a category inside a sub-screen gives the path [sub-screen, key].
          if (!(row instanceof PreferenceScreen)) {
            path.remove(row);
          }
          return true;
        }
        // On failure the group pushed above is popped; the deeper calls have already popped their
        // own.
        path.remove(path.size() - 1);
      }
    }
    return false;
  }
}
