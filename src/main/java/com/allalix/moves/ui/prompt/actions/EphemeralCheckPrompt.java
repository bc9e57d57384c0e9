/*
 * Shows a short-lived message that removes itself. bindView sets the text, makes the check image
 * visible only for alerts keyed trackingStarted, and posts an EphemeralDismissTask on the view
 * that dismisses the alert after 3000 ms.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptEphemeralView;

public class EphemeralCheckPrompt extends PromptPart<PromptEphemeralView> {

    @Override
    public PromptEphemeralView createView(Context context) {
        return new PromptEphemeralView(context);
    }

    @Override
    public void bindView(PromptControllerFragment controller, Alert item, PromptEphemeralView view) {
        ImageView checkImage = view.getCheckImageView();
        TextView messageView = view.getMessageView();
        // The constant is the receiver of equals, so a null key does not throw; the image's
        // visibility is then left as it was.
        if ("trackingStarted".equals(item.key)) {
            checkImage.setVisibility(View.VISIBLE);
        }
        messageView.setText(item.message);
        // Posting on the view runs the dismissal on the UI thread after a 3000 ms delay, with no
        // user action needed.
        view.postDelayed(new EphemeralDismissTask(this, controller, item), 3000);
    }
}
