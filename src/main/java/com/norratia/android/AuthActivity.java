/*
 * Loads the URL from the "url" extra in a JavaScript-enabled web view and hands it AuthCenter's
 * client for the sign-in that showSignIn stored last.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a network's sign-in page; the auth web view client finishes it at the callback.
 */
public class AuthActivity extends Activity {
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(Norratia.getAuthCenter().signInClient(this));
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
