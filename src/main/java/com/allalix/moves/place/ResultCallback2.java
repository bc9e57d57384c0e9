package com.allalix.moves.place;

public interface ResultCallback2 {
  /**
   * Called once per dispatched request, from a resolve thread or the caller's thread.
   */
  public void onResult(final PlaceRequest request, final PlaceResult response);
} // ResultCallback2
