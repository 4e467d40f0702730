/*
 * Intercepts navigation in a login web view: a URL starting with the callback URL goes with the
 * service to the auth center, and the hosting activity closes.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.org.scribe.oauth.OAuthService;

class AuthTwoWebViewClient extends WebViewClient {
	
	private String callbackUrl;
	private OAuthService service;
	private Activity activity;
	
	AuthTwoWebViewClient(String callbackUrl, OAuthService service, Activity activity) {
		this.callbackUrl = callbackUrl;
		this.service = service;
		this.activity = activity;
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Prefix match, so callback URLs carrying query parameters still match.
        if (url != null && url.startsWith(callbackUrl)) {
        	Norratia.getAuthCenter().auth2Completion(url, service);
        	activity.finish();
        	return true;
        }
        return false;
    }
}
