/*
 * Exchanges a request token and verifier for an access token off the UI thread, then passes it
 * with its service to the auth center.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;
import com.norratia.org.scribe.oauth.OAuthService;

final class AccessTokenTask extends AsyncTask<Void, Void, Void> {
	
	private OAuthService service;
	private Verifier verifier;
	private Token requestToken, accessToken;
	
	AccessTokenTask(OAuthService service, Verifier verifier, Token requestToken) {
		this.service = service;
		this.verifier = verifier;
		this.requestToken = requestToken;
	}
	
	@Override
    protected Void doInBackground(Void... args) {
    	try {
			accessToken = service.getAccessToken(requestToken, verifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null when the exchange throws, so a failure reports nothing; the completion call
		// runs on the background thread.
		if (accessToken != null) {
			Norratia.getAuthCenter().tokenCompletion(accessToken, service);
		}
		return null;
    }
	
}
