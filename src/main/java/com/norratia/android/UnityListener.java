/*
 * Forwards recorder events to Unity by reflectively calling a static send method with a target
 * object name, a callback name and a JSON string. Each event handler packs its arguments into a
 * map, turns it into JSON text and passes that to sendUnityMessage. The two fields share one fate:
 * the first reflective failure clears both, after which every later message is silently dropped.
 */
package com.norratia.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Relays Norratia events to Unity by calling the given send method reflectively. Every message goes
 * to the object "NorratiaPrefab", and event data travels as a JSON string.
 */
public class UnityListener implements NorratiaListener {
	
	/**
	 * Used only as an on/off flag together with unitySendMessage; it is never passed to the
	 * reflective call.
	 */
	private Class<?> unityPlayerClass;
	private Method unitySendMessage;
	
	/**
	 * A null for either argument turns every send into a no-op.
	 */
	UnityListener(Class<?> unityPlayerClass, Method sendMessageMethod) {
		this.unityPlayerClass = unityPlayerClass;
		unitySendMessage = sendMessageMethod;
	}
	
	private void sendUnityMessage(String object, String method, String message) {

		// Once a failure has cleared the fields, this check makes later events return without
		// error or log.
		if (unityPlayerClass != null && unitySendMessage != null ) {
			Object[] args = new Object[3]; 
			args[0] = object;
			args[1] = method;
			args[2] = message;
			
			try {
				// The null receiver means the method is called as a static method, and it must
				// accept three Strings in this order; mismatched parameters end in
				// IllegalArgumentException below.
				unitySendMessage.invoke(null, args);
			} catch (IllegalArgumentException e) {
				// Each catch clears both fields, so a single failure disables the bridge for the
				// rest of this object's life.
				Norratia.debugLog("Illegal argument to unity message.");
				e.printStackTrace();
				unityPlayerClass = null;
				unitySendMessage = null;
				return;
			} catch (IllegalAccessException e) {
				Norratia.debugLog("Illegal access by unity message.");
				e.printStackTrace();
				unityPlayerClass = null;
				unitySendMessage = null;
				return;
			} catch (InvocationTargetException e) {
				Norratia.debugLog("Invocation target invalid for unity message.");
				e.printStackTrace();
				unityPlayerClass = null;
				unitySendMessage = null;
				return;
			}
		}
		
	}

	@Override
	public void NorratiaViewDidAppear() {}
	
	@Override
	public void NorratiaViewDidDisappear() {
		// There is no data for this event, so the payload is an empty string rather than JSON.
		sendUnityMessage("NorratiaPrefab", "_NorratiaViewDidDisappear", "");
	}

	@Override
	public void NorratiaVideoWillBeginUploading(String videoId, String videoURL) {
		Map<String,Object> args = new HashMap<String, Object>();
		args.put("videoID", videoId);
		args.put("URL", videoURL);
		// The map comes from a HashMap, so key order in the output is not fixed; for example,
		// {"URL":"u","videoID":"v"} is a valid result.
		JSONObject json = new JSONObject(args);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoWillBeginUploading", json.toString());
	}

	@Override
	public void NorratiaVideoUploadProgressed(String videoId, float progress) {
		Map<String,Object> args = new HashMap<String, Object>();
		args.put("videoID", videoId);
		// The float is written as a JSON number, so 50% progress given as 0.5 arrives as 0.5.
		args.put("progress", progress);
		JSONObject json = new JSONObject(args);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoUploadProgressed", json.toString());
	}

	@Override
	public void NorratiaVideoFinishedUploading(String videoId, boolean success) {
		Map<String,Object> args = new HashMap<String, Object>();
		args.put("videoID", videoId);
		// The boolean becomes the JSON literal true or false.
		args.put("success", success);
		JSONObject json = new JSONObject(args);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoFinishedUploading", json.toString());
	}

	@Override
	public void NorratiaVideoSharedTo(String videoId, String networkName, boolean success) {
		Map<String,Object> args = new HashMap<String, Object>();
		args.put("videoID", videoId);
		args.put("networkName", networkName);
		args.put("success", success);
		JSONObject json = new JSONObject(args);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedTo", json.toString());
	}

	@Override
	public void NorratiaVideoSharedToFacebook(String videoId, boolean success) {
		Map<String,Object> args = new HashMap<String, Object>();
		args.put("videoID", videoId);
		args.put("success", success);
		JSONObject json = new JSONObject(args);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToFacebook", json.toString());
	}

	@Override
	public void NorratiaVideoSharedToTwitter(String videoId, boolean success) {
		Map<String,Object> args = new HashMap<String, Object>();
		args.put("videoID", videoId);
		args.put("success", success);
		JSONObject json = new JSONObject(args);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToTwitter", json.toString());
	}

	@Override
	public void NorratiaVideoSharedToYoutube(String videoId, boolean success) {
		Map<String,Object> args = new HashMap<String, Object>();
		args.put("videoID", videoId);
		args.put("success", success);
		JSONObject json = new JSONObject(args);
		sendUnityMessage("NorratiaPrefab", "_NorratiaVideoSharedToYoutube", json.toString());
	}
	
}
