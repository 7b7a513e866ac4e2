package app.calllog;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.elnedor.tcc.TinyCallLogService;

/*******************************************************************************
 * CallLogCursorLoader Class
 *
 * Threaded task used to implement the asynchronous
 * loading of the result sets from the local call log
 * database, after which the loaded cursors are handed
 * back to the listener.
 * 
 ******************************************************************************/
public final class CallLogCursorLoader extends AsyncTask<Context, Void, Void> {
    
//====================================> Fields <==========================================//
    
    /* Reference to the call.log database. */
    private CallLogDataHelper helper;
    
    /* Cursor with the result set with the list of aggregated contacts in the call.log table. */
    private Cursor contactCursor;
    
    /* Cursor with the result set with the list of months in the call.log table. */
    private Cursor monthlyCursor;
    
    /* Cursor with the result set with the list of days in the call.log table. */
    private Cursor dailyCursor;
    
    /* Initial contact name or number to display in the statistics panel. */
    private final String contactFilter;
    
    /* Identifies if contactFilter is a contact_name (1=Name, 2=Number). */
    private final int filterType;
    
    /* Initial year to display in the statistics panel. */
    private int year;
    
    /* Initial month to display in the statistics panel. */
    private int month;
    
    /* 
     * Loading mode, which decides the cursors to be loaded.
     * 0: Contacts, monthly and daily, 1: Monthly and daily, 2: Daily only.
     */
    private final int loadMode;
    
    /* Whether to include missed calls in the results or not. */
    private final boolean includeMissed;
    
    /* Listener to return the loaded cursor to the calling activity. */
    private CursorLoadListener listener;
    
//====================================> Methods <==========================================//

    /**
     * Creates a new Cursor Loader w/ the specified listener implementation.<br/>
     * <br/>
     * This constructor is designed for when the initial load will be based on a
     * previously set contact filter already, so the contact and monthly cursors
     * are not loaded, and will result null.
     * @param helper Instance of the data helper class for the call log database.
     * @param filter Initial contact_name or number to display in the statistics panel.
     * @param filtType Identifies if filter is a contact_name (1=Name, 2=Number).
     * @param initYear Initial filter for year to display in the statistics panel.
     * @param initMonth Initial filter for month to display in the statistics panel.
     * @param include_miss Whether to include missed calls in the results or not.
     * @param loadListener Listener to return the loaded cursor to the calling activity.
     */
    public CallLogCursorLoader (CallLogDataHelper helper,
                                String filter,
                                int filtType,
                                int initYear,
                                int initMonth,
                                boolean include_miss,
                                CursorLoadListener loadListener) {
        // Get a reference to the database helper.
        this.helper = helper;
        // Cache the contact info into the instance field.
        this.contactFilter = filter;
        // filterType uses 1 for a name. The helper queries test only for 1, so any other value is
        // treated as a number.
        this.filterType = filtType;
        // Get the callback for the loaded results set.
        listener = loadListener;
        // Assign the initial year and month
        year = initYear;
        // In this mode no monthly cursor is read, so year and month go straight into the daily
        // query. Month uses the zero-based form stored in call_log, taken from Calendar.MONTH.
        month = initMonth;
        // Get the initial filter for the missed calls check box.
        includeMissed = include_miss;
        // Load only the daily summary.
        loadMode = 2;
    }
    
    /**
     * Creates a new Cursor Loader w/ the specified listener implementation.<br/> 
     * <br/>
     * This constructor is designed for when the initial load needs to include 
     * the monthly summary, and optionally the full list of contacts in the call log.
     * @param helper Instance of the data helper class for the call log database.
     * @param loadContacts Whether to load the contact list as well (mode 0) or not (mode 1).
     * @param initFilter Initial contact_name or number to display in the statistics panel.
     * @param filtType Identifies if filter is a contact_name (1=Name, 2=Number).
     * @param include_miss Whether to include missed calls in the results or not.
     * @param loadListener Listener to return the loaded cursor to the calling activity.
     */
    public CallLogCursorLoader (CallLogDataHelper helper, 
                                boolean loadContacts,
                                String initFilter,
                                int filtType,
                                boolean include_miss, 
                                CursorLoadListener loadListener) {
        // Get a reference to the database helper.
        this.helper = helper;
        // Cache the contact info into the instance field.
        contactFilter = initFilter;
        this.filterType = filtType;
        // Get the callback for the loaded results set.
        listener = loadListener;
        // Year and month are taken later from the monthly summary.
        year = -1;
        // -1 marks year and month as unknown until the monthly cursor supplies them. If that
        // cursor comes back empty they stay -1, and the daily query then filters on year=-1 and
        // month=-1.
        month = -1;
        // Get the initial filter for the missed calls check box.
        includeMissed = include_miss;
        // Set the state according to the loadContacts flag.
        loadMode = (loadContacts) ? 0 : 1;
    }
    
    /**
     * Method for loading the call log queries into
     * instances of the cursor class to display in the
     * views. This method is executed in its own thread to
     * prevent blocking the UI thread while the app
     * executes large queries.
     * @param contexts Context of the android app from which the task is being executed.
     * @return void - No return value is required from the process.
     */
    private Void loadCursors(Context... contexts) {
        // Only the first Context is used, and at least one must be passed. Any exception,
        // including a missing context, is caught below and logged, and the listener is still
        // called with whatever cursors were set. Each isCancelled check stops further queries once
        // the task is cancelled; cursors opened before that point remain in the fields until
        // onCancelled closes them.
        try {
            // First, wait for the running call log service.
            TinyCallLogService.waitForRunningService(contexts[0]);
            
            // Old rows are purged before any query, so no count includes calls outside the
            // retention range. The empty filter means no contact restriction. This call also
            // stores the current time as the limit time stamp used by limited imports.
            if ( this.isCancelled() == false ) {
                // Delete the entries outside the retention range.
                helper.clearCallLog(contexts[0], "", 0, false);
                
                // Load the contacts cursor as well.
                if ( loadMode == 0 ) {
                    // Load the contacts cursor first.
                    contactCursor = helper.queryContactList(contexts[0]);
                    // Position the contact cursor to match the contact filter.
                    if ( contactFilter != null && contactFilter.trim().length() != 0 ) {
                        // Flag to identify successful search.
                        boolean found = false;
                        // Find the index for the selected contact_name or number.
                        int colIndx = 2;
                        // Column 1 holds the trimmed name. Column 2 holds the number for unnamed
                        // rows and the name again for named rows. So a name filter reads column 1
                        // and any other type reads column 2.
                        if ( filterType == 1 ) colIndx = 1;
                        // Do a loop until the corresponding name or number is found.
                        while ( contactCursor.moveToNext() == true ) {
                            // Check for the current string is the one being selected.
                            if ( contactFilter.compareToIgnoreCase(contactCursor.getString(colIndx)) == 0 ) {
                                // Breaking here leaves the cursor on the matching row, which
                                // becomes the listener's current position. When nothing matches,
                                // moveToNext has run past the last row. The cursor is then moved
                                // back to the first row, the "all" entry, which the contact list
                                // query always returns.
                                found = true;
                                break;
                            }
                        }
                        // If it was not found, just position the cursor at the first row.
                        if ( found == false ) contactCursor.moveToFirst();
                    } else
                        contactCursor.moveToFirst();
                }
                
                // Load the cursors with the data at the specified filter.
                if ( this.isCancelled() == false ) {

                    // Retrieve the monthly summary cursor. Whether to load all contacts or the selected contact.
                    if ( loadMode == 0 || loadMode == 1 ) {
                        // Load the monthly summary.
                        monthlyCursor = helper.queryMonthSummary(contexts[0], 
                                                                 contactFilter,
                                                                 filterType,
                                                                 includeMissed);
                        // Update the default year and month.
                        if ( monthlyCursor.moveToFirst() == true ) {
                                // Update the default year and month for the daily summary query.                             
                                year = monthlyCursor.getInt(7);
                                // Indexes 7 and 8 are the year and month columns of
                                // queryMonthSummary, after _id and the six sums; a column added
                                // before them shifts these indexes. Rows are ordered newest first,
                                // so row 0 is the latest month with calls.
                                month = monthlyCursor.getInt(8);
                        }
                    }
                    
                    // At the end, query the daily summary cursor for the selected year and month.
                    if ( this.isCancelled() == false ) {
                        // In mode 2 year and month come from the constructor. In modes 0 and 1
                        // they come from the monthly cursor, or stay -1 when it was empty.
                        dailyCursor = helper.queryDailySummary(contexts[0],
                                                               contactFilter, 
                                                               filterType,
                                                               year,
                                                               month,
                                                               includeMissed);
                        // Puts the cursor on the latest day; this has no effect on an empty
                        // result.
                        dailyCursor.moveToFirst();
                    }
                }
            }
            
        } catch (Exception cursorLoadEx) {
            // Make sure this was not a cancellation exception.
            if ( this.isCancelled() == true )
                Log.d("CallLogCursorLoader", "CursorLoader cancelled.");
            else
                Log.e("CallLogCursorLoader", "Error loading cursor.", cursorLoadEx);
        }
        // A Void result can only be null; the cursors travel to onPostExecute through the fields.
        return null;
    }

    /* Method executed by the super class to process the Async Task. */
    @Override
    protected final Void doInBackground(Context... contexts) {
        // Call the implementation method for this class.
        return this.loadCursors(contexts);
    }
    
    /* Calls the listener to return the loaded cursor to the user interface. */
    @Override
    protected final void onPostExecute(Void result) {
        // AsyncTask runs this on the UI thread and only for a task that was not cancelled. Cursors
        // not loaded in the given mode reach the listener as null: contacts in modes 1 and 2, and
        // monthly in mode 2.
        try {
            // Notify the listener only if it has not been cancelled.
            if ( this.isCancelled() == false && listener != null )
                listener.onCursorsLoaded(loadMode, contactCursor, monthlyCursor, dailyCursor);
            
        } catch (Exception dispatchEx) {
            // A failing listener is logged and not rethrown, so the references below are still
            // released.
            Log.e("CallLogCursorLoader", "Error broadcasting listener.", dispatchEx);
            
        } finally {
            // Release the resources used by the async task.
            helper = null;
            // Dropping these references keeps the finished task from holding on to the helper and
            // the listener.
            listener = null;
            monthlyCursor = null;
            dailyCursor = null;
        }
        // Call super implementation.
        super.onPostExecute(result);
    }

    /* Closes the cursors opened before a cancel, since onPostExecute does not run to hand them on. */
    @Override
    protected final void onCancelled() {
        if ( contactCursor != null ) contactCursor.close();
        if ( monthlyCursor != null ) monthlyCursor.close();
        if ( dailyCursor != null ) dailyCursor.close();
    }
}
