/*
 * Points a WebView at the server's page for one video, passing the page number and the in_sdk
 * value in the query.
 */
package com.norratia.android;

import android.webkit.WebView;

/**
 * Loads the service's page for a video into a web view.
 */
final class WebViewLoader {
	
	static void load(WebView webView, int page, int inSdk, String videoId) {
		webView.loadUrl(Norratia.getServerUrl() + "video/" + videoId + "/?page=" + page + "&in_sdk=" + inSdk);
	}
}
