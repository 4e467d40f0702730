/*
 * Plays one video inside a fragment whose layout holds a surface container and an intermediate
 * view. onCreateView parses the "jsonString" argument and lets initPlayerAndIntermediateView fill
 * the current video fields; that hook returns false here, so only a subclass gets further. It then
 * sets the player's data source and starts asynchronous preparation. Playback starts only after
 * PlayerHandler has seen both a prepared message and a surface-ready message, in either order.
 * createSurfaceView and surfaceCreated send the surface message, and sendPreparedMsg sends the
 * prepared one. setFullScreen and handleVideoCompletion do nothing here and are left for
 * subclasses.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends Fragment implements SurfaceHolder.Callback {
	
	protected View rootView;
	private FrameLayout surfaceContainer;
	private VideoSurfaceView videoSurface;
	protected VideoControllerView controllerView;
	protected MediaPlayerController player;
	protected ClickCorrectWebView intermediateView;
	protected JSONObject jsonData;
	protected String currVideoTitle;
	protected String currVideoUrl;
	protected int currVideoIndex;
	protected String currVideoId;
	protected int numVideosInPlaylist;
	/**
	 * Holds the fragment only weakly and keeps the prepared and surface bits between messages;
	 * messages are handled on the looper of the thread that created the fragment.
	 */
	private Handler messageHandler = new PlayerHandler(this);

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(
				Norratia.getResourceId("layout", "z_norratia_fragment_player"), container, false);
		Bundle bundle = getArguments();

		try {
			jsonData = new JSONObject(bundle.getString("jsonString", ""));
		} catch( JSONException e ) {
			e.printStackTrace();
			jsonData = new JSONObject();
			final ErrorDialogFragment errorDialog = 
					new ErrorDialogFragment("No Video Available", 
							"That video can't be loaded right now.");
			errorDialog.show(getActivity().getSupportFragmentManager(), "");
			// An unreadable argument ends here with an empty object, an error dialog and a view
			// with no player, so controller and player stay null; onPause and onDetach check for
			// that.
			return rootView;
		}

		surfaceContainer = (FrameLayout)rootView.findViewById(
				Norratia.getResourceId("id", "videoSurfaceContainer"));

		controllerView = new VideoControllerView(getActivity());
		player = new MediaPlayerController(this);

		// A false return means no touch handling, no activity link and no loading.
		if( !initPlayerAndIntermediateView() )
			return rootView;
		
		surfaceContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press toggles: a visible controller is hidden, otherwise it is shown,
				// with 0 passed when the player is not playing.
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					if( controllerView.isShowing() )
						controllerView.hide();
					else if( player.isPlaying() )
						controllerView.show();
					else
						controllerView.show(0);
				}
				// Returning true consumes the whole gesture, so later events of it come here too.
				return true;
			}
		});

		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch reaching the root, so touches are not passed on to views
				// behind the fragment.
				return true;
			}
		});

		if( getActivity() instanceof ReplayActivity ) {
			final ReplayActivity activity = (ReplayActivity)getActivity();
			// Lets the activity hold this fragment again after recreation, when it did not create
			// it itself.
			activity.setFragment(this);
		}

		try {
			player.setDataSource(currVideoUrl);
			// Preparation finishes later; playback waits for sendPreparedMsg and a surface-ready
			// message.
			player.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			final ErrorDialogFragment errorDialog = 
					new ErrorDialogFragment("Media Player Error", 
							"The media player source could not be set.");
			errorDialog.show(getActivity().getSupportFragmentManager(), "");
		} catch (IOException e) {
			e.printStackTrace();
			final ErrorDialogFragment errorDialog = 
					new ErrorDialogFragment("Media Player Error", 
							"The video data could not be read.");
			errorDialog.show(getActivity().getSupportFragmentManager(), "");
		}

		return rootView;
	}
	
	protected boolean initPlayerAndIntermediateView() {
		return false;
	}
	
	protected void setFullScreen(boolean full) {}

	/**
	 * Builds or reuses the surface for a video of the given size. Example: 1280x720 gives a ratio
	 * of 1.777…; a later 1920x1080 video gives the same ratio, so the old surface is kept. A
	 * height of 0 or less gives -1.0.
	 */
	public void createSurfaceView( int videoWidth, int videoHeight ) {
		final double aspectRatio = 
				( ( videoHeight > 0 )? (double)videoWidth / videoHeight : -1.0 );

		// reuse the existing surface when the aspect ratio has not changed
		if( videoSurface == null || videoSurface.getAspectRatio() != aspectRatio ) {
			Norratia.debugLog("Creating new SurfaceView...");
			if( videoSurface != null )
				Norratia.debugLog("New aspect ratio: " + aspectRatio + 
						", old aspect ratio: " + videoSurface.getAspectRatio());
			videoSurface = new VideoSurfaceView(getActivity(), videoWidth, videoHeight);
			// surfaceCreated on this fragment sends the ready message once the new surface exists.
			videoSurface.getHolder().addCallback(this);
		} else {
			// A reused surface gets no new surfaceCreated callback, so the ready bit is sent here
			// instead.
			messageHandler.sendEmptyMessage(2);
			return;
		}

		// The fixed id lets the next call find the surface added here and remove it before adding
		// its replacement.
		videoSurface.setId(123456);
		View view = surfaceContainer.findViewById(123456);
		if( view != null )
			surfaceContainer.removeView(view);
		// Index 0 puts the surface first among the container's children, so it is drawn beneath
		// them.
		surfaceContainer.addView(videoSurface,0,
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT,
						Gravity.CENTER));
	}

	/**
	 * Merges two events into one start: bit 1 marks prepared, bit 2 marks surface ready, and
	 * message 0 clears both. Example: what=2 makes state 2, then what=1 makes 3, which starts the
	 * player and sets state back to 0.
	 */
	static final class PlayerHandler extends Handler {		
		private final WeakReference<PlayerFragment> fragmentRef;
		private int state;
		
		PlayerHandler( PlayerFragment fragment ) {
			fragmentRef = new WeakReference<PlayerFragment>( fragment );
			state = 0;
		}
		
		@Override
		public final void handleMessage( Message message ) {
			Norratia.debugLog("handleMessage with msg.what: " + message.what);
			PlayerFragment fragment = fragmentRef.get();

			switch( message.what ) {
			case 0: // reset
				state = 0;
				break;
			case 1: // player prepared
				state |= 1;
				break;
			case 2: // surface ready
				state |= 2;
				// The display is attached as soon as the surface is ready, even if preparation has
				// not finished yet.
				fragment.player.setDisplay(
						fragment.videoSurface.getHolder());
				break;
			}
			
			Norratia.debugLog("handler state is now " + state);

			if( state == 3 ) { // prepared and surface ready
				Norratia.debugLog("handler starting player");
				fragment.player.start();
				
				final FragmentActivity activity = fragment.getActivity();
				// On a NorratiaActivity the video is started and then paused at once if another tab
				// is showing.
				if( activity instanceof NorratiaActivity ) {
					final NorratiaActivity norratiaActivity = (NorratiaActivity)activity;
					String watchText = norratiaActivity.getWatchText();
					if( !norratiaActivity.getCurrentTabText().equals(watchText) )
						fragment.player.pause();
				}
				
				// After this reset, a new video needs both messages again before it starts.
				state = 0;
			}
		}
	}

	/**
	 * Needs createSurfaceView to have run first; until then videoSurface is null.
	 */
	public void setVideoDims(int width, int height) {
		videoSurface.setVideoSize(width, height);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, 
			int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		messageHandler.sendEmptyMessage(2);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
	
	protected void handleVideoCompletion() {}

	public void pausePlayer() {
		player.pause();
	}

	@Override
	public void onPause() {
		super.onPause();
		// player is null when onCreateView returned early after a parse failure.
		if( player != null && player.canPause() )
			player.pause();
	}

	@Override
	public void onDetach() {
		// Pending controller messages are removed first; then the player is reset and released, so
		// it is not used after detach.
		super.onDetach();
		if( controllerView != null )
			controllerView.removeHandlerMessages();
		if( player != null ) {
			player.reset();
			player.release();
		}
	}
	
	public LinearLayout getIntermediateViewContainer() {
		return (LinearLayout)rootView.findViewById(
				Norratia.getResourceId("id", "intermediateViewContainer"));
	}
	
	public FrameLayout getVideoSurfaceContainer() {
		return surfaceContainer;
	}
	
	public VideoSurfaceView getVideoSurface() {
		return videoSurface;
	}
	
	public VideoControllerView getControllerView() {
		return controllerView;
	}
	
	/**
	 * Clears both bits, so a start needs fresh prepared and surface messages.
	 */
	public void resetStartHandler() {
		messageHandler.sendEmptyMessage(0);
	}
	
	public void sendPreparedMsg() {
		messageHandler.sendEmptyMessage(1);
	}
}
