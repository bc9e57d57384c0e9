package com.allalix.moves.place;

import android.content.ContentValues;

import com.allalix.moves.database.PlacesTable;

import java.util.ArrayList;
import java.util.Iterator;

class CachePersistTask implements Comparable, Runnable {
  final PlaceResolver resolver;

  CachePersistTask(final PlaceResolver resolver) {
    this.resolver = resolver;
  } // CachePersistTask

  @Override
  public void run() {
    // Walks live cache values; with MemoryPlaceCache the iteration tolerates concurrent puts.
    final Iterator<CacheEntry> iterator = this.resolver.cache.getAll().iterator();
    if (iterator.hasNext()) { // cache not empty
      final ArrayList<ContentValues> newLocations = new ArrayList<ContentValues>();

      // only save those places that are worth saving
      CacheEntry cacheEntry;
      Place place;
      while (iterator.hasNext()) {
        cacheEntry = iterator.next();
        place = cacheEntry.place;
        // Only network matches (1) are new; database matches (2) already exist in the table.
        if (cacheEntry.matchType == 1) {
          // save to new location set
          final ContentValues cv = new ContentValues(4);
          cv.put("latitude", place.latitude);
          cv.put("longitude", place.longitude);
          cv.put("name", place.name);
          cv.put("name_type", place.nameType);
          newLocations.add(cv);
        }
      }

      // bulk insert all entries that are new
      if (!newLocations.isEmpty()) {
        final ContentValues[] values = new ContentValues[newLocations.size()];
        PlacesTable.insertAll(this.resolver.database, newLocations.toArray(values));
      }
    }
  } // run

  @Override
  public int compareTo(final Object arg0) {
    // Ordered ahead of every queued resolve task so it runs first at shutdown.
    return -1; // always go first
  } // compareTo
}
