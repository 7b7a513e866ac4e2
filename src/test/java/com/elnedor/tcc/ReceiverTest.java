/*
 * TinyReceiver's handling of the ordered outgoing-call broadcast is checked both ways. A number
 * let through keeps its result data, is not aborted and starts nothing. A number that is stopped
 * has its result data cleared, the broadcast aborted and CallPrompt started with the number. dial
 * sends the broadcast with the number as initial result data and returns the registered
 * TinyReceiver, so its pending result can be read.
 */
package com.elnedor.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import app.call.CallHelper;
import app.preferences.SettingsStore;

import com.elnedor.tcc.controls.CallPrompt;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class ReceiverTest extends AppCase {

  /** Sends the ordered broadcast as the system does when a call is dialed; returns the app's receiver. */
  private BroadcastReceiver dial(String number) {
    Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    app.sendOrderedBroadcast(call, null, null, null, Activity.RESULT_OK, number, null);
    idle();
    // Only receivers registered with the application are searched; if none is a TinyReceiver the
    // test fails.
    for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
      if (wrapper.getBroadcastReceiver() instanceof TinyReceiver) {
        return wrapper.getBroadcastReceiver();
      }
    }
    throw new AssertionError("TinyReceiver is not registered");
  }

  @Test
  public void outgoingCallOpensThePrompt() {
    addData(addContact("Ann", null), "phone_v2", "555-0100", Phone.TYPE_MOBILE, null);
    BroadcastReceiver receiver = dial("555-0100");
    assertNull(shadowOf(receiver).getOriginalPendingResult().getResultData());
    assertTrue(shadowOf(receiver).isBroadcastAborted());
    Intent prompt = nextActivity();
    assertEquals(CallPrompt.class.getName(), prompt.getComponent().getClassName());
    assertEquals("555-0100", prompt.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
  }

  private void assertLetThrough(String number) {
    BroadcastReceiver receiver = dial(number);
    assertEquals(number, shadowOf(receiver).getOriginalPendingResult().getResultData());
    assertFalse(number, shadowOf(receiver).isBroadcastAborted());
    assertNull(number, nextActivity());
  }

  @Test
  public void callsLetThrough() {
    // Stores an excluded_contacts entry whose value is 555 0199; the later dial of 555-0199 is let
    // through even though its digits are grouped differently.
    SettingsStore.storeSetting(app, "excluded_contacts", "\u2591555 0199\u2591555 0199", "555 0199");
    set("enabled", false);
    // Each step below turns off the reason that let the previous number through and tries the next
    // one: disabled, protection off, blank and emergency numbers, USSD, Bluetooth, an excluded
    // number and a pending call.
    assertLetThrough("5550100");
    set("enabled", true);
    set("outgoing_protect", false);
    assertLetThrough("5550100");
    set("outgoing_protect", true);
    assertLetThrough(" ");
    assertLetThrough("911");
    set("ussd", true);
    assertLetThrough("*100#");
    set("bluetooth", true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
    idle();
    assertLetThrough("5550100");
    set("bluetooth", false);
    assertLetThrough("555-0199");
    CallHelper.pendingCall = true;
    assertLetThrough("5550100");
    // The pending call lets one dial through and is then cleared.
    assertFalse(CallHelper.pendingCall);
    // Once nothing lets it through, the prompt opens.
    assertTrue(shadowOf(dial("5550100")).isBroadcastAborted());
  }

  @Test
  public void bluetoothConnectionIsStoredAndCleared() {
    String key = BluetoothDevice.ACTION_ACL_CONNECTED;
    // The action string itself is the settings key that stores the connection.
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
    idle();
    assertEquals(true, SettingsStore.getSetting(app, key, false));
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    idle();
    assertEquals(false, SettingsStore.getSetting(app, key, true));
    set(key, true);
    // Turning the adapter off clears the stored connection, just as a disconnect does.
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    idle();
    assertEquals(false, SettingsStore.getSetting(app, key, true));
  }
}
