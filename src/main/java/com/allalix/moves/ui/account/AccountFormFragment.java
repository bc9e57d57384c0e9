/*
 * Base for the account forms such as sign-in and forgot-password: it puts a cancel/done bar in the
 * action bar, inflates one shared form layout and exposes its views to subclasses, which hide or
 * relabel the parts they don't use. Subclasses override isFormValid and submit, which do nothing
 * here; the done button starts disabled, both DoneClickListener and the shared editor action
 * listener end in submit, and cancel asks the host to dismiss. showProgress and hideProgress swap
 * the microcopy and the progress bar in the same place.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.TextHelpers;

/**
 * Base class for the account form fragments.
 * 
 */
public abstract class AccountFormFragment extends AccountFragment {

    static final String logTag = LogHelper.tagFor(AccountFormFragment.class);
    static final boolean debug = AppFlags.debugMode;
    
    protected AccountRow cancelButton;
    protected AccountRow doneButton;
    protected EditText emailField;
    protected EditText passwordField;
    protected ProgressBar progressBar;
    protected EditText newPasswordField;
    protected EditText newPasswordAgainField;
    protected TextView newPasswordTitle;
    protected TextView passwordTitle;
    protected TextView title;
    protected TextView emailTitle;
    protected TextView forgotPassword;
    protected TextView microcopy;
    protected View valueProp;
    protected ViewGroup root;
    /**
     * Shared by subclasses; ForgotPasswordFragment also attaches it to the email field.
     */
    protected TextView.OnEditorActionListener editorActionListener = new AccountFormEditorActionListener(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar is built in onCreate, before any content view exists, so it is inflated with a
        // null parent; getToolbarActionBar requires the hosting activity to be a
        // MovesFragmentActivity.
        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.m_actionbar_customview_done_cancel, null, false);
        cancelButton = AccountRow.create(v, R.id.m_action_button_cancel, R.string.m_action_button_cancel, new CancelClickListener(this));
        doneButton = AccountRow.create(v, R.id.m_action_button_done, R.string.m_action_button_create, new DoneClickListener(this));
        // Starts disabled; subclasses enable it once their input passes their own check.
        doneButton.setEnabled(false);
        ActionBar bar = getToolbarActionBar();
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(v, lp);
        // The mask covers custom, home and title but only custom is set, so home and title are
        // turned off and just the cancel/done view shows.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same layout serves each form; subclasses hide or relabel its views in
        // onActivityCreated, which runs after these lookups.
        root = (ViewGroup) inflater.inflate(R.layout.m_fragment_account_form, container, false);
        valueProp = root.findViewById(R.id.m_create_account_value_prop);
        emailField = (EditText) root.findViewById(R.id.m_account_uid);
        passwordField = (EditText) root.findViewById(R.id.m_account_password);
        microcopy = (TextView) root.findViewById(R.id.m_microcopy);
        progressBar = (ProgressBar) root.findViewById(R.id.m_progress);
        emailTitle = (TextView) root.findViewById(R.id.m_email_title);
        passwordTitle = (TextView) root.findViewById(R.id.m_password_title);
        title = (TextView) root.findViewById(R.id.m_title);
        forgotPassword = (TextView) root.findViewById(R.id.m_forgot_password);
        newPasswordAgainField = (EditText) root.findViewById(R.id.m_account_password_new_again);
        newPasswordField = (EditText) root.findViewById(R.id.m_account_password_new);
        newPasswordTitle = (TextView) root.findViewById(R.id.m_password_new_title);
        // Called after every lookup, since overrides such as SignInFragment's use passwordField.
        setupListeners();
        return root;
    }
    
    protected void setupListeners() {
        emailField.requestFocus();
        passwordField.setOnEditorActionListener(editorActionListener);
        forgotPassword.setOnClickListener(new AccountFormForgotPasswordClickListener(this));
    }
    
    protected String getEmail() {
        return emailField.getText().toString();
    }
    
    protected String getPassword() {
        return passwordField.getText().toString();
    }
    
    protected void showMicrocopy(int resId) {
        microcopy.setText(resId);
    }
    
    /**
     * Empty hook for subclasses.
     */
    protected void onErrorCode(int errorId) {
        
    }
    
    /**
     * Returns false unless a subclass overrides it.
     */
    protected boolean isFormValid() {
        return false;
    }
    
    protected void showFieldError(EditText editText, int errorResId) {
        showFieldError(editText, errorResId, false);
    }
    
    /**
     * setError shows the field's error popup; focus moves only when asked, so the two-argument
     * form leaves focus where it is.
     */
    protected void showFieldError(EditText editText, int errorResId, boolean requestFocus) {
        editText.setError(getString(errorResId));
        if (requestFocus) {
            editText.requestFocus();
        }
    }
    
    protected void setButtonsEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
        doneButton.setEnabled(enabled);
    }
    
    /**
     * Reads the field's live text on each call; nothing is cached.
     */
    protected boolean isEmailValid() {
        return TextHelpers.isValidEmail(emailField.getText());
    }
    
    protected void cancel() {
        host.onDismissed();
    }
    
    /**
     * Empty here; both the done button and the editor action listener end up here, so a subclass
     * must override it for either to do anything.
     */
    protected void submit() {
        
    }
    
    protected void showProgress() {
        microcopy.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
    
    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
        microcopy.setVisibility(View.VISIBLE);
    }

}
