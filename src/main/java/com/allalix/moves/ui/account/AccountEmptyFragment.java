/*
 * Shows the screen for when no account exists: a subtitle with the length of the recorded history,
 * and create, sign-in and delete buttons that forward to the host. The subtitle is refreshed on
 * resume and then every minute by a time-tick receiver registered in onResume and unregistered in
 * onPause, so those two calls must stay paired.
 */
package com.allalix.moves.ui.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalix.moves.R;

public class AccountEmptyFragment extends AccountFragment {
    
    /**
     * Kept as one instance so unregisterReceiver in onPause matches the registration in onResume.
     */
    private final BroadcastReceiver timeReceiver = new EmptyTimeTickReceiver(this);
    private TextView subtitle;
    
    @Override
    public void onResume() {
        super.onResume();
        updateSubtitle();
        getActivity().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }
    
    @Override
    public void onPause() {
        getActivity().unregisterReceiver(timeReceiver);
        super.onPause();
    }
    
    /**
     * Relies on subtitle having been set by onCreateView; also called from EmptyTimeTickReceiver.
     */
    final void updateSubtitle() {
        Activity activity = getActivity();
        subtitle.setText(formatSubtitle(activity));
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_fragment_account_empty, container, false);
        view.findViewById(R.id.m_button_create).setOnClickListener(new EmptyCreateClickListener(this));
        view.findViewById(R.id.m_button_signin).setOnClickListener(new EmptySignInClickListener(this));
        view.findViewById(R.id.m_button_delete).setOnClickListener(new EmptyDeleteClickListener(this));
        subtitle = (TextView) view.findViewById(R.id.m_subtitle);
        return view;
    }
    
}
