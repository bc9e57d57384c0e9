/*
 * Shows a confirmation dialog built from arguments stored by newInstance and routes its button
 * clicks to the host activity through ConfirmListener. onAttach requires the activity to implement
 * that interface, and the two confirm click listener classes reach it through the listener field.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {       

    /**
     * Set in onAttach and read by the confirm click listener classes.
     */
    ConfirmListener listener;

    public static ConfirmDialogFragment newInstance(
            long identifier, String title, String message, 
            String positiveButton, String negativeButton) {       

        Bundle args = new Bundle();
        args.putLong("identifier", identifier);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveButton", positiveButton);
        args.putString("negativeButton", negativeButton);
        args.putString("message", message);
        
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        f.setArguments(args);
        return f;
    }  

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity without ConfirmListener fails with IllegalStateException at attach time,
        // whereas AlertDialogFragment only logs a warning.
        if (! (activity instanceof ConfirmListener)) {
            throw new IllegalStateException(
                    "Activity must implement " + ConfirmListener.class.getSimpleName());
        }
        this.listener = (ConfirmListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {                

        final Bundle args = getArguments();      
        final Activity activity = getActivity();
        
        String title = args.getString("title");
        String message = args.getString("message");

        String negativeButton = args.getString("negativeButton");                
        String positiveButton = args.getString("positiveButton");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);        
        builder.setMessage(message);
        builder.setTitle(title);

        // A null label omits that button, while title and message are passed to the builder even
        // when null.
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new ConfirmNegativeClickListener(this));
        }

        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, new ConfirmPositiveClickListener(this));
        }

        return builder.create();                
    }        
}
