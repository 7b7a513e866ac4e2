/*
 * CallLogDialog is opened from the settings row or built directly. It shows a group spinner (all
 * calls, then each name, then each unnamed number), a month spinner and an expandable list of days
 * and their calls. Its data loads off the main thread, so every change of selection is followed by
 * idle and waitLoaded, which polls until the progress view is gone. at pins each call to the 10th
 * so months and days group predictably, and CallLogDataTest reuses it along with text.
 */
package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.elnedor.tcc.AppCase;
import com.elnedor.tcc.R;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CallLogViewerTest extends AppCase {

  /** The 10th of the month monthsAgo months back, at the hour. */
  static long at(int monthsAgo, int hour) {
    Calendar day = Calendar.getInstance();
    // The month is moved first and the day set after, so the result is always the 10th even when
    // today's day is past the end of the target month; at(0, h) may lie later than now.
    day.add(Calendar.MONTH, -monthsAgo);
    day.set(Calendar.DAY_OF_MONTH, 10);
    day.set(Calendar.HOUR_OF_DAY, hour);
    day.set(Calendar.MINUTE, 0);
    day.set(Calendar.SECOND, 0);
    day.set(Calendar.MILLISECOND, 0);
    return day.getTimeInMillis();
  }

  /** Ann's three calls this month and an unnamed number's call two months ago, in the app's log. */
  void importCalls() {
    set("call_log_store", "3");
    addCall(at(0, 10), Calls.OUTGOING_TYPE, "5550100", 90, "Ann");
    addCall(at(0, 11), Calls.INCOMING_TYPE, "5550100", 30, "Ann");
    addCall(at(0, 12), Calls.MISSED_TYPE, "5550100", 0, "Ann");
    addCall(at(2, 10), Calls.INCOMING_TYPE, "5550199", 3725, null);
    new CallLogDataHelper(app).importSystemCallLog(app, 0);
  }

  static void waitLoaded(CallLogDialog log) throws InterruptedException {
    waitFor(() -> log.findViewById(R.id.progress).getVisibility() == View.GONE);
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  static View row(Spinner spinner, int position) {
    SpinnerAdapter adapter = spinner.getAdapter();
    // getDropDownView builds the row for any position without selecting it, so selection and
    // loading stay unchanged.
    return adapter.getDropDownView(position, null, spinner);
  }

  @Test
  public void viewerShowsGroupsMonthsAndDays() throws Exception {
    importCalls();
    click(openSettings(), "call_log_view");
    CallLogDialog log = (CallLogDialog) ShadowDialog.getLatestDialog();
    waitLoaded(log);

    Spinner groups = log.findViewById(R.id.log_group);
    assertEquals(3, groups.getAdapter().getCount());
    assertEquals("All calls", text(row(groups, 0), R.id.filter_caption));
    assertEquals("Ann", text(row(groups, 1), R.id.filter_caption));
    assertEquals("5550199", text(row(groups, 2), R.id.filter_caption));
    // Clear asks about the group shown, not the last one in the list.
    log.findViewById(R.id.clear).performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Delete the call log of\n\u00AB All calls \u00BB", shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

    Spinner months = log.findViewById(R.id.month);
    // Only two months appear, this month and two months back; the month between has no calls and
    // gets no row.
    assertEquals(2, months.getAdapter().getCount());
    View month = row(months, 0);
    assertEquals(" ·  1", text(month, R.id.total_out));
    assertEquals(" ·  1", text(month, R.id.total_in));
    assertEquals("1", text(month, R.id.total_miss));
    // 90 s of outgoing time reads as 0h 1m 30s.
    assertTrue(text(month, R.id.total_out_duration).startsWith("0h 1m 30s"));

    ExpandableListView days = log.findViewById(R.id.list);
    assertEquals(1, days.getExpandableListAdapter().getGroupCount());
    // One day, the 10th, holds this month's three calls.
    assertEquals(3, days.getExpandableListAdapter().getChildrenCount(0));
    View day = days.getExpandableListAdapter().getGroupView(0, true, null, days);
    assertEquals("  ·  1", text(day, R.id.total_out));

    // Choosing an older month loads its days.
    months.setSelection(1, false);
    idle();
    waitLoaded(log);
    View call = days.getExpandableListAdapter().getChildView(0, 0, true, null, days);
    assertEquals("5550199", text(call, R.id.number));
    // The call lasted 3725 s, which is 62 m 5 s.
    assertTrue(text(call, R.id.duration).startsWith("62m 5s"));

    // Picking a name after the list drew its rows loads once; the window's next layout keeps it.
    groups.setSelection(1, false);
    idle();
    waitLoaded(log);
    SpinnerAdapter loaded = months.getAdapter();
    groups.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
    groups.layout(0, 0, groups.getMeasuredWidth(), groups.getMeasuredHeight());
    idle();
    waitLoaded(log);
    // The same adapter object after measure and layout shows that the layout pass did not start a
    // second load.
    assertSame(loaded, months.getAdapter());

    // Choosing a number reloads its months; tapping its call dials it.
    groups.setSelection(2, false);
    idle();
    waitLoaded(log);
    assertEquals(1, months.getAdapter().getCount());
    call = days.getExpandableListAdapter().getChildView(0, 0, true, null, days);
    // Flat position 1 is the first child under the expanded first group; tapping it starts
    // ACTION_CALL for its number.
    days.performItemClick(call, 1, 0);
    Intent dial = nextActivity();
    assertEquals(Intent.ACTION_CALL, dial.getAction());
    assertEquals("tel:5550199", dial.getDataString());
  }

  @Test
  public void clearDeletesTheShownLog() throws Exception {
    importCalls();
    // Opens the dialog straight on the unnamed number's group, without going through the settings
    // row.
    CallLogDialog log = new CallLogDialog(openSettings(), "5550199", 2);
    log.show();
    waitLoaded(log);
    log.findViewById(R.id.clear).performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // Only that number's call is deleted; the named contact's three calls stay.
    assertEquals(List.of("5550100", "5550100", "5550100"), logged("number"));
  }
}
