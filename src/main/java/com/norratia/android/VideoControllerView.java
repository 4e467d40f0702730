/*
 * Shows playback controls over an anchor ViewGroup and drives a MediaPlayerControl with them.
 * setAnchorView inflates the layout and wires the buttons and seek bar. show adds this view at the
 * anchor's bottom and starts a main-looper Handler, which refreshes the times and bar on each
 * second of playback and posts a FADE_OUT that hides the view; hide removes it again. Setters
 * called before setAnchorView only store their values, and setAnchorView applies them to the new
 * widgets. setMediaPlayer must be called before any control is pressed, as the click handlers use
 * the player directly.
 */
package com.norratia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The player's controls, laid over the anchor view: title, pause/play, prev/next, times, seek
 * bar and full screen. show() hides them again after a while; show(0) keeps them up.
 */
public class VideoControllerView extends FrameLayout {
	
	/**
	 * What the controls drive.
	 */
	public interface MediaPlayerControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullScreen();
		void toggleFullScreen();
	}
	
	private static final int DEFAULT_TIMEOUT = 3000;
	/**
	 * Message codes for the handler: FADE_OUT hides the controls, and SHOW_PROGRESS refreshes them
	 * and reschedules itself.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	
	private MediaPlayerControl player;
	private ViewGroup anchor;
	/**
	 * True while this view is added to the anchor; show and hide check it so the view is added and
	 * removed only once.
	 */
	private boolean showing;
	/**
	 * Set by showReplayButton and cleared by the next press of pause/play; while it is set, that
	 * button restarts from the beginning.
	 */
	private boolean replay;
	private boolean includeTitle = true;
	private String videoTitle = "";
	private View.OnClickListener prevListener;
	private View.OnClickListener nextListener;
	
	private View titleBar;
	private TextView titleText;
	private Button pauseButton;
	private Button prevButton;
	private Button nextButton;
	private Button fullScreenButton;
	private TextView currentTime;
	private TextView endTime;
	private SeekBar progress;
	
	/**
	 * Bound to the main looper, so hide and the widget updates run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.what == FADE_OUT) {
				hide();
			} else if (message.what == SHOW_PROGRESS && player != null) {
				int position = setProgress();
				// Ticks stop once the controls hide or playback stops. The delay puts the next
				// tick on the next whole second of position: at 2300 ms it waits 700 ms.
				if (showing && player.isPlaying())
					sendEmptyMessageDelayed(SHOW_PROGRESS, 1000 - (position % 1000));
			}
		}
	};
	
	public VideoControllerView(Context context) {
		super(context);
	}
	
	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updatePausePlay();
	}
	
	/**
	 * Builds the controls into this view, which then lies over the anchor's bottom when shown.
	 */
	public void setAnchorView(ViewGroup view) {
		// Detaches from the old anchor before the field is replaced, since hide removes this view
		// from whatever anchor is set.
		hide();
		anchor = view;
		// Clears an earlier inflation so that a second call does not stack two control layouts.
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(
				Norratia.getResourceId("layout", "z_norratia_media_controller"), this, true);
		titleBar = find("title_bar");
		titleText = (TextView) find("title_text");
		pauseButton = (Button) find("pause");
		prevButton = (Button) find("prev");
		nextButton = (Button) find("next");
		fullScreenButton = (Button) find("fullscreen");
		currentTime = (TextView) find("time_current");
		endTime = (TextView) find("time");
		progress = (SeekBar) find("mediacontroller_progress");
		
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPauseResume();
			}
		});
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.toggleFullScreen();
				updateFullScreen();
				show();
			}
		});
		// The bar works in thousandths of the duration; setProgress and the seek below both use
		// this scale.
		progress.setMax(1000);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				// Only user drags seek. The long arithmetic keeps duration times value from
				// overflowing int: a 5000 ms video at value 500 seeks to 2500 ms.
				if (fromUser && player != null)
					player.seekTo((int) ((long) player.getDuration() * value / 1000));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Keeps the controls up while dragging; show(0) posts a progress tick, which is
				// removed at once so the bar is not moved under the finger.
				show(0);
				handler.removeMessages(SHOW_PROGRESS);
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// On release, the normal timeout and the ticks start again.
				show();
			}
		});
		// Applies the values that the setters stored before the widgets existed.
		setPrevNextListeners(prevListener, nextListener);
		setVideoTitle(videoTitle);
		setIncludeTitle(includeTitle);
	}
	
	private View find(String name) {
		return findViewById(Norratia.getResourceId("id", name));
	}
	
	public void show() {
		show(DEFAULT_TIMEOUT);
	}
	
	/**
	 * A timeout of 0 keeps the controls up until hide().
	 */
	public void show(int timeout) {
		// Without an anchor there is nowhere to show the controls, so calls before setAnchorView
		// do nothing.
		if (anchor == null)
			return;
		if (!showing) {
			anchor.addView(this, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			showing = true;
		}
		setProgress();
		updatePausePlay();
		updateFullScreen();
		// Drops any earlier fade so that only the new timeout counts, along with any queued tick
		// ahead of the fresh one.
		removeHandlerMessages();
		handler.sendEmptyMessage(SHOW_PROGRESS);
		if (timeout != 0)
			handler.sendEmptyMessageDelayed(FADE_OUT, timeout);
	}
	
	public void hide() {
		if (anchor != null && showing)
			anchor.removeView(this);
		// Stops the progress ticks; a FADE_OUT that is still queued only calls hide again.
		handler.removeMessages(SHOW_PROGRESS);
		showing = false;
	}
	
	public boolean isShowing() {
		return showing;
	}
	
	public void removeHandlerMessages() {
		handler.removeMessages(FADE_OUT);
		handler.removeMessages(SHOW_PROGRESS);
	}
	
	/**
	 * Shows the position, the buffered part and the duration; returns the position.
	 */
	public int setProgress() {
		if (player == null || progress == null)
			return 0;
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		// A duration of zero or less leaves the bar where it is and avoids division by zero; the
		// times are still written.
		if (duration > 0)
			progress.setProgress((int) (1000L * position / duration));
		// A buffer percentage of 0 to 100, times 10, fits the 0 to 1000 scale.
		progress.setSecondaryProgress(player.getBufferPercentage() * 10);
		endTime.setText(formatTime(duration));
		currentTime.setText(formatTime(position));
		return position;
	}
	
	private static String formatTime(int millis) {
		// Negative values count as zero, and parts of a second are dropped: 2500 ms shows as 0:02
		// and 3725000 ms as 1:02:05.
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
	
	/**
	 * The buttons show only while a listener is set.
	 */
	public void setPrevNextListeners(View.OnClickListener prev, View.OnClickListener next) {
		prevListener = prev;
		nextListener = next;
		// Before setAnchorView, only the listeners are stored.
		if (prevButton == null)
			return;
		prevButton.setOnClickListener(prev);
		prevButton.setVisibility(prev != null ? View.VISIBLE : View.GONE);
		nextButton.setOnClickListener(next);
		nextButton.setVisibility(next != null ? View.VISIBLE : View.GONE);
	}
	
	public void setVideoTitle(String title) {
		videoTitle = title;
		if (titleText != null)
			titleText.setText(title);
	}
	
	public void setIncludeTitle(boolean include) {
		includeTitle = include;
		if (titleBar != null)
			titleBar.setVisibility(include ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Turns pause/play into a replay button until it is pressed.
	 */
	public void showReplayButton() {
		replay = true;
		updatePausePlay();
		show(0);
	}
	
	private void doPauseResume() {
		// Replay restarts from the beginning instead of resuming at the end.
		if (replay) {
			replay = false;
			player.seekTo(0);
			player.start();
		} else if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
		updatePausePlay();
	}
	
	private void updatePausePlay() {
		if (pauseButton == null || player == null)
			return;
		// The replay label takes precedence over the playing state.
		pauseButton.setText(replay ? "Replay" : player.isPlaying() ? "Pause" : "Play");
	}
	
	private void updateFullScreen() {
		if (fullScreenButton == null || player == null)
			return;
		fullScreenButton.setText(player.isFullScreen() ? "Exit" : "Full");
	}
}
