/*
 * Resolves coordinates to places by querying a remote geo service over HTTP and, when that yields
 * nothing, falling back to the Geocoder-based lookup. The remote query adds at most one place,
 * named by the response's name field. Any exception during it is logged and treated as no result.
 * An IOException from the fallback is not caught and reaches the caller.
 */
package com.allalix.moves.place;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.HttpClient;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.response.JsonObjectResponseHandler;
import com.allalix.moves.log.LogHelper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * remote location resolver with a geocoder fallback
 */
public class NetworkPlaceResolver implements GeoLookup {
  private static final String logTag = LogHelper.tagFor(new Class<?>[] { NetworkPlaceResolver.class });

  private MovesApiProvider apiProvider;
  private GeocoderPlaceResolver geocoder;

  /**
   * new instance
   */
  public NetworkPlaceResolver(final Context context) {
    apiProvider = MovesApiProvider.getInstance(context);
    geocoder = new GeocoderPlaceResolver(context);
  } // NetworkPlaceResolver

  @Override
  public ArrayList<Place> lookup(final double latitude, final double longitude, final int maxResults) throws IOException {
    // A new HTTP client is built for every lookup from the application context, not from the
    // constructor's context.
    final HttpClient apiClient = apiProvider.createHttpClient(MovesApplication.getContext());
    final ArrayList<Place> places = new ArrayList<Place>();

    try {
      final URI uri = new URI("https://geo.example/geoquery?lat=" + latitude + "&lon="
          + longitude);
      final JSONObject jResponse = apiClient.execute(new HttpGet(uri),
          new JsonObjectResponseHandler(200));
      // A name of "--" counts as the service having no place for these coordinates.
      if (!"--".equals(jResponse.getString("name"))) {
        // maxResults is not applied on this path; it only limits the geocoder fallback.
        places.add(new Place(jResponse.getString("name"), Place.NAME_TYPE_OTHER, latitude, longitude));
      }
    } catch (Exception e) {
      LogHelper.logError(logTag, e + "; " + e.getMessage(), e);
    }

    // The fallback runs both when the request threw and when the service returned "--".
    if (places.isEmpty()) {
      LogHelper.logDebug(logTag, "Failing over to standard place resolution");
      // addAll copies the geocoder's places into this method's own list rather than returning that
      // list.
      places.addAll(geocoder.lookup(latitude, longitude, maxResults));
    }

    return places;
  }
}
