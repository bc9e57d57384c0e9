/*
 * Base fragment for a bottom panel whose content comes from a ViewStub. Subclasses get the stub
 * through getContentStub and move the container with slideInPanel and slideOutPanel. Both slides
 * take 400 ms with accelerate-decelerate easing and accept an optional listener for animation
 * callbacks. Both views are looked up in onCreateView, so these methods depend on that view
 * existing.
 */
package com.allalix.moves.ui.map;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.allalix.moves.R;

/**
 * Fragment with a panel that slides in from and out to the bottom of the screen.
 */
public class MapPanelFragment extends Fragment {

    private ViewStub contentStub;
    private LinearLayout panelContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.m_fragment_map_panel, container, false);
        this.panelContainer = (LinearLayout) layout.findViewById(R.id.m_panel_container);
        this.contentStub = (ViewStub) layout.findViewById(R.id.m_panel_content_stub);
        return layout;
    }

    /**
     * The stub is not inflated here; the caller inflates it to create the panel's content.
     */
    protected ViewStub getContentStub() {
        return this.contentStub;
    }

    protected void slideInPanel(@Nullable AnimatorListenerAdapter listener) {
        // The panel starts a full screen height below its resting position, so it enters from
        // off-screen whatever its own height.
        ObjectAnimator slider = ObjectAnimator.ofFloat(this.panelContainer, View.TRANSLATION_Y, getResources().getDisplayMetrics().heightPixels, 0);
        slider.setInterpolator(new AccelerateDecelerateInterpolator());
        slider.setDuration(400);
        if (listener != null) {
            slider.addListener(listener);
        }
        slider.start();
    }

    protected void slideOutPanel(@Nullable AnimatorListenerAdapter listener) {
        // Moves the container down by its height as measured when the call is made; the
        // translation stays in place after the animation ends.
        ObjectAnimator slider = ObjectAnimator.ofFloat(this.panelContainer, View.TRANSLATION_Y, 0, panelContainer.getHeight());
        slider.setInterpolator(new AccelerateDecelerateInterpolator());
        slider.setDuration(400);
        if (listener != null) {
            slider.addListener(listener);
        }
        slider.start();
    }
}
