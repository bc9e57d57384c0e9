/*
 * Swipe handler set by SwipeDismissPrompt: it records the upsell alert as dismissed, removes it,
 * then adds the next summary intro prompt if NuxManager has one.
 */
package com.allalix.moves.ui.prompt.actions;

import com.allalix.moves.NuxManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class PromptSwipeDismissListener implements com.allalix.moves.ui.prompt.view.SwipeDismissListener {
    final SwipeDismissPrompt outer;
    final Alert prompt;
    final PromptControllerFragment fragment;

    PromptSwipeDismissListener(SwipeDismissPrompt outer, Alert prompt, PromptControllerFragment fragment) {
        this.outer = outer;
        this.prompt = prompt;
        this.fragment = fragment;
    }

    @Override
    public void onSwipeDismiss() {
        final NuxManager nux = NuxManager.getInstance();
        // Recorded before the prompt is dismissed and before the next prompt is looked up.
        nux.markUpsellDismissed(prompt);

        fragment.dismissPrompt(prompt);
        
        // null means nothing to show next; otherwise the new prompt is added after the old one is
        // gone.
        Alert nuxPrompt = nux.getSummaryNuxPrompt();
        if(nuxPrompt != null) {
            fragment.addPrompt(nuxPrompt);
        }
    }
}
