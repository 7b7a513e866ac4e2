/*
 * Runs call-log requests in the background as an IntentService: callers use sendRequest, which
 * waits briefly and then starts the service with the action name as a boolean extra. A view
 * request pauses, then imports the system call log through CallLogDataHelper. An edit request
 * opens the contacts app's show-or-create screen for the given number. After each request the
 * service stops itself and runs the license validation.
 */
package com.elnedor.tcc;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import app.calllog.CallLogDataHelper;
import app.license.LicenseCheck;

import java.util.List;

public class TinyCallLogService extends IntentService{

  public TinyCallLogService() {
    super("TinyCallLogService");
    Log.d("TinyCallLogService", "Started.");
  }

    /**
     * Static and synchronized, so callers on the class lock go through one at a time. It sleeps
     * 2000 ms if an instance of this service is already running, otherwise 250 ms.
     */
    public static synchronized void waitForRunningService(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service.getClassName().endsWith("TinyCallLogService")) {
                SystemClock.sleep(2000);
              return;
            }
        }
        SystemClock.sleep(250);
    }

  /**
   * The action string becomes an extra key set to true, and the phone number is attached only for
   * the edit action.
   */
  public static synchronized void sendRequest(Context context, String action, String phoneNumber) {
    
    waitForRunningService(context);

    Intent intent = new Intent(context, TinyCallLogService.class);
    intent.putExtra(action, true);
    if (action == Intent.ACTION_EDIT) intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
    context.startService(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
    if (intent.hasExtra(Intent.ACTION_VIEW)) {
        // Waits 2000 ms before importing; any failure is logged, and stopSelf runs in every case.
        SystemClock.sleep(2000);
      new CallLogDataHelper(getApplicationContext()).importSystemCallLog(getApplicationContext(), 5);
    }
    else if (intent.hasExtra(Intent.ACTION_EDIT)) {
      String phoneNum = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER); // get the phone number
      Intent startAddContact = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse(String.format("tel: %s", phoneNum)));
      startAddContact.addCategory(Intent.CATEGORY_DEFAULT);
      startAddContact.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      startAddContact.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(startAddContact);
    }
    } catch (Exception e) {
      Log.e("TinyCallLogService", "Error storing log.", e);
    }
    finally {
      stopSelf();
    }
    LicenseCheck.checkValidations(getApplicationContext());
    Log.d("TinyCallLogService", "Stopped.");
  }

}
