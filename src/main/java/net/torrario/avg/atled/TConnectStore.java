/*
 * Fetches an identifier from a companion app's bound service over Android Messenger IPC. connect()
 * picks whichever of two companion packages is installed and binds to its service. Once bound,
 * onServiceConnected sends a request whose replyTo routes the answer to the caller's Handler. That
 * Handler must pass each reply to serviceMessage, which stores the identifier for availableSsaid
 * and getSsaid. disconnect() unbinds and drops both messengers.
 */
package net.torrario.avg.atled;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class TConnectStore implements ServiceConnection {
	private static final String PACKAGE_NAME1 = "jp.torrario";
	private static final String PACKAGE_NAME2 = "jp.torrario_sp";
	/**
	 * The request code sent to the service; a reply is recognised by the response code below it.
	 */
	private static final int TORRARIO_REQUEST_ID = 10001;
	private static final int TORRARIO_RESPONSE_ID = 20001;
	private static final String TORRARIO_SSAID = "TORRARIO_ID";
	private Context context;
	private Handler handler;
	private Messenger serviceMessenger;
	private Messenger replyMessenger;
	private String ssaid;
	/**
	 * Set from bindService's result, so disconnect only unbinds after a bind was accepted.
	 */
	private boolean bound;

	public TConnectStore(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
		serviceMessenger = null;
		replyMessenger = null;
		ssaid = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.v("Avg.torrario:Service", "サービスに接続しました");
		serviceMessenger = new Messenger(service);
		// Replies are delivered to the caller's handler, not handled here.
		replyMessenger = new Messenger(handler);
		// The request goes out as soon as the binding completes, so no separate send call is
		// needed.
		sendServiceMessage(TORRARIO_REQUEST_ID);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.v("Avg.torrario:Service", "サービスから切断されました");
		serviceMessenger = null;
		replyMessenger = null;
	}

	/**
	 * True only while connected and after a non-empty identifier has arrived.
	 */
	public boolean availableSsaid() {
		boolean result = serviceMessenger != null
				&& replyMessenger != null
				&& ssaid != null
				&& ssaid.length() > 0;
		return result;
	}

	public String getSsaid() {
		return ssaid;
	}

	/**
	 * Returns false for any other message code or when not connected, letting the handler process
	 * those messages itself.
	 */
	public boolean serviceMessage(Message msg) {
		boolean result = false;
		if (serviceMessenger != null && replyMessenger != null) {
			switch (msg.what) {
				case TORRARIO_RESPONSE_ID:
					String id = null;
					Bundle data = msg.getData();
					if (data != null) {
						try {
							id = (String)msg.obj;
							// If the bundle has no value under the key, the StringBuffer
							// constructor throws, and the catch leaves id null.
							StringBuffer sbuff = new StringBuffer(data.getCharSequence(TORRARIO_SSAID));
							if (sbuff.length() > 0) {
								id = sbuff.substring(0);
							}
						} catch (Exception e) {
							id = null;
						}
					}
					LogUtil.log("Avg.torrario:Service メッセージ:wath=" + msg.what + ":id=" + id);
					// Any earlier identifier is overwritten, even by null.
					ssaid = id;
					result = true;
					break;
			}
		}
		return result;
	}

	public void connect() {
		LogUtil.log("Avg.torrario:Service コネクトを開始します");
		// Below API 29 nothing is bound, so the identifier stays unavailable.
		if (Build.VERSION.SDK_INT >= 29) {
			serviceMessenger = null;
			replyMessenger = null;
			ssaid = null;
			boolean inst = false;
			String packageName = PACKAGE_NAME1;
			// The first package wins if both are installed; the second is tried only as a
			// fallback.
			inst = isInstallPackage(PACKAGE_NAME1);
			if (inst == false) {
				inst = isInstallPackage(PACKAGE_NAME2);
				if (inst == true) {
					packageName = PACKAGE_NAME2;
				}
			}
			if (inst == true) {
				try {
					Intent intent = new Intent();
					intent.setClassName(packageName, packageName + ".TorrarioService");
					bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
					Log.v("Avg.torrario:Service", "connect err");
					e.printStackTrace();
				}
			}
		}
	}

	public void disconnect() {
		if (bound) {
			LogUtil.log("Avg.torrario:Service コネクトを終了します");
			// Cleared before unbinding so a repeated call does nothing.
			bound = false;
			try {
				context.unbindService(this);
				Log.v("Avg.torrario:Service", "サービスを切断しました");
			} catch (Exception e) {
				Log.v("Avg.torrario:Service", "disconnect err");
				e.printStackTrace();
			}
			serviceMessenger = null;
			replyMessenger = null;
		}
	}

	// Moeappサービスへメッセージを送信する
	private void sendServiceMessage(int what) {
		try {
			Message msg = Message.obtain(null, what);
			msg.replyTo = replyMessenger;
			if (serviceMessenger != null && replyMessenger != null) {
				serviceMessenger.send(msg);
			}
			LogUtil.log("Avg.torrario:Service サービスにメッセージを送信しました");
		} catch (RemoteException e) {
			Log.v("Avg.torrario:Service", "サービスへのメッセージ送信に失敗しました");
		} catch (Exception e) {
			Log.v("Avg.torrario:Service", "メッセージ送信に失敗しました");
		}
	}

	// 指定パッケージ名がインストールされているか検索する
	private boolean isInstallPackage(String packageName) {
		boolean result = false;
		if (packageName != null && packageName.length() > 0) {
			try {
				PackageManager manager = context.getPackageManager();
				// Throws NameNotFoundException when the package is absent; the returned info
				// itself is not needed.
				manager.getApplicationInfo(packageName, 0);
				result = true;
			} catch (PackageManager.NameNotFoundException e) {
				// ここに到達した場合はインストールされていない
				result = false;
			}
		}
		return result;
	}
}
