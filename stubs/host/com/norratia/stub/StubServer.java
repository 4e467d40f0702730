// Stand-in for the SDK's service, for S3 and for the Twitter, Facebook and YouTube APIs, on the
// test and example class path only: one plain HTTP server on 127.0.0.1 at a free port. Point
// the SDK at it with Norratia.setServerUrl(url()), setStorageUrl(url() + "s3/") and
// setNetwork(name, key, secret, url() + "twitter/" | "facebook/" | "youtube/"). It keeps what it
// received, so a run can read it back.
package com.norratia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class StubServer {
	
	private final HttpServer server;
	private final String developerKey;
	private final String developerSecret;
	private final SecureRandom random = new SecureRandom();
	// access key -> {secret key, session token}
	private final Map<String, String[]> stsKeys = new ConcurrentHashMap<String, String[]>();
	// "bucket/key" -> stored bytes
	private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
	// upload id -> "bucket/key", and its parts by number
	private final Map<String, String> uploadKeys = new ConcurrentHashMap<String, String>();
	private final Map<String, Map<Integer, byte[]>> uploadParts = new ConcurrentHashMap<String, Map<Integer, byte[]>>();
	// OAuth: request token -> callback, verifier or code -> what it was issued for,
	// access or refresh token -> network
	private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> grants = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<String, List<Map<String, String>>>();
	private volatile String failingRequest;
	
	public StubServer(String developerKey, String developerSecret) throws IOException {
		this.developerKey = developerKey;
		this.developerSecret = developerSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}
	
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	public void stop() {
		server.stop(0);
	}
	
	public byte[] object(String bucket, String key) {
		return objects.get(bucket + "/" + key);
	}
	
	/**
	 * The parameters of each request received at the path (a JSON body under "json").
	 */
	public List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = received.get(path);
		return list != null ? list : Collections.<Map<String, String>>emptyList();
	}
	
	/**
	 * The next upload of this part number is answered with an error.
	 */
	public void failPartOnce(int partNumber) {
		failOnce("PUT /s3/[^?]*\\?partNumber=" + partNumber + "&.*");
	}
	
	/**
	 * The next request that matches, as "METHOD path?query", is answered with an error.
	 */
	public void failOnce(String requestPattern) {
		failingRequest = requestPattern;
	}
	
	private static final class Reply {
		final int status;
		final String body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		
		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
		
		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = readAll(exchange);
		Reply reply;
		try {
			String failing = failingRequest;
			if (failing != null && (exchange.getRequestMethod() + " " + path + "?" + query).matches(failing)) {
				failingRequest = null;
				reply = new Reply(500, "failed once");
			} else if (path.startsWith("/s3/")) {
				reply = storage(exchange, path.substring(4), query, body);
			} else {
				Map<String, String> params = form(query);
				String text = new String(body, StandardCharsets.UTF_8);
				if (text.startsWith("{")) params.put("json", text);
				else params.putAll(form(text));
				received.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<Map<String, String>>())).add(params);
				reply = route(exchange, path, params);
			}
		} catch (Exception e) {
			reply = new Reply(400, String.valueOf(e));
		}
		byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
		for (Map.Entry<String, String> header : reply.headers.entrySet())
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}
	
	private static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
	
	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new TreeMap<String, String>();
		if (encoded == null || encoded.isEmpty()) return params;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			params.put(decode(name), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return params;
	}
	
	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}
	
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
	
	private String newId(String prefix) {
		return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}
	
	private Reply route(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
		switch (path) {
		case "/api/video/upload/params/": return uploadParams(new JSONObject(params.get("json")));
		case "/api/auth/sts/": return stsKeys();
		case "/api/video/upload/completed/": return uploadCompleted(new JSONObject(params.get("json")));
		case "/twitter/oauth/request_token": return twitterRequestToken(oauthHeader(exchange));
		case "/twitter/oauth/authorize": return twitterAuthorize(params);
		case "/twitter/oauth/access_token": return twitterAccessToken(oauthHeader(exchange));
		case "/twitter/1.1/statuses/update.json":
			return signedPost("Twitter", oauthHeader(exchange).get("oauth_token"), params.get("status"));
		case "/facebook/dialog/oauth": return authorizeCode("Facebook", params);
		case "/facebook/oauth/access_token": return codeToken("Facebook", params, false);
		case "/facebook/me/feed": return signedPost("Facebook", params.get("access_token"), params.get("message"));
		case "/youtube/o/oauth2/auth": return authorizeCode("Youtube", params);
		case "/youtube/o/oauth2/token": return codeToken("Youtube", params, true);
		default: return new Reply(404, "no such path");
		}
	}
	
	private boolean developerOk(JSONObject request) {
		return developerKey.equals(request.optString("developer_key")) && developerSecret.equals(request.optString("developer_secret"));
	}
	
	private Reply uploadParams(JSONObject request) throws Exception {
		if (!developerOk(request)) return new Reply(403, "{\"error\":\"bad developer credentials\"}");
		String videoId = newId("v");
		JSONObject reply = new JSONObject();
		reply.put("added_at", String.valueOf(System.currentTimeMillis() / 1000));
		reply.put("app_id", "app-" + developerKey);
		reply.put("app_name", developerKey);
		reply.put("video_id", videoId);
		reply.put("video_bucket_name", "videos");
		reply.put("thumbnail_bucket_name", "thumbnails");
		reply.put("thumbnail_url", url() + "s3/thumbnails/" + videoId + "-thumbnail");
		reply.put("video_url", url() + "video/" + videoId + "/");
		reply.put("title", request.getJSONObject("video_params").optString("title"));
		return new Reply(200, reply.toString());
	}
	
	private Reply stsKeys() throws Exception {
		String accessKey = newId("AK");
		String[] keys = {newId("sk"), newId("st")};
		stsKeys.put(accessKey, keys);
		JSONObject reply = new JSONObject();
		reply.put("access_key", accessKey);
		reply.put("secret_key", keys[0]);
		reply.put("session_token", keys[1]);
		return new Reply(200, reply.toString());
	}
	
	private Reply uploadCompleted(JSONObject request) {
		if (!developerOk(request)) return new Reply(403, "{\"error\":\"bad developer credentials\"}");
		if (!objects.containsKey(request.optString("video_bucket_name") + "/" + request.optString("video_id")))
			return new Reply(404, "{\"error\":\"video not stored\"}");
		return new Reply(200, "{\"status\":\"ok\"}");
	}
	
	/**
	 * S3's REST calls, path style: bucket/key. Every one must carry a signature made with a
	 * secret key that sts issued.
	 */
	private Reply storage(HttpExchange exchange, String object, String query, byte[] body) throws Exception {
		String method = exchange.getRequestMethod();
		Matcher auth = Pattern.compile("AWS (.+):(.+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		String[] keys = auth.matches() ? stsKeys.get(auth.group(1)) : null;
		String token = exchange.getRequestHeaders().getFirst("x-amz-security-token");
		// Errors here are an Error element holding just the code. S3's error body instead nests
		// the code in a Code element beside a Message.
		if (keys == null || !keys[1].equals(token)) return new Reply(403, "<Error>InvalidAccessKeyId</Error>");
		// The Date header is only signed and never compared with the clock, unlike S3, which
		// rejects a request too far from its time. The whole raw query is also signed, where S3
		// signs only its listed subresources such as uploadId and partNumber.
		String stringToSign = method + "\n\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
				+ exchange.getRequestHeaders().getFirst("Date") + "\n" + "x-amz-security-token:" + token + "\n"
				+ "/" + object + (query != null ? "?" + query : "");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(keys[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
		if (!signature.equals(auth.group(2))) return new Reply(403, "<Error>SignatureDoesNotMatch</Error>");
		
		Map<String, String> params = form(query);
		String uploadId = params.get("uploadId");
		if (method.equals("PUT") && query == null) {
			objects.put(object, body);
			return new Reply(200, "").header("ETag", etag(body));
		} else if (method.equals("POST") && params.containsKey("uploads")) {
			uploadId = newId("u");
			uploadKeys.put(uploadId, object);
			uploadParts.put(uploadId, new ConcurrentHashMap<Integer, byte[]>());
			return new Reply(200, "<InitiateMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
					+ "<Key>" + object + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
		} else if (uploadId == null || !object.equals(uploadKeys.get(uploadId))) {
			return new Reply(404, "<Error>NoSuchUpload</Error>");
		} else if (method.equals("PUT")) {
			int partNumber = Integer.parseInt(params.get("partNumber"));
			uploadParts.get(uploadId).put(partNumber, body);
			return new Reply(200, "").header("ETag", etag(body));
		}
		// Complete: the listed parts, in order, with the ETags they were given.
		Map<Integer, byte[]> parts = uploadParts.get(uploadId);
		Matcher listed = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>")
				.matcher(new String(body, StandardCharsets.UTF_8));
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		int expected = 1;
		while (listed.find()) {
			byte[] part = parts.get(Integer.parseInt(listed.group(1)));
			// Part numbers must run 1, 2, 3 with none skipped and every stored part listed, or
			// InvalidPart comes back. S3 takes any ascending numbers and drops parts that are not
			// listed. No minimum part size is checked either, unlike S3, which rejects parts under
			// 5 MiB other than the last.
			if (Integer.parseInt(listed.group(1)) != expected++ || part == null || !etag(part).equals(listed.group(2)))
				return new Reply(400, "<Error>InvalidPart</Error>");
			joined.write(part);
		}
		if (expected - 1 != parts.size()) return new Reply(400, "<Error>InvalidPart</Error>");
		objects.put(object, joined.toByteArray());
		uploadParts.remove(uploadId);
		return new Reply(200, "<CompleteMultipartUploadResult><Key>" + object + "</Key></CompleteMultipartUploadResult>");
	}
	
	private static String etag(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
		return hex.append('"').toString();
	}
	
	private static Map<String, String> oauthHeader(HttpExchange exchange) {
		Map<String, String> params = new TreeMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		while (m.find()) params.put(m.group(1), decode(m.group(2)));
		return params;
	}
	
	/**
	 * No OAuth signature or consumer key is checked on any Twitter route here, unlike Twitter,
	 * which rejects requests it cannot verify.
	 */
	private Reply twitterRequestToken(Map<String, String> oauth) {
		String requestToken = newId("rt");
		requestTokens.put(requestToken, oauth.get("oauth_callback"));
		return new Reply(200, "oauth_token=" + requestToken + "&oauth_token_secret=" + newId("rs") + "&oauth_callback_confirmed=true");
	}
	
	/**
	 * The sign-in page: the player approves at once and is sent to the callback.
	 */
	private Reply twitterAuthorize(Map<String, String> params) {
		String requestToken = params.get("oauth_token");
		String callback = requestToken != null ? requestTokens.get(requestToken) : null;
		if (callback == null) return new Reply(401, "unknown request token");
		String verifier = newId("ve");
		grants.put(verifier, requestToken);
		return new Reply(302, "").header("Location", callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
	}
	
	private Reply twitterAccessToken(Map<String, String> oauth) {
		String requestToken = oauth.get("oauth_token");
		String verifier = oauth.get("oauth_verifier");
		if (requestToken == null || verifier == null || !requestToken.equals(grants.remove(verifier)))
			return new Reply(401, "bad verifier");
		requestTokens.remove(requestToken);
		String accessToken = newId("at");
		accessTokens.put(accessToken, "Twitter");
		return new Reply(200, "oauth_token=" + accessToken + "&oauth_token_secret=" + newId("as"));
	}
	
	private Reply authorizeCode(String network, Map<String, String> params) {
		String redirect = params.get("redirect_uri");
		if (redirect == null || params.get("client_id") == null) return new Reply(400, "no client");
		String code = newId("c");
		grants.put(code, network);
		return new Reply(302, "").header("Location", redirect + "?code=" + encode(code));
	}
	
	/**
	 * Exchanges a code, or for YouTube a refresh token, for an access token.
	 */
	private Reply codeToken(String network, Map<String, String> params, boolean json) throws Exception {
		// Neither client_id nor client_secret is checked in the exchange, unlike the real token
		// endpoints, which require the app's credentials.
		String refresh = params.get("refresh_token");
		boolean granted = "refresh_token".equals(params.get("grant_type"))
				? refresh != null && network.equals(refreshTokens.get(refresh))
				: params.get("code") != null && network.equals(grants.remove(params.get("code")));
		if (!granted) return new Reply(401, "{\"error\":\"invalid_grant\"}");
		String accessToken = newId("at");
		accessTokens.put(accessToken, network);
		if (!json) return new Reply(200, "access_token=" + accessToken + "&expires=5183999");
		JSONObject reply = new JSONObject().put("access_token", accessToken).put("expires_in", 3600);
		if (refresh == null) {
			refresh = newId("rf");
			refreshTokens.put(refresh, network);
			reply.put("refresh_token", refresh);
		}
		return new Reply(200, reply.toString());
	}
	
	private Reply signedPost(String network, String accessToken, String text) {
		if (accessToken == null || !network.equals(accessTokens.get(accessToken)))
			return new Reply(401, "{\"error\":\"invalid token\"}");
		return new Reply(200, new JSONObject(Collections.singletonMap("posted", text)).toString());
	}
}
