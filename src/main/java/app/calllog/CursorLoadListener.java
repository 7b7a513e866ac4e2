package app.calllog;

import android.database.Cursor;

/******************************************************************
 * CursorLoadListener Interface
 * 
 * Interface for the callback listener implementation to the
 * Async Task loading the list of cursors.
 * 
 *****************************************************************/
public interface CursorLoadListener {

    /**
     * Method called by the Async Task instance to return the
     * loaded data cursors and update the views according to the
     * type of cursors received.
     * @param mode Load mode. 0: Contacts, monthly and daily, 1: Monthly and daily, 2: Daily only.
     * @param contacts Cursor of the loaded contact list. If not required, the value is null.
     * @param monthly Cursor of the loaded monthly summary data.
     * @param daily Cursor of the loaded daily summary data.
     */
    public abstract void onCursorsLoaded(int mode, 
                                         Cursor contacts, 
                                         Cursor monthly, 
                                         Cursor daily);
}
