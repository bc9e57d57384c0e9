/*
 * Custom row view for one storyline segment: it inflates its layout, caches its child views and
 * layout params, and offers one setter per segment kind (move, place, off, cleared) plus setters
 * for async results such as the title, map tile and category icon. Each content setter rewrites
 * the texts, icon image and background, the detail container's left margin and the row height.
 * Because rows are reused, anything a setter does not touch keeps its previous value.
 */
package com.allalix.moves.ui.storyline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalix.moves.R;

/**
 * A custom view for displaying a segment row entry.
 */
public class StorylineItemView extends RelativeLayout {

	/**
	 * Kept for the setTextAppearance calls.
	 */
	private Context context;

	private LinearLayout detailContainer;
	private ImageView iconView;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView titleView;
	private TextView activitiesView;

	/**
	 * Reused for every height change; its width is match-parent.
	 */
	private AbsListView.LayoutParams itemParams;
	/**
	 * Places the detail block to the right of the icon, centred vertically; only its left margin
	 * changes later.
	 */
	private RelativeLayout.LayoutParams detailParams;

	private int selectableBackgroundRes;
	private int detailMarginLeft;
	private int miniPlaceHeight;


	public StorylineItemView(Context context) {
		super(context);
		init(context);
	}

	public StorylineItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StorylineItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context c) {
		// Inflation must come first so the findViewById lookups below find the children.
		inflate(c, R.layout.m_view_storyline_item, this);

		context = c;
		Resources res = c.getResources();

		TypedValue outResolvedResourceId = new TypedValue();
		// Resolves the theme's selectable item background to a drawable id, reused on each bind.
		context.getTheme().resolveAttribute(R.attr.selectableItemBackground,
				outResolvedResourceId, true);
		selectableBackgroundRes = outResolvedResourceId.resourceId;

		// Cleared rows take the mini-place drawable's own height.
		miniPlaceHeight = res.getDrawable(R.drawable.m_miniplace)
		                     .getIntrinsicHeight();

		detailMarginLeft =
				res.getDimensionPixelSize(R.dimen.m_segments_detail_margin_left);

		itemParams = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		detailParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		detailParams.addRule(RelativeLayout.CENTER_VERTICAL);
		detailParams.addRule(RelativeLayout.RIGHT_OF, R.id.m_icon);

		detailContainer = (LinearLayout) findViewById(R.id.m_segment_detail);
		iconView = (ImageView) findViewById(R.id.m_icon);
		startTimeView = (TextView) findViewById(R.id.m_starttime);
		endTimeView = (TextView) findViewById(R.id.m_endtime);
		titleView = (TextView) findViewById(R.id.m_title);
		activitiesView = (TextView) findViewById(R.id.m_activities);
	}

	/**
	 * Called by PlaceNameCallback after a lookup finishes.
	 */
	public void setTitleText(CharSequence text) {
		titleView.setText(text);
	}

	/**
	 * The image is made transparent so the tile, set as the background, is visible.
	 */
	public void setMapBoxImage(Drawable drawable) {
		iconView.setImageResource(android.R.color.transparent);
		iconView.setBackgroundDrawable(drawable);
	}

	/**
	 * Null, as from a failed fetch, shows the generic marker.
	 */
	public void setCategoryImage(@Nullable Bitmap icon) {
		if (icon == null)
			iconView.setImageResource(R.drawable.m_ic_marker_generic);
		else
			iconView.setImageBitmap(icon);
	}

	public void setMoveContent(CharSequence title,
			int vbar, String startTime, String endTime,
			int height) {
		titleView.setText(title);
		titleView.setTextAppearance(context, R.style.TextAppearance_Moves_Activity);
		iconView.setBackgroundResource(vbar);
		iconView.setImageResource(android.R.color.transparent);
		startTimeView.setText(startTime);
		endTimeView.setText(endTime);
		activitiesView.setVisibility(View.GONE);

		// Move rows have no left detail margin, while place rows use detailMarginLeft.
		setDetailMarginLeft(0);
		setBackgroundResource(selectableBackgroundRes);
		setHeight(height);
	}

	/**
	 * Collapses the row; the activities line and detail margin stay as the previous bind left
	 * them.
	 */
	public void clear() {
		titleView.setText(null);
		iconView.setImageResource(android.R.color.transparent);
		iconView.setBackgroundResource(R.drawable.m_miniplace);
		startTimeView.setText(null);
		endTimeView.setText(null);
		setBackgroundResource(selectableBackgroundRes);
		setHeight(miniPlaceHeight);
	}

	public void setPlaceContent(String title, int titleAppearance,
			int icon, int vbar, String startTime, String endTime,
			@Nullable CharSequence activities, int height) {
		titleView.setText(title);
		titleView.setTextAppearance(context, titleAppearance);
		// A value of -1 for vbar or icon keeps what an image load already put there.
		if (vbar != -1)
			iconView.setBackgroundResource(vbar);
		if (icon != -1)
			iconView.setImageResource(icon);
		startTimeView.setText(startTime);
		endTimeView.setText(endTime);
		if (activities != null) {
			activitiesView.setTextAppearance(context,
					R.style.TextAppearance_Moves_Activity_Inside);
			activitiesView.setText(activities);
			activitiesView.setVisibility(View.VISIBLE);
		} else {
			activitiesView.setVisibility(View.GONE);
		}

		setHeight(height);
		setDetailMarginLeft(detailMarginLeft);
		setBackgroundResource(selectableBackgroundRes);
	}

	public void setOffContent(
			CharSequence title, String startTime, String endTime, int height) {
		// Off rows use a separate background drawable instead of the selectable one.
		titleView.setTextAppearance(context, R.style.TextAppearance_Moves_Off);
		titleView.setText(title);
		iconView.setBackgroundResource(R.drawable.m_segment_none);
		iconView.setImageResource(android.R.color.transparent);
		startTimeView.setText(startTime);
		endTimeView.setText(endTime);
		activitiesView.setVisibility(View.GONE);

		setDetailMarginLeft(0);
		setHeight(height);
		setBackgroundResource(R.drawable.m_segment_offtime_bg);
	}

	/**
	 * Changes the shared itemParams and applies them again so the new height takes effect.
	 */
	private void setHeight(int height) {
		itemParams.height = height;
		setLayoutParams(itemParams);
		requestLayout();
	}

	/**
	 * Same pattern, applied to the detail container's left margin.
	 */
	private void setDetailMarginLeft(int margin) {
		detailParams.leftMargin = margin;
		detailContainer.setLayoutParams(detailParams);
		detailContainer.requestLayout();
	}
}
