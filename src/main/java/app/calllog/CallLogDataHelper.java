package app.calllog;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;

import com.elnedor.tcc.R;
import com.elnedor.tcc.TinyCallLogService;

import app.preferences.SettingsStore;

import java.util.Calendar;

/*******************************************************************************
 * 
 * CallLogDataHelper Class
 * 
 * Helper class for the local call log database.
 * 
 * The helper provides all the functionality needed to create the table
 * used in the aplication, and the queries needed to insert and query the
 * personal call log database.
 * 
 ******************************************************************************/
public final class CallLogDataHelper extends SqliteHelper {
    
//======================================> Constructors <======================================//
    
    public CallLogDataHelper(Context context) {
        // Call the matching super constructor of the base helper class.
        super (context, "call_log", "TinyCallConfirm");
    }

//======================================> Static Methods <======================================//   
    
    /**
     * Looks up the contact id and number of a phone
     * number in the contacts of the system.
     * @param context Android application context.
     * @param contact_number Phone number to look up.
     * @param contactInfo Array receiving the contact id [0] and number [1], or empty strings.
     */
    private static synchronized void lookupContactInfo(Context context, 
                                          String contact_number, 
                                          String[] contactInfo) {
        
        // Create the URI to query the contacts list.
        Uri phoneLookUpURI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
                                                  Uri.encode(contact_number));
        // Query the contact_number to retrieve the contact_id.
        Cursor contactSearchCrsr = context.getContentResolver().query(phoneLookUpURI, 
                                                                      new String[]{
                                                                          ContactsContract.PhoneLookup._ID,
                                                                          ContactsContract.PhoneLookup.NUMBER}, 
                                                                      null, 
                                                                      null, 
                                                                      null);
        // Return the found values.
        if ( contactSearchCrsr.moveToFirst() == true ) {
            // Null columns become empty strings. Both slots are written on every path, so an array
            // reused across calls never keeps the previous lookup's values.
            contactInfo[0] = (contactSearchCrsr.getString(0) == null) ? "" : contactSearchCrsr.getString(0);
            contactInfo[1] = (contactSearchCrsr.getString(1) == null) ? "" : contactSearchCrsr.getString(1);
        } else {
            // No contact matched. Empty strings make the caller fall back to the call log's own
            // values.
            contactInfo[0] = "";
            contactInfo[1] = "";
        }
        // Release al resources of the search.
        contactSearchCrsr.close();
    }
    
    /**
     * Utility method to import all call log from system
     * and display a progress indicator while doing the import.
     * @param context Android application context.
     */
    public static synchronized void importWithProgress(Context context) {
        // Wait for the running call log service.
        TinyCallLogService.waitForRunningService(context);
        
        // DO a progress dialog so the import can be previewed to the user.
        final ProgressDialog progress = new ProgressDialog(context);
        // The dialog cannot be cancelled, so it stays up until CallLogImportTask dismisses it,
        // whether the import ends or fails.
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(
                Html.fromHtml("<big>" + context.getResources().getString(R.string.importing) + "</big>"));
        progress.show();
        
        /* Start the import task immediately. */
        final Thread importTask = new Thread(new CallLogImportTask(progress, context));
        // The import runs on its own thread, so this method returns at once. The calling thread
        // only waits for the running service and shows the dialog.
        importTask.start();
    }
    
    /**
     * Gets the cutoff timestamp for the log retention feature.
     * Any record in the call.log table with a value lower 
     * than the result of this method can be deleted because
     * it is outside of the cutoff of the retention range.
     * @param context Android application context.
     * @return Long - Timestamp in millis of the oldest call to keep, taking in
     * account the storage range selected in shared preferences.
     */
    private static synchronized long getRetentionCutoff(Context context) {
        // Get the millis reference for the selected range.
        long msecsIntervalCutoff = 0;
        // The setting is an index from 0 to 3 into the retention ranges, and any other value falls
        // back to 4 weeks. Each range is weeks x 7 x 86,400,000 ms; for example, 4 weeks = 28 x
        // 86,400,000 = 2,419,200,000 ms. With index 1, rows older than now minus 7,257,600,000 ms
        // fall outside the range.
        switch ( (Integer) SettingsStore.getSetting(context, 
                                                    "call_log_store", 
                                                    Integer.valueOf(0))) {
        case 0: msecsIntervalCutoff = 2419200000L; // 4 weeks.
            break;
        case 1: msecsIntervalCutoff = 7257600000L; // 12 weeks.
            break;
        case 2: msecsIntervalCutoff = 14515200000L; // 24 weeks.
            break;
        case 3: msecsIntervalCutoff = 125798400000L; // 208 weeks.
            break;
        default: msecsIntervalCutoff = 2419200000L;
        }
        // Return the current timestamp minus the millis for the range cutoff already calculated.
        return (System.currentTimeMillis() - msecsIntervalCutoff);
    }

//=====================================> Query Methods  <=====================================//
    
    /**
     * This query returns the list of contacts and numbers in 
     * the call log DB, preceded by an entry for all of them.
     * @param context Android application context.
     * @return Cursor with the result set.
     */
    public final synchronized Cursor queryContactList(Context context) {
        // Whether missed calls are included in the list.
        boolean includeMissed = (Boolean) SettingsStore.getSetting(context, 
                                                                   "call_log_filter_miss", 
                                                                   Boolean.valueOf(true));
        // Unlike the other queries, the missed-call choice here comes from the stored setting,
        // which defaults to true, not from a parameter.
        String include_missed_sql;
        // This holds only the shared conditions. It is appended after the WHERE of both lower
        // parts of the union, so it must start with " AND". For example, with no-duration calls
        // and missed calls both excluded it becomes " AND (duration > 0 ) AND call_type<>3".
        String retentionModeSQL = "";
        // Unless calls without duration are allowed, keep only calls with a duration.
        if ( (Boolean) SettingsStore.getSetting(context, 
                                                "call_log_filter_no_duration", 
                                                Boolean.valueOf(true)) == false ) {

            // Now, append the duration filter to the SQL query.
            retentionModeSQL = new StringBuilder(retentionModeSQL)
                                        .append(" AND (duration > 0 ").append(
                                                     includeMissed ? " OR call_type=3)" : ")")
                                      .toString();
        }
        // If the Missed call SQL condition is present.
        if ( includeMissed == false )
            include_missed_sql = " AND call_type<>3";
        else
            include_missed_sql = "";
        // When missed calls are included, the duration condition above already admits call_type 3
        // whatever its duration.
        retentionModeSQL = new StringBuilder(retentionModeSQL).append(include_missed_sql).toString();

        // Build the SQL query for the call log contact list.
        String contactListSql = "SELECT 0 AS _id, " +
                                         "-1 AS contact_name, " +
                                         "'" + context.getString(R.string.all) + "' AS contact_name, " +
                                         "0 AS priority";

        // The first SELECT always yields one row: the "all" entry, with _id 0 and priority 0. So
        // the cursor is never empty and that row sorts first.
        contactListSql = new StringBuilder(contactListSql).append(" UNION").toString();
        // The second part gives one row per distinct trimmed name, at priority 1, with the name
        // filling both name columns.
        contactListSql = new StringBuilder(contactListSql)
                                .append(" SELECT _id, "+
                                               "trim(contact_name), " +
                                               "trim(contact_name), "+
                                               "1 AS priority").toString();
        contactListSql = new StringBuilder(contactListSql).append(" FROM call_log").toString();
        // number<>-1 keeps rows whose number is -1 out of both lower parts.
        contactListSql = new StringBuilder(contactListSql)
                                .append(" WHERE (trim(contact_name)<>'' AND number<>-1) ").toString();
        contactListSql = new StringBuilder(contactListSql)
                                .append(retentionModeSQL).toString();
        contactListSql = new StringBuilder(contactListSql).append(" GROUP BY trim(contact_name)").toString();
        contactListSql = new StringBuilder(contactListSql).append(" UNION").toString();
        // The third part covers calls without a name: one row per number, at priority 2, with the
        // number in the third column.
        contactListSql = new StringBuilder(contactListSql)
                                .append(" SELECT _id, trim(contact_name), number, 2 AS priority").toString();
        contactListSql = new StringBuilder(contactListSql).append(" FROM call_log ").toString();
        contactListSql = new StringBuilder(contactListSql)
                                .append(" WHERE (trim(contact_name)='' AND number<>-1) ").toString();
        contactListSql = new StringBuilder(contactListSql).append(retentionModeSQL).toString();
        contactListSql = new StringBuilder(contactListSql).append(" GROUP BY trim(contact_name), number").toString();
        // Sorting by priority keeps the "all" row first, then named contacts, then bare numbers,
        // each in ascending order.
        contactListSql = new StringBuilder(contactListSql).append(" ORDER BY priority, trim(contact_name), number").toString();
        // Return the cursor result set.
        return openReadDatabase().rawQuery(contactListSql, null);
    }
    
    /**
     * This query returns the list of calls or calls that a specific 
     * contact has logged in a specific day.
     * @param context Android application context.
     * @param year Selected year to display in the call log.
     * @param month Month number of the year to display in the call log.
     * @param day Day in the month for the queried year, month.
     * @param cNameOrID Can be a contact_name or number.
     * @param valType 1:contact_name, 0:number.
     * @param includeMissed Flag for whether to include missed calls or not.
     * @return Cursor with the result set.
     */
    public final synchronized Cursor queryCallsForDay(Context context,
                                                      int year, 
                                                      int month, 
                                                      int day,
                                                      String cNameOrID,
                                                      int valType,
                                                      boolean includeMissed) {
        
        // Initialize the SQLite query for the day-based cursor
        String callsForDaySQL = "SELECT * FROM call_log ";
        // month is compared in the zero-based form stored at import. A non-blank cNameOrID adds a
        // condition on contact_name when valType is 1, and on number for any other value, quoted
        // with sqlEscapeString. A null or blank filter returns every call of the day.
        callsForDaySQL = new StringBuilder(callsForDaySQL)
                             .append(" WHERE (year=").append(year)
                                 .append(" AND month=").append(month)
                                 .append(" AND day=").append(day).append(") ").toString();
        // Check if there is a selected contact to filter results.
        if ( cNameOrID != null && cNameOrID.trim().length() > 0 ) {
            // First, escape the string according to the specification.
            if ( valType == 1 )
                callsForDaySQL = new StringBuilder(callsForDaySQL)
                                      .append(" AND contact_name=")
                                          .append(DatabaseUtils.sqlEscapeString(cNameOrID)).toString();
            else
                callsForDaySQL = new StringBuilder(callsForDaySQL)
                                     .append(" AND number=")
                                         .append(DatabaseUtils.sqlEscapeString(cNameOrID)).toString();
        }
        
        // These are the same duration and missed-call conditions as in the other queries, here
        // driven by the includeMissed argument.
        String include_missed_sql;
        // Unless calls without duration are allowed, keep only calls with a duration.
        if ( (Boolean) SettingsStore.getSetting(context, 
                                                "call_log_filter_no_duration", 
                                                Boolean.valueOf(true)) == false ) {

            // Now, append the duration filter to the SQL query.
            callsForDaySQL = new StringBuilder(callsForDaySQL)
                                    .append(" AND (duration > 0 ").append(
                                                 includeMissed ? " OR call_type=3)" : ")")
                                  .toString();
        }
        // If the Missed call SQL condition is present.
        if ( !includeMissed )
            include_missed_sql = " AND call_type<>3";
        else
            include_missed_sql = "";
        callsForDaySQL = new StringBuilder(callsForDaySQL)
                                    .append(include_missed_sql).toString();
        // The newest call of the day comes first.
        callsForDaySQL = new StringBuilder(callsForDaySQL)
                                    .append(" ORDER BY time_stamp DESC").toString();
        // Return the result set for the cursor.
        return openReadDatabase().rawQuery(callsForDaySQL, null);
    }

    /**
     * This query returns the monthly summary of all calls or 
     * of the calls that a specific contact has logged.
     * @param context Android application context.
     * @param cNameOrID Can be a contact_name or number.
     * @param valType 1:contact_name, 0:number.
     * @param includeMissed Flag for whether to include missed calls in the summary or not.
     * @return Cursor with the result set.
     */
    public final synchronized Cursor queryMonthSummary(Context context, 
                                                       String cNameOrID,
                                                       int valType,
                                                       boolean includeMissed) {
        /* Create a query for the monthly summary cursor. */
        String month_summary_sql = "SELECT _id";
        // Call types follow CallLog.Calls: 1 is incoming, 2 outgoing, 3 missed. Column order is
        // fixed: _id at 0, the six sums at 1 to 6, year at 7 and month at 8. CallLogCursorLoader
        // reads year and month by those indexes.
        month_summary_sql = new StringBuilder(month_summary_sql)
                                    .append(", SUM(CASE WHEN call_type=1 THEN 1 ELSE 0 END) total_in").toString();
        month_summary_sql = new StringBuilder(month_summary_sql)
                                    .append(", SUM(CASE WHEN call_type=2 THEN 1 ELSE 0 END) total_out").toString();
        month_summary_sql = new StringBuilder(month_summary_sql)
                                    .append(", SUM(CASE WHEN call_type=3 THEN 1 ELSE 0 END) total_miss").toString();
        month_summary_sql = new StringBuilder(month_summary_sql)
                                    .append(", SUM(CASE WHEN call_type=1 THEN duration ELSE 0 END) total_in_duration").toString();
        month_summary_sql = new StringBuilder(month_summary_sql)
                                    .append(", SUM(CASE WHEN call_type=2 THEN duration ELSE 0 END) total_out_duration").toString();
        month_summary_sql = new StringBuilder(month_summary_sql)
                                    .append(", SUM(CASE WHEN call_type=3 THEN duration ELSE 0 END) total_miss_duration").toString();
        month_summary_sql = new StringBuilder(month_summary_sql).append(",year,month").toString();
        // 1=1 lets every optional filter below begin with AND, whether or not a contact filter
        // came first.
        month_summary_sql = new StringBuilder(month_summary_sql).append(" FROM call_log WHERE 1=1 ").toString();
        // Check if a contactID or contactName filter was defined.
        if ( cNameOrID != null && cNameOrID.trim().length() > 0 ) {
            // First, escape the string according to the specification.
            month_summary_sql = new StringBuilder(month_summary_sql)
                                        .append(" AND ")
                                            .append(valType==1?"contact_name":"number")
                                            .append("=")
                                            .append(DatabaseUtils.sqlEscapeString(cNameOrID)).toString();
        }
        
        String include_missed_sql;
        // Unless calls without duration are allowed, keep only calls with a duration.
        if ( (Boolean) SettingsStore.getSetting(context, 
                                                "call_log_filter_no_duration", 
                                                Boolean.valueOf(true)) == false ) {

            // Now, append the duration filter to the SQL query.
            month_summary_sql = new StringBuilder(month_summary_sql)
                                       .append(" AND (duration > 0 ").append(
                                                    includeMissed ? " OR call_type=3)" : ")")
                                     .toString();
        }
        // If the Missed call SQL condition is present.
        if ( !includeMissed ) 
            include_missed_sql = " AND call_type<>3";
        else
            include_missed_sql = "";
        month_summary_sql = new StringBuilder(month_summary_sql).append(include_missed_sql).toString();
        // Each month with calls gives one row, and months without calls give none. Newest comes
        // first, so row 0 is the most recent month.
        month_summary_sql = new StringBuilder(month_summary_sql).append(" GROUP BY year,month").toString();
        month_summary_sql = new StringBuilder(month_summary_sql).append(" ORDER BY year DESC,month DESC").toString();
        // Return the rawQuery result cursor.
        return openReadDatabase().rawQuery(month_summary_sql, null);
    }

    /**
     * This query returns the daily summary of all calls or of the 
     * calls that a specific contact has logged in a specific month.
     * @param context Android application context.
     * @param cNameOrID - Can be a contact_name or number.
     * @param valType - 1:contact_name, 0:number.
     * @param year - Year of the summary.
     * @param month - Month of the summary.
     * @param includeMissed - Flag for whether to include missed calls in the summary or not.
     * @return Cursor with the result set.
     */
    public final synchronized Cursor queryDailySummary(Context context,
                                                       String cNameOrID,
                                                       int valType,
                                                       int year,
                                                       int month,
                                                       boolean includeMissed) {
        
        // Prepare the query SQL for the daily summary cursor.
        String dailySummarySql = "SELECT _id";
        dailySummarySql = new StringBuilder(dailySummarySql)
                                   .append(", SUM(CASE WHEN call_type=1 THEN 1 ELSE 0 END) total_in").toString();
        dailySummarySql = new StringBuilder(dailySummarySql)
                                   .append(", SUM(CASE WHEN call_type=2 THEN 1 ELSE 0 END) total_out").toString();
        dailySummarySql = new StringBuilder(dailySummarySql)
                                   .append(", SUM(CASE WHEN call_type=3 THEN 1 ELSE 0 END) total_miss").toString();
        dailySummarySql = new StringBuilder(dailySummarySql)
                                   .append(", SUM(CASE WHEN call_type=1 THEN duration ELSE 0 END) total_in_duration").toString();
        dailySummarySql = new StringBuilder(dailySummarySql)
                                   .append(", SUM(CASE WHEN call_type=2 THEN duration ELSE 0 END) total_out_duration").toString();
        dailySummarySql = new StringBuilder(dailySummarySql)
                                   .append(", SUM(CASE WHEN call_type=3 THEN duration ELSE 0 END) total_miss_duration").toString();
        // The columns match the monthly summary, with day added at index 9.
        dailySummarySql = new StringBuilder(dailySummarySql).append(",year,month,day").toString();
        dailySummarySql = new StringBuilder(dailySummarySql)
                                    .append(" FROM call_log WHERE (year=").append(year)
                                                                .append(" AND ")
                                                                .append("month=").append(month).append(") ").toString();
        // Now, verify if there is a contact selected.
        if ( cNameOrID != null && cNameOrID.trim().length() > 0 ) {
           // valType 1 filters on contact_name; any other value filters on number.
           dailySummarySql = new StringBuilder(dailySummarySql)
                                    .append(" AND ").append(valType==1?"contact_name":"number")
                                                    .append("=").append(DatabaseUtils.sqlEscapeString(cNameOrID))
                                    .toString();
        }
        
        String include_missed_sql;
        // Unless calls without duration are allowed, keep only calls with a duration.
        if ( (Boolean) SettingsStore.getSetting(context, 
                                                "call_log_filter_no_duration", 
                                                Boolean.valueOf(true)) == false ) {

            // Now, append the duration filter to the SQL query.
            dailySummarySql = new StringBuilder(dailySummarySql)
                                       .append(" AND (duration > 0 ").append(
                                                    includeMissed ? " OR call_type=3)" : ")")
                                     .toString();
        }
        // If the Missed call SQL condition is present.
        if ( !includeMissed )
            include_missed_sql = " AND call_type<>3";
        else
            include_missed_sql = "";
        dailySummarySql = new StringBuilder(dailySummarySql).append(include_missed_sql).toString();
        
        // Each day with calls in the chosen month gives one row, newest first.
        dailySummarySql = new StringBuilder(dailySummarySql).append(" GROUP BY year,month,day").toString();
        dailySummarySql = new StringBuilder(dailySummarySql).append(" ORDER BY year DESC,month DESC,day DESC").toString();
        // Return the rawQuery result cursor.
        return openReadDatabase().rawQuery(dailySummarySql, null);
    }
    
//======================================> Update Methods <=====================================//
    
    /**
     * Loads the android system call log in the sqlite 
     * database, using the common data structure of the apk.
     * @param context Android application context.
     * @param numberOfCalls Maximum number of calls to import since the stored limit
     * time stamp, or 0 to import all calls inside the retention range.
     * @return void.
     */
    public final synchronized void importSystemCallLog(Context context, 
                                                       int numberOfCalls) {
        
        Cursor system_call_log;
        String cutoff_time_stamp;
        
        /*
         * Verify if a limit was passed as argument.
         */
        if ( numberOfCalls > 0 ) {
            // With a limit, only calls after the time stamp stored by clearCallLog are read. A
            // missing setting defaults to the current time, which admits no past call.
            cutoff_time_stamp = (String) SettingsStore.getSetting(context, 
                                   "call_log_limit_time_stamp", 
                                   String.valueOf(System.currentTimeMillis()));
        } else {
            // Without a limit, every call inside the retention range is read.
            cutoff_time_stamp = String.valueOf(getRetentionCutoff(context));
        }
        
        /*
         * Load a cursor with the contain of the call log 
         * that exists in the database of the android system.
         */
        String[] projection = new String[]{CallLog.Calls.DATE,             // [0].Millis
                                           CallLog.Calls.TYPE,             // [1].Type
                                           CallLog.Calls.NUMBER,           // [2].Number
                                           CallLog.Calls.DURATION,         // [3].Duration
                                           CallLog.Calls.CACHED_NAME,      //[4].Contact Name
                                           CallLog.Calls.CACHED_NUMBER_TYPE, //[5].Number Type
                                           CallLog.Calls.CACHED_NUMBER_LABEL };//[6].Number Label
        // Only calls strictly newer than the cutoff millis are selected.
        String selection = CallLog.Calls.DATE + " > " + cutoff_time_stamp;
        String[] selectionArgs = null;
        
        // Build the sort query in case the numberOfCalls argument is bigger than zero.
        String sortOrder = CallLog.Calls.DATE + " DESC";
        // The LIMIT is carried in the sort order string, so together with DATE DESC it keeps the
        // newest calls. For example, 5 gives "date DESC LIMIT 5".
        if ( numberOfCalls > 0 )
            sortOrder += " LIMIT " + numberOfCalls;
        
        // Do the query.
        system_call_log = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
                                                             projection, 
                                                             selection, 
                                                             selectionArgs, 
                                                             sortOrder);
        
        // The database is opened only when a call is about to be checked, so an empty result never
        // opens it or starts a transaction.
        SQLiteDatabase database = null;
        
        /*
         * Loops to get all rows, or the numbers of 
         * calls specified as argument to the import
         * method.
         */
        Calendar callDate;
        String callType, contactNum;
        boolean rowInserted = false;
        // This array is reused for every row; lookupContactInfo overwrites both slots each time.
        String[] contactVal = new String[2];
        while ( system_call_log.moveToNext() ) {
            // Column 0 is the call's DATE in millis. It also serves as the row's identity, since
            // time_stamp is UNIQUE ON CONFLICT FAIL in call_log.
            String currentCallLogID = system_call_log.getString(0);
            
            /* Skip the calls older than the cutoff time stamp. */
            if ( Long.parseLong(currentCallLogID) < Long.parseLong(cutoff_time_stamp) )
                continue;
            
            // Open the database only when there is at least one call log to insert.
            if ( database == null ) {
                database = openWriteDatabase();
                // All inserts of one import share this transaction, committed once after the loop.
                // Each call is first looked up by time_stamp and skipped if already stored, since
                // a duplicate would fail the UNIQUE constraint and throw.
                database.beginTransaction();
            }
            
            /* Identify whether the current entry already exists in the database. If it exists, then continue to the next. */
            Cursor existingRowCursor = database.rawQuery("SELECT time_stamp FROM call_log WHERE time_stamp=" 
                                                              + currentCallLogID, null);
            // If there are no rows with the currentCallLogID matching the call.log "time_stamp" column, then the row does not exist and it must be inserted.
            if ( existingRowCursor.getCount() == 0 ) {
                
                /* 
                 * Get the call type and number of the system call log entry.
                 */
                callType = system_call_log.getString(1);
                contactNum = system_call_log.getString(2);
                
                /* 
                 * Split the time stamp of the call into its date parts.
                 */
                callDate = Calendar.getInstance();
                // Calendar.getInstance uses the default time zone and locale. So year, month, week
                // and day are local values, and WEEK_OF_YEAR follows the locale's week rules.
                callDate.clear();
                // Set the current time stamp to the base date and time.
                callDate.setTimeInMillis(Long.parseLong(currentCallLogID)); 
    
                /*
                 * Get the contact_id and number of the currently selected contact number.
                 */
                lookupContactInfo(context, contactNum, contactVal);
                
                /*
                 * Create the INSERT SQL Statement.
                 */
                String insertsql =  "INSERT INTO " + "call_log" + " ("; 
                insertsql = new StringBuilder(insertsql).append("time_stamp").toString();
                
                /* YEAR */
                insertsql = new StringBuilder(insertsql).append(",").append("year").toString();
                
                /* Month */
                insertsql = new StringBuilder(insertsql).append(",").append("month").toString();
    
                /* Week */
                insertsql = new StringBuilder(insertsql).append(",").append("week_number").toString();
                
                /* Day */
                insertsql = new StringBuilder(insertsql).append(",").append("day").toString();
                
                /* Type */
                insertsql = new StringBuilder(insertsql).append(",").append("call_type").toString();
                
                /* Number */
                insertsql = new StringBuilder(insertsql).append(",").append(CallLog.Calls.NUMBER).toString();
                
                /* Duration */
                insertsql = new StringBuilder(insertsql).append(",").append(CallLog.Calls.DURATION).toString();
                
                /* Contact ID */
                insertsql = new StringBuilder(insertsql).append(",").append("contact_id").toString();
                
                /* Contact Name */
                insertsql = new StringBuilder(insertsql).append(",").append("contact_name").toString();
                
                /* Label */
                insertsql = new StringBuilder(insertsql).append(",").append("label").toString();
                
                /* Custom Label */
                insertsql = new StringBuilder(insertsql).append(",").append("custom_label").toString();
              
                // Values must follow the column list order: time_stamp, year, month, week_number,
                // day, call_type, number, duration, contact_id, contact_name, label, custom_label.
                insertsql = new StringBuilder(insertsql).append(") VALUES (").toString();
                
                insertsql = new StringBuilder(insertsql).append(currentCallLogID).toString();
                
                insertsql = new StringBuilder(insertsql).append(",").append(callDate.get(Calendar.YEAR)).toString();
                
                // Calendar.MONTH is zero-based, so January is stored as 0 and December as 11.
                // Every query compares month in this form.
                insertsql = new StringBuilder(insertsql).append(",").append(callDate.get(Calendar.MONTH)).toString();
                
                insertsql = new StringBuilder(insertsql).append(",").append(callDate.get(Calendar.WEEK_OF_YEAR)).toString();
                
                insertsql = new StringBuilder(insertsql).append(",").append(callDate.get(Calendar.DAY_OF_MONTH)).toString();
                
                insertsql = new StringBuilder(insertsql).append(",").append(callType).toString();
                
                // The number from the contacts lookup is stored when one was found. Otherwise the
                // lookup leaves the shared "" literal, and the call log's own number is used.
                insertsql = new StringBuilder(insertsql).append(",").append(DatabaseUtils.sqlEscapeString(contactVal[1] != "" ? contactVal[1] : contactNum)).toString();
                
                insertsql = new StringBuilder(insertsql).append(",").append(system_call_log.getString(3)).toString();
                
                // contact_id is stored empty when the number matches no contact.
                insertsql = new StringBuilder(insertsql).append(",").append(DatabaseUtils.sqlEscapeString(contactVal[0] != "" ? contactVal[0] : "")).toString();
                
                // Columns 4 to 6 (cached name, number type and label) may be null in the system
                // log and are stored as empty strings.
                insertsql = new StringBuilder(insertsql).append(",").append(DatabaseUtils.sqlEscapeString(system_call_log.getString(4) == null ? "" : system_call_log.getString(4))).toString();
                
                insertsql = new StringBuilder(insertsql).append(",").append(DatabaseUtils.sqlEscapeString(system_call_log.getString(5) == null ? "" : system_call_log.getString(5))).toString();
                
                insertsql = new StringBuilder(insertsql).append(",").append(DatabaseUtils.sqlEscapeString(system_call_log.getString(6) == null ? "" : system_call_log.getString(6))).toString();
                
                insertsql = new StringBuilder(insertsql).append(")").toString(); //End of Statement.

                /*
                 * Execute the SQL that Inserts the row into SQLite.
                 */
                database.execSQL(insertsql);
                Log.d("CallLogDataHelper", "Call Log Stored.");
                // This records that at least one row was written, which decides the commit below.
                rowInserted = true;
            }
            /*
             * Release the resources of the 
             * previously checked cursor.
             */
            existingRowCursor.close();
        }
        
        /* Mark the transaction as successful if rows were inserted, and close it. */
        if ( database != null ) {
            // endTransaction without setTransactionSuccessful rolls back. Here that happens only
            // when every candidate was already stored and nothing was written.
            if ( rowInserted == true )
                database.setTransactionSuccessful();
            database.endTransaction();
            database.close();
        }

        /* Close the system log cursor. */
        system_call_log.close();
        /* Finally, close the database helper. */
        closeDatabase();
    }
    
    /**
     * The method clears or deletes entries from the call.log table
     * @param context Android application context.
     * @param cNameOrID Can be a contact_name or number.
     * @param valType 1:contact_name, 0:number.
     * @param clearEntireDB - Flag to indicate whether to delete regardless of the retention range.
     */
    public final synchronized void clearCallLog(Context context, 
                                                String cNameOrID,
                                                int valType,
                                                boolean clearEntireDB) {
        
        // Init a reference to the where SQL.
        String whereClause = null;
        // Verify if there was a filter either contact_name or #number.
        if ( cNameOrID != null && cNameOrID.trim().length() > 0 ) {
            // Filter by contact name or by number.
            if ( valType == 1 )
                whereClause = "contact_name=" + DatabaseUtils.sqlEscapeString(cNameOrID);
            else
                whereClause = "number=" + DatabaseUtils.sqlEscapeString(cNameOrID);         
        }
        // Limit the deletion to the rows outside the retention range.
        if ( !clearEntireDB ) {
            // Get the retention cutoff millis.
            Long retentionCutoff = getRetentionCutoff(context);
            
            // Create the SQL to filter only rows older than the retention range.
            if ( whereClause != null )
                whereClause = new StringBuilder(whereClause)
                                    .append(" AND time_stamp < ").append(retentionCutoff.toString()).toString();
            else
                whereClause = "time_stamp < " + retentionCutoff.toString();
        }
        // Get the SqliteDB instance.
        SQLiteDatabase database = openWriteDatabase();
        database.beginTransaction();
        // Delete the rows matching the filter.
        try {
            // With no contact filter and clearEntireDB true, whereClause stays null, and delete
            // removes every row of call_log. Otherwise deletion is limited to the contact, to rows
            // older than the retention cutoff, or to both.
            database.delete("call_log", whereClause, null);
            // The delete is committed only if it returns normally. An exception leaves it
            // uncommitted and is logged, not rethrown.
            database.setTransactionSuccessful();
            
        } catch ( Exception clearEx ) {
            Log.e("CallLogDataHelper", "Error clearing log.", clearEx);
            
        } finally {
            database.endTransaction();
            database.close();
        }
        // The limit time stamp below is written even when the delete failed. It marks the point
        // after which a limited import reads calls.
        closeDatabase();
        // Store the current time as the limit time stamp for the limited import.
        SettingsStore.putSetting(context, 
                                 "call_log_limit_time_stamp", 
                                 System.currentTimeMillis());
    }
    
//====================================> Overridden Methods <=====================================// 
    
    /**
     * This method creates the TCS call.log table.
     * @param db SqliteDatabase object with database handler to execute the file creation and setup scripts.
     * @return void.
     */
    @Override
    public final void createTables(SQLiteDatabase db) {
        // Create the TCS Call_Log table in the app data dir.
        String createTableSql = "CREATE TABLE 'call_log' ( " +
                                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "'time_stamp' NUMERIC UNIQUE ON CONFLICT FAIL NOT NULL ON CONFLICT FAIL, " +
                                "'year' INTEGER DEFAULT '', " +
                                "'month' INTEGER DEFAULT '', " +
                                "'week_number' INTEGER DEFAULT '', " +
                                "'day' INTEGER DEFAULT '', " +
                                "'call_type' INTEGER DEFAULT '', " +
                                "'number' TEXT DEFAULT '', " +
                                "'duration' NUMERIC DEFAULT '', " +
                                "'contact_id' NUMERIC DEFAULT '', " +
                                "'contact_name' TEXT DEFAULT '', " +
                                "'label' TEXT DEFAULT '', " +
                                "'custom_label' TEXT DEFAULT ''" +
                                ")";
        // Execute the script for the database creation.
        db.execSQL(createTableSql);
    }
}
