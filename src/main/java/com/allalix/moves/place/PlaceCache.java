/*
 * Defines a store that maps coordinate string keys to cache entries and gives access to every
 * entry for bulk persistence.
 */
package com.allalix.moves.place;

import java.util.Collection;

/**
 * in-memory place cache interface
 */
public interface PlaceCache {
  public CacheEntry get(final String cachekey);
  public void put(final String cachekey, final CacheEntry value);
  public Collection<CacheEntry> getAll();
} // PlaceCache
