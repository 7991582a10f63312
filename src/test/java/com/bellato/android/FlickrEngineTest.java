/*
 * Runs a Flickr login through the FlickrEngine singleton under Robolectric, without the network.
 * The engine's Flickr client is replaced by one whose REST layer answers every OAuth request
 * itself and records the thread that asked. The test drives the login up to the web view's
 * callback and then checks what the listener heard, how many requests were made and on which
 * threads, and the login state that results. await bridges the engine's worker thread and the main
 * looper, so results the engine posts back get delivered.
 */
package com.bellato.android;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.Parameter;
import com.googlecode.flickrjandroid.REST;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlickrEngineTest {
	private final FlickrEngine _engine = FlickrEngine.getInstance();

	@Before
	public void setParent() {
		// the engine gets a fully started activity as its parent before each test.
		_engine.setParenetActicity(Robolectric.buildActivity(Activity.class).setup().get());
	}

	// idles the main looper until the engine's worker thread has done its part
	private void await(BooleanSupplier done) throws InterruptedException {
		// at most 500 rounds of 20 ms, about ten seconds, and then it returns without failing, so
		// the caller's asserts report a miss.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// running queued main-thread work lets anything the worker thread posts back, such as
			// listener calls, happen inside the loop.
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void loginTalksToFlickrOffTheMainThread() throws Exception {
		// Flickr's OAuth answers, given without the network; each records the thread that asked
		List<Thread> askers = new CopyOnWriteArrayList<>();
		// one answer map serves every request, so it holds the fields of both the request-token
		// reply and the access-token reply.
		_engine._flickr = new Flickr("key", "secret", new REST() {
			@Override
			public Map<String, String> getMapData(boolean post, String path, List<Parameter> params) {
				askers.add(Thread.currentThread());
				Map<String, String> answer = new HashMap<>();
				answer.put("oauth_callback_confirmed", "true");
				answer.put("oauth_token", "token");
				answer.put("oauth_token_secret", "tokensecret");
				answer.put("user_nsid", "1@N00");
				answer.put("username", "me");
				return answer;
			}
		});
		List<String> heard = new CopyOnWriteArrayList<>();
		_engine.setFlickrListener(new FlickrEngine.FlickrEngineListener() {
			public void onLoginSuccess() { heard.add("success"); }
			public void onLoginFailed(Exception e) { heard.add(e.toString()); }
		});
		_engine.Login();
		// the redirect below can only be handled once the engine has made its login web view, so
		// the test waits for that first.
		await(() -> _engine._loginWebview != null);
		WebView page = _engine._loginWebview;
		// the web view "finishing" the OAuth callback URL with a verifier stands for the user
		// approving access in the browser.
		shadowOf(page).getWebViewClient().onPageFinished(page, "flickrj-android-oauth://oauth?oauth_token=token&oauth_verifier=verifier");
		await(() -> !heard.isEmpty());
		assertEquals(List.of("success"), heard);
		// exactly two requests: one for the request token and one that trades the verifier for the
		// access token.
		assertEquals(2, askers.size());
		assertFalse(askers.contains(Looper.getMainLooper().getThread()));
		assertTrue(_engine.isLogin());
	}

	@Test
	public void aLoginStartedButNotFinishedIsNoLogin() {
		// only the last value is set, as after a login that was begun but never finished.
		_engine.saveOAuthToken(null, null, null, "secret");
		assertFalse(_engine.isLogin());
	}
}
