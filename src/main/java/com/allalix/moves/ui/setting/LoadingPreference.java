/*
 * Preference with a progress bar in its widget area whose visibility can be set at any time.
 * setProgressVisibility stores the value and applies it at once if a view is already bound.
 * onBindViewHolder reapplies the stored value each time the row is bound or rebound, so the state
 * survives list scrolling.
 */
package com.allalix.moves.ui.setting;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.allalix.moves.R;

public class LoadingPreference extends Preference{

    /**
     * Starts as GONE, so the progress bar stays hidden until setProgressVisibility is called with
     * VISIBLE or INVISIBLE.
     */
    private int visibility = View.GONE;
    @Nullable
    private ProgressBar progressBar;

    public LoadingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setProgressLayout();
    }

    public LoadingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProgressLayout();
    }

    private void setProgressLayout() {
        setWidgetLayoutResource(R.layout.m_preference_progress);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The m_preference_progress widget layout must contain a ProgressBar with id
        // m_preference_progress; otherwise the cast or the setVisibility call fails.
        progressBar = (ProgressBar) holder.findViewById(R.id.m_preference_progress);
        progressBar.setVisibility(visibility);
    }

    public void setProgressVisibility(int visibility) {
        this.visibility = visibility;

        if (progressBar != null) {
            progressBar.setVisibility(this.visibility);
        }
    }
}
