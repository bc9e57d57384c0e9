/*
 * Builds a title-and-message alert dialog from arguments stored by newInstance, so the text
 * survives the fragment being recreated. Each button is added only when its label is non-null, and
 * a click runs the matching callback through PositiveClickListener or NegativeClickListener if one
 * is set. The callbacks are held in fields rather than in the arguments bundle, so they must be
 * set again on a recreated instance.
 */
package com.allalix.moves.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ConfirmDialogFragment
        extends DialogFragment {

    @Nullable
    ConfirmCallback positiveCallback;

    @Nullable
    ConfirmCallback negativeCallback;

    /**
     * Passing null for a label leaves that button out; the keys stored here must match the ones
     * onCreateDialog reads.
     */
    public static ConfirmDialogFragment newInstance(String title,
            String msg, String positiveLabel, String negativeLabel) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", msg);
        args.putString("positiveButton", positiveLabel);
        args.putString("negativeButton", negativeLabel);
        args.putString("message", msg);
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        FragmentActivity host = getActivity();
        String title = args.getString("title");
        String msg = args.getString("message");
        String negative = args.getString("negativeButton");
        String positive = args.getString("positiveButton");
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setMessage(msg);
        builder.setTitle(title);
        if (null != negative) {
            builder.setNegativeButton(negative, new NegativeClickListener(this));
        }

        if (null != positive) {
            builder.setPositiveButton(positive, new PositiveClickListener(this));
        }

        return builder.create();
    }

    /**
     * Null clears the callback, so the positive button then only dismisses the dialog.
     */
    public void setPositiveCallback(@Nullable ConfirmCallback callback) {
        positiveCallback = callback;
    }

}
