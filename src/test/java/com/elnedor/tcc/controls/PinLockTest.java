/*
 * Checks the PIN keypad that an outgoing call must pass when a PIN is stored. `keypad` stores PIN
 * 1234, starts a call through `CallHelper.startCall`, expects a `PinLock` intent and starts that
 * activity. `type` presses keypad buttons, with '<' meaning delete. The `pin_once` and `pin_only`
 * settings decide whether the right PIN opens `CallPrompt` or dials at once, and whether
 * `pin_once_done` is stored.
 */
package com.elnedor.tcc.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.call.CallHelper;
import app.preferences.SettingsStore;

import com.elnedor.tcc.AppCase;
import com.elnedor.tcc.R;

import org.junit.Test;

public class PinLockTest extends AppCase {

  /** Starts a call as the receiver does, with a PIN stored; returns the keypad that opens. */
  PinLock keypad() {
    set("pin_enabled", true);
    set("pin_value", "1234");
    CallHelper.startCall(app, "5550100");
    Intent intent = nextActivity();
    assertEquals(PinLock.class.getName(), intent.getComponent().getClassName());
    return start(PinLock.class, intent);
  }

  static void type(PinLock keypad, String keys) {
    for (char key : keys.toCharArray()) {
      keypad.findViewById(key == '<' ? R.id.delete : keyId(key)).performClick();
    }
  }

  static int keyId(char digit) {
    int[] keys = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
        R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
    // Subtracting '0' turns a digit character into an index: '7' is 55 − 48 = 7, so the result is
    // `R.id.key_7`. A character that is not a digit falls outside the array and throws.
    return keys[digit - '0'];
  }

  @Test
  public void rightPinOpensThePrompt() {
    set("pin_once", true);
    PinLock keypad = keypad();
    // A wrong PIN of full length leaves the keypad open and shows all four typed digits.
    type(keypad, "1235");
    assertFalse(keypad.isFinishing());
    assertEquals("1235", ((TextView) keypad.findViewById(R.id.value)).getText().toString());
    // Five deletes on four digits: the extra delete on an empty value leaves it empty.
    type(keypad, "<<<<<");
    assertEquals("", ((TextView) keypad.findViewById(R.id.value)).getText().toString());
    type(keypad, "1234");
    // The right PIN closes the keypad and passes the number on to `CallPrompt` in
    // `EXTRA_PHONE_NUMBER`.
    assertTrue(keypad.isFinishing());
    Intent prompt = nextActivity();
    assertEquals(CallPrompt.class.getName(), prompt.getComponent().getClassName());
    assertEquals("5550100", prompt.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
    assertEquals(true, SettingsStore.getSetting(app, "pin_once_done", false));
  }

  @Test
  public void pinOnlyDialsAtOnce() {
    set("pin_only", true);
    PinLock keypad = keypad();
    type(keypad, "1234");
    Intent call = nextActivity();
    // With `pin_only`, the right PIN dials straight away with `ACTION_CALL` on a tel: URI, and
    // `pin_once_done` stays false.
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:5550100", call.getDataString());
    assertEquals(false, SettingsStore.getSetting(app, "pin_once_done", false));
  }
}
