/*
 * Task posted from ActivityDelegate.onStart that fetches experiments through the delegate's
 * experiment manager.
 */
package com.allalix.moves.base;

class DeferredTask implements Runnable {
    final ActivityDelegate owner;

    DeferredTask(ActivityDelegate owner) {
        this.owner = owner;
    }

    @Override public void run() {
        owner.controller.fetchExperiments();
    }
}
