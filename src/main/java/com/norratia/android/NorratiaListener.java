/*
 * Norratia calls these on each added listener in the order of adding. A share result arrives
 * twice: once through NorratiaVideoSharedTo, and once through the per-network method when the name
 * is Facebook, Twitter or Youtube.
 */
package com.norratia.android;

/**
 * Receives Norratia's events. Register one with Norratia.addListener.
 */
public interface NorratiaListener {
	void NorratiaViewDidAppear();
	void NorratiaViewDidDisappear();
	void NorratiaVideoWillBeginUploading(String videoId, String videoURL);
	void NorratiaVideoUploadProgressed(String videoId, float progress);
	void NorratiaVideoFinishedUploading(String videoId, boolean success);
	void NorratiaVideoSharedTo(String videoId, String networkName, boolean success);
	void NorratiaVideoSharedToFacebook(String videoId, boolean success);
	void NorratiaVideoSharedToTwitter(String videoId, boolean success);
	void NorratiaVideoSharedToYoutube(String videoId, boolean success);
}
