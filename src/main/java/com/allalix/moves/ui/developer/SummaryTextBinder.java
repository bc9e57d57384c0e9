/*
 * Binder used by SummaryListFragment: it reformats column index 3 with JsonUtils.prettyPrintArray
 * and leaves every other column to the adapter.
 */
package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.util.JsonUtils;

class SummaryTextBinder implements SimpleCursorAdapter.ViewBinder {

    final SummaryListFragment fragment;

    SummaryTextBinder(SummaryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        TextView tv = (TextView)view;
        boolean handled = false;
        if (columnIndex == 3) {
            tv.setText(JsonUtils.prettyPrintArray(cursor.getString(3)));
            handled = true;
        }
        // Returning false tells SimpleCursorAdapter to set the text itself.
        return handled;
    }
}
