package com.allalix.moves.place;

import java.util.concurrent.FutureTask;

class PrioritizedResolveTask extends FutureTask<Object> implements Comparable {
  final PlaceResolver resolver;

  private PlaceRequest request;

  public PrioritizedResolveTask(final PlaceResolver resolver, final GeoLookup geoLookup, final PlaceRequest request) {
    super(new ResolveTask(resolver, request));
    this.resolver = resolver;
    this.resolver.resolver = geoLookup;
    this.request = request;
  } // PrioritizedResolveTask

  @Override
  public int compareTo(final Object other) {
    int result = 0;
    if (other instanceof PrioritizedResolveTask) {
      final PrioritizedResolveTask otherTask = (PrioritizedResolveTask) other;
      // Newer requests sort first, so the latest position is resolved before older backlog; equal
      // timestamps and other task types compare as 0.
      if (this.request.timestamp > otherTask.request.timestamp) {
        result = -1; // this takes priority over other
      } else if (this.request.timestamp < otherTask.request.timestamp) {
        result = 1;
      } /*
       * and if they're equal, current task is a 'coin flip', so leave it at 0
       */
    }

    return result;
  } // compareTo
}
