/*
 * Positive-button listener for the edit-user dialog. It reads the user id and password fields and,
 * only when both are non-empty, stores them in the activity's ProfileStore and refreshes the
 * developer summaries so the new user id shows.
 */
package com.allalix.moves.ui.setting;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

class EditUserClickListener implements DialogInterface.OnClickListener {
	
	final DeveloperSettingsActivity activity;
	final EditText userIdInput;
	final EditText passwordInput;
	
	EditUserClickListener(DeveloperSettingsActivity activity, EditText userIdInput, EditText passwordInput) {
		this.activity = activity;
		this.userIdInput = userIdInput;
		this.passwordInput = passwordInput;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String userIdStr = userIdInput.getText().toString();
		final String passwordStr = passwordInput.getText().toString();
		// If either box is empty the current user is left unchanged without any message, and the
		// dialog still closes.
		if (!TextUtils.isEmpty(userIdStr) && !TextUtils.isEmpty(passwordStr)) {
			activity.userStore.setUser(userIdStr, passwordStr);
			activity.refreshSummaries();
		}
	}

}
