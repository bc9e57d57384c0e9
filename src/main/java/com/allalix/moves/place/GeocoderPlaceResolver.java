package com.allalix.moves.place;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.SharedCollections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Android {@link Geocoder} based place resolver
 *
 */
public class GeocoderPlaceResolver implements GeoLookup {
  private static final String logTag = LogHelper.tagFor(new Class<?>[] { GeocoderPlaceResolver.class });
  private static final boolean debug = AppFlags.debugMode;

  private Geocoder geocoder;

  /**
   * new instance
   */
  public GeocoderPlaceResolver(Context context) {
    geocoder = new Geocoder(context);
  } // GeocoderPlaceResolver

  @Override
  public ArrayList<Place> lookup(double latitude, double longitude, int maxResults) throws IOException {
    // The geocoder may return null or an empty list; both map to the shared empty list.
    return convertAddresses(latitude, longitude, geocoder.getFromLocation(latitude, longitude, maxResults));
  } // lookup

  /**
   * convert a list of {@link Address} address objects to a list of
   * {@link Place}s
   * 
   * @param addresses
   *          address objects
   * @return places
   */
  private ArrayList<Place> convertAddresses(final double latitude, final double longitude, final List<Address> addresses) {
    ArrayList<Place> places;

    if (addresses == null || addresses.isEmpty()) {
      // Callers receive the shared instance here, not a fresh list.
      places = SharedCollections.sharedList;
    } else {
      final int addressCount = addresses.size();
      // Each address yields at most one place, placed at the requested coordinates rather than the
      // address's own.
      places = new ArrayList<Place>(addressCount);
      for (int i = 0; i < addressCount; i++) {
        final Place place = new Place(null, Place.NAME_TYPE_OTHER, latitude, longitude);

        // select best feature .. something we trust is loosely interesting
        // enough to count as name/location
        final Address address = addresses.get(i);
        if (debug) {
          LogHelper.logDebug(logTag, "converting: " + address);
        }
        place.name = address.getFeatureName();
        // Name preference: feature name as POI, then thoroughfare, locality, sub-admin area,
        // country.
        if (!TextUtils.isEmpty(place.name)) {
          // feature name is here; use it if it doesn't already exist in the
          // address lines
          boolean nameExistsInAddress = false;
          final int maxAddressIndex = address.getMaxAddressLineIndex();
          // -1 means the address has no lines, so the feature name cannot repeat in them.
          if (maxAddressIndex != -1) {
            for (int lineIndex = 0; lineIndex <= maxAddressIndex; lineIndex++) {
              // A feature name inside an address line, e.g. house number "12" within "12 Main St",
              // is not treated as a POI.
              if (address.getAddressLine(lineIndex).indexOf(place.name) != -1) {
                nameExistsInAddress = true;
                break;
              }
            }
          }
          if (!nameExistsInAddress) {
            place.nameType = Place.NAME_TYPE_POI;
            places.add(place);
            continue;
          }
        }

        // not an interesting location name; see if a thoroughfare exists
        place.name = address.getThoroughfare();
        if (!TextUtils.isEmpty(place.name)) {
        places.add(place);
          continue;
        }

        // not a thoroughfare either; see if a locality exists
        place.name = address.getLocality();
        if (!TextUtils.isEmpty(place.name)) {
          places.add(place);
          continue;
        }

        // not a locality either; see if a sub-admin exists
        place.name = address.getSubAdminArea();
        if (!TextUtils.isEmpty(place.name)) {
          places.add(place);
          continue;
        }

        // not a sub-admin either; see if a country could exist
        place.name = address.getCountryName();
        if (!TextUtils.isEmpty(place.name)) {
          places.add(place);
          continue;
        }

        // use first shred of address as the last resort
        if (address.getMaxAddressLineIndex() >= 0) {
          place.name = address.getAddressLine(0);
          places.add(place);
        } else {
          LogHelper.logErrorMessage(logTag, "could not find anything usable from address: " + address);
        }
      } // for
    } // else-addresses not empty

    return places;
  } // convertAddresses
}
