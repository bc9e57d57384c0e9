package com.allalix.moves;

import java.lang.reflect.Field;

/**
 * Test helper: every test gets a new application and data directory, while the app's singletons
 * are static and would keep the previous test's context, preferences and database. reset() drops
 * them so they are made again for the current application.
 */
public final class Singletons {

    private static final String[] classes = {
            "com.allalix.moves.ProfileStore", "com.allalix.moves.UserAttributes",
            "com.allalix.moves.ExperimentManager", "com.allalix.moves.UseOfTimeManager",
            "com.allalix.moves.NuxManager", "com.allalix.moves.account.AccountManager",
            "com.allalix.moves.api.MovesApiProvider", "com.allalix.moves.database.DatabaseHelper",
            "com.allalix.moves.collector.CollectorState", "com.allalix.moves.collector.CollectionManager",
            "com.allalix.trace.PipelineFacade"};

    private Singletons() {}

    public static void reset() {
        try {
            for (String name : classes) {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
