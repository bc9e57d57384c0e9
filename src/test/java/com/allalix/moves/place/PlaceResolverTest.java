/*
 * Robolectric tests of place naming. PlaceResolver gets a counting lookup instead of its network
 * lookup and reports each request to a PlaceListener as found, none or error; because answers are
 * delivered on the main looper, waitFor polls while idling it. The first test shows that a
 * repeated request is answered directly, and that a second resolver with networking disabled still
 * finds the stored name but reports no result for an unknown spot, without another lookup. The
 * second test feeds four geocoder addresses and checks which field becomes each place's name and
 * name type.
 */
package com.allalix.moves.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.allalix.moves.MovesServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaceResolverTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    /** Looks up places in place of the network, counting the calls. */
    static class CountingLookup implements GeoLookup {
        /**
         * Counts every lookup; the offline part expects it to stay at 1, so only the first request
         * ever reaches the lookup.
         */
        int calls;

        @Override
        public ArrayList<Place> lookup(double latitude, double longitude, int maxResults) {
            calls++;
            // Every lookup returns a single place named Main St, of type OTHER, at the requested
            // coordinates.
            return new ArrayList<Place>(Arrays.asList(
                    new Place("Main St", Place.NAME_TYPE_OTHER, latitude, longitude)));
        }
    }

    /** Keeps what the resolver reports, as "found name", "none" or "error". */
    static class Answers implements PlaceListener {
        final List<String> answers = new ArrayList<String>();

        @Override
        public void onPlaceFound(Object token, double latitude, double longitude, Place place) {
            answers.add("found " + place.name);
        }

        @Override
        public void onNoResult(Object token, double latitude, double longitude) {
            answers.add("none");
        }

        @Override
        public void onError(Object token, double latitude, double longitude, Exception e) {
            answers.add("error");
        }
    }

    /**
     * Polls every 10 ms for up to 5 s, idling the main looper so that answers posted there run; on
     * timeout it returns quietly and the assertion that follows fails.
     */
    static void waitFor(Answers answers, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (answers.answers.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void looksUpOnlyWhileNetworkIsEnabledAndKeepsNetworkNames() throws Exception {
        PlaceResolver online = new PlaceResolver(RuntimeEnvironment.getApplication());
        CountingLookup lookup = new CountingLookup();
        online.resolver = lookup;
        Answers answers = new Answers();
        // A first request returns null, and its answer comes later through the listener.
        assertNull(online.resolve(null, 60.17, 24.94, answers));
        waitFor(answers, 1);
        assertEquals(Arrays.asList("found Main St"), answers.answers);
        // a repeated request is answered from memory
        assertEquals("Main St", online.resolve(null, 60.17, 24.94, answers).name);
        // Shuts the first resolver down and waits up to 5 s for its private executor, read by
        // reflection, so that its work is finished before the offline resolver starts.
        online.shutdown(true);
        ((java.util.concurrent.ExecutorService) ReflectionHelpers.getField(online, "resolveExecutor"))
                .awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);

        // offline: the stored name is found, an unknown spot gets no result and no lookup
        PlaceResolver offline = new PlaceResolver(RuntimeEnvironment.getApplication());
        offline.resolver = lookup;
        // With networking off, requests may use only stored names and never call the lookup.
        offline.setNetworkEnabled(false);
        answers = new Answers();
        offline.resolve(null, 60.17, 24.94, answers);
        waitFor(answers, 1);
        // 61.0, 25.0 was never looked up, so it is answered with none, and lookup.calls stays at
        // 1.
        offline.resolve(null, 61.0, 25.0, answers);
        waitFor(answers, 2);
        assertEquals(Arrays.asList("found Main St", "none"), answers.answers);
        assertEquals(1, lookup.calls);
    }

    @Test
    public void geocoderNamesSkipFeatureNamesRepeatedInAddressLines() throws Exception {
        Address house = new Address(Locale.US);
        house.setFeatureName("12");
        house.setAddressLine(0, "12 Main St");
        house.setThoroughfare("Main St");
        // Old Library appears in neither address line, so it becomes the name with type POI.
        Address poi = new Address(Locale.US);
        poi.setFeatureName("Old Library");
        poi.setAddressLine(0, "Park Rd 1");
        poi.setAddressLine(1, "Springfield");
        // Without a feature name, the first address line Harbour 3 is the name.
        Address lineOnly = new Address(Locale.US);
        lineOnly.setAddressLine(0, "Harbour 3");
        // The feature name Springfield equals the last address line and the locality, and this
        // place is expected to get type OTHER.
        Address featureInLastLine = new Address(Locale.US);
        featureInLastLine.setFeatureName("Springfield");
        featureInLastLine.setAddressLine(0, "Park Rd 1");
        featureInLastLine.setAddressLine(1, "Springfield");
        featureInLastLine.setLocality("Springfield");
        GeocoderPlaceResolver resolver = new GeocoderPlaceResolver(RuntimeEnvironment.getApplication());
        // The geocoder is private to the resolver; reflection fetches it so that its shadow can
        // return the four addresses in this order.
        Geocoder geocoder = ReflectionHelpers.getField(resolver, "geocoder");
        shadowOf(geocoder).setFromLocation(Arrays.asList(house, poi, lineOnly, featureInLastLine));

        // Asks for up to 4 results, and all four addresses become places in the same order.
        List<Place> places = resolver.lookup(60.17, 24.94, 4);
        assertEquals(4, places.size());
        assertEquals("Main St", places.get(0).name);
        assertEquals("Old Library", places.get(1).name);
        assertEquals(Place.NAME_TYPE_POI, places.get(1).nameType);
        assertEquals("Harbour 3", places.get(2).name);
        assertEquals(Place.NAME_TYPE_OTHER, places.get(3).nameType);
    }
}
