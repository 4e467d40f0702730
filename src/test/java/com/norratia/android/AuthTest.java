package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import com.norratia.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
	
	private StubServer server;
	private AuthCenter auth;
	private TestSupport.Events events;
	
	@Before
	public void setUp() throws Exception {
		TestSupport.init(4096);
		server = new StubServer(TestSupport.KEY, TestSupport.SECRET);
		TestSupport.useServer(server);
		auth = Norratia.getAuthCenter();
		events = new TestSupport.Events();
	}
	
	@After
	public void tearDown() {
		server.stop();
		ShadowMediaCodec.clearCodecs();
	}
	
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) return;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new AssertionError("waited in vain");
	}
	
	/**
	 * Starts the network's sign-in and returns the sign-in activity it opens.
	 */
	private Activity openSignIn(String network) throws InterruptedException {
		auth.authorize(network);
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(AuthActivity.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(AuthActivity.class, started[0]).setup().get();
	}
	
	/**
	 * Plays the sign-in page's part: the page sends the player to the callback URL.
	 */
	private void signIn(Activity activity, String network) throws Exception {
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(webView, server.url() + "help"));
		assertFalse(activity.isFinishing());
		String callback = TestSupport.signInPage(activity.getIntent().getStringExtra("url"));
		assertTrue(client.shouldOverrideUrlLoading(webView, callback));
		assertTrue(activity.isFinishing());
		waitFor(() -> auth.isAuthorized(network));
	}
	
	private Video uploadedVideo() {
		Norratia.startRecording(16, 16, 0);
		Video video = Norratia.getVideo();
		video.videoId = "v1";
		video.videoUrl = server.url() + "video/v1/";
		return video;
	}
	
	@Test
	public void signsInToTwitterAndTweetsTheVideo() throws Exception {
		signIn(openSignIn("Twitter"), "Twitter");
		Video video = uploadedVideo();
		auth.share(video, new Sharer("Great run", false, true, false, false));
		events.await("SharedTo Twitter");
		
		assertTrue(events.log.contains("SharedTo Twitter true"));
		assertTrue(events.log.contains("SharedToTwitter true"));
		assertEquals("Great run " + video.videoUrl,
				server.received("/twitter/1.1/statuses/update.json").get(0).get("status"));
	}
	
	@Test
	public void refusedFacebookTokenIsForgotten() throws Exception {
		signIn(openSignIn("Facebook"), "Facebook");
		RuntimeEnvironment.getApplication().getSharedPreferences("NorratiaPrefs", Context.MODE_PRIVATE)
				.edit().putString("FacebookToken", "forged").commit();
		auth.share(uploadedVideo(), new Sharer("Great run", true, false, false, false));
		events.await("SharedTo Facebook");
		
		assertTrue(events.log.contains("SharedTo Facebook false"));
		assertTrue(events.log.contains("SharedToFacebook false"));
		assertFalse(auth.isAuthorized("Facebook"));
		assertEquals("forged", server.received("/facebook/me/feed").get(0).get("access_token"));
	}
	
	@Test
	public void refreshesTheYoutubeToken() throws Exception {
		signIn(openSignIn("Youtube"), "Youtube");
		String first = auth.getYoutubeAuth(false);
		assertNotNull(first);
		assertEquals(first, auth.getYoutubeAuth(true));
		waitFor(() -> !first.equals(auth.getYoutubeAuth(false)));
		
		assertNotEquals(null, auth.getYoutubeAuth(false));
		assertEquals("refresh_token", server.received("/youtube/o/oauth2/token").get(1).get("grant_type"));
	}
}
