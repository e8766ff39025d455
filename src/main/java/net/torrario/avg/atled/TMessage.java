/*
 * Drives a scripted scene's message window. TMessage moves the activity between per-character
 * output (PMessageTick) and waiting for input (PMessageWait), and the inner Message class owns an
 * overlay ImageView, off-screen bitmaps and one shared Paint. A message runs as follows: setString
 * prepares the text, startMessage or restartMessage starts it, tickMessage is called each frame
 * and shows one character whenever its counter runs out, and tickMessageWait hands control back to
 * the script through setInitScriptTick. The hand-back happens on a key press, skip, the auto
 * timer, or no wait being required. Message.render then composes frame, face, text, name plate and
 * key-wait icon into the bitmap the ImageView shows.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TMessage {
	private Context context;
	private Avg activity;
	private GlobalData globaldata;
	private TScreenStatus tScreenStatus;

	/**
	 * When false, tickMessageWait releases the message on its first call without waiting for a
	 * key.
	 */
	private boolean messageWait;
	/**
	 * Frames left before the next character is drawn; reloaded from 2 minus the message speed,
	 * scaled by each character's wait.
	 */
	private int messageWaitCounter;
	/**
	 * System time in ms at which the text finished showing; auto mode measures its delay from
	 * here.
	 */
	private long autoTimer;
	public Message meswin;

	/**
	 * The context must be the Avg activity because it is cast. tScreenStatus is assigned before
	 * Message is built because Message's constructor reads the outer tScreenStatus for its buffer
	 * and frame layout.
	 */
	TMessage(Context context, TScreenStatus screenStatus) {
		this.context = context;
		this.activity = (Avg) context;
		this.globaldata = activity.globaldata;
		this.tScreenStatus = screenStatus;
		meswin = new Message(context);
	}
	
	/**
	 * Either starts per-character output or, under skip or the fast speed setting, shows the
	 * window, draws all text at once with flashChar and goes straight to the wait phase. For
	 * example, speed 0 gives a counter of 2 and speed 1 gives 1.
	 */
	public void startMessage(boolean wait) {
		this.messageWait = wait;
		messageWaitCounter = 2 - this.globaldata.environment.getMessageSpeed();
		if (! activity.isSkip() && globaldata.environment.getMessageSpeed() != TData.MesSpeedFast) {
			activity.setPhase(TStatus.PMessageTick);
		} else {
			meswin.setVisible(true);
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(TStatus.PMessageWait);
		}
	}

	/**
	 * Resumes per-character output with a fresh counter; it does not change messageWait or the
	 * window's visibility.
	 */
	public void restartMessage() {
		messageWaitCounter = 2 - this.globaldata.environment.getMessageSpeed();
		activity.setPhase(TStatus.PMessageTick);
	}

	/**
	 * A center key press or skip finishes the text at once; otherwise the counter is counted down
	 * and a character is drawn when it reaches zero.
	 */
	public void tickMessage(TKey key) {
		if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip()) {
			// The key is consumed so the same press is not read again by tickMessageWait as a
			// request to advance.
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				key.clear();
				key.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(TStatus.PMessageWait);
		} else {
			// tick returns the drawn character's wait, or -1 once no character was drawn, and then
			// the wait phase begins.
			if (--messageWaitCounter <= 0) {
				int wait = meswin.tick();
				if (wait == -1) {
					autoTimer = System.currentTimeMillis();
					activity.setPhase(TStatus.PMessageWait);
				}
				// The next delay grows with the character's wait: speed 0 and wait 3 give (2 - 0)
				// * (3 + 1) = 8 frames. After -1 the product is 0, which no longer matters because
				// the phase has changed.
				messageWaitCounter = (2 - this.globaldata.environment.getMessageSpeed()) * (wait + 1);
			}
		}
	}

	/**
	 * Runs every frame of the wait phase. Auto mode and a key, skip or no-wait release are checked
	 * separately, so both may act in the same call.
	 */
	public void tickMessageWait(TKey key) {
		if (activity.isAuto()) {
			// Auto delay is (2 - auto speed) seconds; for example, auto speed 0 waits until more
			// than 2000 ms after autoTimer, and then only if no voice is still playing.
			if (autoTimer + (2 - this.globaldata.environment.getAutoSpeed()) * 1000 < System.currentTimeMillis()) {
				if (!activity.tmediaplayer.isPlayingVoice()) {
					activity.localdata.script.setVoice(null);
					activity.setInitScriptTick();
				}
			}
		}
		if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() || !messageWait) {
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				key.clear();
				key.clearKeyCode();
			}
			// A playing voice is stopped on advance only when the voice-cut setting is on;
			// otherwise it keeps playing into the next line.
			if (activity.tmediaplayer.isPlayingVoice()) {
				if (activity.globaldata.environment.getVoiceCut()) {
					activity.tmediaplayer.stopVoice(false);
				}
			}
			meswin.setKeyWait(false);
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();
			// Under skip, nowait is set on the activity as the script is resumed.
			if(activity.isSkip())	activity.nowait = true;
		}
	}

	public void startMessageWindowOff() {
		if (meswin.getVisible()) meswin.setVisible(false);
	}

	/**
	 * The event argument is ignored; any call shows the window again.
	 */
	public void tickMessageWindowOff(int event) {
		meswin.setVisible(true);
	}

	/**
	 * Copies the message overlay onto the given canvas, scaled to fill it.
	 */
	public void renderMessageView(Canvas canvas) {
		if (meswin.getVisible()) {
			// Turning the drawing cache off and on discards the old cache so getDrawingCache
			// builds a new one from the view's current content. If it returns null, nothing is
			// drawn this time.
			meswin.imageView.setDrawingCacheEnabled(false);
			meswin.imageView.setDrawingCacheEnabled(true);
			Bitmap bitmap = meswin.imageView.getDrawingCache();
			if (bitmap != null) {
				int left = activity.tScreenStatus.left;
				int right = left + activity.tScreenStatus.surfaceWidth;
				int top = activity.tScreenStatus.top;
				int bottom = top + activity.tScreenStatus.surfaceHeight;
				// The source rectangle is the surface area inside the view, from left/top to left
				// + surfaceWidth and top + surfaceHeight, taken from tScreenStatus.
				Rect srcrect = new Rect(left, top, right, bottom);

				int w = canvas.getWidth();
				int h = canvas.getHeight();
				Rect dstrect = new Rect(0, 0, w, h);
				canvas.drawBitmap(bitmap, srcrect, dstrect, null);
			}
		}
	}
	
	/**
	 * Holds the window's layout from xml_meswin, the current string and pen position, and the
	 * bitmaps that render composes. ModeWindow draws a framed box with a name plate at the bottom
	 * of the canvas; ModeNovel uses a transparent full-canvas layer.
	 */
	class Message {
		public static final int ModeWindow = 0;
		public static final int ModeNovel = 1;
		/**
		 * Kept in step with the ImageView's visibility by setVisible and fadeVisible.
		 */
		private boolean visible;
		private boolean keywait;
		/**
		 * Set once all text of the current string has been drawn; together with keywait it makes
		 * render draw the key-wait icon.
		 */
		private boolean messagefinish;
		private TString string;
		private int mode;
		private ImageView imageView;
		private Bitmap framebitmap;
		private Canvas canvasBase;
		private Bitmap exstringimage;
		public Bitmap faceimage;
		private int messagex;
		private int messagey;
		/**
		 * Pen position for the next character, in stringimage coordinates; lastfx/lastfy hold the
		 * pen after the last drawn character and place the icon in novel mode.
		 */
		private int fx, fy;
		private int lastfx, lastfy;
		/**
		 * Characters per line for the current mode; combined with the pitches it gives
		 * messagewidth, the wrap limit used by putChar.
		 */
		private int messageLength;
		private int messagewidth;
		private int winMessagex, winMessagey;
		private int winMessageLength;
		private int novelMessagex, novelMessagey;
		private int novelMessageLength;
		/**
		 * Frame type last read from the script; setMode compares against it to decide whether the
		 * frame images must be reloaded.
		 */
		private int frameType;
		private int winLineCount;
		private int nameOffsetX, nameOffsetY;
		private int nameStringOffsetX;
		private int nameStringOffsetY;
		private int waitx;
		private int waity;
		private int exOffsetY;
		/**
		 * Number of characters putChar() has drawn since setString; reputChar redraws this many,
		 * and flashChar sets it to the maximum.
		 */
		private int fcnt;
		private Bitmap imageBase;
		private Paint textPaint;
		private Paint.FontMetrics fontMetrics;

		private Avg avg;

		public int faceDefaultX;
		public int faceDefaultY;

		private int fontSize    = 24;				//現在表示文字サイズ
		private int fontSizeDefault = 24;	//初期文字サイズ

		private int fontPitchX  = 24;
		private int fontPitchY  = 26;
		/**
		 * Extra horizontal and vertical spacing beyond the font size, worked out once in the
		 * constructor from the configured pitches.
		 */
		private int fontPitchXAd = 0;
		private int fontPitchYAd = 2;
		private Bitmap nameimage;
		private Bitmap nameimagel;//名前枠左側画像
		private Bitmap nameimager;//名前枠右側画像
		private Bitmap nameimagec;//名前枠中央画像
		private Bitmap stringimage;
		private Bitmap keywaitimage;
		private Canvas stringcanvas;
		private Canvas namecanvas;
		private int windowwidth;
		private int windowheight;
		private int windowx;
		private int windowy;
		private int namewidth;
		/**
		 * Animation counter for the key-wait icon, running 0 to 35; divided by 3 it selects one of
		 * 12 frames.
		 */
		private int keywaitcount;

		/**
		 * コンストラクタ
		 * @param context
		 */
		public Message(Context context) {
			avg = (Avg)context;

			//メッセージウィンドウ生成
			//設定XMLからサイズ読み込み
			Resources  res = context.getResources();
			// Each known start tag sets one field from its text; unknown tags are skipped, and
			// fields without a tag keep their defaults.
			XmlResourceParser xml = res.getXml(R.xml.xml_meswin);
			try {
				int eventType = xml.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						//ステータス
						if (xml.getName().equals("FontSize")) {
							fontSizeDefault = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WinOffsetX")) {
							winMessagex = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WinOffsetY")) {
							winMessagey = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NovelOffsetX")) {
							novelMessagex = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NovelOffsetY")) {
							novelMessagey = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("PitchX")) {
							fontPitchX = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("PitchY")) {
							fontPitchY = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WinLength")) {
							winMessageLength = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WinLineCount")) {
							winLineCount = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NovelLength")) {
							novelMessageLength = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameFontSize")) {
							// nameFontSize is declared further down, but its initializer runs
							// before this constructor body, so a configured value replaces the 24.
							nameFontSize = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameOffsetX")) {
							nameOffsetX = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameOffsetY")) {
							nameOffsetY = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameStringOffsetX")) {
							nameStringOffsetX = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameStringOffsetY")) {
							nameStringOffsetY = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WaitX")) {
							waitx = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WaitY")) {
							waity = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("ExWinOffsety")) {
							exOffsetY = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("FaceX")) {
							faceDefaultX = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("FaceY")) {
							faceDefaultY = Integer.parseInt(xml.nextText());
						}
					}
					eventType = xml.next();
				}
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
			xml.close();

			fontSize = fontSizeDefault;

			avg.localdata.script.setFontSizeDefault(fontSizeDefault);

			//文字ピッチの調整
			if (fontPitchX < fontSizeDefault)	fontPitchX = fontSizeDefault;
			if (fontPitchY < fontSizeDefault)	fontPitchY = fontSizeDefault;
			//ステータス
			fontPitchXAd = fontPitchX - fontSizeDefault;
			fontPitchYAd = fontPitchY - fontSizeDefault;
			fontPitchX = fontSize;
			fontPitchY = fontSize;

			//スクリプトステータス
			avg.localdata.script.setFontSize(fontSize);

			mode = -1;	//モードを-1で一度設定しないと次の判別ができない
			frameType = 0;//フレームのタイプ

			// setMode runs before imageView exists, which is why it checks imageView for null. It
			// relies on tScreenStatus and the script state already being set up.
			setMode(ModeWindow);			//モードを通常にする

			imageView = new ImageView(avg);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,	//固定倍率　　(FILL_PARENT：画面に合わせて拡大表示 WRAP_CONTENT：拡大しない　数値を入れると拡大される)
					LinearLayout.LayoutParams.FILL_PARENT);
			// The ImageView is added on top of the activity's existing content rather than
			// replacing it.
			avg.addContentView(imageView, params);

			//バッファ設定
			imageBase = Bitmap.createBitmap(
					tScreenStatus.canvasWidth, tScreenStatus.canvasHeight,
					Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(imageBase);

			// render draws everything into imageBase, which is the bitmap the overlay displays.
			imageView.setImageBitmap(imageBase);
			//テキスト準備
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(fontSize);
			textPaint.setColor(Color.WHITE);
			// A black shadow with radius 1 and no offset surrounds each glyph.
			textPaint.setShadowLayer(1.0f, 0.0f, 0.0f, Color.BLACK);
			textPaint.setTypeface(Typeface.create(TCanvas.gpFontFamily, Typeface.NORMAL)); // フォント指定
			// drawChar uses fontMetrics.top to turn a line-top y into a baseline, so it must be
			// refreshed whenever the text size changes.
			fontMetrics = textPaint.getFontMetrics();

			//キーウェイト
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Density scaling is turned off so the bitmaps keep their pixel size and match the
			// pixel offsets read from the XML.
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			keywaitimage = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.keywait, options);

			visible = false;//ブーリアンをfalseにする
			imageView.setVisibility(View.INVISIBLE);//透明化
			namewidth = 0;
		}

		/**
		 * Only a change from visible to hidden asks tcanvas to renew; showing, or setting the same
		 * value, does not.
		 */
		public void setVisible(boolean arg)
		{
			if (visible != arg && !arg) {
				avg.tcanvas.setRenewFlag();
			}
			visible = arg;
			imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		/**
		 * Starts a fade-in or fade-out wipe and renders the current content first. In both cases
		 * it leaves the view visible with visible set to true.
		 */
		public void fadeVisible(boolean arg)
		{
			if (visible != arg) {
				avg.tcanvas.setWipe(arg ? TCanvas.WipeFadeInMessage : TCanvas.WipeFadeOutMessage, null, 0L);
				render();
				avg.tcanvas.setRenewFlag();
				visible = true;
				imageView.setVisibility(View.VISIBLE);
			}
		}
		public boolean getVisible()
		{
			return visible;
		}

		/**
		 * Rebuilds the layout when the mode or the script's frame type changes, and returns early
		 * if neither has changed. messagefinish is cleared in every case, even on the early
		 * return.
		 */
		public void setMode(int mode) {
			messagefinish = false;
			if (this.mode != mode) {
				this.mode = mode;
				avg.localdata.script.setMessageMode(mode);
				frameType = avg.localdata.script.getFrameType();
			} else {
				if (this.frameType == avg.localdata.script.getFrameType()) {
					return;
				} else {
					frameType = avg.localdata.script.getFrameType();
				}
			}

			if (null != imageView)	imageView.setAlpha(255);

			// In window mode the four drawables named by the script (frame, then name plate left,
			// center and right) are loaded. The frame is centered horizontally and sits on the
			// bottom edge: for example, a 760x160 frame on an 800x480 canvas is placed at (20,
			// 320).
			if (mode == ModeWindow) {
				fx = messagex = winMessagex;
				fy = messagey = winMessagey;
				messageLength = winMessageLength;

				//ウィンドウフレーム生成
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				String[] frameArray = avg.localdata.script.getFrameImage();
				int resID = context.getResources().getIdentifier(frameArray[0], "drawable", context.getPackageName());
				framebitmap = BitmapFactory.decodeResource(context.getResources(), resID, options);
				resID = context.getResources().getIdentifier(frameArray[1], "drawable", context.getPackageName());
				nameimagel = BitmapFactory.decodeResource(context.getResources(), resID, options);
				resID = context.getResources().getIdentifier(frameArray[2], "drawable", context.getPackageName());
				nameimagec = BitmapFactory.decodeResource(context.getResources(), resID, options);
				resID = context.getResources().getIdentifier(frameArray[3], "drawable", context.getPackageName());
				nameimager = BitmapFactory.decodeResource(context.getResources(), resID, options);

				windowwidth = framebitmap.getWidth();
				windowheight = framebitmap.getHeight();
				windowx = (tScreenStatus.canvasWidth - windowwidth) / 2;
				windowy = tScreenStatus.canvasHeight - windowheight;

				// Wrap width from pitch and line length: pitch 24, extra 2 and length 20 give 26 *
				// 20 + 40 + 20 = 580 pixels.
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
				messagewidth += messageLength * 2 + fontPitchXAd * messageLength / 2;
				stringimage = Bitmap.createBitmap(windowwidth, windowheight,
						Bitmap.Config.ARGB_8888);
				stringimage.eraseColor(0);
				stringcanvas = new Canvas(stringimage);

				// The name text is drawn into nameimage by setString and laid over the stretched
				// center piece by render.
				nameimage = Bitmap.createBitmap(windowwidth, nameimagec.getWidth(),
						Bitmap.Config.ARGB_8888);
				nameimage.eraseColor(0);
				namecanvas = new Canvas(nameimage);
			} else if (mode == ModeNovel) {
				fx = messagex = novelMessagex;
				fy = messagey = novelMessagey;
				messageLength = novelMessageLength;
				framebitmap = Bitmap.createBitmap(
						tScreenStatus.canvasWidth,	tScreenStatus.canvasHeight,
						Bitmap.Config.ARGB_8888);
				framebitmap.eraseColor(0);
				nameimagel = null;
				nameimager = null;
				nameimagec = null;
				windowwidth = framebitmap.getWidth();
				windowheight = framebitmap.getHeight();
				windowx = 0;
				windowy = 0;

				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
				messagewidth += messageLength * 2 + fontPitchXAd * messageLength / 2;
				stringimage = Bitmap.createBitmap(windowwidth, windowheight,
						Bitmap.Config.ARGB_8888);
				stringimage.eraseColor(0);
				stringcanvas = new Canvas(stringimage);

				nameimage = null;
				namecanvas = null;
			}
		}
		public int getMode() {
			return mode;
		}

		public void render() {
			render(0, 0);
		}

		/**
		 * Clears imageBase and, when visible, draws the frame, face, text layer, name plate and
		 * key-wait icon, in that order, all shifted by the offset.
		 */
		public void render(int offsetx, int offsety) {
			Canvas canvas = canvasBase;

			imageBase.eraseColor(0);

			if (visible) {
				//プレインに転送
				TF.DrawBitmap(canvas, framebitmap, windowx + offsetx, windowy + offsety);
				// When no face is loaded, it is loaded lazily from the script's face file name
				// unless that name is "clear".
				if (faceimage == null) {
					if (!"clear".equals(avg.localdata.script.getFaceFileName())) {
						setFaceWindow(avg.localdata.script.getFaceFileName(),
								avg.localdata.script.getFaceX() + offsetx,
								avg.localdata.script.getFaceY() + offsety);
					}
				}
				if (faceimage != null) {
					TF.DrawBitmap(canvas, faceimage, avg.localdata.script.getFaceX() + offsetx,
							avg.localdata.script.getFaceY() + offsety);
				}
				TF.DrawBitmap(canvas, stringimage, windowx + offsetx, windowy + offsety);
				// The name plate is the left cap, then the center piece stretched to namewidth
				// with the name text on top, then the right cap.
				if (mode == ModeWindow && namewidth > 0) {
					int widthl = nameimagel.getWidth();
					int x = windowx + nameOffsetX + offsetx;
					int y = windowy - nameimagel.getHeight() + nameOffsetY + offsety;
					TF.DrawBitmap(canvas, nameimagel, x, y);
					x += widthl;
					Rect srcRect = new Rect(0, 0, nameimagec.getWidth(), nameimagec.getHeight());
					Rect dstRect = new Rect(x, y, x + namewidth, y + nameimagec.getHeight());
					canvas.drawBitmap(nameimagec, srcRect, dstRect, null);
					TF.DrawBitmap(canvas, nameimage, x + nameStringOffsetX, y + nameStringOffsetY);
					x += namewidth;
					TF.DrawBitmap(canvas, nameimager, x, y);
				}
				if (messagefinish && keywait) {
					// The icon image is a strip of 12 equal frames; for example, keywaitcount 20
					// selects frame 20 / 3 = 6, whose source x is 6 * width.
					int width = keywaitimage.getWidth() / 12;
					int height = keywaitimage.getHeight();
					int x = offsetx;
					int y = offsety;
					int sx = keywaitcount / 3;
					if (mode == ModeWindow) {
						x = windowx + windowwidth - width - waitx + offsetx;
						y = windowy + windowheight - height - waity + offsety;
					} else if (mode == ModeNovel) {
						// In novel mode the icon sits 8 px right of the last character and is
						// bottom-aligned to that line.
						x = lastfx + 8 + offsetx;
						y = fontSize + lastfy - keywaitimage.getHeight() + offsety + 6;
					}
					// During skip or auto the icon is not drawn, but keywaitcount still advances.
					if (!avg.isSkip() && !avg.isAuto()) {
						Rect srcRect = new Rect(width * sx, 0, width * sx + width, height);
						Rect dstRect = new Rect(x, y, x + width, y + height);
						canvas.drawBitmap(keywaitimage, srcRect, dstRect, null);
					}
					if (keywaitcount >= 35) {
						keywaitcount = 0;
					} else {
						keywaitcount++;
					}
					avg.tcanvas.invalidate();
					imageView.invalidate();
				}
			} else {
				// While hidden, the face is dropped so the next visible render loads it again from
				// the script's state.
				faceimage = null;
			}
		}

		public void setAlpha(int alpha) {
			imageView.setAlpha(alpha);
		}

		//文字を1文字表示させてウェイトを返す
		//すべて表示されていたら、-1を返す
		public int tick()
		{
			// Marking the message finished here is what lets render show the key-wait icon.
			int ret = putChar();
			if (ret == -1)	messagefinish = true;
			return ret;
		}
		private int nameFontSize = 24;

		/**
		 * The string is first built at the name font size so the name is measured and drawn at
		 * that size. The body font size is then applied and the string rebuilt at the body pitch.
		 * The final TString is the one putChar reads from.
		 */
		public void setString(String arg) {
			setNameFontSize(nameFontSize);
			string = new TString(arg, nameFontSize, nameFontSize + fontPitchXAd, textPaint);
			fcnt = 0;
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);
			if (mode == ModeWindow) {
				int offsety = 0;
				int offsetx = 2;
				fx      = messagex;//メッセージウインドウx
				fy      = messagey;//メッセージウインドウy
				stringimage.eraseColor(0);
				// Name plate width is the measured name width plus 4 px of margin; a width above 0
				// makes render draw the plate.
				namewidth = string.getNameWidth(true);
				namewidth += 4;
				nameimage.eraseColor(0);
				drawChars(namecanvas, string.getName(), offsetx, offsety, Color.BLACK);
				drawChars(namecanvas, string.getName(), offsetx, offsety, Color.WHITE);
			} else if (mode == ModeNovel) {
				string.setDefaultStringIndex();
			}

			if (this.fontSize != avg.localdata.script.getFontSize()) {
				setFontSize(avg.localdata.script.getFontSize());
			} else {
				setFontSize(fontSize);	// 変化がない場合も設定する
			}

			string = new TString(arg, fontPitchX, fontPitchX + fontPitchXAd, textPaint);
		}

		/**
		 * ユーザー設定可能なテキストサイズセット
		 * @param arg
		 */
		public void setFontSize(int arg)
		{
			if (arg == 0) {
				fontSize = fontSizeDefault;
			} else {
				fontSize = arg;
			}
			avg.localdata.script.setFontSize(fontSize);
			textPaint.setTextSize(fontSize);
			fontMetrics = textPaint.getFontMetrics();
			fontPitchX = fontSize;
			fontPitchY = fontSize;
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
			messagewidth += messageLength * 2 + fontPitchXAd * messageLength / 2;
		}

		/**
		 * Changes only the paint and the pitches; fontSize and the script's stored size stay as
		 * they are until setFontSize is called.
		 */
		public void setNameFontSize(int arg)
		{
			textPaint.setTextSize(arg);
			fontMetrics = textPaint.getFontMetrics();
			fontPitchX = arg;
			fontPitchY = arg;
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
			messagewidth += messageLength * 2 + fontPitchXAd * messageLength / 2;
		}

		/**
		 * A name other than "clear" loads that image and resets the face position to the
		 * configured defaults; "clear" removes the face.
		 */
		public void setFaceWindow(String arg)
		{
			if (!"clear".equals(arg)) {
				avg.localdata.script.setFaceFileName(arg);
				faceimage = avg.tstorage.loadImage(avg.localdata.script.getFaceFileName());
				avg.localdata.script.setFaceX(faceDefaultX);
				avg.localdata.script.setFaceY(faceDefaultY);
			} else {
				avg.localdata.script.setFaceFileName("clear");
				faceimage = null;
			}
		}
		/**
		 * 顔枠を表示する
		 * @param arg	ファイル名
		 * @param x
		 * @param y
		 */
		public void setFaceWindow(String arg, int x, int y)
		{
			avg.localdata.script.setFaceFileName(arg);
			avg.localdata.script.setFaceX(x);
			avg.localdata.script.setFaceY(y);
			faceimage = avg.tstorage.loadImage(avg.localdata.script.getFaceFileName());
		}
		/**
		 * Line step is the font pitch plus the extra Y spacing; for example, size 24 with
		 * fontPitchYAd 2 moves the pen down 26 px.
		 */
		public void setCR() {
			fx = messagex;
			fy += fontPitchY + fontPitchYAd;
		}
		/**
		 * キーウェイトの設定
		 */
		public void setKeyWait(boolean arg) { keywait = arg; }
		/**
		 * Marks the text finished and waiting, so the next render draws the key-wait icon right
		 * away.
		 */
		public void setKeyWait2() { messagefinish = true; keywait = true; }

		/**
		 * After this, putChar returns -1 at once; the pen goes back to the window origin and
		 * namewidth 0 hides the name plate.
		 */
		public void clearString()
		{
			string = null;
			fx = messagex;
			fy = messagey;
			namewidth = 0;
			stringimage.eraseColor(0);

			avg.tcanvas.invalidate();
			imageView.invalidate();
		}

		/**
		 * Draws the next character and returns its wait. A newline only moves the pen, and name
		 * characters are drawn in one run without returning. The method returns -1 only if it drew
		 * nothing in this call; if the string ends right after name characters, the last name
		 * character's wait is returned instead.
		 */
		public int putChar() {
			int wait = -1;
			if (null == string)	return wait;	// これがないとおちる
			TCharacter tChar;

			while (true) {
				tChar = string.getCharacter(textPaint);
				if (tChar != null && tChar.character == '\n') {
					fx  = messagex;
					fy += fontPitchY + fontPitchYAd;
					continue;
				}
				if (tChar == null || tChar.character == 0) {
					return wait;
				}

				// Wraps before drawing when the character would pass the right edge: with messagex
				// 10 and messagewidth 580, a pen at 580 and pitch 24 reach 604 > 590, so the pen
				// moves to a new line.
				if (fx + tChar.pitch > messagex + messagewidth) {
					fx  = messagex;
					fy += fontPitchY + fontPitchYAd;
				}

				// A character with a non-empty excharacter is drawn as the drawable of that name,
				// lowered by exOffsetY. The choice of which code points load a new image is made
				// by the switch.
				if (!"".equals(tChar.excharacter)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;

					switch (tChar.character) {
					case 0x25CB:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(), resID, options);
						}
						break;
					case 0xFF5E:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(), resID, options);
						}
						break;
					case 0x00D7:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(), resID, options);
						}
						break;
					case 0x2015:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(), resID, options);
						}
						break;
					case 0x2026:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(), resID, options);
						}
						break;
					case 0x5916:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(), resID, options);
						}
						break;
					}
					stringcanvas.drawBitmap(exstringimage, fx, fy+exOffsetY, null);
					tChar.excharacter = "";
				} else {
					drawChar(stringcanvas, tChar.character, fx, fy, Color.BLACK);
					drawChar(stringcanvas, tChar.character, fx, fy, tChar.color);
				}

				avg.tcanvas.invalidate();
				imageView.invalidate();
				wait = tChar.wait;
				fx += tChar.pitch;
				lastfx = fx;
				lastfy = fy;
				fcnt++;
				// 名前の文字は続けて表示する
				if (!tChar.isName) {
					return wait;
				}
			}
		}

		/**
		 * Draws up to count characters with no pacing, wrapping like putChar(). Newlines are not
		 * counted, and the end of the string stops it early. fcnt is not changed.
		 */
		public void putChar(int count) {
			if (string == null || count <= 0) {
				return;
			}

			TCharacter tChar;
			int fcnt2 = 0;

			while (true) {
				tChar = string.getCharacter(textPaint);
				if (tChar != null && tChar.character == '\n') {
					fx  = messagex;
					fy += fontPitchY + fontPitchYAd;
					continue;
				}
				if (tChar == null) {
					return;
				}

				if (fx + tChar.pitch > messagex + messagewidth) {
					fx  = messagex;
					fy += fontPitchY + fontPitchYAd;
				}

				if (!"".equals(tChar.excharacter)) {
					BitmapFactory.Options options= new BitmapFactory.Options();
					options.inScaled = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					switch (tChar.character) {
					case 0x25CB:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(),	resID, options);
						}
						break;
					case 0xFF5E:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(),	resID, options);
						}
						break;
					case 0x00D7:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(),	resID, options);
						}
						break;
					case 0x2015:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(),	resID, options);
						}
						break;
					case 0x2026:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(),	resID, options);
						}
						break;
					case 0x5916:
						{
						int resID = context.getResources().getIdentifier(tChar.excharacter, "drawable", context.getPackageName());
						exstringimage = BitmapFactory.decodeResource(
							context.getResources(),	resID, options);
						}
						break;
					}
					stringcanvas.drawBitmap(exstringimage, fx, fy+exOffsetY, null);
					tChar.excharacter = "";
				} else {
					drawChar(stringcanvas, tChar.character, fx, fy, Color.BLACK);
					drawChar(stringcanvas, tChar.character, fx, fy, tChar.color);
				}

				avg.tcanvas.invalidate();
				imageView.invalidate();
				fx  += tChar.pitch;
				lastfx = fx;
				lastfy = fy;
				fcnt2++;

				if (fcnt2 >= count) {
					return;
				}
			}
		}

		/**
		 * Draws fcnt characters, the number putChar() had shown, starting from the string's
		 * current read position.
		 */
		public void reputChar() {
			putChar(fcnt);
		}

		/**
		 * Setting fcnt to the maximum makes a later reputChar draw the whole text as well.
		 */
		public void flashChar() {
			fcnt = Integer.MAX_VALUE;
			putChar(Integer.MAX_VALUE);
			messagefinish = true;
		}

		public int drawChars(Canvas canvas, String str, int x, int y,
				int color) {
			return drawChars(canvas, str, x, y, color, 0);
		}

		/**
		 * Draws str from (x, y); a newline returns to the starting x one line lower. Returns the
		 * last character's color, or the given color if nothing was drawn.
		 */
		public int drawChars(Canvas canvas, String str, int x, int y,
				int color, int style) {
			TCharacter tChar;
			int sx = x;
			TString tstr = new TString(str, color, fontPitchX, fontPitchX + fontPitchXAd, textPaint);
			while ((tChar = tstr.getCharacter(textPaint)) != null) {
				if (tChar.character == '\n') {
					x  = sx;
					y += fontPitchY + fontPitchYAd;
					continue;
				}
				color = tChar.color;
				drawChar(canvas, tChar.character, x, y, tChar.color, style);
				x += tChar.pitch;
			}
			return color;
		}

		public int centeringChars(Canvas canvas, String str, int x, int y,
				int color) {
			return centeringChars(canvas, str, x, y, color, 0);
		}

		/**
		 * Adds up the pitches first, then draws starting half that width to the left; for example,
		 * a total of 120 at x 400 starts at 340.
		 */
		public int centeringChars(Canvas canvas, String str, int x, int y,
				int color, int style) {
			TCharacter tChar;
			int cx = 0;
			TString tstr = new TString(str, fontPitchX, fontPitchX + fontPitchXAd, textPaint);
			while ((tChar = tstr.getCharacter(textPaint)) != null) {
				cx += tChar.pitch;
			}
			return drawChars(canvas, str, x - cx / 2, y, color, style);
		}

		public void drawChar(Canvas canvas, char code, int x, int y, int color) {
			drawChar(canvas, code, x, y, color, 0);
		}

		/**
		 * y is the top of the line: fontMetrics.top is negative, so with top -22 a y of 100 puts
		 * the baseline at 122. The color set here stays on the shared paint.
		 */
		public void drawChar(Canvas canvas, char code, int x, int y,
				int color, int style) {
			char strs[] = { code };
			textPaint.setColor(color);
			canvas.drawText(strs, 0, 1, (float) x,
					(int) (y - fontMetrics.top), textPaint);
		}

		/**
		 * Line count as read from the WinLineCount tag of the XML.
		 */
		public int getWindowLineCount() { return winLineCount; }
	}
}
