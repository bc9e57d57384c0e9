package com.allalix.moves.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.allalix.moves.ExperimentManager;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.place.search.FbSearchBuilder;
import com.allalix.moves.response.SummaryResponseHandler;
import com.allalix.stubs.server.MovesServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The app reaches the server stand-in through its own settings and reads its answers. */
@RunWith(RobolectricTestRunner.class)
public class StandardMovesApiTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void registrationLandsInProfileStoreAndServerAndPerUserCallsFollow() throws Exception {
        rule.get().abGroups.put("useoftime_exp1", 1);

        MovesServer.User user = rule.register();
        Executors.newSingleThreadExecutor().submit(() -> ExperimentManager.getInstance().fetchExperiments())
                .get(10, TimeUnit.SECONDS);

        ProfileStore store = ProfileStore.getInstance();
        assertNotNull(user);
        MovesServer.Device device = rule.get().deviceByKey(store.getAuthKey());
        assertEquals(user.id, device.userId);
        assertEquals("127.0.0.1:" + rule.get().port(), store.getServer());
        // a per-user call, through the developer mock server setting
        assertEquals(1, ExperimentManager.getInstance().getGroup("useoftime_exp1"));
    }

    @Test
    public void daySummaryIs200WithEtagThen304ThenNothingHeldIs403() throws Exception {
        MovesServer.User user = rule.register();
        Date today = new Date();
        String day = SummaryTable.formatDate(today);
        rule.get().putDay(user, day, "{\"summary\":{\"date\":\"" + day + "\",\"steps\":120,\"activities\":[]},\"segments\":[]}");
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        MovesApi api = MovesApiProvider.getApiInstance(context);

        SummaryResponseHandler handler = new SummaryResponseHandler(db, day);
        api.executeQueryForDate(handler, null, today, true);
        assertEquals(200, handler.getStatusCode());
        String etag;
        try (Cursor row = SummaryTable.queryByDate(db, day)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(1).contains("\"steps\":120"));
            etag = row.getString(2);
        }
        assertNotNull(etag);

        handler = new SummaryResponseHandler(db, day);
        api.executeQueryForDate(handler, etag, today, true);
        assertEquals(304, handler.getStatusCode());

        String yesterday = SummaryTable.formatDate(new Date(today.getTime() - 86400000L));
        handler = new SummaryResponseHandler(db, yesterday);
        api.executeQueryForDate(handler, null, SummaryTable.parseDate(yesterday), true);
        assertEquals(403, handler.getStatusCode());
        try (Cursor row = SummaryTable.queryByDate(db, yesterday)) {
            assertTrue(row.moveToFirst());
        }
    }

    @Test
    public void placeSearchGoesToTheMockServerNearestFirst() throws Exception {
        rule.register();
        rule.get().addSearchPlace("p1", "Corner Cafe", "Cafe", 60.1700, 24.9400);
        rule.get().addSearchPlace("p2", "Cafe Far", "Cafe", 60.1750, 24.9400);
        rule.get().addSearchPlace("p3", "Book Shop", "Shop", 60.1701, 24.9401);
        RequestQueue queue = Volley.newRequestQueue(context);
        AtomicReference<JSONObject> result = new AtomicReference<>();

        queue.add(new FbSearchBuilder(context).radius(1000).limit(30).location(60.1699, 24.9399)
                .text("cafe").withResponseListener(result::set)
                .withErrorListener(e -> System.out.println("fbsearch error " + e + " " + e.getCause())).build());
        for (int i = 0; i < 250 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(result.get());
        assertEquals(2, result.get().getJSONArray("places").length());
        assertEquals("p1", result.get().getJSONArray("places").getJSONObject(0).getString("id"));
        queue.stop();
    }
}
