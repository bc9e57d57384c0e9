/*
 * Wraps a one-place geo lookup for a resolve task as a Callable, so ResolveTask can run it on the
 * network executor and wait with a timeout.
 */
package com.allalix.moves.place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * blocking network place lookup task
 */
class NetworkLookupTask implements Callable {
  final ResolveTask task;

  NetworkLookupTask(final ResolveTask task) {
    this.task = task;
  } // NetworkLookupTask

  @Override
  public Object call() throws IOException {
    return lookup();
  } // call

  public ArrayList<Place> lookup() throws IOException {
    // Asks the owning resolver's GeoLookup for at most one place at the request's coordinates; an
    // IOException propagates out of call.
    return this.task.resolver.resolver.lookup(this.task.request.latitude, this.task.request.longitude, 1);
  } // lookup
}
