/*
 * These tests cover the app's own call log as fed from the phone's: the import from settings,
 * logging after a call ends, and the edit request handled by TinyCallLogService. runCallLogService
 * takes the service intent the app started, checks its target and runs onHandleIntent on the test
 * thread, so the work is finished when it returns.
 */
package com.elnedor.tcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CallLogTest extends AppCase {

  static final long DAY = 86400000L;

  /** Starts the service intent that the app recorded and hands it to the service, as the system does. */
  void runCallLogService() {
    Intent request = shadowOf(app).getNextStartedService();
    assertEquals(TinyCallLogService.class.getName(), request.getComponent().getClassName());
    Robolectric.buildService(TinyCallLogService.class, request).create().get().onHandleIntent(request);
  }

  @Test
  public void importKeepsTheRecentCallsOnce() throws Exception {
    long now = System.currentTimeMillis();
    addCall(now - DAY, Calls.OUTGOING_TYPE, "5550100", 60, "Ann");
    addCall(now - 2 * DAY, Calls.INCOMING_TYPE, "5550101", 30, null);
    // The call forty days back is left out of the import, while the calls one and two days back
    // are kept.
    addCall(now - 40 * DAY, Calls.INCOMING_TYPE, "5550102", 30, null);
    Preferences settings = openSettings();
    // Importing twice yields the same two stamps, oldest first, so a repeat adds no duplicates.
    for (int run = 0; run < 2; run++) {
      click(settings, "call_log_import");
      Dialog progress = ShadowDialog.getLatestDialog();
      assertTrue(progress instanceof ProgressDialog);
      // The import reports through a progress dialog, and the dialog closing marks its end.
      waitFor(() -> !progress.isShowing());
      assertEquals(List.of(String.valueOf(now - 2 * DAY), String.valueOf(now - DAY)), logged("time_stamp"));
    }
  }

  @Test
  public void callEndPlaysFeedbackAndLogsTheCall() {
    long now = System.currentTimeMillis();
    set("call_end_action", "1");
    set("call_log_enabled", true);
    set("call_log_limit_time_stamp", now - 60000);
    addCall(now - 120000, Calls.OUTGOING_TYPE, "5550100", 60, null);
    addCall(now - 30000, Calls.OUTGOING_TYPE, "5550101", 60, null);
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    idle();
    // With call_end_action "1", the IDLE state yields the vibration {0, 60, 0}.
    assertArrayEquals(new long[] {0, 60, 0}, vibration());
    runCallLogService();
    assertEquals(List.of(String.valueOf(now - 30000)), logged("time_stamp"));
  }

  @Test
  public void addContactOpensTheContactScreen() {
    TinyCallLogService.sendRequest(app, Intent.ACTION_EDIT, "5550100");
    runCallLogService();
    Intent screen = nextActivity();
    assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", screen.getAction());
    assertEquals("tel", screen.getData().getScheme());
    // The number is trimmed before comparing, so spaces around it in the tel: URI do not matter.
    assertEquals("5550100", screen.getData().getSchemeSpecificPart().trim());
  }
}
