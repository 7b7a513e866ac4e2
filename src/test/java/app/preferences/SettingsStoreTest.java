/*
 * getSetting converts the stored value to the type of the default and returns the default when the
 * value cannot be read that way. storeSetting and removeSetting on other property files leave the
 * settings cache alone.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;

import com.elnedor.tcc.AppCase;

import org.junit.Test;

public class SettingsStoreTest extends AppCase {

  @Test
  public void readsAndStoresEachType() {
    SettingsStore.putSetting(app, "timeout", "abc");
    SettingsStore.putSetting(app, "style", 4);
    SettingsStore.putSetting(app, "vibrate_popup", "TRUE");
    SettingsStore.putSetting(app, "proximity", "yes");
    SettingsStore.putSetting(app, "pin_value", "12");
    assertEquals(15, SettingsStore.getSetting(app, "timeout", 15));
    assertEquals(4, SettingsStore.getSetting(app, "style", 0));
    // An int stored as 4 reads back as the text "4" when the default is a String.
    assertEquals("4", SettingsStore.getSetting(app, "style", ""));
    assertEquals(true, SettingsStore.getSetting(app, "vibrate_popup", false));
    // Text that is not "true" in some letter case reads as false, not as the default.
    assertEquals(false, SettingsStore.getSetting(app, "proximity", true));
    assertEquals(12, SettingsStore.getSetting(app, "pin_value", 0));
    assertEquals(true, SettingsStore.getSetting(app, "missing", true));

    // Other files do not pass through the settings cache.
    SettingsStore.storeSetting(app, "excluded_contacts", "style", "5");
    assertEquals(4, SettingsStore.getSetting(app, "style", 0));
    assertEquals("5", SettingsStore.loadProperties(app, "excluded_contacts").getProperty("style"));
    SettingsStore.removeSetting(app, "excluded_contacts", "style");
    assertEquals(0, SettingsStore.loadProperties(app, "excluded_contacts").size());

    // A fresh load reads what is on disk.
    SettingsStore.reloadSettings(app);
    // Still 4 after reloading, so putSetting also wrote the value to the file.
    assertEquals(4, SettingsStore.getSetting(app, "style", 0));
  }
}
