/*
 * Lists every row returned by PlacesTable.queryAll through LocationLogAdapter. The query runs on
 * each resume and the cursor is released on each pause, so every return to the foreground shows
 * fresh rows.
 */
package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;

import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.PlacesTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;

public class LocationLogFragment extends ListFragment {

    private static final String logTag = LogHelper.tagFor(LocationLogFragment.class);

    private Cursor cursor;
    private CursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor, and loadCursor supplies one in onResume, which runs
        // after this method.
        adapter = new LocationLogAdapter(this, getActivity(), null, true);
        setListAdapter(adapter);
        getListView().setFastScrollEnabled(true);
        getListView().setFastScrollAlwaysVisible(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCursor();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cursor is detached before it is closed so the list never reads a closed cursor.
        // swapCursor hands back the old cursor without closing it.
        adapter.swapCursor(null);
        DatabaseFiles.closeQuietly(cursor);
    }

    private void loadCursor() {
        cursor = PlacesTable.queryAll(DatabaseHelper.getInstance().getReadableDatabase());
        adapter.swapCursor(cursor);
    }
}
