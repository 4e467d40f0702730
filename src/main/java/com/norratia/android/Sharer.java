/*
 * Holds the Share tab's choices for one upload: NorratiaActivity builds it, AuthCenter.share posts
 * the message to the Facebook and Twitter flags, and the email text uses the message too.
 */
package com.norratia.android;

/**
 * What to say about a video and where to share it.
 */
public class Sharer {
	
	public final String message;
	public final boolean shareToFacebook;
	public final boolean shareToTwitter;
	public final boolean shareToYoutube;
	public final boolean shareToEmail;
	
	public Sharer(String message, boolean shareToFacebook, boolean shareToTwitter,
			boolean shareToYoutube, boolean shareToEmail) {
		this.message = message;
		this.shareToFacebook = shareToFacebook;
		this.shareToTwitter = shareToTwitter;
		this.shareToYoutube = shareToYoutube;
		this.shareToEmail = shareToEmail;
	}
}
