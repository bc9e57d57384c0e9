package com.allalix.moves.database;

/**
 * Column order for queryAll; readers index the cursor by these positions.
 */
public interface PlaceColumns {

	// projection list of the places table
	String[] PROJECTION = {
			/* 0 */ "_id",
			/* 1 */ "updated",
			/* 2 */ "latitude",
			/* 3 */ "longitude",
			/* 4 */ "name",
			/* 5 */ "name_type",
			/* 6 */ "raw_data",
	};
}
