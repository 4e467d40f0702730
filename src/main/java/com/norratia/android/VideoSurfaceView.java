/*
 * A SurfaceView that sizes itself to the video's aspect ratio within the space its parent offers.
 */
package com.norratia.android;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Shows the video at the largest size of its aspect ratio that fits the parent.
 */
public class VideoSurfaceView extends SurfaceView {
	
	private int videoWidth;
	private int videoHeight;
	
	public VideoSurfaceView(Context context, int videoWidth, int videoHeight) {
		super(context);
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}
	
	/**
	 * Width over height, -1.0 for a height of zero or less.
	 */
	public double getAspectRatio() {
		return (videoHeight > 0) ? (double) videoWidth / videoHeight : -1.0;
	}
	
	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		// Measures again with the new ratio.
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		double aspectRatio = getAspectRatio();
		// Fits the ratio inside the parent's size: with a 320x240 video, 1920x1080 gives 1440x1080
		// and 1000x1000 gives 1000x750. With no known ratio, the view takes the whole space.
		if (aspectRatio > 0) {
			if (width > height * aspectRatio)
				width = (int) (height * aspectRatio);
			else
				height = (int) (width / aspectRatio);
		}
		setMeasuredDimension(width, height);
	}
}
