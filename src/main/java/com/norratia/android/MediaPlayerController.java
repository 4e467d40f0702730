package com.norratia.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.IOException;

// Intended as a MediaPlayerControl for VideoControllerView, this is used to give PlayerFragment all of the functionality implemented by MediaPlayer.
// Each method implemented takes the requested action and passes it along to the mediaPlayer object, except in the event that the MediaPlayer's state does
// not allow such an action. In that case, the state is set to ERROR, and an error is logged by calling Norratia.debugLog().
final class MediaPlayerController implements
						             MediaPlayer.OnBufferingUpdateListener, // Buffer progress updates
						             MediaPlayer.OnCompletionListener, // Video completion
						             MediaPlayer.OnPreparedListener, // Playback start
						             MediaPlayer.OnSeekCompleteListener, // Seek completion
						             MediaPlayer.OnVideoSizeChangedListener, // Video size changes
                					 VideoControllerView.MediaPlayerControl {
	
	/**
	 * Tracked lifecycle of the wrapped MediaPlayer. A call made in a state that does not allow it
	 * moves to ERROR, and only reset() leads back to IDLE.
	 */
	enum PlayerState {IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED, ERROR, END};
	
	private PlayerState state;
	private MediaPlayer mediaPlayer;
	private PlayerFragment fragment;
	private int bufferPercentage;
	private boolean fullScreen;
	
	/**
	 * Starts in IDLE with full screen on, and routes every MediaPlayer callback back to this
	 * object.
	 */
	public MediaPlayerController(PlayerFragment fragment) {
		super();
		state = PlayerState.IDLE;
		this.bufferPercentage = 0;
		this.fragment = fragment;
		this.fullScreen = true;
		
		// Set up the MediaPlayer object
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// We need to know when the SurfaceHolder is prepared
		mediaPlayer.setOnPreparedListener(this);
		// And give feedback to the ControllerView when seek events complete
		mediaPlayer.setOnSeekCompleteListener(this);
		// And hand off to the fragment when playback completes
		mediaPlayer.setOnCompletionListener(this);
		// We would like to know how far playback has buffered, for display by the ControllerView
		mediaPlayer.setOnBufferingUpdateListener(this);
		// And finally, we need to change the SurfaceHolder's size when the video size changes
		mediaPlayer.setOnVideoSizeChangedListener(this);
	}
	
	// Disables fullscreen
	public void disableFullScreen(boolean ignored) {
		this.fullScreen = false;
	}
	
	/**
	 * Moves to END from any state. mediaPlayer is never recreated, so this controller cannot play
	 * again afterwards.
	 */
	public synchronized void release() {
		Norratia.debugLog("MediaPlayerController.release()");
		state = PlayerState.END;
		mediaPlayer.release();
	}
	
	public void setDisplay(SurfaceHolder sh) {
		mediaPlayer.setDisplay(sh);
	}
	
	public synchronized void prepareAsync() {
		Norratia.debugLog("MediaPlayerController.prepareAsync()");
		// Only valid from INITIALIZED or STOPPED. Otherwise the player is left untouched and the
		// state becomes ERROR.
		if (state != PlayerState.INITIALIZED &&
			state != PlayerState.STOPPED) {
			state = PlayerState.ERROR;
			Norratia.debugLog("PlayerFragmentMediaPlayer: could not call prepareAsync()!");
			return;
		}
		state = PlayerState.PREPARING;
        FrameLayout waitingLayout = fragment.getVideoSurfaceContainer();
        // The waiting indicator inserted here is removed in onPrepared().
        WaitingProgressBarInserter.insertInto(waitingLayout);
		mediaPlayer.prepareAsync();
	}
	
	public synchronized void reset() {
		Norratia.debugLog("MediaPlayerController.reset()");
		state = PlayerState.IDLE;
		mediaPlayer.reset();
	}
	
	public synchronized void setDataSource(String url) throws IOException {
		Norratia.debugLog("MediaPlayerController.setDataSource(" + url + ")");
		// Only valid from IDLE, so call reset() before loading another URL.
		if (state == PlayerState.IDLE) {
			state = PlayerState.INITIALIZED;
			mediaPlayer.setDataSource(url);
		} else {
			state = PlayerState.ERROR;
			Norratia.debugLog("PlayerFragmentMediaPlayer: could not set data source!");
		}
	}
	
	public synchronized void start() {
		Norratia.debugLog("MediaPlayerController.start()");
		// COMPLETED is allowed so a finished video can be played again.
		if (state != PlayerState.PREPARED &&
			state != PlayerState.STARTED &&
			state != PlayerState.PAUSED &&
			state != PlayerState.COMPLETED) {
			state = PlayerState.ERROR;
			Norratia.debugLog("PlayerFragmentMediaPlayer: could not start playback!");
			return;
		}
		state = PlayerState.STARTED;
		mediaPlayer.start();
		
		// When playback starts, show the controller for a bit
		fragment.getControllerView().show();
	}
	
	public synchronized void stop() {
		Norratia.debugLog("MediaPlayerController.stop()");
		// STOPPED is accepted, so stopping twice is not an error. After stopping, prepareAsync()
		// is needed before start().
		if (state != PlayerState.PREPARED &&
			state != PlayerState.STARTED &&
			state != PlayerState.STOPPED &&
			state != PlayerState.PAUSED &&
			state != PlayerState.COMPLETED) {
			state = PlayerState.ERROR;
			Norratia.debugLog("PlayerFragmentMediaPlayer: could not stop playback!");
			return;
		}
		state = PlayerState.STOPPED;
		mediaPlayer.stop();
	}
	
	public synchronized void pause() {
		Norratia.debugLog("MediaPlayerController.pause()");
		if (state != PlayerState.STARTED &&
			state != PlayerState.PAUSED &&
			state != PlayerState.COMPLETED) {
			state = PlayerState.ERROR;
			Norratia.debugLog("PlayerFragmentMediaPlayer: could not pause playback!");
			return;
		}
		// The state changes before the controller is shown and the player is paused.
		state = PlayerState.PAUSED;
		
		// When playback pauses, show the controller
		fragment.getControllerView().show(0);
		mediaPlayer.pause();
	}
	
	public synchronized int getDuration() {
		// An early query in IDLE, INITIALIZED or PREPARING returns -1. It also puts the controller
		// into ERROR, so later calls fail as well.
		if (state != PlayerState.PREPARED &&
			state != PlayerState.STARTED &&
			state != PlayerState.PAUSED &&
			state != PlayerState.STOPPED &&
			state != PlayerState.COMPLETED) {
			Norratia.debugLog("PlayerFragmentMediaPlayer: could not get duration in state " + state + "!");
			state = PlayerState.ERROR;
			return -1;
		}
		
		return mediaPlayer.getDuration();
	}
	
	public int getCurrentPosition() {
		// Not synchronized, and it refuses only in ERROR. It returns -1 there and passes through
		// in every other state.
		if (state == PlayerState.ERROR) {
			Norratia.debugLog("PlayerFragmentMediaPlayer: could not get current position!");
			return -1;
		}
		return mediaPlayer.getCurrentPosition();
	}
	
	public synchronized void seekTo(int pos) {
		if (state != PlayerState.PREPARED &&
			state != PlayerState.STARTED &&
			state != PlayerState.PAUSED &&
			state != PlayerState.COMPLETED) {
				state = PlayerState.ERROR;
				Norratia.debugLog("PlayerFragmentMediaPlayer: could not seek!");
				return;
		}
		// The state does not change. onSeekComplete() refreshes the controller's progress.
		mediaPlayer.seekTo(pos);
	}
	
	public boolean isPlaying() {
		// Reads the tracked state, not mediaPlayer. It turns false once onCompletion() sets
		// COMPLETED.
		if (state == PlayerState.STARTED) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The last value from onBufferingUpdate(), 0 until the first update arrives.
	 */
	public int getBufferPercentage() {
		return bufferPercentage;
	}
	
	public boolean canPause() {
		// Accepts the same states as pause(), so the control is not offered where pause() would
		// set ERROR.
		if (state != PlayerState.STARTED &&
			state != PlayerState.PAUSED &&
			state != PlayerState.COMPLETED) {
			return false;
		}
		return true;
	}
	
	/**
	 * Always true, although seekTo() refuses and sets ERROR before PREPARED.
	 */
	public boolean canSeekBackward() {
		return true;
	}
	
	public boolean canSeekForward() {
		return true;
	}
	
	public boolean isFullScreen() {
		return fullScreen;
	}
	
	public void toggleFullScreen() {
		Norratia.debugLog("MediaPlayerController.toggleFullscreen()");
		// The flag is flipped first, then the new value is pushed to the fragment.
		fullScreen = !fullScreen;
		fragment.setFullScreen(fullScreen);
	}
	
	// Necessary to implement the MediaPlayer.OnSeekCompleteListener interface
	// Updates the ControllerView with the new playback position, if any, once
	// seek completes
	public void onSeekComplete(MediaPlayer mp) {
		fragment.getControllerView().setProgress();
	}
	
	// Necessary to implement the MediaPlayer.OnPreparedListener interface
	// Hooks up the ControllerView and notifies the fragment once the MediaPlayer is prepared
	public synchronized void onPrepared(MediaPlayer mp) {
		Norratia.debugLog("MediaPlayerController.onPrepared()");
		// PREPARED is set before the controller view is wired to this object, so its calls back in
		// see a prepared player.
		state = PlayerState.PREPARED;
		fragment.getControllerView().setMediaPlayer(this);
		fragment.getControllerView().setAnchorView(fragment.getVideoSurfaceContainer());
        FrameLayout waitingLayout = fragment.getVideoSurfaceContainer();
        WaitingProgressBarInserter.removeFrom(waitingLayout);
		fragment.sendPreparedMsg();
	}
	
	// Necessary to implement the MediaPlayer.OnCompletionListener interface
	// Lets the fragment handle the end of the video
	public synchronized void onCompletion(MediaPlayer mp) {
	    Norratia.debugLog("MediaPlayerController.onCompletion()");
		// COMPLETED keeps start(), pause() and seekTo() allowed, and makes isPlaying() false.
		state = PlayerState.COMPLETED;
        fragment.resetStartHandler();
        fragment.handleVideoCompletion();
	}

	// Necessary to implement the OnBufferingUpdateListener interface
	// Stores the current video buffer percentage for the ControllerView
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Norratia.debugLog("MediaPlayerController.onBufferingUpdate(..., " + percent + ")");
		this.bufferPercentage = percent;
	}
	
	// Necessary to implement the OnVideoSizeChangedListener interface
	// Changes the SurfaceHolder's size to reflect the new video size.
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Norratia.debugLog("MediaPlayerController.onVideoSizeChanged(..., " + width + ", " + height + ")");
		// The fragment rebuilds the surface view for the new video dimensions.
		fragment.createSurfaceView(width, height);
	}
}
