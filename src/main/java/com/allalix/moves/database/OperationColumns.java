package com.allalix.moves.database;

/**
 * The indexes in the comments are the cursor positions used by readers of queryAll; reordering
 * changes what they read.
 */
public interface OperationColumns {
	// projection list of the operations table
	String[] PROJECTION = {
		/* 0 */"_id",
		/* 1 */"op_created",
		/* 2 */"op_data"
	};
}
