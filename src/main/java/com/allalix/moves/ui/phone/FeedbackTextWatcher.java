package com.allalix.moves.ui.phone;

import android.text.Editable;

import com.allalix.moves.ui.text.SimpleTextWatcher;

/**
 * Enables Send once some feedback is typed, and disables it again when the text is emptied.
 */
class FeedbackTextWatcher extends SimpleTextWatcher {
    final FeedbackActivity activity;

    FeedbackTextWatcher(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean enabled = s.length() > 0;
        // The menu is rebuilt only when the state flips, since onCreateOptionsMenu reads the flag.
        if (enabled != activity.sendEnabled) {
            activity.sendEnabled = enabled;
            activity.invalidateOptionsMenu();
        }
    }
}
