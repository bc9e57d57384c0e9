/*
 * Plain activity that passes creation, resume, stop and menu selection on to an ActivityHelper
 * created in onCreate.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.allalix.moves.ui.helper.ActivityHelper;

public class MovesActivity extends SherlockActivity {
    
    private ActivityHelper activityHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper = new ActivityHelper(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        activityHelper.onOptionsItemSelected(item);
        // The helper sees each item, but its result is dropped and false is returned every time,
        // without calling the superclass.
        return false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.onResume();
    }
    
    @Override
    protected void onStop() {
        // The helper is stopped before the superclass, while in onResume it runs after it.
        activityHelper.onStop();
        super.onStop();
    }

}
