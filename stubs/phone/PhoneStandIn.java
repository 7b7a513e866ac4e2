/*
 * Stand-in for the phone's part under Robolectric, which has none of it: the contacts provider
 * (authority com.android.contacts), the call log provider (authority call_log) and the signing
 * certificate of the installed package. Test class path only.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

/**
 * Keeps the rows that callers insert through ContentResolver.insert in its own SQLite tables and
 * answers the queries of the app: contacts (display_name, data15 = photo), their data rows
 * (contact_id, mimetype, data1 = number, e-mail or address, data2 = type, data3 = label,
 * is_super_primary) and calls (date, type, number, duration, name, numbertype, numberlabel).
 */
public final class PhoneStandIn extends ContentProvider {

  private static final int CONTACTS = 1, PHOTO = 2, DATA = 3, PHONES = 4, EMAILS = 5, POSTALS = 6,
      PHONE_LOOKUP = 7, CALLS = 8;
  private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
    MATCHER.addURI("com.android.contacts", "contacts/#/photo", PHOTO);
    MATCHER.addURI("com.android.contacts", "data", DATA);
    MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
    MATCHER.addURI("com.android.contacts", "data/emails", EMAILS);
    MATCHER.addURI("com.android.contacts", "data/postals", POSTALS);
    MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
    MATCHER.addURI("call_log", "calls", CALLS);
  }

  private SQLiteOpenHelper tables;

  /**
   * Installs the providers for both authorities and gives this package a certificate of its own,
   * which LicenseCheck does not accept.
   */
  public static void install() {
    Robolectric.setupContentProvider(PhoneStandIn.class, "com.android.contacts");
    Robolectric.setupContentProvider(PhoneStandIn.class, "call_log");
    Context context = RuntimeEnvironment.getApplication();
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
        .signatures = new Signature[] {new Signature("stand-in certificate".getBytes())};
  }

  @Override
  public boolean onCreate() {
    tables = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, data15 BLOB)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
            + " data1 TEXT, data2 INTEGER, data3 TEXT, is_super_primary INTEGER DEFAULT 0, normalized TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, date INTEGER, type INTEGER, number TEXT,"
            + " duration INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    };
    return true;
  }

  private static String dataOf(String mimetype) {
    return "(SELECT * FROM data WHERE mimetype='vnd.android.cursor.item/" + mimetype + "')";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    SQLiteDatabase db = tables.getReadableDatabase();
    String table;
    switch (MATCHER.match(uri)) {
      case PHOTO:
        return db.query("contacts", new String[] {"data15"}, "_id=?",
            new String[] {uri.getPathSegments().get(1)}, null, null, null);
      case PHONE_LOOKUP:
        // Numbers match once their separators are stripped.
        table = "(SELECT contacts._id AS _id, data1 AS number, display_name, data2 AS type,"
            + " data3 AS label, NULL AS photo_id, normalized FROM " + dataOf("phone_v2")
            + " JOIN contacts ON contacts._id = contact_id)";
        selection = "normalized=?";
        args = new String[] {PhoneNumberUtils.stripSeparators(uri.getLastPathSegment())};
        break;
      case PHONES: table = dataOf("phone_v2"); break;
      case EMAILS: table = dataOf("email_v2"); break;
      case POSTALS: table = dataOf("postal-address_v2"); break;
      case CALLS: table = "calls"; break;
      // A query on the contacts or data table itself gives null in this stub, unlike the contacts
      // provider, which returns those rows.
      default: return null;
    }
    // A sort order may carry a LIMIT, as the call log import sends it.
    return db.query(table, projection, selection, args, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    String table;
    switch (MATCHER.match(uri)) {
      case CONTACTS: table = "contacts"; break;
      case DATA:
        table = "data";
        values = new ContentValues(values);
        values.put("normalized", PhoneNumberUtils.stripSeparators(values.getAsString("data1")));
        break;
      case CALLS: table = "calls"; break;
      default: return null;
    }
    return ContentUris.withAppendedId(uri, tables.getWritableDatabase().insert(table, null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    // Changes no row and returns 0 in this stub, unlike the contacts and call log providers, which
    // update matching rows and return their count.
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Deletes nothing and returns 0 in this stub, unlike the contacts and call log providers,
    // which remove matching rows.
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    // Returns null for every URI in this stub, unlike the contacts provider, which reports a MIME
    // type for its URIs.
    return null;
  }
}
