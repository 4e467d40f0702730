/*
 * Uploads recorded videos through the SDK to a StubServer and checks what the server ends up
 * holding, the order of the listener events, and how failures and retries behave. setUp inits the
 * SDK with encoders big enough for FRAME, starts the server and registers the event log. tearDown
 * stops the server and clears the static shadows. Tests steer failures with the server's fail-once
 * hooks and read back the requests it logged under PARAMS.
 */
package com.norratia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import com.norratia.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	
	/**
	 * 262145 bytes, one past 256 KiB. 41 frames make 10,747,945 bytes, which is 262,185 past 10
	 * MiB (10,485,760).
	 */
	private static final int FRAME = 256 * 1024 + 1;
	private static final String PARAMS = "/api/video/upload/params/";
	private StubServer server;
	private TestSupport.Events events;
	
	@Before
	public void setUp() throws Exception {
		TestSupport.init(FRAME);
		server = TestSupport.serve();
		events = new TestSupport.Events();
	}
	
	@After
	public void tearDown() {
		server.stop();
		ShadowMediaCodec.clearCodecs();
		ShadowMediaMetadataRetriever.reset();
	}
	
	/**
	 * 41 frames make just over 10 MiB: three parts.
	 */
	private Video recordThreeParts() {
		Video video = TestSupport.record(41, FRAME, 0, events, true);
		video.shareTitle = "My best run";
		return video;
	}
	
	@Test
	public void uploadsInPartsAndReportsEachStep() throws Exception {
		Video video = recordThreeParts();
		video.upload(new Sharer("Look at this", false, false, false, false));
		events.await("onUploadCompleted");
		
		// videos and thumbnails are the bucket names in the server's params reply, and the
		// thumbnail key is the video id plus -thumbnail.
		assertArrayEquals(Files.readAllBytes(video.getMp4File().toPath()), server.object("videos", video.videoId));
		assertArrayEquals(Files.readAllBytes(video.getThumbnailFile().toPath()),
				server.object("thumbnails", video.videoId + "-thumbnail"));
		assertEquals("My best run", video.shareTitle);
		assertEquals(server.url() + "video/" + video.videoId + "/", video.videoUrl);
		assertEquals(3, video.etags.length);
		// Joining the log lets indexOf check the order. params is above 0 because the recording's
		// onMuxingFinished is logged first.
		String log = String.join("\n", events.log);
		int params = log.indexOf("onUploadParamsReceived");
		int begin = log.indexOf("WillBeginUploading " + video.videoId);
		int finished = log.indexOf("FinishedUploading true");
		assertTrue(log, params > 0 && begin > params && finished > begin && log.indexOf("onUploadCompleted") > finished);
		assertTrue(log.lastIndexOf("UploadProgressed 1.0") > begin);
		// The server keeps the params request's JSON body under json, so the share message can be
		// checked in it.
		assertTrue(server.received(PARAMS).get(0).get("json").contains("\"message\":\"Look at this\""));
	}
	
	@Test
	public void wrongCredentialsFailAfterThreeRetries() throws Exception {
		// Re-initing with a wrong secret makes the server answer every params request with a 403.
		Norratia.init(RuntimeEnvironment.getApplication(), TestSupport.KEY, "wrongsecret");
		Video video = TestSupport.record(2, 1000, 0, events, true);
		video.upload(new Sharer("Look", false, false, false, false));
		events.await("onUploadFailed");
		
		assertTrue(events.log.contains("FinishedUploading false"));
		assertFalse(Uploader.isUploading(video.sessionId));
		// Four params requests: the first try and three retries, with the last one still carrying
		// the message.
		assertEquals(4, server.received(PARAMS).size());
		assertTrue(server.received(PARAMS).get(3).get("json").contains("\"message\":\"Look\""));
	}
	
	@Test
	public void offlineFailsAtOnce() throws Exception {
		Video video = TestSupport.record(2, 1000, 0, events, true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the assertions run straight after upload with no wait, so the
		// failure must already be reported and the server left untouched.
		shadowOf(cm).setActiveNetworkInfo(null);
		video.upload(new Sharer("Look", false, false, false, false));
		
		assertTrue(events.log.contains("FinishedUploading false"));
		assertTrue(events.log.contains("onUploadFailed"));
		assertFalse(Uploader.isUploading(video.sessionId));
		assertTrue(server.received(PARAMS).isEmpty());
	}
	
	@Test
	public void retryResumesAfterTheLastStoredPart() throws Exception {
		// The first PUT of part 2 gets a 500. A single retry must then finish the upload with one
		// params request and a second WillBeginUploading.
		server.failPartOnce(2);
		Video video = recordThreeParts();
		video.upload(new Sharer("Look", false, false, false, false));
		events.await("onUploadCompleted");
		
		assertEquals(1, video.uploadRetryCount);
		assertEquals(1, server.received(PARAMS).size());
		assertEquals(2, events.log.stream().filter(e -> e.startsWith("WillBeginUploading")).count());
		assertArrayEquals(Files.readAllBytes(video.getMp4File().toPath()), server.object("videos", video.videoId));
	}
	
	/**
	 * Once every part is stored, a retry goes on with S3's completion, or with the service's
	 * completion call once S3 holds the file.
	 */
	@Test
	public void retryAfterTheLastPartFinishesTheUpload() throws Exception {
		for (String failing : new String[] {"POST /s3/videos/.*\\?uploadId=.*", "POST /api/video/upload/completed/.*"}) {
			server.failOnce(failing);
			Video video = TestSupport.record(2, 1000, 0, events, true);
			// The log is cleared after recording so that the wait sees only this upload's events.
			// waitFor accepts either outcome, so a failure shows the log in the assertion message.
			events.log.clear();
			video.upload(new Sharer("Look", false, false, false, false));
			TestSupport.waitFor(() -> events.log.contains("onUploadCompleted") || events.log.contains("onUploadFailed"));
			
			assertTrue(failing + " " + events.log, events.log.contains("onUploadCompleted"));
			assertEquals(1, video.uploadRetryCount);
			assertArrayEquals(Files.readAllBytes(video.getMp4File().toPath()), server.object("videos", video.videoId));
		}
	}
}
