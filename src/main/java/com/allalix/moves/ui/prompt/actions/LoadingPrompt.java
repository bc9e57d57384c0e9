/*
 * Shows a waiting message while use-of-time tracking gets ready, listening through a
 * PromptReceiver for the prediction-finished broadcast on the local broadcast manager.
 * bindLoadingView registers the receiver and unbindLoadingView, reached from onViewRemoved,
 * unregisters it, so the two calls must pair up. If tracking is already on at bind time, the
 * prompt is swapped at once for the tutorial-finished alert.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertFactory;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptLoadingView;

public class LoadingPrompt extends PromptPart {
    private final LocalBroadcastManager broadcastManager = MovesApplication.getLocalBroadcastManager();
    /**
     * Holds the receiver of the latest bind; bind and removal must alternate, since unbind
     * unregisters whatever this field holds.
     */
    private BroadcastReceiver receiver;

    @Override
    public View createView(Context context) {
        return createLoadingView(context);
    }
    
    @Override
    public void bindView(PromptControllerFragment fragment, Alert prompt, View view) {
        bindLoadingView(fragment, prompt, (PromptLoadingView)view);
    }
    
    @Override
    public void onViewRemoved(PromptControllerFragment fragment, Alert prompt, View view) {
        unbindLoadingView(fragment, prompt, (PromptLoadingView)view);
    }
    
    public PromptLoadingView createLoadingView(Context context) {
        return new PromptLoadingView(context);
    }
    
    public void bindLoadingView(final PromptControllerFragment fragment, final Alert prompt, PromptLoadingView view) {
        TextView messageView = view.getMessageView();

        receiver = new PromptReceiver(this, fragment, prompt);

        // Registered through the local broadcast manager, so only broadcasts sent inside this app
        // reach it.
        broadcastManager.registerReceiver(receiver, UseOfTimeManager.predictionFinishedFilter());

        // prompt must be non-null here, since its message is read directly.
        messageView.setText(prompt.message);

        final UseOfTimeManager uot = UseOfTimeManager.getInstance();
        // Covers tracking that was already on at bind time; the receiver stays registered until
        // onViewRemoved unregisters it.
        if(uot.isTracking()) {
            fragment.dismissPrompt(prompt);
            // The new alert is added after the loading prompt is dismissed.
            fragment.addPrompt(AlertFactory.useOfTimeTutorialFinishedAlert());
        }
    }
    
    public void unbindLoadingView(PromptControllerFragment fragment, Alert prompt, PromptLoadingView view) {
        broadcastManager.unregisterReceiver(receiver);
    }
}
