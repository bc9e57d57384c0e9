/*
 * Renders each cursor row as a two-line list item, with a name and a count on the first line and
 * three numeric columns on the second. The owning fragment supplies and swaps the cursor.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class LocationLogAdapter extends CursorAdapter {

    final LocationLogFragment fragment;

    LocationLogAdapter(LocationLogFragment fragment, Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.fragment = fragment;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text1 = (TextView)view.findViewById(android.R.id.text1);
        TextView text2 = (TextView)view.findViewById(android.R.id.text2);
        // A row whose column 4 is "home" and column 5 is 3 shows "home (3)". Columns 1 to 3 are
        // read as longs.
        text1.setText(cursor.getString(4) + " (" + cursor.getInt(5) + ")");
        text2.setText("updated: " + cursor.getLong(1) + ", lat: " + cursor.getLong(2) + ", lng: " + cursor.getLong(3));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }
}
