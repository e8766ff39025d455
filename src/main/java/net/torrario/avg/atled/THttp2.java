/*
 * Downloads one server file into local storage by POSTing its server path and a byte offset to
 * get.cgi under the configured server URL, appending the response to any existing local copy so an
 * interrupted download resumes. The constructor adds a hidden spinner and text label to the given
 * parent layout. execute starts a background Task, and the caller must then poll tick, which reads
 * the Task's status, shows or hides the UI, copies the Task's error code into errorStatus and
 * drops the Task once it ends. While a Task is held, isBusy is true and further execute calls are
 * ignored.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp2 {

	private Context context;
	private Task task;
	private TextView message;
	private ProgressBar progressBar;
	/**
	 * Holds one of the Status constants; it is reset by execute and clearErrorStatus and
	 * overwritten from the finished task in tick, so it keeps the last result until then.
	 */
	private int errorStatus;
	/**
	 * The paths are stored so the retry branch of tick can run the same download again.
	 */
	private String fileLocal;
	private String fileServer;

	static public final int StatusNoError = 0;
	static public final int StatusError = 1;
	static public final int StatusIOError = 2;
	static public final int StatusCancel = 3;

	/**
	 * Only ever reset to null here, by the retry and cancel branches of tick.
	 */
	AlertDialog.Builder alertDialogBuilder = null;

	public THttp2(Context context,AbsoluteLayout layoutParent) {
		this.context = context;
		LinearLayout layoutMain = new LinearLayout(context);
		layoutMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutMain.setOrientation(LinearLayout.VERTICAL);

		// The spinner and label both start invisible; tick shows them once the task reports
		// STATUS_CONNECT.
		progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(32,32,0,0));
		progressBar.setVisibility(View.INVISIBLE);
		layoutMain.addView(progressBar);
		
		message = new TextView(context);
		message.setTextColor(Color.GRAY);
		message.setShadowLayer(1,2,2,Color.BLACK);
		message.setTextSize(12);
		message.setVisibility(View.INVISIBLE);
		layoutMain.addView(message);
		
		layoutParent.addView(layoutMain);
	}

	public void destroy(){
		if ( task != null ){
			task.cancel(true);
		}
	}

	/**
	 * Any call made while a task is held is ignored, so a download cannot be replaced mid-run; the
	 * context must be an Avg, because of the cast.
	 */
	public void execute(String fileLocal,String fileServer){
		if ( task == null){
			errorStatus = StatusNoError;
			this.fileLocal = fileLocal;
			this.fileServer = fileServer;
			task = new Task(context);
			task.execute(((Avg)context).settings.serverURL + "get.cgi",fileLocal,fileServer);
		}
	}

	/**
	 * Meant to be polled; returns true while a task is in progress, and false when there is no
	 * task or on the tick that ends, retries or cancels a task.
	 */
	public boolean tick(){
		boolean visible = false;
		if ( task != null ){
			switch (task.getHttpStatus()){
			case Task.STATUS_NONE:
				visible = true;
				break;
			case Task.STATUS_CONNECT:
				progressBar.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				message.setText("通信中");
				visible = true;
				break;
			case Task.STATUS_DOWNLOAD:
				long contentlength = task.getContentLength();
				// The text only changes when the server gave a positive length; the same message
				// is shown either way.
				if ( contentlength > 0 ){
					message.setText("通信中");
				}
				visible = true;
				break;
			case Task.STATUS_END:
				//ダウンロード終了
				errorStatus = task.getErrorStatus();
				// Dropping the task makes isBusy false and lets execute start a new download.
				task = null;
				
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				break;
			case Task.STATUS_DIALOGWAIT:
				visible = true;
				break;
			// The task itself never sets this status or STATUS_DIALOGCANCEL; they are only reached
			// through setHttpStatus.
			case Task.STATUS_DIALOGRETRY:
				//リトライ
				alertDialogBuilder = null;
				task = null;
				
				// With task now null, execute accepts the stored paths; because the file is opened
				// in append mode, the new request resumes from the current file length.
				execute(fileLocal,fileServer);
				break;
			case Task.STATUS_DIALOGCANCEL:
				//中止
				alertDialogBuilder = null;
				task = null;

				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				break;
			default:
				break;
			}
		}
		return visible;
	}

	/**
	 * cancel(true) interrupts the worker; onCancelled then sets STATUS_END, so the next tick
	 * clears the task.
	 */
	public void cancel(){
		if (task != null ){
			task.cancel(true);
		}
	}

	public boolean isBusy(){
		return (task != null);
	}

	public int getErrorStatus(){
		return errorStatus;
	}
	public void clearErrorStatus(){
		errorStatus = StatusNoError;
	}

	//HTTP file get
	class Task extends AsyncTask<String, Void, Boolean> {
		
		public static final int STATUS_NONE = 0;
		public static final int STATUS_CONNECT = 1;
		public static final int STATUS_DOWNLOAD = 2;
		public static final int STATUS_END = 3;
		public static final int STATUS_DIALOGWAIT = 4;
		public static final int STATUS_DIALOGRETRY = 5;
		public static final int STATUS_DIALOGCANCEL = 6;
		
		private Context context;
		/**
		 * Counts only bytes read in this run, not the offset already on disk.
		 */
		private long readsize;
		private long contentlength;
		private int errorStatus;

		private int status;

		public Task(Context context){
			this.context = context;
			status = STATUS_NONE;
		}

		@Override
		protected void onPreExecute() {
			status = STATUS_CONNECT;
			readsize = 0;
			contentlength = 0;
			errorStatus = StatusNoError;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			HttpURLConnection http = null;
			InputStream inputStream = null;
			FileOutputStream fileStream = null;

			byte[] buff = new byte[1024];

			long fileoffset = 0;
			
			String url = params[0];
			String fileLocalPath = params[1];
			String fileServerPath = params[2];

			File f;
			// The local path is the storage root plus the relative path; the cut at the last '/'
			// gives its directory, e.g. ".../data/a.png" gives ".../data", which is created first.
			String savepath = ((Avg)context).tstorage.storagePath + fileLocalPath;
			LogUtil.log("savepath:" + savepath);
			((Avg)context).tstorage.mkdir(savepath.substring(0,savepath.lastIndexOf('/')));
			f = new File(savepath);
			if ( f.exists()){
				//追記用にファイルサイズを取得
				fileoffset = f.length();
			}
			try{
				fileStream = new FileOutputStream(savepath,true);
			}
			catch(IOException e){
				errorStatus = StatusIOError;
				// The task still ends through onPostExecute, which sets STATUS_END, so tick reads
				// StatusIOError.
				return false;
			}

			try {
				LogUtil.log("url:"+ new URL(url).toString());
				
				http = (HttpURLConnection)new URL(url).openConnection();
				http.setReadTimeout(30000);
				http.setConnectTimeout(30000);
				http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);
				
				OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream(),"UTF-8");
				out.write("mode=get&file=" + fileServerPath + "&offset=" + fileoffset);
				out.flush();
				out.close();
				LogUtil.log("param:mode=get&file=" + fileServerPath + "&offset=" + fileoffset);
				
				// Each network step is skipped once cancellation is requested, but the code still
				// falls through to the read loop.
				if ( !isCancelled() ){
					http.connect();
				}
				if ( !isCancelled() ){
					inputStream = http.getInputStream();
				}
				if ( !isCancelled() ){
					contentlength = http.getContentLength();
					LogUtil.log("http.getContentLength():" + contentlength);
				}
				status = STATUS_DOWNLOAD;
				int len;
				while (!isCancelled()) {
					// 最大1KBずつダウンロードして
					if (((len = inputStream.read(buff)) <= 0)) {
						//終了
						break;
					}
					
					fileStream.write(buff, 0, len);

					readsize += len;
					((Avg)context).tDownloadFiles2.setProgress((int)((readsize + fileoffset) / 1024));
				}
				// Compares this run's bytes with the reported length; if the server reported -1
				// (length unknown), any read size mismatches and StatusError is set.
				if ( readsize != contentlength ){
					errorStatus = StatusError;
				}
				inputStream.close();

				http.disconnect();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				
				//ファイルが存在しない＝404
				errorStatus = StatusError;
			} catch (IOException e) {
				e.printStackTrace();
				
				//通信エラーに設定
				errorStatus = StatusIOError;
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try{
					if (http != null) {
						http.disconnect();
					}
					if (inputStream != null) {
						inputStream.close();
					}
					if ( fileStream != null ){
						fileStream.close();
					}
				} catch(Exception e){};
			}
			// A cancelled task reports StatusCancel, replacing any error set above.
			if ( isCancelled() ){
				status = STATUS_END;
				errorStatus = StatusCancel;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread only when the task was not cancelled; onCancelled covers the
			// other case, so the status reaches STATUS_END either way.
			status = STATUS_END;
		}

		@Override
		protected void onCancelled() {
			status = STATUS_END;
		}

		public void setHttpStatus(int stat){
			status = stat;
		}
		public int getHttpStatus(){
			return status;
		}
		
		public long getReadsize(){
			return this.readsize;
		}
		public long getContentLength(){
			return this.contentlength;
		}
		public int getErrorStatus(){
			return this.errorStatus;
		}
	}
}
