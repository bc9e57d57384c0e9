/*
 * Forwards any click on the view it is attached to to the tutorial activity's handleStateAction.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

class MiniTutorialNextClickListener implements View.OnClickListener {

	final MiniTutorialActivity activity;
	
	MiniTutorialNextClickListener(MiniTutorialActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
	
		activity.handleStateAction();
	}
}
