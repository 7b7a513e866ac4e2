/*
 * Checks the prompt that opens before an outgoing call, and shares touch and lookup helpers with
 * the other control tests. `prompt` goes through `CallHelper.showCallPrompt`, starts `CallPrompt`
 * from the intent it recorded, and waits until `promptView` exists. Tests set a preference first.
 * They then drive the prompt by taps, slides, a timeout, a proximity reading or the alternatives
 * dialog. `assertDialed` checks the resulting `ACTION_CALL` intent; `nextActivity` gives null when
 * nothing started.
 */
package com.elnedor.tcc.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.call.CallHelper;
import app.calllog.CallLogDialog;

import com.elnedor.tcc.AppCase;
import com.elnedor.tcc.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

public class PromptTest extends AppCase {

  /** Opens the prompt for a number as CallHelper.showCallPrompt does, and waits for its contact lookup. */
  CallPrompt prompt(String number) throws Exception {
    CallHelper.showCallPrompt(app, number, false);
    CallPrompt prompt = start(CallPrompt.class, nextActivity());
    waitFor(() -> prompt.promptView != null);
    return prompt;
  }

  byte[] photo() throws Exception {
    try (InputStream in = app.getResources().openRawResource(R.drawable.avatar)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Reads the raw bytes of the avatar drawable so a contact can be stored with a photo.
      // `transferTo` needs Java 9 or later.
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  /** A view of the prompt's bubble; the prompt itself takes the id of the control last chosen. */
  static <T extends View> T find(CallPrompt prompt, int id) {
    // The search starts from the bubble, the first child of `promptView`, so `promptView`'s own id
    // is never matched.
    return ((ViewGroup) prompt.promptView).getChildAt(0).findViewById(id);
  }

  static String text(CallPrompt prompt, int id) {
    return ((TextView) find(prompt, id)).getText().toString();
  }

  /** One touch event at x along the view. */
  static void touch(View view, int action, float x) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now, y is fixed at 5 and meta state is 0. The `idle` call
    // after each event lets the view react before the next one.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 5, 0));
    idle();
  }

  /** A finger down and up again at one point of the view. */
  static void tap(View view) {
    // x = 5 lands just inside the left edge of the view.
    touch(view, MotionEvent.ACTION_DOWN, 5);
    touch(view, MotionEvent.ACTION_UP, 5);
  }

  void assertDialed(String number) {
    Intent call = nextActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    // The number must reach the URI unchanged: "5550100" must give "tel:5550100".
    assertEquals("tel:" + number, call.getDataString());
  }

  @Test
  public void promptShowsTheContactInEachStyle() throws Exception {
    long ann = addContact("Ann Lee", photo());
    // The number is stored with a dash while the prompt is asked for "5550100", so lookup must
    // ignore separators. The number field then shows the stored form.
    addData(ann, "phone_v2", "555-0100", Phone.TYPE_CUSTOM, "Boat");
    // Covers styles 0 to 5, each with a different background value: 0, 2, 4 and so on up to 10.
    for (int style = 0; style <= 5; style++) {
      set("style", style);
      set("background", style * 2);
      CallPrompt prompt = prompt("5550100");
      assertEquals("Ann Lee", text(prompt, R.id.name));
      assertEquals("555-0100", text(prompt, R.id.number));
      // A custom type shows its own label, followed by " ▼" (U+25BC).
      assertEquals("Boat \u25BC", text(prompt, R.id.label));
      ImageView photo = find(prompt, R.id.photo);
      assertEquals(View.VISIBLE, photo.getVisibility());
      assertNotNull(photo.getDrawable());
      // Finishing each prompt means the next pass checks a fresh one.
      prompt.finish();
    }
  }

  @Test
  public void callDialsWithFeedbackAndHangCloses() throws Exception {
    set("call_start_action", "1");
    // With `call_start_action` set to "1", a call tap gives the vibration pattern checked below.
    CallPrompt prompt = prompt("5550100");
    tap(find(prompt, R.id.call));
    assertDialed("5550100");
    // `pendingCall` is static and stays true after dialing, so it is reset by hand before the next
    // prompt.
    assertTrue(CallHelper.pendingCall);
    assertArrayEquals(new long[] {0, 60, 0}, vibration());
    assertTrue(prompt.isFinishing());

    CallHelper.pendingCall = false;
    prompt = prompt("5550100");
    tap(find(prompt, R.id.hang));
    assertTrue(prompt.isFinishing());
    // Hanging up only closes the prompt and starts no activity.
    assertNull(nextActivity());
  }

  @Test
  public void timeoutDialsAndClosesThePrompt() throws Exception {
    set("timeout", "1");
    // With `timeout` "1", the prompt stays open at first and later finishes and dials by itself.
    CallPrompt prompt = prompt("5550100");
    assertFalse(prompt.isFinishing());
    waitFor(prompt::isFinishing);
    assertDialed("5550100");
  }

  /** A finger on the thumb, moved in small steps to x and lifted there. */
  static void slide(SeekBar slider, int x) {
    // The thumb sits at the left padding when progress is 0, so the touch starts there.
    int thumb = slider.getPaddingLeft();
    touch(slider, MotionEvent.ACTION_DOWN, thumb);
    // Moves go in 2-pixel steps, so the bar follows a steady drag. From 10 to 20, moves land at
    // 10, 12 … 20; an odd distance ends one pixel short, and the final up event still lands at x.
    for (int at = thumb; at <= x; at += 2) {
      touch(slider, MotionEvent.ACTION_MOVE, at);
    }
    touch(slider, MotionEvent.ACTION_UP, x);
  }

  @Test
  public void fullSlideDialsAndShortSlideSnapsBack() throws Exception {
    set("style", PromptView.STYLE_SLIDER);
    CallPrompt prompt = prompt("5550100");
    SeekBar slider = find(prompt, R.id.call);
    slide(slider, slider.getWidth() / 2);
    // A half slide snaps back and dials nothing.
    assertEquals(0, slider.getProgress());
    assertNull(nextActivity());
    // A touch that lands far along the bar does not move it.
    touch(slider, MotionEvent.ACTION_DOWN, slider.getPaddingLeft());
    touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth());
    assertEquals(0, slider.getProgress());
    touch(slider, MotionEvent.ACTION_UP, slider.getWidth());
    assertNull(nextActivity());

    // Only a slide across the whole width dials.
    slide(slider, slider.getWidth());
    assertDialed("5550100");
  }

  @Test
  public void unknownNumberDialsAtOnce() throws Exception {
    set("unknown_number", true);
    // No contact holds 5550111, so with `unknown_number` set the prompt dials at once.
    CallHelper.showCallPrompt(app, "5550111", false);
    CallPrompt prompt = start(CallPrompt.class, nextActivity());
    // The test waits for the started activity rather than for `promptView`, which never appears in
    // this case.
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    assertDialed("5550111");
    assertNull(prompt.promptView);
  }

  @Test
  public void earHeldReadingCompletesTheCall() throws Exception {
    // The sensor's maximum range is set to 5 and the sensor is added before the prompt opens, so
    // the prompt can find it.
    Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    shadowOf(proximity).setMaximumRange(5);
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(proximity);
    set("proximity", true);
    CallPrompt prompt = prompt("5550100");
    // A reading of 0 with a range of 5 counts as the phone held to the ear, and the call goes
    // through.
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
    assertDialed("5550100");
  }

  /** Taps the prompt's text area and returns the dialog it opens. */
  AlternativesDialog open(CallPrompt prompt) {
    tap(find(prompt, R.id.area_text));
    // The dialog is found as the latest one shown, not through the prompt.
    return (AlternativesDialog) ShadowDialog.getLatestDialog();
  }

  static View row(AlternativesDialog dialog, int position) {
    ListView list = dialog.findViewById(R.id.list);
    // Rows are built straight from the adapter, with no view to reuse, so they can be read without
    // a layout pass.
    return list.getAdapter().getView(position, null, list);
  }

  static void clickRow(AlternativesDialog dialog, int position) {
    ListView list = dialog.findViewById(R.id.list);
    // The position is passed as the row id as well.
    list.performItemClick(row(dialog, position), position, position);
    idle();
  }

  @Test
  public void quickAccessListsTheContactsDetails() throws Exception {
    long ann = addContact("Ann Lee", null);
    addData(ann, "phone_v2", "555-0100", Phone.TYPE_MOBILE, null);
    // A number stored twice is listed once, and the dialed row after it is the marked one.
    addData(ann, "phone_v2", "555-0100", Phone.TYPE_MOBILE, null);
    // The contact holds two phones, stored as three rows, then an e-mail and an address. The
    // prompt is opened for the second phone.
    addData(ann, "phone_v2", "555-0111", Phone.TYPE_WORK, null);
    addData(ann, "email_v2", "ann@example.com", Email.TYPE_HOME, null);
    addData(ann, "postal-address_v2", "1 Main St", StructuredPostal.TYPE_HOME, null);
    CallPrompt prompt = prompt("5550111");

    AlternativesDialog dialog = open(prompt);
    ListView list = dialog.findViewById(R.id.list);
    assertEquals(4, list.getAdapter().getCount());
    // The dialed number "555-0111" is marked with ▶ and ◀. Phones come first, then the e-mail,
    // then the address.
    String[] data = {"555-0100", "\u25B6 555-0111 \u25C0", "ann@example.com", "1 Main St"};
    for (int i = 0; i < data.length; i++) {
      assertEquals(data[i], ((TextView) row(dialog, i).findViewById(R.id.data)).getText().toString());
    }
    assertEquals("Work", ((TextView) row(dialog, 1).findViewById(R.id.label)).getText().toString());

    // The address row's action opens a geo URI whose query is URL-encoded, with spaces as %20, and
    // closes the dialog.
    row(dialog, 3).findViewById(R.id.action).performClick();
    assertEquals("geo:0,0?q=1%20Main%20St", nextActivity().getDataString());
    assertFalse(dialog.isShowing());

    open(prompt).findViewById(R.id.edit).performClick();
    Intent edit = nextActivity();
    assertEquals(Intent.ACTION_EDIT, edit.getAction());
    // Editing opens `ACTION_EDIT` on the contact's URI, which ends in the contact id.
    assertEquals("content://com.android.contacts/contacts/" + ann, edit.getDataString());

    open(prompt).findViewById(R.id.call_log).performClick();
    idle();
    Dialog log = ShadowDialog.getLatestDialog();
    assertTrue(log instanceof CallLogDialog && log.isShowing());
    // The call log dialog is closed so that the next `open` returns the new alternatives dialog.
    log.dismiss();

    // The phone row's action button, and a tap on each of the first three rows, all end in the
    // dialog that `assertBuyDialog` checks.
    row(open(prompt), 0).findViewById(R.id.action).performClick();
    assertBuyDialog();
    for (int position = 0; position < 3; position++) {
      clickRow(open(prompt), position);
      assertBuyDialog();
    }
  }
}
