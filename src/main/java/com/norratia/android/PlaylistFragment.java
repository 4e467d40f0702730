/*
 * Fills PlayerFragment's current video fields from its JSON argument, which is either a single
 * video or a "videos" array with a "start_pos", and shows a web view next to the player. Prev and
 * next controls, and the end of a playlist video, move currVideoIndex and call loadCurrentVideo.
 * That method points the reset player at the new URL and reloads the web view for the new id.
 * Going past the last video leaves through the activity's back handling, while a single video
 * shows the replay button instead. setFullScreen switches between a video-only layout and one
 * shared with the web view container.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class PlaylistFragment extends PlayerFragment {
	
	@Override
	protected boolean initPlayerAndIntermediateView() {
		// The presence of "videos" decides the mode here, in handleVideoCompletion and in the
		// title format.
		boolean isPlaylist = jsonData.has("videos");
		try {
			if( isPlaylist ) {
				currVideoIndex = jsonData.getInt("start_pos");
				numVideosInPlaylist = jsonData.getJSONArray("videos").length();

				final JSONObject json = 
						jsonData.getJSONArray("videos").getJSONObject(currVideoIndex);
				currVideoTitle = json.getString("title");
				currVideoUrl = json.getString("video_url");
				currVideoId = json.getString("video_id");

				controllerView.setPrevNextListeners(new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						prevVideo();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						nextVideo();
					}
				});
			} else {
				// -1 and 0 mark single-video mode, where prev and next are not wired.
				currVideoIndex = -1;
				numVideosInPlaylist = 0;
				currVideoTitle = jsonData.getString("title");
				currVideoUrl = jsonData.getString("video_url");
				currVideoId = jsonData.getString("video_id");
			}
		} catch( JSONException e ) {
			e.printStackTrace();
			final ErrorDialogFragment errorDialog = 
					new ErrorDialogFragment("No Video Available", 
							"That video can't be loaded right now.");
			errorDialog.show(getActivity().getSupportFragmentManager(), "");
			// false makes onCreateView return without touch handling or loading.
			return false;
		}
		
		if( jsonData.has("videos") )
			controllerView.setVideoTitle(currVideoTitle + " - " + 
					(currVideoIndex + 1) + "/" + numVideosInPlaylist);
		else
			controllerView.setVideoTitle(currVideoTitle);

		controllerView.setIncludeTitle(false);
		player.disableFullScreen(false);

		intermediateView = 
				(ClickCorrectWebView)rootView.findViewById(
						Norratia.getResourceId("id", "intermediateView"));
		intermediateView.setWebViewClient(new PlaylistWebViewClient());
		intermediateView.getSettings().setJavaScriptEnabled(true);
		WebViewLoader.load(intermediateView, 0, 1, currVideoId);
		intermediateView.setVisibility(View.VISIBLE);
		
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Norratia.debugLog("PlaylistFragment.onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Norratia.debugLog("PlaylistFragment.onResume()");
	}
	
	@Override
	protected void setFullScreen(boolean full) {
		// These params only apply if the surface container's parent is a LinearLayout.
		final LinearLayout.LayoutParams videoLayout = 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						0);
		
		final LinearLayout playlistLayout = 
				getIntermediateViewContainer();

		if( full ) {
			playlistLayout.setVisibility(View.GONE);
			getControllerView().setIncludeTitle(true);
			videoLayout.width = LinearLayout.LayoutParams.FILL_PARENT;
			videoLayout.height = LinearLayout.LayoutParams.FILL_PARENT;
		} else {
			playlistLayout.setVisibility(View.VISIBLE);
			getControllerView().setIncludeTitle(false);
			videoLayout.width = LinearLayout.LayoutParams.FILL_PARENT;
			// Height 0 with weight 3 lets the LinearLayout share its height by weight among the
			// container and its siblings.
			videoLayout.height = 0;
			videoLayout.weight = 3;
		}
		
		getVideoSurfaceContainer().setLayoutParams( videoLayout );
	}
	
	@Override
	protected void handleVideoCompletion() {
		if( jsonData.has("videos") )
			nextVideo();
		else
			controllerView.showReplayButton();
	}

	/**
	 * Does nothing at index 0. synchronized lets only one caller at a time on this fragment change
	 * the index and load.
	 */
	public synchronized void prevVideo() {
		if( currVideoIndex > 0 ) {
			currVideoIndex--;
			loadCurrentVideo();
		}
	}

	public synchronized void nextVideo() {
		// Example: with 5 videos, index 3 moves to 4, but index 4 leaves through onBackPressed. In
		// single mode -1 < -1 fails, so it leaves at once.
		if( currVideoIndex < numVideosInPlaylist - 1 ) {
			currVideoIndex++;
			loadCurrentVideo();
		} else {
			getActivity().onBackPressed();
		}
	}

	private void loadCurrentVideo() {
		// A read failure shows the dialog and returns before the player is touched.
		try {
			currVideoTitle =
					jsonData.getJSONArray("videos").getJSONObject(currVideoIndex).getString("title");
			currVideoUrl = 
					jsonData.getJSONArray("videos").getJSONObject(currVideoIndex).getString("video_url");
			currVideoId =
					jsonData.getJSONArray("videos").getJSONObject(currVideoIndex).getString("video_id");
			
			Norratia.debugLog("  playing video...");
			Norratia.debugLog("    index: " + currVideoIndex);
			Norratia.debugLog("    title: " + currVideoTitle);
			Norratia.debugLog("    url: " + currVideoUrl);
			Norratia.debugLog("    id: " + currVideoId);
		} catch (JSONException e) {
			e.printStackTrace();
			final ErrorDialogFragment errorDialog = 
					new ErrorDialogFragment("No Video Available", 
							"That video can't be loaded right now.");
			errorDialog.show(getActivity().getSupportFragmentManager(), "");
			return;
		}

		try {
			// Pending controller messages are cleared before the player is reset and given the new
			// URL.
			controllerView.removeHandlerMessages();
			player.reset();
			player.setDataSource(currVideoUrl);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			final ErrorDialogFragment errorDialog = 
					new ErrorDialogFragment("Media Player Error", 
							"The video data could not be read.");
			errorDialog.show(getActivity().getSupportFragmentManager(), "");
		}
		
		// The title is updated even when player setup failed above.
		controllerView.setVideoTitle(currVideoTitle + " - " + 
				(currVideoIndex + 1) + "/" + numVideosInPlaylist);
		
		WebViewLoader.load(intermediateView, 0, 1, currVideoId);
	}

	final class PlaylistWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher matcher = pattern.matcher(url);

			if( matcher.find() && matcher.group(1).length() > 0 )
				return true;
			else 
				return false;
		}
		
		@Override
		public void onPageFinished( WebView webView, String url ) {
			// Removes any child views of the web view after each page load.
			webView.removeAllViews();
		}
	}
}
