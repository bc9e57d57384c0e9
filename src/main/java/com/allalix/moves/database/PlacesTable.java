package com.allalix.moves.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.allalix.moves.place.Place;
import com.allalix.moves.util.DatabaseFiles;

/**
 * Provides access to the stored place names and their coordinates.
 */
public final class PlacesTable {

    /**
     * Count the total number of places stored.
     *
     * @param db The database holding the records
     *
     * @return The total count of records stored.
     */
    public static int count(SQLiteDatabase db) {
        // Like the other counts, COUNT(1) yields exactly one row.
        Cursor c = db.query("places", new String[] { "COUNT(1)" },
                null, null, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            DatabaseFiles.closeQuietly(c);
        }
    }

	/**
	 * Retrieve all the place names and coordinates we currently have.
	 *
	 * @param db The database to query against
	 */
	public static Cursor queryAll(SQLiteDatabase db) {
		return db.query("places", PlaceColumns.PROJECTION,
				null, null, null, null,
				"name ASC");
	}

    /**
     * Retrieve the place stored for the provided coordinates. If multiple exact hits are
     * returned, the first by name is used.
     *
     * @param db The database to query against
     * @param latitude The latitude, in decimal degrees
     * @param longitude The longitude, in decimal degrees
     */
    public static Place findByLocation(
            SQLiteDatabase db, double latitude, double longitude
    ) {
        // Degrees are converted the same way as in insertAll, multiplied by 1e6 and then truncated
        // toward zero, so equal inputs reach the same row. Example: 12.5 becomes 12500000 and
        // -0.0000015 becomes -1. The returned Place keeps the caller's values, not the stored
        // ones.
        Cursor c = db.query("places", PlaceNameColumns.PROJECTION,
                "latitude = ? "
                + "AND longitude = ?",
                new String[] { Long.toString((long) (latitude * 1e6)),
                        Long.toString((long) (longitude * 1e6)) },
                null, null, "name ASC"
        );
        try {
            // The unique coordinate pair allows at most one row; null when there is none.
            if (c.moveToFirst()) {
                return new Place(
						c.getString(0), c.getInt(1), latitude, longitude);
            }
            return null;
        } finally {
            DatabaseFiles.closeQuietly(c);
        }
    }

	/**
	 * Inserts all entries in a single transaction, compiling the statement once and reusing it.
	 *
	 * @param db The database to insert the entries into
	 * @param inserts The ContentValues collection to insert
	 * @return The number of records inserted and committed
	 */
	public static long insertAll(SQLiteDatabase db, ContentValues[] inserts) {
		// One transaction for the whole batch: any exception skips setTransactionSuccessful, and
		// endTransaction then rolls back every row.
		db.beginTransaction();
		SQLiteStatement insert = null;
		try {
			insert = db.compileStatement("INSERT INTO places ("
					+ "latitude,"
					+ "longitude,"
					+ "name,"
					+ "name_type,"
					+ "raw_data,"
					+ "updated) VALUES (?,?,?,?,?,?)");
			for (ContentValues value : inserts) {
				// latitude, longitude, name_type and name must be present in every entry, or the
				// batch aborts.
				insert.bindLong(1, (long) (value.getAsDouble("latitude") * 1e6));
				insert.bindLong(2, (long) (value.getAsDouble("longitude") * 1e6));
				insert.bindString(3, value.getAsString("name"));
				insert.bindLong(4, value.getAsInteger("name_type"));
				// A missing raw_data is stored as an empty string, not as NULL.
				insert.bindString(5, value.containsKey("raw_data")
						? value.getAsString("raw_data") : "");
				// updated is the time of this insert, not a value taken from the entry.
				insert.bindLong(6, System.currentTimeMillis());
				insert.executeInsert();
			}
			db.setTransactionSuccessful();
			// Counts input entries. Duplicate coordinates in one batch replace each other, so
			// fewer rows can remain.
			return inserts.length;
		} finally {
			if (insert != null) {
				insert.close();
			}
			db.endTransaction();
		}
	}

	/**
	 * Deletes all stored entries.
	 *
	 * @param db The database containing the table to clear
	 */
	public static void deleteAll(SQLiteDatabase db) {
		db.delete("places", null, null);
	}
}
