package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;

import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.DataTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;

/**
 * Lists the data rows of one collection. The cursor is opened in onResume and closed in onPause.
 */
public class CollectionDataFragment extends ListFragment {

    private static final String TAG = LogHelper.tagFor(CollectionDataFragment.class);

    private CursorAdapter adapter;
    private Cursor cursor;

    private String dataUri;

    public static CollectionDataFragment newInstance(String dataUri) {

        CollectionDataFragment fragment = new CollectionDataFragment();

        Bundle extras = new Bundle();
        extras.putString("dataUri", dataUri);
        fragment.setArguments(extras);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The key must match the one written by newInstance. If no dataUri was passed, the query
        // receives null.
        dataUri = getArguments().getString("dataUri");

        // The adapter starts without a cursor, so rows only appear once onResume loads one.
        adapter = new DataCursorAdapter(this, getActivity());

        setListAdapter(adapter);
    }

    @Override
    public void onResume() {

        super.onResume();

        reloadCursor();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The adapter lets go of the cursor before it is closed. onResume swaps in a new one before
        // the list is shown again.
        adapter.swapCursor(null);
        DatabaseFiles.closeQuietly(cursor);
    }

    private void reloadCursor() {

        DatabaseHelper helper = DatabaseHelper.getInstance();

        cursor = DataTable.queryByCollection(helper.getReadableDatabase(), dataUri);

        // Support CursorAdapter.swapCursor does not close the cursor it replaces. onPause already
        // closed the old one.
        adapter.swapCursor(cursor);
    }

}
