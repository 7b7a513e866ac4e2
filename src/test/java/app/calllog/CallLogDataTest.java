/*
 * Before each test, four calls are put in the phone's call log and imported into the app's own
 * database: three to one named number on the 10th of this month, and one unnamed incoming call two
 * months back. rows flattens a cursor into strings and closes it, so each assertion compares a
 * whole result set. The tests flip the filter settings to see which calls the month summaries and
 * contact list keep, then clear calls by age, name and number.
 */
package app.calllog;

import static app.calllog.CallLogViewerTest.at;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.widget.FrameLayout;

import com.elnedor.tcc.AppCase;
import com.elnedor.tcc.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CallLogDataTest extends AppCase {

  CallLogDataHelper helper;

  @Before
  public void importCalls() {
    set("call_log_store", "3");
    addCall(at(0, 10), Calls.OUTGOING_TYPE, "5550100", 90, "Ann");
    addCall(at(0, 11), Calls.OUTGOING_TYPE, "5550100", 0, "Ann");
    addCall(at(0, 12), Calls.MISSED_TYPE, "5550100", 0, "Ann");
    addCall(at(2, 10), Calls.INCOMING_TYPE, "5550199", 3725, null);
    // Built after the calls are in the provider, so the import sees all four.
    helper = new CallLogDataHelper(app);
    helper.importSystemCallLog(app, 0);
  }

  /** Each row of the cursor as its columns joined by spaces. */
  static List<String> rows(Cursor cursor, int... columns) {
    List<String> rows = new ArrayList<>();
    while (cursor.moveToNext()) {
      StringBuilder row = new StringBuilder();
      for (int column : columns) {
        row.append(row.length() == 0 ? "" : " ").append(cursor.getString(column));
      }
      rows.add(row.toString());
    }
    // Because the cursor is closed here, the month cursor below is rewound before it is passed in
    // and is not used afterwards.
    cursor.close();
    return rows;
  }

  @Test
  public void queriesGroupByNameNumberMonthAndDay() {
    assertEquals(List.of("All calls", "Ann", "5550199"), rows(helper.queryContactList(app), 2));
    // _id, in, out, missed, in and out durations, year, month
    Cursor months = helper.queryMonthSummary(app, null, 0, true);
    months.moveToFirst();
    // Year and month come from columns 7 and 8 of the first row, which is this month;
    // moveToPosition(-1) then rewinds so rows starts from that row again.
    int year = months.getInt(7), month = months.getInt(8);
    months.moveToPosition(-1);
    // This month's columns 1 to 5 read: none in, two out, one missed, 0 s in, 90 s out; the older
    // month holds the single 3725 s incoming call.
    assertEquals(List.of("0 2 1 0 90", "1 0 0 3725 0"), rows(months, 1, 2, 3, 4, 5));
    assertEquals(List.of("10"), rows(helper.queryDailySummary(app, "Ann", 1, year, month, true), 9));
    assertEquals(List.of("0 2 1"), rows(helper.queryDailySummary(app, "5550100", 0, year, month, true), 1, 2, 3));
    // Column 6 holds the call type, newest first: the missed call (3) at 12:00, then the two
    // outgoing calls (2).
    assertEquals(List.of("3", "2", "2"), rows(helper.queryCallsForDay(app, year, month, 10, "Ann", 1, true), 6));
    // The number's only call is two months back, so this month's 10th has nothing for it.
    assertEquals(List.of(), rows(helper.queryCallsForDay(app, year, month, 10, "5550199", 0, true), 6));
  }

  @Test
  public void filtersLeaveOutMissedAndUnansweredCalls() {
    // With the last argument false the missed column reads 0, while both outgoing calls still
    // count.
    assertEquals(List.of("0 2 0", "1 0 0"), rows(helper.queryMonthSummary(app, null, 0, false), 1, 2, 3));
    set("call_log_filter_no_duration", false);
    // With call_log_filter_no_duration false the zero-length outgoing call drops out, so out falls
    // from 2 to 1.
    assertEquals(List.of("0 1 1", "1 0 0"), rows(helper.queryMonthSummary(app, null, 0, true), 1, 2, 3));
    assertEquals(List.of("0 1 0"), rows(helper.queryMonthSummary(app, "Ann", 1, false), 1, 2, 3));
    set("call_log_filter_miss", false);
    assertEquals(List.of("All calls", "Ann", "5550199"), rows(helper.queryContactList(app), 2));

    set("call_log_hours_to_minutes", true);
    CallLogMonthAdapter months = new CallLogMonthAdapter(app, helper.queryMonthSummary(app, "5550199", 0, true));
    String inDuration = CallLogViewerTest.text(months.getView(0, null, new FrameLayout(app)), R.id.total_in_duration);
    // 3725 s is 62 min 5 s, shown without hours once call_log_hours_to_minutes is true.
    assertEquals("62m 5s", inDuration.trim());
  }

  @Test
  public void clearPurgesOldCallsAndClearsByNameOrNumber() {
    set("call_log_store", "0");
    // With call_log_store "0", clearing with an empty key and false drops the two-month-old call
    // and keeps this month's three.
    helper.clearCallLog(app, "", 0, false);
    assertEquals(List.of("5550100", "5550100", "5550100"), logged("number"));
    addCall(at(0, 13), Calls.INCOMING_TYPE, "5550142", 10, null);
    // The second import adds only the new call; the purged older call does not come back, as the
    // next result shows.
    helper.importSystemCallLog(app, 0);
    helper.clearCallLog(app, "Ann", 1, true);
    assertEquals(List.of("5550142"), logged("number"));
    helper.clearCallLog(app, "5550142", 0, true);
    assertEquals(List.of(), logged("number"));
  }
}
