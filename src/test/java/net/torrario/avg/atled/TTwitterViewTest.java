/*
 * Exercises the tweet view against the TwitterServer stub. It covers refusal before sign-in,
 * sign-in through TwitterOauth and a redirect, and the checks on text and screenshot. It also
 * covers posting with hash tags and sign-out. The second test only checks that the screenshot menu
 * entry writes a file.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torrario.avg.framework.twit.TwitterOauth;
import net.torrario.avg.framework.twit.TwitterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TTwitterViewTest {
	private static final int MenuIDScreenShot = 9;
	private static final int MenuIDTwitter = 10;

	/**
	 * Clicks the view with the given id and runs one tick, so the click's effects are visible to
	 * the next assertion.
	 */
	static void press(Avg avg, int id) {
		avg.findViewById(id).performClick();
		AvgLauncher.tick();
	}

	@Test
	public void signInTweetTheScreenshotWithTheHashTagsAndSignOut() throws Exception {
		TwitterServer.start(TwitterServer.Port);
		// posted is static, so it is emptied before posts are counted.
		TwitterServer.posted.clear();
		Avg avg = TGameMenuTest.startGame();
		Player.menu(avg, MenuIDTwitter);
		// not signed in yet: the view says so and posts nothing
		((EditText) avg.findViewById(TTwitterView.EDIT_TEXT_ID)).setText("テスト投稿");
		press(avg, TTwitterView.TWEETBUTTON_ID);
		AvgLauncher.waitUntil(() -> avg.tTwitterView.getPhase() == TTwitterView.STATUSNONE, 200);
		assertEquals("投稿するにはtwitterにログインする必要があります。", ShadowToast.getTextOfLatestToast());

		press(avg, TTwitterView.LOGINBUTTON_ID);
		// Builds the sign-in activity from the intent the login button started.
		ActivityController<TwitterOauth> oauth = Robolectric.buildActivity(TwitterOauth.class, shadowOf(avg).getNextStartedActivity()).create();
		// Waits until the sign-in activity has started the browser page.
		AvgLauncher.waitUntil(() -> shadowOf(oauth.get()).peekNextStartedActivity() != null, 200);
		// the browser signs the player in and comes back to the callback with oauth_verifier
		HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(oauth.get()).getNextStartedActivity().getDataString()).openConnection();
		// Redirects are not followed, so the Location header holds the callback address the
		// browser would have opened.
		browser.setInstanceFollowRedirects(false);
		// Delivers that callback to the sign-in activity as a new intent.
		oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
		AvgLauncher.waitUntil(() -> avg.tTwitterView.getPhase() == TTwitterView.STATUSNONE, 400);
		assertTrue(oauth.get().isFinishing());
		assertEquals(" atled プレイヤー", ((TextView) avg.findViewById(TTwitterView.USERNAME_ID)).getText().toString());

		// no text of the player's own, no tweet; a screenshot taken off again is not sent, even when
		// the options menu has saved another under its name
		((EditText) avg.findViewById(TTwitterView.EDIT_TEXT_ID)).setText("");
		press(avg, TTwitterView.TWEETBUTTON_ID);
		assertEquals("tweetするテキストを入力してください。", ShadowToast.getTextOfLatestToast());
		((EditText) avg.findViewById(TTwitterView.EDIT_TEXT_ID)).setText("テキストだけ");
		press(avg, TTwitterView.SCREENSHOT_ID);
		// The two presses turn the screenshot on and then off again.
		press(avg, TTwitterView.SCREENSHOT_ID);
		Player.menu(avg, MenuIDScreenShot);
		assertTrue(new File(avg.tstorage.storagePath + "scr00000.jpg").isFile());
		press(avg, TTwitterView.TWEETBUTTON_ID);
		AvgLauncher.waitUntil(() -> !avg.tTwitterView.getVisible(), 400);
		assertEquals(1, TwitterServer.posted.size());
		// This post carries no media.
		assertNull(TwitterServer.posted.get(0).media);

		Player.menu(avg, MenuIDTwitter);
		((EditText) avg.findViewById(TTwitterView.EDIT_TEXT_ID)).setText("テスト投稿");
		press(avg, TTwitterView.SCREENSHOT_ID);
		press(avg, TTwitterView.TWEETBUTTON_ID);
		AvgLauncher.waitUntil(() -> !avg.tTwitterView.getVisible(), 400);
		assertEquals(2, TwitterServer.posted.size());
		// The tweet text has the two hash tags appended.
		assertEquals("テスト投稿 #atled_avg #atled", TwitterServer.posted.get(1).text);
		// The uploaded media is the screenshot taken by the single press above, checked by its
		// first two bytes.
		assertEquals((byte) 0xFF, TwitterServer.posted.get(1).media[0]);
		assertEquals((byte) 0xD8, TwitterServer.posted.get(1).media[1]);

		Player.menu(avg, MenuIDTwitter);
		press(avg, TTwitterView.LOGOUTBUTTON_ID);
		AvgLauncher.waitUntil(() -> !avg.tTwitterView.getVisible(), 400);
		// Signing out removes the stored access token.
		assertFalse(TwitterUtils.hasAccessToken(avg));
	}

	@Test
	public void screenShotEntryWritesAPicture() throws Exception {
		Avg avg = TGameMenuTest.startGame();
		Player.menu(avg, MenuIDScreenShot);
		// scr00000.jpg is the name the first screenshot gets in this storage.
		assertTrue(new File(avg.tstorage.storagePath + "scr00000.jpg").isFile());
	}
}
