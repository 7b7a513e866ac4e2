package app.calllog;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

/**
 * This class runs the import of the system call log on a separate
 * thread, and dismisses the progress dialog once the import ends.
 */
final class CallLogImportTask implements Runnable {

    /* Progress dialog used to block the UI and show when the log table is being imported. */
    private final ProgressDialog dialog;
    
    /* Android application context needed for the instance of the database helper. */
    private final Context appContext;
    
    /**
     * Keeps the dialog to dismiss and the context used to build the helper on the worker thread.
     */
    CallLogImportTask(ProgressDialog progressDialog, Context context) {
        // Get the instance of the progress dialog.
        dialog = progressDialog;
        // Assign the context passed as argument.
        appContext = context;
    }
    
    /**
     * Limit 0 imports every call inside the retention range. Failures are only logged, and the
     * finally block always dismisses the dialog so the spinner never stays up.
     */
    @Override
    public void run() {
        // Instance variable for the Log helper.
        CallLogDataHelper importHelper = null;
        
        /* Import the system call log. */
        try {
            
            /* Create the database helper on this thread. */
            importHelper = new CallLogDataHelper(appContext);
            
            // Do a reload of the call log database.
            importHelper.importSystemCallLog(appContext, 0);
        } catch (Exception importEx) {
            Log.e("CallLogDataHelper", "Error importing system log.", importEx);
        } finally {
            // importHelper is still null if the constructor threw.
            if ( importHelper != null )
                importHelper.closeDatabase();
            // Close the progress dialog when the import has finished.
            dialog.dismiss();
        }
    }
}
