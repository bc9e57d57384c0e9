package com.allalix.moves.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PresultsTable {

	/**
	 * Queries all entries.
	 *
	 * @param db The database to query against
	 * @return The entries, ordered by their creation time
	 */
	public static Cursor queryAll(SQLiteDatabase db) {
		return db.query("presults", PresultsColumns.PROJECTION,
				null, null, null,
				null, "created_at ASC");
	}

	/**
	 * created_at comes from the wall clock, so queryAll order follows clock changes too. Returns
	 * -1 if the insert fails.
	 */
	public static long insert(SQLiteDatabase db, String data) {
		ContentValues values = new ContentValues(2);
		values.put("data", data);
		values.put("created_at", System.currentTimeMillis());
		return db.insert("presults", null, values);
	}

	/**
	 * Deletes the entry with the given ID.
	 *
	 * @param db The database containing the entry
	 * @param id The record ID
	 * @return Whether exactly one record was deleted
	 */
	public static boolean deleteById(SQLiteDatabase db, int id) {
		// _id is the primary key, so false means no row had this ID.
		return db.delete("presults",
				"_id = ?",
				new String[] { Integer.toString(id) }
		) == 1;
	}

	/**
	 * Clears the entire table.
	 *
	 * @param db The database containing the table to clear
	 */
	public static void deleteAll(SQLiteDatabase db) {
		db.delete("presults", null, null);
	}
}
