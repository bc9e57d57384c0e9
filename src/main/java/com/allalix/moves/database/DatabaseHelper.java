package com.allalix.moves.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.log.LogHelper;

/**
 * Helper class to open the database. Standard object lifetime management via a singleton.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = LogHelper.tagFor(DatabaseHelper.class);
	private static boolean DEBUG = AppFlags.debugMode;

	/**
	 * Must equal the finalVersion set at the end of the upgrade chain in onUpgrade; if they
	 * differ, every upgrade ends by dropping and recreating all tables.
	 */
	private static final int DATABASE_VERSION = 37;
	private static final String DATABASE_NAME = "moves.db";

	/**
	 * Created lazily in getInstance and never replaced afterwards.
	 */
	private static volatile DatabaseHelper instance;

	/**
	 * Deletes all records from all tables.
	 */
	public static void clearAll() {
		LogHelper.logWarning(TAG, "deleting all content from database");
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		CollectionTable.deleteAll(db);
		PlacesTable.deleteAll(db);
		SegmentTable.deleteAll(db);
		SummaryTable.deleteAll(db);
		ReportsTable.deleteAll(db);
		OperationsTable.deleteAll(db);
		PresultsTable.deleteAll(db);
	}

	/**
	 * Accessor for database.
	 *
	 * @return The single instance of DatabaseHelper
	 */
	public static DatabaseHelper getInstance() {
		// The outer check skips locking once the instance exists; the inner one stops two threads
		// that both saw null from building two helpers.
		if (null == instance) {
			synchronized (DatabaseHelper.class) {
				if (null == instance) {
					LogHelper.logErrorMessage(TAG, "Context is " + MovesApplication.getContext());
					// The database file is not opened here, only on the first getReadableDatabase
					// or getWritableDatabase call.
					instance = new DatabaseHelper(MovesApplication.getContext());
				}
			}
		}
		return instance;
	}

	/**
	 * @param context The current Context
	 */
	private DatabaseHelper(Context context) {
		// A null CursorFactory gives the default cursors. A stored version below DATABASE_VERSION
		// makes SQLiteOpenHelper call onUpgrade, and a new file gets onCreate.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (DEBUG) {
			LogHelper.logDebug(TAG, "onUpgrade: " + oldVersion + "-->" + newVersion);
		}

		// each step falls through to the following ones
		int finalVersion = oldVersion;
		// Steps have no break, so a database at version N runs its own step and every later one.
		// Example: from 33 it adds dsummary.last_sync_status and segment.last_sync_success, then
		// creates reports and presults. Versions 30 to 32 share one step. A version with no case,
		// such as 25 or anything below 24, reaches default with finalVersion unchanged and is
		// rebuilt empty below.
		switch (oldVersion) {
			case 24: // upgrade step from 24
				db.execSQL("alter table dsummary"
						+ " add column upload_from INTEGER");
				db.execSQL("alter table dsummary"
						+ " add column upload_until INTEGER");
				db.execSQL("alter table dsummary"
						+ " add column dirty INTEGER");
			case 26: // upgrade step from 26
				createPlacesTable(db);
			case 27: // upgrade step from 27
				createOperationsTable(db);
            case 28:
                db.execSQL("alter table dsummary"
                        + " add column sync_status TEXT");
            case 29:
                db.execSQL("alter table collection"
                        + " add column first_event INTEGER");
			case 30:
			case 31:
			case 32:
				db.execSQL("alter table dsummary"
						+ " add column last_sync_start INTEGER");
				db.execSQL("alter table dsummary"
						+ " add column last_sync_success INTEGER");
			case 33:
				db.execSQL("alter table dsummary"
						+ " add column last_sync_status INTEGER");
			case 34:
				db.execSQL("alter table segment"
						+ " add column last_sync_success INTEGER");
			case 35:
				createReportsTable(db);
			case 36:
				createPresultsTable(db);
				// Must match DATABASE_VERSION, or the tables just upgraded are dropped and
				// recreated below.
				finalVersion = 37;
				break;
			default:
				// unknown version, we just recreate
				break;
		}
		// Rebuilding drops every table, so all stored rows are lost; "if exists" keeps this
		// working when some tables were never created.
		if (finalVersion != DATABASE_VERSION) {
			LogHelper.logWarning(TAG,
					"version after upgrade: " + finalVersion + ", recreating schema");
			db.execSQL("drop table if exists data");
			db.execSQL("drop table if exists collection");
			db.execSQL("drop table if exists dsummary");
			db.execSQL("drop table if exists segment");
			db.execSQL("drop table if exists events");
			db.execSQL("drop table if exists places");
			db.execSQL("drop table if exists operations");
			db.execSQL("drop table if exists reports");
			db.execSQL("drop table if exists presults");
			onCreate(db);
		}
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
		// SQLite has FK constraints off by default; enable them on writable connections
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
		if (DEBUG) {
			LogHelper.logDebug(TAG, "onCreate: " + db);
		}

		// create fresh tables
        db.execSQL("CREATE TABLE collection ("
				// standard record ID
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				// the collection ID
				+ "cid TEXT NOT NULL,"
				// the time the collection was opened
				+ "opened_at INTEGER NOT NULL,"
				// the time the collection was closed
				+ "closed_at INTEGER,"
				// uptime when the collection was opened
				+ "open_uptime INTEGER NOT NULL,"
				// realtime when the collection was opened
				+ "open_realtime INTEGER NOT NULL,"
				// the collection state
				+ "state INTEGER NOT NULL,"
                // the time of the first event
                + "first_event INTEGER,"
				// one record per collection ID
				+ "UNIQUE (cid))");
        // collection_id refers to collection.cid, which is UNIQUE as a parent key must be; the
        // cascade only acts while foreign_keys is on.
        db.execSQL("CREATE TABLE data ("
				// standard record ID
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				// describes the format of the underlying data
				+ "data_type TEXT NOT NULL,"
				// the owning collection; rows are removed together with it
				+ "collection_id TEXT NOT NULL REFERENCES "
				+ "collection(cid) ON DELETE CASCADE,"
				// the raw data
				+ "data BLOB NOT NULL)");
        // ON CONFLICT ABORT makes a second insert for an existing sdate fail instead of replacing
        // the row. The columns here must match what the upgrade steps from 24 to 33 add.
        db.execSQL("CREATE TABLE dsummary ("
                // standard record ID
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                // the summary date
                + "sdate TEXT NOT NULL,"
                // the summary data
                + "data TEXT NOT NULL,"
                // start of the summarized range
                + "summary_from TEXT,"
                // end of the summarized range
                + "summary_until TEXT,"
                // the time these records expire
                + "expires INTEGER,"
                // etag for these data
                + "etag TEXT,"
				// start of the upload range
				+ "upload_from INTEGER,"
				// end of the upload range
				+ "upload_until INTEGER,"
				// dirty flag
				+ "dirty INTEGER,"
                // the sync status
                + "sync_status TEXT,"
				// time the last sync started
				+ "last_sync_start INTEGER,"
				// time of the last successful sync
				+ "last_sync_success INTEGER,"
				// status of the last sync
				+ "last_sync_status INTEGER,"
                // one summary per date
                + "UNIQUE (sdate) ON CONFLICT ABORT)");
		// REPLACE on sdate means inserting an existing date deletes the old row and adds a new one
		// with a new _id.
		db.execSQL("CREATE TABLE segment ("
				// database record id
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				// the segment date
				+ "sdate TEXT NOT NULL,"
				// the segment data
				+ "data TEXT NOT NULL,"
				// the etag representing when these segments were last updated
				+ "etag TEXT,"
				// the last time segments were successfully synced
				+ "last_sync_success INTEGER,"
				// a newer record for the same date replaces the old one
				+ "UNIQUE (sdate) ON CONFLICT REPLACE)");
		// The same helpers run in onUpgrade, so each of these tables is defined once for both
		// paths.
		createPlacesTable(db);
		createOperationsTable(db);
		createReportsTable(db);
		createPresultsTable(db);
    }

	/**
	 * Creates the places table; used on create and on upgrade.
	 *
	 * @param db The SQLiteDatabase instance
	 */
	private void createPlacesTable(SQLiteDatabase db) {
		// Coordinates are whole microdegrees so PlacesTable can look them up by exact equality;
		// REPLACE on the pair keeps one row per coordinate.
		db.execSQL("CREATE TABLE places ("
				// the record ID
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				// the place name
				+ "name TEXT NOT NULL,"
				// the latitude associated with this place, in microdegrees
				+ "latitude INTEGER NOT NULL,"
                // the longitude associated with this place, in microdegrees
                + "longitude INTEGER NOT NULL,"
				// the kind of name
				+ "name_type INTEGER NOT NULL,"
				// the raw place data
				+ "raw_data TEXT,"
                // time the record was updated
                + "updated INTEGER NOT NULL,"
				// one name per coordinate pair
                + "UNIQUE (latitude"
                + ",longitude) ON CONFLICT REPLACE)");
	}

	/**
	 * Creates the operations table; used on create and on upgrade.
	 *
	 * @param db The SQLiteDatabase instance
	 */
	private void createOperationsTable(SQLiteDatabase db) {
		// Nothing is unique here, so each insert adds a row, even for identical op_data.
		db.execSQL("CREATE TABLE operations ("
				// the record ID
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				// when this operation was created, used for ordering
				+ "op_created INTEGER NOT NULL,"
				// the operation data
				+ "op_data TEXT NOT NULL)");
	}

	/**
	 * Creates the reports table; used on create and on upgrade.
	 *
	 * @param db The SQLiteDatabase instance
	 */
	private void createReportsTable(SQLiteDatabase db) {
		// REPLACE on report_id keeps at most one row per report, so ReportsTable.insertReport
		// overwrites an existing one.
		db.execSQL("CREATE TABLE reports ("
				// the record ID
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				// the report ID
				+ "report_id TEXT NOT NULL,"
				// the report data
				+ "data TEXT NOT NULL,"
				// time the report was updated
				+ "updated INTEGER NOT NULL,"
				// we may only have one record of this report
				+ "UNIQUE (report_id) ON CONFLICT REPLACE)");
	}

	/**
	 * Creates the presults table; used on create and on upgrade.
	 *
	 * @param db The SQLiteDatabase instance
	 */
	private void createPresultsTable(SQLiteDatabase db) {
		// No unique key; entries are read back in created_at order and removed by _id.
		db.execSQL("CREATE TABLE presults ("
				// the record ID
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				// the result data
				+ "data TEXT NOT NULL,"
				// time the record was created
				+ "created_at INTEGER NOT NULL)");
	}
}
