// Stand-in for the scribe OAuth library that the SDK carries under its own package: hands on
// to the served org.scribe:scribe.
package com.norratia.org.scribe.model;

public class Response {
	
	private final org.scribe.model.Response response;
	
	Response(org.scribe.model.Response response) {
		this.response = response;
	}
	
	public boolean isSuccessful() {
		return response.isSuccessful();
	}
}
