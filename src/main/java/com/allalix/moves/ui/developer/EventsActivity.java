/*
 * Hosts one EventsFragment in a single-pane layout and adds an options menu whose delete item
 * removes the events stored under EventUris.CONTENT_URI through the content resolver. The fragment
 * is added only when none is already attached to the content container.
 */
package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.allalix.moves.IdRes;
import com.allalix.moves.Layouts;
import com.allalix.moves.MenuRes;
import com.allalix.moves.provider.EventUris;

public class EventsActivity extends SherlockFragmentActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(Layouts.m_activity_singlepane);
        
        FragmentManager fm = getSupportFragmentManager();
        
        // After the activity is recreated, the fragment manager has already restored the earlier
        // fragment here, and adding a second one would put two lists in the same container.
        EventsFragment listFragment = (EventsFragment) fm.findFragmentById(IdRes.content);
        
        if (listFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(IdRes.content, new EventsFragment());
            ft.commit();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(MenuRes.m_developer_crud_options, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        case IdRes.m_menu_item_delete:
            // A null selection and null arguments give the provider no filter, so it is asked to
            // delete every event at this URI.
            getContentResolver().delete(EventUris.CONTENT_URI, null, null);
            handled = true;
            break;
        default:
            // Any other item id goes to the superclass, and its result is returned.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
}
