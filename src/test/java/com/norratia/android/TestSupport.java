/*
 * Acts as the game and the device for the tests. init sets up the SDK, a fresh temp storage folder
 * and pass-through shadow encoders, serve points every SDK URL at a StubServer, and allowThumbnail
 * and record drive a recording. Callbacks posted to the main looper only run when the test idles
 * it, so waitFor and Events.await poll and idle in turn. Events gathers every SDK and video
 * callback as a string that tests match by whole text or by prefix.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.norratia.stub.StubServer;

/**
 * What the tests do as the game and the device would.
 */
final class TestSupport {
	
	/**
	 * The server is built with these same values and compares them with what the SDK sends, so a
	 * test that re-inits with another secret gets a 403.
	 */
	static final String KEY = "devkey1";
	static final String SECRET = "devsecret1";
	
	/**
	 * Norratia set up on a fresh storage folder, with encoders whose buffers hold a frame.
	 */
	static File init(int bufferSize) throws IOException {
		Norratia.init(RuntimeEnvironment.getApplication(), KEY, SECRET);
		File dir = Files.createTempDirectory("norratia").toFile();
		Norratia.setStorageDirectory(dir.getPath());
		for (String type : new String[] {"video/avc", "audio/mp4a-latm"})
			ShadowMediaCodec.addEncoder(type, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in)));
		return dir;
	}
	
	/**
	 * Starts the stand-in server and points the SDK at it, networks included.
	 */
	static StubServer serve() throws IOException {
		StubServer server = new StubServer(KEY, SECRET);
		Norratia.setServerUrl(server.url());
		Norratia.setStorageUrl(server.url() + "s3/");
		for (String network : new String[] {"Twitter", "Facebook", "Youtube"})
			Norratia.setNetwork(network, network + "-key", network + "-secret", server.url() + network.toLowerCase() + "/");
		return server;
	}
	
	/**
	 * Lets the device make a thumbnail of the video's file.
	 */
	static void allowThumbnail(Video video) {
		// The shadow retriever keys its entries by this data source, so they only answer a
		// retriever set to the same path.
		DataSource source = DataSource.toDataSource(video.getMp4Path());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaMetadataRetriever.addFrame(source, 500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
	}
	
	/**
	 * Records frames filled with their index, each followed by 256 bytes of sound when
	 * channels > 0.
	 */
	static Video record(int frames, int frameSize, int channels, VideoStatusListener listener, boolean thumbnail) {
		Norratia.startRecording(16, 16, channels);
		Video video = Norratia.getVideo();
		video.setListener(listener);
		if (thumbnail) allowThumbnail(video);
		for (int i = 0; i < frames; i++) {
			byte[] frame = new byte[frameSize];
			Arrays.fill(frame, (byte) i);
			Norratia.writeVideoFrame(frame);
			if (channels > 0) Norratia.writeAudioSamples(new byte[256]);
		}
		Norratia.stopRecording();
		return video;
	}
	
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms give the condition about ten seconds. It is tested before each idle,
		// so a condition that is already true returns at once.
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) return;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new AssertionError("waited in vain");
	}
	
	/**
	 * The sign-in activity that the SDK opened.
	 */
	static Activity signInActivity() throws InterruptedException {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one-slot array keeps it for
		// use after the wait.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(AuthActivity.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(AuthActivity.class, started[0]).setup().get();
	}
	
	/**
	 * Plays the sign-in page's part: the page sends the player to the callback URL.
	 */
	static void signIn(StubServer server, Activity activity, String network) throws Exception {
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A URL that is not the callback must be left to the web view and must not close the
		// activity.
		assertFalse(client.shouldOverrideUrlLoading(webView, server.url() + "help"));
		assertFalse(activity.isFinishing());
		HttpURLConnection page = (HttpURLConnection) new URL(activity.getIntent().getStringExtra("url")).openConnection();
		// Redirects are turned off so that the 302 from the server's authorize page can be read,
		// with the callback URL in its Location header.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		assertTrue(client.shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
		assertTrue(activity.isFinishing());
		// Authorization is not there yet when the callback is handed over, so it is polled for.
		waitFor(() -> Norratia.getAuthCenter().isAuthorized(network));
	}
	
	/**
	 * Logs every event from Norratia and from one video.
	 */
	static final class Events implements NorratiaListener, VideoStatusListener {
		
		/**
		 * Callbacks add to the list from other threads while tests iterate it. Each iteration sees
		 * a snapshot, so it never throws ConcurrentModificationException.
		 */
		final List<String> log = new CopyOnWriteArrayList<String>();
		
		Events() {
			Norratia.addListener(this);
		}
		
		/**
		 * Waits, running the main looper, until an event starting with the text arrives.
		 */
		void await(String event) throws InterruptedException {
			// Up to 1500 rounds of 20 ms, about thirty seconds. Each round idles the looper first
			// and then looks for a line that starts with the text.
			for (int i = 0; i < 1500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				for (String line : log)
					if (line.startsWith(event)) return;
				Thread.sleep(20);
			}
			throw new AssertionError("no " + event + " in " + log);
		}
		
		public void NorratiaViewDidAppear() { log.add("ViewDidAppear"); }
		public void NorratiaViewDidDisappear() { log.add("ViewDidDisappear"); }
		public void NorratiaVideoWillBeginUploading(String id, String url) { log.add("WillBeginUploading " + id); }
		public void NorratiaVideoUploadProgressed(String id, float progress) { log.add("UploadProgressed " + progress); }
		public void NorratiaVideoFinishedUploading(String id, boolean success) { log.add("FinishedUploading " + success); }
		public void NorratiaVideoSharedTo(String id, String network, boolean success) { log.add("SharedTo " + network + " " + success); }
		public void NorratiaVideoSharedToFacebook(String id, boolean success) { log.add("SharedToFacebook " + success); }
		public void NorratiaVideoSharedToTwitter(String id, boolean success) { log.add("SharedToTwitter " + success); }
		public void NorratiaVideoSharedToYoutube(String id, boolean success) { log.add("SharedToYoutube " + success); }
		public void onUploadParamsReceived(Video video) { log.add("onUploadParamsReceived"); }
		public void onUploadCompleted(Video video) { log.add("onUploadCompleted"); }
		public void onUploadFailed(Video video) { log.add("onUploadFailed"); }
		public void onMuxingFinished(Video video) { log.add("onMuxingFinished"); }
		public void onMuxingFailed(Video video) { log.add("onMuxingFailed"); }
	}
}
