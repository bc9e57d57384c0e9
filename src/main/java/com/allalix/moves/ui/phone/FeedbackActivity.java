/*
 * Collects free-text feedback and hands it back to the caller. The result goes into the launching
 * intent itself, so the mood extra set by createIntent returns along with the "feedback" text
 * under RESULT_OK when Send is chosen; Up and Back return RESULT_CANCELED. FeedbackTextWatcher
 * receives this activity and may change sendEnabled, which onCreateOptionsMenu applies to the Send
 * item.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesActivity;

public class FeedbackActivity extends MovesActivity {

    private static final String action = AppEnvironment.intentAction("ACTION_FEEDBACK");

    public static Intent createIntent(Context context, int mood) {
        Intent intent = new Intent(action, null, context, FeedbackActivity.class);
        intent.putExtra("mood", mood);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_feedback);

        feedbackEditText = (EditText) findViewById(R.id.m_feedback);
        feedbackEditText.addTextChangedListener(new FeedbackTextWatcher(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.m_feedback_activity, menu);

        MenuItem sendItem = menu.findItem(R.id.m_menu_send);
        // sendEnabled is read only while the menu is built, so a change shows only once the menu
        // is created again.
        sendItem.setEnabled(sendEnabled);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Stays true for Send and Home; any other item takes the superclass's answer.
        boolean handled = true;

        if (id == R.id.m_menu_send) {
            Toast.makeText(this, R.string.m_app_rating_feedback_received, Toast.LENGTH_LONG).show();
            Intent intent = getIntent();
            intent.putExtra("feedback", feedbackEditText.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == android.R.id.home) {
            // Up cancels exactly like the back button, returning the launching intent without
            // feedback.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }


    EditText feedbackEditText;

    /**
     * Starts false, so Send is disabled until the text watcher enables it.
     */
    boolean sendEnabled = false;
}
