package com.allalix.moves.database;

/**
 * Projection used for place name lookups.
 */
interface PlaceNameColumns {

	/**
	 * findByLocation reads name at 0 and name_type at 1.
	 */
	String[] PROJECTION = {
			/* 0 */ "name",
			/* 1 */ "name_type",
	};
}
