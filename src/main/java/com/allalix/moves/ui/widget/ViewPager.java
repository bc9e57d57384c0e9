/*
 * Support-library ViewPager subclass that adds only a log tag and passes both standard
 * constructors straight to the parent.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.allalix.moves.log.LogHelper;

public class ViewPager extends android.support.v4.view.ViewPager {

	private final static String TAG = LogHelper.tagFor(new Class<?>[]{ ViewPager.class });
	
	public ViewPager(Context context) {
		super(context);
	}
	
	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}
