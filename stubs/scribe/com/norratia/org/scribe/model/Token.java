// Stand-in for the scribe OAuth library that the SDK carries under its own package: hands on
// to the served org.scribe:scribe.
package com.norratia.org.scribe.model;

public class Token extends org.scribe.model.Token {
	
	public Token(String token, String secret, String rawResponse) {
		super(token, secret, rawResponse);
	}
}
