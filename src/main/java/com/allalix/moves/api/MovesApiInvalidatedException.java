/*
 * Signals use of a MovesApi instance after invalidation; its message warns against caching
 * instances.
 */
package com.allalix.moves.api;

public class MovesApiInvalidatedException extends IllegalStateException {

  public MovesApiInvalidatedException() {
    super("MovesApi already invalidated, do not cache instances");
  }
}
