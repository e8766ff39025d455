/*
 * Downloads one file at a time from the configured server on a background AsyncTask and shows a
 * spinner and two progress lines while it runs. A request starts with execute, executeCgi or
 * executeCgi2, after which the caller polls tick. Tick reads the Task's status field, updates the
 * views and, on failure, shows a retry/cancel dialog. The task field is the shared lock: it stays
 * non-null from the start of a request until tick sees the end, a retry or a cancel. The mode
 * string decides whether the bytes go to storage, to cache, straight to a file or into a pack.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp {

	/**
	 * Records which start method began the current request, so a dialog retry in tick repeats the
	 * same kind of call.
	 */
	private static final int RetryModeNormal = 0;
	private static final int RetryModeCgi = 1;
	private static final int RetryModeCgi2 = 2;

	/**
	 * Error codes returned by getErrorStatus, copied from the Task at STATUS_END or set to
	 * StatusCancel when the error dialog is dismissed.
	 */
	public static final int StatusNoError = 0;
	public static final int StatusError = 1;
	public static final int StatusIOError = 2;
	public static final int StatusCancel = 3;

	AlertDialog.Builder alertDialogBuilder = null;

	private Context context;

	/**
	 * Non-null while a request or its error dialog is pending; each start method returns early
	 * without doing anything while it is set.
	 */
	private Task task;
	private boolean errordialog;
	/**
	 * Kept from the last start call so a retry can repeat it; version is used only by executeCgi
	 * and param holds the logged request body.
	 */
	private String version;
	private String filename;
        private String mode;
        private String param;
	private int retryMode;
	private int errorStatus;
	private ProgressBar progressBar;
	private TextView message;
	private TextView message2;

	/**
	 * The progress bar and both text lines start invisible and stay so until tick sees
	 * STATUS_CONNECT.
	 */
	public THttp(Context context, AbsoluteLayout layout) {
		this.context = context;

		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.VERTICAL);

		progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(32, 32, 0, 0));
		progressBar.setVisibility(View.INVISIBLE);
		container.addView(progressBar);

		message = new TextView(context);
		message.setTextColor(Color.GRAY);
		message.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
		message.setTextSize(12.0f);
		message.setVisibility(View.INVISIBLE);
		container.addView(message);

		message2 = new TextView(context);
		message2.setTextColor(Color.GRAY);
		message2.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
		message2.setTextSize(12.0f);
		message2.setVisibility(View.INVISIBLE);
		container.addView(message2);

		layout.addView(container);
	}

	/**
	 * Only cancels the AsyncTask; the task field stays set, so isBusy still reports true
	 * afterwards.
	 */
	public void destroy() {
		if (task != null) {
			task.cancel(true);
		}
	}

	public void execute(String filename, String mode) {
		execute(filename,mode,true);
	}
	/**
	 * With errordialog false, a failed transfer ends quietly in tick and the caller must read
	 * getErrorStatus.
	 */
	public void execute(String filename, String mode,boolean errordialog) {
		String surl;

		if (task != null) {
			return;
		}

		errorStatus = StatusNoError;
		this.errordialog = errordialog;
		this.filename = filename;
		this.mode = mode;
		retryMode = RetryModeNormal;

		// The context must be an Avg; the URL is the server base with the filename appended as is.
		surl = ((Avg)context).settings.serverURL + filename;

		task = new Task(context);
		task.execute(surl,filename,mode,"get");
	}

	/**
	 * Builds a form-style POST body for get.cgi: the list variants send only a mode, other
	 * versions request a file or header plus an optional ver.
	 */
	public void executeCgi(String filename, String version, String mode, boolean errordialog) {
		if (task != null) {
			return;
		}

		errorStatus = StatusNoError;
		this.errordialog = errordialog;
		this.filename = filename;
		this.mode = mode;
		this.version = version;
		retryMode = RetryModeCgi;
		param="";
		if ((version!=null)&&(version.equals("list"))){
			param="mode=list";
		}else if ((version!=null)&&(version.equals("listbuy"))){
			param="mode=listbuy";
		}else if ((version!=null)&&(version.equals("listtry"))){
			param="mode=listtry";
		}else {
			// Only the last four characters are checked, so "a.mkh" asks for a header and "a.png"
			// for the file; a name shorter than four characters throws here.
			if (filename.substring(filename.length()-4).lastIndexOf(".mkh")!=-1){
				param="mode=header";
			}else{
				param="mode=file";
			}
			param +="&file="+ filename;
			if (version!=null){
				// Only the local parameter is replaced, so this.version keeps "this" and a retry
				// looks the pack version up again.
				if (version.equals("this")){
					version = ((Avg)context).tstorage.getVersionPack(filename);
				}
				param +="&ver="+ version;
			}
		}

		LogUtil.log(param);
		task = new Task(context);
		task.execute(((Avg)context).settings.serverURL+"get.cgi",filename,mode,"post",param);
	}

	/**
	 * The "add" method flag makes Task send a POST with an extra header and no body, so param is
	 * only logged.
	 */
	public void executeCgi2(String filename, String mode, boolean errordialog) {
		if (task != null) {
			return;
		}

		errorStatus = StatusNoError;
		this.errordialog = errordialog;
		this.filename = filename;
		this.mode = mode;
		retryMode = RetryModeCgi2;
		param="post data test";

		LogUtil.log(param);
		task = new Task(context);
		task.execute(((Avg)context).settings.serverURL+"test.cgi",filename,mode,"add",param);
	}

	/**
	 * Returns true while the request or its error dialog still needs polling, and false once it
	 * has ended, been retried or been cancelled, or when nothing is running.
	 */
	public boolean tick(int phase) {
		long readsize;
		long contentlength;
		int percent;

		if (task == null) {
			return false;
		}

		switch(task.getHttpStatus()) {
		// HTTP処理 処理待ち
		case Task.STATUS_NONE:
			break;

		// HTTP処理 接続中
		case Task.STATUS_CONNECT:
			progressBar.setVisibility(View.VISIBLE);
			message.setVisibility(View.VISIBLE);
			message.setText("通信中");
			message2.setVisibility(View.VISIBLE);
			break;

		// HTTP処理 ダウンロード中
		case Task.STATUS_DOWNLOAD:
			readsize = task.getReadsize();
			contentlength = task.getContentLength();

			// Example: 2048 of 4096 bytes gives 50; with a length of 0 the divisor is 1, so 30
			// bytes gives 3000, and an unknown length of -1 gives a negative value.
			if (contentlength != 0) {
				percent = (int)(readsize * 100 / (contentlength));
			} else {
				percent = (int)(readsize * 100 / 1);
			}

			// The text lines change only when the server reported a positive length, but the pack
			// progress below still receives percent.
			if (contentlength > 0) {
				message.setText("通信中");
				message2.setText(percent + "% " + readsize + "/" + contentlength);
			}

			// パケットダウンロード中なら進捗を反映
			if ((phase == TStatus.PDownloadFilesTick) && (((Avg)context).tdownloadfiles != null)) {
				((Avg)context).tdownloadfiles.setProgress(percent);
			}

			break;

		// HTTP処理 終了
		case Task.STATUS_END:
			LogUtil.log("doHttp():THttp.STATUS_END");
			errorStatus = task.getErrorStatus();
			// The dialog's callbacks only set the Task status and errorStatus; the next tick acts
			// on them.
			if (errorStatus != StatusNoError && errordialog) {
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle("通信エラー");
				alertDialogBuilder.setMessage("データがダウンロードできませんでした");
				alertDialogBuilder.setPositiveButton("リトライ",
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						task.setHttpStatus(Task.STATUS_DIALOGRETRY);
					}
				});
				alertDialogBuilder.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
						errorStatus = StatusCancel;
					}
				});
				alertDialogBuilder.setOnCancelListener(
					new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
						errorStatus = StatusCancel;
					}
				});
				alertDialogBuilder.setCancelable(true);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				// Moving on to DIALOGWAIT keeps later ticks from building a second dialog while
				// this one is open.
				task.setHttpStatus(Task.STATUS_DIALOGWAIT);
				break;
			} else {
				// The end is reached without an error, or the dialog is turned off: message2 is
				// emptied, but its visibility is left as it was.
				task = null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				message2.setText("");

				return false;
			}

		// HTTP処理 ダイアログ表示中
		case Task.STATUS_DIALOGWAIT:
			break;

		// HTTP処理 ダイアログ リトライ
		case Task.STATUS_DIALOGRETRY:
			// Task must be cleared first, since each start method returns at once while task is
			// set.
			alertDialogBuilder = null;
			task = null;
			switch (retryMode) {
			case RetryModeNormal:
				execute(filename, mode,errordialog);
				break;

			case RetryModeCgi:
				executeCgi(filename,version,mode, errordialog);
				break;

			case RetryModeCgi2:
				executeCgi2(filename,mode,errordialog);
				break;
			}
			return false;

		// HTTP処理 ダイアログ キャンセル
		case Task.STATUS_DIALOGCANCEL:
			// errorStatus was already set to StatusCancel by the listener that chose this status.
			alertDialogBuilder = null;
			task = null;

			progressBar.setVisibility(View.INVISIBLE);
			message.setVisibility(View.INVISIBLE);
			message.setText("");
			message2.setVisibility(View.INVISIBLE);
			message2.setText("");
			return false;

		default:
			return false;
		}

		return true;
	}

	/**
	 * The errordialog value set here decides whether the StatusCancel end that follows
	 * cancellation shows the retry dialog.
	 */
	public void cancel(boolean errordialog) {
		if (task != null) {
			this.errordialog = errordialog;
			task.cancel(true);
		}
	}

	public boolean isBusy() {
                return task != null;
        }

	public int getErrorStatus() {
		return errorStatus;
	}

	public void clearErrorStatus() {
		errorStatus = THttp.StatusNoError;
	}

	/**
	 * Its parameters are URL, filename, mode, method and an optional body; status is written by
	 * the worker thread and dialog callbacks and polled by tick.
	 */
	class Task extends AsyncTask<String, Void, byte[]> {
		private static final int STATUS_NONE = 0;
		private static final int STATUS_CONNECT = 1;
		private static final int STATUS_DOWNLOAD = 2;
		private static final int STATUS_END = 3;
		private static final int STATUS_DIALOGWAIT = 4;
		private static final int STATUS_DIALOGRETRY = 5;
		private static final int STATUS_DIALOGCANCEL = 6;

		/**
		 * Chosen from the mode string: "save" stores after download, "direct" streams into a file
		 * under storagePath, "pack" writes to the pack handle, and anything else goes to the
		 * cache.
		 */
		private static final int SAVENONE = 0;
		private static final int SAVEAFTER = 1;
		private static final int SAVEDIRECT = 2;
		private static final int SAVEPACK = 3;


		private Context context;
		private int status;
		private String filename;
		private int savemode;
		private long readsize;
		private long contentlength;
		private int errorStatus;

		public Task(Context context) {
			this.context = context;
			this.status = STATUS_NONE;
		}

		/**
		 * Runs on the UI thread before doInBackground, so tick sees STATUS_CONNECT from the start.
		 */
		protected void onPreExecute() {
			this.status = STATUS_CONNECT;
			this.readsize = 0;
			this.contentlength = 0;
			this.errorStatus = StatusNoError;
		}

		@Override
		protected byte[] doInBackground(String... params) {
			String surl;
			URL url;
			HttpURLConnection http = null;
			InputStream instream = null;
			byte[] work = new byte[1024];
			ByteArrayOutputStream outstream = null;
			FileOutputStream instrag = null;
			String filestrage = null;
			RandomAccessFile packstrage = null;
			int writepacksize =0; 

			surl = params[0];
			filename = params[1];
			if (params[2].equals("save")) {
				savemode = SAVEAFTER;
			} else if (params[2].equals("direct")) {
				savemode = SAVEDIRECT;
				// 保存エリアチェック
				filestrage = ((Avg)context).tstorage.storagePath + filename;
				((Avg)context).tstorage.mkdir(filestrage.substring(0, filestrage.lastIndexOf('/')));
				LogUtil.log("THttp#doInBackground:SAVEDIRECT:" + filestrage);

				try {
					LogUtil.log("filename:" + filename);
					instrag = new FileOutputStream(filestrage);
				} catch (IOException e) {
					errorStatus = StatusIOError;
					return null;
				}
			} else if (params[2].equals("pack")) {
				savemode = SAVEPACK;
				filestrage = filename;
				LogUtil.log("THttp#doInBackground:SAVEPACK:" + filestrage);

				try {
					LogUtil.log("filename:" + filename);
					packstrage= ((Avg)context).tstorage.openPack(filename);
				} catch (IOException e) {
					errorStatus = StatusIOError;
					return null;
				}
			}else {
				savemode = SAVENONE;
			}

			try {
				url = new URL(surl);
				LogUtil.log("getDataFromURL:url:" + url.toString());
				http = (HttpURLConnection) url.openConnection();
				// Both the connect and read timeouts are 15 seconds; a timeout surfaces as an
				// IOException and StatusIOError.
				http.setReadTimeout(15000);
				http.setConnectTimeout(15000);
				if (params[3].equals("add")) {
					http.setRequestMethod("POST");
					http.setRequestProperty("hogehoge", "test hogehoge");
				} else if (params[3].equals("get")) {
					http.setRequestMethod("GET");
				} else {
					// Any other method value sends params[4] as a UTF-8 body; writing to the
					// output stream opens the connection before connect is called.
					http.setRequestMethod("POST");
					http.setDoInput(true);
					http.setDoOutput(true);
					OutputStreamWriter osw = new OutputStreamWriter (
						http.getOutputStream(), "UTF-8");
					osw.write(params[4]);
            				osw.flush();
            				osw.close(); 
				}

				if (!isCancelled()) {
					http.connect();
				}

				if (!isCancelled()) {
					instream = http.getInputStream();
				}
				if (!isCancelled()) {
					contentlength = http.getContentLength();
					LogUtil.log("http.getContentLength():" + contentlength);
					if (savemode == SAVEAFTER || savemode == SAVENONE) {
						outstream = new ByteArrayOutputStream();
					}
				}
				// From here tick shows percentages based on readsize and contentlength.
				this.status = STATUS_DOWNLOAD;
				int size;
				while (!isCancelled()) {
					size = instream.read(work);
					if (size <= 0) {
						break;
					}
					if (savemode == SAVEDIRECT) {
						instrag.write(work,0, size);
					} else if  (savemode == SAVEPACK) {
						packstrage.write(work,0, size);
						writepacksize +=size;
					} else {
						outstream.write(work, 0, size);
					}
					readsize += size;
				}
				if (outstream != null) {
					outstream.close();
				}

				// getContentLength gives -1 when the header is missing, so such a response always
				// ends with StatusError.
				if (readsize != contentlength) {
					errorStatus = StatusError;
				}
			} catch (IOException e) {
				errorStatus = StatusIOError;
				e.printStackTrace();
			} catch (Exception e) {
				errorStatus = StatusError;
				e.printStackTrace();
			} finally {
				try {
					if (http != null){
						http.disconnect();
					}
					if (instream != null) {
						instream.close();
					}
					if (outstream != null) {
						outstream.close();
					}
					if (instrag != null ) {
						// A direct file is kept only if it is non-empty, has no error and its
						// available() size matches the content length; otherwise it is deleted.
						instrag.close();

						// 転送エラーが発生したら削除
						if (errorStatus == StatusNoError) {
							long flen;
							try {
								FileInputStream istrem = new FileInputStream(filestrage);
								flen = istrem.available();
								istrem.close();
								if (flen != contentlength || flen == 0) {
									errorStatus = StatusError;
									File file = new File(filestrage);
									file.delete();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							LogUtil.log("delete:" + filestrage);
							File file = new File(filestrage);
							file.delete();
						}
					}

					if (packstrage !=null) {
					    packstrage.close();
						// 転送エラーが発生したら削除
						if (writepacksize!=0 &&  writepacksize== contentlength && errorStatus == StatusNoError) {
							LogUtil.log(writepacksize+":"+contentlength+":"+errorStatus);
							((Avg)context).tstorage.setImportedFlagPack(filestrage);
						}else {
							((Avg)context).tstorage.deleteFilePack(filestrage);
						}
					}
				} catch (Exception e) {
				}
			}

			// キャンセル処理されたか?
			if (isCancelled()) {
				// AsyncTask skips onPostExecute after cancel, so STATUS_END must be set here;
				// StatusCancel overrides any earlier error.
				status = STATUS_END;
				errorStatus = StatusCancel;
				outstream = null;
			}

			// Direct and pack modes never create outstream, so they always return null.
			return outstream != null ? outstream.toByteArray() : null;
		}

		/**
		 * Runs on the UI thread; a null result, from failure or from direct or pack mode, calls
		 * putCache(null, null) before STATUS_END is published.
		 */
		protected void onPostExecute(byte[] result) {
			if (result != null) {
				if (savemode == SAVEAFTER) {
					((Avg)context).tstorage.putStorage(filename, result);
				} else if (savemode == SAVENONE) {
					LogUtil.log("save cache:" + filename);
					((Avg)context).tstorage.putCache(filename, result);
				}
			}else {
			    ((Avg)context).tstorage.putCache(null,null);
			}
			status = STATUS_END;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Used by the dialog listeners to steer tick into its wait, retry or cancel branches.
		 */
		public void setHttpStatus(int status) {
			this.status = status;
		}

		public int getHttpStatus() {
			return status;
		}

		public long getReadsize() {
			return readsize;
		}

		public long getContentLength() {
			return contentlength;
		}

		public int getErrorStatus() {
			return errorStatus;
		}
	}
}
