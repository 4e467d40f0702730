/*
 * Shows the Share and Watch tabs and reacts to the current Video's events. onCreate wires the
 * views, registers as the video's listener and adds the Watch playlist if the file is already
 * muxed. The Share button runs share(), which signs in to the first chosen network that has no
 * token, or else stores a Sharer and starts the upload. Video callbacks update the status line on
 * the UI thread. onUploadParamsReceived posts to the networks and opens the email chooser, and
 * onMuxingFinished adds the playlist.
 */
package com.norratia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Norratia view: a Share tab that uploads and shares the latest video, and a Watch tab
 * that plays it.
 */
public class NorratiaActivity extends FragmentActivity implements VideoStatusListener {
	
	private TabHost tabHost;
	private EditText titleField;
	private CompoundButton facebook;
	private CompoundButton twitter;
	private CompoundButton youtube;
	private CompoundButton email;
	private TextView status;
	private Sharer sharer;
	/**
	 * Guards showVideo, which both onCreate and onMuxingFinished can call; without it the playlist
	 * fragment could be added twice.
	 */
	private boolean watchAdded;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Norratia.getResourceId("layout", "z_norratia_activity"));
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		// The tab tags are the displayed texts, which onTabChanged compares with getWatchText.
		tabHost.addTab(tabHost.newTabSpec(getShareText()).setIndicator(getShareText())
				.setContent(Norratia.getResourceId("id", "shareTab")));
		tabHost.addTab(tabHost.newTabSpec(getWatchText()).setIndicator(getWatchText())
				.setContent(Norratia.getResourceId("id", "watchTab")));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The Watch video does not play on behind another tab.
				PlayerFragment watch = (PlayerFragment) getSupportFragmentManager()
						.findFragmentById(Norratia.getResourceId("id", "watchTab"));
				if (!tabId.equals(getWatchText()) && watch != null && watch.player != null && watch.player.isPlaying())
					watch.pausePlayer();
			}
		});
		
		titleField = (EditText) find("description");
		facebook = (CompoundButton) find("facebook");
		twitter = (CompoundButton) find("twitter");
		youtube = (CompoundButton) find("youtube");
		email = (CompoundButton) find("email");
		status = (TextView) find("progressText");
		find("share").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		
		Video video = Norratia.getVideo();
		if (video != null) {
			video.setListener(this);
			if (video.isReady())
				showVideo(video);
		}
	}
	
	private View find(String name) {
		return findViewById(Norratia.getResourceId("id", name));
	}
	
	private String getShareText() {
		return getString(Norratia.getResourceId("string", "norratiaShare"));
	}
	
	public String getWatchText() {
		return getString(Norratia.getResourceId("string", "norratiaWatch"));
	}
	
	public String getCurrentTabText() {
		return tabHost.getCurrentTabTag();
	}
	
	private void showVideo(Video video) {
		if (watchAdded)
			return;
		watchAdded = true;
		JSONObject json = new JSONObject();
		try {
			// Objects.toString with "" keeps the JSON values strings before the upload has given a
			// title or id.
			json.put("title", Objects.toString(video.shareTitle, ""));
			// The local MP4 path, so Watch works before any upload.
			json.put("video_url", video.getMp4Path());
			json.put("video_id", Objects.toString(video.videoId, ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putString("jsonString", json.toString());
		PlaylistFragment fragment = new PlaylistFragment();
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.add(Norratia.getResourceId("id", "watchTab"), fragment).commit();
	}
	
	/**
	 * A chosen network without a token signs in first; pressing Share again goes on.
	 */
	private void share() {
		Video video = Norratia.getVideo();
		if (video == null || !video.isReady()) {
			setStatus("norratiaNoCompleteVideoAvailable");
			return;
		}
		AuthCenter authCenter = Norratia.getAuthCenter();
		String[] networks = {"Facebook", "Twitter", "Youtube"};
		CompoundButton[] toggles = {facebook, twitter, youtube};
		// Networks are checked in the order Facebook, Twitter, Youtube, one sign-in per press.
		// With Facebook and Twitter checked and neither signed in, the first press signs in to
		// Facebook, the second to Twitter, and the third uploads.
		for (int i = 0; i < networks.length; i++) {
			if (toggles[i].isChecked() && !authCenter.isAuthorized(networks[i])) {
				authCenter.authorize(networks[i]);
				return;
			}
		}
		String title = titleField.getText().toString();
		video.shareTitle = title;
		sharer = new Sharer(title, facebook.isChecked(), twitter.isChecked(), youtube.isChecked(), email.isChecked());
		if (sharer.shareToYoutube)
			authCenter.getYoutubeAuth(true);
		// Registers again, because this activity must hear the events of the video it uploads now.
		video.setListener(this);
		setStatus("norratiaUploading");
		video.upload(sharer);
	}
	
	private void setStatus(final String name) {
		// Video callbacks may come on another thread; runOnUiThread runs the update at once when
		// already on the UI thread. name is a string resource name.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				status.setText(Norratia.getResourceId("string", name));
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Norratia.notifyViewDidAppear();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Norratia.notifyViewDidDisappear();
	}
	
	@Override
	public void onUploadParamsReceived(final Video video) {
		// Only an upload that this view started is shared from here.
		if (sharer == null)
			return;
		Norratia.getAuthCenter().share(video, sharer);
		if (!sharer.shareToEmail)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, video.shareTitle);
				// The email body is the message, a space, then the video URL.
				intent.putExtra(Intent.EXTRA_TEXT, sharer.message + " " + video.videoUrl);
				startActivity(Intent.createChooser(intent, getString(Norratia.getResourceId("string", "norratiaEmail"))));
			}
		});
	}
	
	@Override
	public void onUploadCompleted(Video video) {
		setStatus("norratiaUploadFinished");
	}
	
	@Override
	public void onUploadFailed(Video video) {
		setStatus("norratiaUploadFailed");
	}
	
	@Override
	public void onMuxingFinished(final Video video) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showVideo(video);
			}
		});
	}
	
	@Override
	public void onMuxingFailed(Video video) {
		setStatus("norratiaNoCompleteVideoAvailable");
	}
}
