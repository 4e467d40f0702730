/*
 * Adds a centred ProgressBar to a FrameLayout and takes it off again, finding it by its tag.
 */
package com.norratia.android;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Puts a spinner in the middle of a layout while something loads; a layout holds one at most.
 */
final class WaitingProgressBarInserter {
	
	private static final String TAG = "norratiaWaitingProgressBar";
	
	static void insertInto(FrameLayout layout) {
		// The tag check means that repeated inserts leave a single spinner.
		if (layout.findViewWithTag(TAG) != null)
			return;
		ProgressBar bar = new ProgressBar(layout.getContext());
		bar.setTag(TAG);
		layout.addView(bar, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
	
	static void removeFrom(FrameLayout layout) {
		View bar = layout.findViewWithTag(TAG);
		// Removing when no spinner is present does nothing.
		if (bar != null)
			layout.removeView(bar);
	}
}
