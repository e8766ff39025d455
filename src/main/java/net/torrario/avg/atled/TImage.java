package net.torrario.avg.atled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

/**
 * 画像を保持するクラス
 * 
 */
public class TImage {
	/**
	 * Every setter writes through to avg.localdata.image[index], the page data that reloadImage()
	 * restores from. The fields below are a render-side copy that render() reads. setImageData()
	 * and animeStart() refresh that copy.
	 */
	private Avg avg;

	private int index;

	public static final int BGIndex = 0; // 背景画像用の添字

	public static final int CGIndex = 1; // CG画像用の添字

	private Bitmap image; // 画像

	private BitmapDrawable drawable; // 画像描画用
	
	private int color; // 0なら読み込みbitmap、0以外なら読み込みエラーおよびcolor
	
	/* 各イベント対象 */
	private int y;		/* 表示位置のY座標 */
	/**
	 * State 2 means reserved: the target already sits in page data, but render() keeps using the
	 * old field values until animeStart() turns the state into 1.
	 */
	private byte alpha;	/* 半透明処理：0...通常処理、1...実行中、2...次のページ送り待ち */
	private byte move;	/* 移動処理：0...通常処理、1...実行中、2...次のページ送り待ち */
	private byte zoom;	/* 縮小拡大処理：0...通常処理、1...実行中、2...次のページ送り待ち */
	private boolean seta;	/* ユーザーによる変更があったか */
	private boolean setm;
	private boolean setz;
	private boolean visible;	/* 描画を行うためのフラグ */

	/* イベント用 */
	private int sx, sy, tx, ty, x;	/* 移動するための座標 */
	private float szoom, tzoom, scale;	/* 縮小拡大するための値 */
	private int xcenter, ycenter;	/* 拡大縮小の中心座標 */
	private int salpha, talpha, opacity;	/* 半透明処理に使う値 */

	/* アニメーションの時間 */
	private long stime;		/* 開始時間 */
	/**
	 * While reserved, ttime holds the duration rather than an end time and stime is -1.
	 * animeStart() adds the start time to it.
	 */
	private long ttime;		/* 終了時間 */
	private long stime_a;	/* 開始時間 */
	private long ttime_a;	/* 終了時間 */
	private long stime_z;	/* 開始時間 */
	private long ttime_z;	/* 終了時間 */

	
	/**
	 * 画像を表すクラスの初期化
	 * @param context AVG状態
	 * @param index 画像のインデックス(BGIndexまたはCGIndex)
	 */
	public TImage(Context context, int index) {
		// The context must be the Avg activity; any other Context throws ClassCastException here.
		avg = (Avg)context;

		this.index = index;

		initialize(this.index);
	}

	
	/**
	 * メンバ変数ののイニシャライズを行い、現在の表示状態を格納する。
	 * @param i 表示データをまとめるクラスを現在のページに制限するインデックス
	 */
	private void initialize(int i) {
		image = null;
		drawable = null;

		x = 0;
		y = 0;
		scale = 100.0f;
		opacity = 255;
		avg.localdata.image[i].setFileName(null);	// 画像の表示を行わない
		avg.localdata.image[i].setVisible(false);	// 表示禁止
		avg.localdata.image[i].setXY(x,y);		// X,Y位置をリセット
		avg.localdata.image[i].setAlpha(opacity);	// 不透過度で設定
		avg.localdata.image[i].setScale(scale);	// 倍率の設定
		alpha = 0;	/* 半透明処理：0...通常処理、1...実行中、2...次のページ送り待ち */
		zoom = 0;	/* 縮小拡大処理：0...通常処理、1...実行中、2...次のページ送り待ち */
		move = 0;	/* 移動処理：0...通常処理、1...実行中、2...次のページ送り待ち */
		seta = false;
		setz = false;
		setm = false;
		visible = false;
	}

	
	/**
	 * 表示する・しないの設定
	 * @param visible 表示させるか否かフラグ
	 */
	public void setVisible(boolean visible) { 
		avg.localdata.image[index].setVisible(visible);
	}
	public boolean getVisible() {
		return avg.localdata.image[index].getVisible();
	}
	
	/**
	 * 保存されている表示データから画像を再度設定する
	 */
	public void reloadImage() {
		String filename = avg.localdata.image[this.index].getFileName();

		/* データを格納 */
		scale   = avg.localdata.image[this.index].getScale();
		opacity = avg.localdata.image[this.index].getAlpha();
		xcenter = avg.localdata.image[this.index].getXcenter();
		ycenter = avg.localdata.image[this.index].getYcenter();

		// loadImage() resets alpha, scale and centre in page data and forces visibility on. These
		// values and the shown flag are therefore captured first and written back afterwards.
		if(filename != null) {
			/* 画像再度読み込み */
			boolean shown = getVisible();
			loadImage(filename);
			setVisible(shown);
	
			/* データを上書き */
			avg.localdata.image[this.index].setAlpha(opacity);
			avg.localdata.image[this.index].setScale(scale);
			avg.localdata.image[this.index].setXcenter(xcenter);
			avg.localdata.image[this.index].setYcenter(ycenter);
		} else {
			int c = avg.localdata.image[this.index].getColor();
			// Colour 0 is treated as no fill, so nothing is recreated for it.
			if(c != 0) {
				loadImageColor(c);
			}
		}		
	}
	
	/**
	 * 画像を読み込む。エラー判定情報、現在のページ表示データに設定。
	 * ファイルの読み込みが成功した場合は、データを最初期化状態に戻す。
	 * @param filename ファイル名
	 */
	public boolean loadImage(String filename) {
		// Always returns true. On a failed load the page data records WHITE with no file name, so
		// reloadImage() rebuilds it as a white fill.
		if (loadImageSub(filename)) {
			/* エラー判定情報、現在のページ表示データに設定 */
			avg.localdata.image[this.index].setFileName(filename);
			avg.localdata.image[this.index].setColor(0);

			/* ちなみに中身の表示設定は、読み込み時に再初期化 */
			avg.localdata.image[this.index].setAlpha(255);	// 不透過度を設定
			avg.localdata.image[this.index].setScale(100.0f);	// 倍率の設定
			// The default zoom centre is the bitmap's middle: 640x480 gives (320, 240).
			avg.localdata.image[this.index].setXcenter(image.getWidth() / 2);	// 中心X座標
			avg.localdata.image[this.index].setYcenter(image.getHeight() / 2);	// 中心Y座標
		} else {
			/* 失敗した場合は、ファイル名を消して表示と同じ白色を記録する */
			avg.localdata.image[this.index].setFileName(null);
			avg.localdata.image[this.index].setColor(Color.WHITE);
		}
		setVisible(true);	// 表示する

		return true;
	}

	/**
	 * 画像を色で設定する。
	 * @param c 色
	 * @return 常にtrue
	 */
	public boolean loadImageColor(int c) {
		avg.localdata.image[this.index].setFileName(null);
		avg.localdata.image[this.index].setColor(c);
		
		avg.localdata.image[this.index].setVisible(true);
		// The existing bitmap is reused only if it already matches the canvas size and ARGB_4444.
		// Otherwise it is recycled and a new one is allocated.
		if(image != null &&
		    image.getWidth() == avg.tScreenStatus.canvasWidth &&
			image.getHeight() == avg.tScreenStatus.canvasHeight &&
			image.getConfig() == Bitmap.Config.ARGB_4444) {
			image.eraseColor(c);
		} else {
			if(image != null) {
				image.recycle();
				image = null;
				drawable = null;
			}
			image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, 
										avg.tScreenStatus.canvasHeight, 
										Bitmap.Config.ARGB_4444);
			image.eraseColor(c);
			drawable = new BitmapDrawable(image);
		}
		return true;
	}
	
	/**
	 * ファイルから画像を読み込む。読み込み失敗時は、真っ白な画像を設定する。
	 * @param filename ローカルファイルまたはリソースファイル名
	 * @return true...正常、false...エラー 
	 */
	public boolean loadImageSub(String filename) {
		// true means success. It becomes false only when storage returned no bitmap and a white
		// canvas-sized one is substituted.
		boolean error = true;
		
		/* 今までの情報を解放する */
		if(image != null) {
			// A recycled bitmap cannot be drawn, so the drawable wrapping it is dropped with it.
			image.recycle();
			image = null;
			drawable = null;
		}

		/* 画像読み込み */
		image = avg.tstorage.loadImage(filename);
		if(image == null) {
			error = false;
			image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth,
					avg.tScreenStatus.canvasHeight, 
					Bitmap.Config.ARGB_4444);
			image.eraseColor(Color.WHITE);
		}
		
		drawable = new BitmapDrawable(image);

		return error;
	}

	/**
	 * 表示データをクリアする
	 */
	public void destroyImage() {
		initialize(this.index);
	}

	/**
	 * イベントを終了させたときにそのデータを格納するものに使う。
	 */
	public void setImageData() {
		/* 表示データが非表示なのに画像が残っていたらDestroyする */
		if (! getVisible() && image != null) {
			// Hidden in page data but still holding a bitmap: everything is reset, which leaves
			// image null, so the copy below is skipped.
			destroyImage();
		}

		/* イメージが存在する場合は、このフレームの表示がまだ持続していると判断して処理 */
		if (image != null) {
			/* 余計な破棄を防ぐために、画像が存在する場合にデータを格納していく */
			x = getX();		// 左上のX座標
			y = getY();		// 左上のY座標
			scale = getScale();	/* 拡大縮小率 */
			opacity = getAlpha();	/* 不透過度 */
			xcenter = getXcenter();	/* 中心点のX座標 */
			ycenter = getYcenter();	/* 中心点のY座標 */
			
			// ここで、必要な設定のみ実行状態にならないように切る、初期化状態で設定されるものはそのまま
			if(move == 1 && setm) { // 移動をフラグ制御している
				move = 0;
			}
			if(zoom == 1 && setz) { // ズーム
				zoom = 0;
			}
			if(alpha == 1 && seta) { // 不透明度
				alpha = 0;
			}
			// ユーザー関数による呼び出したときの状態をリセットする
			seta = false;
			setz = false;
			setm = false;

			/* 設定後は表示可能にする */
			visible = true;
		}
	}

	/**
	 * 画像を描画する。
	 * @param canvas
	 * @param now 現在時刻
	 */
	public void render(Canvas canvas, long now ) {
		// visible is set only by setImageData(), so a freshly loaded image is not drawn until that
		// has run.
		if (visible && image != null) {
			int imageX0 = 0;	// 変化後のX座標(4つの角の4辺の位置が出る)
			int imageY0 = 0;	// 変化後のY座標
			int imageX1;	// 変化後のX座標
			int imageY1;	// 変化後のY座標
			int a = opacity;	// 変化後の透明度
			float s = scale;	// 変化後の表示倍率(%)
			int width = image.getWidth();
			int height = image.getHeight();

			// Linear interpolation in long arithmetic: sx=0, tx=100, stime=1000, ttime=2000 and
			// now=1500 give 50.
			if (move == 1) {
				/* 移動処理 */		
				if (now < ttime) {
					/* 経過時間に応じて座標を補間する */
					imageX0 = (int)(sx + (tx - sx)*(now - stime)/(ttime-stime));
					imageY0 = (int)(sy + (ty - sy)*(now - stime)/(ttime-stime));
				} else {
					// 終了
					move = 0;
				}
			}	
			// Idle, finished or reserved: draw at x, y. For a reserved move these still hold the
			// old position, since setMove() leaves them until animeStart().
			if (move != 1) {
				imageX0 = x;
				imageY0 = y;
			}
			imageX1 = imageX0 + width;
			imageY1 = imageY0 + height;
			
			// Same interpolation for opacity: salpha=0 and talpha=255 halfway through give 127.
			if (alpha == 1) {
				/* 半透明処理 */
				if (now < ttime_a) {
					/* 初期の透明度 ＋ (最終的な透明度 － 初期の透明度) × 経過時間 ÷ 総時間 を四捨五入 */
					a = (int) ( (salpha + (talpha-salpha)*(now-stime_a)/(ttime_a-stime_a))+0.5);
				} else {
					// 終了
					alpha = 0;
				}
			}
			if (alpha == 0) {
				a = opacity;
			}
	
			// The float cast keeps the fraction: szoom=100, tzoom=200 and a quarter elapsed give
			// 125.
			if (zoom == 1) {
				/* 拡大縮小処理 */
				if (now < ttime_z) {
					s = szoom + (tzoom - szoom) * (float)(now-stime_z) / (ttime_z-stime_z);
				} else {
					// 終了
					zoom = 0;
				}
			} 
			if (zoom == 0) {
				s = scale;
			}
	
			/*
			 * 拡大縮小で増える幅・高さを求め、中心点の位置に応じた比率で
			 * 左右・上下の各辺に振り分ける
			 */
			if(s != 100.0) {
				// Growth is split by where the centre lies. Width 200 at s 150 gives mw 100, and
				// xcenter 50 moves the left edge out 25 and the right edge out 75, so the centre
				// point stays put.
				float mw = (int)(s * width / 100.0f - width);
				float mh = (int)(s * height / 100.0f - height);
				float ml = (float)(xcenter) / (float)width * mw;
				float mr = (float)(width - xcenter) / (float)width * mw;
				float mt = (float)(ycenter) / (float)height * mh;
				float mb = (float)(height - ycenter) / (float)height * mh;
				imageX0 = (int)(imageX0 - ml);
				imageX1 = (int)(imageX1 + mr);
				imageY0 = (int)(imageY0 - mt);
				imageY1 = (int)(imageY1 + mb);
			}
			
			// 中央寄せの場合、画像幅の半分だけ左にずらす
			if ( avg.localdata.image[this.index].getCenter() ){
				imageX0 = imageX0 - (width / 2);
				imageX1 = imageX1 - (width / 2);
			}
			
			// 完全に透明でなければ描画する
			if( (a != 0) ) {
				drawable.setBounds(imageX0, imageY0, imageX1, imageY1);
				drawable.setAlpha(a);
				drawable.draw(canvas);
			}
		}
	}

	
	/**
	 * X座標、Y座標を設定する。
	 * 
	 * @param x X座標
	 * @param y Y座標
	 */
	public void setXY(int x, int y) {
		// setm marks a direct change so setImageData() can stop a running move. setX and setY do
		// not set it, so setMove() is not counted as one.
		avg.localdata.image[index].setXY(x,y);
		setm = true;
	}
	/**
	 * X座標を設定する。
	 * 
	 * @param x X座標
	 */
	public void setX(int x) {
		avg.localdata.image[ index ].setX(x);
	}
	/**
	 * Y座標を設定する。
	 * 
	 * @param y Y座標
	 */
	public void setY(int y) {
		avg.localdata.image[index].setY(y);
	}

	/**
	 * X、Y座標を加算する。
	 * 
	 * @param ax X座標加算量
	 * @param ay Y座標加算量
	 */
	public void addXY(int ax, int ay) {
		avg.localdata.image[index].addXY(ax,ay);
	}
	/**
	 * X座標を加算する。
	 * 
	 * @param ax X座標加算量
	 */
	public void addX(int ax) {
		avg.localdata.image[index].addX(ax);
	}
	/**
	 * Y座標を加算する。
	 * 
	 * @param ay Y座標加算量
	 */
	public void addY(int ay) {
		avg.localdata.image[index].addY(ay);
	}
	
	/**
	 * X座標を返却する。
	 * 
	 * @return X座標
	 */
	public int getX() {
		return avg.localdata.image[index].getX();
	}
	/**
	 * Y座標を返却する。
	 * 
	 * @return Y座標
	 */
	public int getY() {
		return avg.localdata.image[index].getY();
	}
	
	/**
	 * 画像の中央表示位置を設定する。
	 * 
	 * @param center true...中央表示、false...通常表示
	 */
	public void setCenter(boolean center){
		avg.localdata.image[index].setCenter(center);
	}
	
	/**
	 * 画像の幅を取得する。内部の画像を元にしているため、絶対に変動しない、
	 * 画像の読み込みに失敗した場合は、画面サイズの大きさが返却される。
	 * 
	 * @return 幅
	 */
	public int getWidth() {
		// Needs a loaded bitmap; after initialize() image is null.
		return image.getWidth();
	}

	/**
	 * 画像の高さを取得する。内部の画像を元にしているため、絶対に変動しない、
	 * 画像の読み込みに失敗した場合は、画面サイズの大きさが返却される。
	 * 
	 * @return 高さ
	 */
	public int getHeight() {
		return image.getHeight();
	}
	
	/**
	 * 縮小・拡大率を設定する。
	 * 
	 * @param scale	縮小拡大率
	 */
	public void setScale( float scale ){
		avg.localdata.image[ index ].setScale(scale);
		setz = true;
	}
	/**
	 * 縮小・拡大率を返却する。
	 * 
	 * @return 縮小・拡大率
	 */
	public float getScale(){
		return avg.localdata.image[ index ].getScale();
	}
	
	/**
	 * 不透過度を設定する。
	 * 
	 * @param alpha 不透過度
	 */
	public void setAlpha(int alpha) {
		avg.localdata.image[ index ].setAlpha(alpha);
		seta = true;
	}
	/**
	 * 不透過度を返却する。
	 * 
	 * @return 不透過度
	 */
	public int getAlpha(){
		return avg.localdata.image[index].getAlpha();
	}
	
	/**
	 * 中心点（縦横）を設定する。
	 * =左上からを基準とした縮小・拡大率の基準点
	 * 
	 * @param xcenter X座標
	 * @param ycenter Y座標
	 */
	public void setXcenter(int xcenter){
		avg.localdata.image[index].setXcenter(xcenter);
	}
	public void setYcenter(int ycenter){
		avg.localdata.image[index].setYcenter(ycenter);
	}

	/**
	 * X座標中心点を返却する。
	 * =左上からを基準とした縮小・拡大率の基準点
	 * @return X座標
	 */
	public int getXcenter(){
		return avg.localdata.image[index].getXcenter();
	}
	/**
	 * Y座標中心点を返却する。
	 * =左上からを基準とした縮小・拡大率の基準点
	 * @return Y座標
	 */
	public int getYcenter(){
		return avg.localdata.image[index].getYcenter();
	}

	/**
	 * 描画優先度を設定する。
	 *
	 * @param priority 優先度
	 */
	public void setPriority(int priority){
		avg.localdata.image[index].setPriority(priority);
	}
	/**
	 * 描画優先度を返却する。
	 * @return 優先度
	 */
	public int getPriority(){
		return avg.localdata.image[index].getPriority();
	}

	/**
	 * 画像の移動を行う。
	 * 
	 * @param newX 移動先X座標
	 * @param newY 移動先Y座標
	 * @param dur 移動にかかる時間(ms)
	 * @param anime 予約するならtrue、すぐに実行するならfalse
	 */
	public void setMove(int newX, int newY, int dur, boolean anime) {
		sx = getX();
		sy = getY();
		tx = newX;
		// Page data gets the target at once, so a reload mid-animation restores the end position.
		setX(tx);
		ty = newY;
		setY(ty);
		if (anime) {
			/* リザーブアニメーション生成 */
			stime = -1;
			ttime = dur;
			move  = 2;
		} else {
			/* 通常アニメーション生成 */
			stime = SystemClock.uptimeMillis() ; 
			ttime = stime + dur;
			// x, y hold the target so render() lands there once the timer runs out.
			x = newX;
			y = newY;
			move = 1;
		}
	}
	
	/**
	 * 位置と不透明度を一度に変更する。
	 * 
	 * @param newX 移動先X座標
	 * @param newY 移動先Y座標
	 * @param dur 移動にかかる時間(ms)
	 * @param newA 変更後の透過度
	 * @param anime 予約するならtrue、すぐに実行するならfalse
	 */
	public void setMove(int newX, int newY, int dur, int newA, boolean anime) {
		setMove(newX, newY, dur, anime);
		setAlpha( newA, dur, anime );
	}
	
	/**
	 * 拡大縮小する。
	 * 
	 * @param s 縮小拡大率
	 * @param dur 縮小拡大にかかる時間(ms)
	 * @param anime 予約するならtrue、すぐに実行するならfalse
	 */
	public void setZoom(float s, int dur, boolean anime) {
		// Scale is a percentage, so s=1.5 gives tzoom 150. Both ends are truncated to a whole
		// percent.
		szoom = (int) avg.localdata.image[this.index].getScale();
		tzoom = (int) (100.0f * s);
		avg.localdata.image[this.index].setScale(tzoom);

		if (anime) {
			/* リザーブアニメーション生成 */
			stime_z = -1;
			ttime_z = dur;
			zoom    = 2;
		} else {
			/* 通常アニメーション生成 */
			stime_z = SystemClock.uptimeMillis() ; 
			ttime_z = stime_z + dur;
			scale = tzoom;
			zoom = 1;
		}
	}
	
	/**
	 * 拡大縮小する。(追加中心点付)
	 * 
	 * @param s 縮小拡大率
	 * @param dur 縮小拡大にかかる時間(ms)
	 * @param xc 変更後のX座標中心
	 * @param yc 変更後のY座標中心
	 * @param anime 予約するならtrue、すぐに実行するならfalse
	 */
	public void setZoom(float s, int dur, int xc, int yc, boolean anime) {
		setZoom(s, dur, anime);
		setXcenter(xc);
		setYcenter(yc);

		// A reserved zoom picks up the new centre in animeStart().
		if (!anime) {
			xcenter = xc;
			ycenter = yc;
		}
	}
	
	/**
	 * 透明度を設定する。
	 * 
	 * @param newA 変更後の透過度
	 * @param dur 変化時間 (ms)
	 * @param anime 予約するならtrue、すぐに実行するならfalse
	 */
	public void setAlpha(int newA, int dur, boolean anime) {
		salpha = avg.localdata.image[this.index].getAlpha();
		// Clamped to 0..255: -10 gives 0 and 300 gives 255.
		if (newA < 0) {
			talpha = 0;
		} else if (newA > 255) {
			talpha = 255;
		} else {
			talpha = newA;
		}
		avg.localdata.image[this.index].setAlpha(talpha);

		if (anime) {
			/* リザーブアニメーション生成 */
			stime_a = -1;
			ttime_a = dur;
			alpha = 2;
		} else {
			/* 通常アニメーション生成 */
			stime_a = SystemClock.uptimeMillis() ; 
			ttime_a = stime_a + dur;
			alpha = 1;
			opacity = talpha;
		}
	}
	
	/**
	 * 移動アニメーションの停止
	 */
	public void stopMove() {
		move = 0;
	}
	/**
	 * 拡大縮小アニメーションの停止
	 */
	public void stopZoom() {
		zoom = 0;
	}
	/**
	 * 半透明アニメーションの停止
	 */
	public void stopAlpha() {
		alpha = 0;
	}

	/**
	 * 移動アニメーション中ならtrue
	 * 
	 * @return true:移動アニメーション中、false:移動アニメーション中ない
	 */
	public boolean isMove() {
		return move == 1;
	}
	/**
	 * 拡大縮小アニメーション中ならtrue
	 * 
	 * @return true:拡大縮小アニメーション中、false:拡大縮小アニメーション中ない
	 */
	public boolean isZoom() {
		return zoom == 1;
	}
	/**
	 * 半透明アニメーション中ならtrue
	 * 
	 * @return true:半透明アニメーション中、false:半透明アニメーション中ない
	 */
	public boolean isAlpha() {
		return alpha == 1;
	}
	/**
	 * アニメーション中ならtrue
	 * 
	 * @return true:アニメーション中、false:アニメーション中ない
	 */
	public boolean isAnime() {
		// Reserved animations (state 2) are not counted.
		return move == 1 ||
				zoom == 1 ||
				alpha == 1;
	}
	
	/**
	 * リザーブアニメーションをスタート
	 */
	public void animeStart(long startTime) {
		// アニメ中の画像は移動をフラグ制御している
		if (move == 2) {
			// 移動を開始していく(予めずらされていた分、開始処理をずらす)
			stime = startTime;
			// Turns the stored duration into an end time: startTime 5000 and duration 800 give
			// 5800. A second call does nothing because the state is now 1.
			ttime = stime + ttime;
			x = getX();
			y = getY();
			move = 1;
		}
		// 不透明度
		if (alpha == 2) {
			stime_a = startTime;
			ttime_a = stime_a + ttime_a;
			alpha = 1;
			// Render fields take the targets already stored in page data.
			opacity = getAlpha();
		} 
		// 倍率
		if (zoom == 2) {
			stime_z = startTime;
			ttime_z = stime_z + ttime_z;
			scale   = getScale();
			xcenter = getXcenter();
			ycenter = getYcenter();
			zoom = 1;
		} 
	}

	/**
	 * 予約されているものを含む全てのアニメーションを停止させる。
	 */
	public void stopAnime() {
		move  = 0; // 移動をフラグ制御している
		alpha = 0; // 不透明度
		zoom  = 0; // 倍率
	}
	
	/**
	 * ステータスを予約にする
	 */
	public void isMoveStop() {
		// Only the state changes; stime and ttime keep their values.
		move = 2;
	}
	/**
	 * ステータスを予約にする
	 */
	public void isZoomStop() {
		zoom = 2;
	}
	/**
	 * ステータスを予約にする
	 */
	public void isAlphaStop() {
		alpha = 2;
	}
	
	/**
	 * 予約になったものを初期化状態に戻す
	 */
	public void animeReserve() {
		/* アニメ中の画像は移動をフラグ制御している */
		if (move == 2) {
			// The reserved targets already sit in page data, so dropping the state lets
			// setImageData() show them at once, without animation.
			move = 0;
		} 
		/* 不透明度 */
		if (alpha == 2) {
			alpha = 0;
		} 
		/* 倍率 */
		if (zoom == 2) {
			zoom = 0;
		}
		// リザーブを表示状態にする
		avg.localdata.image[this.index].setVisible(true);
	}

	/**
	 * 画像クリア。
	 * 空の画像にして透明状態にする。
	 * 前景と背景を別々に保持しているためこの動作を行っても他方の処理は行わない。
	 */
	public void clearImage() {
		// The bitmap is kept. setImageData() releases it later because the image is now hidden.
		avg.localdata.image[this.index].setFileName(null);
		setVisible(false);	// 表示禁止
	}

}
