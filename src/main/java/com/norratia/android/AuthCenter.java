/*
 * Runs OAuth sign-in and posting for each network set with setNetwork. authorize either fetches a
 * Twitter request token or opens the sign-in page at once. showSignIn stores the service and
 * request token in fields that AuthActivity reads through signInClient, so each sign-in must be
 * shown before the next one starts. The completion methods take the verifier or code from the
 * callback URL and start the access-token task. Tokens land in SharedPreferences under the keys
 * name+"Token", name+"Secret" and name+"RefreshToken", and share and isAuthorized read them from
 * there.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.scribe.model.Verb;

import com.norratia.org.scribe.model.OAuthRequest;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;
import com.norratia.org.scribe.oauth.OAuthService;

/**
 * Signs the player in to Facebook, Twitter and YouTube, keeps their tokens in the
 * "NorratiaPrefs" preferences, and shares uploaded videos on Facebook and Twitter.
 */
final class AuthCenter {
	
	private final Context context;
	private final Map<String, OAuthService> services = new HashMap<String, OAuthService>();
	private final Map<String, String> apiUrls = new HashMap<String, String>();
	// The sign-in that AuthActivity shows next.
	private OAuthService signInService;
	private Token signInRequestToken;
	
	AuthCenter(Context context) {
		this.context = context;
	}
	
	void setNetwork(String networkName, String apiKey, String apiSecret, String apiUrl) {
		services.put(networkName, new OAuthService(networkName, apiKey, apiSecret, apiUrl,
				Norratia.getServerUrl() + "oauth/callback/" + networkName));
		apiUrls.put(networkName, apiUrl);
	}
	
	private SharedPreferences prefs() {
		// The same preferences file that Uploader uses, so these keys sit beside its own.
		return context.getSharedPreferences(Uploader.RequestVideoId.PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	boolean isAuthorized(String networkName) {
		// Only the token key counts; invalidateService removes it, which makes the next share sign
		// in again.
		return prefs().contains(networkName + "Token");
	}
	
	/**
	 * Twitter fetches a request token first; Facebook and YouTube open their sign-in page at once.
	 */
	void authorize(String networkName) {
		OAuthService service = services.get(networkName);
		// The network must have been set with setNetwork, because showSignIn dereferences the
		// service.
		if ("Twitter".equals(networkName))
			new RequestTokenTask(service).execute();
		else
			showSignIn(service, null);
	}
	
	void requestTokenCompletion(Token requestToken, OAuthService service) {
		showSignIn(service, requestToken);
	}
	
	private void showSignIn(OAuthService service, Token requestToken) {
		signInService = service;
		signInRequestToken = requestToken;
		// FLAG_ACTIVITY_NEW_TASK is needed because the context can be the application context that
		// init received, not an Activity.
		context.startActivity(new Intent(context, AuthActivity.class)
				.putExtra("url", service.getAuthorizationUrl(requestToken))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	WebViewClient signInClient(Activity activity) {
		// A stored request token means the OAuth 1 path, which only Twitter takes; otherwise the
		// OAuth 2 client is used.
		if (signInRequestToken != null)
			return new AuthOneWebViewClient(signInService.getCallback(), signInService, signInRequestToken, activity);
		return new AuthTwoWebViewClient(signInService.getCallback(), signInService, activity);
	}
	
	void auth1Completion(String url, OAuthService service, Token requestToken) {
		String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		new AccessTokenTask(service, new Verifier(verifier), requestToken).execute();
	}
	
	void auth2Completion(String url, OAuthService service) {
		String code = Uri.parse(url).getQueryParameter("code");
		new AccessTokenTask(service, new Verifier(code), null).execute();
	}
	
	/**
	 * Keeps the token, and the refresh token when an OAuth 2 reply carries one.
	 */
	void tokenCompletion(Token accessToken, OAuthService service) {
		String name = service.getNetworkName();
		SharedPreferences.Editor editor = prefs().edit()
				.putString(name + "Token", accessToken.getToken())
				.putString(name + "Secret", accessToken.getSecret());
		try {
			// A reply that isn't JSON, or has no refresh_token, throws here; the token and secret
			// are still saved below.
			editor.putString(name + "RefreshToken", new JSONObject(accessToken.getRawResponse()).getString("refresh_token"));
		} catch (Exception e) {
			Norratia.debugLog(name + " sent no refresh token.");
		}
		editor.commit();
	}
	
	void refreshCompletion(Token accessToken, OAuthService service) {
		tokenCompletion(accessToken, service);
	}
	
	void invalidateService(OAuthService service) {
		String name = service.getNetworkName();
		prefs().edit().remove(name + "Token").remove(name + "Secret").remove(name + "RefreshToken").commit();
	}
	
	/**
	 * The kept YouTube token or null; refresh also asks for a new one with the refresh token.
	 */
	String getYoutubeAuth(boolean refresh) {
		String refreshToken = prefs().getString("YoutubeRefreshToken", null);
		if (refresh && refreshToken != null)
			new RefreshTokenTask(services.get("Youtube"), new Verifier(refreshToken)).execute();
		return prefs().getString("YoutubeToken", null);
	}
	
	/**
	 * Posts the message and the video's URL to the chosen networks, with their kept tokens.
	 */
	void share(Video video, Sharer sharer) {
		if (sharer.shareToFacebook)
			post("Facebook", "https://graph.facebook.com/", "me/feed", video, "message", sharer.message, "link", video.videoUrl);
		if (sharer.shareToTwitter)
			post("Twitter", "https://api.twitter.com/", "1.1/statuses/update.json", video, "status", sharer.message + " " + video.videoUrl);
	}
	
	private void post(String name, String host, String path, Video video, String... params) {
		OAuthService service = services.get(name);
		String apiUrl = apiUrls.get(name);
		OAuthRequest request = new OAuthRequest(Verb.POST, (apiUrl != null ? apiUrl : host) + path);
		// params must be name/value pairs of even length; an odd count would read past the end.
		for (int i = 0; i < params.length; i += 2)
			request.addBodyParameter(params[i], params[i + 1]);
		service.signRequest(new Token(prefs().getString(name + "Token", ""), prefs().getString(name + "Secret", ""), null), request);
		new ShareRequestTask(request, service, video.videoId).execute();
	}
}
