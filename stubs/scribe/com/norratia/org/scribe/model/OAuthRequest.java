// Stand-in for the scribe OAuth library that the SDK carries under its own package: hands on
// to the served org.scribe:scribe.
package com.norratia.org.scribe.model;

import org.scribe.model.Verb;

public class OAuthRequest {
	
	/**
	 * The wrapped scribe request is exposed so OAuthService.signRequest can sign it; scribe's own
	 * OAuthRequest is itself the request and has no such field.
	 */
	public final org.scribe.model.OAuthRequest request;
	
	public OAuthRequest(Verb verb, String url) {
		request = new org.scribe.model.OAuthRequest(verb, url);
	}
	
	public void addBodyParameter(String key, String value) {
		request.addBodyParameter(key, value);
	}
	
	public Response send() {
		return new Response(request.send());
	}
}
