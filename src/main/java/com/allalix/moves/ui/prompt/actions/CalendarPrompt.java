/*
 * Shows a fixed calendar intro text and, three seconds after binding, runs CalendarPromptRunnable
 * to dismiss it and record that the navigation intro was shown.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;

import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptTextView;

public class CalendarPrompt extends PromptPart {
    @Override
    public View createView(Context context) {
        return createTextView(context);
    }
    
    @Override
    public void bindView(PromptControllerFragment fragment, Alert prompt, View view) {
        // The cast selects the typed overload below rather than recursing into this method.
        bindView(fragment, prompt, (PromptTextView)view);
    }
    
    public PromptTextView createTextView(Context context) {
        return new PromptTextView(context);
    }
    
    public void bindView(final PromptControllerFragment fragment, final Alert prompt, PromptTextView view) {
        view.getMessageView().setText(R.string.m_nux_calendar);
        // Each call to bindView queues its own runnable on the view after 3000 ms, so binding
        // twice queues two.
        view.postDelayed(new CalendarPromptRunnable(this,fragment,prompt), 3000L);
    }
}
