package net.torrario.avg.atled;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Avg extends Activity {

	AbsoluteLayout 		absoluteLayout;
	
	public GlobalData globaldata;
	public LocalData localdata;

	public TDebug    		tDebug;
	public TStorage     tstorage;
	public TCanvasGamma tcanvas;
	public TLog      		tlog;
	public TConfig      tconfig;
	public TCgMode   		tcgmode;
	public TBgmMode     tbgmmode;
	public TMemoryMode  tmemorymode;
	public THttp        tHttp;
	public THttp2       tHttp2;
	public THttps       tHttps;
	public TKey        tKey;
	public TMovie       tmovie;
	public TMediaPlayer tmediaplayer;
	public TTitleMenu   ttitlemenu;
	public TMessage     tMessage;
	public TScript      tScript;
	public TSaveLoad    tSaveLoad;
	public TSelect      tSelect;

	public TMap  tMap;
	public TGeneralMap  tGeneralMap;

	public TScreenStatus tScreenStatus;
	public TDownloadFiles tdownloadfiles;
	public AlbumData albumdata;

	public String memoryScriptFile;
	public String memoryLabelName;

	private String bgmFilename;
	private int    bgmCount;
	public TStaffRoll tStaffRoll;

	private boolean memorymodeFlag;

	private int phase;
	private int phaseStack;

	private Context context;

	private GestureDetector gestureDetector;

	public  TGameMenu tGameMenu;

	private boolean gamemenuEnabled;

	private boolean mesOffFlag;
	
	private boolean flagInitialize;
	private boolean finishFlag = false;
	public boolean storePackageFlag;

	// Twitter レポート
	public  TScreenShot tScreenShot;
	public  TTwitterView tTwitterView;

	private boolean autoFlag;
	private boolean skipFlag;
	private long autoTimer;

	public boolean nowait;
	private boolean isRestart = false;
	private final static int REPEAT_INTERVAL = 30;	// milliseconds
	private boolean isRepeat = false;

	public boolean debugFlag;

	private static final int MESSAGE_WHAT = 100;

	public TDownloadFiles2 tDownloadFiles2;
	private boolean useSelectFlag;

	public ProgressDialog progressDialog;

	public static Avg avg(Context context) {
		return (Avg)context;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isRepeat) {
				doSomething();
				handler.sendMessageDelayed(
						obtainMessage(),
						(nowait == true)? 0 : REPEAT_INTERVAL
				);
				nowait = false;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		LogUtil.log("onCreate()");
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= 11) {
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		tcanvas = new TCanvasGamma(this);
		flagInitialize = false;
		LogUtil.log("onCreate() end");
	}

	private void initialize() {
		settings.imei = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		if (settings.imei == null) {
			settings.imei = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
        
		// 暗号化
		{
			String imei = settings.imei;
			if ((imei.length()&1) == 1) {
				imei += '{';
			}
			char[] character = new char[imei.length()];
			for (int i=0; i<imei.length(); i+=2) {
				character[i] = (char)(imei.charAt(i+1)^0x5D);
				character[i+1] = (char)(imei.charAt(i)^0x5D);
			}
			settings.imeienc = new String(character);
		}
        
		absoluteLayout = new AbsoluteLayout(this);

		// 設定ファイルを読み込む
		tScreenStatus = new TScreenStatus();
		readSetting();

		authentication.load();
		if (settings.authenticationURL == null || settings.authenticationURL.equals("")) {
			authentication.bought = true;
			authentication.save();
		}

		globaldata = new GlobalData(settings.imeienc,
		                            settings.globalFlagSize,
		                            settings.selectFlagSize,
		                            settings.albumFlagSize,
		                            settings.memoryFlagSize,
		                            settings.kidokuFlagSize,
		                            11);
		localdata  = new LocalData(settings.imeienc, settings.localFlagSize+settings.localFlagSize2);
		albumdata  = new AlbumData(this);

		storePackageFlag = false;
		if (settings.storePackage != null && settings.storePackage.equals("") == false) {
			storePackageFlag = isInstallPackage(settings.storePackage);
		}
		globaldata.environment.setStoreMode((storePackageFlag? 1: 0));

		int w = tcanvas.getWidth();
		int h = tcanvas.getHeight();
        
		tScreenStatus.wide = (tScreenStatus.canvasHeight/3*4 != tScreenStatus.canvasWidth);
        
		// 拡大率を求める
		tScreenStatus.magnification = (float)h / (float)tScreenStatus.canvasHeight; 
                                                                           
		// 横幅がおさまらないので仕切り直し
		if ((int)(tScreenStatus.canvasWidth*tScreenStatus.magnification) > w) {
			tScreenStatus.magnification = (float)w / (float)tScreenStatus.canvasWidth;
		}
        
		// 縦480で横が800とか854とかの場合、縦幅ピッタリに拡大する
		if (w == 854 && h == 480
			&& tScreenStatus.canvasHeight == 432 && tScreenStatus.wide)
		{
			tScreenStatus.magnification = 1.112f;
		}
		if (w == 800 && h == 480 &&
			tScreenStatus.canvasHeight == 432 && tScreenStatus.wide)
		{
			tScreenStatus.magnification = 1.04167f;
		}
		if (w == 1280 && tScreenStatus.canvasWidth == 768 && tScreenStatus.wide) {
			tScreenStatus.magnification = 1.6667f;
		}
        
		tScreenStatus.surfaceWidth = (int)(tScreenStatus.canvasWidth*tScreenStatus.magnification);
		tScreenStatus.surfaceHeight = (int)(tScreenStatus.canvasHeight*tScreenStatus.magnification);
        
		tScreenStatus.left = (w - tScreenStatus.surfaceWidth) / 2;
		tScreenStatus.top = (h - tScreenStatus.surfaceHeight) / 2;

		DisplayMetrics displayMetrics =  getResources().getDisplayMetrics();
		tScreenStatus.density = displayMetrics.density;
        
		LogUtil.log("displayMetrics.heightPixels:" + h);
		LogUtil.log("tScreenStatus.canvasHeight:" + tScreenStatus.canvasHeight);
		LogUtil.log("tScreenStatus.magnification:" + tScreenStatus.magnification);
		LogUtil.log("tScreenStatus.surfaceWidth:" + tScreenStatus.surfaceWidth);
		LogUtil.log("tScreenStatus.surfaceHeight:" + tScreenStatus.surfaceHeight);
		LogUtil.log("tScreenStatus.left:" + tScreenStatus.left);
		LogUtil.log("tScreenStatus.top:" + tScreenStatus.top);

		tstorage = new TStorage(this, settings.storagePath);
		tcanvas.initialize(tScreenStatus);
		tlog     = new TLog(this, absoluteLayout, tScreenStatus);
		tconfig  = new TConfig(this, absoluteLayout, tScreenStatus);
		tcgmode  = new TCgMode(this, absoluteLayout, tScreenStatus);
		tbgmmode = new TBgmMode(this, absoluteLayout, tScreenStatus);
		tmemorymode = new TMemoryMode(this, absoluteLayout, tScreenStatus);
		tHttp    = new THttp(this, absoluteLayout);
		tHttp2 = new THttp2(this, absoluteLayout);
		tHttps = new THttps(this);
		tKey     = new TKey(tScreenStatus);
		gestureDetector = new GestureDetector(tKey);
		tmovie   = new TMovie(this, absoluteLayout, tScreenStatus);
		tmediaplayer = new TMediaPlayer(this);

		phase = 45;
		ttitlemenu = new TTitleMenu(this);
		tMessage = new TMessage(this, tScreenStatus);
		tScript = new TScript(this);
		tSaveLoad = new TSaveLoad(this, tScreenStatus, absoluteLayout);

		tSelect = new TSelect(this);

		tStaffRoll = new TStaffRoll(this, settings.staffRollColor);

		tMap = new TMap(this);
		tGeneralMap = new TGeneralMap(this);

		tcanvas.initializeIconView();

		tDownloadFiles2 = new TDownloadFiles2(this);

		if (settings.TwitterUse) {
			tScreenShot = new TScreenShot(this);
			tTwitterView  = new TTwitterView(this, absoluteLayout, tScreenStatus);
		}

		addContentView(absoluteLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		if (tstorage.checkFile("testfile")) {
			debugFlag = true;
			tDebug    = new TDebug(context, absoluteLayout);
			tDebug.showTextView();
		}
		if (tstorage.loadGlobalData() == false) {
			phase = 37;
			delGlobalData();
		}
		if (storePackageFlag == false) {
			globaldata.environment.setStoreMode(0);
		}
		if (phase != 37) {
			tstorage.saveGlobalData();
		}

		avg(context).tmediaplayer.setVolume(0, globaldata.environment.getBGMVolume());
		avg(context).tmediaplayer.setVolume(1, globaldata.environment.getSEVolume());
		avg(context).tmediaplayer.setVolume(2, globaldata.environment.getSEVolume());
		avg(context).tmediaplayer.setVolume(3, globaldata.environment.getSEVolume());
		avg(context).tmediaplayer.setVolume(4, globaldata.environment.getSEVolume());
		avg(context).tmediaplayer.setVolume(5, globaldata.environment.getVoiceVolume());

		tScript.loadInitialScript();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		if (flagInitialize == false) {
			super.onWindowFocusChanged(hasFocus);
			initialize();
			flagInitialize = true;
			onResume();
		}
        
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
	}

	protected void onRestart() {
		super.onRestart();
		LogUtil.log("onRestart()");
		isRestart = true;
	}

	protected void onStart() {
		super.onStart();
		LogUtil.log("onStart()");
	}

	protected void onResume() {
		super.onResume();
		LogUtil.log("onResume()");
		if (flagInitialize) {
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
			if (bgmFilename != null) {
				tmediaplayer.play(0, bgmFilename, false, bgmCount);
			}
			if(!isRepeat) {
				isRepeat = true;
				Message message = new Message();
				message.what = MESSAGE_WHAT;
				handler.sendMessageDelayed(message, REPEAT_INTERVAL);
			}
			isRestart=false;
		}
	}

	protected void onPause() {
		super.onPause();
		LogUtil.log("onPause()");
		isRepeat = false;
		if (flagInitialize) {
			if (notSaveFinish==false) {
				tstorage.saveGlobalData();
			}
			tmovie.stop();
			bgmFilename = tmediaplayer.getFilenamePlayingBGM();
			bgmCount    = tmediaplayer.getCountPlayingBGM();
			tmediaplayer.stopall(false);
			tstorage.destroy();
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
		}
	}

	protected void onStop() {
		super.onStop();
		LogUtil.log("onStop()");
		if (flagInitialize) {
			tmovie.stop();
			tmediaplayer.stopall(false);
			tstorage.destroy();
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log("onDestroy()");
		if (flagInitialize) {
			tmovie.destroy();
			tmovie = null;
			tmediaplayer.stopall(false);
			tstorage.destroy();
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
		}
		if(finishFlag) {
			System.exit(0);
		}
	}

	/**
	 * Viewのメモリを解放する
	 */
	public final static void cleanupView(View view) {
		if (view instanceof ImageButton) {
			LogUtil.log("ImageButton");
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		}
		else if (view instanceof ImageView) {
			LogUtil.log("ImageView");
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		}
		else if (view instanceof SeekBar) {
			LogUtil.log("SeekBar");
			SeekBar sb = (SeekBar)view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i=0; i<size; ++i) {
				LogUtil.log("i:" + i);
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	private void doSomething() {
		if (!tHttp.tick(phase) && !tHttp2.tick() && !tHttps.tick()) {
			if (tmovie != null && tmovie.tick()) {
				tmediaplayer.tick();
			}
			else if (!settings.TwitterUse || tTwitterView == null || !tTwitterView.tick()){
				tick();
				if (tDebug != null) {
					tDebug.statusRender();
				}
				tcanvas.tick();
				tmediaplayer.tick();
			}
		}
	}

	private void tick() {
		if (tKey.getStatus() == 10 && Build.VERSION.SDK_INT >= 11) {
			tKey.clear();
			tKey.clearKeyCode();
			openOptionsMenu();
		}
		else if (!tDownloadFiles2.tick()) {
			if (phase >= 40 && phase < 64
				&& !isMesOffFlag()
				&& (tconfig == null || !tconfig.getVisible())
				&& isGameMenuEnabled()
			) {
				// スキップボタンを押した
				if (!getSkipFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
					setSkipFlag(true);
					setAutoFlag(false);
					tcanvas.setIconMode(1);
					tKey.clear();
					tKey.clearKeyCode();
				}
				// オートボタンを押した
				if (!getAutoFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
					setSkipFlag(false);
					setAutoFlag(true);
					tcanvas.setIconMode(2);
					tKey.clear();
					tKey.clearKeyCode();
				}
				// スキップボタンかオートボタンを押している時にOKを押した
				// スキップ・オートがＯＦＦになる
				if ((getSkipFlag() || getAutoFlag()) && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
					setSkipFlag(false);
					setAutoFlag(false);
					tcanvas.setIconMode(0);
					tKey.clear();
					tKey.clearKeyCode();
				}
			}

			if (!tcanvas.isWipe()) {
				if (phase == 10) {
					if (tdownloadfiles.tick() == false) {
						phase = tdownloadfiles.getReturnPhase();
						tdownloadfiles = null;
					}
				}
				else if (tlog.tick() == false && tconfig.tick() == false && isMesOffFlag() == false) {
					if (phase == 40) {
						initialStartScript();
					}
					else if (phase == 41) {
						initialStartScript1();
					}
					else if (phase == 42) {
						loadStartScript();
					}
					else if (phase == 43) {
						loadScript();
					}
					else if (phase == 44) {
						memoryStartScript();
					}
					else if (phase == 45) {
						startScript();
					}
					else if (phase == 47) {
						waitedReadScript();
					}
					else if (phase == 46) {
						tickScript(tKey);
					}
					else if (phase == 1) {
						ttitlemenu.start(0);
						phase = 6;
					}
					else if (phase == 5) {
						ttitlemenu.start(1);
						phase = 6;
					}
					else if (phase == 6) {
						ttitlemenu.tick(tKey);
					}
					else if (phase == 20) {
						tSaveLoad.tick();
					}
					else if (phase == 30) {
						tSelect.tick(tKey);
					}
					else if (phase == 31) {
						tMap.tick(tKey);
					}
					else if (phase == 32) {
						tMap.end();
					}
					else if (phase == 33) {
						tGeneralMap.tick(tKey);
					}
					else if (phase == 34) {
						tGeneralMap.end();
					}
					else if (phase == 51) {
						tickWait(tKey);
					}
					else if (phase == 52) {
						tickWait2(tKey);
					}
					else if (phase == 54) {
						tickKeyWait(tKey);
					}
					else if (phase == 55) {
						tickSEWait(tKey);
					}
					else if (phase == 56) {
						tickVoiceWait(tKey);
					}
					else if (phase == 57) {
						tMessage.restartMessage();
					}
					else if (phase == 58) {
						tMessage.tickMessage(tKey);
					}
					else if (phase == 59) {
						tMessage.tickMessageWait(tKey);
					}
					else if (phase == 64) {
						tStaffRoll.tick(tKey);
					}
					else if (phase == 35) {
						authenticationWait();
					}
					else if (phase == 36) {
						authenticationFailWait();
					}
					else if (phase == 37) {
						globalSavedataFailWait();
					}
				}
			}

			if ((tconfig == null || !tconfig.getVisible()) && isGameMenuEnabled()) {
				if (isMesOffFlag() == false) {
					if (phase == 30 || (phase >= 40 && phase < 64)) 
					{
						// ヒストリ画面を表示する
						if (tlog.getVisible() == false && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
							tlog.show();
							tKey.clear();
							tKey.clearKeyCode();
						}

						// メッセージ表示非表示
						if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
							if (tMessage.meswin.getVisible()) {
								setMesOffFlag(true);
								tMessage.meswin.setVisible(false);
							}
							tKey.clear();
							tKey.clearKeyCode();
						}
					}
				} else {
					if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER 
						|| tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT 
						|| tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
						|| tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP 
						|| tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) 
					{
						setMesOffFlag(false);
						tMessage.meswin.setVisible(true);
						tKey.clear();
						tKey.clearKeyCode();
					}
				}
			} 
		}
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	public int getPhase() {
		return phase;
	}

	public void setPhaseStack() {
		phaseStack = phase;
	}

	public void cleanScript() {
		setSkipFlag(false);
		setAutoFlag(false);
		tcanvas.setIconMode(0);
		setMesOffFlag(false);
                            
		memorymodeFlag = false;
                            
		tHttp.cancel(false);
		tMap.hide();
		tGeneralMap.hide();
		setGameMenuEnabled(false);
		tStaffRoll.hide();
                              
		tSelect.destroy();
                              
		tMessage.meswin.setVisible(false);
		tMessage.meswin.setMode(0);
                              
		tmediaplayer.stopall(true);
                              
		tcanvas.destroyBGImage();
		tcanvas.destroyCGImage();

		// 各部エントリ消去
		localdata.script.setMessage("");
		localdata.script.setMessageMode(0);
		localdata.script.setVoice(null);
                              
		tlog.clear();
		tcanvas.clearStringArray();
		tcanvas.clearStringArrayMes();
	}

	private void initialStartScript() {
		if (tScript.loadScript(settings.startupScript)) { // 初期スクリプトをロード
			phase = 45;
		} else {
			cleanScript();
			phase = 1;
		}
	}

	private void initialStartScript1() {
		if (tScript.loadScript(settings.startupScript01)) { // 初期スクリプトsub1をロード
			phase = 45;
		} else {
			phaseStack = phase;
			phase = 47; // ロードエラーになった場合タイトル画面に戻す
		}
	}

	private void loadStartScript(byte[] buffer, int length)
	{
	}

	private void loadStartScript() {
		if (tScript.loadScript(localdata.script.getStatus().getName2())) { // スクリプトをロード
			// セーブしたカウンターをセットする（スクリプト先頭からスキップするため)
			tScript.setScriptCounter(localdata.script.getStatus().getCounter());
			int messageMode = localdata.script.getMessageMode();
			LogUtil.log("messageMode:" + messageMode);
			String str = null;
			// メッセージモード
			tMessage.meswin.setMode(messageMode);
			tMessage.meswin.clearString();
			// メッセージ処理
			LogUtil.log("settings.scriptLoadType:" + settings.scriptLoadType);
			if (settings.scriptLoadType == 1 || messageMode == 1) { // メッセージも
				// 文字列取得
				str = localdata.script.getMessage();
				if (str != null) {
					tMessage.meswin.setString(str);
					tMessage.meswin.flashChar();
					tMessage.meswin.setKeyWait2();
				}
			}
			// BGM処理
			String bgm = localdata.script.getBGM();
			if (bgm != null && bgm.equals("") == false) {
				tmediaplayer.play2(0, bgm, true, localdata.script.getBGMCount());
			} else {
				tmediaplayer.stop(0, true);
			}
			// SE処理
			String se = localdata.script.getSE();
			if (se != null && se.equals("") == false && localdata.script
				.getSECount() == 0) {
				tmediaplayer.play(1, se, false, localdata.script.getSECount());
			} else {
				tmediaplayer.stop(1, true);
			}
			// 画像再ロード
			tcanvas.reloadBGImage();
			tcanvas.reloadCGImage();
			// フェードイン開始
			tcanvas.setWipe(2, null, 0);
			// Voice処理は無し
			if (settings.scriptLoadType == 0) {
				if (messageMode == 1)
					phase = 59;
				else
					phase = 46;
			} else {
				if (str != null)
					phase = 59;
				else
					phase = 46;
			}
			setGameMenuEnabled(true);
			tKey.clear();
			tKey.clearKeyCode();
		} else {
			phaseStack = phase;
			phase = 47; // ロードエラーになった場合タイトル画面に戻す
		}
	}

	private void loadScript() {
		if (tScript.loadScript(localdata.script.getStatus().getName())) { // スクリプトをロード
			// セーブしたカウンターをセットする（スクリプト先頭からスキップするため)
			tScript.setScriptCounter(localdata.script.getStatus().getCounter());
			phase = 46;
			tKey.clear();
			tKey.clearKeyCode();
		} else {
			phaseStack = phase;
			phase = 47; // ロードエラーになった場合タイトル画面に戻す
		}
	}

	private void memoryStartScript()
	{
		if (tScript.loadScript(memoryScriptFile)) { // スクリプトをロード
			if (memoryLabelName != null) {
				tScript.gotoLabelorFile(memoryLabelName);
			}
			phase = 46;
			memorymodeFlag = true;
			setGameMenuEnabled(true);
			tKey.clear();
			tKey.clearKeyCode();
		} else {
			phaseStack = phase;
			phase = 47; // ロードエラーになった場合タイトル画面に戻す
		}
	}

	private void startScript() {
		setGameMenuEnabled(true);
		phase = 46;
	}

	private void waitedReadScript() {
		if (tHttp.getErrorStatus() == 0) {
			phase = phaseStack;
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage("タイトル画面に戻ります");
			dialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					cleanScript();
					phase = 1;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				@Override 
				public void onCancel(final DialogInterface dialog) {
					cleanScript();
					phase = 1;
				} 
			});               	  
			dialog.setCancelable(true);
			dialog.create().show();  
			
			phase = 70;
		}
	}

	private boolean memoryStartScript(final String scriptName) {
		setGameMenuEnabled(true);
		return true;
	}

	private void tickScript(TKey tkey) {
		if ((tGameMenu == null || !tGameMenu.getVisibility()) &&
			(tconfig == null || !tconfig.getVisible()) &&
			(tSaveLoad == null || !tSaveLoad.getVisible())) {
			tScript.tick();
			if (tScript.isLoading()) {
				phaseStack = phase;
				phase = 47; // スクリプト読み込み待ちモードに入る
			}
			if (isSkip()) {
				nowait = true;
			}
		}
	}

	public void setInitScriptTick() {
		phase = 46;
	}

	private void tickWait(TKey tkey) {
		if (!avg(context).globaldata.environment.getEffectMode()
			|| isSkip()
			|| tScript.scriptWaitTimer <= System.currentTimeMillis()
			|| tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			setInitScriptTick();
			tkey.clearKeyCode();
		}
	}

	private void tickWait2(TKey tkey) {
		if (tScript.scriptWaitTimer <= System.currentTimeMillis() 
			|| tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			setInitScriptTick();
			tkey.clearKeyCode();
		}
	}

	public void startKeyWait() {
		autoTimer = System.currentTimeMillis();
		phase = 54;
	}

	private void tickKeyWait(TKey tkey) {
		// AUTOモード
		if (isAuto() && (autoTimer + (2-avg(context).globaldata.environment.getAutoSpeed())*1000 < System.currentTimeMillis())
			&& !avg(context).tmediaplayer.isPlayingVoice()) {
			avg(context).localdata.script.setVoice(null);
			setInitScriptTick();
		}

		if (tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			// 音声の停止
			if (avg(context).tmediaplayer.isPlayingVoice()) {
				avg(context).tmediaplayer.stopVoice(false);
			}
			avg(context).localdata.script.setVoice(null);
			setInitScriptTick();
			tKey.clear();
			tKey.clearKeyCode();
		}
	}

	public void startSEWait() {
		phase = 55;
		tKey.clearKeyCode();
	}

	private void tickSEWait(TKey tkey) {
		if (!avg(context).tmediaplayer.isPlayingSE()) {
			setInitScriptTick();
		} else if (tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			if (avg(context).tmediaplayer.isPlayingSE()) {
				avg(context).tmediaplayer.stopSE(false);
			}
			setInitScriptTick();
		}
	}

	public void startVoiceWait() {
		phase = 56;
		tKey.clearKeyCode();
	}

	private void tickVoiceWait(TKey tkey) {
		if (!avg(context).tmediaplayer.isPlayingVoice()) {
			setInitScriptTick();
		} else if (tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			if (avg(context).tmediaplayer.isPlayingVoice()) {
				avg(context).tmediaplayer.stopVoice(false);
			}
			setInitScriptTick();
		}
	}

	private void authenticationWait() {
		if (avg(context).authentication.bought == true) {
			phase = 46;
		} else {
			phase = 46;
		}
	}

	private void authenticationFailWait() {

	}

	public void setSkipFlag(boolean flag){
		this.skipFlag = flag;
		if (this.skipFlag == true) {
			this.autoFlag = false;
		}
	}

	public boolean getSkipFlag(){
		return skipFlag;
	}

	public boolean isSkip() {
		return skipFlag 
			|| tKey.getStatus() == 3 
			|| tKey.getStatus() == 9;
	}

	public void setAutoFlag(boolean flag){
		this.autoFlag = flag;
		this.autoFlag = flag;
		if (this.autoFlag == true) {
			this.skipFlag = false;
		}
	}

	public boolean getAutoFlag(){
		return autoFlag;
	}

	public boolean isAuto() {
		return this.autoFlag;
	}

	public boolean isSelectFlag() {
		return useSelectFlag;
	}

	public boolean isMemorymodeFlag() {
		return memorymodeFlag;
	}

	public void setGameMenuEnabled(boolean value) {
		gamemenuEnabled = value;
	}

	public boolean isGameMenuEnabled() {
		return gamemenuEnabled;
	}

	public void setMesOffFlag(boolean value) {
		this.mesOffFlag = value;
		if (phase>=40 && phase<=64) {
			if (value == false) {
				if (getSkipFlag()) {
					tcanvas.setIconMode(1);
				}
				else if (getAutoFlag()) {
					tcanvas.setIconMode(2);
				}
			}
			else {
				tcanvas.setIconMode(0);
			}
		}
	}

	public boolean isMesOffFlag() {
		return mesOffFlag;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		LogUtil.log("onCreateOptionsMenu");
		if (tGameMenu == null) {
			tGameMenu = new TGameMenu(this);
			tGameMenu.initialize(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		LogUtil.log("onPrepareOptionsMenu");
		if (tGameMenu != null) {
			tGameMenu.onPrepareOptionsMenu(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtil.log("onOptionsItemSelected");
		if (tGameMenu != null) {
			if (tGameMenu.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void onOptionsMenuClosed(Menu menu) {
		LogUtil.log("onOptionsMenuClosed");
		tGameMenu.onOptionsMenuClosed(menu);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (tDebug != null && tDebug.getVisibility()) {
				tDebug.back();
			}
			else if (tlog != null && tlog.getVisible()) {
				tlog.hide();
			}
			else if (tconfig != null && tconfig.getVisible()) {
				tconfig.hide();
			}
			else if (tSaveLoad != null && tSaveLoad.getVisible()) {
				tSaveLoad.hide();
			}
			else if (tmovie != null && tmovie.isPlaying()) {
				tmovie.stop();
			}
			else if (settings.TwitterUse && tTwitterView != null && tTwitterView.getVisible()) {
				tTwitterView.back();
			}
			else if (phase != 6) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setMessage("ゲームを終了しますか");
				dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						avgFinish();
					}
				});
				dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// 何もしない
					}
				});
				dialog.setCancelable(true);
				dialog.create().show();
			}
			else {
				tKey.setKeyCode(KeyEvent.KEYCODE_BACK);
			}
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (tGameMenu != null && tGameMenu.getVisibility()) {
			tGameMenu.Invisible();
		}
		gestureDetector.onTouchEvent(event);
		tKey.onTouchEvent(event);

		return true;
	}

	private boolean isInstallPackage(final String packageName) {
		// インストール済みアプリケーションリストから、確認したい
		// パッケージ名が含まれているかを見る
		boolean result = false;
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			result = true;
		} catch(PackageManager.NameNotFoundException e) {
		}
		return result;
	} 

	private void readSetting() {
		XmlResourceParser xmlPullParser = getResources().getXml(R.xml.xml_setting);
		try {
			while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				switch (xmlPullParser.getEventType())
				{
				case XmlPullParser.START_TAG:
					if (xmlPullParser.getName().equals("ServerURL"))
					{
						settings.serverURL = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("AuthenticationURL"))
					{
						settings.authenticationURL = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("AuthenticationURL_SP"))
					{
						settings.authenticationURL_SP = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("StoreDLURL"))
					{
						settings.storeDLURL = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("StoreDLURL_SP"))
					{
						settings.storeDLURL_SP = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("BuyURL"))
					{
						settings.buyURL = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("BuyURL_SP")) {
						settings.buyURL_SP = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("HelpURL"))
					{
						settings.helpURL = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("StorePackage"))
					{
						settings.storePackage = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("CanvasWidth"))
					{
						tScreenStatus.canvasWidth = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("CanvasHeight"))
					{
						tScreenStatus.canvasHeight = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("StoragePath"))
					{
						settings.storagePath = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("StartupScript"))
					{
						settings.startupScript = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("StartupScript_sub1"))
					{
						settings.startupScript01 = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("StartupScript_sub2"))
					{
						settings.startupScript02 = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("StartupScript_sub3"))
					{
						settings.startupScript03 = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().equals("FileExtIsImg"))
					{
						settings.fileExtIsImg = xmlPullParser.nextText().equals("true");
					}
					else if (xmlPullParser.getName().equals("AdultMode"))
					{
						settings.adultMode = xmlPullParser.nextText().equals("true");
					}
					else if (xmlPullParser.getName().equals("VoiceUse"))
					{
						settings.voiceUse = xmlPullParser.nextText().equals("true");
					}
					else if (xmlPullParser.getName().equals("OhterMenuUse"))
					{
						settings.otherMenuUse = xmlPullParser.nextText().equals("true");
					}
					else if (xmlPullParser.getName().equals("OhterMenuFlagNot"))
					{
						settings.otherMenuFlagNot = xmlPullParser.nextText().equals("true");
					}
					else if (xmlPullParser.getName().equals("OhterMenuFlagNum"))
					{
						settings.otherMenuFlagNum = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("TitleBgFlagNum"))
					{
						settings.TitleBgFlagNum = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("TitleBgFlagNumUse"))
					{
						settings.TitleBgFlagNumUse = xmlPullParser.nextText().equals("true");
					}
					else if (xmlPullParser.getName().equals("TitleBgmFlagNum"))
					{
						settings.TitleBgmFlagNum = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("TitleBgmFlagNumUse"))
					{
						settings.TitleBgmFlagNumUse = xmlPullParser.nextText().equals("true");
					}
					else if (xmlPullParser.getName().equals("TitleSeFlagNum"))
					{
						settings.TitleSeFlagNum = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("TitleSeFlagNumUse"))
					{
						settings.TitleSeFlagNumUse = xmlPullParser.nextText().equals("true");
					}
					else if (xmlPullParser.getName().equals("SaveTitleEnabled"))
					{
						settings.saveTitleEnabled = xmlPullParser.nextText().equals("true");
					}
					else if (xmlPullParser.getName().equals("GlobalFlagSize"))
					{
						settings.globalFlagSize = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("SelectFlagSize"))
					{
						settings.selectFlagSize = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("AlbumFlagSize"))
					{
						settings.albumFlagSize = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("MemoryFlagSize"))
					{
						settings.memoryFlagSize = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("KidokuFlagSize"))
					{
						settings.kidokuFlagSize = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("LocalFlagSize"))
					{
						settings.localFlagSize = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("LocalFlagSize2"))
					{
						settings.localFlagSize2 = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("StaffRollColor"))
					{
						settings.staffRollColor = TF.strToInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("TryalLogoX"))
					{
						settings.tryalLogoX = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("TryalLogoY"))
					{
						settings.tryalLogoY = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("ScriptLoadType"))
					{
						settings.scriptLoadType = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("PackDataType"))
					{
						settings.packDataType = Integer.parseInt(xmlPullParser.nextText());
					}
					else if (xmlPullParser.getName().equals("TwitterUse"))
					{
						settings.TwitterUse = xmlPullParser.nextText().equals("true");
					}
					break;
				default:
					break;
				}
				xmlPullParser.next();
			}
		}
		catch (IOException e)
		{
		}
		catch (XmlPullParserException e)
		{
		}
		xmlPullParser.close();
	}

	public boolean notSaveFinish = false;

	private void delGlobalData() {
		notSaveFinish = true;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage("システムセーブデータの読み込みに失敗しました\n全セーブデータの削除を行います");
		alertDialogBuilder.setPositiveButton("実行",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				tstorage.rmsavedir();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setMessage("削除しました\n\nアプリを終了します");
				alertDialogBuilder.setPositiveButton("終了",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						avgFinish();
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
					@Override 
					public void onCancel(final DialogInterface dialog) {
						avgFinish();
					} 
				});               	  
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
		alertDialogBuilder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
				alertDialogBuilder.setPositiveButton("終了",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						avgFinish();
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
					@Override 
					public void onCancel(final DialogInterface dialog) {
						avgFinish();
					}
				});               	  
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});  
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
			@Override 
			public void onCancel(final DialogInterface dialog) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
				alertDialogBuilder.setPositiveButton("終了",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						avgFinish();
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
					@Override 
					public void onCancel(final DialogInterface dialog) {
						avgFinish();
					}
				});               	  
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});       

		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void globalSavedataFailWait() {

	}

	public void showDialog(final String caption, final String message, final String button1, final String button2) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(caption);
		dialog.setMessage(message);
		dialog.setPositiveButton(button1, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.setNegativeButton(button2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});


		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
			@Override 
			public void onCancel(DialogInterface dialog) { 
			} 
		});
		dialog.setCancelable(false);
		dialog.create().show();
	}

	public String getAuthenticationURL() {
		return settings.authenticationURL;
	}

	class ClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Button btn = (Button)v;

			int y = btn.getTop()/64;

			switch (y) {
			case 0:
				avgFinish();
				break;
			}
		}
	}  

	class Authentication {
		static final String PreferencesName = "Authentication";
		static final String KeyBought = "Bought";
        
		boolean bought = false;
        
		void save() {
			SharedPreferences preferences = getSharedPreferences(PreferencesName, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KeyBought, this.bought);
			editor.commit();
		}
        
		void load() {
			SharedPreferences sharedPreferences = getSharedPreferences(PreferencesName, MODE_PRIVATE);
			this.bought = sharedPreferences.getBoolean(KeyBought, false);
		}
	}


	public int getInfomationMessage() {
		return (globaldata.environment.getStoreMode() == 1)?
			R.string.infomation_dialog_message_sp : R.string.infomation_dialog_message;
	}

	public int getStoreDlgMessage(int index) {
		return (index == 0)?
			((globaldata.environment.getStoreMode() == 1)? R.string.purchase_dialog_title_sp : R.string.purchase_dialog_title)
			: (index == 1)? 
			((globaldata.environment.getStoreMode() == 1)? R.string.purchase_dialog_message_sp : R.string.purchase_dialog_message)
			: (index == 2)?
			((globaldata.environment.getStoreMode() == 1)? R.string.purchase_dialog_storedl_sp : R.string.purchase_dialog_storedl)
			: (index == 3)?
			((globaldata.environment.getStoreMode() == 1)? R.string.purchase_dialog_storeexec_sp : R.string.purchase_dialog_storeexec)
			: 0;
	}

	public Authentication authentication = new Authentication();
	public String getStoreURL() {
		return (globaldata.environment.getStoreMode() == 1)? settings.storeDLURL_SP : settings.storeDLURL;
	}

	public String getBuyURL() {
		return (globaldata.environment.getStoreMode() == 1)? settings.buyURL_SP : settings.buyURL;
	}

	public Settings settings = new Settings();
    
	class Settings {
		String imei;
		String imeienc;
		String serverURL;
		String authenticationURL;
		String authenticationURL_SP;
		String storeDLURL;
		String storeDLURL_SP;
		String buyURL;
		String buyURL_SP;
		String helpURL;
		String storePackage;
		int    staffRollColor = 0xFFFFFFFF;
		String storagePath;
		int tryalLogoX;
		int tryalLogoY;
		int globalFlagSize;
		int selectFlagSize;
		int albumFlagSize;
		int memoryFlagSize;
		int kidokuFlagSize;
		int localFlagSize;
		int localFlagSize2;
		String startupScript;
		String startupScript01;
		String startupScript02;
		String startupScript03;
		int scriptLoadType = 0;
		int    packDataType = PackDataTypeDefault;
		boolean saveTitleEnabled;
		boolean fileExtIsImg;
		boolean adultMode;
		boolean voiceUse;
		boolean otherMenuUse;
		int     otherMenuFlagNum;
		boolean otherMenuFlagNot;
		int     TitleBgFlagNum;
		boolean TitleBgFlagNumUse;
		int     TitleBgmFlagNum;
		boolean TitleBgmFlagNumUse;
		int     TitleSeFlagNum;
		boolean TitleSeFlagNumUse;
		String titleURL1;  
		String titleURL2;  
        
		static final int PackDataTypeDefault = 0;
		static final int PackDataTypeTrokiss = 1;
		static final int PackDataTypeBloodyRondo = 2;
		static final int PackDataTypeKimihagu = 3;
		static final int PackDataTypePrincessEvangile = 4;
        
		boolean TwitterUse;
		String TwitterConsumerKey;
		String TwitterConsumerSecret;
	}

	public void avgFinish() {
		finishFlag = true;
		finish();
	}
}
