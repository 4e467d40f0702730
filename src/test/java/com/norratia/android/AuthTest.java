/*
 * Robolectric tests of AuthCenter against a stub server: signing in, sharing to Twitter and
 * Facebook, and refreshing the YouTube token. setUp initialises the library and starts a
 * StubServer for each test. tearDown stops the server and clears the shadow codecs so that later
 * tests start empty.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		server = TestSupport.serve();
		auth = Norratia.getAuthCenter();
		events = new TestSupport.Events();
	}
	
	@After
	public void tearDown() {
		server.stop();
		ShadowMediaCodec.clearCodecs();
	}
	
	/**
	 * authorize starts the sign-in for a network, then TestSupport completes it against the stub
	 * server.
	 */
	private void signIn(String network) throws Exception {
		auth.authorize(network);
		TestSupport.signIn(server, TestSupport.signInActivity(), network);
	}
	
	/**
	 * Gives the video an id and URL by hand, so sharing has a link without an upload.
	 */
	private Video uploadedVideo() {
		Norratia.startRecording(16, 16, 0);
		Video video = Norratia.getVideo();
		video.videoId = "v1";
		video.videoUrl = server.url() + "video/v1/";
		return video;
	}
	
	@Test
	public void signsInToTwitterAndTweetsTheVideo() throws Exception {
		signIn("Twitter");
		Video video = uploadedVideo();
		auth.share(video, new Sharer("Great run", false, true, false, false));
		events.await("SharedTo Twitter");
		
		assertTrue(events.log.contains("SharedTo Twitter true"));
		assertTrue(events.log.contains("SharedToTwitter true"));
		// The tweet is the description, a space and the video's URL.
		assertEquals("Great run " + video.videoUrl,
				server.received("/twitter/1.1/statuses/update.json").get(0).get("status"));
	}
	
	@Test
	public void refusedFacebookTokenIsForgotten() throws Exception {
		signIn("Facebook");
		// Overwrites the stored token with one the stub server refuses; the failed share must then
		// drop the authorization.
		RuntimeEnvironment.getApplication().getSharedPreferences("NorratiaPrefs", Context.MODE_PRIVATE)
				.edit().putString("FacebookToken", "forged").commit();
		auth.share(uploadedVideo(), new Sharer("Great run", true, false, false, false));
		events.await("SharedTo Facebook");
		
		assertTrue(events.log.contains("SharedTo Facebook false"));
		assertTrue(events.log.contains("SharedToFacebook false"));
		assertFalse(auth.isAuthorized("Facebook"));
		// Shows that the overwritten token is the one that was sent.
		assertEquals("forged", server.received("/facebook/me/feed").get(0).get("access_token"));
	}
	
	@Test
	public void refreshesTheYoutubeToken() throws Exception {
		signIn("Youtube");
		String first = auth.getYoutubeAuth(false);
		assertNotNull(first);
		// Asking for a refresh still returns the current token at once; the new token arrives
		// later, so the test waits for the value to change.
		assertEquals(first, auth.getYoutubeAuth(true));
		TestSupport.waitFor(() -> !first.equals(auth.getYoutubeAuth(false)));
		
		assertNotEquals(null, auth.getYoutubeAuth(false));
		// The second request made to the token endpoint is the refresh.
		assertEquals("refresh_token", server.received("/youtube/o/oauth2/token").get(1).get("grant_type"));
	}
}
