/*
 * Handles a click on a settings preference by opening the account status screen, using the owning
 * fragment's context to start it.
 */
package com.allalix.moves.ui.setting;

import android.content.Intent;
import android.support.v7.preference.Preference;

import com.allalix.moves.ui.phone.AccountStatusActivity;

class AccountStatusClickListener implements Preference.OnPreferenceClickListener {

    final NormalPreferenceFragment owner;

    AccountStatusClickListener(NormalPreferenceFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final Intent statusIntent = new Intent(owner.context, AccountStatusActivity.class);
        owner.context.startActivity(statusIntent);
        // Returning true tells the preference framework the click was handled.
        return true;
    }
}
