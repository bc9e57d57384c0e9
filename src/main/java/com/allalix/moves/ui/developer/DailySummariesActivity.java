/*
 * Developer screen that hosts a RawDataFragment in a single pane. Its shared CRUD options menu
 * offers one action handled here, which deletes every row of SummaryTable.
 */
package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.allalix.moves.R;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;

public class DailySummariesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_singlepane);

        FragmentManager fm = getSupportFragmentManager();

        RawDataFragment list = (RawDataFragment) fm.findFragmentById(R.id.content);
        // Added only on first creation; after recreation the fragment manager restores it.
        if (list == null) {
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.content, new RawDataFragment());
            tx.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.m_developer_crud_options, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId == R.id.m_menu_item_delete) {
            // Clears the whole summary table through the writable database.
            SummaryTable.deleteAll(DatabaseHelper.getInstance().getWritableDatabase());
        } else {
            // Any other item goes to the superclass.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


}
