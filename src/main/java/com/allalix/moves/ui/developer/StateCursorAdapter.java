/*
 * Binds each cursor row to a two-line item showing a tag string, an integer state and an opened
 * time. The cursor is passed in at construction.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class StateCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    final CollectionsFragment owner;

    public StateCursorAdapter(CollectionsFragment owner, Context context, Cursor c) {
        super(context, c);
        this.owner = owner;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text1 = (TextView)view.findViewById(android.R.id.text1);
        TextView text2 = (TextView)view.findViewById(android.R.id.text2);
        String tag = cursor.getString(1);
        // The tag string is also stored as the row view's tag, so code holding the view can tell
        // which row it shows.
        view.setTag(tag);
        text1.setText(tag);
        // Column 3 is taken as epoch milliseconds and shown as weekday and time only.
        text2.setText("State: " + cursor.getInt(2) + ", opened: " + DateUtils.formatDateTime(context, cursor.getLong(3), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }
}
