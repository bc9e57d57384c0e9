/*
 * Keeps place cache entries in a concurrent map keyed by coordinate string, so several resolve
 * threads can read and store entries without extra locking.
 */
package com.allalix.moves.place;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * thread-safe in-memory place cache
 * 
 */
public class MemoryPlaceCache implements PlaceCache {
  private ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<String, CacheEntry>(20);

  @Override
  public CacheEntry get(String cachekey) {
    return entries.get(cachekey);
  } // get

  @Override
  public void put(String cachekey, CacheEntry value) {
    entries.put(cachekey, value);
  } // put

  @Override
  public Collection<CacheEntry> getAll() {
    // values() is a live view of the map, so iterating it during puts never throws
    // ConcurrentModificationException.
    return entries.values();
  } // getAll
}
