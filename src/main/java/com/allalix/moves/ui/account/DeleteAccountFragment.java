/*
 * Asks the user to type their password before the account is deleted. The delete button stays
 * disabled while the field is empty, tracked by DeleteConfirmTextWatcher while the fragment is
 * resumed. A click hides the button, shows a progress bar and runs a PasswordValidationTask whose
 * outcome DeleteAccountCallback reports back. The forgot-password link passes the account email to
 * the host through ForgotPasswordClickListener.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.account.PasswordValidationTask;
import com.allalix.moves.ui.text.SimpleTextWatcher;

public class DeleteAccountFragment
        extends AccountFragment {

    protected EditText confirmText;
    protected TextView forgotPasswordLink;
    protected Button deleteButton;
    ProgressBar progressBar;
    private final SimpleTextWatcher confirmWatcher =
            new DeleteConfirmTextWatcher(this);

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        getToolbarActionBar().setTitle(R.string.m_account_delete_account_title);
        View view = inflater.inflate(
                R.layout.m_fragment_account_delete_account, container, false);
        confirmText = (EditText) view.findViewById(R.id.m_delete_confirm_text);
        progressBar = (ProgressBar) view.findViewById(R.id.m_progress);
        // Hidden until a deletion starts; DeleteAccountCallback hides it again once the check
        // ends.
        progressBar.setVisibility(View.GONE);
        forgotPasswordLink = (TextView) view.findViewById(R.id.m_forgot_password);
        forgotPasswordLink.setOnClickListener(
                new ForgotPasswordClickListener(this));
        deleteButton = (Button) view.findViewById(R.id.m_button_form_delete_account);
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        confirmText.addTextChangedListener(confirmWatcher);
        // Set from the current text because edits made while paused, such as restored text, did
        // not reach the watcher.
        deleteButton.setEnabled(confirmText.getText().toString().length() > 0);
    }

    @Override
    public void onPause() {
        // Removed while paused so that onResume, which adds it again, never leaves it attached
        // twice.
        confirmText.removeTextChangedListener(confirmWatcher);
        super.onPause();
    }

    protected void deleteAccount() {
        String password = confirmText.getText().toString();
        PasswordValidationTask task = new PasswordValidationTask(
                getActivity(), password, new DeleteAccountCallback(this, password));
        // SERIAL_EXECUTOR runs these tasks one after another, so repeated requests do not overlap.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

}
