/*
 * Forwards results to listeners through an executor, by default a Handler's thread, so listener
 * callbacks do not run on resolve workers.
 */
package com.allalix.moves.place;

import android.os.Handler;

import java.util.concurrent.Executor;

public class ResultDispatcher implements ResolveResultCallback {
  private final Executor executor;

  public ResultDispatcher(Handler handler) {
    this(new HandlerExecutor(handler));
  }

  public ResultDispatcher(Executor executor) {
    this.executor = executor;
  }

  @Override
  public void onResult(final PlaceRequest request, final PlaceResult result) {
    // Wraps the pair in a ResultDelivery; the executor decides when and on which thread it runs.
    executor.execute(new ResultDelivery(request, result));
  }
} // ResultDispatcher
