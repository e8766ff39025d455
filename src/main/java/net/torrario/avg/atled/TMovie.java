/*
 * Plays a video from local storage in a SurfaceView covering the screen area, and requests a
 * download first when the file is missing. play() appends ".dat" and either starts an HTTP request
 * (setting isHttp) or adds a TMovieView. The caller polls tick(): once HTTP is idle it retries
 * play once, once the view's surface exists it loads the file, and when playback has ended it
 * removes the view and returns false. TMovieView's status goes from none to created (surface
 * callback), then play start (file loaded), then play end (player released). startVideoPlayback
 * runs only after both onPrepared and a non-zero video size have been seen.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import java.io.IOException;

public class TMovie{

	/**
	 * Appended to every name passed to play, and stripped again before the retry in tick.
	 */
	private static final String MovieExt = ".dat";
	
	private Context context;
	private AbsoluteLayout layout;
	private TMovieView view;
	private TScreenStatus tScreenStatus;
	private String filename;
	/**
	 * Set when a download was requested and cleared before the retry in tick, so the retry happens
	 * once.
	 */
	private boolean isHttp;
	
	//---------------------------------------------------
	// 外部インターフェース
	//---------------------------------------------------
	
	public TMovie(Context context, AbsoluteLayout layout, TScreenStatus tScreenStatus){
		this.context = context;
		this.layout = layout;
		this.tScreenStatus = tScreenStatus;
		this.isHttp = false;
	}
	
	public void destroy(){
		this.stop();
		this.isHttp = false;
	}
	
	public void play(String filename){
		//ファイル拡張子付与
		this.filename = filename + MovieExt;
		// Any previous view is released and removed before the new file is handled.
		this.stop();
		
		//ファイルの存在チェック。無ければダウンロードを要求する
		if(!((Avg)context).tstorage.checkFile(this.filename)){
			LogUtil.log("TMovie#play file not found:"+filename);
			((Avg)context).tHttp.execute(this.filename, "direct");
			this.isHttp = true;
		}
		else {
			view = new TMovieView(context);
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
			//あとはonVideoSizeChangedとかに任せる
			layout.addView(view);
		}
	}
	
	/**
	 * Does nothing when no view exists, so a pending download's isHttp flag survives a call to
	 * stop.
	 */
	public void stop(){
		//Viewの破棄
		if(view != null){
			view.stop();
			layout.removeView(view);
			view.destroy();
			view = null;
			this.isHttp = false;
		}
	}

	public boolean tick(){
		///動画アクセス中の場合
		if(!((Avg)context).tHttp.isBusy() && isHttp){
			LogUtil.log("TMovie#tick:http retry");
			//あくまでも発生は1回だけ
			this.isHttp = false;
			if(!((Avg)context).tstorage.checkFile(this.filename)){
				return false;
			}
			else {
				//あとの処理は任せる
				play(this.filename.substring(0, this.filename.lastIndexOf('.')));
			}
			return true;
		}
		if(view != null){
			switch(view.getStatus()){
			case TMovieView.StatusNone:
				break;
			case TMovieView.StatusCreated:
				//まだ存在しない場合がある
				view.play(this.filename);
				break;
			case TMovieView.StatusPlayStart:
				//at tick
				break;
			// PlayEnd is reached after completion, after a load failure or after release. The view
			// is then discarded and the caller is told playback is over.
			case TMovieView.StatusPlayEnd:
				this.stop();
				return false;
			}
			return true;
		}
		else {
			return false;
		}
	}

	//再生しているかどうか
	public boolean isPlaying(){
		// Also true while the surface is not yet created or the file is still loading, so callers
		// keep waiting through setup.
		return view != null && (view.getStatus() < TMovieView.StatusPlayEnd || view.isPlaying());
	}

	public class TMovieView extends SurfaceView implements OnBufferingUpdateListener,
			OnCompletionListener, OnPreparedListener, OnVideoSizeChangedListener,
			SurfaceHolder.Callback {

		public static final int StatusNone = 0;
		public static final int StatusCreated = 1;
		public static final int StatusPlayStart = 2;
		public static final int StatusPlayEnd = 3;

		private MediaPlayer mediaPlayer;
		private SurfaceHolder holder;
		private Context context;
		private int videoWidth;
		private int videoHeight;
		private int status;
		private boolean isVideoSizeKnown = false;
		private boolean isVideoReadyToBePlayed = false;

		public TMovieView(Context context) {
			super(context);
			this.context = context;
			status = StatusNone;
			holder = this.getHolder();
			// Registers for surfaceCreated, which tick waits on before loading the file.
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		public void destroy(){
			releaseMediaPlayer();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			LogUtil.log("TSurfaceView#surfaceCreated");
			//存在はするが再生はまだ
			this.status = StatusCreated;
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
			LogUtil.log("TSurfaceView#surfaceChanged");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceholder) {
			LogUtil.log("TSurfaceView#surfaceDestroyed");
		}

		public int getStatus(){
			return status;
		}

		public boolean isPlaying(){
			return mediaPlayer != null && mediaPlayer.isPlaying();  
		}

		public void play(String filename) {
			LogUtil.log("TSurfaceView#playVideo");
			// Set before loading. A failed load then ends in releaseMediaPlayer, which sets
			// PlayEnd so tick can finish.
			status = StatusPlayStart;
			doCleanUp();
			try {
				// 動画ファイルのロード
				String path = ((Avg)context).tstorage.storagePath + filename;
				
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(path);
				
				//まずはsetDataSourceとsetDisplay、その後prepareのようだ
				mediaPlayer.setDisplay(holder);
				mediaPlayer.prepare();
				
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				float volume = ((Avg)context).globaldata.environment.getBGMVolume();
				// The stored BGM volume is divided by 100. Example: 80 gives 0.8 on both channels.
				mediaPlayer.setVolume(volume / 100, volume / 100);
			} catch (IOException e) {
				e.printStackTrace();
				releaseMediaPlayer();
			}
		}

		public void stop(){
			releaseMediaPlayer();
		}
		
		//ビデオの大きさが変化した場合にコールされる
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			LogUtil.log("TSurfaceView#onVideoSizeChanged");
			// A zero size is ignored, so playback keeps waiting for a valid size.
			if (width == 0 || height == 0) {
				LogUtil.log("invalid video width(" + width + ") or height(" + height + ")");
				return;
			}
			isVideoSizeKnown = true;
			videoWidth = width;
			videoHeight = height;
			LogUtil.log("width:"+width+" height:"+height);
			if (isVideoReadyToBePlayed && isVideoSizeKnown) {
				startVideoPlayback();
			}
		}

		//ビデオ再生可能なタイミングでコールされる(onVideoSizeChangedと非同期)
		@Override
		public void onPrepared(MediaPlayer mediaplayer) {
			LogUtil.log("TSurfaceView#onPrepared");
			isVideoReadyToBePlayed = true;
			if (isVideoReadyToBePlayed && isVideoSizeKnown) {
				startVideoPlayback();
			}
		}

		//再生終了したときにコールされる
		@Override
		public void onCompletion(MediaPlayer mediaplayer) {
			LogUtil.log("TSurfaceView#onCompletion");
			// Releasing sets PlayEnd, which the owner's next tick turns into removing the view.
			releaseMediaPlayer();
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
			LogUtil.log("TSurfaceView#onBufferingUpdate");
		}

		// メディアプレイヤーを開放
		private void releaseMediaPlayer() {
			LogUtil.log("TSurfaceView#releaseMediaPlayer");
			doCleanUp();
			// Can be called again. A later call only resets the flags, surface type and status.
			if (mediaPlayer != null) {
				LogUtil.log("TSurfaceView#releaseMediaPlayer isplay");
				if(mediaPlayer.isPlaying()){
					LogUtil.log("TSurfaceView#releaseMediaPlayer stop");
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			status = StatusPlayEnd;
		}

		// ビデオ再生後用のデータ開放
		private void doCleanUp() {
			LogUtil.log("TSurfaceView#doCleanUp");
			videoWidth = 0;
			videoHeight = 0;
			isVideoReadyToBePlayed = false;
			isVideoSizeKnown = false;
		}

		// ビデオ再生を開始
		private void startVideoPlayback() {
			LogUtil.log("TSurfaceView#startVideoPlayback");
			// SurfaceViewの大きさを変更
			holder.setFixedSize(videoWidth, videoHeight);
			// ビデオ再生開始
			mediaPlayer.start();
		}

	}
}
