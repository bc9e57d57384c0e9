package com.allalix.moves.database;

/**
 * The order differs from the table definition: created_at is index 1 and data is index 2.
 */
public interface PresultsColumns {
	// projection list of the presults table
	String[] PROJECTION = {
		/* 0 */ "_id",
		/* 1 */ "created_at",
		/* 2 */ "data",
	};
}
