/*
 * Uploads a recorded video through a chain of HTTP steps, each run on its own new thread. The
 * steps are: a JSON request to the app server for upload parameters, a request for temporary
 * storage credentials, a signed PUT of the thumbnail to S3, a multipart S3 upload of the MP4 in 5
 * MiB parts, and a final JSON call telling the server the upload is complete. Each step's success
 * handler starts the next one. A failing step resets the video's status and hands it back to
 * video.upload, up to a retry limit. The Video object carries all state shared between steps (ids,
 * buckets, upload id, part tags, status), which lets a later attempt skip work already done. A
 * static set, locked on itself, records which sessions are mid-upload.
 */
package com.norratia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the developer key and secret that the parameter and completion requests send; the inner
 * step classes reach them through Uploader.this.
 */
class Uploader {
	
	String developerKey;
	String developerSecret;
	
	/**
	 * Shared by every StartUploadToS3 step to parse the XML reply that carries the multipart
	 * upload id.
	 */
	private static XmlPullParserFactory parserFactory;
	/**
	 * Session ids of videos whose upload has begun and not yet finished or been given up; every
	 * access synchronizes on the set itself.
	 */
	private static Set<String> activeUploads;
	
	static {
		try {
			parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			activeUploads = new HashSet<String>();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Uploader(String developerKey, String developerSecret) {
		this.developerKey = developerKey;
		this.developerSecret = developerSecret;
	}
	
	/**
	 * Stays true across retries, since only uploadFailed and the completion handler remove the
	 * session.
	 */
	static boolean isUploading(String sessionId) {
		synchronized (activeUploads) {
			return activeUploads.contains(sessionId);
		}
	}
	
	/**
	 * Ends the video's upload as failed: the session leaves activeUploads before anyone is told.
	 */
	private static void uploadFailed(Video video) {
		synchronized (activeUploads) {
			activeUploads.remove(video.sessionId);
		}
		// Runs after the removal, so a listener that calls isUploading here already sees false.
		Norratia.notifyVideoFinishedUploading(video.videoId, false);
		if (video.statusListener != null)
			video.statusListener.onUploadFailed(video);
	}
	
	/**
	 * Runs under this uploader's lock, so two calls cannot both pass the status check for the same
	 * video. It either re-sends completion, fails at once with no network, or marks the video
	 * started and launches the first step on a new thread.
	 */
	final void startUpload(Video video, Sharer sharer) {
		
		String requestUrl = Norratia.getServerUrl() + "api/video/upload/params/";
		
		// Check and start the upload under this uploader's lock
		synchronized (this) {
			
			// If we've started, don't start again
			if (video.uploadStatus.ordinal() >= Video.VideoUploadStatus.KC_UPLOAD_STARTED.ordinal()) {
				// Resend notification if completed
				if (video.uploadStatus == Video.VideoUploadStatus.KC_UPLOAD_COMPLETED
						&& video.statusListener != null) {
					video.statusListener.onUploadCompleted(video);
				}
				return;
			}
			// Add this session to our active uploads before continuing
			synchronized (activeUploads) {
				// Added before the network check, so the no-network path goes through
				// uploadFailed, which removes it again.
				activeUploads.add(video.sessionId);
			}
			
			// First check if we have Internet, and if so, what kind
			ConnectivityManager cm =
		            (ConnectivityManager)Norratia.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			if (!isConnected) {
				uploadFailed(video);
				return;
			}
		    // Every connected network type other than Wi-Fi is reported as WWAN.
		    boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
		    String networkStatus = "WWAN";
		    if (isWiFi) {
		    	networkStatus = "WiFi";
		    }
			
			// Start by sending analytics
			JSONObject analytics = new JSONObject();
			try {
		    	analytics.put("Network Status", networkStatus);
			    File videoFile = video.getMp4File();
			    long totalLength = videoFile.length();
		    	// Integer division by the 5242880-byte part size: a 12 MiB (12582912-byte) file
		    	// gives 2 here.
		    	int partsNeeded = (int)(totalLength / StartUploadToS3.genericPartSize);
		    	analytics.put("Upload Part Size", (int)StartUploadToS3.genericPartSize);
		    	analytics.put("Number of Parts", partsNeeded);
		    	analytics.put("Attempt Number", video.uploadRetryCount);
		    	analytics.put("Video Id", video.videoId);
			} catch (JSONException e) {
			}
			Norratia.track("UploadStarting", analytics, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
	
			// Set before the thread starts and while the lock is still held, so a second
			// startUpload sees STARTED and returns.
			video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_STARTED;
			
			// Start with apiUploadParams to get the videoId
			Thread requestThread = new Thread(new RequestVideoId(video, requestUrl, sharer));
			requestThread.start();
		}
	}

	/**
	 * Base step: run builds the request, sends it with a fresh client, and on a 200 reply passes
	 * it to handleResponse and then handleResponseString. Subclasses override those hooks to start
	 * the next step, and they override createRequest or assembleJSON to choose the request body.
	 */
	public class HttpRequestRunnable implements Runnable {
	
		String url;
		Video video;
		Sharer sharer;
	
		HttpRequestRunnable(Video video, String url, Sharer sharer) {
			this.video = video;
			this.url = url;
			this.sharer = sharer;
		}
	
		public void run() {
			HttpClient httpclient = new DefaultHttpClient();  
	        try {
	        	HttpEntityEnclosingRequestBase entityRequest = createRequest();
		        HttpResponse httpResponse = httpclient.execute(entityRequest);
		        StatusLine statusLine = httpResponse.getStatusLine();
		        int statusCode = statusLine.getStatusCode();
		        HttpEntity responseEntity = httpResponse.getEntity();
				String responseString = EntityUtils.toString(responseEntity);
	    
		        // Any reply other than 200 is thrown so it takes the same failure path as a
		        // network or parsing error.
		        if (statusCode != HttpStatus.SC_OK){
		        	System.out.println("Error: "+statusLine.toString());
		        	System.out.println("response string: "+responseString);
		        	throw new Exception();
		        }
		        
		        // handleResponse comes first; the S3 part and thumbnail steps advance the chain
		        // from here, because they rely on headers or on success alone rather than on the
		        // body.
		        handleResponse(httpResponse);
	    
				if (responseString == null) 
					return;
		        
				handleResponseString(responseString);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	try {
		        	JSONObject analytics;
		        	// The status at failure tells which step failed. RequestVideoId and
		        	// RequestS3Creds run under STARTED, the thumbnail under S3_CREDENTIALS, the
		        	// start, part and finish steps under S3_THUMBNAIL, and the completion call
		        	// under S3_UPLOADED.
		        	switch (video.uploadStatus) {
	        		case KC_UPLOAD_READY:
	        		case KC_UPLOAD_STARTED: analytics = new JSONObject();
	        								analytics.put("Reason", "Invalid Amazon Credentials");
	        								analytics.put("Video Id", video.videoId);
	        								Norratia.track("UploadFailed", analytics, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
	        								break;
	        		case KC_UPLOAD_S3_CREDENTIALS: analytics = new JSONObject();
	        									   analytics.put("Reason", "Amazon Exception");
	        									   analytics.put("Video Id", video.videoId);
	        									   Norratia.track("ThumbnailUploadFailed", analytics, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
	        									   break;
	        		case KC_UPLOAD_S3_THUMBNAIL: analytics = new JSONObject();
	        									 analytics.put("Reason", "Amazon Error");
	        									 analytics.put("Video Id", video.videoId);
	        									 Norratia.track("UploadFailed", analytics, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
	        									 break;
	        		case KC_UPLOAD_S3_UPLOADED: analytics = new JSONObject();
	        									analytics.put("Video Id", video.videoId);
	        									Norratia.track("UploadCompletedHttpPostFailed", analytics, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
	        									break;
	        		case KC_UPLOAD_POST_S3_POST:
	        		case KC_UPLOAD_COMPLETED:
	        		default: break;
	        		}
	        	} catch(Exception e2) {
	        	}
	        	
	        	// Resetting to KC_UPLOAD_READY before calling video.upload matters, because
	        	// startUpload's guard only lets a status ordered before KC_UPLOAD_STARTED through.
	        	video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_READY;
	        	video.uploadRetryCount++;
	    		// With the count at 3 after this increment another attempt is made; at 4 the
	    		// upload is given up and reported as failed.
	    		if (video.uploadRetryCount > 3) {
	    			uploadFailed(video);
	    		} else {
	    			video.upload(sharer);
	    		}
	        	return;
	        } finally {
	        	// Each step has its own client, so its connection goes with it.
	        	httpclient.getConnectionManager().shutdown();
	        }
		}
		
		/**
		 * Errors while building are printed, and whatever request was made up to that point is
		 * returned: null if the HttpPost itself could not be made.
		 */
		public HttpEntityEnclosingRequestBase createRequest() {
			HttpPost request = null;
	        try {
		        request = new HttpPost(url);
		        request.setHeader("Content-Type", "application/json");
		        request.setEntity(new StringEntity(assembleJSON(video)));
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return request;
		}
		
		/**
		 * Default body, used as it stands by RequestS3Creds.
		 */
		protected String assembleJSON(Video video) {
			return "{}";
		}
		
		public void handleResponseString(String responseString) {};
		
		public void handleResponse(HttpResponse response) {};
	}
	
	/**
	 * First step: asks the server to register the video and return its ids, buckets and URLs.
	 */
	public class RequestVideoId extends HttpRequestRunnable {
		
		public static final String PREFS_NAME = "NorratiaPrefs";
		
		private Uploader uploader;
		
		RequestVideoId(Video video, String requestUrl, Sharer sharer) {
			super(video, requestUrl, sharer);
			uploader = Uploader.this;
		}
		
		public void run() {
			// A video id from an earlier attempt means the parameters are already on the video, so
			// this step goes straight to credentials.
			if (video.videoId != null) {
			    Thread credsThread = new Thread(uploader.new RequestS3Creds(video, sharer));
	    		credsThread.start();
			} else {
				super.run();
			}
		}
	
		@Override
		protected String assembleJSON(Video video) {
			// Builds one object: credentials and platform details at the top, the video's fields
			// under video_params, and the four share flags under video_params.share_on. Returns ""
			// if any put throws.
			String jsonString = "";
			try {
				// Assemble main json object
				JSONObject requestJson = new JSONObject();
				requestJson.put("developer_key", uploader.developerKey);
				requestJson.put("developer_secret", uploader.developerSecret);
				requestJson.put("sdk_version", Norratia.version());
				requestJson.put("platform", "Android");
				requestJson.put("platform_version", Build.VERSION.RELEASE);
				requestJson.put("platform_api_level", Build.VERSION.SDK_INT);
				
				// Assemble sub json object with video params
				JSONObject videoParams = new JSONObject();
				videoParams.put("title", video.shareTitle);
				videoParams.put("message", sharer.message);
				videoParams.put("description", video.youtubeDescription);
				videoParams.put("facebook_description", video.facebookDescription);
				videoParams.put("twitter_description", video.twitterDescription);
				videoParams.put("keywords", video.youtubeKeywords);
				videoParams.put("level", video.level);
				videoParams.put("score", video.score);
				// Sent as the metadata's string form, not as a nested object.
				videoParams.put("developer_metadata", video.metadata.toString());
				Norratia.debugLog("Starting to upload video with title: " + video.shareTitle);
				videoParams.put("has_live_voice_overlay", false);
				videoParams.put("video_duration", video.duration);
				
				// Assemble sub json with sharing params
				JSONObject shareOn = new JSONObject();
				shareOn.put("facebook", sharer.shareToFacebook);
				shareOn.put("twitter", sharer.shareToTwitter);
				shareOn.put("youtube", sharer.shareToYoutube);
				shareOn.put("email", sharer.shareToEmail);
				
				// Assemble the whole thing
				videoParams.put("share_on", shareOn);
				requestJson.put("video_params", videoParams);
				
				jsonString = requestJson.toString();
			} catch (Exception e) {
				e.printStackTrace();
				jsonString = "";
			}
			return jsonString;
		}
	
		@Override
		public void handleResponseString(String responseString) {
			try {
				// getString throws on any missing key, which is caught below, so a partial reply
				// fills only the fields read before the missing one and does not start the
				// credentials step.
				JSONObject responseJson = new JSONObject(responseString);
				video.addedAt = responseJson.getString("added_at");
				video.appId = responseJson.getString("app_id");
				video.videoId = responseJson.getString("video_id");
				video.videoBucketName = responseJson.getString("video_bucket_name");
				video.thumbnailUrl = responseJson.getString("thumbnail_url");
				video.thumbnailBucketName = responseJson.getString("thumbnail_bucket_name");
				video.shareTitle = responseJson.getString("title");
				video.videoUrl = responseJson.getString("video_url");
				video.appName = responseJson.getString("app_name");
		
				if (video.statusListener != null)
					video.statusListener.onUploadParamsReceived(video);
	
				// Move on in the chain...
			    Thread credsThread = new Thread(uploader.new RequestS3Creds(video, sharer));
	    		credsThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    
	}
	
	/**
	 * Posts the default "{}" body to the credentials endpoint. The keys it gets are passed to each
	 * later step through constructors and are not stored on the video.
	 */
	public class RequestS3Creds extends HttpRequestRunnable {
	
		private Uploader uploader;
	
		RequestS3Creds(Video video, Sharer sharer) {
			super(video, Norratia.getServerUrl() + "api/auth/sts/", sharer);
			uploader = Uploader.this;
		}
		
		@Override 
		public void handleResponseString(String responseString) {
			try {
				JSONObject responseJson = new JSONObject(responseString);
				String secretKey = responseJson.getString("secret_key");
				String accessKey = responseJson.getString("access_key");
				String sessionToken = responseJson.getString("session_token");
	
				// Move on in the chain...
				video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_S3_CREDENTIALS;
				Thread thumbnailThread = new Thread(
						uploader.new UploadThumbnailToS3(
								video, 
								sharer,
								secretKey,
								accessKey,
								sessionToken));
				thumbnailThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * Base for steps that call S3 directly: it signs each request with the temporary credentials
	 * and adds the headers the signature covers.
	 */
	public class UploadToS3 extends HttpRequestRunnable {

	    private String httpMethod;
	    private String contentType;
	    private String suffix;
	    
		String secretKey;
		String accessKey;
		String sessionToken;
	    
	    String bucketName;
	    String objectKey;
	    
	    /**
	     * 5 × 1024 × 1024 = 5242880 bytes per part; the last part may be shorter.
	     */
	    protected final static long genericPartSize = 5 * 1024 * 1024;
	    
		UploadToS3(Video video, String url, Sharer sharer, String secret_key, String access_key,
				String session_token, String method, String contentType, String suffix) {
			super(video, url, sharer);
			this.secretKey = secret_key;
			this.accessKey = access_key;
			this.sessionToken = session_token;
			this.httpMethod = method;
			this.contentType = contentType;
			this.suffix = suffix;
			// Default target is the video object in the video bucket; the thumbnail step replaces
			// both after this constructor returns.
			this.bucketName = video.videoBucketName;
			this.objectKey = video.videoId;
		}
		
		/**
		 * Formats the current time in GMT with US day and month names. createRequest uses one call
		 * for both the Date header and the signature, so the two always match.
		 */
		protected String makeDateString() {
		    TimeZone gmt = TimeZone.getTimeZone("GMT");
		    Calendar calendar = Calendar.getInstance(gmt);
		    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		    format.setTimeZone(gmt);
		    return format.format(calendar.getTime());
		}
		
		protected String makeSignature(String dateString) {
			String signature = "";
			// The lines are the method, an empty Content-MD5 line, the content type, the date, the
			// token header, and the resource "/bucket/key". For part 2 the resource becomes
			// "/bucket/videoId?partNumber=2&uploadId=X".
			String stringToSign = httpMethod + "\n\n" 
		    		+ contentType + "\n"
		    		+ dateString + "\n"
		    		+ "x-amz-security-token:" + sessionToken + "\n"
		    		+ "/" + bucketName + "/" + objectKey;
		    if (suffix != null && !suffix.equals("")) {
		    	stringToSign += "?" + suffix;
		    }
		    // HMAC-SHA1 keyed with the secret key, then Base64 without line breaks, so the result
		    // fits on one header line. Any failure leaves the signature as "".
		    final SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
			    mac.init(key);
			    byte[] rawSignature = mac.doFinal(stringToSign.getBytes());
			    signature = Base64.encodeToString(rawSignature, Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return signature;
		}
		
		public HttpEntityEnclosingRequestBase createRequest() {
	        String dateString = makeDateString();
	        String signature = makeSignature(dateString);
			HttpEntityEnclosingRequestBase request = 
					(httpMethod == "PUT") ? new HttpPut(url) : new HttpPost(url);
		    // The header values here (content type, date, token, bucket) must be the same values
		    // fed into makeSignature, or the signature will not match the request.
		    request.addHeader("Authorization", "AWS " + accessKey + ":" + signature);
		    request.addHeader("User-Agent", "");
		    request.addHeader("Date", dateString);
		    request.addHeader("Host", bucketName + ".s3.amazonaws.com");
		    request.addHeader("Content-Type", contentType);
		    request.addHeader("x-amz-security-token", sessionToken);
		    addEntity(request);
			return request;
		}
		
		/**
		 * Default adds no body; subclasses attach the thumbnail file, a byte range of the MP4, or
		 * the XML list of parts.
		 */
		void addEntity(HttpEntityEnclosingRequestBase request) {};
	}
	
	/**
	 * Uploads the thumbnail JPEG to the thumbnail bucket under the key videoId + "-thumbnail".
	 */
	public class UploadThumbnailToS3 extends UploadToS3 {
		
		private Uploader uploader;
		
		UploadThumbnailToS3(Video video, Sharer sharer, String secret_key,
				String access_key, String session_token) {
			super(video, Norratia.getStorageUrl(video.thumbnailBucketName) + video.videoId + "-thumbnail", 
					sharer, secret_key, access_key, session_token, "PUT", "image/jpg", "");
			uploader = Uploader.this;
			// These overrides take effect because the signature is built later, in createRequest,
			// when run executes.
			bucketName = video.thumbnailBucketName;
			objectKey = video.videoId + "-thumbnail";
		}
		
		public void run() {
			// Set by handleResponse on an earlier attempt, so a retry moves on to the multipart
			// start without uploading again.
			if (video.thumbnailUploaded) {
				// Already uploaded the thumbnail, move on in the chain, nothing to do here...
				video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
				Thread startThread = new Thread(
						uploader.new StartUploadToS3(
								video, 
								sharer,
								secretKey,
								accessKey,
								sessionToken));
				startThread.start();
			} else {
				super.run();
			}
		}
		
		@Override
		protected void addEntity(HttpEntityEnclosingRequestBase request) {
			File thumbnailFile = video.getThumbnailFile();
			request.setEntity(new FileEntity(thumbnailFile, "image/jpg"));
		}
		
		@Override
		public void handleResponse(HttpResponse response) {
			// Thumbnail successfully uploaded to s3
			video.thumbnailUploaded = true;

			// Move on in the chain...
			video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
			Thread startThread = new Thread(
					uploader.new StartUploadToS3(
							video, 
							sharer,
							secretKey,
							accessKey,
							sessionToken));
		    startThread.start();
		}
	}
	
	/**
	 * Opens an S3 multipart upload for the MP4 and starts part 1, or resumes an upload saved on
	 * the video.
	 */
	public class StartUploadToS3 extends UploadToS3 {
		
		private Uploader uploader;
		
		StartUploadToS3(Video video, Sharer sharer, String secret_key,
				String access_key, String session_token) {
			// The URL query and the signing suffix are both "uploads", so the signed resource
			// matches the request.
			super(video, Norratia.getStorageUrl(video.videoBucketName) + video.videoId + "?uploads", 
					sharer, secret_key, access_key, session_token, "POST", "video/mp4", "uploads");
			uploader = Uploader.this;
		}
		
		public void run() {
			Norratia.notifyVideoWillBeginUploading(video.videoId, video.videoUrl);
			
			// Resumes after the last completed step: the completion call once S3 holds the file,
			// the finish once every part is stored, else the part after the last stored one. The
			// saved video.etags already holds the earlier tags. Progress counting restarts from 0
			// for this attempt.
			if (video.videoUploaded) {
				video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_S3_UPLOADED;
				new Thread(uploader.new InformNorratiaUploadFinished(video, sharer)).start();
			} else if (video.uploadedPart > 0 && video.uploadId != null) {
				// Already started upload
			    String[] etags = video.etags;
			    Thread partThread = new Thread(video.uploadedPart == etags.length
			    		? uploader.new FinishUploadToS3(video, sharer, secretKey, accessKey, sessionToken, video.uploadId, etags)
			    		: uploader.new UploadPartToS3(
								video,
								sharer,
								secretKey,
								accessKey,
								sessionToken,
								video.uploadId,
								video.uploadedPart + 1,
								etags,
								0L));
				partThread.start();
			} else {
				super.run();
			}
		}
		
		@Override
		public void handleResponseString(String responseString) {
	
		    // Keeps the text found directly inside the UploadId element. END_TAG clears the flag,
		    // so text after the element's close is not taken; if the text arrives in pieces, the
		    // last piece wins.
		    String uploadId = "";
		    boolean inUploadIdTag = false;
	
		    try {
		    	XmlPullParser parser = parserFactory.newPullParser();
				parser.setInput(new StringReader(responseString));
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
				    switch(eventType){
				        case XmlPullParser.START_DOCUMENT:
				            break;
				        case XmlPullParser.START_TAG:
				            if(parser.getName().equals("UploadId")) {
				            	inUploadIdTag = true;
				            }
				            break;
				        case XmlPullParser.END_TAG:
				            inUploadIdTag = false;
				            break;
				        case XmlPullParser.TEXT:
				        	if (inUploadIdTag) {
				        		uploadId = parser.getText();
				        	}
				            break;
				 
				        default:
				            break;
				    }
				    eventType = parser.next();
				}        
		    
			    // An empty or missing id ends the chain here without a retry, since the reply
			    // itself was a 200.
			    if (uploadId == null || uploadId.equals("")) {
			    	// Failed to get uploadId
			    	return;
			    }
			    
		        File mp4File = video.getMp4File();
	            long totalLength = mp4File.length();
	            // Rounds up: a 12582912-byte file gives 2 full parts, 2 × 5242880 = 10485760 is
	            // still short of the size, so partsCount becomes 3.
	            int partsCount = (int)(totalLength / StartUploadToS3.genericPartSize);
			    if (totalLength > partsCount * StartUploadToS3.genericPartSize)
			    	partsCount++;
			    String[] etags = new String[partsCount];
			    // A second array of the same length; each part's tag is written into both, and the
			    // video's copy is the one read when resuming.
			    video.etags = new String[partsCount];
			    
			    // Save uploadId onto object for potential resuming later
			    video.uploadId = uploadId;
				
				// Move on in the chain...
			    Thread partThread = new Thread(
		    			uploader.new UploadPartToS3(
		    					video,
		    					sharer,
		    					secretKey,
		    					accessKey,
		    					sessionToken,
		    					uploadId,
		    					1,
		    					etags,
		    					0L));
		    	partThread.start();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		
	}

	/**
	 * Uploads one byte range of the MP4 as a numbered part. On success it stores the part's ETag
	 * and starts the next missing part, or the finish step once none is missing.
	 */
	public class UploadPartToS3 extends UploadToS3 {
		
		private Uploader uploader;
		
		private String uploadId;
		private int partNumber;
		private String[] etags;
		
		private FileInputStream inputStream;
		protected long totalBytesWritten;
		
		UploadPartToS3(Video video, Sharer sharer, String secret_key, String access_key,
				String session_token, String uploadId, int partNumber, String[] etags, long totalBytesWritten) {
			// The same partNumber and uploadId pair goes into the URL and the signing suffix, so
			// the signature covers the exact query sent.
			super(video, Norratia.getStorageUrl(video.videoBucketName) + video.videoId
					+ "?partNumber=" + partNumber + "&uploadId=" + uploadId, sharer, secret_key, access_key, session_token, "PUT",
					"application/x-www-form-urlencoded; charset=utf-8", "partNumber=" + partNumber + "&uploadId=" + uploadId);
			uploader = Uploader.this;
			this.uploadId = uploadId;
			this.partNumber = partNumber;
			this.etags = etags;
			this.totalBytesWritten = totalBytesWritten;
		}
		
		/**
		 * The stream is closed after the request too, as handleResponse is not reached when the
		 * part fails.
		 */
		@Override
		public void run() {
			super.run();
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void addEntity(HttpEntityEnclosingRequestBase request) {
    		File mp4File = video.getMp4File();
    		try {

    		    // The stream stays open after this method returns, because the entity reads it
    		    // while the request executes. handleResponse and run close it.
    		    inputStream = new FileInputStream(mp4File);
    		    
    		    FileChannel channel = inputStream.getChannel();
    			long fileSize = channel.size();
    			// Part N starts at 5242880 × (N − 1). For a 12582912-byte file, part 3 starts at
    			// 10485760 and gets 12582912 − 10485760 = 2097152 bytes.
    			long offset = StartUploadToS3.genericPartSize * (partNumber - 1);
    			long length = fileSize - offset;
    			length = Math.min(length, StartUploadToS3.genericPartSize);
    			
    			// Give up skipping after 100 attempts to avoid an infinite loop
    			int totalSkipped = 0;
    			int skipAttempts = 0;
    	        // skip may move fewer bytes than asked, so the loop repeats until the offset is
    	        // reached.
    	        while (totalSkipped < offset && skipAttempts < 100) {
    	            totalSkipped = (int) (totalSkipped + inputStream.skip(offset - totalSkipped));
    	            skipAttempts++;
    	        }
    		    // Limited to length bytes, so only this part's range is read from the stream.
    		    InputStreamEntity reqEntity = uploader.new InputStreamEntity(inputStream, length, this);
    		    request.setEntity(reqEntity);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return;
		}
		
		@Override
		public void handleResponse(HttpResponse response) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String eTag = null;
			// S3 returns the part's tag in this header. Without it the method returns, and the
			// chain stops with no retry.
			Header[] eTagArray = response.getHeaders("etag");
			if (eTagArray.length > 0) {
				eTag = eTagArray[0].getValue();
			}
			if (eTag == null) {
				return;
			}
			
			// Save off etag for later
			etags[partNumber - 1] = eTag;
			
			// Check if this is our last part
			int firstNullEntryIndex = etags.length;
			for (int i = 0; i < etags.length; i++) {
				if (etags[i] == null) {
					firstNullEntryIndex = i;
					break;
				}
			}
			
			// Update video object for possible resuming later
			video.etags[partNumber - 1] = eTag;
			// Records the last part stored, which StartUploadToS3 uses to resume from the
			// following part.
			video.uploadedPart = partNumber;
			
			// Continue on in the chain...
			if (firstNullEntryIndex == etags.length) {
			    Thread finishThread = new Thread(
		    			uploader.new FinishUploadToS3(
		    					video,
		    					sharer,
		    					secretKey,
		    					accessKey,
		    					sessionToken,
		    					uploadId,
		    					etags));
		    	finishThread.start();
			} else {
			    Thread partThread = new Thread(
		    			uploader.new UploadPartToS3(
		    					video,
		    					sharer,
		    					secretKey,
		    					accessKey,
		    					sessionToken,
		    					uploadId,
		    					firstNullEntryIndex + 1,
		    					etags,
		    					totalBytesWritten));
		    	partThread.start();
			}
		}
		
		@Override
		public void handleResponseString(String responseString) {
			return;
		}
		
		/**
		 * Reports bytes sent over the whole file size. After all 5242880 bytes of part 1 of a
		 * 12582912-byte file, that is about 0.4167.
		 */
		public void notifyProgress() {
			try {
				long totalLength = inputStream.getChannel().size();
				if (totalLength <= 0)
					return;
				float progress = totalBytesWritten / (float)totalLength;
				Norratia.notifyVideoUploadProgressed(video.videoId, progress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Completes the multipart upload by posting the list of part numbers and their tags.
	 */
	public class FinishUploadToS3 extends UploadToS3 {
		
		private Uploader uploader;
		
		private String requestBody = "<CompleteMultipartUpload>\n";
		
		FinishUploadToS3(Video video, Sharer sharer, String secret_key, String access_key,
				String session_token, String uploadId, String[] etags) {
			super(video, Norratia.getStorageUrl(video.videoBucketName) + video.videoId
					+ "?uploadId=" + uploadId, sharer, secret_key, access_key, session_token, "POST",
					"text/xml", "uploadId=" + uploadId);
			uploader = Uploader.this;
			// Part numbers are 1-based and follow array order, for example
			// <Part><PartNumber>1</PartNumber><ETag>t1</ETag></Part> for the first entry.
			for (int i = 0; i < etags.length; i++) {
				requestBody += "<Part><PartNumber>" + (i + 1) + "</PartNumber>\n"
						+ "<ETag>" + etags[i] + "</ETag></Part>\n";
			}
			requestBody += "</CompleteMultipartUpload>";
		}
		
		@Override
		void addEntity(HttpEntityEnclosingRequestBase request) {
			try {
				request.setEntity(new StringEntity(requestBody));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return;
		}

		@Override
		public void handleResponse(HttpResponse response) {
			return;
		}
		
		@Override
		public void handleResponseString(String responseString) {
			JSONObject analytics = new JSONObject();
			try {
				// org.json's put removes the key when the value is null, so Reason is left out of
				// this event.
				analytics.put("Reason", null);
				analytics.put("Video Id", video.videoId);
			} catch (Exception e) {
			}
			// Success is reported here, before the completion call. Setting S3_UPLOADED makes a
			// failure of that call tracked as UploadCompletedHttpPostFailed, and videoUploaded
			// lets a retry go straight to that call.
			video.videoUploaded = true;
			Norratia.notifyVideoFinishedUploading(video.videoId, true);
			Norratia.track("UploadSucceeded", analytics, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
			
			// Move on in the chain...
			video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_S3_UPLOADED;
			Thread informThread = new Thread(
					uploader.new InformNorratiaUploadFinished(
							video,
							sharer));
			informThread.start();
		}
	}
	
	/**
	 * Wraps the output stream on each write so the bytes of this part are counted as they are
	 * sent.
	 */
	public class InputStreamEntity extends org.apache.http.entity.InputStreamEntity {
		
		private Uploader uploader;
		
        private OutputStreamProgress progress;
        private UploadPartToS3 part;

		public InputStreamEntity(FileInputStream inputStream, long length, UploadPartToS3 part) {
			super(inputStream, length);
			uploader = Uploader.this;
			this.part = part;
		}
		
		@Override
	    public void writeTo( final OutputStream outstream ) throws IOException
	    {
	        // A new counting wrapper per writeTo, around whichever stream the client passes in.
	        progress = uploader.new OutputStreamProgress( outstream, part );
	        super.writeTo( progress );
	    }
	}
	
	
	/**
	 * Forwards every write unchanged and adds its size to the owning part's byte total.
	 */
	public class OutputStreamProgress extends OutputStream
	{
	    private final OutputStream out;
	    private UploadPartToS3 part;
	    
	    public OutputStreamProgress( final OutputStream out, UploadPartToS3 part )
	    {
	    	this.part = part;
	        this.out = out;
	    }
	    
	
	    @Override
	    public void write( final int b ) throws IOException
	    {
	        out.write( b );
	        addToBytesWritten( 1 );
	    }
	
	
	    @Override
	    public void write( final byte[] b ) throws IOException
	    {
	        out.write( b );
	        // Counts the whole array, matching what was written.
	        addToBytesWritten( b.length );
	    }
	
	
	    @Override
	    public void write(byte[] b, int off, int len) throws IOException {
	        out.write( b, off, len );

	        addToBytesWritten( len );
	    }
	
	
	    @Override
	    public void flush() throws IOException
	    {
	        out.flush();
	    }
	
	
	    @Override
	    public void close() throws IOException
	    {
	        out.close();
	    }
	    
	    
	    /**
	     * The total belongs to the part, not to this wrapper, so the count carries on across
	     * wrappers and into the next part through its constructor.
	     */
	    public void addToBytesWritten(long howMuch) {
	    	part.totalBytesWritten += howMuch;
			part.notifyProgress();
	    }
	}
	
	/**
	 * Last step: tells the server the file is stored, along with the fields it needs to publish
	 * the video.
	 */
	public class InformNorratiaUploadFinished extends HttpRequestRunnable {

		private Uploader uploader;
		
		InformNorratiaUploadFinished(Video video, Sharer sharer) {
			super(video, Norratia.getServerUrl() + "api/video/upload/completed/", sharer);
			uploader = Uploader.this;
		}
		
		@Override
		protected String assembleJSON(Video video) {
			String jsonString = "";
			try {
				// Assemble the json for this call
				JSONObject requestJson = new JSONObject();
				requestJson.put("developer_key", uploader.developerKey);
				requestJson.put("developer_secret", uploader.developerSecret);
				requestJson.put("video_bucket_name", video.videoBucketName);
				requestJson.put("thumbnail_bucket_name", video.thumbnailBucketName);
				requestJson.put("video_id", video.videoId);
				// Sent as 0, not a boolean, unlike is_reshare below.
				requestJson.put("has_voice_enabled", 0);
				requestJson.put("youtube_title", video.shareTitle);
				requestJson.put("youtube_description", video.youtubeDescription);
				requestJson.put("app_name", video.appName);
				requestJson.put("youtube_keywords", video.youtubeKeywords);
				requestJson.put("is_reshare", false);
				
				// The token is put even when null, and the result is reported as a YouTube share
				// success or failure based only on whether a token came back.
				if (sharer.shareToYoutube) {
					String youtubeToken = Norratia.getAuthCenter().getYoutubeAuth(false);
					requestJson.put("access_token", youtubeToken);
					if (youtubeToken != null) {
						Norratia.notifyVideoSharedTo(video.videoId, "Youtube", true);
					} else {
						Norratia.notifyVideoSharedTo(video.videoId, "Youtube", false);
					}
				}
				jsonString = requestJson.toString();
			} catch(Exception e) {
				e.printStackTrace();
				jsonString = "";
			}
			return jsonString;
		}
		
		/**
		 * The session is removed from activeUploads and the status set to COMPLETED, with or
		 * without a status listener.
		 */
		@Override
		public void handleResponseString(String responseString) {
			video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_POST_S3_POST;
			
			// Remove this video from the active uploads now that its finished
			synchronized (activeUploads) {
				activeUploads.remove(video.sessionId);
			}
			// Set before the listener runs, so any later startUpload call for this video sees
			// COMPLETED and re-sends onUploadCompleted.
			video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_COMPLETED;
			if (video.statusListener != null) {
		    	video.statusListener.onUploadCompleted(video);
		    }
		}
	}
}
