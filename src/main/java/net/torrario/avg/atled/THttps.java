/*
 * Checks whether the app has been paid for. If the stored flag is false, it sends an HTTPS GET
 * carrying the device IMEI as a header while a cancellable spinner dialog is shown. The caller
 * polls tick, which moves through the phases None, Wait, CloseWait and back to None, or from
 * Cancel straight to None. When the task finishes, tick scans the response for a "pay" line set to
 * 1, then sets and saves the bought flag and shows a confirmation dialog. It stays in CloseWait
 * until the dialog listeners clear the shared visible flag.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class THttps {

	private Context context;
	private Task task;
	private ProgressDialog progressDialog;
	/**
	 * True only while the confirmation dialog is open; its button and cancel listeners clear it,
	 * as does authentication.
	 */
	private boolean visible = false;
	
	/**
	 * Set in onPostExecute; null when the request threw or returned no body.
	 */
	private String httpsResult;
	
	private int phase;
	
	private static final int PhaseNone = 0;
	private static final int PhaseWait = 1;
	private static final int PhaseCloseWait = 2;
	private static final int PhaseCancel = 3;
	
	public THttps(Context context){
		this.context = context;
		this.task = null;
		this.httpsResult = null;
		this.phase = PhaseNone;
		this.progressDialog = null;
	}
	
	/**
	 * Cancels any running task, closes the spinner and returns to PhaseNone, so the next tick
	 * reports not busy.
	 */
	public void destroy(){
		if ( task != null ){
			task.cancel(true);
		}
		hideProgress();
		phase = PhaseNone;
	}
	
	/**
	 * Returns false in PhaseNone, on the tick that handles a finished task, and when leaving
	 * CloseWait or Cancel; otherwise it returns true.
	 */
	public boolean tick(){
		boolean busy = true;
		switch(phase){
		case PhaseNone:
			busy = false;
			break;
		case PhaseWait:
			// StatusFinish is set at the end of doInBackground, whether or not the request
			// succeeded.
			if ( task.getHttpsStatus() == Task.StatusFinish ){
				try{
					//処理結果(復帰値)を取得
					String[] lines = httpsResult.split("\n");
					for(int i = 0; i < lines.length; i++){
						if ( lines[i].indexOf("pay") >= 0 ){
							try{
								// The value is the trimmed text after the first '=', e.g. "pay = 1
								// " gives "1" and marks the app as bought.
								if ( lines[i].substring(lines[i].indexOf("=")+1).trim().equals("1") ){
									//認証結果を変更
									((Avg)context).authentication.bought = true;
									//認証結果を保存
									((Avg)context).authentication.save();
									showConfirmDialog();
								}
						    }
							catch(IndexOutOfBoundsException e){
								//指定されたpay項目なし
							}
						}
					}
				}
				catch(NullPointerException e){
					//httpsResultがnull
				}
				task = null;
				hideProgress();
				// If no confirmation dialog was shown, visible is still false from authentication,
				// so the next tick goes straight to PhaseNone.
				phase = PhaseCloseWait;
				busy = false;
			}
			break;
		case PhaseCloseWait:
			if (!visible){
				//ダイアログが閉じられたら終了
				phase = PhaseNone;
				busy = false;
			}
			break;
		case PhaseCancel:
			phase = PhaseNone;
			busy = false;
			break;
		}
		return busy;
	}
	
	/**
	 * Returns true at once if already bought; otherwise it replaces any earlier task, starts a new
	 * request and returns false, and the outcome is learned later through tick and the bought
	 * flag.
	 */
	public boolean authentication(){
		boolean status = ((Avg)context).authentication.bought;
		visible = false;
		
		if ( status == true ){
			return true;
		}
		else{
			if ( task != null ){
				task.cancel(true);
				task = null;
			}
			//プログレス表示
			showProgress();
			
			//認証実行
			task = new Task(context);
			
			// The URL and IMEI arrive in doInBackground as params[0] and params[1].
			task.execute(((Avg)context).getAuthenticationURL(),((Avg)context).settings.imei);
			
			phase = PhaseWait;
		}
		return status;
	}
	
	private void showProgress(){
		// A spinner is only created if none is showing; cancelling it with back stops the task and
		// sets PhaseCancel, so tick returns to PhaseNone without reading any result.
		if ( progressDialog == null ){
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("認証中");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					//ダイアログキャンセル
					if ( task != null ){
						task.cancel(true);
					}
					phase = PhaseCancel;
				}
				
			});
			progressDialog.show();
		}
	}
	
	private void hideProgress(){
		if ( progressDialog != null ){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void showConfirmDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage("課金認証されました");
		
	    dialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				visible = false;
			}
	    });
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				visible = false;
			}
	    });
	    dialog.setCancelable(true);
		AlertDialog alert = dialog.create();
		alert.show();
		// Set after show, so tick waits in PhaseCloseWait until a listener clears it.
		visible = true;
		((Avg)context).tcanvas.setWipe(1,null,0);
	}

	//HTTP file get
	class Task extends AsyncTask<String, Void, String> {
		
		public static final int StatusStart = 0;
		public static final int StatusCancel = 1;
		public static final int StatusFinish = 2;

		public Task(Context context){
			this.context = context;
		}
		
		private Context context;
		private int status;

		@Override
		protected void onPreExecute() {
			status = StatusStart;
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null if any Throwable is thrown, so tick sees a null result.
			String result = null;
			StringBuilder sb = new StringBuilder();
			try{
				HttpsClient httpsClient = new HttpsClient(sb);
				httpsClient.get(params[0],params[1]);
				result = sb.toString();
			} 
			catch(Throwable ex){
			    LogUtil.log("Https:" + ex);
			}
			status = StatusFinish;
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Skips storing the result if the task was marked cancelled.
			if ( status != StatusCancel ){
				httpsResult = result;
			}
		}

		@Override
		protected void onCancelled() {
			status = StatusCancel;
		}
		
		public int getHttpsStatus(){
			return status;
		}
		
		class HttpsClient {
		    HttpClient httpclient;
		    HttpContext httpcontext;
		    StringBuilder sb;

		    //コンストラクタ
		    HttpsClient(StringBuilder sb_) throws Exception {
		    	//結果領域を確保
		        this.sb = sb_;
		        
		        HttpParams httpParms = new BasicHttpParams();
		        // Connect and read both time out after 5000 ms.
		        httpParms.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
		        httpParms.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 5000);
		        
		        //通信オブジェクトの生成
		    	httpclient = new DefaultHttpClient(httpParms);
		    	httpcontext = new BasicHttpContext();

		        // An empty key store of the default type, loaded with null input, is passed to the
		        // factory below.
		        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		        trustStore.load(null,null);

		        SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
		        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		        Scheme https = new Scheme("https",sf,443);

		        // Registers this factory for the https scheme on port 443 for this client only.
		        httpclient.getConnectionManager().getSchemeRegistry().register(https);

		        //通信方法
		        httpcontext.setAttribute(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		        httpcontext.setAttribute(CoreProtocolPNames.USE_EXPECT_CONTINUE,false);
		        httpcontext.setAttribute(CoreProtocolPNames.HTTP_CONTENT_CHARSET,HTTP.UTF_8);
		        
		    }
		    // HTTPS getリクエスト
		    HttpsClient get(String url, String imei) throws Exception {
		    	HttpResponse hResponse;
		    	HttpGet httpget = new HttpGet(url);
		    	// The IMEI is sent as the request header imei_no, not as a query parameter.
		    	httpget.setHeader("imei_no",imei);
		    	hResponse = httpclient.execute(httpget,httpcontext);
		    	HttpEntity entity = hResponse.getEntity();
		    	if (entity != null) {
		    		// The whole body is appended to the shared builder, which Task reads once get
		    		// returns.
		    		sb.append(EntityUtils.toString(entity));
		    	}
		    	return this;
		    }
		    // 既定の証明書検証を使うTLSソケットを生成するクラス
		    class MySSLSocketFactory extends SSLSocketFactory {

		        SSLContext sslContext = SSLContext.getInstance("TLS");

		        public MySSLSocketFactory(KeyStore truststore)
		                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		            super(truststore);

		            // With null arguments the TLS context uses the platform's default key
		            // managers, trust managers and random source.
		            sslContext.init(null, null, null);
		        }

		        @Override
		        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		            Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		            // Checks the host name against the certificate with the browser-compatible
		            // verifier set in HttpsClient; a mismatch throws and the socket is not
		            // returned.
		            getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
		            return sslSocket;
		        }

		        @Override
		        public Socket createSocket() throws IOException {
		            // Returns an unconnected socket from the same TLS context.
		            return sslContext.getSocketFactory().createSocket();
		        }
		    }
		}
	}
}
