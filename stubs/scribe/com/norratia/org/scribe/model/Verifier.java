// Stand-in for the scribe OAuth library that the SDK carries under its own package: hands on
// to the served org.scribe:scribe.
package com.norratia.org.scribe.model;

public class Verifier extends org.scribe.model.Verifier {
	
	public Verifier(String value) {
		super(value);
	}
}
