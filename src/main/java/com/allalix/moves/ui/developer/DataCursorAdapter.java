/*
 * Binds cursor rows into two-line list items, reading column 0 as an id, column 1 as a tag and
 * column 2 as a blob. The tag goes on the first line. For the tags LOC, EVT, STP, TZ and HWS the
 * blob is parsed as JSON and pretty-printed; for any other tag only the id and byte size are
 * shown. The adapter starts without a cursor, and one is swapped in later.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

class DataCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    final CollectionDataFragment fragment;

    public DataCursorAdapter(CollectionDataFragment collectionDataFragment, Context context) {

        super(context, null);

        this.fragment = collectionDataFragment;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);

        long id = cursor.getLong(0);
        String tag = cursor.getString(1);
        byte[] data = cursor.getBlob(2);

        String stringData;

        if ("LOC".equals(tag) || "EVT".equals(tag)
                || "STP".equals(tag) || "TZ".equals(tag) || "HWS".equals(tag) ) {

            try {
                // The blob is decoded with the platform default charset and wrapped in brackets,
                // so comma-separated values such as {"a":1},{"b":2} parse as one two-element
                // array, indented by two spaces.
                stringData = new JSONArray("[" + new String(data) + "]").toString(2);
            } catch (JSONException e) {
                // A parse failure is shown as text in the row instead of being thrown.
                stringData = "fomatting json failed: " + e;
            }
        } else {
            stringData = id + ", size " + data.length + " bytes";
        }

        text1.setText(tag);
        text2.setText(stringData);

        // The raw blob becomes the row view's tag.
        view.setTag(data);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflates a plain two-line item; bindView fills it.
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }
}
