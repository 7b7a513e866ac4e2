/*
 * Builds the settings screen from a preference XML, loads each entry's stored value from
 * SettingsStore into its widget, and registers this activity as the change and click listener.
 * Changes go through onPreferenceChange, which writes the new value to the store and then updates
 * titles, enables dependent entries or launches a preview. Clicks go through onPreferenceClick,
 * which opens dialogs, market pages or call-log tools, or removes an excluded number. Excluded
 * numbers live in the separate excluded_contacts store, keyed by a marker-delimited name and
 * number, and are mirrored as plain entries in the excluded_list category. The visible flag is
 * shared by these paths: when it is still set, onPause ends the process.
 */
package com.elnedor.tcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calllog.CallLogDataHelper;
import app.calllog.CallLogDialog;
import app.call.ProcessKiller;
import app.license.LicenseCheck;

import com.elnedor.tcc.controls.CallPrompt;
import com.elnedor.tcc.controls.IncomingLayer;
import com.elnedor.tcc.controls.PromptView;

import java.util.Map;
import java.util.Properties;

/**
 * Settings Activity.
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

  /**
   * True while this screen is the one in front. onPause ends the process only when it is true, so
   * paths that open another activity from here clear it first, and onResume and onActivityResult
   * set it back.
   */
  protected boolean visible;

  /**
   * Maps a stored list value to its display text by parsing it as an index into the string array;
   * for example "2" gives the third item. A non-numeric or out-of-range value is logged and yields
   * "", so callers always get a non-null label.
   */
  private String getArrayItem(int item, String value) {
    String ret;
    try {
      ret = getResources().getStringArray(item)[Integer.parseInt(value)];
    }
    catch (Exception e) {
      Log.e("Preferences", "Error retrieving Array Item description.", e);
      ret = "";
    }
    return ret;
  }

    /**
     * setDynamicTitle fills the title and may reset a bad index to "0", and that same value is
     * then selected in the list so the widget and the title agree. The returned value lets
     * onCreate act on it, as it does for style.
     */
    private String initListPreference(String preference, int arrayResId, String defaultValue) {
    String ret;
    ret = setDynamicTitle(preference, arrayResId, defaultValue);
    ((ListPreference)findPreference(preference)).setValue(ret);
    findPreference(preference).setOnPreferenceChangeListener(this);
    ((ListPreference)findPreference(preference)).setDialogTitle("");
    return ret;
  }

  private void showPreview() {
        // Cleared before the preview starts, so the pause it causes does not end the process.
        visible = false;
        Intent intent = new Intent(this, CallPrompt.class);
        intent.putExtra("is_preview", true);
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, "+1234567890");
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
  }

  private void showToast(int msgRes, String name, String summary) {
    try {
            String s = getString(msgRes);
                // When name and summary differ, ignoring case, the text is message, blank line,
                // name, newline, summary; for example "Added", "Ann", "123" gives
                // "Added\n\nAnn\n123". When they match, as for a number added without a name, it
                // is message, blank line, number. If centring the toast's text view throws, the
                // failure is only logged and the toast is not shown.
                Toast t = Toast.makeText(this, (name.compareToIgnoreCase(summary) != 0 ? s.concat("\n\n").concat(name) : s.concat("\n")).concat("\n").concat(summary), Toast.LENGTH_SHORT);
                ((TextView)((LinearLayout)t.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
                t.show();
    }
    catch (Exception e) {
      Log.e("Preferences", "Error showing action toast.", e);
    }
  }

  /**
   * Stores one excluded number under a composite key in excluded_contacts, then shows a toast and
   * redraws the list. Callers are onActivityResult with a picked contact and onPreferenceChange
   * with a typed number.
   */
  private void addExcludedContact(String name, String phoneNumber) {
    Properties c = app.preferences.SettingsStore.loadProperties(getApplicationContext(), "excluded_contacts");
    // A blank or null name falls back to the number, so the key and the list title are never
    // empty.
    if (name == null || name.trim().length() == 0) {
      name = phoneNumber;
    }
    // Example: name "Ann" and number "123" give the marker, then ANN, the marker, then 123.
    // Upper-casing makes entries that differ only in letter case share one key, so containsKey
    // treats them as duplicates.
    String key = "░".concat(name).concat("░").concat(phoneNumber).toUpperCase();
    // Only a new key is written, announced and redrawn; a duplicate does nothing visible.
    if (!c.containsKey(key)) {
      app.preferences.SettingsStore.storeSetting(getApplicationContext(), "excluded_contacts", key, phoneNumber);

      showToast(R.string.added, name, phoneNumber);

      rebuildExcludedList();
    }
    c.clear();
  }

  /**
   * Fills excluded_list from the store. Runs when the screen is created and after each addition.
   */
  private void rebuildExcludedList() {
      {
        // Every entry is removed and re-added from the store, so the on-screen list always matches
        // excluded_contacts after an addition.
        PreferenceCategory excludedList = (PreferenceCategory)findPreference("excluded_list");
        excludedList.removeAll();
            excludedList.setOrderingAsAdded(true);
            {
              Properties props = app.preferences.SettingsStore.loadProperties(getApplicationContext(), "excluded_contacts");
              if (props.size() > 0) {
                ForegroundColorSpan fcs = new ForegroundColorSpan(0xff87c887);
                String key;
                for(Map.Entry<Object, Object> entry : props.entrySet()) {
                  key = (String)entry.getKey();
                  // The title is the name part of the key, between the leading marker and the
                  // second one. Keys are upper-cased, so a contact saved as "Ann" is shown as ANN.
                  SpannableStringBuilder styledString = new SpannableStringBuilder(key.substring(1, key.indexOf("░", 1)));
                  styledString.setSpan(fcs, 0, styledString.length(), 0);
                  Preference p = new Preference(getApplicationContext());
                  p.setKey(key);
                  p.setTitle(styledString);
                  // The number is shown as a summary only when it differs from the title, so
                  // numbers stored without a name appear just once.
                  if (styledString.toString().compareToIgnoreCase(entry.getValue().toString()) != 0) {
                    p.setSummary(entry.getValue().toString());
                  }
                  else {
                    p.setSummary("");
                  }
                  // Not persisted, because these entries mirror excluded_contacts rather than the
                  // default preferences. Clicks reach onPreferenceClick, which recognises them by
                  // the key's leading marker.
                  p.setPersistent(false);
                  p.setOnPreferenceClickListener(this);
                  excludedList.addPreference(p);
                }
                props.clear();
              }
            }
      }
  }

  /**
   * Checks the box from the stored value, with bDefault passed as the default, and routes later
   * changes to onPreferenceChange. The cast requires the stored setting to be a Boolean.
   */
  private void initCheckBoxPreference(String preference, boolean bDefault) {
    ((CheckBoxPreference)findPreference(preference)).setChecked((Boolean)app.preferences.SettingsStore.getSetting(getApplicationContext(), preference, bDefault));
    findPreference(preference).setOnPreferenceChangeListener(this);
  }

  /**
   * Toggles the six dependent screens and entries together. It is called from onCreate, when
   * "enabled" changes, and from onResume when the other package is found.
   */
  private void setScreensEnabled(boolean enabled) {
    findPreference("screen_general_settings").setEnabled(enabled);
    findPreference("screen_appearance").setEnabled(enabled);
    findPreference("screen_call_log").setEnabled(enabled);
    findPreference("call_log_view").setEnabled(enabled);
    findPreference("screen_actions").setEnabled(enabled);
    findPreference("screen_pin_lock").setEnabled(enabled);
  }

  /**
   * Replaces the "%s" placeholder in the XML title with the stored value's label and returns the
   * stored value. The returned value may be reset to "0", but that reset is not written back to
   * the store.
   */
  private String setDynamicTitle(String preference, int itemResource, String defaultValue) {
    String result = "0";
    try {
      result = (String)app.preferences.SettingsStore.getSetting(getApplicationContext(), preference, defaultValue);
          String[] items = getResources().getStringArray(itemResource);
              String value;
              // The timeout entry stores the value it displays, such as "15", so it is substituted
              // as is; every other list stores an index into its array.
              if (preference != "timeout") {
        // Example: a stored "5" with a three-item array becomes "0", so the first label is shown.
        if (Integer.parseInt(result) >= items.length) {
          result = "0";
        }
        value = items[Integer.parseInt(result)];
              }
              else {
                value = result;
              }
          // After this first substitution the placeholder is gone, which is why onPreferenceChange
          // rebuilds titles from string resources instead of replacing "%s" again.
          value = findPreference(preference).getTitle().toString().replace("%s", value);
          findPreference(preference).setTitle(value);
    }
    catch (Exception e) {
      Log.e("Preferences", "Error setting dynamic title for: ".concat(preference), e);
          // On failure "ERROR" takes the placeholder's place, and result keeps whatever value was
          // last assigned before the exception.
          findPreference(preference).setTitle(findPreference(preference).getTitle().toString().replace("%s", "ERROR"));
    }
        return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // 1001 is the request code used with the contact picker. The columns are read by their
    // position in the projection: 0 is the display name and 1 is the number.
    if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
    if((data != null) && (data.getData() != null)) {
        Cursor cursor = getContentResolver().query(data.getData(), new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
        // Only the first row of the picked contact is used.
        if(cursor.moveToFirst()) {
              String phoneNumber = cursor.getString(1);
              String contactName = cursor.getString(0);
              addExcludedContact(contactName, phoneNumber);
       }
        cursor.close();
    }
    }
    // Restored whether or not a contact was picked, so a later pause ends the process again.
    visible = true;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    visible = true;
    // Every findPreference call below depends on keys defined in this XML; a missing key would
    // make the casts and calls throw.
    addPreferencesFromResource(R.xml.settings);
    findPreference("logo").setLayoutResource(R.layout.logo);

    findPreference("buy").setOnPreferenceClickListener(this);

    // The master switch defaults to true, and its value decides at once whether the dependent
    // screens are usable.
    boolean enabled = (Boolean)app.preferences.SettingsStore.getSetting(getApplicationContext(), "enabled", true);
    ((CheckBoxPreference)findPreference("enabled")).setChecked(enabled);
    findPreference("enabled").setOnPreferenceChangeListener(this);
    setScreensEnabled(enabled);

initListPreference("timeout", R.array.timeouts, "15");
initCheckBoxPreference("outgoing_protect", true);
initCheckBoxPreference("incoming_protect", true);
findPreference("proximity_notes").setOnPreferenceClickListener(this);
initCheckBoxPreference("proximity", false);
        initCheckBoxPreference("proximity_position", true);
        initCheckBoxPreference("quick_access_enabled", true);
        initCheckBoxPreference("email", true);
initCheckBoxPreference("address", true);
initListPreference("call_start_action", R.array.call_actions, "0");
initListPreference("call_end_action", R.array.call_actions, "0");
        initCheckBoxPreference("vibrate_popup", false);
initListPreference("vibration", R.array.length_types, "0");
initCheckBoxPreference("loud_tones", false);
initListPreference("background", R.array.background_types, String.valueOf(0));
    // The style value must be read first, because it decides whether show_sms_button can be
    // toggled.
    String sStyleResult = initListPreference("style", R.array.style_types, String.valueOf(PromptView.STYLE_PLAIN));
        findPreference("show_sms_button").setEnabled(PromptView.supportsSmsButton(Integer.parseInt(sStyleResult)));
        initCheckBoxPreference("show_sms_button", true);
        String[] arrStyles = getResources().getStringArray(R.array.style_types);
        // The summary lists the names of the three styles by their indices in the style array.
        String showSmsButtonMsg = arrStyles[PromptView.STYLE_LARGE.intValue()].concat(", ").concat(arrStyles[PromptView.STYLE_LARGE_WIDE.intValue()]).concat(", ").concat(arrStyles[PromptView.STYLE_SLIDER.intValue()]);
        findPreference("show_sms_button").setSummary(getString(R.string.style, showSmsButtonMsg));
        initCheckBoxPreference("translucent_in", true);
        initCheckBoxPreference("sliding_lock", true);
        findPreference("preview_out").setOnPreferenceClickListener(this);
        findPreference("preview_in").setOnPreferenceClickListener(this);
findPreference("screen_exclude_contacts").setOnPreferenceClickListener(this);
        findPreference("add_contact").setOnPreferenceClickListener(this);
        ((EditTextPreference)findPreference("add_number")).setText("");
        findPreference("add_number").setOnPreferenceChangeListener(this);
        rebuildExcludedList();
initCheckBoxPreference("unknown_number", false);
initCheckBoxPreference("bluetooth", false);
initCheckBoxPreference("headset", false);
initCheckBoxPreference("screen", false);
initCheckBoxPreference("ussd", false);
initCheckBoxPreference("car_mode", false);
initCheckBoxPreference("voice_dialler", false);
initCheckBoxPreference("pin_enabled", false);
        ((EditTextPreference)findPreference("pin_value")).setText((String)app.preferences.SettingsStore.getSetting(getApplicationContext(), "pin_value", ""));
        findPreference("pin_value").setOnPreferenceChangeListener(this);
initCheckBoxPreference("pin_only", false);
initCheckBoxPreference("pin_once", false);
        // Reset each time the screen is created, so the once-per-session PIN state starts fresh.
        app.preferences.SettingsStore.putSetting(getApplicationContext(), "pin_once_done", false);

initCheckBoxPreference("call_log_enabled", false);
initListPreference("call_log_store", R.array.call_log_store_durations, "0");
        findPreference("call_log_view").setOnPreferenceClickListener(this);
        findPreference("call_log_import").setOnPreferenceClickListener(this);
    initCheckBoxPreference("call_log_filter_no_duration", true);
    initCheckBoxPreference("call_log_filter_miss", true);
    initCheckBoxPreference("call_log_hours_to_minutes", false);

          // These entries reuse add_number's widget layout so they show the same widget beside
          // their titles.
          findPreference("screen_quick_access").setWidgetLayoutResource(findPreference("add_number").getWidgetLayoutResource());
          findPreference("screen_proximity_settings").setWidgetLayoutResource(findPreference("add_number").getWidgetLayoutResource());
          findPreference("screen_exceptions").setWidgetLayoutResource(findPreference("add_number").getWidgetLayoutResource());
          findPreference("add_contact").setWidgetLayoutResource(findPreference("add_number").getWidgetLayoutResource());
          findPreference("screen_exclude_contacts").setWidgetLayoutResource(findPreference("add_number").getWidgetLayoutResource());
          findPreference("call_log_view").setWidgetLayoutResource(findPreference("add_number").getWidgetLayoutResource());
  }

  /**
   * Ends the process when the settings are left, unless one of the
   * app's own screens or pickers was opened from here.
   */
  @Override
    protected void onPause() {
      super.onPause();
        // Leaving the settings while the screen is still marked visible ends the whole process.
        if (visible) {
            ProcessKiller.kill("Preferences.onPause");
        }
    }

    @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    boolean result = true;

    try {
            if (preference.getKey().equals("pin_enabled")) {

        // pin_enabled is always rejected: the buy dialog is shown, false is stored, and returning
        // false leaves the box unchecked.
        LicenseCheck.showBuyDialog(this);
        app.preferences.SettingsStore.putSetting(getApplicationContext(), preference.getKey(), false);
              return false;
            }
      else {

        // A whitespace-only PIN is stored as "".
        if (preference.getKey().equals("pin_value") && ((String)newValue).trim().length() == 0) newValue = "";

      // The value is written first, so it stays saved even if a later step throws; the catch only
      // logs and still returns true.
      app.preferences.SettingsStore.putSetting(getApplicationContext(), preference.getKey(), newValue);

          if (preference.getKey().equals("enabled")) {
            setScreensEnabled((Boolean)newValue);
          }

          if (preference.getKey().equals("timeout")) {
            // The title is rebuilt from the formatted string resource because the placeholder was
            // consumed in onCreate.
            preference.setTitle(getString(R.string.timeout, ((String)newValue)));
          }

          else if (preference.getKey().equals("call_start_action")) {
            preference.setTitle(getString(R.string.call_start_action, getArrayItem(R.array.call_actions, ((String)newValue))));
          }

          else if (preference.getKey().equals("call_end_action")) {
            preference.setTitle(getString(R.string.call_end_action, getArrayItem(R.array.call_actions, ((String)newValue))));
          }

          else if (preference.getKey().equals("vibration")) {
            preference.setTitle(getString(R.string.vibration, getArrayItem(R.array.length_types, ((String)newValue))));
            app.call.CallHelper.vibrate(this);
          }

          else if (preference.getKey().equals("style")) {
            preference.setTitle(getString(R.string.style, getArrayItem(R.array.style_types, ((String)newValue))));
            // Whether the SMS button can be toggled follows the newly chosen style before the
            // preview opens.
            findPreference("show_sms_button").setEnabled(PromptView.supportsSmsButton(Integer.parseInt(((String)newValue))));
          showPreview();
          }

          else if (preference.getKey().equals("background")) {
            preference.setTitle(getString(R.string.background, getArrayItem(R.array.background_types, ((String)newValue))));
          showPreview();
          }

          else if (preference.getKey().equals("show_sms_button")) showPreview();

          else if (preference.getKey().equals("add_number")) {
            // Only input of two or more non-space characters is added. Returning false leaves the
            // edit field's text unchanged.
            if ((newValue != null) && ((String)newValue).trim().length() > 1) {
              addExcludedContact("", ((String)newValue).trim());
            }
            return false;
          }

          else if (preference.getKey().equals("call_log_enabled")) {
            // Records the time the call-log option was switched, whether it was turned on or off.
            app.preferences.SettingsStore.putSetting(getApplicationContext(), "call_log_limit_time_stamp", System.currentTimeMillis());
          }

      else if (preference.getKey().equals("loud_tones")) {
        app.call.CallHelper.playTone(getApplicationContext(), false, ToneGenerator.TONE_CDMA_CONFIRM);
      }

      else if (preference.getKey().equals("call_log_store")) {
        preference.setTitle(getString(R.string.call_log_store, getArrayItem(R.array.call_log_store_durations, ((String)newValue))));
      }

      }

    }
    catch (Exception e) {
      // Failures are logged, and result stays true, so the widget still accepts the change.
      Log.e("Preferences", "Error saving setting.", e);
    }

    // The signature check runs after each change that reaches this point; the early returns for
    // pin_enabled and add_number skip it.
    LicenseCheck.checkSignature(this);
    return result;
  }

    @Override
  public boolean onPreferenceClick(Preference preference) {
    // These four keys show the buy dialog and consume the click before any branch below is tried.
    if ((preference.getKey().compareTo("add_number") == 0) || (preference.getKey().compareTo("add_contact") == 0)) {
      LicenseCheck.showBuyDialog(this);
      return true;
    }
    if ((preference.getKey().compareTo("pin_only") == 0) || (preference.getKey().compareTo("pin_enabled") == 0)) {
            LicenseCheck.showBuyDialog(this);
            return true;
    }

    // Stays false for keys with no branch, leaving the default click handling in place.
    boolean result = false;

      if (preference.getKey().compareTo("add_contact") == 0) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        visible = false;
        startActivityForResult(intent, 1001);
        result = true;
      }

    else if (preference.getKey().compareTo("screen_exclude_contacts") == 0) {
      // Opening the exclusions screen gives the emergency entry a bold green title.
      SpannableStringBuilder styledString = new SpannableStringBuilder(getString(R.string.emergency));
      ForegroundColorSpan fcs = new ForegroundColorSpan(0xff3f7f3f);
      styledString.setSpan(fcs, 0, styledString.length(), 0);
      StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
      styledString.setSpan(boldStyle, 0, styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      findPreference("emergency").setTitle(styledString);
      result = true;
    }

    else if (preference.getKey().compareTo("buy") == 0) {
      try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // A failed launch is only logged, and result then stays false.
      intent.setData(Uri.parse(LicenseCheck.getMarketUrl()));
      startActivity(intent);
      result = true;
      }
      catch (Exception e) {
        Log.e("Preferences", "Error opening market.", e);
      }
    }
            else if (preference.getKey().compareTo("rate") == 0) {
      try {
        // Cleared so opening the market page does not end the process. Marking "rate" as true
        // makes onResume remove the entry later; result is true even if the launch fails.
        visible = false;
            Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=".concat(getPackageName())));
            startActivity(intent);
            app.preferences.SettingsStore.putSetting(getApplicationContext(), "rate", true);
      }
      catch (Exception e) {
        Log.e("Preferences", "Error opening market.", e);
      }
      result = true;
    }

    else if (preference.getKey().startsWith("░")) {
    app.preferences.SettingsStore.removeSetting(getApplicationContext(), "excluded_contacts", preference.getKey());
      ((PreferenceCategory)findPreference("excluded_list")).removePreference(preference);
          showToast(R.string.removed, preference.getTitle().toString(), preference.getSummary().toString());
          result = true;
    }

    else if (preference.getKey().equals("proximity_notes")) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setCancelable(true);
          builder.setTitle(R.string.proximity);
          builder.setMessage(getString(R.string.proximity_summary).concat("\n\n").concat(getString(R.string.proximity_warning)));
          builder.setNegativeButton(android.R.string.ok, new DismissDialogListener(this));
          AlertDialog dialog = builder.create();
          dialog.show();
          result = true;
    }

    else if (preference.getKey().equals("preview_out")) {
          showPreview();
          result = true;
    }
    else if (preference.getKey().equals("preview_in")) {
          // Stopping the service hides the layer through its onDestroy; hiding and showing again
          // here draws a fresh preview.
          TinyIncomingLayerService.stopLayer(getApplicationContext());
          IncomingLayer.hide(getApplicationContext());
          IncomingLayer.show(getApplicationContext());
          result = true;
      }

    else if (preference.getKey().equals("call_log_view")) {
      new CallLogDialog(preference.getContext(), null, 0).show();
      result = true;
      }

      else if (preference.getKey().equals("call_log_import")) {
        CallLogDataHelper.importWithProgress(preference.getContext());
        result = true;
      }

    return result;
  }

    @SuppressWarnings("deprecation")
  @Override
    protected void onResume() {
        super.onResume();
      visible = true;
    try {
            // Null checks are needed because an entry removed on an earlier resume stays removed.
            if ((findPreference("rate") != null)) {
              // The rate entry stays, with a listener and a black title, only when the app has not
              // been rated yet and LicenseCheck reports it genuine; otherwise it is removed.
              if (!(Boolean)app.preferences.SettingsStore.getSetting(getApplicationContext(), "rate", false)) {
                if (LicenseCheck.isGenuine(getApplicationContext())) {
                findPreference("rate").setOnPreferenceClickListener(this);
                findPreference("rate").setTitle(Html.fromHtml("<font color='#000000'>" + findPreference("rate").getTitle().toString() + "</font>"));
                }
                else {
                  getPreferenceScreen().removePreference(findPreference("rate"));
                }
              }
              else {
                    getPreferenceScreen().removePreference(findPreference("rate"));
              }
            }
            if ((findPreference("buy") != null)) {
              findPreference("buy").setTitle(Html.fromHtml("<font color='#000000'>" + findPreference("buy").getTitle().toString() + "</font>"));
            }
            try {
                // Throws when the other package is not installed
                getPackageManager().getApplicationEnabledSetting("com.elnedor.tccp");
                app.preferences.SettingsStore.putSetting(getApplicationContext(), "enabled", false);
              ((CheckBoxPreference)findPreference("enabled")).setChecked(false);
                findPreference("enabled").setEnabled(false);
                setScreensEnabled(false);
                if (findPreference("buy") != null) {
                    getPreferenceScreen().removePreference(findPreference("buy"));
                }
            if (findPreference("warning") != null) {
                  String title = "<small><font color='#da0000'><b>" + getResources().getString(R.string.warning);
                title = title + "</b></font><font color='#000000'> " + getResources().getString(R.string.warning_message) + "</font></small>";
                  findPreference("warning").setTitle(Html.fromHtml(title));
                  findPreference("warning").setOnPreferenceClickListener(new UninstallPreferenceListener(this));
                }
            } catch (Exception e) {
              if (findPreference("warning") != null) {
              getPreferenceScreen().removePreference(findPreference("warning"));
              }
            }
        }
        catch (Exception e) {
          // Outer failures are logged without the exception.
          Log.e("Preferences", "Error setting dynamic properties");
         }
  }

}
