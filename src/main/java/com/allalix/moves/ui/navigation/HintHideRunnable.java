/*
 * Fades the hint to zero alpha over 500 ms and hides it when done; scheduleHintHide posts it after
 * a delay.
 */
package com.allalix.moves.ui.navigation;

class HintHideRunnable implements Runnable {
	final NavigationView view;

	HintHideRunnable(NavigationView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.hintView.animate().setDuration(500).alpha(0).setListener(
				new HintHideListener(this));
	}
}
