/*
 * Builds a single-video JSON object from the intent extras "title", "video_url" and "video_id" and
 * passes it as the fragment's "jsonString" argument. With no "videos" key, the fragment takes its
 * single-video path. The activity also records whether back was pressed.
 */
package com.norratia.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one PlaylistFragment in a vertical layout built in code.
 */
public class ReplayActivity extends FragmentActivity {
	
	private PlayerFragment fragment;
	private boolean backPressed = false;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		LinearLayout linearLayout = new LinearLayout( this );
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		// The fixed id marks the container that the fragment transaction adds into.
		int viewId = 1234321;
		linearLayout.setId(viewId);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		setContentView( linearLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT) );
		
		// On recreation the fragment manager restores the fragment it already holds, so adding
		// another would duplicate it. The field is set again through setFragment.
		if( savedInstanceState != null )
			return;

		Bundle extras = getIntent().getExtras();

		JSONObject jsonObj = new JSONObject();		
		try {
			// Missing extras default to empty strings.
			jsonObj.put("title", extras.getString("title", ""));
			jsonObj.put("video_url", extras.getString("video_url", ""));
			jsonObj.put("video_id", extras.getString("video_id", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    Bundle bundle = new Bundle();
	    bundle.putString("jsonString",jsonObj.toString());
		fragment = new PlaylistFragment();
		fragment.setArguments( bundle );
		
		getSupportFragmentManager().beginTransaction().add( viewId, fragment ).commit();
	}
	
	public void setFragment( PlayerFragment playerFragment ) {
		fragment = playerFragment;
	}
	
	public boolean getBackPressed() {
		return backPressed;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set only after the superclass has handled back.
		backPressed = true;
	}
}
