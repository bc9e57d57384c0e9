/*
 * Shows SummaryTable rows unformatted, putting the sdate column on the first text line and data on
 * the second. The cursor is opened in onResume and detached and closed in onPause, so it lives
 * only while the fragment is in the foreground.
 */
package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;

import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.util.DatabaseFiles;

public class RawDataFragment extends ListFragment {

    private Cursor cursor;
    private CursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The final flag 2 registers a content observer on the cursor. No view binder is set, so
        // data appears exactly as stored.
        adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_2, null,
                new String[] { "sdate", "data" },
                new int[] { android.R.id.text1, android.R.id.text2 }, 2);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCursor();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.swapCursor(null);
        DatabaseFiles.closeQuietly(cursor);
    }

    private void loadCursor() {
        cursor = SummaryTable.queryAll(DatabaseHelper.getInstance().getReadableDatabase());
        adapter.swapCursor(cursor);
    }
}
