package com.allalix.moves.place;

/**
 * a place
 */
public class Place {
  /* types */
  public static final int NAME_TYPE_POI = 1;
  public static final int NAME_TYPE_OTHER = 2;

  /* params */
  public String name;
  /**
   * Stays OTHER unless set; the geocoder resolver marks only feature names absent from address
   * lines as POI.
   */
  public int nameType = NAME_TYPE_OTHER;
  public double latitude;
  public double longitude;

  /**
   * new empty instance
   */
  public Place() {
    // empty
  }

  /**
   * new instance populated from arguments
   */
  public Place(final String name, final int nameType, final double latitude, final double longitude) {
    this.name = name;
    this.nameType = nameType;
    this.latitude = latitude;
    this.longitude = longitude;
  } // Place
}
