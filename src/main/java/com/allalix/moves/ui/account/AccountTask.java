/*
 * Runs an account request off the main thread and toggles the views a subclass registered around
 * it: progress views appear and listed buttons and views are disabled before the request, and all
 * are restored afterwards whatever the result. Subclasses set these arrays in their constructor,
 * before execute, and implement request. runRequest catches parse, i/o and unauthorized failures,
 * logs them and returns null, which subclasses receive as the result in onPostExecute; an
 * unauthorized failure also signs the account out through the fragment's account manager.
 */
package com.allalix.moves.ui.account;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.allalix.moves.error.UnauthorizedException;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.io.IOException;

import org.json.JSONException;

/**
 * Base class for Moves account operations.
 * 
 *
 */
public abstract class AccountTask<R>
        extends AsyncTask<Void, Void, R> {
    
    /**
     * Read here only to reach its account manager on an unauthorized failure.
     */
    final AccountFragment fragment;
    
    protected Context appContext;
    private View[] progressViews;
    private AccountRow[] actionButtons;
    private View[] disabledViews;
    private View[] contentViews;
    
    public AccountTask(AccountFragment fragment, Context context) {
        super();
        this.fragment = fragment;
        // The application context is kept so the background request holds no reference to the
        // activity.
        this.appContext = context.getApplicationContext();
    }
    
    /**
     * Each setter replaces the previous array; an array left null is skipped in both onPreExecute
     * and onPostExecute.
     */
    protected void setProgressViews(View... views) {
        progressViews = views;
    }
    
    protected void setActionButtons(AccountRow... buttons) {
        actionButtons = buttons;
    }
    
    protected void setDisabledViews(View... views) {
        disabledViews = views;
    }
    
    /**
     * Runs on the main thread before doInBackground, so the form is locked before the request
     * starts.
     */
    @Override
    protected void onPreExecute() {
        if (contentViews != null) {            
            for (View v : contentViews) {
                v.setVisibility(View.GONE);
            }
        }
        if (progressViews != null) {
            for (View v : progressViews) {
                v.setVisibility(View.VISIBLE);
            }
        }
        if (actionButtons != null) {
            for (AccountRow button : actionButtons) {
                button.setEnabled(false);
            }
        }
        if (disabledViews != null) {
            for (View v : disabledViews) {
                v.setEnabled(false);
            }
        }
    }
    
    /**
     * Restores the opposite state for each registered view; a subclass overriding this must call
     * super, as ForgotPasswordTask does, or the registered views stay disabled.
     */
    @Override
    protected void onPostExecute(R result) {
        if (contentViews != null) {            
            for (View v : contentViews) {
                v.setVisibility(View.VISIBLE);
            }
        }
        if (progressViews != null) {
            for (View v : progressViews) {
                v.setVisibility(View.GONE);
            }
        }
        if (actionButtons != null) {
            for (AccountRow button : actionButtons) {
                button.setEnabled(true);
            }
        }
        if (disabledViews != null) {
            for (View v : disabledViews) {
                v.setEnabled(true);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected R doInBackground(Void... params) {
        return runRequest(params);
    }
    
    /**
     * Run the subclass's request on a background thread, and gracefully support failure cases. 
     * 
     * @param params
     * @return
     */
    protected R runRequest(Void... params) {
        // Stays null on any caught failure; exceptions not caught below propagate out of the
        // background work.
        R result = null;
        try {
            result = request(appContext);
        }
        catch (JSONException e) {
            EventSender.send(Event.errorWithCause("other", "parse error while executing: " + getTaskName(), e));
            EventSender.logException(e);
        }
        catch (UnauthorizedException e) {
            EventSender.logException(e);
            // An unauthorized failure ends the session; the result is still null.
            fragment.accountManager.signOut();
        }
        catch (IOException e) {
            EventSender.logException(e);
            EventSender.send(Event.errorWithCause("other", "i/o error while executing: " + getTaskName(), e));
        }
        return result;
    }
    
    /**
     * Execute a task's background request.
     * 
     * @param context
     * @return
     * @throws IOException
     * @throws JSONException
     */
    protected abstract R request(Context context)
            throws
                IOException,
                JSONException;

    /**
     * The runtime class's simple name, e.g. ForgotPasswordTask, labels the error events.
     */
    protected String getTaskName() {
        return this.getClass().getSimpleName();
    }
    
}
