/*
 * Generic callback taking an int result code and a typed result value.
 */
package com.allalix.moves.util;

public interface RawResourceCallback<T> {

	public void onResult(int resultCode, T data);
}
