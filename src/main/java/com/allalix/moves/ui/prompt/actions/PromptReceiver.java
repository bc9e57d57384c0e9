/*
 * A broadcast receiver bound to one LoadingPrompt owner and one alert. On any broadcast it
 * dismisses that alert from the fragment and queues the use-of-time tutorial finished alert in its
 * place, without reading the intent.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertFactory;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class PromptReceiver extends BroadcastReceiver {
    final LoadingPrompt owner;
    final PromptControllerFragment fragment;
    final Alert prompt;

    PromptReceiver(LoadingPrompt prompt, PromptControllerFragment fragment, Alert alert) {
        this.owner = prompt;
        this.fragment = fragment;
        this.prompt = alert;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        fragment.dismissPrompt(prompt);
        fragment.addPrompt(AlertFactory.useOfTimeTutorialFinishedAlert());
    }
}
