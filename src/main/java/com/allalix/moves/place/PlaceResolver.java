package com.allalix.moves.place;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.log.LogHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * service capable of resolving GPS coordinates to richer place entries and
 * their names
 * 
 */
public class PlaceResolver {
  final static String logTag = LogHelper.tagFor(new Class<?>[] { PlaceResolver.class });
  private static final boolean debug = com.allalix.moves.AppFlags.debugMode;

  /* place resolution resources */
  GeoLookup resolver; // geo place resolver
  ResolveResultCallback dispatcher; // result dispatcher
  SQLiteDatabase database; // local places database
  PlaceCache cache; // in-memory place cache

  /* internals */
  volatile boolean networkEnabled = true; // network enabled/disabled flag; read by ResolveTask
  private ExecutorService resolveExecutor; // resolve thread pool executor
  ExecutorService networkExecutor; // network thread pool executor

  /**
   * new instance; uses default network/disk resources
   */
  public PlaceResolver(Context context) {
    this(context, new ResultDispatcher(new SafeHandler(Looper.getMainLooper())), new MemoryPlaceCache());
  } // PlaceResolver

  /**
   * new instance; uses the supplied resources
   * 
   * @param context
   *          android context
   * @param dispatcher
   *          result callback
   * @param cache
   *          in-memory place cache
   */
  public PlaceResolver(final Context context, final ResolveResultCallback dispatcher, final PlaceCache cache) {
    // PriorityBlockingQueue is unbounded, so the pool stays at 4 threads and every queued task
    // must be Comparable; PrioritizedResolveTask and CachePersistTask both are.
    this.resolveExecutor = new ThreadPoolExecutor(4, 4, 5, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>()) {
      @Override
      protected void terminated() {
        // No resolve task can wait on a network lookup any more, so the network pool goes too.
        networkExecutor.shutdown();
      }
    };
    // Network lookups run on their own pool so a resolve task can wait on one with a timeout.
    this.networkExecutor = Executors.newFixedThreadPool(4);
    this.resolver = new NetworkPlaceResolver(context);
    this.dispatcher = dispatcher; // result dispatcher
    this.cache = cache;
    // Opened writable because CachePersistTask inserts through this database.
    this.database = DatabaseHelper.getInstance().getWritableDatabase();
  } // PlaceResolver

  /**
   * set network enabled/disabled
   * 
   * @param enabled
   *          enabled flag
   */
  public void setNetworkEnabled(final boolean enabled) {
    this.networkEnabled = enabled;
  } // setNetworkEnabled

  /**
   * if there is an in-memory cache hit, the entry's place is returned;
   * otherwise, a task is submitted to do a database or network place lookup
   * and the result is dispatched using the provided listener
   */
  public Place resolve(final Object token, final double latitude, final double longitude, final PlaceListener listener) {
    return resolveRequest(new PlaceRequest(latitude, longitude, token, listener));
  } // resolve

  /**
   * if there is an in-memory cache hit, the response is returned; otherwise, a
   * task is submitted to do a database or network place lookup and all result
   * processing is done at task completion through the result dispatcher
   */
  public Place resolveRequest(final PlaceRequest request) {
    // Returns the cached place at once; on a miss it returns null and the listener hears later.
    Place result = null;
    // Stored on the request so cacheResult reuses the same key.
    request.cacheKey = cacheKey(request);
    final CacheEntry cacheEntry = cache.get(request.cacheKey);
    if (cacheEntry != null) {
      if (debug) {
        LogHelper.logDebug(logTag, "cache hit, returning cache");
      }
      result = cacheEntry.place; // cache hit; return cache
    } else {
      // cache miss; the task searches the database, and the network only while it is enabled
      if (debug) {
        LogHelper.logDebug(logTag, "cache miss, submitting request to task, request: " + request);
      }
      resolveExecutor.execute(new PrioritizedResolveTask(this, resolver, request)); // resolve
    }

    return result; // may be null
  } // resolveRequest

  public void shutdown(final boolean cachePersist) {
    if (cachePersist) {
      // Ordered ahead of queued resolve tasks, so network matches are written before the queue
      // drains.
      resolveExecutor.execute(new CachePersistTask(this));
      // shutdown lets queued tasks finish; shutdownNow interrupts running ones and drops the
      // queue.
      resolveExecutor.shutdown(); // flush queued tasks
    } else {
      resolveExecutor.shutdownNow(); // shutdown immediately
      networkExecutor.shutdownNow();
    }
  } // shutdown

  /**
   * cache a place by wrapping it in a cache entry
   */
  final void cacheResult(final PlaceRequest request, final Place place, final int matchType) {
    // The key is still null if the request never went through resolveRequest.
    if (request.cacheKey == null) {
      request.cacheKey = cacheKey(request);
    }
    cache.put(request.cacheKey, new CacheEntry(place, matchType));
  } // cacheResult

  private String cacheKey(final PlaceRequest request) {
    // Exact double text, e.g. 60.17 and 24.94 give "60.17,24.94"; coordinates differing in any
    // digit get separate entries.
    return String.valueOf(request.latitude) + "," + request.longitude;
  } // cacheKey
}
