package com.allalix.moves;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiInvalidatedException;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.error.ApiRuntimeException;
import com.allalix.moves.log.LogHelper;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Holds the user's A/B experiment groups, fetched from the server and kept in the private
 * "moves_experiments" preferences, one int per experiment code. A code never fetched reads as
 * group 0, the control group.
 */
public class ExperimentManager {
    private static final boolean debug = AppFlags.debugMode;
    private static final String logTag = LogHelper.tagFor(ExperimentManager.class);

    /**
     * The experiments the app reads: UseOfTimeManager.isEligible and NormalPreferenceFragment.
     */
    private static final String[] experimentCodes = {"useoftime_exp1", "batterysaving_20160725_android"};

    private static volatile ExperimentManager instance;

    private final SharedPreferences prefs;

    public static ExperimentManager getInstance() {
        if (instance == null) {
            synchronized (ExperimentManager.class) {
                if (instance == null) {
                    instance = new ExperimentManager(MovesApplication.getContext());
                }
            }
        }
        return instance;
    }

    private ExperimentManager(Context context) {
        this.prefs = context.getSharedPreferences("moves_experiments", Context.MODE_PRIVATE);
    }

    /**
     * Asks the server for the group of every known experiment and stores the answers. On the main
     * thread (ActivityDelegate posts this through DeferredTask) the requests run on a background
     * thread; elsewhere (AccountRegistrationTask) they run at once on the calling thread.
     */
    public void fetchExperiments() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new FetchTask(this));
        } else {
            fetchNow();
        }
    }

    /**
     * A failed request keeps the group stored before for that experiment.
     */
    void fetchNow() {
        MovesApi api = MovesApiProvider.getApiInstance(MovesApplication.getContext());
        for (String code : experimentCodes) {
            try {
                JSONObject response = api.getAbGroup(code);
                // The answer is read from its "group" field; an answer without one changes nothing.
                if (response != null && response.has("group")) {
                    int group = response.optInt("group", 0);
                    prefs.edit().putInt(code, group).apply();
                    if (debug) {
                        LogHelper.logDebug(logTag, "experiment " + code + ": group " + group);
                    }
                }
            } catch (IOException | ApiRuntimeException | MovesApiInvalidatedException e) {
                LogHelper.logWarningWithCause(logTag, "cannot fetch experiment " + code, e);
            }
        }
    }

    /**
     * @param code experiment code, e.g. "useoftime_exp1"
     * @return the stored group, or 0 if none was fetched
     */
    public int getGroup(String code) {
        return prefs.getInt(code, 0);
    }

    /**
     * @return {@code true} if the user is in a group other than the control group 0
     */
    public boolean isExperimentEnabled(String code) {
        return getGroup(code) != 0;
    }

    /**
     * Forgets every stored group, e.g. on sign-out.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }

    private static final class FetchTask implements Runnable {
        private final ExperimentManager owner;

        FetchTask(ExperimentManager owner) {
            this.owner = owner;
        }

        @Override public void run() {
            owner.fetchNow();
        }
    }
}
