/*
 * Callbacks one Video makes as its upload parameters arrive, as its upload completes or fails, and
 * as its muxing ends or fails.
 */
package com.norratia.android;

/**
 * Listens to the muxing and upload status of one Video (Video.setListener).
 */
public interface VideoStatusListener {
	void onUploadParamsReceived(Video video);
	void onUploadCompleted(Video video);
	void onUploadFailed(Video video);
	void onMuxingFinished(Video video);
	void onMuxingFailed(Video video);
}
