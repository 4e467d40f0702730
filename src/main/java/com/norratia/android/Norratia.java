/*
 * Holds the SDK's static state and its public calls. init must run first: it sets the context that
 * getResourceId needs and creates the AuthCenter that setNetwork uses. startRecording builds a
 * NorratiaMuxer and a Video that share the muxer's writer. The write calls then go to the muxer
 * until stopRecording drops it, while getVideo keeps returning the last Video. The notify methods
 * fan each event out to every registered listener in the order they were added.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The game's entry point: set up, record, show the Norratia view, and hear what happened.
 */
public final class Norratia {
	
	private static Context context;
	private static String developerKey;
	private static String developerSecret;
	private static AuthCenter authCenter;
	/**
	 * Copy-on-write: iteration works on a snapshot, so addListener during a notify from another
	 * thread doesn't throw.
	 */
	private static final List<NorratiaListener> listeners = new CopyOnWriteArrayList<NorratiaListener>();
	
	private static String defaultYoutubeDescription;
	private static String defaultFacebookDescription;
	private static String defaultTwitterDescription;
	private static String defaultYoutubeKeywords;
	
	/**
	 * Must end with a slash, since paths such as oauth/callback/ are appended directly.
	 */
	private static String serverUrl = "https://www.service.example/";
	private static String storageUrl;
	
	private static NorratiaMuxer recorder;
	private static Video video;
	
	private Norratia() {}
	
	/**
	 * Registers a UnityListener when the game runs inside Unity.
	 */
	public static void init(Context appContext, String key, String secret) {
		context = appContext;
		developerKey = key;
		developerSecret = secret;
		authCenter = new AuthCenter(appContext);
		try {
			// Looked up by reflection, so the SDK builds without Unity; outside Unity this throws
			// ClassNotFoundException and the catch logs it.
			Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			Method sendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
			addListener(new UnityListener(unityPlayer, sendMessage));
		} catch (Exception e) {
			debugLog("No Unity player found, events go to the added listeners only.");
		}
	}
	
	public static void addListener(NorratiaListener listener) {
		listeners.add(listener);
	}
	
	public static String version() {
		return "1.0";
	}
	
	public static void debugLog(String message) {
		Log.d("Norratia", message);
	}
	
	/**
	 * Stands in for the analytics service: one log line per event.
	 */
	public static void track(String event, JSONObject properties, NorratiaAnalytics.KC_ANALYTICS_TYPE type) {
		debugLog(type + " " + event + " " + properties);
	}
	
	static Context getContext() {
		return context;
	}
	
	static String getDeveloperKey() {
		return developerKey;
	}
	
	static String getDeveloperSecret() {
		return developerSecret;
	}
	
	static AuthCenter getAuthCenter() {
		return authCenter;
	}
	
	static int getResourceId(String type, String name) {
		// Resources are found by name in the host app's package; a missing name gives 0.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
	
	public static void setServerUrl(String url) {
		serverUrl = url;
	}
	
	static String getServerUrl() {
		return serverUrl;
	}
	
	/**
	 * With no storage URL set, each bucket is its own S3 host.
	 */
	public static void setStorageUrl(String url) {
		storageUrl = url;
	}
	
	static String getStorageUrl(String bucket) {
		// With no storage URL, bucket "videos" becomes a subdomain of the S3 host. With one, the
		// result is that URL plus videos/, so a set URL must end in a slash.
		return storageUrl == null ? "https://" + bucket + ".s3.amazonaws.com/" : storageUrl + bucket + "/";
	}
	
	/**
	 * networkName is "Facebook", "Twitter" or "Youtube"; a null apiUrl means the network's own
	 * API host. Call after init.
	 */
	public static void setNetwork(String networkName, String apiKey, String apiSecret, String apiUrl) {
		authCenter.setNetwork(networkName, apiKey, apiSecret, apiUrl);
	}
	
	public static void setStorageDirectory(String directory) {
		Video.setStorageDirectory(directory);
	}
	
	public static void setDefaultYoutubeDescription(String description) {
		defaultYoutubeDescription = description;
	}
	
	public static void setDefaultFacebookDescription(String description) {
		defaultFacebookDescription = description;
	}
	
	public static void setDefaultTwitterDescription(String description) {
		defaultTwitterDescription = description;
	}
	
	public static void setDefaultYoutubeKeywords(String keywords) {
		defaultYoutubeKeywords = keywords;
	}
	
	static String getDefaultYoutubeDescription() {
		return defaultYoutubeDescription;
	}
	
	static String getDefaultFacebookDescription() {
		return defaultFacebookDescription;
	}
	
	static String getDefaultTwitterDescription() {
		return defaultTwitterDescription;
	}
	
	static String getDefaultYoutubeKeywords() {
		return defaultYoutubeKeywords;
	}
	
	/**
	 * Starts a new Video. audioChannelCount 0 records no sound.
	 */
	public static void startRecording(int width, int height, int audioChannelCount) {
		try {
			// If the muxer can't be built, video is not replaced, and the null recorder makes the
			// write and stop calls do nothing.
			recorder = new NorratiaMuxer(width, height, audioChannelCount);
			video = new Video(recorder.writer);
		} catch (IOException e) {
			e.printStackTrace();
			recorder = null;
		}
	}
	
	/**
	 * One raw YUV420 frame from the game's renderer.
	 */
	public static void writeVideoFrame(byte[] yuv420) {
		// The muxer asks for planar YUV420, width × height × 3 / 2 bytes: 13824 for 128 × 72.
		if (recorder != null) recorder.writeVideoFrame(yuv420);
	}
	
	/**
	 * 16-bit PCM from the game's mixer, channels interleaved.
	 */
	public static void writeAudioSamples(byte[] pcm16) {
		// Stereo takes 4 bytes per sample frame, low byte first.
		if (recorder != null) recorder.writeAudioSamples(pcm16);
	}
	
	public static void stopRecording() {
		if (recorder != null) recorder.stop();
		// Cleared even after a stop, so a second stopRecording, or writes after it, never reach
		// the released encoders.
		recorder = null;
	}
	
	public static Video getVideo() {
		return video;
	}
	
	public static void showView(Activity activity) {
		activity.startActivity(new Intent(activity, NorratiaActivity.class));
	}
	
	static void notifyViewDidAppear() {
		for (NorratiaListener listener : listeners) listener.NorratiaViewDidAppear();
	}
	
	static void notifyViewDidDisappear() {
		for (NorratiaListener listener : listeners) listener.NorratiaViewDidDisappear();
	}
	
	static void notifyVideoWillBeginUploading(String videoId, String videoUrl) {
		for (NorratiaListener listener : listeners) listener.NorratiaVideoWillBeginUploading(videoId, videoUrl);
	}
	
	static void notifyVideoUploadProgressed(String videoId, float progress) {
		for (NorratiaListener listener : listeners) listener.NorratiaVideoUploadProgressed(videoId, progress);
	}
	
	static void notifyVideoFinishedUploading(String videoId, boolean success) {
		for (NorratiaListener listener : listeners) listener.NorratiaVideoFinishedUploading(videoId, success);
	}
	
	static void notifyVideoSharedTo(String videoId, String networkName, boolean success) {
		for (NorratiaListener listener : listeners) {
			// Every listener gets the general call, then the one for the network; any other name
			// gets only the general call.
			listener.NorratiaVideoSharedTo(videoId, networkName, success);
			if ("Facebook".equals(networkName)) listener.NorratiaVideoSharedToFacebook(videoId, success);
			if ("Twitter".equals(networkName)) listener.NorratiaVideoSharedToTwitter(videoId, success);
			if ("Youtube".equals(networkName)) listener.NorratiaVideoSharedToYoutube(videoId, success);
		}
	}
}
