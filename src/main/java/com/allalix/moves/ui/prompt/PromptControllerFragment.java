package com.allalix.moves.ui.prompt;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertQueue;
import com.allalix.moves.base.MovesFragment;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

/**
 * Shows queued prompts in a view switcher.
 */
public class PromptControllerFragment extends MovesFragment {

    /**
     * Shared by every prompt view added to the switcher: full width, own height, centred
     * vertically.
     */
    private static final FrameLayout.LayoutParams LAYOUT_PARAMS
            = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);

    private final AlertQueue queue = new AlertQueue();
    /**
     * One runnable instance is posted for every change, so the queue head is always re-read on the
     * UI thread.
     */
    private final Runnable updateRunnable = new PromptUpdateRunnable(this);

    ViewGroup container; // accessed by the hide animation listener
    private ViewSwitcher switcher;

    private Alert currentPrompt;
    private View currentView;
    private PromptPart currentPart;

    /**
     * Set when a show or hide starts, not when its animation ends, so the hide listener can tell
     * whether a show began meanwhile.
     */
    boolean visible = false; // field for animation callback

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_fragment_prompt, container, false);
        view.setOnTouchListener(new ConsumeTouchListener(this));
        this.container = (ViewGroup) view.findViewById(R.id.m_prompt_container);
        switcher = (ViewSwitcher) view.findViewById(R.id.m_prompt_switcher);
        switcher.setInAnimation(getContext(), R.anim.m_push_left_in);
        switcher.setOutAnimation(getContext(), R.anim.m_push_left_out);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing starts the hide animation. If nothing is shown again before it ends, the
        // listener clears the queue and views.
        hidePrompt();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to a fresh part chosen by request code, not to the part instance that
        // displayed the prompt.
        PromptPart part = PromptPart.createForRequestCode(requestCode);
        if (part == null) {
            EventSender.send(Event.errorMessage("other", "Unrecognized request code"));
        } else {
            part.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    public void setBackgroundRes(int resId) {
        if (container != null) {
            container.setBackgroundResource(resId);
        }
    }

    /**
     * Empties both the queue and the switcher. The part of the shown view is told it left, as on a
     * swap, so it can let go of what it holds (LoadingPrompt's receiver). currentView and
     * currentPrompt are nulled so the next update has no old view to remove and shows any prompt
     * anew.
     */
    void clearViews() {
        queue.clear();
        switcher.removeAllViews();
        if (currentView != null) {
            currentPart.onViewRemoved(this, currentPrompt, currentView);
        }
        currentView = null;
        currentPrompt = null;
        currentPart = null;
    }

    private void showPrompt() {
        // Repeated calls while already shown do nothing, so no second animation restarts the grow.
        if (!visible) {
            visible = true;
            // cancel any in-progress animations
            container.clearAnimation();
            switcher.clearAnimation();

            container.setVisibility(View.VISIBLE);
            switcher.setVisibility(View.VISIBLE);
            switcher.setAlpha(0f); // make invisible (prep for animation)
            // The pivot at the bottom edge makes the container grow upward from it. The switcher
            // fades in over the first 50 ms of the 200 ms scale.
            container.setPivotY(container.getHeight());
            Animator heightAnim = ObjectAnimator.ofFloat(container, View.SCALE_Y, 0f, 1f);
            heightAnim.setDuration(200L);
            heightAnim.setInterpolator(new AccelerateDecelerateInterpolator());

            Animator alphaAnim = ObjectAnimator.ofFloat(switcher, View.ALPHA, 0f, 1f);
            alphaAnim.setDuration(50L);
            alphaAnim.setInterpolator(new AccelerateInterpolator());

            AnimatorSet set = new AnimatorSet();
            set.playTogether(alphaAnim, heightAnim);
            set.start();
        }
    }

    private void hidePrompt() {
        if (visible) {
            visible = false;
            // cancel any in-progress animations
            container.clearAnimation();
            switcher.clearAnimation();

            // Collapses toward the bottom edge. The container is set to GONE only by the listener
            // after this finishes.
            container.setPivotY(container.getHeight());
            Animator heightAnim = ObjectAnimator.ofFloat(container, View.SCALE_Y, 1f, 0f);
            heightAnim.setDuration(200L);

            Animator alphaAnim = ObjectAnimator.ofFloat(switcher, View.ALPHA, 1f, 0f);
            alphaAnim.setDuration(50L);
            alphaAnim.setInterpolator(new DecelerateInterpolator());

            AnimatorSet set = new AnimatorSet();
            set.playTogether(alphaAnim, heightAnim);
            set.addListener(new HideAnimatorListener(this));
            set.start();
        }
    }

    /**
     * Add a prompt to be displayed
     *
     * @param alert the prompt
     */
    public void addPrompt(Alert alert) {
        queue.enqueue(alert);
        // The display changes later, when the posted runnable runs. The container must already
        // exist, so this cannot be called before onCreateView.
        container.post(updateRunnable);
    }

    /**
     * As with addPrompt, but delays the display of the prompt
     * @param alert the prompt
     * @param delayMillis delay in ms
     */
    public void addPromptDelayed(Alert alert, long delayMillis) {
        queue.enqueue(alert);
        // The alert is queued at once, so an update posted by another call can show it before this
        // delay elapses.
        container.postDelayed(updateRunnable, delayMillis);
    }

    /**
     * Dismiss a prompt by alert key
     * @param key the alert key
     */
    public void dismissPromptById(String key) {
        // Posts an update only when the key was actually found in the queue.
        if (queue.removeByKey(key)) {
            container.post(updateRunnable);
        }
    }

    /**
     * Convenience method to dismiss a particular prompt
     * @param alert the prompt
     */
    public void dismissPrompt(Alert alert) {
        dismissPromptById(alert.key);
    }

    /**
     * Clear the alert queue and update the displayed prompt.
     */
    public void resetQueue() {
        queue.clear();
        container.post(updateRunnable);
    }

    /**
     * Compares the queue head with the prompt currently shown and swaps views only when it
     * differs.
     */
    @UiThread
    public void updateCurrentPrompt() {
        final Context context = getContext();
        final Alert oldPrompt = currentPrompt;
        currentPrompt = queue.peekNext();
        if (currentPrompt == null) {
            hidePrompt();
        } else {
            showPrompt();
            // equals with null is false, so the first prompt always builds a view.
            if (!currentPrompt.equals(oldPrompt)) {
                final View oldView = currentView;
                final PromptPart oldPart = currentPart;
                currentPart = PromptPart.createForItem(currentPrompt);
                if (currentPart != null) {
                    currentView = currentPart.createView(context);
                    currentPart.bindView(this, currentPrompt, currentView);
                    switcher.addView(currentView, LAYOUT_PARAMS);
                    // The new view is added and shown before the old one is removed so the
                    // switcher can animate between them. The old part is then notified.
                    switcher.showNext();
                    if (oldView != null) {
                        switcher.removeView(oldView);
                        oldPart.onViewRemoved(this, oldPrompt, oldView);
                    }
                } else {
                    // No part shows this type: it is dropped, so the alerts behind it still come
                    // up, and the view shown stays current.
                    currentPart = oldPart;
                    dismissPrompt(currentPrompt);
                    currentPrompt = oldPrompt;
                }
            }
        }
    }

}
