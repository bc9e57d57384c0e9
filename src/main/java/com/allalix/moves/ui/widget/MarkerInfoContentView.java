/*
 * Compound view that inflates its own layout, keeps its title, subtitle and icon views, and
 * forwards the setters to them. newEditView builds a ready-made variant with the edit icon.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

/**
 * Info window content contained in the corresponding layout
 * {@code R.layout.m_view_marker_info_content}
 */
public class MarkerInfoContentView extends LinearLayout {
    
    private TextView mTitle;
    private TextView mSubtitle;
    private ImageView mIcon;
    
    public MarkerInfoContentView(Context context) {
        // Passes null attributes so both constructors inflate through init.
        this(context, null);
    }
    
    public MarkerInfoContentView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        // attachToRoot true adds the inflated children to this LinearLayout, so the findViewById
        // calls below search them; the layout must hold views with these ids.
        LayoutInflater.from(context).inflate(R.layout.m_view_marker_info_content, this, true);
        mTitle = (TextView) findViewById(R.id.m_title);
        mSubtitle = (TextView) findViewById(R.id.m_subtitle);
        mIcon = (ImageView) findViewById(R.id.m_icon);
    }
    
    public void setTitle(CharSequence title){
        mTitle.setText(title);
    }
    
    public void setSubTitle(CharSequence subTitle){
        mSubtitle.setText(subTitle);
    }
    
    public void setIcon(Drawable draw) {
        mIcon.setImageDrawable(draw);
    }
    
    public void setIcon(int resourceId) {
        mIcon.setImageResource(resourceId);
    }
    
    public static MarkerInfoContentView newEditView(Context context, String title, String subtitle) {
        MarkerInfoContentView content = new MarkerInfoContentView(context);
        content.mIcon.setImageResource(R.drawable.m_content_edit);
        content.mTitle.setText(title);
        // A null subtitle hides its view with GONE, so it takes no space instead of leaving an
        // empty line.
        if (subtitle != null) {
            content.mSubtitle.setText(subtitle);
        } else {
            content.mSubtitle.setVisibility(View.GONE);
        }
        return content;
    }
    
}
