/*
 * Subclasses of this SQLiteOpenHelper supply only createTables, since onCreate and onUpgrade are
 * final and the schema version is fixed at 1. All connection methods synchronize on the helper, so
 * the lazy open of the read-only connection cannot race a close. openReadDatabase first asks for
 * the writable database, so the file and its tables exist before the read-only open. release is
 * the one call that ends both connections.
 */
package app.calllog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*******************************************************************************
 * 
 * SqliteHelper Class
 * 
 * Base class of the helpers of the app's own databases.
 * 
 * Writes go through the connection of the open helper, which the caller
 * closes when done. Reads share one connection of their own, kept open
 * until release, so cursors taken earlier stay readable while other
 * methods write and close the write connection.
 * 
 ******************************************************************************/
public abstract class SqliteHelper extends SQLiteOpenHelper {
    
    /* Android application context. */
    private final Context context;
    
    /* Name of the database file. */
    private final String databaseName;
    
    /* Tag of the log messages. */
    private final String logTag;
    
    /* Connection shared by the queries, opened on the first read. */
    private SQLiteDatabase readDatabase;
    
    /**
     * @param context Android application context.
     * @param databaseName Name of the database file.
     * @param logTag Tag of the log messages.
     */
    public SqliteHelper(Context context, String databaseName, String logTag) {
        // No cursor factory is given; because onUpgrade does nothing, raising this version would
        // leave existing tables as they are.
        super(context, databaseName, null, 1);
        this.context = context;
        // Kept because openReadDatabase resolves the file through the context rather than through
        // the helper.
        this.databaseName = databaseName;
        this.logTag = logTag;
    }
    
    /**
     * Creates the tables of a new database.
     * @param db Database being created.
     */
    public abstract void createTables(SQLiteDatabase db);
    
    /**
     * SQLiteOpenHelper calls this only when the file has no version yet, during the first
     * getWritableDatabase from either open method.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        Log.d(logTag, "Creating database " + databaseName);
        createTables(db);
    }
    
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only version 1.
    }
    
    /**
     * @return The connection that the queries share.
     */
    public final synchronized SQLiteDatabase openReadDatabase() {
        // The same object is returned until release or another close ends it; the next call then
        // opens a new one.
        if ( readDatabase == null || readDatabase.isOpen() == false ) {
            // The write connection creates the file and its tables when they are missing.
            getWritableDatabase();
            // The write connection opened just above stays open until closeDatabase or release;
            // OPEN_READONLY means changes must go through openWriteDatabase.
            readDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath(databaseName).getPath(),
                                                       null,
                                                       SQLiteDatabase.OPEN_READONLY);
        }
        return readDatabase;
    }
    
    /**
     * @return The write connection; the caller closes it when done.
     */
    public final synchronized SQLiteDatabase openWriteDatabase() {
        return getWritableDatabase();
    }
    
    /**
     * Closes the write connection.
     */
    public final synchronized void closeDatabase() {
        // SQLiteOpenHelper.close ends only the connection it owns, so cursors on the read
        // connection stay usable.
        close();
    }
    
    /**
     * Closes both connections; cursors of earlier queries can no longer be read.
     */
    public final synchronized void release() {
        closeDatabase();
        // The null check covers a release with no earlier read; clearing the field makes the next
        // read open a fresh connection.
        if ( readDatabase != null ) {
            readDatabase.close();
            readDatabase = null;
        }
    }
}
