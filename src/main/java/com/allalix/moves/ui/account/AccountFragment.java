package com.allalix.moves.ui.account;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.base.MovesFragment;
import com.allalix.moves.base.MovesFragmentActivity;
import com.allalix.moves.util.ResourceStrings;

/**
 * Base class for Moves account fragments.
 * 
 *
 */
public class AccountFragment extends MovesFragment {

    /**
     * key for a email extra
     */
    public static final String EXTRA_EMAIL = AppEnvironment.extraKey("EMAIL");
    
    protected AccountHost host;
    protected ProfileStore settings;
    protected AccountManager accountManager;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach when the activity cannot act as host, not at the first host call.
        try {
            host = (AccountHost) activity;
        }
        catch (ClassCastException e) {
            throw new IllegalStateException(activity + " must implement " + AccountHost.class.getName());
        }
        // These fields are set only here, so they are null until the fragment is attached.
        settings = ProfileStore.getInstance();
        accountManager = AccountManager.getInstance();
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    protected ActionBar getToolbarActionBar() {
        // Assumes the host activity is a MovesFragmentActivity; any other activity makes this cast
        // throw.
        MovesFragmentActivity a = (MovesFragmentActivity) getActivity();
        return a.getSupportActionBar();
    }
    
    /**
     * The subtitle is built from the whole number of minutes since first use, worded by the
     * resource strings in minutes, hours or days.
     */
    protected String formatSubtitle(Context context) {
        ProfileStore settings = ProfileStore.getInstance();
        int minutesSinceFirstUse = settings.getMinutesSinceFirstUse();
        return ResourceStrings.formatHistoryLength(context.getResources(), minutesSinceFirstUse);
    }
    
}
