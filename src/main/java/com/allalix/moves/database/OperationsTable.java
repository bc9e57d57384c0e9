package com.allalix.moves.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.util.DatabaseFiles;

/**
 * Provides access to the operations table.
 */
public final class OperationsTable {

    /**
     * COUNT(1) always yields exactly one row, so the result of moveToFirst need not be checked.
     */
    public static int count(SQLiteDatabase db) {
        Cursor c = db.query("operations", new String[] { "COUNT(1)" },
                null, null, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            DatabaseFiles.closeQuietly(c);
        }
    }

	/**
	 * Inserts a single operation into the table.
	 *
	 * @param db The database to insert the entry into
	 * @param contentValues The ContentValues for the command to insert
	 * @return The ID of the record represented in the database
	 */
	public static long insert(SQLiteDatabase db, ContentValues contentValues) {
 		return db.insert("operations", null, contentValues);
	}

	/**
	 * Queries all operations.
	 *
	 * @param db The database to query against
	 * @return The operations, ordered by their creation time
	 */
	public static Cursor queryAll(SQLiteDatabase db) {
		// Rows with equal op_created come back in no defined order. Column positions follow
		// OperationColumns.PROJECTION.
		return db.query("operations", OperationColumns.PROJECTION,
				null, null, null,
				null, "op_created ASC");
	}

	/**
	 * Deletes the operation with the given ID.
	 *
	 * @param db The database containing the operation
	 * @param id The record ID
	 * @return The number of deleted records
	 */
	public static int deleteById(SQLiteDatabase db, long id) {
		// Returns 0 when no row has this ID.
		return db.delete("operations",
				"_id = ?",
				new String[] { Long.toString(id) });
	}

	/**
	 * Clears the entire table.
	 * 
	 * @param db The database containing the table to clear
	 */
	public static void deleteAll(SQLiteDatabase db) {
		db.delete("operations", null, null);
	}
}
