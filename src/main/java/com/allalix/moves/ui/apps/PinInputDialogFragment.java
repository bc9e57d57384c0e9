/*
 * Asks the user to type a PIN in an alert dialog and reports OK or Cancel to the hosting activity,
 * which must implement AlertListener. onCreate inflates the input view once. onCreateDialog places
 * that view in the alert, and onActivityCreated asks for the soft keyboard. Because the button
 * listeners pass this fragment to the activity, the activity reads the typed text through getPin.
 */
package com.allalix.moves.ui.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.AlertListener;

public class PinInputDialogFragment extends DialogFragment {

	private static final String logTag = LogHelper.tagFor(PinInputDialogFragment.class);
	private static final boolean debug = AppFlags.debugMode;

	public static PinInputDialogFragment newInstance() {
		return new PinInputDialogFragment();
	}

	private EditText pinInput;
	private View pinView;

	AlertListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogHelper.logDebug(logTag, "onCreate");

		setHasOptionsMenu(true);

		// The input view is inflated in onCreate, before onCreateDialog uses it, so getPin works
		// as soon as the dialog exists.
		pinView = LayoutInflater.from(getActivity()).inflate(R.layout.m_snippet_pin_input, null);
		pinInput = (EditText) pinView.findViewById(R.id.m_text);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// By this point onCreateDialog has already run, so the dialog window exists. The flag
		// makes the keyboard appear when the window gets focus.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		final Class<?> listenerClass = AlertListener.class;
		if (!(activity instanceof AlertListener)) {
			throw new IllegalStateException("activity: " + activity.getClass().getName() + ", does not implement: "
							+ listenerClass.getName());
		}
		// Set only after the host check passes. It is used by PinConfirmListener and
		// PinCancelListener.
		listener = (AlertListener) activity;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(pinView);
		builder.setTitle(R.string.m_apps_enter_pin_dialog_title);
		builder.setMessage(R.string.m_apps_enter_pin_dialog_message);
		builder.setPositiveButton(R.string.m_dialog_button_ok, new PinConfirmListener(this));
		builder.setNegativeButton(R.string.m_dialog_button_cancel, new PinCancelListener(this));
		return builder.create();
	}

	/**
	 * Returns the current text as typed, which may be empty. No format is checked here.
	 */
	public String getPin() {
		return pinInput.getText().toString();
	}
}
