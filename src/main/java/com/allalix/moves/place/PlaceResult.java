/*
 * Immutable outcome of one resolve, built only through three factories: success with a place,
 * failure with an exception, or empty.
 */
package com.allalix.moves.place;

public class PlaceResult {
  /* state */
  public final boolean success;
  public final Exception error; // failure cause
  public final Place place; // result (null for empty/failure)

  private PlaceResult(final Place place, final Exception error) {
    // Success only means no error was given, so empty() and failure(null) also have success true
    // and a null place.
    this.success = (error == null);
    this.error = error;
    this.place = place;
  } // PlaceResult

  public static PlaceResult failure(final Exception error) {
    return new PlaceResult(null, error);
  } // failure

  public static PlaceResult success(final Place place) {
    return new PlaceResult(place, null);
  } // success

  public static PlaceResult empty() {
    return new PlaceResult(null, null);
  } // empty
}
