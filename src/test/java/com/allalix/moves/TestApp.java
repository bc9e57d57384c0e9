package com.allalix.moves;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.allalix.moves.collector.CollectionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

/**
 * Steps on the test's application that the service and collector tests share: its alarms, the
 * services it started and the collection thread.
 */
public final class TestApp {

    private TestApp() {
    }

    /** the alarm set for the given action, or null */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(MovesApplication.getAlarmManager()).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Lets the collection thread handle everything posted to it so far. */
    public static void waitForCollectionThread() {
        Handler handler = ReflectionHelpers.getField(CollectionManager.getInstance(), "handler");
        shadowOf(handler.getLooper()).idle();
    }

    /**
     * Lets the main looper run, then hands each service intent started so far (and those started
     * meanwhile) to its IntentService as the worker thread would: to the given service instance of
     * its class, or to a new instance of the given service class (created, handed the intent,
     * destroyed). Intents of other services go to others (dropped when it is null).
     */
    public static void runStartedServices(Consumer<Intent> others, Object... services) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Object service = serviceFor(intent, services);
            if (service instanceof Class) {
                @SuppressWarnings("unchecked")
                ServiceController<? extends Service> created =
                        Robolectric.buildService((Class<? extends Service>) service).create();
                handle(created.get(), intent);
                created.destroy();
            } else if (service != null) {
                handle(service, intent);
            } else if (others != null) {
                others.accept(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object serviceFor(Intent intent, Object[] services) {
        for (Object service : services) {
            Class<?> type = service instanceof Class ? (Class<?>) service : service.getClass();
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return service;
            }
        }
        return null;
    }

    private static void handle(Object service, Intent intent) {
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }
}
