/*
 * Static helpers that build a Twitter client and keep its access token and cached user details in
 * private shared preferences. getTwitterInstance must run first, because it sets the static file
 * name and token key names that the other methods read. Storing, loading and deleting then all
 * work on that same preference file.
 */
package net.torrario.avg.framework.twit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {
	/**
	 * Used as preference key names, not as token values; these statics are shared by every caller
	 * in the process and overwritten by each getTwitterInstance call.
	 */
	static String oauth_token;
	static String oauth_token_secret;
	static String pref_key;
	static String twit_username;

	public static Twitter getTwitterInstance(Context context,TwitterSettings twitterSettings) {
		String consumer_key = twitterSettings.consumer_key;
		String consumer_secret = twitterSettings.consumer_secret;
		pref_key = twitterSettings.pref_key;
		oauth_token = twitterSettings.param_oauth_token;
		oauth_token_secret = twitterSettings.param_oauth_verifier;

		TwitterFactory tfactory = new TwitterFactory();
		Twitter mTwitter = tfactory.getInstance();
		mTwitter.setOAuthConsumer(consumer_key, consumer_secret);

		// A stored token is attached only when both the token and the secret are present, so with
		// nothing saved the client holds only consumer credentials.
		if (hasAccessToken(context))
			mTwitter.setOAuthAccessToken(loadAccessToken(context));
		return mTwitter;
	}

	/**
	 * AccessToken を保存
	 * 
	 * @param context
	 *            コンテキスト
	 * @param accessToken
	 *            セットするトークン
	 */
	public static void storeAccessToken(Context context,
			AccessToken accessToken) {
		// オプションの取得
		SharedPreferences pref = context.getSharedPreferences(pref_key,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(oauth_token, accessToken.getToken());
		editor.putString(oauth_token_secret, accessToken.getTokenSecret());
		// commit writes synchronously, so a hasAccessToken call right after sees the new token.
		editor.commit();
	}

	/**
	 * AccessToken の読み込み
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static AccessToken loadAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(pref_key,
				Activity.MODE_PRIVATE);
		String token = pref.getString(oauth_token, null);
		String tokenSecret = pref.getString(oauth_token_secret, null);

		// If either value is missing, no partial token is built; hasAccessToken relies on this
		// null.
		if (token != null && tokenSecret != null) {
			return new AccessToken(token, tokenSecret);
		} else {
			return null;
		}
	}

	/**
	 * AccessToken の削除
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void deleteAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(pref_key,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(oauth_token);
		editor.remove(oauth_token_secret);
		editor.commit();
	}

	/**
	 * User　Data　の読み込み
	 * 
	 * @param context
	 *            コンテキスト
	 * @return string配列 String[0]にscreenname String[1]にusername String[2]にImage 未保存の要素はnull
	 */
	public static String[] getUserInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(pref_key,
				Activity.MODE_PRIVATE);
		// Always returns three entries in screen name, user name, image URL order; any unsaved
		// entry is null.
		String[] user_data = { pref.getString("twit_Screenname", null),
				pref.getString("twit_Username", null),
				pref.getString("twit_ProfileImage", null) };
		return user_data;
	}

	/**
	 * Userデータ を保存
	 * 
	 * @param context
	 *            コンテキスト
	 * @param user_data
	 *            string配列 String[0]にscreenname String[1]にusername String[2]にImage
	 */
	public static void putUserInfo(Context context, String[] user_data) {
		SharedPreferences pref = context.getSharedPreferences(pref_key,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Uses the same index order and key strings as getUserInfo, so the two stay paired.
		editor.putString("twit_Screenname", user_data[0]);
		editor.putString("twit_Username", user_data[1]);
		editor.putString("twit_ProfileImage", user_data[2]);
		editor.commit();
	}

	/**
	 * Userデータ の削除
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void deleteUserInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(pref_key,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("twit_Screenname");
		editor.remove("twit_Username");
		editor.remove("twit_ProfileImage");
		editor.commit();
	}

	/**
	 * 認証を済ませたかのチェック
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 認証済みの時true
	 */
	public static boolean hasAccessToken(Context context) {
		return loadAccessToken(context)!=null;
	}

	/**
	 * Twitterインスタンスにセット
	 * 
	 * @param context
	 *            コンテキスト
	 * @param twitter
	 *            T4Jのインスタンス
	 */
	public static void setAccessToken(Context context,Twitter twitter) {
		// Without a stored token this passes null to the client.
		twitter.setOAuthAccessToken(loadAccessToken(context));
	}
}
