package com.allalix.moves.place;

import android.os.SystemClock;

import com.allalix.moves.database.PlacesTable;
import com.allalix.moves.log.LogHelper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Searches the database first, then (while the network is enabled) the network with a five-second
 * wait, and dispatches one result per request.
 */
class ResolveTask implements Callable<Object> {
  final PlaceResolver resolver;

  PlaceRequest request;

  public ResolveTask(final PlaceResolver resolver, final PlaceRequest request) {
    this.resolver = resolver;
    this.request = request;
  } // ResolveTask

  @Override
  public Object call() {
    LogHelper.logDebug(PlaceResolver.logTag, "processing resolve task, request: " + this.request);

    final long startTime = SystemClock.elapsedRealtime();

    // search database for a place proximate to this request
    final Place dbPlace = PlacesTable.findByLocation(this.resolver.database, this.request.latitude, this.request.longitude);
    if (dbPlace != null) {
      LogHelper.logDebug(PlaceResolver.logTag, "place loaded in (ms) " + (SystemClock.elapsedRealtime() - startTime));
      // Database matches are cached as type 2, which CachePersistTask never writes back.
      this.resolver.dispatcher.onResult(this.request, PlaceResult.success(dbPlace));

      // save to cache as a database match
      this.resolver.cacheResult(this.request, dbPlace, 2);
    } else if (!this.resolver.networkEnabled) {
      LogHelper.logDebug(PlaceResolver.logTag, "no db match, network operations disabled, returning null");
      this.resolver.dispatcher.onResult(this.request, PlaceResult.failure(null));
    } else {
      // not in db; submit network request and wait for it with a timeout
      LogHelper.logDebug(PlaceResolver.logTag, "no db match");

      final NetworkLookupTask task = new NetworkLookupTask(this);
      final Future<?> networkFuture = this.resolver.networkExecutor.submit(task);
      try {
        // Waits at most 5 seconds; the lookup asks for one place, so only the first is used.
        final ArrayList<Place> places = (ArrayList<Place>) networkFuture.get(5, TimeUnit.SECONDS);
        LogHelper.logDebug(PlaceResolver.logTag, "place resolved in (ms) " + (SystemClock.elapsedRealtime() - startTime));
        if (places.isEmpty()) {
          this.resolver.dispatcher.onResult(this.request, PlaceResult.empty());
        } else {
          final Place place = places.get(0);
          // save to cache as a network match
          this.resolver.cacheResult(this.request, place, 1);
          this.resolver.dispatcher.onResult(this.request, PlaceResult.success(place));
        }
      } catch (final InterruptedException e) {
        LogHelper.logWarning(PlaceResolver.logTag, "network task interrupted");
        this.resolver.dispatcher.onResult(this.request, PlaceResult.failure(e));
      } catch (final ExecutionException e) {
        LogHelper.logWarning(PlaceResolver.logTag, "network task failed");
        this.resolver.dispatcher.onResult(this.request, PlaceResult.failure(e));
      } catch (final TimeoutException e) {
        LogHelper.logDebug(PlaceResolver.logTag, "network task timed out");
        this.resolver.dispatcher.onResult(this.request, PlaceResult.failure(e));
      }
    }

    // Results go through the dispatcher; the return value carries nothing.
    return null;
  } // call
}
