// Stand-in for the scribe OAuth library that the SDK carries under its own package: hands on
// to the served org.scribe:scribe, with the endpoints of one network ("Twitter" over OAuth 1,
// "Facebook" and "Youtube" over OAuth 2) built from its API URL, or its own hosts when that
// is null.
package com.norratia.org.scribe.oauth;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.builder.api.FacebookApi;
import org.scribe.builder.api.TwitterApi;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Verb;
import org.scribe.utils.OAuthEncoder;

import com.norratia.org.scribe.model.OAuthRequest;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;

public class OAuthService {
	
	private final String networkName;
	private final String apiKey;
	private final String apiSecret;
	private final String callback;
	private final Api api;
	private final org.scribe.oauth.OAuthService service;
	
	public OAuthService(String networkName, String apiKey, String apiSecret, String apiUrl, String callback) {
		this.networkName = networkName;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.callback = callback;
		// Any network name other than "Twitter" or "Facebook", null included, gets the Youtube
		// endpoints; a null apiUrl means scribe's stock Twitter or Facebook API, or the Google
		// host for Youtube.
		api = "Twitter".equals(networkName) ? twitter(apiUrl)
				: "Facebook".equals(networkName) ? facebook(apiUrl)
				: youtube(apiUrl != null ? apiUrl : "https://accounts.google.com/");
		ServiceBuilder builder = new ServiceBuilder().provider(api).apiKey(apiKey).apiSecret(apiSecret).callback(callback);
		service = builder.build();
	}
	
	private static Api twitter(final String apiUrl) {
		if (apiUrl == null) return new TwitterApi();
		return new TwitterApi() {
			@Override
			public String getRequestTokenEndpoint() {
				return apiUrl + "oauth/request_token";
			}
			
			@Override
			public String getAccessTokenEndpoint() {
				return apiUrl + "oauth/access_token";
			}
			
			@Override
			public String getAuthorizationUrl(org.scribe.model.Token requestToken) {
				return apiUrl + "oauth/authorize?oauth_token=" + requestToken.getToken();
			}
		};
	}
	
	private static Api facebook(final String apiUrl) {
		if (apiUrl == null) return new FacebookApi();
		return new FacebookApi() {
			@Override
			public String getAccessTokenEndpoint() {
				return apiUrl + "oauth/access_token";
			}
			
			@Override
			public String getAuthorizationUrl(OAuthConfig config) {
				return apiUrl + "dialog/oauth?client_id=" + config.getApiKey()
						+ "&redirect_uri=" + OAuthEncoder.encode(config.getCallback());
			}
		};
	}
	
	private static Api youtube(final String apiUrl) {
		return new DefaultApi20() {
			@Override
			public String getAccessTokenEndpoint() {
				return apiUrl + "o/oauth2/token";
			}
			
			@Override
			public Verb getAccessTokenVerb() {
				return Verb.POST;
			}
			
			@Override
			public AccessTokenExtractor getAccessTokenExtractor() {
				return new JsonTokenExtractor();
			}
			
			@Override
			public String getAuthorizationUrl(OAuthConfig config) {
				return apiUrl + "o/oauth2/auth?response_type=code&access_type=offline&client_id=" + config.getApiKey()
						+ "&redirect_uri=" + OAuthEncoder.encode(config.getCallback())
						+ "&scope=" + OAuthEncoder.encode("https://www.googleapis.com/auth/youtube.upload");
			}
		};
	}
	
	public String getNetworkName() {
		return networkName;
	}
	
	public String getCallback() {
		return callback;
	}
	
	public Token getRequestToken() {
		return wrap(service.getRequestToken());
	}
	
	public Token getAccessToken(Token requestToken, Verifier verifier) {
		return wrap(service.getAccessToken(requestToken, verifier));
	}
	
	/**
	 * OAuth 2's refresh_token grant; the verifier holds the refresh token.
	 */
	public Token refreshAccessToken(Verifier refreshToken) {
		// Only OAuth 2 networks fit here, since Twitter's TwitterApi is not a DefaultApi20.
		DefaultApi20 api20 = (DefaultApi20) api;
		org.scribe.model.OAuthRequest request = new org.scribe.model.OAuthRequest(Verb.POST, api20.getAccessTokenEndpoint());
		request.addBodyParameter("client_id", apiKey);
		request.addBodyParameter("client_secret", apiSecret);
		request.addBodyParameter("refresh_token", refreshToken.getValue());
		request.addBodyParameter("grant_type", "refresh_token");
		return wrap(api20.getAccessTokenExtractor().extract(request.send().getBody()));
	}
	
	public String getAuthorizationUrl(Token requestToken) {
		return service.getAuthorizationUrl(requestToken);
	}
	
	public void signRequest(Token accessToken, OAuthRequest request) {
		service.signRequest(accessToken, request.request);
	}
	
	private static Token wrap(org.scribe.model.Token token) {
		return new Token(token.getToken(), token.getSecret(), token.getRawResponse());
	}
}
