/*
 * Keeps the incoming-call layer tied to a started service: startLayer and stopLayer both go
 * through setRunning, which starts or stops this service. A start marked with
 * START_FLAG_REDELIVERY reloads settings and shows the layer, and destroying the service hides it
 * again.
 */
package com.elnedor.tcc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elnedor.tcc.controls.IncomingLayer;

public class TinyIncomingLayerService extends Service {

  public static synchronized void startLayer (Context context) {
    setRunning(context, true);
  }

  private static void setRunning (Context context, boolean toStart) {
    try {
    Intent intent = new Intent(context, TinyIncomingLayerService.class);
    if (toStart) {
      // The flag set here is the marker that onStartCommand checks before showing the layer.
      intent.addFlags(Service.START_FLAG_REDELIVERY);
      context.startService(intent);
    }
    else {
      context.stopService(intent);
    }
    }
    catch (Exception e) {
        Log.e("TinyIncomingLayerService", "Error processing incoming layer service.", e);
    }
  }

  public static synchronized void stopLayer (Context context) {
    setRunning(context, false);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    IncomingLayer.hide(getApplicationContext());
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Only an intent whose flags equal that value exactly reloads settings and shows the layer;
      // a sticky restart delivers a null intent and shows nothing.
      if (intent.getFlags() == Service.START_FLAG_REDELIVERY) {
        app.preferences.SettingsStore.reloadSettings(getApplicationContext());
        IncomingLayer.show(getApplicationContext());
      }
    }
    return Service.START_STICKY;
  }

}
