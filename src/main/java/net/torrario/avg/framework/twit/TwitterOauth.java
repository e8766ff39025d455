/*
 * Runs the OAuth handshake in an activity: onCreate takes the settings from a serializable extra
 * and builds a client. A background task then fetches a request token and opens its authorization
 * URL in a browser. The callback URL comes back through onNewIntent, where the verifier is
 * exchanged for an access token that TwitterUtils stores. The activity finishes after success,
 * failure, or a restart without a callback.
 */
package net.torrario.avg.framework.twit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterOauth extends Activity {
	private Twitter mTwitter;
	/**
	 * Kept between the two background tasks: it is set when the authorization URL is requested and
	 * is needed again to exchange the verifier.
	 */
	private RequestToken mRequestToken;
	private TwitterSettings twitterSettings;
	/**
	 * Set as soon as any new intent arrives, so onRestart can tell a return with no callback.
	 */
	private boolean intentflag = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		twitterSettings = (TwitterSettings) intent
				.getSerializableExtra("TwitterSettings");

		mTwitter = TwitterUtils.getTwitterInstance(this, twitterSettings);
		startAuthorize();
	}

	/**
	 * 認証を開始
	 * 
	 */
	private void startAuthorize() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String url = null;

				try {
					mRequestToken = mTwitter
							.getOAuthRequestToken(twitterSettings.callback_url);
					url = mRequestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return url;
			}

			@Override
			protected void onPostExecute(String url) {
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} else {
					showToast("認証に失敗しました。");
					finish();
				}
			}
		};
		task.execute();
	}

	private void successOAuth(AccessToken accessToken) {
		TwitterUtils.storeAccessToken(this, accessToken);
	}

	public void onNewIntent(Intent intent) {
		Log.v("oauth", "newintent");
		intentflag = true;
		// Intents whose data does not start with the callback URL are ignored, and the activity
		// stays open.
		if (intent == null || intent.getData() == null
				|| !intent.getData().toString().startsWith(twitterSettings.callback_url))
			return;

		String verifier = intent.getData().getQueryParameter(
				"oauth_verifier");

		AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(String... params) {
				AccessToken accessToken = null;
				// A callback without an oauth_verifier query parameter yields a null token here,
				// which takes the failure branch.
				if (params[0] != null)
					try {
						accessToken = mTwitter.getOAuthAccessToken(
								mRequestToken, params[0]);
					} catch (TwitterException e) {
						e.printStackTrace();
					}
				return accessToken;
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				if (accessToken != null) {
					successOAuth(accessToken);
				} else {
					showToast("認証失敗に失敗しました。");
				}
				finish();
			}
		};
		task.execute(verifier);
	}
	
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	protected void onRestart() {
		super.onRestart();
		Log.v("oauth", "onRestart");
		if (!intentflag)
			showToast("認証に失敗しました。");
		finish();
	}

}
