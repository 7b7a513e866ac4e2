/*
 * Shows a number's call history in a dialog with a group spinner, a month spinner and an
 * expandable list of days. The constructor starts a CallLogCursorLoader, and the loader reports
 * back through onCursorsLoaded with a mode that says which cursors to replace. Picking a spinner
 * item closes the cursors that are now stale, disables the controls and starts a narrower load.
 * The dialog holds its cursors and closes them in releaseResources, which close() reaches on
 * dismiss, back, the close button or a placed call. The clear button asks for confirmation, and a
 * yes calls clearLog.
 */
package app.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.license.LicenseCheck;
import app.preferences.SettingsStore;
import com.elnedor.tcc.R;
import com.elnedor.tcc.TinyCallLogService;

/** Shows call logs. */
public final class CallLogDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener, ExpandableListView.OnChildClickListener, CursorLoadListener {

  /**
   * Both flags are reset whenever a spinner is set up, so that onItemSelected skips the selection
   * event caused by the setup itself.
   */
  private boolean groupReady = false;
  private boolean monthReady = false;
  /**
   * number and filterType change together in onItemSelected: filterType 0 means all numbers
   * (number is null), 1 means a number from group column 1, and 2 means a value from column 2.
   */
  private String number;
  private int filterType;
  private final boolean includeMissed;

  private CallLogDataHelper dataManager;

  private Cursor groupCursor;
  private Cursor monthCursor;
  private Cursor logCursor;

  /**
   * The load in progress, if any; onCursorsLoaded sets it to null so that close() only cancels
   * work that is still running.
   */
  private CallLogCursorLoader loadTask;

  /** Creates a dialog for the given number. */
  public CallLogDialog(final Context context, final String number, final int filterType) {
    super(context, R.style.Transparent);
    LicenseCheck.checkSignature(context);
    this.number = number;
    this.filterType = filterType;
    // Read once per dialog; when the setting is absent, missed calls are included.
    includeMissed = (Boolean)SettingsStore.getSetting(context, "call_log_filter_miss", Boolean.TRUE);
    this.setContentView(R.layout.call_log);
    this.findViewById(R.id.close).setOnClickListener(this);
    this.setOnDismissListener(this);
    this.setCancelable(true);
    this.setCanceledOnTouchOutside(false);
    dataManager = new CallLogDataHelper(context);
    loadTask = new CallLogCursorLoader(dataManager, true, number, filterType, includeMissed, this);
    // Until onCursorsLoaded runs with mode 0, the spinners and the list have no adapters.
    loadTask.execute(getContext());
  }

  /** Cancels loading, releases held resources and dismisses the dialog. */
  private void close() {
    try{
      if (loadTask != null) {
        // Only a task that is neither cancelled nor finished is cancelled; passing true lets its
        // worker thread be interrupted.
        if (!loadTask.isCancelled() && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) loadTask.cancel(true);
        loadTask = null;
      }
      releaseResources();
    }catch(Exception e){
      Log.e("CallLogViewer", "Error releasing resources.", e);
    }finally{
      // The dismiss is in finally so the dialog closes even if releasing fails; dismissing fires
      // onDismiss, which calls close again.
      dismiss();
    }
  }

  /** Releases held resources. */
  private void releaseResources() {
    try{
      logListView = null;
      monthSpinner = null;

      if (groupAdapter != null) {
        groupAdapter = null;
      }
      if ((groupCursor != null) && !groupCursor.isClosed()) {
        groupCursor.close();
        groupCursor = null;
      }
      if (monthAdapter != null) {
        monthAdapter = null;
      }

      if ((monthCursor != null) && !monthCursor.isClosed()) {
        monthCursor.close();
        monthCursor = null;
      }
      if (logAdapter != null) {
        // The day adapter holds cursors of its own and releases them here.
        logAdapter.releaseCursors();
      }

      if ((logCursor != null) && !logCursor.isClosed()) {
        logCursor.close();
        logCursor = null;
      }

      // The data helper is released last, after the cursors taken from it.
      if (dataManager != null) {
        dataManager.release();
        dataManager = null;
      }
    }catch(Exception e){
      Log.e("CallLogViewer", "Error releasing data.", e);
    }
  }

  /** Clears the log of the current selection and releases the loaded data. */
  protected final void clearLog() {
    // The empty state is shown first because the data is released afterwards and no reload
    // follows.
    this.findViewById(R.id.empty).setVisibility(View.VISIBLE);
    this.findViewById(R.id.clear).setVisibility(View.INVISIBLE);
    // Waits for TinyCallLogService, then deletes the entries that match the current number and
    // filterType.
    TinyCallLogService.waitForRunningService(getContext());
    dataManager.clearCallLog(getContext(), number, filterType, true);
    releaseResources();
  }

  /** Mode 0 sets groups, months and list; mode 1 sets months and list; other modes set the list only. */
  @Override
  public final void onCursorsLoaded(final int mode, final Cursor groups, final Cursor months, final Cursor list) {
    // isEmpty starts as true, so if any step below throws, the finally block shows the empty view
    // and hides the clear button.
    boolean isEmpty = true;
    try {
      if (mode == 0) groupCursor = groups;
      if ((mode == 0) || (mode == 1)) {
        // The previous month cursor is closed before the new one replaces it.
        if ((monthCursor != null) && !monthCursor.isClosed()) {
          monthCursor.close();
          monthCursor = null;
        }
        monthCursor = months;
      }
      if ((logCursor != null) && !logCursor.isClosed()) {
        logCursor.close();
        logCursor = null;
      }
      logCursor = list;
      // Emptiness is judged from the day-list cursor alone.
      isEmpty = ((logCursor == null) || logCursor.isClosed() || (logCursor.getCount() == 0));

      if (mode == 0) {
        // groupReady is cleared so that the selection fired by setAdapter and setSelection is
        // skipped.
        groupReady = false;
        groupAdapter = new CallLogGroupsAdapter(this.getContext(), groupCursor);
        groupSpinner = (Spinner)this.findViewById(R.id.log_group);
        groupSpinner.setAdapter(groupAdapter);
        // An empty list leaves no selection; otherwise the spinner selects the row where the group
        // cursor currently sits.
        groupSpinner.setSelection(isEmpty? AdapterView.INVALID_POSITION : groupCursor.getPosition());
        groupSpinner.setOnItemSelectedListener(this);
      }

      if ((mode == 0) || (mode == 1)) {
        monthReady = false;
        monthAdapter = new CallLogMonthAdapter(this.getContext(), monthCursor);
        monthSpinner = (Spinner)this.findViewById(R.id.month);
        monthSpinner.setAdapter(monthAdapter);
        monthSpinner.setOnItemSelectedListener(this);
      }

      int limit;
      logAdapter = new CallLogDayAdapter(this.getContext(), dataManager, logCursor, number, filterType);
      logListView = (ExpandableListView)this.findViewById(R.id.list);
      logListView.setAdapter(logAdapter);
      logListView.setOnChildClickListener(this);
      logListView.setVisibility(View.VISIBLE);

      // At most the first seven day groups are expanded: a list of 3 rows expands 3, and one of 20
      // rows expands 7.
      if ((logCursor == null) || logCursor.isClosed()) limit = 0;
      else limit = (logCursor.getCount() < 7)? logCursor.getCount() : 7;
      for(int i=0; i<limit; i++) logListView.expandGroup(i);
      // Turns back on the spinners that onItemSelected disabled; for modes other than 0 and 1
      // these spinners come from an earlier load.
      groupSpinner.setEnabled(true);
      monthSpinner.setEnabled(true);

    } catch (Exception e) {
      Log.e("CallLogViewer", "Error setting contents.", e);
    } finally {
      this.findViewById(R.id.progress).setVisibility(View.GONE);
      this.findViewById(R.id.empty).setVisibility(isEmpty? View.VISIBLE : View.GONE);
      this.findViewById(R.id.clear).setVisibility(isEmpty? View.INVISIBLE : View.VISIBLE);
      this.findViewById(R.id.clear).setOnClickListener(this);
      // The load has delivered its results, so close() must not try to cancel it.
      loadTask = null;
    }
  }

  @Override
  public final void onBackPressed() {
    // close() cancels the load and releases data before the base class handles the back press.
    this.close();
    super.onBackPressed();
  }

  @Override
  public final boolean onChildClick(final ExpandableListView parent, final View view, final int groupPosition, final int childPosition, final long id) {
    final TextView label = (TextView)view.findViewById(R.id.number);
    // A row starts a call only when its number label carries a true tag.
    if ((label != null) && ((Boolean)label.getTag()).booleanValue()) {
      // The number is URL-encoded into a tel: URI; NEW_TASK is needed because the call is started
      // from the application context.
      Intent action = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(label.getText().toString())));
      action.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().getApplicationContext().startActivity(action);
      close();
    }
    // Every child click is consumed, including clicks on rows that cannot be dialed.
    return true;
  }

  @Override
  public final void onClick(final View view) {
    try {
      // The license check runs before either button is handled.
      LicenseCheck.checkValidations(view.getContext());

     final int id = view.getId();
      if (id == R.id.close) {
        this.close();
      } else if (id == R.id.clear) {
        // The confirmation text names the selected group caption between guillemets.
        final String message = getContext().getString(R.string.call_log_delete) + "\n\u00AB " + groupAdapter.selectedCaption + " \u00BB";
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(getContext().getString(android.R.string.yes), new ClearConfirmListener(this));
        builder.setNegativeButton(getContext().getString(android.R.string.no), new CancelClickListener(this));
        builder.create().show();
      }
    } catch (Exception e) {
      Log.d("CallLogViewer", "Error on click event.", e);
    }
  }

  @Override
  public final void onDismiss(final DialogInterface dialog) { this.close(); }


  @Override
  public final void onItemSelected(final AdapterView<?> adapter, View view, final int position, final long id) {
    // Any selection before the first load has delivered a group cursor is ignored.
    if (groupCursor == null) return;
    // The first selection event of each spinner comes from its setup and is skipped.
    if ((adapter.getId() == R.id.log_group) && !groupReady) { groupReady = true; return; }
    if ((adapter.getId() == R.id.month) && !monthReady) { monthReady = true; return; }
    try {
      // The controls stay disabled and the progress view stays visible until onCursorsLoaded
      // restores them.
      if (groupSpinner != null) groupSpinner.setEnabled(false);
      if (monthSpinner != null) monthSpinner.setEnabled(false);
      if (logListView != null) logListView.setVisibility(View.GONE);
      this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
      this.findViewById(R.id.empty).setVisibility(View.GONE);
      this.findViewById(R.id.clear).setVisibility(View.INVISIBLE);
      logAdapter = null;
      if ((logCursor != null) && !logCursor.isClosed()) {
        logCursor.close();
        logCursor = null;
      }
      // When the group changes, the months are discarded and monthReady is reset, so the next
      // setup event of the month spinner is skipped.
      if (adapter.getId() == R.id.log_group) {
        monthReady = false;
        monthAdapter = null;
        if ((monthCursor != null) && !monthCursor.isClosed()) {
          monthCursor.close();
          monthCursor = null;
        }
        groupCursor.moveToPosition(position);
        number = groupCursor.getString(1);
        // Example: column 1 holding "-1" gives all numbers with filter 0; "5551234" gives filter 1
        // with that number; a blank or null value falls back to column 2 with filter 2.
        if ("-1".equals(number)) {
          number = null;
          filterType = 0;
        } else {
          filterType = 1;
          if ((number == null) || (number.trim().length() == 0)) {
            number = groupCursor.getString(2);
            filterType = 2;
          }
        }
        loadTask = new CallLogCursorLoader(dataManager, false, number, filterType, includeMissed, this);
      } else {
        // Year and month come from columns 7 and 8 of the chosen month row; the current number and
        // filterType are kept.
        monthCursor.moveToPosition(position);
        final int year = monthCursor.getInt(7);
        final int month = monthCursor.getInt(8);
        loadTask = new CallLogCursorLoader(dataManager, number, filterType, year, month, includeMissed, this);
      }
      loadTask.execute(getContext());
    } catch (Exception e) {
      Log.e("CallLogViewer", "Error setting list contents.", e);
    }
  }

  @Override
  public final void onNothingSelected(final AdapterView<?> adapter) { /* Unused event. */ }

  private CallLogGroupsAdapter groupAdapter;
  private CallLogMonthAdapter monthAdapter;
  private CallLogDayAdapter logAdapter;
  private Spinner groupSpinner;
  private Spinner monthSpinner;
  private ExpandableListView logListView;
}
