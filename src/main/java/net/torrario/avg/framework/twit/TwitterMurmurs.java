/*
 * Posts status updates through a Twitter client held in a static field that the package-private
 * constructor sets. The tweet2 calls run on the caller's thread and return 0 or the exception's
 * error code, while tweet posts from a background task and reports no result.
 */
package net.torrario.avg.framework.twit;

import android.os.AsyncTask;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterMurmurs {
	private static Twitter mTwitter;

	/**
	 * 使用するTwitterインスタンスをセット
	 * 
	 * @param mTwitter
	 *            Twitter インスタンス
	 */
	TwitterMurmurs(Twitter mTwitter) {
		this.mTwitter = mTwitter;
	}

	/**
	 * つぶやく処理
	 * 
	 * @param comment
	 *            つぶやく文字列
	 */
	public void tweet(final String comment) {
		// The status text comes from the captured comment rather than from task parameters, so
		// execute is called with none.
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {

				Boolean result = true;

				try {
					StatusUpdate status = new StatusUpdate(comment);
					mTwitter.updateStatus(status);
				} catch (TwitterException e) {
					e.printStackTrace();
					result = false;
				}

				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
			}
		};
		task.execute();

	}

	/**
	 * つぶやく処理
	 * 
	 * @param comment
	 *            つぶやく文字列
	 */
	public static int tweet2(final String comment) {

		int result = 0;

		try {
			StatusUpdate status = new StatusUpdate(comment);
			mTwitter.updateStatus(status);
		} catch (TwitterException e) {
			e.printStackTrace();
			result = e.getErrorCode();
		}

		return result;

	}

	/**
	 * つぶやく処理
	 * 
	 * @param comment
	 *            つぶやく文字列
	 * @param img_file
	 *            つぶやく画像ファイル
	 */
	public static int tweet2(final String comment, final String img_file) {

		int result = 0;

		try {
			StatusUpdate status = new StatusUpdate(comment);
			// A missing or empty path leaves the update as text only, so the call still posts
			// instead of failing.
			if (fileExists(img_file))
				status.media(new File(img_file));
			mTwitter.updateStatus(status);
		} catch (TwitterException e) {
			e.printStackTrace();
			result = e.getErrorCode();
		}

		return result;

	}

	/**
	 * ファイル存在チェック
	 * 
	 * @param path
	 *            たしかめてるやつ
	 * @return 存在したら true
	 */
	private static boolean fileExists(String path) {
		// An empty path is rejected before touching the file system.
		if (path.length() > 0) {
			File file = new File(path);
			return file.exists();

		} else
			return false;
	}
}
