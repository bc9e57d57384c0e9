package com.allalix.moves.place;

import java.io.IOException;
import java.util.ArrayList;

/**
 * geo place resolver; input is GPS coordinates and the output is a list of
 * places
 * 
 */
public interface GeoLookup {
  /**
   * The implementations here return an empty list, never null, when nothing matched.
   */
  public ArrayList<Place> lookup(double latitude, double longitude, int maxResults) throws IOException;
}
