/*
 * Sends a prepared share request off the UI thread and reports the outcome for the video: on
 * failure an analytics event is tracked, the service is invalidated with the auth center and
 * Norratia is told the share failed; on success Norratia is only told it succeeded.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.OAuthRequest;
import com.norratia.org.scribe.model.Response;
import com.norratia.org.scribe.oauth.OAuthService;

import org.json.JSONObject;

final class ShareRequestTask extends AsyncTask<Void, Void, Void> {
	
	private OAuthRequest request;
	private OAuthService service;
	private Response response;
	private String videoId;
	
	ShareRequestTask(OAuthRequest request, OAuthService service, String videoId) {
		this.request = request;
		this.service = service;
		this.videoId = videoId;
	}
	
	@Override
    protected Void doInBackground(Void... args) {
    	try {
			response = request.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A thrown send leaves the response null, which is handled the same as an unsuccessful
		// response.
		if (response == null || !response.isSuccessful()) {
			JSONObject extras = new JSONObject();
			try {
				extras.put("Shared On", service.getNetworkName());
				extras.put("Video Id", videoId);
				extras.put("Reason", "Server Error");
			} catch (Exception e) {
			}
			// Tracked even if a put failed, with whatever extras were set before it.
			Norratia.track("ShareFailed", extras, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
			Norratia.getAuthCenter().invalidateService(service);
			Norratia.notifyVideoSharedTo(videoId, service.getNetworkName(), false);
		} else {
			Norratia.notifyVideoSharedTo(videoId, service.getNetworkName(), true);
		}
		return null;
    }
	
}
