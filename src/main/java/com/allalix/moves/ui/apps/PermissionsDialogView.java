/*
 * Builds the permissions dialog's body in code as a padded vertical stack of three text lines
 * whose views are exposed for callers to fill.
 */
package com.allalix.moves.ui.apps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Body of the permissions dialog: the app's name, its developer and the scope asked for, one
 * line each.
 */
class PermissionsDialogView extends LinearLayout {

    final TextView appNameView;
    final TextView developerNameView;
    final TextView scopeView;

    PermissionsDialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Converts 16 density-independent pixels to pixels, truncating, so at density 1.5 the
        // padding is 24 pixels.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        appNameView = addLine(context);
        developerNameView = addLine(context);
        scopeView = addLine(context);
    }

    private TextView addLine(Context context) {
        TextView view = new TextView(context);
        // Each line spans the full width and is as tall as its text, so the vertical orientation
        // stacks the lines in the order they are added.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }
}
