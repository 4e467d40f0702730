/*
 * Requests focus when the view lacks it and the touch comes down. The event then still goes to
 * WebView's own handling, so the same touch reaches the page.
 */
package com.norratia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes focus when touched, so the first click on a page element counts.
 */
public class ClickCorrectWebView extends WebView {
	
	public ClickCorrectWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && !hasFocus())
			requestFocus();
		return super.onTouchEvent(event);
	}
}
