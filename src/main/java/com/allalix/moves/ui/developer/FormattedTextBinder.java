package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.util.JsonUtils;

class FormattedTextBinder implements SimpleCursorAdapter.ViewBinder {

    final RecordListFragment fragment;

    FormattedTextBinder(RecordListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        TextView tv = (TextView)view;
        boolean handled = false;
        // Only column index 2 (data) is reformatted as a JSON array. Returning false lets the adapter
        // bind every other column itself.
        if (columnIndex == 2) {
            tv.setText(JsonUtils.prettyPrintArray(cursor.getString(2)));
            handled = true;
        }
        return handled;
    }
}
