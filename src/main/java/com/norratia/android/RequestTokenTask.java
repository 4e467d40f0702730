/*
 * Fetches a request token on a background thread and reports it with the service to the auth
 * center from onPostExecute, which AsyncTask runs on the UI thread.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

final class RequestTokenTask extends AsyncTask<Void, Void, Void> {
	
	private OAuthService service;
	private Token requestToken;
	
	RequestTokenTask(OAuthService service) {
		this.service = service;
	}
	
	@Override
    protected Void doInBackground(Void... args) {
    	try {
			requestToken = service.getRequestToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	
	@Override
    protected void onPostExecute(Void arg0) {
		// Null after a failed fetch, so nothing is reported.
		if (requestToken != null) {
			Norratia.getAuthCenter().requestTokenCompletion(requestToken, service);
		}
	}
	
}
