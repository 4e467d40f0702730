/*
 * Intercepts navigation in a login web view: a URL starting with the callback URL goes with the
 * service and request token to the auth center, and the hosting activity closes.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

class AuthOneWebViewClient extends WebViewClient {
	
	private String callbackUrl;
	private OAuthService service;
	private Token requestToken;
	private Activity activity;
	
	AuthOneWebViewClient(String callbackUrl, OAuthService service, Token requestToken, Activity activity) {
		this.callbackUrl = callbackUrl;
		this.service = service;
		this.requestToken = requestToken;
		this.activity = activity;
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith(callbackUrl)) {
        	Norratia.getAuthCenter().auth1Completion(url, service, requestToken);
        	activity.finish();
        	// Returning true stops the web view from loading the callback page; any other URL, or
        	// a null one, loads normally.
        	return true;
        }
        return false;
    }
}
