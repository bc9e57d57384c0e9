/*
 * Exposes the app's SQLite tables through a ContentProvider, routing each request by the numeric
 * code MovesUriMatcher gives its URI. Queries set a table on a MovesQueryBuilder and may add an
 * equality filter taken from the URI. Inserts, updates and deletes act on the writable database
 * and notify observers of the URI when rows change. Batches and both bulk-insert paths each run
 * inside one transaction. call offers one maintenance method that removes data rows whose
 * collection no longer exists. The helper created in onCreate is used by every other method.
 */
package com.allalix.moves.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.allalix.moves.MovesConfig;
import com.allalix.moves.log.Logger;

import java.util.ArrayList;

public class MovesProvider extends ContentProvider {

	private static final String logTag = Logger.tagFor(MovesProvider.class.getSimpleName());
	private static final boolean debug = MovesConfig.DEBUG;

	private MovesDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {

		final Context context = getContext();
		// Every other method gets its database from this helper; returning true reports that the
		// provider loaded.
		dbHelper = new MovesDatabaseHelper(context);

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		MovesQueryBuilder qb = new MovesQueryBuilder();
		SQLiteDatabase db;
		String ordering;
		// Codes in the 100s map to data, 200s to collection, 300s to dsummary, 400s to segment,
		// 500 to events, 600s to places and 700s to operations; item codes add a filter built from
		// an id or date parsed out of the URI.
		switch (MovesUriMatcher.match(uri)) {
		case 100:
			qb.setTables("data");
			ordering = (null == sortOrder) ? "_id ASC" : sortOrder;
			break;
		case 101:
			final String data_id = DataUris.getId(uri);
			qb.setTables("data");
			qb.whereEquals("_id", data_id);
			ordering = (null == sortOrder) ? "_id ASC" : sortOrder;
			break;
		case 102:
			final String collection_id = CollectionUris.getId(uri);
			qb.setTables("data");
			qb.whereEquals("collection_id", collection_id);
			ordering = (null == sortOrder) ? "_id ASC" : sortOrder;
			break;
		case 200:
			qb.setTables("collection");
			ordering = (null == sortOrder) ? "opened_at ASC" : sortOrder;
			break;
		case 201:
			final String collectionId = CollectionUris.getId(uri);
			qb.setTables("collection");
			qb.whereEquals("cid", collectionId);
			// A caller's sortOrder is ignored for this single-collection lookup, as it is for code
			// 202.
			ordering = null;
			break;
		case 202:
			qb.setTables("collection");
			// Selects collections whose state column equals 10, with no ordering.
			qb.whereEquals("state", 10);
			ordering = null;
			break;
		case 300:
			qb.setTables("dsummary");
			ordering = (null == sortOrder) ? "sdate DESC" : sortOrder;
			break;
		case 301:
		// Both codes run the same date lookup and return early with no grouping, having or
		// ordering, so sortOrder has no effect.
		case 302:
			final String summarySdate = DailySummaryUris.getDate(uri);
			qb.setTables("dsummary");
			qb.whereEquals("sdate", summarySdate);
			final SQLiteDatabase summaryDb = dbHelper.getReadableDatabase();
			return qb.query(summaryDb, projection, selection, selectionArgs, null, null, null);
		case 400:
			qb.setTables("segment");
			ordering = (null == sortOrder) ? "sdate DESC" : sortOrder;
			break;
		case 401:
			final String segmentSdate = SegmentUris.getDate(uri);
			qb.setTables("segment");
			qb.whereEquals("sdate", segmentSdate);
			final SQLiteDatabase segmentDb = dbHelper.getReadableDatabase();
			return qb.query(segmentDb, projection, selection, selectionArgs, null, null, null);
		case 500:
			qb.setTables("events");
			ordering = (null == sortOrder) ? "first_created DESC" : sortOrder;
			break;
		case 600:
			qb.setTables("places");
			ordering = (null == sortOrder) ? "name ASC" : sortOrder;
			break;
		case 602: {
			// Coordinates are matched as longs scaled by 1e6 and truncated, the same way
			// bulkInsert stores places; e.g. 12.5 becomes 12500000.
			final LatLng qLatLng = PlaceUris.getLatLng(uri, null);
			qb.setTables("places");
			qb.whereEquals("latitude", (long)(qLatLng.latitude * 1e6));
			qb.whereEquals(" AND longitude", (long)(qLatLng.longitude * 1e6));
			if (debug)
				Logger.debug(logTag, "places_by_latlon: " + qb.buildQuery(projection, selection, null, null, sortOrder, null));
			final SQLiteDatabase placeDb = dbHelper.getReadableDatabase();
			return qb.query(placeDb, projection, selection, selectionArgs, null, null, null);
		}
		case 700:
			qb.setTables("operations");
			ordering = (null == sortOrder) ? "op_created ASC" : sortOrder;
			break;
		case 701:
			final String operationId = OperationUris.getId(uri);
			qb.setTables("operations");
			qb.whereEquals("_id", operationId);
			ordering = (null == sortOrder) ? "op_created ASC" : sortOrder;
			break;
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
	    }
		
		// Only cases that break out of the switch reach this shared read; the early-return cases
		// build their own.
		db = dbHelper.getReadableDatabase();
		return qb.query(db, projection, selection, selectionArgs, null, null, ordering);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		if (debug)
			Logger.debug(logTag, "insert, uri: " + uri + ", values: " + values);

		long id = 0;
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (MovesUriMatcher.match(uri)) {
		case 100:
			id = db.insertOrThrow("data", null, values);

			// insertOrThrow throws instead of returning -1, so reaching this line means a row was
			// added and observers are notified.
			getContext().getContentResolver().notifyChange(uri, null);

			return DataUris.buildUri(id);
		case 200:
			id = db.insertOrThrow("collection", null, values);
			// the collection uri is built from the inserted cid
			final String insertedCid = values.getAsString("cid");

			getContext().getContentResolver().notifyChange(uri, null);

			return CollectionUris.buildUri(insertedCid);
		case 300:
			id = db.insertOrThrow("dsummary", null, values);

			getContext().getContentResolver().notifyChange(uri, null);

			// Summary and segment URIs are keyed by the sdate in the inserted values, so the
			// generated row id goes unused.
			return DailySummaryUris.buildUri(values.getAsString("sdate"));
		case 400:
			id = db.insertOrThrow("segment", null, values);

			getContext().getContentResolver().notifyChange(uri, null);

			return SegmentUris.buildUri(values.getAsString("sdate"));
		case 500:
			id = db.insertOrThrow("events", null, values);

			getContext().getContentResolver().notifyChange(uri, null);

			return EventUris.buildUri(id);
		case 700:
			id = db.insertOrThrow("operations", null, values);

			getContext().getContentResolver().notifyChange(uri, null);

			return OperationUris.buildUri(id);
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		if (debug)
			Logger.debug(logTag, "update, uri: " + uri + ", values: " + values);

		int count = 0;
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		String id;

		// Only collection, dsummary and segment are updatable; any other code, including data,
		// events, places and operations, throws.
		switch (MovesUriMatcher.match(uri)) {
		case 200:
			count = db.update("collection", values, selection, selectionArgs);
			break;
		case 201:
			final String collection_id = CollectionUris.getId(uri);
			// The URI id is bound first and a caller's selection is ANDed after it; e.g. selection
			// "state=?" with args {"5"} becomes "cid=? and state=?" with {id, "5"}.
			if (TextUtils.isEmpty(selection)) {
				count = db.update("collection", values, "cid=?", prependArg(collection_id, selectionArgs));
			} else {
				count = db.update("collection", values, "cid=? and " + selection, prependArg(collection_id, selectionArgs));
			}
			break;
		case 300:
			count = db.update("dsummary", values, selection, selectionArgs);
			break;
		case 301:
			id = DailySummaryUris.getDate(uri, false);
			if (TextUtils.isEmpty(selection)) {
				count = db.update("dsummary", values, "sdate=?", prependArg(id, selectionArgs));
			} else {
				count = db.update("dsummary", values, "sdate=? and " + selection, prependArg(id, selectionArgs));
			}
			break;
		case 401:
			id = SegmentUris.getDate(uri);
			if (TextUtils.isEmpty(selection)) {
				count = db.update("segment", values, "sdate=?", prependArg(id, selectionArgs));
			} else {
				count = db.update("segment", values, "sdate=? and " + selection, prependArg(id, selectionArgs));
			}
			break;
		default:
			throw new IllegalArgumentException("update not supported for: " + uri);
		}
		// Observers hear of the change only when at least one row was updated.
		if (count > 0) {

			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	// binds the id taken from the uri as the first selection argument
	private static String[] prependArg(String first, String[] rest) {

		// With no caller args the result holds just the id; String.valueOf turns a null id into
		// the text "null".
		if (rest == null) {
			return new String[] {String.valueOf(first)};
		}
		// e.g. rest {"a","b"} gives {first,"a","b"}.
		final String[] args = new String[rest.length + 1];
		args[0] = String.valueOf(first);
		System.arraycopy(rest, 0, args, 1, rest.length);
		return args;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		if (debug)
			Logger.debug(logTag, "delete: " + uri);

		int count = 0;
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Codes 201 and 701 ignore the caller's selection and args and match only the id from the
		// URI.
		switch (MovesUriMatcher.match(uri)) {
		case 200:
			count = db.delete("collection", selection, selectionArgs);
			break;
		case 201:
			final String collection_id = CollectionUris.getId(uri);
			count = db.delete("collection", "cid=?", new String[]{collection_id});
			break;
		case 300:
			if (debug)
				Logger.debug(logTag, "delete daily_summaries: " + uri);
			count = db.delete("dsummary", selection, selectionArgs);
			break;
		case 400:
			count = db.delete("segment", selection, selectionArgs);
			break;
		case 500:
			count = db.delete("events", selection, selectionArgs);
			break;
		case 700:
			count = db.delete("operations", selection, selectionArgs);
			break;
		case 701:
			count = db.delete("operations", "_id=?", new String[]{OperationUris.getId(uri)});
			break;
		default:
			throw new IllegalArgumentException("uri delete not supported: " + uri);
		}

		if (count > 0) {

			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	@Override
	public String getType(Uri uri) {

		// List codes get dir types and single-row codes get item types; codes such as 102, 202,
		// 302, 600 and 602 fall to the default and throw.
		switch (MovesUriMatcher.match(uri)) {
		case 100:
			return "vnd.android.cursor.dir/vnd.moves.datas";
		case 101:
			return "vnd.android.cursor.item/vnd.moves.datas";
		case 200:
			return "vnd.android.cursor.dir/vnd.moves.collections";
		case 201:
			return "vnd.android.cursor.item/vnd.moves.collections";
		case 300:
			return "vnd.android.cursor.dir/vnd.moves.dsummaries";
		case 301:
			return "vnd.android.cursor.item/vnd.moves.dsummaries";
		case 400:
			return "vnd.android.cursor.dir/vnd.moves.segments";
		case 401:
			return "vnd.android.cursor.item/vnd.moves.segments";
		case 500:
			return "vnd.android.cursor.dir/vnd.moves.events";
		case 501:
			return "vnd.android.cursor.item/vnd.moves.events";
		case 700:
			return "vnd.android.cursor.dir/vnd.moves.operations";
		case 701:
			return "vnd.android.cursor.item/vnd.moves.operations";
		default:
			throw new IllegalArgumentException("invalid uri: " + uri);
		}
	}

	/*
	 * This runs all operations inside a single transaction.
	 */

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All operations share this transaction; if any apply throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back every earlier operation. Passing results lets a
		// later operation back-reference an earlier result.
		db.beginTransaction();
		try {
			final int length = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[length];
			for (int i=0; i < length; i++) {
				if (debug)
					Logger.debug(logTag, "applying operation for uri: " + operations.get(i).getUri());
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted;
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        switch (MovesUriMatcher.match(uri)) {
            case 100: {
                sqlDB.beginTransaction();
                try {
	            	// One compiled statement is rebound and run per row; a null value makes
	            	// bindString throw, which rolls back the whole batch before numInserted is
	            	// set.
	            	final SQLiteStatement insertStmt = sqlDB.compileStatement("insert into data (collection_id,data_type,data) values (?,?,?)");
	            	try {
                    for (ContentValues cv : values) {
	            		insertStmt.bindString(1, cv.getAsString("collection_id"));
	            		insertStmt.bindString(2, cv.getAsString("data_type"));
	            		insertStmt.bindString(3, cv.getAsString("data"));
	            		insertStmt.execute();
	            	}
	            	} finally {
	            		insertStmt.close();
	            	}
	            	sqlDB.setTransactionSuccessful();
	            	// The count is the array length, which equals the rows written because any
	            	// failure throws before this line.
	            	numInserted = values.length;
	            } finally {
	                sqlDB.endTransaction();
	            }
                break;
            }
        	case 600:
                sqlDB.beginTransaction();
                try {
	            	final SQLiteStatement insertPlaceStmt = sqlDB.compileStatement("insert into places (latitude,longitude,name,name_type,raw_data,updated) values (?,?,?,?,?,?)");
	            	try {
                    for (ContentValues cv : values) {
                    	// Scaled by 1e6 and truncated to long so code 602 can match them exactly.
                    	insertPlaceStmt.bindLong(1, (long)(cv.getAsDouble("latitude") * 1e6));
                    	insertPlaceStmt.bindLong(2, (long)(cv.getAsDouble("longitude") * 1e6));
                    	insertPlaceStmt.bindString(3, cv.getAsString("name"));
                    	insertPlaceStmt.bindLong(4, cv.getAsInteger("name_type"));
                    	// A missing raw_data key is stored as an empty string, and updated is set
                    	// to the insert time.
                    	insertPlaceStmt.bindString(5, (cv.containsKey("raw_data") ? cv.getAsString("raw_data") : ""));
                    	insertPlaceStmt.bindLong(6, System.currentTimeMillis());
                    	final long newId = insertPlaceStmt.executeInsert();
                    	if (debug)
                    		Logger.debug(logTag, "inserted place, _id: " + newId + " from values: " + cv);
                    }
	            	} finally {
	            		insertPlaceStmt.close();
	            	}
	            	sqlDB.setTransactionSuccessful();
	            	numInserted = values.length;
	            } finally {
	                sqlDB.endTransaction();
	            }
                break;

            default:
                // The platform default calls insert once per row, so codes insert does not handle
                // throw from there.
                numInserted = super.bulkInsert(uri, values);
        }
        return numInserted;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {

		// result stays null, so every method name returns null to the caller.
		final Bundle result = null;

		// Any other method name does nothing.
		if ("deleteOrphanData".equals(method)) {

			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Removes data rows whose collection_id matches no cid, e.g. rows left behind
				// after a collection is deleted through code 201, which does not touch data.
				db.execSQL("delete from data where data.collection_id not in (select cid from collection)");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		return result;
	}

}
