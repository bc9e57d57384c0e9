/*
 * Lists PresultsTable rows with created_at on the first line and, through FormattedTextBinder, the
 * data column pretty-printed as a JSON array on the second. A new cursor is queried on every
 * resume and released on every pause. The adapter built in onActivityCreated must exist before
 * either of those runs.
 */
package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;

import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.PresultsTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;

public class RecordListFragment extends ListFragment {

    private static final String logTag = LogHelper.tagFor(RecordListFragment.class);

    private Cursor cursor;
    private SimpleCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_2, null,
                new String[] { "created_at", "data" },
                new int[] { android.R.id.text1, android.R.id.text2 }, 2);
        // The binder only handles column index 2, where PresultsTable's query puts the data
        // column. Other columns keep default text binding.
        adapter.setViewBinder(new FormattedTextBinder(this));
        setListAdapter(adapter);
        getListView().setFastScrollEnabled(true);
        // The fast-scroll thumb stays shown even when the list is idle.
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
        // Null is swapped in first so no bound view reads the cursor after it closes. The
        // swapped-out cursor is closed here, not by the adapter.
        adapter.swapCursor(null);
        DatabaseFiles.closeQuietly(cursor);
    }

    private void loadCursor() {
        cursor = PresultsTable.queryAll(DatabaseHelper.getInstance().getReadableDatabase());
        adapter.swapCursor(cursor);
    }
}
