/*
 * Shows the signed-in account's actions: a title with the Facebook username and icon or else the
 * email, a subtitle giving how long the history is, and buttons whose clicks go to the host.
 * onCreateView must run before onResume, since it finds the title and subtitle views that onResume
 * fills. While resumed, a receiver registered for the system's minute tick calls updateSubtitle
 * again, and onPause unregisters it.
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

public class AccountActionsFragment extends AccountFragment {
    
    /**
     * One instance for the fragment's life, so the receiver registered in onResume is the same one
     * unregistered in onPause.
     */
    private final BroadcastReceiver timeReceiver = new ActionsTimeTickReceiver(this);
    private TextView subtitle;
    private TextView title;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume so the title follows the account type; the drawable is cleared
        // in the email case so no Facebook icon is left behind.
        if (accountManager.hasFacebookAccount()) {
            title.setText(accountManager.getFacebookUsername());
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.m_facebook_blue, 0, 0, 0);
        }
        else {
            title.setText(accountManager.getEmail());
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);            
        }
        updateSubtitle();
        // ACTION_TIME_TICK arrives once a minute and only to receivers registered in code, which
        // keeps the subtitle current while the fragment is visible.
        getActivity().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }
    
    @Override
    public void onPause() {
        getActivity().unregisterReceiver(timeReceiver);
        super.onPause();
    }
    
    /**
     * Called from onResume and from ActionsTimeTickReceiver; subtitle must already be set by
     * onCreateView.
     */
    final void updateSubtitle() {
        Activity activity = getActivity();
        CharSequence formatted = formatSubtitle(activity);
        subtitle.setText(formatted);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_fragment_account_actions, container, false);
        
        // Facebook accounts get no email or password change buttons; those are hidden rather than
        // wired.
        if (accountManager.hasFacebookAccount()) {
            view.findViewById(R.id.m_button_change_email).setVisibility(View.GONE);
            view.findViewById(R.id.m_button_change_password).setVisibility(View.GONE);
        }
        else {
            view.findViewById(R.id.m_button_change_email).setOnClickListener(new ChangeEmailClickListener(this));
            view.findViewById(R.id.m_button_change_password).setOnClickListener(new ChangePasswordClickListener(this));
        }
        view.findViewById(R.id.m_button_signout).setOnClickListener(new SignOutClickListener(this));
        view.findViewById(R.id.m_button_export_data).setOnClickListener(new AccountExportDataClickListener(this));
        view.findViewById(R.id.m_button_form_delete_account).setOnClickListener(new DeleteAccountClickListener(this));
        subtitle = (TextView) view.findViewById(R.id.m_subtitle);
        title = (TextView) view.findViewById(R.id.m_title);
        return view;
    }
    
}
