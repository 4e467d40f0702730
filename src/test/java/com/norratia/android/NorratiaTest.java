/*
 * Robolectric tests of the Norratia entry points: the messages printed for each event, the
 * defaults and metadata of a new Video, and the clearing of older recordings' folders. Each test
 * initialises the library itself, and tearDown clears the shadow codecs.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class NorratiaTest {
	
	@After
	public void tearDown() {
		ShadowMediaCodec.clearCodecs();
	}
	
	@Test
	public void relaysEveryEventToUnity() throws Exception {
		TestSupport.init(4096);
		// The notifications print one line per event to standard output, so the test captures it
		// and restores it in finally, even if a call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Norratia.notifyViewDidDisappear();
			Norratia.notifyVideoWillBeginUploading("v1", "http://x/v1");
			Norratia.notifyVideoUploadProgressed("v1", 0.5f);
			Norratia.notifyVideoFinishedUploading("v1", true);
			Norratia.notifyVideoSharedTo("v1", "Facebook", true);
			Norratia.notifyVideoSharedTo("v1", "Twitter", false);
			Norratia.notifyVideoSharedTo("v1", "Youtube", true);
		} finally {
			System.setOut(out);
		}
		// Each row holds a message name and the exact JSON keys its payload must have; the
		// per-network rows come from the three notifyVideoSharedTo calls above.
		String[][] expected = {
				{"_NorratiaVideoWillBeginUploading", "videoID", "URL"},
				{"_NorratiaVideoUploadProgressed", "videoID", "progress"},
				{"_NorratiaVideoFinishedUploading", "videoID", "success"},
				{"_NorratiaVideoSharedTo", "videoID", "networkName", "success"},
				{"_NorratiaVideoSharedToFacebook", "videoID", "success"},
				{"_NorratiaVideoSharedToTwitter", "videoID", "success"},
				{"_NorratiaVideoSharedToYoutube", "videoID", "success"}};
		String text = printed.toString();
		// This event carries no payload, so its line ends right after the trailing space.
		assertTrue(text, text.contains("UnitySendMessage NorratiaPrefab _NorratiaViewDidDisappear \n"));
		for (String[] event : expected) {
			String prefix = "UnitySendMessage NorratiaPrefab " + event[0] + " ";
			int at = text.indexOf(prefix);
			assertTrue(text, at >= 0);
			// The payload runs from the end of the prefix to the end of its line.
			JSONObject json = new JSONObject(text.substring(at + prefix.length(), text.indexOf('\n', at)));
			// No keys beyond the listed ones are allowed.
			assertEquals(event.length - 1, json.length());
			for (int i = 1; i < event.length; i++) assertTrue(json.has(event[i]));
			assertEquals("v1", json.getString("videoID"));
		}
	}
	
	@Test
	public void newVideoTakesDefaultsAndKeepsMetadataOnBadJson() throws Exception {
		TestSupport.init(4096);
		// Defaults set before startRecording are copied into the new Video; Facebook keeps its
		// built-in text.
		Norratia.setDefaultYoutubeDescription("My game on YouTube");
		Norratia.setDefaultTwitterDescription("My game on Twitter");
		try {
			Norratia.startRecording(16, 16, 0);
			Video video = Norratia.getVideo();
			assertEquals("My game on YouTube", video.getYoutubeDescription());
			assertEquals("My game on Twitter", video.getTwitterDescription());
			assertEquals("Check out my awesome gameplay.", video.getFacebookDescription());
			
			video.setMetadata("lives", 3);
			try {
				// A malformed dictionary throws and leaves the earlier metadata untouched.
				video.setMetadataDict("{not json");
				fail();
			} catch (JSONException expected) {
				assertEquals(3, video.getMetadataInt("lives"));
			}
			// A valid dictionary replaces all the metadata, so lives is gone.
			video.setMetadataDict("{\"boss\":\"dragon\"}");
			assertEquals("dragon", video.getMetadataString("boss"));
			assertFalse(video.metadata.has("lives"));
		} finally {
			// Sets the defaults back to null so that they do not carry into other tests.
			Norratia.setDefaultYoutubeDescription(null);
			Norratia.setDefaultTwitterDescription(null);
		}
	}
	
	/**
	 * A video's id is seeded with the millisecond it starts in, as the game's recordings never
	 * share one.
	 */
	private static void startRecordingInTheNextMillisecond() {
		long started = new Date().getTime();
		// Spins until the clock's millisecond changes; Thread.yield lets other threads run in the
		// meantime.
		while (new Date().getTime() == started)
			Thread.yield();
		Norratia.startRecording(16, 16, 0);
	}
	
	/**
	 * Each new video deletes the folders of the earlier ones, but not one that is uploading.
	 */
	@Test
	public void newVideoClearsEarlierOnesButNotAnUpload() throws Exception {
		File dir = TestSupport.init(4096);
		// A server that never answers keeps the upload going until it is closed.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Norratia.setServerUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
		TestSupport.Events events = new TestSupport.Events();
		Norratia.startRecording(16, 16, 0);
		Video first = Norratia.getVideo();
		startRecordingInTheNextMillisecond();
		Video uploading = Norratia.getVideo();
		uploading.setListener(events);
		// A Sharer with every flag false uploads without sharing anywhere.
		uploading.upload(new Sharer("Look", false, false, false, false));
		startRecordingInTheNextMillisecond();
		Video last = Norratia.getVideo();
		
		// Starting the last recording removed the first video's folder but kept the folder of the
		// one that is uploading.
		assertFalse(new File(dir, first.sessionId).exists());
		assertTrue(new File(dir, uploading.sessionId).exists());
		assertTrue(new File(dir, last.sessionId).exists());
		String manifest = new String(Files.readAllBytes(new File(dir, "norratia-manifest.txt").toPath()));
		// The manifest holds exactly one line: a number, a space and the last session id.
		assertTrue(manifest.matches("\\d+ " + last.sessionId + "\n"));
		// Closing the socket ends the upload with a failure; waiting for it keeps the upload from
		// outliving the test.
		silent.close();
		events.await("onUploadFailed");
	}
}
