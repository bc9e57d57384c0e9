package com.allalix.moves.place;

/**
 * in-memory place cache entry
 */
public class CacheEntry {
  public Place place;
  /**
   * 1 marks a network match, 2 a database match; only 1 gets persisted.
   */
  public int matchType;

  /**
   * new instance with values
   */
  public CacheEntry(final Place place, final int matchType) {
    this.place = place;
    this.matchType = matchType;
  } // CacheEntry
}
