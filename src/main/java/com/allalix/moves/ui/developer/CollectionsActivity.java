/*
 * Developer screen that hosts CollectionsFragment in a single pane. When the fragment passes a
 * selected row's data URI through accept, it opens CollectionsDataActivity for that URI. The
 * options menu merges the shared CRUD menu with a collection-specific one. Its items delete every
 * collection row, request an upload through UploadService, or call
 * CollectorService.recycleCollection.
 */
package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.service.UploadService;

public class CollectionsActivity extends AppCompatActivity implements StringConsumer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_singlepane);

        FragmentManager fm = getSupportFragmentManager();

        CollectionsFragment list = (CollectionsFragment) fm.findFragmentById(R.id.content);
        // After recreation the fragment manager restores the fragment, so it is added only on
        // first creation; adding it again would stack a second list.
        if (list == null) {
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.content, new CollectionsFragment());
            tx.commit();
        }
    }

    @Override
    public void accept(String dataUri) {

        startActivity(CollectionsDataActivity.newIntent(this, dataUri));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.m_developer_crud_options, menu);
        // Both menus are inflated into the same Menu, so their items appear together.
        getMenuInflater().inflate(R.menu.m_developer_collections_options, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId == R.id.m_menu_item_delete) {
            CollectionTable.deleteAll(DatabaseHelper.getInstance().getWritableDatabase());
        } else if (itemId == R.id.m_menu_item_upload) {
            startService(UploadService.createUploadIntent(this));
            // The toast confirms only that the upload service was started, not that anything was
            // uploaded.
            Toast.makeText(this, "Sync requested", Toast.LENGTH_SHORT).show();
        } else if (itemId == R.id.m_menu_item_close) {
            CollectorService.recycleCollection(this, 0);
        } else {
            // Any item not handled here goes to the superclass.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
