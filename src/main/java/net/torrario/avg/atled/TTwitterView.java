/*
 * Builds a Twitter posting overlay over an AbsoluteLayout and tracks its state in a single phase
 * value. showTwitterView adds a top bar, holding either a login button or the user's icon, names
 * and a logout button, and a bottom bar, holding a text field, a fixed hashtag and tweet,
 * screenshot and back buttons; both bars slide in. Button clicks set the phase, and tick()
 * finishes the login and logout waits by polling TwitterMain, returning true while the view is
 * busy. Tweets are posted on an AsyncTask behind a progress dialog. back() slides both bars out,
 * removes the layout once the animation ends and resets the phase to STATUSNONE. The profile icon
 * is cached as icon.png in the app's private file storage.
 */
package net.torrario.avg.atled;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.torrario.avg.framework.twit.TwitterMain;

/**
 * Needs showTwitterView to run before back(), tick() or any click, because those paths use layouts
 * and buttons that only showTwitterView creates.
 */
public class TTwitterView{

    /**
     * Created in the constructor; every OAuth check, token step, user-info lookup and tweet goes
     * through this one instance.
     */
    TwitterMain twitMain;
	RelativeLayout mainlayout;
	/**
	 * Each bar is a pair: the LinearLayout "back" carries the layout animation, and the
	 * RelativeLayout "front" holds the content and the translucent background.
	 */
	LinearLayout toplayout_back;
	RelativeLayout toplayout_front;
	LinearLayout buttomlayout_back;
	RelativeLayout buttomlayout_front;
	RelativeLayout tweetTextlayout;
    private TextView screenNameText;
    private TextView userNameText;
    private ImageView profileimgv;
	private EditText edit;
	private TextView hashtagView;
	private ImageButton oauthButton;
	private ImageButton tweetImageButton;
	private ImageButton screenShotImageButton;
	private ImageButton backImageButton;

	/**
	 * A new dialog is made for each tweet and dismissed in that tweet's onPostExecute.
	 */
	ProgressDialog   waitDialog;

    private final int FP = LayoutParams.FILL_PARENT;
    private final int WC = LayoutParams.WRAP_CONTENT;

	/**
	 * Holds one of the STATUSNONE..CLOSEVIEWWAIT constants; clicks, tick(), the tweet result and
	 * the close animation set it, and BACKWAIT makes clicks and a repeated back() do nothing.
	 */
	private int phase;
	/**
	 * Colours are ARGB ints as taken by setBackgroundColor and setTextColor.
	 */
	private static final int BACKGROUNDCOLOR = 0xC0000000; //TODO なんかよさげな色を!?
	private static final int BUTTONNORMALCOLOR = 0xFF00FF00; //TODO なんかよさげな色を!?
	private static final int SCRSHOTFLAGCOLOR = 0xC07F7F7F;
	private static final int USERNAMECOLOR = 0xFFFFFFFF;
	private static final int HASHTAGCOLOR = 0xFF7F7F7F;
	/**
	 * Passed to setTextSize(float), which reads it as scaled pixels (sp).
	 */
	public static final int DEFAULT_TEXTSIZE = 16;

    Context context;
	AbsoluteLayout absoluteLayout;
	TScreenStatus tss;
	/**
	 * Full path of the attached screenshot, handed to twitMain.tweet; scrdelete resets it to
	 * empty.
	 */
	private String storage_scrpath;
	/**
	 * True while a screenshot is attached; the screenshot button toggles on it.
	 */
	private boolean scrflag;
	/**
	 * Name returned by the screenshot call, used both to build storage_scrpath and to remove the
	 * file later.
	 */
	private String scrpath;
    private Resources res;
	private Bitmap oauthButtonBitmap;

	private int toplayoutW;
	private int toplayoutH;
	private int buttomlayoutW;
	private int buttomlayoutH;

	/**
	 * View ids, used in setId, in the RelativeLayout LEFT_OF/RIGHT_OF rules and as the click
	 * switch cases; LOGIN and LOGOUT belong to the same oauthButton, whose id is changed when the
	 * login state changes.
	 */
	public static final int LOGINBUTTON_ID = 1;
	public static final int LOGOUTBUTTON_ID = 2;
	public static final int SCREENNAME_ID = 3;
	public static final int USERNAME_ID = 4;
	public static final int IMAGEURL_ID = 5;
	public static final int EDIT_TEXT_ID = 6;
	public static final int HASHTAGVIEW_ID = 7;
	public static final int TWEETBUTTON_ID = 8;
	public static final int SCREENSHOT_ID = 9;
	public static final int BACKBUTTON_ID = 10;

	/**
	 * Phases read by tick(): it returns true for LOGINWAIT until login completes, LOGOUTWAIT while
	 * the stored auth remains, and BACKWAIT, TWEETWAIT and CLOSEVIEWWAIT.
	 */
	public static final int STATUSNONE = 0;
	public static final int LOGINWAIT = 1;
	public static final int LOGOUTWAIT = 2;
	public static final int TWEETWAIT = 3;
	public static final int BACKWAIT = 4;
	public static final int BACKEND = 5;
	public static final int CLOSEVIEWWAIT = 6;


	/**
	 * Builds no views; it only stores collaborators and creates the Twitter client, with no
	 * screenshot attached and the phase at STATUSNONE.
	 */
	public TTwitterView(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tss) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		this.tss = tss;
		storage_scrpath = "";
		scrflag = false;//スクリーンショット添付の有無
		res = context.getResources();
		phase = STATUSNONE;
		twitMain = new TwitterMain(context);
	}

	/**
	 * Creates a new full-size container each call, fills the top then the bottom bar, and attaches
	 * it; getVisible() stays true until the close animation clears mainlayout.
	 */
	public void showTwitterView() {
		mainlayout = new RelativeLayout(context);
		mainlayout.setLayoutParams(new RelativeLayout.LayoutParams(FP,FP));
		topLayoutMake();
		buttomLayoutMake();
		absoluteLayout.addView(mainlayout);
	}

	/**
	 * The phase stays BACKWAIT until closeViewAnimation's end callback sets STATUSNONE. The
	 * attached screenshot file is removed even when back() comes from a successful tweet.
	 */
	public void back(){
		if(phase != BACKWAIT){ //backが二重で呼ばれないように。
			phase = BACKWAIT;
			closeViewAnimation();
			scrdelete();
		}
	}


	private void showToast(String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The bar height is a tenth of the surface; on a 720x1280 surface it is 720x128. The login
	 * button is 1280/11 = 116 px high and 696 px wide, right-aligned. If auth already exists,
	 * login_State fills the bar instead.
	 */
	public void topLayoutMake(){

		// アニメーションのため、LinearLayoutの上にRelativeLayoutを重ねる。
        toplayout_back = new LinearLayout(context);
        toplayout_front = new RelativeLayout(context);
        toplayout_front.setBackgroundColor(BACKGROUNDCOLOR);

    	toplayoutW = tss.surfaceWidth;
    	toplayoutH = tss.surfaceHeight / 10;//TODO マジックナンバー！！！
    	/* ログイン状態の判断、ボタンの設定（ログイン状態ならログアウトボタンなど） */
    	oauthButton = new ImageButton(context);
    	oauthButton.setOnClickListener(clicked);
    	oauthButton.setBackgroundColor(Color.TRANSPARENT);
    	// When not authorised, only the login button is added; login_State later clears this bar
    	// and refills it.
    	if(!twitMain.twitOauthCheck()){//もしOAuth証明が無ければ。
    		oauthButton.setId(LOGINBUTTON_ID);
    		oauthButtonBitmap = BitmapFactory.decodeResource(res, R.drawable.twitter_login);
    		int OauthButtonH = tss.surfaceHeight/11;//TODO なんかまだましな実装があるはずだ・・・あとマジックナンバー
    		int OauthButtonW = OauthButtonH * 6;
    		Bitmap dst = Bitmap.createScaledBitmap(oauthButtonBitmap, OauthButtonW, OauthButtonH, true);
    		oauthButton.setImageBitmap(dst); //ImageViewにBitmapを設定
    		RelativeLayout.LayoutParams param_l = new RelativeLayout.LayoutParams(WC, WC);
    		param_l.addRule(RelativeLayout.CENTER_VERTICAL);
    		param_l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		toplayout_front.addView(oauthButton,param_l);
    	}else{//OAuth証明があるのなら
    		login_State();
    	}


    	toplayout_back.addView(toplayout_front, new LinearLayout.LayoutParams(toplayoutW, toplayoutH));
    	// The Y offset runs from -1.0 to 0 of the bar's own height, so the bar starts one full
    	// height above its place and slides down over 300 ms.
    	TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	    translate.setDuration(300);
	    translate.setInterpolator(new AccelerateInterpolator());
	    LayoutAnimationController la = new LayoutAnimationController(translate);
	    toplayout_back.setLayoutAnimation(la);

	    mainlayout.addView(toplayout_back, new LinearLayout.LayoutParams(toplayoutW,toplayoutH));
	}

	/**
	 * On a 720x1280 surface the bar is 320 px high, the padding is 720/160 = 4 (both paddings are
	 * derived from width), and the text area is 720/12*7 = 420 wide by 320 high, shrunk to 412x312
	 * for its container.
	 */
	private void buttomLayoutMake(){
		buttomlayout_back = new LinearLayout(context);
        buttomlayout_front = new RelativeLayout(context);
        buttomlayout_front.setBackgroundColor(BACKGROUNDCOLOR);

        tweetTextlayout = new RelativeLayout(context);
        buttomlayoutW = tss.surfaceWidth;
    	buttomlayoutH = tss.surfaceHeight / 4;//TODO マジックナンバー！！！

    	int padWidth = tss.surfaceWidth / 160;
    	int padHeight = tss.surfaceWidth / 160;

        edit = new EditText(context);
        edit.setId(EDIT_TEXT_ID);
        edit.setGravity(Gravity.TOP);
        hashtagView = new TextView(context);
        // Scales a 15 px padding by the screen magnification so the hashtag keeps its inset across
        // densities.
        int hashtagPad = (int)(15 * tss.magnification);
        hashtagView.setPadding(hashtagPad, hashtagPad, hashtagPad, hashtagPad);
        // This text is appended to the typed text when tweeting, so it is part of every post.
        String tag = " " + res.getString(R.string.hash_tag_apl) + " " + res.getString(R.string.hash_tag);
        hashtagView.setText(tag, BufferType.NORMAL);
        hashtagView.setTextColor(HASHTAGCOLOR);

        int textWidth = tss.surfaceWidth / 12 * 7;//TODO なんかまだましな実装があるはずだ・・・あとマジックナンバー
        int textHeight = tss.surfaceHeight / 4;//TODO なんかまだましな実装があるはずだ・・・あとマジックナンバー

        edit.setWidth(textWidth);
        edit.setHeight(textHeight);
        edit.setTextSize(DEFAULT_TEXTSIZE);
        hashtagView.setTextSize(DEFAULT_TEXTSIZE);

        // The EditText keeps its unpadded size, while the container it sits in gets the reduced
        // size computed here.
        textWidth = textWidth - padWidth * 2;
        textHeight = textHeight - padHeight * 2;

        RelativeLayout.LayoutParams edit_param = new RelativeLayout.LayoutParams(WC, WC);
        tweetTextlayout.addView(edit, edit_param);
        RelativeLayout.LayoutParams hash_param = new RelativeLayout.LayoutParams(WC, WC);
        hash_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        hash_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tweetTextlayout.addView(hashtagView, hash_param);

        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(textWidth, textHeight);
        param1.addRule(RelativeLayout.CENTER_VERTICAL);
        buttomlayout_front.addView(tweetTextlayout, param1);

        /* ボタン作成 */
   	 	int buttonSize = tss.surfaceHeight / 12;//TODO なんかまだましな実装があるはずだ・・・あとマジックナンバー
   	 	int buttonWidth = buttonSize * 3;
   	 	int buttonHeight = buttonSize * 2;

   	 	tweetImageButton =new ImageButton(context);
   	 	screenShotImageButton =new ImageButton(context);
   	 	backImageButton =new ImageButton(context);
   	 	tweetImageButton.setId(TWEETBUTTON_ID);
   	 	screenShotImageButton.setId(SCREENSHOT_ID);
   	 	backImageButton.setId(BACKBUTTON_ID);
   	 	tweetImageButton.setBackgroundColor(Color.TRANSPARENT);
   	 	screenShotImageButton.setBackgroundColor(Color.TRANSPARENT);
   	 	backImageButton.setBackgroundColor(Color.TRANSPARENT);

   	 	Bitmap tweetButton = BitmapFactory.decodeResource(res, R.drawable.twitter_01);
		Bitmap scrButton = BitmapFactory.decodeResource(res, R.drawable.twitter_02);
		Bitmap backButton = BitmapFactory.decodeResource(res, R.drawable.twitter_03);

		tweetButton = Bitmap.createScaledBitmap(tweetButton, buttonWidth, buttonHeight, true);
		tweetImageButton.setImageBitmap(tweetButton);
		scrButton = Bitmap.createScaledBitmap(scrButton, buttonWidth, buttonHeight, true);
		screenShotImageButton.setImageBitmap(scrButton);
		backButton = Bitmap.createScaledBitmap(backButton, buttonWidth, buttonHeight, true);
		backImageButton.setImageBitmap(backButton);

		// Placement chains from the right: back sits at the parent's right edge, screenshot
		// LEFT_OF back and tweet LEFT_OF screenshot, which is why the ids are set before these
		// rules.
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		param4.addRule(RelativeLayout.CENTER_VERTICAL);
		param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttomlayout_front.addView(backImageButton, param4);
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		param3.addRule(RelativeLayout.CENTER_VERTICAL);
		param3.addRule(RelativeLayout.LEFT_OF,BACKBUTTON_ID);
		buttomlayout_front.addView(screenShotImageButton, param3);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		param2.addRule(RelativeLayout.CENTER_VERTICAL);
		param2.addRule(RelativeLayout.LEFT_OF,SCREENSHOT_ID);
		buttomlayout_front.addView(tweetImageButton, param2);

		tweetImageButton.setOnClickListener(clicked);
   	 	screenShotImageButton.setOnClickListener(clicked);
   	 	backImageButton.setOnClickListener(clicked);

		buttomlayout_back.addView(buttomlayout_front, new LinearLayout.LayoutParams(buttomlayoutW, buttomlayoutH));
    	// The Y offset runs from +1.0 to 0, so the bottom bar rises from one height below into
    	// place.
    	TranslateAnimation translate2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,0.0f);
	    translate2.setDuration(300);
	    translate2.setInterpolator(new AccelerateInterpolator());
	    LayoutAnimationController la2 = new LayoutAnimationController(translate2);
	    buttomlayout_back.setLayoutAnimation(la2);

	    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(buttomlayoutW, buttomlayoutH);
	    param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    mainlayout.addView(buttomlayout_back, param);
	}

	/*
	 * ログインしていた時の状態。
	 */
	private void login_State(){

		// Clears the top bar so this works both at build time and after a login completes in
		// tick(); it reuses the existing oauthButton and only changes its id and image.
		toplayout_front.removeAllViews(); //一度removeして(login時useする)

		screenNameText = new TextView(context);
	    userNameText = new TextView(context);
	    profileimgv = new ImageView(context);
	    screenNameText.setId(SCREENNAME_ID);
	    userNameText.setId(USERNAME_ID);
	    profileimgv.setId(IMAGEURL_ID);
	    int profileimgvH = tss.surfaceHeight/11;//TODO なんかまだましな実装があるはずだ・・・あとマジックナンバー
	    int profileimgvW = profileimgvH;

	    // Switching the id routes the next click on this button to the logout case.
	    oauthButton.setId(LOGOUTBUTTON_ID);
		oauthButtonBitmap = BitmapFactory.decodeResource(res, R.drawable.twitter_logout);
		oauthButton.setImageBitmap(oauthButtonBitmap);

		int OauthButtonH = tss.surfaceHeight/11;//TODO なんかまだましな実装があるはずだ・・・あとマジックナンバー
		int OauthButtonW = OauthButtonH * 6;
		Bitmap dst = Bitmap.createScaledBitmap(oauthButtonBitmap, OauthButtonW, OauthButtonH, true);
		oauthButton.setImageBitmap(dst); //ImageViewにBitmapを設定

		// Read by index: 0 is the screen name, 1 the display name and 2 the profile image URL.
		String [] user = twitMain.getUserInfo();

		// The cached icon file is tried first; otherwise the image is downloaded from user[2] on
		// the calling thread, shown and cached. An IOException leaves the image view empty.
		Bitmap profileImage = getTwitterIcon();
		if(profileImage != null) {
			profileimgv.setImageBitmap(profileImage);
		}else {
			URL imageURL;
			try {
				imageURL = new URL(user[2]);

				try {
					InputStream icon = imageURL.openConnection().getInputStream();
					profileImage = BitmapFactory.decodeStream(icon);
					icon.close();
					if(profileImage != null){
						profileimgv.setImageBitmap(profileImage);
						setTwitterIcon(profileImage);
					}
				} catch (IOException e) {}
			} catch (NullPointerException e){
			  e.printStackTrace();
			  Log.v("twittelgoin","userinfo isnull");
			} catch (MalformedURLException e) {
	            e.printStackTrace();
	        }
		}
	    // The display name goes in white, and the screen name gets an @ after a full-width space.
	    userNameText.setText(" " + user[1]);
	    userNameText.setTextColor(USERNAMECOLOR);
	    screenNameText.setText("　" + "@" + user[0]);

	    // Left to right: icon, display name RIGHT_OF the icon, screen name RIGHT_OF the display
	    // name, and the logout button at the right edge.
	    RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(profileimgvW,profileimgvH);
	    param1.addRule(RelativeLayout.CENTER_VERTICAL);
	    toplayout_front.addView(profileimgv, param1);
	    RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(WC, WC);
	    param2.addRule(RelativeLayout.CENTER_VERTICAL);
	    param2.addRule(RelativeLayout.RIGHT_OF,IMAGEURL_ID);
	    toplayout_front.addView(userNameText, param2);
	    RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(WC, WC);
	    param3.addRule(RelativeLayout.CENTER_VERTICAL);
	    param3.addRule(RelativeLayout.RIGHT_OF,USERNAME_ID);
	    toplayout_front.addView(screenNameText, param3);

	    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC, WC);
	    param.addRule(RelativeLayout.CENTER_VERTICAL);
	    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    toplayout_front.addView(oauthButton,param);
	}

	/**
	 * Deletes the stored OAuth data and the cached icon and blanks the user views; tick() calls it
	 * while twitOauthCheck is still true.
	 */
	private void logout_state(){
		twitMain.twitOauthDelete();
		screenNameText.setText(null);
		userNameText.setText(null);
		profileimgv.setImageBitmap(null);
		deleteTwitterIcon();
	}

	/**
	 * A single listener serves every button and dispatches on the view id; the whole handler is
	 * skipped while the phase is BACKWAIT.
	 */
	private OnClickListener clicked = new OnClickListener(){//TODO もうちょっと読みやすくしたい。
		@Override
        public void onClick (View v) {
			if(getPhase() != BACKWAIT){ //backが二重で呼ばれないように。
				switch(v.getId()) {
					case LOGINBUTTON_ID:
						// Starts OAuth only with an active connection; tick() then polls in
						// LOGINWAIT until twitOauthCheck succeeds.
						if(isConnected(context)){
							phase = LOGINWAIT;
							twitMain.twitOauth();//認証用のURL取得
						}else{
							showToast("インターネットに繋がっておりません");
							phase = STATUSNONE;
						}
						break;

					// Only sets the phase; the actual logout and closing of the view happen on
					// later tick() calls.
					case LOGOUTBUTTON_ID:
						Log.v("Button", "ログアウト");
						phase = LOGOUTWAIT;
						break;

					case TWEETBUTTON_ID:
						Log.v("Button", "投稿する");
						phase = TWEETWAIT;

						// The emptiness check looks only at the typed text, so the hashtag is
						// never posted alone.
						final String tweettext = edit.getText().toString() + hashtagView.getText().toString();
						String lengthText = String.valueOf(tweettext.length());
						Log.v("Button", lengthText);
						if(edit.getText().length()==0){
							showToast("tweetするテキストを入力してください。");
							phase = STATUSNONE;
						}else{

							waitDialog = new ProgressDialog(context);
				    		waitDialog.setMessage("ツイートしています……");
				    		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 			//くるくる style
				    		waitDialog.show(); 													//ダイアログ表示

				    		// The post runs on a background thread while the phase is TWEETWAIT,
				    		// and onPostExecute runs on the UI thread. 0 means success and closes
				    		// the view via back(); 186, 187 and -2 get the specific toasts shown,
				    		// and any other code is shown as a number. Every non-zero result
				    		// returns the phase to STATUSNONE.
				    		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>(){
							    @Override
							    protected Integer doInBackground(Void... arg0) { 	// 非同期処理
							    	return twitMain.tweet(tweettext, storage_scrpath);
							    }
							    @Override
							    protected void onPostExecute(Integer res) { 		// 処理終了 (UIスレッドを使う)
							    	if(res == 0){
							    		showToast("ツイートが完了しました ！");
							    		phase = STATUSNONE;
							    		back();
							    	}else{
							    		if(res == 186){
							    			showToast("文字数オーバーです。");
							    		}else if (res == 187){
							    			showToast("ツイートが重複しています。");
							    		}else if (res == -2){
							    			showToast("投稿するにはtwitterにログインする必要があります。");
							    		}else{
							    			showToast("ツイートに失敗しました。 errorcode=" + res);
							    		}
							    		phase = STATUSNONE;
							    	}
							    	waitDialog.dismiss(); 		// ダイアログを消す (UIスレッドを使う)
							    }
							};
							task.execute();
				}
					break;

					case BACKBUTTON_ID:
						Log.v("Button", "戻る");
						back();
					break;

					case SCREENSHOT_ID :
						Log.v("Button", "スクリーンショット");

						// Recomputes the same size as buttomLayoutMake so the swapped image
						// matches the original button; 1280 high gives 318x212.
						final int buttonSize = tss.surfaceHeight / 12;//TODO なんかまだましな実装があるはずだ・・・あとマジックナンバー
					 	final int buttonWidth = buttonSize * 3;
					 	final int buttonHeight = buttonSize * 2;

						// The first press captures a screenshot through the host Avg activity (so
						// the context must be an Avg) and records its path. The next press deletes
						// it, and scrdelete clears scrflag.
						if(!scrflag){ //スクリーンショットをつけるとき
							scrpath = ((Avg) context).tScreenShot.get();
							storage_scrpath = ((Avg) context).tstorage.storagePath + scrpath;
							showToast("スクリーンショットを添付しました");

							Bitmap scrButton = BitmapFactory.decodeResource(res, R.drawable.twitter_02_1);
							scrButton = Bitmap.createScaledBitmap(scrButton, buttonWidth, buttonHeight, true);
							screenShotImageButton.setImageBitmap(scrButton);
							scrflag = true;
						}else{//スクリーンショット削除するとき
							scrdelete();
							showToast("スクリーンショットを削除しました");
							Bitmap scrButton = BitmapFactory.decodeResource(res, R.drawable.twitter_02);
							scrButton = Bitmap.createScaledBitmap(scrButton, buttonWidth, buttonHeight, true);
							screenShotImageButton.setImageBitmap(scrButton);
						}
					break;
				}
			}
		}
	};

	//TODO 沢山分けて読みやすくしようか！
	public boolean tick(){
		// Returns true while the view is waiting on something. LOGINWAIT finishes once auth
		// exists: it sets the token, rebuilds the top bar and returns false. LOGOUTWAIT calls
		// logout_state on the first tick that still sees auth; a later tick sees none and closes
		// the view.
		switch(getPhase()){
			case LOGINWAIT :
				if(twitMain.twitOauthCheck()){
					Log.v("tick", "login!");
					twitMain.twitTokenSet();
					login_State();
					showToast("ログインしました！");
					phase = STATUSNONE;
					return false;
				}else{
					Log.v("tick", "login...");
				}
				return true;

			case LOGOUTWAIT:
				if(twitMain.twitOauthCheck()){
					Log.v("tick", "logout...");
					logout_state();
					return true;
				}else{
					Log.v("tick", "logout!");
					phase = STATUSNONE;
					back();
					return false;
				}

			// Left only by the Runnable that closeViewAnimation posts once the slide-out ends.
			case BACKWAIT:
				return true;

			case BACKEND:
				return false;

			case STATUSNONE:
				return false;

			case TWEETWAIT :
				return true;

			case CLOSEVIEWWAIT :
				return true;

		}
		return false;
	}

	public int getPhase(){
		return phase;
	}

	private LinearLayout.LayoutParams createParam(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Both bars slide out over 300 ms, the top up and the bottom down. Only the bottom animation
     * has a listener, so its end alone drives the teardown.
     */
    private void closeViewAnimation(){
    	TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
	    translate.setDuration(300);
	    translate.setInterpolator(new AccelerateInterpolator());

	    TranslateAnimation translate2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
	    translate2.setDuration(300);
	    translate2.setInterpolator(new AccelerateInterpolator());

	    translate2.setAnimationListener(new AnimationListenerAdapter() {
	          public void onAnimationStart(Animation animation) {
	              Log.v("animation","start");
	              // On start, a pending login becomes CLOSEVIEWWAIT; BACKWAIT is kept as it is.
	              if(phase == BACKWAIT){
	            	  phase = BACKWAIT;
	              }else if(phase == LOGINWAIT){
	            	  phase = CLOSEVIEWWAIT;
	              }
	          }
	          public void onAnimationEnd(Animation animation){
	        	  Log.v("animation","end");
	        	  // The removal is posted to the UI thread's queue rather than done inside the
	        	  // animation callback; it then nulls mainlayout, so getVisible() turns false, and
	        	  // resets the phase.
	        	  new Handler().post(new Runnable(){
	                public void run(){
	                    absoluteLayout.removeView(mainlayout);
	                    mainlayout = null;
	                    phase = STATUSNONE;
	                }
	              });
	          }
	        });

	    buttomlayout_back.startAnimation(translate2);
	    toplayout_back.startAnimation(translate);
    }

    /**
     * Gives empty bodies for all three callbacks, so a listener overrides only the ones it needs.
     */
    public class AnimationListenerAdapter implements AnimationListener{
        public void onAnimationStart(Animation animation){}
        public void onAnimationEnd(Animation animation){}
        public void onAnimationRepeat(Animation animation){}
    }

    /**
     * True from showTwitterView until the close animation's posted Runnable clears mainlayout.
     */
    public boolean getVisible(){
    	if(mainlayout != null){
    		return true;
    	}
    	return false;
    }

    /**
     * Returns false when there is no active network; otherwise it reports that network's
     * isConnected().
     */
    public static boolean isConnected(Context context){
    	 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	 NetworkInfo ni = cm.getActiveNetworkInfo();
    	 if(ni != null) {
    		 return cm.getActiveNetworkInfo().isConnected();
    	 }
    	return false;
    }

    /**
     * Goes through the Avg host's storage, so it needs the Avg context; it also drops the
     * attachment path and flag so the next screenshot press attaches again.
     */
    private void scrdelete(){
    	((Avg) this.context).tstorage.rm(scrpath);
		storage_scrpath = "";
		screenShotImageButton.setBackgroundColor(Color.TRANSPARENT);
		scrflag = false;
    }

    /**
     * Writes a PNG to icon.png in private storage, replacing any earlier file; PNG ignores the
     * quality value 100. A failed open is only logged.
     */
    private void setTwitterIcon(Bitmap image){
    	context.getFilesDir();
    	String filename = "icon.png";
    	FileOutputStream fileOutputStream = null;
    	try{
    		fileOutputStream = context.openFileOutput(filename,Context.MODE_PRIVATE);
    		image.compress(CompressFormat.PNG, 100, fileOutputStream);
    	} catch (FileNotFoundException e) {
        	e.printStackTrace();
    	} finally{
    		if(fileOutputStream != null) {
                try{
                	fileOutputStream.close();
                }catch(IOException e) {

                }
            }
    	}
    }

    /**
     * Returns null when icon.png is missing (FileNotFoundException is an IOException) or cannot be
     * decoded, which sends login_State to download the icon.
     */
    private Bitmap getTwitterIcon(){
    	context.getFilesDir();
    	Bitmap image = null;
    	String filename = "icon.png";
    	try{
    		FileInputStream inputStream = context.openFileInput(filename);
    		image =  BitmapFactory.decodeStream(inputStream);
    		inputStream.close();
    	}catch(IOException e){
    	    e.printStackTrace();
    	}
		return image;
    }
    /**
     * Removes the cached icon so the next login fetches it again.
     */
    private void deleteTwitterIcon(){
    	String filename = "icon.png";
    	context.deleteFile(filename);
    }

}
