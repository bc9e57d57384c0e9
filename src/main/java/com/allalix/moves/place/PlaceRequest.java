package com.allalix.moves.place;

/**
 * container to hold request parameters
 * 
 */
public class PlaceRequest {
  public final double latitude;
  public final double longitude;
  public final Object token;
  public final PlaceListener listener;
  /**
   * Wall-clock millis at creation; newer requests are resolved first when tasks queue up.
   */
  public final long timestamp;

  /**
   * Set by PlaceResolver as "latitude,longitude"; null until then.
   */
  public String cacheKey;

  /**
   * new instance
   * 
   * @param latitude
   *          request latitude
   * @param longitude
   *          request longitude
   * @param token
   *          context token
   * @param listener
   *          callback listener
   */
  public PlaceRequest(final double latitude, final double longitude, final Object token, final PlaceListener listener) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.token = token;
    this.listener = listener;
    this.timestamp = System.currentTimeMillis();
  } // PlaceRequest

  @Override
  public String toString() {
    return "PlaceRequest{" + "latitude=" + latitude + ", longitude=" + longitude + ", token=" + token + ", listener=" + listener
        + ", cacheKey=" + cacheKey + '}';
  } // toString
}
