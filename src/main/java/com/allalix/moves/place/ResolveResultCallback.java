/*
 * Receives each request together with its result; resolve worker threads call it.
 */
package com.allalix.moves.place;

public interface ResolveResultCallback {
  public void onResult(final PlaceRequest request, final PlaceResult response);
} // ResolveResultCallback
