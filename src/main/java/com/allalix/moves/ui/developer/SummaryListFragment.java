/*
 * Lists SegmentTable rows with sdate on the first line and the data column on the second.
 * SummaryTextBinder pretty-prints the value at cursor column 3. The cursor is opened on every
 * resume and is detached and closed on every pause.
 */
package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;

import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;

public class SummaryListFragment extends ListFragment {

    private static final String logTag = LogHelper.tagFor(SummaryListFragment.class);

    private Cursor cursor;
    private SimpleCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_2, null,
                new String[] { "sdate", "data" },
                new int[] { android.R.id.text1, android.R.id.text2 }, 2);
        // Columns other than index 3 fall through to the adapter's default text binding.
        adapter.setViewBinder(new SummaryTextBinder(this));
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
        // The cursor is detached first and then closed, so the list never draws from a closed
        // cursor.
        adapter.swapCursor(null);
        DatabaseFiles.closeQuietly(cursor);
    }

    private void loadCursor() {
        cursor = SegmentTable.queryAll(DatabaseHelper.getInstance().getReadableDatabase());
        adapter.swapCursor(cursor);
    }
}
