/*
 * Adapts an Android Handler to the Executor interface, so every command given to execute runs on
 * the handler's looper thread.
 */
package com.allalix.moves.place;

import android.os.Handler;

import java.util.concurrent.Executor;

class HandlerExecutor implements Executor {
  final Handler handler;

  HandlerExecutor(Handler handler) {
    this.handler = handler;
  }

  @Override
  public void execute(Runnable command) {
    // post only queues the command and returns without waiting for it to run.
    handler.post(command);
  }
} // HandlerExecutor
