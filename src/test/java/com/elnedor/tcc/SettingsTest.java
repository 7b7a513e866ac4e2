/*
 * The settings screen is driven by key through AppCase.click: every sub-screen opens, checkbox and
 * list rows write to SettingsStore and show on a freshly opened screen, and switching enabled off
 * greys out the dependent rows. The excluded-number rows add, list and remove entries in the
 * excluded_contacts file. The buy, pin, notes, logo and warning rows are checked too, including
 * how the screen changes when another package is installed.
 */
package com.elnedor.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import app.license.LicenseCheck;
import app.preferences.SettingsStore;

import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppCase {

  @Test
  public void settingsOpenStoreAndGreyOut() {
    Preferences settings = openSettings();
    for (String screen : new String[] {"screen_general_settings", "screen_quick_access",
        "screen_proximity_settings", "screen_exceptions", "screen_exclude_contacts",
        "screen_appearance", "screen_actions", "screen_pin_lock", "screen_call_log"}) {
      click(settings, screen);
      // Each tap on a sub-screen must leave its dialog showing.
      assertTrue(screen, ((PreferenceScreen) settings.findPreference(screen)).getDialog().isShowing());
    }

    click(settings, "outgoing_protect");
    assertEquals(false, SettingsStore.getSetting(app, "outgoing_protect", true));
    // A new screen reads the stored value, so the unchecked box comes from storage, not from the
    // old view.
    assertFalse(((CheckBoxPreference) openSettings().findPreference("outgoing_protect")).isChecked());

    click(settings, "call_end_action");
    // The third entry is stored as the string "2" and named in the row's title.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
    idle();
    assertEquals("2", SettingsStore.getSetting(app, "call_end_action", "0"));
    assertEquals("When a call ends: Tone", openSettings().findPreference("call_end_action").getTitle());

    click(settings, "enabled");
    assertEquals(false, SettingsStore.getSetting(app, "enabled", true));
    for (String screen : new String[] {"screen_general_settings", "screen_appearance",
        "screen_call_log", "call_log_view", "screen_actions", "screen_pin_lock"}) {
      // With enabled off these rows are disabled rather than removed, so findPreference still
      // finds them.
      assertFalse(screen, settings.findPreference(screen).isEnabled());
    }
  }

  /** Types a number into the add_number dialog and confirms it. */
  static void addNumber(Preferences settings, String number) {
    click(settings, "add_number");
    ((EditTextPreference) settings.findPreference("add_number")).getEditText().setText(number);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  @Test
  public void excludedNumbersAreStoredListedAndRemoved() {
    Preferences settings = openSettings();
    addNumber(settings, "555 0100");
    addNumber(settings, "555 0100");
    addNumber(settings, " 5 ");
    addNumber(settings, "555 0199");
    // Four adds, one a repeat and one a single digit, leave only two entries in the file.
    assertEquals(2, SettingsStore.loadProperties(app, "excluded_contacts").size());

    // Reopened so the list category is built from the file.
    settings = openSettings();
    PreferenceCategory list = (PreferenceCategory) settings.findPreference("excluded_list");
    assertEquals(2, list.getPreferenceCount());
    Preference row = list.getPreference(0);
    String removed = row.getTitle().toString();
    // Tapping a listed number removes it from the category and from the file, and its title is no
    // longer among the stored values.
    click(settings, row.getKey());
    assertEquals(1, list.getPreferenceCount());
    Properties left = SettingsStore.loadProperties(app, "excluded_contacts");
    assertEquals(1, left.size());
    assertFalse(left.containsValue(removed));

    click(settings, "add_contact");
    // Adding from contacts opens the buy dialog instead.
    assertBuyDialog();
  }

  @Test
  public void buyNotesLogoAndWarningRows() {
    Preferences settings = openSettings();
    click(settings, "buy");
    Intent market = nextActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    // The buy row opens the same URL that BuyClickListener uses.
    assertEquals(LicenseCheck.getMarketUrl(), market.getDataString());
    // The rate row is only offered to an install with the release certificate.
    assertNull(settings.findPreference("rate"));
    // The warning row is absent while the other package below is not installed.
    assertNull(settings.findPreference("warning"));

    click(settings, "pin_enabled");
    assertBuyDialog();
    // The box stays off in storage after the buy dialog.
    assertEquals(false, SettingsStore.getSetting(app, "pin_enabled", true));

    click(settings, "proximity_notes");
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
        .startsWith(app.getString(R.string.proximity_summary)));

    // getView with no convert view and no parent builds the row outside any list.
    View logo = settings.findPreference("logo").getView(null, null);
    assertEquals("Call Confirmation 1.0", ((TextView) logo.findViewById(R.id.title)).getText().toString());

    PackageInfo other = new PackageInfo();
    other.packageName = "com.elnedor.tccp";
    other.applicationInfo = new ApplicationInfo();
    other.applicationInfo.packageName = other.packageName;
    // Once a package with this other name is installed, a fresh screen disables enabled, stores it
    // as false, drops the buy row and shows a warning row.
    shadowOf(app.getPackageManager()).installPackage(other);
    settings = openSettings();
    assertFalse(settings.findPreference("enabled").isEnabled());
    assertEquals(false, SettingsStore.getSetting(app, "enabled", true));
    assertNull(settings.findPreference("buy"));
    click(settings, "warning");
    Intent uninstall = nextActivity();
    assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
    // The warning row asks to uninstall the app's own package through ACTION_DELETE.
    assertEquals("package:com.elnedor.tcc", uninstall.getDataString());
  }
}
