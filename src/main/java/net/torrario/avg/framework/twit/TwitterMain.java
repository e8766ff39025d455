/*
 * Wraps Twitter access for the app: the constructor reads OAuth settings from an XML resource and
 * builds a client through TwitterUtils. That call also sets the preference file and key names used
 * by every later stored-token call. Authorization is handed to the TwitterOauth activity, which
 * stores the access token, and twitTokenSet loads that token into this client. Posting goes
 * through TwitterMurmurs, and user details are cached in preferences.
 */
package net.torrario.avg.framework.twit;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import net.torrario.avg.atled.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterMain {
	private TwitterSettings twitterSettings;
	private Context context;
	private Twitter mTwitter;
	private  User user;

	public TwitterMain(Context context) {
		this.context = context;
		Log.v("twitter", "create");
		twitterSettings = new TwitterSettings();
		XmlResourceParser twitparser = context.getResources().getXml(
				R.xml.xml_twitter);

		try {
			int event = twitparser.getEventType();
			// Walks every parse event; each start tag whose name matches a settings field has its
			// text copied there, and unknown tags are skipped. If parsing fails, the remaining
			// fields stay null but the client is still built below.
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if (twitparser.getName().equals("consumer_key"))
						twitterSettings.consumer_key = twitparser.nextText();
					else if (twitparser.getName().equals("consumer_secret"))
						twitterSettings.consumer_secret = twitparser.nextText();
					else if (twitparser.getName().equals("callback_url"))
						twitterSettings.callback_url = twitparser.nextText();
					else if (twitparser.getName().equals("param_oauth_token"))
						twitterSettings.param_oauth_token = twitparser.nextText();
					else if (twitparser.getName().equals(
							"param_oauth_verifier"))
						twitterSettings.param_oauth_verifier = twitparser.nextText();
					else if (twitparser.getName().equals("pref_key"))
						twitterSettings.pref_key = twitparser.nextText();
					else if (twitparser.getName()
							.equals("sub_key_oauth_token"))
						twitterSettings.sub_key_oauth_token = twitparser.nextText();
					else if (twitparser.getName().equals(
							"sub_key_oauth_token_secret"))
						twitterSettings.sub_key_oauth_token_secret = twitparser
								.nextText();
					else if (twitparser.getName().equals("hash_tag"))
						twitterSettings.hash_tag = twitparser
								.nextText();
				}
				event = twitparser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		twitparser.close();

		// Must run after parsing, since it copies the preference names from the settings into
		// TwitterUtils and attaches a stored token only if one already exists.
		mTwitter = TwitterUtils.getTwitterInstance(context, twitterSettings);
	}

	/**
	 * twitter認証を開始（未認証の場合は認証画面を起動）
	 * 
	 * @return 常にtrue
	 */
	public boolean twitOauth() {
		// Opens the authorization screen only when no token is stored; the returned true says
		// nothing about whether authorization later succeeds.
		if (!twitOauthCheck()) {
			Intent intent = new Intent(context, TwitterOauth.class);
			intent.putExtra("TwitterSettings", twitterSettings);
			context.startActivity(intent);
		}
		return true;
	}

	/**
	 * twitter認証を済ませたかチェック
	 * 
	 * @return 認証済みの場合はtrue
	 */
	public boolean twitOauthCheck() {
		return TwitterUtils.hasAccessToken(context);
	}

	/**
	 * 保存している認証情報の削除
	 */
	public void twitOauthDelete() {
		TwitterUtils.deleteAccessToken(context);
		TwitterUtils.deleteUserInfo(context);
		showToast("ログアウトしました。");
	}

	/**
	 * つぶやく処理
	 * 
	 * @param text
	 *            つぶやく文字列
	 * @param img_file
	 *            つぶやく画像ファイル
	 * @return 実行結果（正常の場合0）
	 */
	public int tweet(String text, String img_file) {
		// Constructing TwitterMurmurs puts this client into the static field that tweet2 reads, so
		// it must come first. The result is -2 without a stored token; otherwise it is the tweet2
		// result, 0 on success, and an empty image path posts text only.
		new TwitterMurmurs(mTwitter);
		int res;
		if (twitOauthCheck()) {
			if (img_file.length() > 0)
				res = TwitterMurmurs.tweet2(text, img_file);
			else
				res = TwitterMurmurs.tweet2(text);
		} else
			res = -2;
		return res;
	}
	
	/**
	 * Userのデータを取得
	 * 
	 * @return string配列 String[0]に"screenname"が String[1]に"username"が
	 */
	public String[] getUserInfo() {
		try {
			String[] user_data = new String[3];
			String user_data2[] = TwitterUtils.getUserInfo(context);
			user_data[0] = user_data2[0];
			user_data[1] = user_data2[1];
			user_data[2] = user_data2[2];
			// Cached values are reused only when both the name and the image are present;
			// otherwise the profile is fetched on the calling thread and written back to the
			// cache. Any exception returns null.
			if (user_data[1] == null || user_data[2] == null) {
				user_data[0] = mTwitter.getScreenName();
				user = mTwitter.showUser(user_data[0]);
				user_data[1] = user.getName();
				user_data[2] = user.getProfileImageURL();
				TwitterUtils.putUserInfo(context, user_data);
			}
			return user_data;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void showToast(String text) {
		Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * True only when the client reports a screen name; an IllegalStateException quietly counts as
	 * no user.
	 */
	public boolean twitUserCheck() {
		try {
			String scrName = mTwitter.getScreenName();
			if (scrName != null)
				return true;
		} catch (IllegalStateException e) {
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Needed after TwitterOauth stores a token, because the client got one at construction only if
	 * it existed then.
	 */
	public void twitTokenSet() {
		TwitterUtils.setAccessToken(this.context, this.mTwitter);
	}
}
