/*
 * Checks the overlay that covers the screen while the phone rings, and the gestures that remove
 * it. `phoneState` broadcasts a phone state change, and `ring` sends the ringing state. `ring`
 * then checks that the app asked for `TinyIncomingLayerService`, builds that service from the
 * recorded intent, runs `create` and `startCommand`, and expects two windows that hold the unlock
 * control. `windows` reads the views that the shadow window manager holds, so the count shows each
 * window the service added and has not removed.
 */
package com.elnedor.tcc.controls;

import static com.elnedor.tcc.controls.PromptTest.slide;
import static com.elnedor.tcc.controls.PromptTest.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.elnedor.tcc.AppCase;
import com.elnedor.tcc.R;
import com.elnedor.tcc.TinyIncomingLayerService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class IncomingLayerTest extends AppCase {

  /** The windows of the incoming layer: those holding the unlock control. */
  static List<View> windows() {
    // The method looks up the window manager through the application rather than an instance, so
    // it stays static and `PreviewTest` can count the same windows.
    WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    return ((ShadowWindowManagerImpl) shadowOf(manager)).getViews().stream()
        .filter(window -> window.findViewById(R.id.unlock) != null).collect(Collectors.toList());
  }

  void phoneState(String state) {
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    idle();
  }

  /** The phone rings: the receiver asks for the layer service, which the system then starts. */
  ServiceController<TinyIncomingLayerService> ring() {
    phoneState(TelephonyManager.EXTRA_STATE_RINGING);
    // Robolectric only records `startService` calls and does not run them, so the test takes the
    // recorded intent and builds the service from it.
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(TinyIncomingLayerService.class.getName(), start.getComponent().getClassName());
    ServiceController<TinyIncomingLayerService> service =
        Robolectric.buildService(TinyIncomingLayerService.class, start).create().startCommand(0, 1);
    idle();
    // Each ring yields two unlock windows. The tests below slide the one at index 1 and treat
    // index 0 as its mirror.
    assertEquals(2, windows().size());
    return service;
  }

  SeekBar slider(int window) {
    return windows().get(window).findViewById(R.id.unlock);
  }

  @Test
  public void ringingLocksUntilSlidOrAnswered() {
    ring();
    // A slide across the full width removes both windows at once.
    slide(slider(1), slider(1).getWidth());
    assertEquals(0, windows().size());

    ServiceController<TinyIncomingLayerService> service = ring();
    // Going off-hook only makes the app ask for the service to stop; Robolectric records that
    // request but does not destroy the service.
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
    assertEquals(TinyIncomingLayerService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // The window count drops to 0 only after `destroy()`, so the windows go away when the service
    // is torn down.
    service.destroy();
    assertEquals(0, windows().size());

    set("sliding_lock", false);
    // With `sliding_lock` off, a plain click on the unlock control of either window is enough to
    // remove both.
    ring();
    windows().get(0).findViewById(R.id.unlock).performClick();
    assertEquals(0, windows().size());
  }

  @Test
  public void shortOrJumpingSlidesKeepTheLock() {
    ring();
    SeekBar main = slider(1), mirror = slider(0);
    slide(main, main.getWidth() / 2);
    // A slide that ends halfway snaps back to progress 0.
    assertEquals(0, main.getProgress());
    // The mirror window's control is invisible after this slide.
    assertEquals(View.INVISIBLE, mirror.getVisibility());
    touch(main, MotionEvent.ACTION_DOWN, main.getPaddingLeft());
    // A move that jumps from the thumb straight to the far end in one event is ignored, and
    // lifting there still leaves both windows.
    touch(main, MotionEvent.ACTION_MOVE, main.getWidth());
    assertEquals(0, main.getProgress());
    touch(main, MotionEvent.ACTION_UP, main.getWidth());
    assertEquals(2, windows().size());
  }
}
