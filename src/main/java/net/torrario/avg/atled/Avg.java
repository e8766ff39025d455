/*
 * An Activity that hosts a script-driven game and runs it as a phase state machine. Setup waits
 * for the first window focus: it reads an XML settings resource, sizes and centers the drawing
 * surface to fit the screen, builds the helper subsystems, and loads or resets global save data.
 * After that, a self-reposting Handler calls frameTick about every 30 ms, or at once when nowait
 * is set. Each frame ticks network, movie or overlay views first, and only then dispatches on the
 * int phase. Lifecycle callbacks stop and restart that loop and the BGM, save global data and
 * release resources, and all exits go through avgFinish.
 */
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
	
	/**
	 * Built in initialize from the encoded device id and the flag counts read by readSetting, so
	 * it is null until the first window focus.
	 */
	public GlobalData globaldata;
	/**
	 * Its flag area is sized as localFlagSize plus localFlagSize2; the script restore paths read
	 * message, BGM, SE and counters from it.
	 */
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

	/**
	 * Script file and optional label that memoryStartScript loads when phase becomes
	 * PScriptMemoryStart.
	 */
	public String memoryScriptFile;
	public String memoryLabelName;

	/**
	 * BGM file name and count captured in onPause, just before the tracks stop, so onResume can
	 * start the same BGM again.
	 */
	private String bgmFilename;
	private int    bgmCount;
	public TStaffRoll tStaffRoll;

	private boolean memorymodeFlag;

	/**
	 * Current state of the main loop; tick compares it against TStatus constants and a few literal
	 * values to pick the handler for each frame.
	 */
	private int phase;
	/**
	 * Phase to go back to once a pending script read finishes; waitedReadScript restores it when
	 * tHttp reports no error.
	 */
	private int phaseStack;

	private Context context;

	private GestureDetector gestureDetector;

	public  TGameMenu tGameMenu;

	private boolean gamemenuEnabled;

	private boolean mesOffFlag;
	
	/**
	 * False until initialize has run; the lifecycle callbacks skip all subsystem work while it is
	 * false, because the subsystems do not exist yet.
	 */
	private boolean flagInitialize;
	/**
	 * Set only by avgFinish; onDestroy then ends the whole process instead of just the Activity.
	 */
	private boolean finishFlag = false;
	public boolean storePackageFlag;

	// Twitter レポート
	public  TScreenShot tScreenShot;
	public  TTwitterView tTwitterView;

	/**
	 * Auto and skip exclude each other: setting either one to true clears the other.
	 */
	private boolean autoFlag;
	private boolean skipFlag;
	/**
	 * Time at which the current key wait began; tickKeyWait measures the auto-advance delay from
	 * it.
	 */
	private long autoTimer;

	/**
	 * When true, the handler posts the next frame with no delay and then clears it, so it has to
	 * be set again on each frame that should run fast.
	 */
	public boolean nowait;
	private boolean isRestart = false;
	/**
	 * Delay between frames while nowait is false, in milliseconds.
	 */
	private final static int REPEAT_INTERVAL = 30;	// milliseconds
	/**
	 * Keeps the frame loop running; onPause clears it, and the loop then stops at the next message
	 * because handleMessage stops reposting.
	 */
	private boolean isRepeat = false;

	public boolean debugFlag;

	/**
	 * Tag on the first loop message posted by onResume; later messages come from obtainMessage and
	 * handleMessage does not check it.
	 */
	private static final int MESSAGE_WHAT = 100;

	public TDownloadFiles2 tDownloadFiles2;
	private boolean useSelectFlag;

	public ProgressDialog progressDialog;

	/**
	 * Casts a Context known to be this Activity; a Context of any other type throws
	 * ClassCastException.
	 */
	public static Avg avg(Context context) {
		return (Avg)context;
	}

	/**
	 * Main loop: each message runs one frame and posts the next one, with 0 ms delay after a skip
	 * frame and 30 ms otherwise.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isRepeat) {
				frameTick();
				handler.sendMessageDelayed(
						obtainMessage(),
						(nowait == true)? 0 : REPEAT_INTERVAL
				);
				nowait = false;
			}
		}
	};

	/**
	 * Only window setup is done here; the rest of the setup is deferred to the first
	 * onWindowFocusChanged.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		LogUtil.log("onCreate()");
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Created here because initialize reads its width and height to size the game surface.
		tcanvas = new TCanvasGamma(this);
		flagInitialize = false;
		LogUtil.log("onCreate() end");
	}

	/**
	 * One-time setup: device id, settings, save data, surface scaling and every subsystem, with
	 * phase left where the script loader or the save-data failure path puts it.
	 */
	private void initialize() {
		// Falls back to the ANDROID_ID secure setting when the telephony device id is null.
		settings.imei = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		if (settings.imei == null) {
			settings.imei = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
        
		// 暗号化
		{
			// Pads an odd-length id with '{' so the id splits into whole pairs, then swaps each
			// pair and XORs each char with 0x5D. Example: "12" becomes chars '2'^0x5D and
			// '1'^0x5D, giving "ol".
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
		// Must run before GlobalData and LocalData are built, because their sizes, the storage
		// path and the canvas size all come from the settings it reads.
		readSetting();

		// With no authentication URL configured, the bought flag is forced true and stored in
		// preferences.
		authentication.load();
		if (settings.authenticationURL == null || settings.authenticationURL.equals("")) {
			authentication.bought = true;
			authentication.save();
		}

		// The encoded id and the flag counts from settings size and key the global save data.
		globaldata = new GlobalData(settings.imeienc,
		                            settings.globalFlagSize,
		                            settings.selectFlagSize,
		                            settings.albumFlagSize,
		                            settings.memoryFlagSize,
		                            settings.kidokuFlagSize,
		                            TTitleMenu.MenuBufferCount);
		localdata  = new LocalData(settings.imeienc, settings.localFlagSize+settings.localFlagSize2);
		albumdata  = new AlbumData(this);

		// Store mode is 1 only when a store package is configured and installed on the device.
		storePackageFlag = false;
		if (settings.storePackage != null && settings.storePackage.equals("") == false) {
			storePackageFlag = isInstallPackage(settings.storePackage);
		}
		globaldata.environment.setStoreMode((storePackageFlag? 1: 0));

		int w = tcanvas.getWidth();
		int h = tcanvas.getHeight();
        
		// Wide means the canvas is not 4:3 under integer math. Example: 640x480 gives 480/3*4=640,
		// so it is not wide; 768x432 gives 432/3*4=576, which differs from 768, so it is wide.
		tScreenStatus.wide = (tScreenStatus.canvasHeight/3*4 != tScreenStatus.canvasWidth);
        
		// 拡大率を求める
		tScreenStatus.magnification = (float)h / (float)tScreenStatus.canvasHeight; 
                                                                           
		// 横幅がおさまらないので仕切り直し
		if ((int)(tScreenStatus.canvasWidth*tScreenStatus.magnification) > w) {
			// Example: a 640x480 canvas on an 854x480 screen first gets 480/480=1.0; 640*1.0 fits
			// in 854, so this fallback to width-based scaling is skipped.
			tScreenStatus.magnification = (float)w / (float)tScreenStatus.canvasWidth;
		}
        
		// 縦480で横が800とか854とかの場合、縦幅ピッタリに拡大する
		if (w == 854 && h == 480
			&& tScreenStatus.canvasHeight == 432 && tScreenStatus.wide)
		{
			// These fixed factors are applied after the width check and replace whatever value it
			// produced. Here 432*1.112 truncates to 480.
			tScreenStatus.magnification = 1.112f;
		}
		if (w == 800 && h == 480 &&
			tScreenStatus.canvasHeight == 432 && tScreenStatus.wide)
		{
			// 432*1.04167 truncates to 450.
			tScreenStatus.magnification = 1.04167f;
		}
		if (w == 1280 && tScreenStatus.canvasWidth == 768 && tScreenStatus.wide) {
			// 768*1.6667 truncates to 1280.
			tScreenStatus.magnification = 1.6667f;
		}
        
		// Surface size is the canvas size times the factor, truncated to int.
		tScreenStatus.surfaceWidth = (int)(tScreenStatus.canvasWidth*tScreenStatus.magnification);
		tScreenStatus.surfaceHeight = (int)(tScreenStatus.canvasHeight*tScreenStatus.magnification);
        
		// Centers the surface. Example: an 854-wide screen with a 640-wide surface gives
		// left=(854-640)/2=107.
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
		// Receives tScreenStatus only after magnification, size and offsets are all set.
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
		// tKey both receives the detector's gesture callbacks and gets the raw events in
		// onTouchEvent.
		gestureDetector = new GestureDetector(tKey);
		tmovie   = new TMovie(this, absoluteLayout, tScreenStatus);
		tmediaplayer = new TMediaPlayer(this);

		// Default start phase; a global save-data load failure below replaces it.
		phase = TStatus.PScriptStart;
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

		// Hosts every overlay view that the subsystems above were given.
		addContentView(absoluteLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		// A file named testfile in storage turns on the debug overlay and debugFlag.
		if (tstorage.checkFile("testfile")) {
			debugFlag = true;
			tDebug    = new TDebug(context, absoluteLayout);
			tDebug.showTextView();
		}
		// On failure the game waits in PGlobalSavedataFailWait, which does nothing, while the
		// delete-or-quit dialog runs; the global data is then not saved, so the bad file is not
		// overwritten.
		if (tstorage.loadGlobalData() == false) {
			phase = TStatus.PGlobalSavedataFailWait;
			delGlobalData();
		}
		// The store mode that was loaded is cleared again when the store package is not installed.
		if (storePackageFlag == false) {
			globaldata.environment.setStoreMode(0);
		}
		if (phase != TStatus.PGlobalSavedataFailWait) {
			tstorage.saveGlobalData();
		}

		// Applies the saved volumes to the BGM, four SE tracks and voice track before any script
		// starts audio.
		tmediaplayer.setVolume(TMediaPlayer.TrackBGM, globaldata.environment.getBGMVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackSE0, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackSE1, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackSE2, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackSE3, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackVoice, globaldata.environment.getVoiceVolume());

		// Runs after the subsystems exist, since the script engine reaches them through this
		// Activity.
		tScript.loadInitialScript();
	}

	/**
	 * The first call runs initialize once and then calls onResume directly, because the
	 * framework's own onResume ran earlier while flagInitialize was false and so did not start the
	 * loop or the BGM.
	 */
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

	/**
	 * Clears the HTTP helpers, restarts the saved BGM and starts the frame loop only when it is
	 * not already running.
	 */
	protected void onResume() {
		super.onResume();
		LogUtil.log("onResume()");
		if (flagInitialize) {
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
			if (bgmFilename != null) {
				tmediaplayer.play(TMediaPlayer.TrackBGM, bgmFilename, false, bgmCount);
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

	/**
	 * Stops the loop and saves global data unless delGlobalData has blocked saving. It records the
	 * playing BGM before stopping all audio, so onResume can replay it.
	 */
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

	/**
	 * Stops media and releases storage and network helpers again; each call is guarded by
	 * flagInitialize.
	 */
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

	/**
	 * tmovie is set to null here, and frameTick checks for null before ticking it.
	 */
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
		// Set by avgFinish, so a chosen exit also ends the process.
		if(finishFlag) {
			System.exit(0);
		}
	}

	/**
	 * Viewのメモリを解放する
	 */
	public final static void cleanupView(View view) {
		// Walks the view tree depth first, clearing image, progress, thumb and background
		// drawables so they are no longer referenced. Child views of any ViewGroup are cleaned
		// recursively.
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

	private void frameTick() {
		// A true result from any HTTP helper uses up the frame, and nothing else ticks. Because of
		// short-circuit evaluation, tHttp2 and tHttps are not ticked in a frame where an earlier
		// helper returned true.
		if (!tHttp.tick(phase) && !tHttp2.tick() && !tHttps.tick()) {
			// While a movie reports it is still playing, only audio advances.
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

	/**
	 * Per-frame game logic in this order: multi-tap menu, downloads, skip/auto keys, phase
	 * dispatch (skipped while a wipe runs), then history and message-hide keys.
	 */
	private void tick() {
		// A multi-tap on API 11 and above opens the options menu in place of the game menu key and
		// uses up the input.
		if (tKey.getStatus() == TKey.S_MultiTap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tKey.clear();
			tKey.clearKeyCode();
			openOptionsMenu();
		}
		else if (!tDownloadFiles2.tick()) {
			// Skip, auto and cancel keys act only in script phases, with the message window shown,
			// config hidden and the game menu enabled. Each handled key is cleared so a later
			// check in the same frame does not see it again.
			if (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast
				&& !isMesOffFlag()
				&& (tconfig == null || !tconfig.getVisible())
				&& isGameMenuEnabled()
			) {
				// スキップボタンを押した
				if (!getSkipFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
					setSkipFlag(true);
					setAutoFlag(false);
					tcanvas.setIconMode(TCanvas.ModeSkip);
					tKey.clear();
					tKey.clearKeyCode();
				}
				// オートボタンを押した
				if (!getAutoFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
					setSkipFlag(false);
					setAutoFlag(true);
					tcanvas.setIconMode(TCanvas.ModeAuto);
					tKey.clear();
					tKey.clearKeyCode();
				}
				// スキップボタンかオートボタンを押している時にOKを押した
				// スキップ・オートがＯＦＦになる
				if ((getSkipFlag() || getAutoFlag()) && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
					setSkipFlag(false);
					setAutoFlag(false);
					tcanvas.setIconMode(TCanvas.ModeOff);
					tKey.clear();
					tKey.clearKeyCode();
				}
			}

			// While a screen wipe runs, the phase dispatch waits, but the key checks below still
			// run.
			if (!tcanvas.isWipe()) {
				// When the downloader finishes, it hands back the phase to resume and is dropped.
				if (phase == TStatus.PDownloadFilesTick) {
					if (tdownloadfiles.tick() == false) {
						phase = tdownloadfiles.getReturnPhase();
						tdownloadfiles = null;
					}
				}
				else if (tlog.tick() == false && tconfig.tick() == false && isMesOffFlag() == false) {
					if (phase == TStatus.PScriptInitialStart) {
						initialStartScript();
					}
					else if (phase == TStatus.PScriptInitialStart1) {
						initialStartScript1();
					}
					else if (phase == TStatus.PScriptLoadStart) {
						loadStartScript();
					}
					else if (phase == TStatus.PScriptLoad) {
						loadScript();
					}
					else if (phase == TStatus.PScriptMemoryStart) {
						memoryStartScript();
					}
					else if (phase == TStatus.PScriptStart) {
						startScript();
					}
					else if (phase == TStatus.PScriptWaitedToRead) {
						waitedReadScript();
					}
					else if (phase == TStatus.PScriptTick) {
						tickScript(tKey);
					}
					else if (phase == TStatus.PTitleStart) {
						ttitlemenu.start(0);
						phase = TStatus.PTitleTick;
					}
					else if (phase == TStatus.PTitleMemoryModeReturn) {
						ttitlemenu.start(1);
						phase = TStatus.PTitleTick;
					}
					else if (phase == TStatus.PTitleTick) {
						ttitlemenu.tick(tKey);
					}
					else if (phase == TStatus.PSaveLoadTick) {
						tSaveLoad.tick();
					}
					else if (phase == TStatus.PSelectTick) {
						tSelect.tick(tKey);
					}
					else if (phase == TStatus.PMapTick) {
						tMap.tick(tKey);
					}
					else if (phase == TStatus.PMapEnd) {
						tMap.end();
					}
					else if (phase == TStatus.PGeneralMapTick) {
						tGeneralMap.tick(tKey);
					}
					else if (phase == TStatus.PGeneralMapEnd) {
						tGeneralMap.end();
					}
					else if (phase == TStatus.PWaitTick) {
						tickWait(tKey);
					}
					else if (phase == TStatus.PWait2Tick) {
						tickWait2(tKey);
					}
					else if (phase == TStatus.PKeyWaitTick) {
						tickKeyWait(tKey);
					}
					else if (phase == TStatus.PSEWaitTick) {
						tickSEWait(tKey);
					}
					else if (phase == TStatus.PVoiceWaitTick) {
						tickVoiceWait(tKey);
					}
					else if (phase == TStatus.PMessageRestart) {
						tMessage.restartMessage();
					}
					else if (phase == TStatus.PMessageTick) {
						tMessage.tickMessage(tKey);
					}
					else if (phase == TStatus.PMessageWait) {
						tMessage.tickMessageWait(tKey);
					}
					else if (phase == TStatus.PStaffRollTick) {
						tStaffRoll.tick(tKey);
					}
					else if (phase == 35) {
						authenticationWait();
					}
					else if (phase == 36) {
						authenticationFailWait();
					}
					else if (phase == TStatus.PGlobalSavedataFailWait) {
						globalSavedataFailWait();
					}
				}
			}

			// History and message-hide keys work in select and script phases. While the window is
			// hidden, any D-pad key shows it again and is consumed.
			if ((tconfig == null || !tconfig.getVisible()) && isGameMenuEnabled()) {
				if (isMesOffFlag() == false) {
					if (phase == TStatus.PSelectTick || (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast)) 
					{
						// ヒストリ画面を表示する
						if (tlog.getVisible() == false && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
							tlog.show();
							tKey.clear();
							tKey.clearKeyCode();
						}

						// メッセージ表示非表示
						if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
							// DPAD_UP is consumed even when the window is already hidden.
							if (tMessage.meswin.getVisible()) {
								setMesOffFlag(true);
								tMessage.meswin.setVisible(false);
							}
							tKey.clear();
							tKey.clearKeyCode();
						}
					}
				} else {
					// These are the same five D-pad keys the tick logic reacts to.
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

	/**
	 * Saves the current phase as the return point for waitedReadScript.
	 */
	public void setPhaseStack() {
		phaseStack = phase;
	}

	/**
	 * Resets all per-play state: modes, menus, selection, audio, images, message entries and log.
	 * The title and error paths call it before going back to the title.
	 */
	public void cleanScript() {
		setSkipFlag(false);
		setAutoFlag(false);
		tcanvas.setIconMode(TCanvas.ModeOff);
		setMesOffFlag(false);
                            
		memorymodeFlag = false;
                            
		tHttp.cancel(false);
		tMap.hide();
		tGeneralMap.hide();
		setGameMenuEnabled(false);
		tStaffRoll.hide();
                              
		tSelect.destroy();
                              
		tMessage.meswin.setVisible(false);
		tMessage.meswin.setMode(TMessage.Message.ModeWindow);
                              
		// The true argument differs from the false used in the lifecycle stops; its effect is
		// inside TMediaPlayer.
		tmediaplayer.stopall(true);
                              
		tcanvas.destroyBGImage();
		tcanvas.destroyCGImage();

		// 各部エントリ消去
		localdata.script.setMessage("");
		localdata.script.setMessageMode(TMessage.Message.ModeWindow);
		localdata.script.setVoice(null);
                              
		tlog.clear();
		tcanvas.clearStringArray();
		tcanvas.clearStringArrayMes();
	}

	/**
	 * A failed startup script goes straight to the title, without the retry and dialog path used
	 * by the other loaders.
	 */
	private void initialStartScript() {
		if (tScript.loadScript(settings.startupScript)) { // 初期スクリプトをロード
			phase = TStatus.PScriptStart;
		} else {
			cleanScript();
			phase = TStatus.PTitleStart;
		}
	}

	/**
	 * A failed load goes through PScriptWaitedToRead, which retries when tHttp has no error and
	 * otherwise asks to return to the title.
	 */
	private void initialStartScript1() {
		if (tScript.loadScript(settings.startupScript01)) { // 初期スクリプトsub1をロード
			phase = TStatus.PScriptStart;
		} else {
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead; // ロードエラーになった場合タイトル画面に戻す
		}
	}

	private void loadStartScript(byte[] buffer, int length)
	{
	}

	/**
	 * Restores a saved game: it reloads the script, jumps to the saved counter, and restores
	 * message, BGM, SE and images before fading in.
	 */
	private void loadStartScript() {
		if (tScript.loadScript(localdata.script.getStatus().getName2())) { // スクリプトをロード
			// セーブしたカウンターをセットする（スクリプト先頭からスキップするため)
			tScript.setScriptCounter(localdata.script.getStatus().getCounter());
			// The message text is restored only for load type 1 or novel mode; otherwise str stays
			// null.
			int messageMode = localdata.script.getMessageMode();
			LogUtil.log("messageMode:" + messageMode);
			String str = null;
			// メッセージモード
			tMessage.meswin.setMode(messageMode);
			tMessage.meswin.clearString();
			// メッセージ処理
			LogUtil.log("settings.scriptLoadType:" + settings.scriptLoadType);
			if (settings.scriptLoadType == 1 || messageMode == TMessage.Message.ModeNovel) { // メッセージも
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
			// A null or empty saved BGM stops the BGM track.
			if (bgm != null && bgm.equals("") == false) {
				tmediaplayer.play2(TMediaPlayer.TrackBGM, bgm, true, localdata.script.getBGMCount());
			} else {
				tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
			}
			// SE処理
			String se = localdata.script.getSE();
			// The SE is replayed only when its saved count is 0; otherwise track SE0 is stopped.
			if (se != null && se.equals("") == false && localdata.script
				.getSECount() == 0) {
				tmediaplayer.play(TMediaPlayer.TrackSE0, se, false, localdata.script.getSECount());
			} else {
				tmediaplayer.stop(TMediaPlayer.TrackSE0, true);
			}
			// 画像再ロード
			tcanvas.reloadBGImage();
			// Both layers are reloaded before the fade wipe starts, so the fade shows the restored
			// scene.
			tcanvas.reloadCGImage();
			// フェードイン開始
			tcanvas.setWipe(TCanvas.WipeFade, null, 0);
			// Voice処理は無し
			if (settings.scriptLoadType == 0) {
				// With load type 0, novel mode waits on the message and window mode goes on
				// running the script.
				if (messageMode == TMessage.Message.ModeNovel)
					phase = TStatus.PMessageWait;
				else
					phase = TStatus.PScriptTick;
			} else {
				// With other load types, a restored message means a wait on it; otherwise the
				// script runs.
				if (str != null)
					phase = TStatus.PMessageWait;
				else
					phase = TStatus.PScriptTick;
			}
			// Clears input so the tap that chose the load is not taken as script input.
			setGameMenuEnabled(true);
			tKey.clear();
			tKey.clearKeyCode();
		} else {
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead; // ロードエラーになった場合タイトル画面に戻す
		}
	}

	/**
	 * Reloads the script at the saved counter without restoring media or message state.
	 */
	private void loadScript() {
		if (tScript.loadScript(localdata.script.getStatus().getName())) { // スクリプトをロード
			// セーブしたカウンターをセットする（スクリプト先頭からスキップするため)
			tScript.setScriptCounter(localdata.script.getStatus().getCounter());
			phase = TStatus.PScriptTick;
			tKey.clear();
			tKey.clearKeyCode();
		} else {
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead; // ロードエラーになった場合タイトル画面に戻す
		}
	}

	/**
	 * Starts a replay of memoryScriptFile, jumping to memoryLabelName when one is set.
	 */
	private void memoryStartScript()
	{
		if (tScript.loadScript(memoryScriptFile)) { // スクリプトをロード
			if (memoryLabelName != null) {
				tScript.gotoLabelorFile(memoryLabelName);
			}
			phase = TStatus.PScriptTick;
			// Marks replay mode; cleanScript clears it.
			memorymodeFlag = true;
			setGameMenuEnabled(true);
			tKey.clear();
			tKey.clearKeyCode();
		} else {
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead; // ロードエラーになった場合タイトル画面に戻す
		}
	}

	private void startScript() {
		setGameMenuEnabled(true);
		phase = TStatus.PScriptTick;
	}

	/**
	 * Waits on tHttp: with no error, the phase saved in phaseStack runs again, which retries the
	 * load. On error, a dialog is shown, and either button or cancel clears the script and goes to
	 * the title.
	 */
	private void waitedReadScript() {
		if (tHttp.getErrorStatus() == THttp.StatusNoError) {
			phase = phaseStack;
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage("タイトル画面に戻ります");
			dialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					cleanScript();
					phase = TStatus.PTitleStart;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				@Override 
				public void onCancel(final DialogInterface dialog) {
					cleanScript();
					phase = TStatus.PTitleStart;
				} 
			});               	  
			dialog.setCancelable(true);
			dialog.create().show();  
			
			// Leaves the dispatch on a phase it has no branch for, so nothing happens until the
			// dialog is closed.
			phase = TStatus.PWaitedToDialog;
		}
	}

	private boolean memoryStartScript(final String scriptName) {
		setGameMenuEnabled(true);
		return true;
	}

	/**
	 * The script advances only while the game menu, config and save/load screens are all hidden.
	 */
	private void tickScript(TKey tkey) {
		if ((tGameMenu == null || !tGameMenu.getVisibility()) &&
			(tconfig == null || !tconfig.getVisible()) &&
			(tSaveLoad == null || !tSaveLoad.getVisible())) {
			tScript.tick();
			// A script read in progress parks the state machine and saves this phase so it can
			// resume.
			if (tScript.isLoading()) {
				phaseStack = phase;
				phase = TStatus.PScriptWaitedToRead; // スクリプト読み込み待ちモードに入る
			}
			// Under skip, the next frame is posted with no delay.
			if (isSkip()) {
				nowait = true;
			}
		}
	}

	public void setInitScriptTick() {
		phase = TStatus.PScriptTick;
	}

	/**
	 * Effect-off mode, skip, an expired timer or DPAD_CENTER each end the wait.
	 */
	private void tickWait(TKey tkey) {
		if (!globaldata.environment.getEffectMode()
			|| isSkip()
			|| tScript.scriptWaitTimer <= System.currentTimeMillis()
			|| tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			setInitScriptTick();
			tkey.clearKeyCode();
		}
	}

	/**
	 * Unlike tickWait, skip and effect mode do not shorten this wait.
	 */
	private void tickWait2(TKey tkey) {
		if (tScript.scriptWaitTimer <= System.currentTimeMillis() 
			|| tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			setInitScriptTick();
			tkey.clearKeyCode();
		}
	}

	/**
	 * Marks the start for the auto-advance delay in tickKeyWait.
	 */
	public void startKeyWait() {
		autoTimer = System.currentTimeMillis();
		phase = TStatus.PKeyWaitTick;
	}

	/**
	 * Auto advances after (2 - autoSpeed) seconds with no voice playing. Example: speed 0 waits
	 * 2000 ms, speed 1 waits 1000 ms, speed 2 advances at once.
	 */
	private void tickKeyWait(TKey tkey) {
		// AUTOモード
		if (isAuto() && (autoTimer + (2-globaldata.environment.getAutoSpeed())*1000 < System.currentTimeMillis())
			&& !tmediaplayer.isPlayingVoice()) {
			localdata.script.setVoice(null);
			setInitScriptTick();
		}

		// Center or skip stops any voice and advances at once; this check also runs in the same
		// frame as an auto advance.
		if (tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			// 音声の停止
			if (tmediaplayer.isPlayingVoice()) {
				tmediaplayer.stopVoice(false);
			}
			localdata.script.setVoice(null);
			setInitScriptTick();
			tKey.clear();
			tKey.clearKeyCode();
		}
	}

	/**
	 * Clears the key code so an earlier tap does not end the wait at once.
	 */
	public void startSEWait() {
		phase = TStatus.PSEWaitTick;
		tKey.clearKeyCode();
	}

	/**
	 * Ends when the SE stops, or stops the SE early on center or skip.
	 */
	private void tickSEWait(TKey tkey) {
		if (!tmediaplayer.isPlayingSE()) {
			setInitScriptTick();
		} else if (tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			if (tmediaplayer.isPlayingSE()) {
				tmediaplayer.stopSE(false);
			}
			setInitScriptTick();
		}
	}

	public void startVoiceWait() {
		phase = TStatus.PVoiceWaitTick;
		tKey.clearKeyCode();
	}

	/**
	 * Same pattern as tickSEWait, for the voice track.
	 */
	private void tickVoiceWait(TKey tkey) {
		if (!tmediaplayer.isPlayingVoice()) {
			setInitScriptTick();
		} else if (tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			if (tmediaplayer.isPlayingVoice()) {
				tmediaplayer.stopVoice(false);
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

	/**
	 * Turning skip on turns auto off; turning it off leaves auto unchanged.
	 */
	public void setSkipFlag(boolean flag){
		this.skipFlag = flag;
		if (this.skipFlag == true) {
			this.autoFlag = false;
		}
	}

	public boolean getSkipFlag(){
		return skipFlag;
	}

	/**
	 * A long press or long move also counts as skip without setting skipFlag.
	 */
	public boolean isSkip() {
		return skipFlag 
			|| tKey.getStatus() == TKey.S_LongPress 
			|| tKey.getStatus() == TKey.S_LongMove;
	}

	/**
	 * Turning auto on turns skip off.
	 */
	public void setAutoFlag(boolean flag){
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

	/**
	 * Inside the script phase range, hiding the message window hides the mode icon, and showing it
	 * restores the skip or auto icon when one is active.
	 */
	public void setMesOffFlag(boolean value) {
		this.mesOffFlag = value;
		if (phase>=TStatus.PScriptInitialStart && phase<=TStatus.PWaitLast) {
			if (value == false) {
				if (getSkipFlag()) {
					tcanvas.setIconMode(TCanvas.ModeSkip);
				}
				else if (getAutoFlag()) {
					tcanvas.setIconMode(TCanvas.ModeAuto);
				}
			}
			else {
				tcanvas.setIconMode(TCanvas.ModeOff);
			}
		}
	}

	public boolean isMesOffFlag() {
		return mesOffFlag;
	}

	/**
	 * The game menu is created once, on the first menu creation, and is bound to that Menu.
	 */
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

	/**
	 * BACK closes the top layer first: debug, log, config, save/load, movie, overlay view.
	 * Otherwise it asks to quit, or on the title it hands the key to tKey.
	 */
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
			else if (phase != TStatus.PTitleTick) {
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
				// On the title screen, BACK becomes a key code that the title menu tick reads.
				tKey.setKeyCode(KeyEvent.KEYCODE_BACK);
			}
			break;
		default:
			// Other keys get default handling.
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	/**
	 * A touch first hides a visible game menu, then goes to the gesture detector and the key
	 * tracker; the event is always reported as handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (tGameMenu != null && tGameMenu.getVisibility()) {
			tGameMenu.Invisible();
		}
		gestureDetector.onTouchEvent(event);
		tKey.onTouchEvent(event);

		return true;
	}

	/**
	 * Reports whether the package manager has application info for the name; NameNotFoundException
	 * means it is not installed.
	 */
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

	/**
	 * Reads each known START_TAG element into settings or tScreenStatus; unknown tags are ignored.
	 * An IO or parser error ends the read early and leaves the remaining fields at their defaults.
	 */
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
						// nextText reads the element text and leaves the parser on its END_TAG,
						// which the next() at the loop end moves past.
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
						// Canvas size sets the scaling math in initialize; a missing tag leaves it
						// 0.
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
						// Boolean settings are true only for the exact text "true".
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
						// Parsed with TF.strToInt rather than Integer.parseInt.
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
		// The parser is closed after a normal end and after a caught error.
		xmlPullParser.close();
	}

	/**
	 * Set by delGlobalData so that onPause does not save global data.
	 */
	public boolean notSaveFinish = false;

	/**
	 * Asks whether to delete all save data after the global save fails to load. Confirming deletes
	 * the save directory, and every path ends in a dialog whose button or cancel calls avgFinish.
	 */
	private void delGlobalData() {
		notSaveFinish = true;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage("システムセーブデータの読み込みに失敗しました\n全セーブデータの削除を行います");
		alertDialogBuilder.setPositiveButton("実行",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				// Deletes the save directory before showing the exit notice.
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
				// Declining skips the delete but still leads to the exit notice.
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
				// Cancelling the first dialog works like declining it.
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

	/**
	 * Shows a two-button dialog whose buttons only dismiss it; it cannot be cancelled with BACK.
	 */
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

	/**
	 * Maps the button's top edge to a 64-pixel row. Example: top 0..63 gives row 0, which calls
	 * avgFinish; top 64 gives row 1, which does nothing.
	 */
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

	/**
	 * Keeps the bought flag in the private "Authentication" preferences file.
	 */
	class Authentication {
		static final String PreferencesName = "Authentication";
		static final String KeyBought = "Bought";
        
		boolean bought = false;
        
		/**
		 * commit writes synchronously before returning.
		 */
		void save() {
			SharedPreferences preferences = getSharedPreferences(PreferencesName, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KeyBought, this.bought);
			editor.commit();
		}
        
		/**
		 * Reads false when nothing has been stored yet.
		 */
		void load() {
			SharedPreferences sharedPreferences = getSharedPreferences(PreferencesName, MODE_PRIVATE);
			this.bought = sharedPreferences.getBoolean(KeyBought, false);
		}
	}


	/**
	 * Store mode 1 selects the _sp string resource.
	 */
	public int getInfomationMessage() {
		return (globaldata.environment.getStoreMode() == 1)?
			R.string.infomation_dialog_message_sp : R.string.infomation_dialog_message;
	}

	/**
	 * Index 0 to 3 selects title, message, download or exec text, with the _sp version in store
	 * mode 1; any other index gives 0.
	 */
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
	/**
	 * Store mode 1 selects the _SP URLs here and in getBuyURL.
	 */
	public String getStoreURL() {
		return (globaldata.environment.getStoreMode() == 1)? settings.storeDLURL_SP : settings.storeDLURL;
	}

	public String getBuyURL() {
		return (globaldata.environment.getStoreMode() == 1)? settings.buyURL_SP : settings.buyURL;
	}

	/**
	 * Filled by readSetting and initialize; fields not present in the XML keep their Java defaults
	 * or the initial values below.
	 */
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
		/**
		 * All bits set unless StaffRollColor is given.
		 */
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
		/**
		 * Chooses how loadStartScript restores the message and which phase it resumes in.
		 */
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

	/**
	 * The only path that sets finishFlag, so onDestroy calls System.exit after finish.
	 */
	public void avgFinish() {
		finishFlag = true;
		finish();
	}
}
