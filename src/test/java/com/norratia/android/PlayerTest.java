/*
 * Robolectric tests of the video player: PlayerFragment inside ReplayActivity and
 * PlaylistFragment, with its controls and surface. setUp registers every URL with
 * ShadowMediaPlayer as 5000 ms long with a 100 ms preparation delay. The tests move time on the
 * main looper by hand, so idle(200) lets a video finish preparing and idle(6000) lets it play to
 * the end. The helpers fire the size-changed and surface-created callbacks that a device would
 * send, in that order.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	
	/**
	 * Three videos, starting at the first; PlaylistFragment titles each one as its title, index
	 * and count, such as A - 1/3.
	 */
	private static final String PLAYLIST = "{\"start_pos\":0,\"videos\":["
			+ "{\"title\":\"A\",\"video_url\":\"/v/a.mp4\",\"video_id\":\"a\"},"
			+ "{\"title\":\"B\",\"video_url\":\"/v/b.mp4\",\"video_id\":\"b\"},"
			+ "{\"title\":\"C\",\"video_url\":\"/v/c.mp4\",\"video_id\":\"c\"}]}";
	
	@Before
	public void setUp() {
		Norratia.init(RuntimeEnvironment.getApplication(), TestSupport.KEY, TestSupport.SECRET);
		// Registers every URL the tests play so that the shadow player can prepare it.
		for (String url : new String[] {"/v/a.mp4", "/v/b.mp4", "/v/c.mp4", "/v/one.mp4", "/v/two.mp4"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
	}
	
	@After
	public void tearDown() {
		ShadowMediaPlayer.resetStaticState();
	}
	
	private static void idle(long millis) {
		// Runs the main-looper tasks due within the given time and moves the clock on by that
		// amount.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
	
	private static MediaPlayer mediaPlayer(PlayerFragment fragment) {
		// The fragment's player keeps its MediaPlayer in a private field, which is read by
		// reflection.
		return ReflectionHelpers.getField(fragment.player, "mediaPlayer");
	}
	
	/**
	 * What the device does: the video's size becomes known, then the new surface is created.
	 */
	private static void videoSize(PlayerFragment fragment, int width, int height) {
		MediaPlayer mp = mediaPlayer(fragment);
		// Calls the listener that the player registered on its MediaPlayer, then runs whatever it
		// posted.
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(mp, width, height);
		idle(0);
	}
	
	private static void surfaceCreated(PlayerFragment fragment) {
		SurfaceHolder holder = fragment.getVideoSurface().getHolder();
		// Hands the new surface to every callback registered on the fake holder.
		for (SurfaceHolder.Callback callback : shadowOf(fragment.getVideoSurface()).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		idle(0);
	}
	
	private static void play(PlayerFragment fragment) {
		// Waits past the 100 ms preparation delay, then fires size and surface, after which
		// playback starts.
		idle(200);
		videoSize(fragment, 320, 240);
		surfaceCreated(fragment);
	}
	
	private static View control(PlayerFragment fragment, String name) {
		return fragment.getControllerView().findViewById(Norratia.getResourceId("id", name));
	}
	
	private static ActivityController<ReplayActivity> startReplay(String title, String url) {
		// ReplayActivity reads the title, URL and id from these extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplayActivity.class)
				.putExtra("title", title).putExtra("video_url", url).putExtra("video_id", title + "-id");
		return Robolectric.buildActivity(ReplayActivity.class, intent).setup();
	}
	
	private static PlayerFragment fragment(ActivityController<ReplayActivity> controller) {
		return (PlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(1234321);
	}
	
	private static String title(PlayerFragment fragment) {
		return ((TextView) control(fragment, "title_text")).getText().toString();
	}
	
	private static PlaylistFragment showPlaylist(FragmentActivity activity, String json) {
		FrameLayout container = new FrameLayout(activity);
		container.setId(42);
		activity.setContentView(container);
		Bundle bundle = new Bundle();
		bundle.putString("jsonString", json);
		PlaylistFragment fragment = new PlaylistFragment();
		fragment.setArguments(bundle);
		// Container 42 holds the fragment, which gets its playlist JSON through the jsonString
		// argument; executePendingTransactions attaches it before the method returns.
		activity.getSupportFragmentManager().beginTransaction().add(42, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}
	
	@Test
	public void replaysOneVideoFromItsExtras() {
		String[][] extras = {{"First run", "/v/one.mp4"}, {"Second run", "/v/two.mp4"}};
		// Two runs check that each activity plays, and shows the title of, its own extras.
		for (String[] extra : extras) {
			PlayerFragment fragment = fragment(startReplay(extra[0], extra[1]));
			MediaPlayer mp = mediaPlayer(fragment);
			assertEquals(DataSource.toDataSource(extra[1]), shadowOf(mp).getDataSource());
			play(fragment);
			assertTrue(mp.isPlaying());
			assertEquals(extra[0], ((TextView) control(fragment, "title_text")).getText().toString());
			
			// Past the 5000 ms duration the single video completes: playback stops, the button
			// reads Replay and the controls stay up.
			idle(6000);
			Button pause = (Button) control(fragment, "pause");
			assertFalse(fragment.player.isPlaying());
			assertEquals("Replay", pause.getText().toString());
			assertTrue(fragment.getControllerView().isShowing());
			// Replay starts again from the beginning.
			pause.performClick();
			assertTrue(mp.isPlaying());
			assertTrue(mp.getCurrentPosition() < 100);
		}
	}
	
	@Test
	public void playsAPlaylistWithPrevNextAndCompletion() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		PlaylistFragment fragment = showPlaylist(activity, PLAYLIST);
		play(fragment);
		MediaPlayer mp = mediaPlayer(fragment);
		assertEquals("A - 1/3", title(fragment));
		// Prev shows even on the first video, because its listener is set.
		assertEquals(View.VISIBLE, control(fragment, "prev").getVisibility());
		
		control(fragment, "next").performClick();
		assertEquals("B - 2/3", title(fragment));
		// Next reuses the same MediaPlayer with a new data source.
		assertEquals(DataSource.toDataSource("/v/b.mp4"), shadowOf(mp).getDataSource());
		control(fragment, "prev").performClick();
		assertEquals("A - 1/3", title(fragment));
		// B's preparation was cut short: once A is prepared, no spinner is left.
		idle(200);
		FrameLayout container = fragment.getVideoSurfaceContainer();
		for (int i = 0; i < container.getChildCount(); i++)
			assertFalse(container.getChildAt(i) instanceof ProgressBar);
		
		// Completion moves on; after the last video the activity goes back.
		for (String next : new String[] {"B - 2/3", "C - 3/3"}) {
			idle(200);
			videoSize(fragment, 320, 240);
			assertTrue(mp.isPlaying());
			idle(6000);
			assertEquals(next, title(fragment));
		}
		idle(200);
		videoSize(fragment, 320, 240);
		idle(6000);
		// After C completes there is nothing next, so the activity finishes.
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void playlistWithoutItsKeysShowsTheErrorThatSurvivesARotation() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		// The only entry lacks video_url and video_id.
		showPlaylist(controller.get(), "{\"start_pos\":0,\"videos\":[{\"title\":\"A\"}]}");
		idle(0);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("No Video Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		
		// The recreated activity rebuilds the shown dialog from its arguments.
		controller.recreate();
		idle(0);
		// Counts the dialogs still showing after the rotation; each one must carry the same title.
		int showing = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			showing++;
			assertEquals("No Video Available", shadowOf((AlertDialog) dialog).getTitle().toString());
		}
		assertTrue(showing > 0);
	}
	
	@Test
	public void startsOnlyWhenPreparedAndSurfaceReady() {
		ActivityController<ReplayActivity> controller = startReplay("Run", "/v/one.mp4");
		PlayerFragment fragment = fragment(controller);
		MediaPlayer mp = mediaPlayer(fragment);
		FrameLayout container = fragment.getVideoSurfaceContainer();
		// Until the video is prepared, the spinner is the topmost child of the surface container.
		assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof ProgressBar);
		
		// The surface first, then prepared.
		videoSize(fragment, 320, 240);
		surfaceCreated(fragment);
		assertFalse(mp.isPlaying());
		// Once the video is prepared after 100 ms, the player starts because the surface is
		// already there, and the spinner goes.
		idle(200);
		assertTrue(mp.isPlaying());
		assertFalse(container.getChildAt(container.getChildCount() - 1) instanceof ProgressBar);
		
		// The same aspect ratio keeps the surface; another one rebuilds it.
		VideoSurfaceView surface = fragment.getVideoSurface();
		// 640x480 has the same 4:3 ratio as 320x240, so the surface is kept; 1280x720 is 16:9, so
		// a new surface replaces the old one in the container.
		videoSize(fragment, 640, 480);
		assertSame(surface, fragment.getVideoSurface());
		videoSize(fragment, 1280, 720);
		assertNotSame(surface, fragment.getVideoSurface());
		assertEquals(1280 / 720.0, fragment.getVideoSurface().getAspectRatio(), 1e-9);
		assertEquals(-1, container.indexOfChild(surface));
		
		controller.pause();
		// Pausing the activity pauses playback; destroying it releases the player, whose shadow
		// state becomes END.
		assertFalse(mp.isPlaying());
		controller.stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}
	
	@Test
	public void controlsPauseSeekAndGoFullScreen() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		PlaylistFragment fragment = showPlaylist(activity, PLAYLIST);
		play(fragment);
		MediaPlayer mp = mediaPlayer(fragment);
		VideoControllerView controls = fragment.getControllerView();
		
		// A tap hides the shown controls, the next shows them; paused, they stay.
		tap(fragment.getVideoSurfaceContainer());
		assertFalse(controls.isShowing());
		tap(fragment.getVideoSurfaceContainer());
		assertTrue(controls.isShowing());
		Button pause = (Button) control(fragment, "pause");
		pause.performClick();
		assertFalse(mp.isPlaying());
		assertEquals("Play", pause.getText().toString());
		// Well past the 3000 ms fade timeout, the paused controls are still shown.
		idle(10000);
		assertTrue(controls.isShowing());
		
		SeekBar seekBar = (SeekBar) control(fragment, "mediacontroller_progress");
		// Moves the bar to its middle as if the user dragged it: 5000 ms times 500 over 1000 gives
		// 2500 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		idle(0);
		assertEquals(2500, mp.getCurrentPosition());
		// 2500 ms shows as 0:02 because parts of a second are dropped; the duration shows as 0:05.
		assertEquals("0:02", ((TextView) control(fragment, "time_current")).getText().toString());
		assertEquals("0:05", ((TextView) control(fragment, "time")).getText().toString());
		
		View playlist = fragment.getIntermediateViewContainer();
		// Full screen hides the playlist area, and the second press brings it back.
		control(fragment, "fullscreen").performClick();
		assertEquals(View.GONE, playlist.getVisibility());
		control(fragment, "fullscreen").performClick();
		assertEquals(View.VISIBLE, playlist.getVisibility());
	}
	
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN at (1,1) is sent.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
}
