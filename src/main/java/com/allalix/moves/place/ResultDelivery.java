/*
 * Runnable that turns one result into exactly one listener callback: an error, no result, or a
 * found place.
 */
package com.allalix.moves.place;

class ResultDelivery implements Runnable {
  private PlaceRequest request;
  private PlaceResult result;

  public ResultDelivery(PlaceRequest request, PlaceResult result) {
    this.request = request;
    this.result = result;
  } // ResultDelivery

  @Override
  public void run() {
    // Because success only means no error, both empty() and failure(null) reach onNoResult, not
    // onError.
    if (result.success) {
      if (result.place == null) {
        request.listener.onNoResult(request.token, request.latitude, request.longitude);
      } else {
        request.listener.onPlaceFound(request.token, request.latitude, request.longitude, result.place);
      }
    } else {
      request.listener.onError(request.token, request.latitude, request.longitude, result.error);
    }
  } // run
}
