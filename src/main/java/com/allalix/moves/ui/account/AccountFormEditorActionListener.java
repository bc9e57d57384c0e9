/*
 * Turns the keyboard's send action, or an Enter key event, in a form field into a submit of the
 * owning form, but only while its done button is enabled.
 */
package com.allalix.moves.ui.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.allalix.moves.log.LogHelper;

class AccountFormEditorActionListener implements TextView.OnEditorActionListener {
    
    final AccountFormFragment owner;
    
    AccountFormEditorActionListener(AccountFormFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (AccountFormFragment.debug) LogHelper.logDebug(AccountFormFragment.logTag, "onEditorAction, actionId: " + actionId + ", event: " + event);
        boolean handled = false;
        // event is null for IME actions, so it is checked before reading the key code; the action
        // counts as handled even when done is disabled, so the keyboard does nothing further with
        // it.
        if (actionId == EditorInfo.IME_ACTION_SEND || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (owner.doneButton.isEnabled()) {
                owner.submit();
            }
            handled = true;
        }
        return handled;
    }
    
};
