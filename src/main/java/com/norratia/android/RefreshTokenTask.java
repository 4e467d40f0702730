/*
 * Asks the service for a fresh access token with the stored verifier off the UI thread and, if one
 * comes back, reports it with the service to the auth center.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;
import com.norratia.org.scribe.oauth.OAuthService;

final class RefreshTokenTask extends AsyncTask<Void, Void, Void> {
	
	private OAuthService service;
	private Verifier verifier;
	private Token accessToken;
	
	RefreshTokenTask(OAuthService service, Verifier verifier) {
		this.service = service;
		this.verifier = verifier;
	}
	
	@Override
    protected Void doInBackground(Void... args) {
    	try {
			accessToken = service.refreshAccessToken(verifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A thrown exception leaves the token null, so nothing is reported.
		if (accessToken != null) {
			Norratia.getAuthCenter().refreshCompletion(accessToken, service);
		}
		return null;
    }
	
}
