/*
 * Robolectric tests of NorratiaActivity, the screen a game opens with Norratia.showView. They
 * cover sharing a recording, sharing with no finished video, pausing playback when the Share tab
 * is chosen, and uploading after the screen has closed. setUp starts a StubServer for each test.
 * tearDown stops it and resets the shadow codecs, metadata retriever and media player so that
 * registrations do not leak between tests.
 */
package com.norratia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.norratia.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NorratiaViewTest {
	
	private StubServer server;
	private TestSupport.Events events;
	
	@Before
	public void setUp() throws Exception {
		TestSupport.init(4096);
		server = TestSupport.serve();
		events = new TestSupport.Events();
	}
	
	@After
	public void tearDown() {
		server.stop();
		ShadowMediaCodec.clearCodecs();
		ShadowMediaMetadataRetriever.reset();
		ShadowMediaPlayer.resetStaticState();
	}
	
	/**
	 * Opens the view as the game does, from one of its activities.
	 */
	private static ActivityController<NorratiaActivity> showView() {
		// showView only sends an intent from the game's activity; the test takes that intent and
		// builds NorratiaActivity from it.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Norratia.showView(game);
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
	}
	
	private static View view(Activity activity, String name) {
		return activity.findViewById(Norratia.getResourceId("id", name));
	}
	
	@Test
	public void sharesTheRecordedVideoToTwitterAndEmail() throws Exception {
		Video video = TestSupport.record(3, 1000, 1, null, true);
		// ShadowMediaPlayer needs media info registered for a data source before it can prepare
		// it; here the video is 1000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getMp4Path()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<NorratiaActivity> controller = showView();
		NorratiaActivity activity = controller.get();
		assertTrue(events.log.contains("ViewDidAppear"));
		((EditText) view(activity, "description")).setText("Boss fight");
		((CompoundButton) view(activity, "twitter")).setChecked(true);
		((CompoundButton) view(activity, "email")).setChecked(true);
		
		// Without a Twitter token, Share opens the sign-in; pressing it again goes on.
		view(activity, "share").performClick();
		TestSupport.signIn(server, TestSupport.signInActivity(), "Twitter");
		view(activity, "share").performClick();
		// The second press starts the upload and shows this text at once.
		assertEquals("Uploading…", ((TextView) view(activity, "progressText")).getText().toString());
		events.await("SharedTo Twitter");
		events.await("FinishedUploading true");
		// The status text changes after the events arrive, so the test polls for it.
		TestSupport.waitFor(() -> "Upload finished".equals(((TextView) view(activity, "progressText")).getText().toString()));
		
		assertTrue(events.log.contains("SharedTo Twitter true"));
		// The bytes the stub server stored match the mp4 on disk.
		assertArrayEquals(Files.readAllBytes(video.getMp4File().toPath()), server.object("videos", video.videoId));
		// The description typed into the view goes into the upload parameters as the title.
		assertTrue(server.received("/api/video/upload/params/").get(0).get("json").contains("\"title\":\"Boss fight\""));
		assertEquals("Boss fight " + video.videoUrl, server.received("/twitter/1.1/statuses/update.json").get(0).get("status"));
		// Email goes out as a chooser wrapping an ACTION_SEND intent whose text ends with the
		// video's URL.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(video.videoUrl));
		// Pausing the activity fires ViewDidDisappear.
		controller.pause();
		assertTrue(events.log.contains("ViewDidDisappear"));
	}
	
	@Test
	public void shareWithoutAFinishedVideoSaysSo() {
		// A recording that was started but never stopped is not complete.
		Norratia.startRecording(16, 16, 0);
		NorratiaActivity activity = showView().get();
		view(activity, "share").performClick();
		
		assertEquals("No complete video available", ((TextView) view(activity, "progressText")).getText().toString());
		// No upload parameters were requested.
		assertTrue(server.received("/api/video/upload/params/").isEmpty());
	}
	
	@Test
	public void watchVideoPausesWhileShareShows() throws Exception {
		Norratia.startRecording(16, 16, 0);
		Video video = Norratia.getVideo();
		TestSupport.allowThumbnail(video);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getMp4Path()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		NorratiaActivity activity = showView().get();
		// Finishing the recording while the view is open makes it add the Watch tab's player,
		// which the test waits for.
		Norratia.writeVideoFrame(new byte[100]);
		Norratia.stopRecording();
		TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(Norratia.getResourceId("id", "watchTab")) != null);
		
		PlayerFragment fragment = (PlayerFragment) activity.getSupportFragmentManager()
				.findFragmentById(Norratia.getResourceId("id", "watchTab"));
		// The MediaPlayer is private, so it is read by reflection; its size listener and the
		// surface callbacks are then fired by hand, as a device would fire them.
		MediaPlayer mp = ReflectionHelpers.getField(fragment.player, "mediaPlayer");
		assertEquals(DataSource.toDataSource(video.getMp4Path()), shadowOf(mp).getDataSource());
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
		sizeListener.onVideoSizeChanged(mp, 16, 16);
		SurfaceHolder holder = fragment.getVideoSurface().getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(fragment.getVideoSurface()).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		// canPause turns true once the player has prepared.
		TestSupport.waitFor(() -> fragment.player.canPause());
		
		// The view opens on the Share tab, with the video prepared but not playing.
		assertEquals(activity.getString(Norratia.getResourceId("string", "norratiaShare")), activity.getCurrentTabText());
		assertFalse(mp.isPlaying());
		assertTrue(fragment.getControllerView().isShowing());
		
		// Played on the Watch tab, the video pauses when Share is chosen.
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		// Tab 1 is Watch and tab 0 is Share.
		tabs.setCurrentTab(1);
		fragment.getControllerView().findViewById(Norratia.getResourceId("id", "pause")).performClick();
		assertTrue(mp.isPlaying());
		tabs.setCurrentTab(0);
		assertFalse(mp.isPlaying());
		tabs.setCurrentTab(1);
		// Going back to Watch does not resume playback, but the controls are up.
		assertFalse(mp.isPlaying());
		assertTrue(fragment.getControllerView().isShowing());
	}
	
	@Test
	public void gameUploadsAVideoWhoseViewClosedWithoutSharing() throws Exception {
		Video video = TestSupport.record(2, 1000, 0, null, true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getMp4Path()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The activity goes through pause, stop and destroy without Share ever being pressed.
		showView().pause().stop().destroy();
		// The game can still upload that video afterwards, and the stored bytes match the file.
		video.upload(new Sharer("Later", false, false, false, false));
		events.await("FinishedUploading");
		
		assertTrue(events.log.contains("FinishedUploading true"));
		assertArrayEquals(Files.readAllBytes(video.getMp4File().toPath()), server.object("videos", video.videoId));
	}
}
