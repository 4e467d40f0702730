/*
 * Drives the SDK from start to finish under Robolectric and prints what it sees, with no
 * assertions. First it registers pass-through encoders and points every SDK URL at a StubServer.
 * Then it records 60 generated frames with sound and presses Share in NorratiaActivity, idling the
 * main looper until the upload finishes. Last, it opens ReplayActivity on the uploaded URL. The
 * media registrations must come before the code that reads them: the MP4 path before recording,
 * and the video URL before the replay activity is built.
 */
package com.norratia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.norratia.stub.StubServer;

/**
 * What a game does with the SDK, on Robolectric's device, against the stand-in server:
 * record two seconds, share the video by email from the Norratia view, then replay it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	
	private static final int WIDTH = 128;
	private static final int HEIGHT = 72;
	
	@Test
	public void play() throws Exception {
		// The device's part: encoders that take a whole frame.
		for (String type : new String[] {"video/avc", "audio/mp4a-latm"})
			ShadowMediaCodec.addEncoder(type, new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 2, WIDTH * HEIGHT * 2, (in, out) -> out.put(in)));
		// Built with the same key and secret that init gets below.
		StubServer server = new StubServer("example-key", "example-secret");
		
		Norratia.init(RuntimeEnvironment.getApplication(), "example-key", "example-secret");
		Norratia.setServerUrl(server.url());
		// Buckets land under the server's s3/ path, so getStorageUrl("videos") gives server.url()
		// + "s3/videos/", where server.object("videos", ...) later finds the upload.
		Norratia.setStorageUrl(server.url() + "s3/");
		Norratia.setStorageDirectory(Files.createTempDirectory("example-game").toString());
		
		// Two seconds of play: a bar moving across the frame and a 440 Hz tone in stereo.
		Norratia.startRecording(WIDTH, HEIGHT, 2);
		Video video = Norratia.getVideo();
		// Registered before any byte is written, so Robolectric's retriever and player already
		// know this path when the finished file is read.
		thumbnailable(video.getMp4Path());
		// 1470 samples per 30 fps frame.
		int samplesPerFrame = 44100 / 30;
		for (int frame = 0; frame < 60; frame++) {
			byte[] yuv = new byte[WIDTH * HEIGHT * 3 / 2];
			for (int y = 0; y < HEIGHT; y++)
				yuv[y * WIDTH + frame * WIDTH / 60] = (byte) 255;
			Norratia.writeVideoFrame(yuv);
			// 1470 samples × 2 channels × 2 bytes = 5880 bytes.
			byte[] pcm = new byte[samplesPerFrame * 4];
			for (int i = 0; i < samplesPerFrame; i++) {
				// The phase uses the absolute sample index, so the tone runs on across frames
				// without a jump; 8000 stays well inside the short range.
				short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * samplesPerFrame + i) / 44100));
				for (int channel = 0; channel < 2; channel++) {
					// Little-endian 16-bit: the low byte goes first, and the shift by 8 gives the
					// high byte, for both interleaved channels.
					pcm[i * 4 + channel * 2] = (byte) sample;
					pcm[i * 4 + channel * 2 + 1] = (byte) (sample >> 8);
				}
			}
			Norratia.writeAudioSamples(pcm);
			// Video frames are stamped with wall-clock time since startRecording, so this pause
			// spreads the 60 frames over about two seconds.
			Thread.sleep(33);
		}
		Norratia.stopRecording();
		System.out.println("Recorded " + video.getMp4File().length() + " bytes, ready: " + video.isReady());
		
		// The player opens the Norratia view, writes a title and shares by email.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Norratia.showView(game);
		// Builds the view from the intent that showView started, as the device would.
		NorratiaActivity view = Robolectric.buildActivity(NorratiaActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		((EditText) view.findViewById(Norratia.getResourceId("id", "description"))).setText("My best level");
		((CompoundButton) view.findViewById(Norratia.getResourceId("id", "email"))).setChecked(true);
		// No network is checked, so share() skips sign-in and goes straight to the upload.
		view.findViewById(Norratia.getResourceId("id", "share")).performClick();
		// At most 1000 × 20 ms = 20 s. Idling runs the runOnUiThread posts that the upload
		// callbacks make.
		for (int i = 0; i < 1000 && video.uploadStatus != Video.VideoUploadStatus.KC_UPLOAD_COMPLETED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// onUploadParamsReceived starts a chooser, and the ACTION_SEND email intent sits inside it
		// under EXTRA_INTENT.
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("Video id: " + video.videoId);
		System.out.println("Video URL: " + video.videoUrl);
		System.out.println("Email text: " + email.getStringExtra(Intent.EXTRA_TEXT));
		System.out.println("Stand-in stored " + server.object("videos", video.videoId).length + " video bytes and "
				+ server.object("thumbnails", video.videoId + "-thumbnail").length + " thumbnail bytes");
		System.out.println("Stand-in got the title: " + server.received("/api/video/upload/params/").get(0).get("json"));
		
		// Later the game replays the video.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.videoUrl), new ShadowMediaPlayer.MediaInfo(2000, 100));
		Intent replay = new Intent(game, ReplayActivity.class)
				.putExtra("title", video.shareTitle).putExtra("video_url", video.videoUrl).putExtra("video_id", video.videoId);
		ReplayActivity replayActivity = Robolectric.buildActivity(ReplayActivity.class, replay).setup().get();
		PlayerFragment player = (PlayerFragment) replayActivity.getSupportFragmentManager().findFragmentById(1234321);
		// 200 ms is longer than the 100 ms preparation delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Reflection reaches the MediaPlayer and its size listener so the test can play the
		// device's part.
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player.player, "mediaPlayer");
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(mediaPlayer, "mOnVideoSizeChangedListener");
		sizeListener.onVideoSizeChanged(mediaPlayer, WIDTH, HEIGHT);
		SurfaceHolder holder = player.getVideoSurface().getHolder();
		// Robolectric's fake surface never gets created on its own, so surfaceCreated is delivered
		// to each registered callback.
		for (SurfaceHolder.Callback callback : shadowOf(player.getVideoSurface()).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Replaying \"" + video.shareTitle + "\" from " + video.videoUrl + ", playing: " + mediaPlayer.isPlaying());
		server.stop();
	}
	
	/**
	 * The device's part: a frame that its thumbnail maker finds in the file, and a player
	 * that knows the file.
	 */
	private static void thumbnailable(String path) {
		DataSource source = DataSource.toDataSource(path);
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 100));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(WIDTH));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(HEIGHT));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(source, 1000000, Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
	}
}
