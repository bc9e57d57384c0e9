/*
 * Lists every row of CollectionTable through a StateCursorAdapter. A cursor is opened when the
 * activity is created and again on every resume, and it is released on pause. Clicking a row hands
 * the row view's tag, as a data URI, to the host activity when that activity implements
 * StringConsumer.
 */
package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;

public class CollectionsFragment extends ListFragment {

    private static final String TAG = LogHelper.tagFor(CollectionsFragment.class);

    private CursorAdapter adapter;
    private Cursor cursor;
    private StringConsumer listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        adapter = new StateCursorAdapter(this, getActivity(), null);

        setListAdapter(adapter);

        // onResume also calls reloadCursor, so on first display two cursors are opened in a row;
        // reloadCursor closes the first.
        reloadCursor();

        if (getActivity() instanceof StringConsumer) {
            listener = (StringConsumer) getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Registers the list for context menus.
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {

        super.onResume();

        reloadCursor();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The adapter lets go of the cursor before it is closed; onResume swaps in a new one.
        adapter.swapCursor(null);
        DatabaseFiles.closeQuietly(cursor);
    }

    private void reloadCursor() {

        DatabaseHelper helper = DatabaseHelper.getInstance();

        // Opens the cursor on the writable database.
        cursor = CollectionTable.queryAll(helper.getWritableDatabase());

        // swapCursor returns the cursor it replaces; closing it here stops the first of two
        // back-to-back reloads from leaking. After onPause the returned cursor is null.
        Cursor oldCursor = adapter.swapCursor(cursor);
        if (oldCursor != null) {
            DatabaseFiles.closeQuietly(oldCursor);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // With no StringConsumer host, clicks do nothing.
        if (listener != null) {

            // The cast requires the row view's tag to be a String.
            String dataUri = (String) v.getTag();

            listener.accept(dataUri);
        }
    }
}
