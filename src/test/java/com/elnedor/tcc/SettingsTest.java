package com.elnedor.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import app.preferences.SettingsStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppCase {

  @Test
  public void settingsOpenStoreAndGreyOut() {
    Preferences settings = openSettings();
    for (String screen : new String[] {"screen_general_settings", "screen_quick_access",
        "screen_proximity_settings", "screen_exceptions", "screen_exclude_contacts",
        "screen_appearance", "screen_actions", "screen_pin_lock", "screen_call_log"}) {
      click(settings, screen);
      assertTrue(screen, ((PreferenceScreen) settings.findPreference(screen)).getDialog().isShowing());
    }

    click(settings, "outgoing_protect");
    assertEquals(false, SettingsStore.getSetting(app, "outgoing_protect", true));
    assertFalse(((CheckBoxPreference) openSettings().findPreference("outgoing_protect")).isChecked());

    click(settings, "call_end_action");
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
    idle();
    assertEquals("2", SettingsStore.getSetting(app, "call_end_action", "0"));
    assertEquals("When a call ends: Tone", openSettings().findPreference("call_end_action").getTitle());

    click(settings, "enabled");
    assertEquals(false, SettingsStore.getSetting(app, "enabled", true));
    for (String screen : new String[] {"screen_general_settings", "screen_appearance",
        "screen_call_log", "call_log_view", "screen_actions", "screen_pin_lock"}) {
      assertFalse(screen, settings.findPreference(screen).isEnabled());
    }
  }
}
