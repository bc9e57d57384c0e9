package com.allalix.moves.place;

/**
 * callback for receiving place resolution results
 *
 */
public interface PlaceListener {

  /**
   * a place was resolved
   * 
   * @param token
   *          context token from the submitted request
   * @param latitude
   *          request latitude
   * @param longitude
   *          request longitude
   * @param place
   *          place match
   */
  public void onPlaceFound(final Object token, final double latitude, final double longitude, final Place place);

  /**
   * no place was found
   * 
   * @param token
   *          context token from the submitted request
   * @param latitude
   *          request latitude
   * @param longitude
   *          request longitude
   */
  public void onNoResult(final Object token, final double latitude, final double longitude);

  /**
   * match failed due to error
   * 
   * @param token
   *          context token from the submitted request
   * @param latitude
   *          request latitude
   * @param longitude
   *          request longitude
   * @param e
   *          failure reason
   */
  public void onError(final Object token, final double latitude, final double longitude, final Exception e);
} // PlaceListener
