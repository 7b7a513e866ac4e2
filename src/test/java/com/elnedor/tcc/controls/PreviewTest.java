/*
 * Checks the preview buttons of the settings screen. `assertPreviewStartedAndClosesOnTouch` takes
 * the next started intent, which must carry `is_preview`, and starts `CallPrompt` from it. It then
 * expects sample text and a photo, and checks that one tap closes the preview. The test runs the
 * outgoing preview in the default style and in the large style, then checks that the incoming
 * preview adds the two unlock windows.
 */
package com.elnedor.tcc.controls;

import static com.elnedor.tcc.controls.PromptTest.find;
import static com.elnedor.tcc.controls.PromptTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elnedor.tcc.AppCase;
import com.elnedor.tcc.Preferences;
import com.elnedor.tcc.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PreviewTest extends AppCase {

  void assertPreviewStartedAndClosesOnTouch() throws Exception {
    Intent intent = nextActivity();
    assertTrue(intent.getBooleanExtra("is_preview", false));
    CallPrompt prompt = start(CallPrompt.class, intent);
    // The prompt view appears only after the prompt finishes its setup, so the checks wait for it.
    waitFor(() -> prompt.promptView != null);
    assertEquals("Preview", text(prompt, R.id.name));
    assertEquals("Home", text(prompt, R.id.label));
    assertNotNull(((ImageView) find(prompt, R.id.photo)).getDrawable());
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      long now = SystemClock.uptimeMillis();
      // The events go to the activity itself, not to a view, so a tap at any point ends the
      // preview.
      prompt.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }
    idle();
    assertTrue(prompt.isFinishing());
  }

  @Test
  public void previewsShowThePromptAndTheLock() throws Exception {
    Preferences settings = openSettings();
    click(settings, "preview_out");
    assertPreviewStartedAndClosesOnTouch();

    click(settings, "style");
    // The item position clicked is `PromptView.STYLE_LARGE`, so that constant doubles as the
    // style's place in the list.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(PromptView.STYLE_LARGE);
    idle();
    assertPreviewStartedAndClosesOnTouch();

    click(settings, "preview_in");
    // The incoming preview shows the same two windows that a ring does.
    assertEquals(2, IncomingLayerTest.windows().size());
  }
}
