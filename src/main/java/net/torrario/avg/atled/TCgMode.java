/*
 * Builds and drives a CG album screen with two parts: a grid of thumbnails, one per album entry,
 * each stamped with its unlocked count, and a full-screen swipe viewer over the unlocked images of
 * one chosen entry. The caller calls tick(key) repeatedly, and each call advances the integer
 * phase through the list steps (show, wait, tick, close) and the viewer steps (load, show, tick,
 * hide, close). Animation-end listeners, grid clicks and touch handlers also move phase. Images
 * missing from the local pack are downloaded through tHttp, one per tick cycle, behind a progress
 * dialog. Three ImageViews in a ViewFlipper act as a ring for the previous, current and next
 * image.
 */
package net.torrario.avg.atled;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class TCgMode {
	/**
	 * Three image views are recycled as the previous, current and next image of the viewer.
	 */
	private static final int FlipImageCount = 3;
	/**
	 * Peak per-move-event delta, in pixels, that counts as a fling: a horizontal delta of 10 or
	 * more flips the image, and an upward delta of 10 or more closes the viewer.
	 */
	private static final int CGViewFlipLimit = 10;
	/**
	 * Duration in milliseconds of the viewer's open, close and swipe slides.
	 */
	private static final int CGViewScrollSpeed = 200;
	private static final int CGViewScrollLimit = 128;

	private static final int CGModeFontColor = 0xFFE0E0E0;
	private static final int CGModeDisableFontColor = 0xFF606060;
	private static final int CGModeEnableFontColor = 0xFFE0E0E0;
	private static final int CGModeBackgroundColor = 0xC0000000;
	/** 半透明の灰色 */
	private static final int CGModeSelectCursorColor = 0x80808080;

	/**
	 * Base name of the thumbnail shown for locked entries, also used when an entry's own thumbnail
	 * fails to load; it is resolved with ImagePath and ImageExt like any other image.
	 */
	private static final String MaskPartsFileName = "thum_mask";

	private Context context;
	private AbsoluteLayout absoluteLayout;

	/**
	 * Folder prefix and extension wrapped around every base name, e.g. "bg/" + name + ".jpg"; the
	 * constructor may replace both.
	 */
	private String ImagePath = "bg/";
	private String ImageExt = ".jpg";

	private Paint textPaint;
	private Paint.FontMetrics fontMetrics;

	private LinearLayout layout;
	private GridCGModeAdapter gridCGModeAdapter;
	private GridView gridView;
	private TextView textViewImageCount;
	private Button button;

	private ViewFlipper viewFlipper;
	private ImageView[] flipImageView;
	/**
	 * For each flip image view, its horizontal slot in screen widths relative to the shown image:
	 * -1 is left, 0 is on screen, 1 is right.
	 */
	private int[] cgviewIndex;

	private GestureDetector cglistGestureDetector;

	private ProgressDialog progressDialog;

	/**
	 * Parallel to cgviewFiles, with one entry per unlocked image of the chosen album entry;
	 * setCGView keeps only the current image and its neighbours loaded and nulls the rest.
	 */
	private Bitmap[] cgviewBitmaps;
	private String[] cgviewFiles;
	private int cgviewCurrentIndex;

	/**
	 * Delays the bitmap reload after a swipe: the swipe's animation end sets it to 1, each tick
	 * increments it, and setCGView runs when it reaches 3, then resets it to 0.
	 */
	private int cgViewCount;
	/**
	 * True while an animation with one of the two listeners is running; tick and touch-down ignore
	 * input meanwhile.
	 */
	private boolean isAnimation;

	/**
	 * firstX is where the current drag began and lastX is the last position applied; their
	 * difference is the drag offset used by the release slide and hideCGView.
	 */
	private float firstX;
	private float lastX;
	private float lastY;

	/**
	 * animationListener increments phase, so PShowCGView to PTickCGView and PHideCGView to
	 * PCloseCGView depend on these values staying consecutive; hideCGList parks it at -1, which
	 * matches no case.
	 */
	private int phase;
	private static final int PNone = 0;
	private static final int PShowCGList = 1;
	private static final int PShowCGList1 = 2;
	private static final int PShowWaitCGList = 3;
	private static final int PTickCGList = 4;
	private static final int PCloseCGList = 5;
	private static final int PLoadImageCGView = 6;
	private static final int PShowCGView = 7;
	private static final int PTickCGView = 8;
	private static final int PHideCGView = 9;
	private static final int PCloseCGView = 10;

	/**
	 * Builds the grid screen and the viewer hidden, without attaching them; show attaches both.
	 */
	TCgMode(final Context context, AbsoluteLayout absoluteLayout, TScreenStatus statusScreen) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;

		// Defaults to 48 px; at density 2 or more it becomes 32 * density, e.g. density 3 gives
		// 96. The screen status density is checked first and the canvas pixel density second.
		int ButtonHeight = 48;
		if (statusScreen.density >= 2.0f) {
			ButtonHeight = (int) (32.0f * statusScreen.density);
		}
		else if (TCanvas.getPixelDensity(context) >= 2.0f) {
			ButtonHeight = (int) (32.0f * TCanvas.getPixelDensity(context));
		}

		// The pack data type selects the image folder: the first two types use "bg/", the other
		// two use "ev/".
		if (((Avg) context).settings.packDataType == Avg.Settings.PackDataTypeDefault) {
			ImagePath = "bg/";
		}
		else if (((Avg) context).settings.packDataType == Avg.Settings.PackDataTypeTrokiss) {
			ImagePath = "bg/";
		}
		else if (((Avg) context).settings.packDataType == Avg.Settings.PackDataTypeBloodyRondo) {
			ImagePath = "ev/";
		}
		else if (((Avg) context).settings.packDataType == Avg.Settings.PackDataTypeKimihagu) {
			ImagePath = "ev/";
		}

		if (((Avg) context).settings.fileExtIsImg) {
			ImageExt = ".img";
		}

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize((int) (16 * ((Avg) context).tScreenStatus.magnification));
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.create(TCanvas.gpFontFamily, Typeface.NORMAL));
		// Captured once after the text size is set; CGMode uses its top value to place the count
		// text on each thumbnail.
		fontMetrics = textPaint.getFontMetrics();

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(statusScreen.surfaceWidth,
				statusScreen.surfaceHeight, statusScreen.left, statusScreen.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(CGModeBackgroundColor);

		cglistGestureDetector = new GestureDetector(context, cglistOnGestureListener);

		gridCGModeAdapter = new GridCGModeAdapter(this.context);
		gridView = new GridView(this.context);
		// The grid is shorter than the screen by the button height, leaving room for the footer.
		gridView.setLayoutParams(new AbsoluteLayout.LayoutParams(statusScreen.surfaceWidth,
				statusScreen.surfaceHeight - ButtonHeight, statusScreen.left, statusScreen.top));
		gridView.setAdapter(gridCGModeAdapter);
		gridCGModeAdapter.notifyDataSetChanged();
		gridView.setOnTouchListener(cglistOnTouchListener);
		gridView.setOnItemClickListener(cglistOnItemClickListener);
		gridView.setSelector(new PaintDrawable(CGModeSelectCursorColor));
		// Fits as many columns as the width allows, each 96 * magnification wide.
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setColumnWidth((int) (96 * ((Avg) context).tScreenStatus.magnification));
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setFadingEdgeLength(0);

		FrameLayout layoutFooter = new FrameLayout(context);
		layoutFooter.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		textViewImageCount = new TextView(context);
		textViewImageCount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		textViewImageCount.setPadding(4, 4, 4, 4);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.CENTER);

		BitmapDrawable backgroundDrawable = (BitmapDrawable) context
				.getResources().getDrawable(R.drawable.close_back);

		buttonLayout.setBackgroundDrawable(backgroundDrawable);

		button = new Button(context);
		// 添加 按钮背景
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setText("閉じる");

		button.setHeight(ButtonHeight);
		// Keeps an 80:48 width-to-height ratio, e.g. a height of 96 gives a width of 160.
		button.setWidth((int) (80.0f * (ButtonHeight / 48.0f)));
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The button only closes the list from the stable list phase, not during the slide
				// animations or while the viewer is open.
				if (phase == PTickCGList) {
					hideCGList();
				}
			}
		});
		buttonLayout.addView(button);

		layout.addView(gridView);
		layoutFooter.addView(textViewImageCount);
		layoutFooter.addView(buttonLayout);
		layout.addView(layoutFooter);
		// Starts hidden; the slide-in started by show1 makes it visible when the animation begins.
		layout.setVisibility(View.INVISIBLE);

		viewFlipper = new ViewFlipper(context);
		flipImageView = new ImageView[FlipImageCount];
		cgviewIndex = new int[FlipImageCount];
		for (int iCount = 0; iCount < FlipImageCount; iCount++) {
			flipImageView[iCount] = new ImageView(context);
		}

		viewFlipper.setVisibility(View.INVISIBLE);
		viewFlipper.setOnTouchListener(cgviewOnTouchListerner);
		viewFlipper.setOnClickListener(cgviewOnClickListener);
		viewFlipper.setBackgroundColor(Color.BLACK);
		viewFlipper.setLayoutParams(new AbsoluteLayout.LayoutParams(statusScreen.surfaceWidth,
				statusScreen.surfaceHeight, statusScreen.left, statusScreen.top));
		for (int iCount = 0; iCount < FlipImageCount; iCount++) {
			viewFlipper.addView(flipImageView[iCount]);
			flipImageView[iCount].setId(iCount);
		}
	}

	/**
	 * Counts unlocked images over all entries in global flag order, where entry i owns
	 * getAlbumItemIndex(i) consecutive flag indices; e.g. entries with 3 and 2 images use flags
	 * 0-2 and 3-4. The footer shows "unlocked/total". Setting PShowCGList makes tick move to
	 * PShowCGList1, and the tick after that calls show1, so the grid is filled and animated at
	 * least two ticks after the views are attached.
	 */
	public void show() {
		int nImageCount = ((Avg) context).albumdata.getAlbumItemCount();
		int nFlagCount = 0;
		int nCount = 0;
		int nIndex = 0;
		for (int iCount = 0; iCount < nImageCount; iCount++) {
			int nMax = ((Avg) context).albumdata.getAlbumItemIndex(iCount);
			nFlagCount += nMax;
			for (int jCount = 0; jCount < nMax; jCount++, nIndex++) {
				if ((((Avg) context).globaldata.flags.getAlbumFlag(nIndex))) {
					nCount++;
				}
			}
		}
		textViewImageCount.setText(nCount + "/" + nFlagCount);
		absoluteLayout.addView(layout);
		absoluteLayout.addView(viewFlipper);
		cgViewCount = 0;
		phase = PShowCGList;
	}

	/**
	 * Adds one CGMode per entry, each of which loads, scales and labels its thumbnail, then slides
	 * the layout down from one layout height above over 250 ms. Meanwhile tick holds
	 * PShowWaitCGList, and only the animation end opens the list for input by setting PTickCGList.
	 */
	public void show1() {
		int nCount = ((Avg) context).albumdata.getAlbumItemCount();
		for (int iCount = 0; iCount < nCount; iCount++) {
			gridCGModeAdapter.addItem(((Avg) context).albumdata
					.getThumFileName(iCount), iCount);
		}
		gridView.setSelection(0);
		gridCGModeAdapter.notifyDataSetChanged();

		TranslateAnimation transrate = new TranslateAnimation(0,
				0, -layout.getHeight(), 0);
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				phase = PTickCGList;
			}
		});
		layout.setAnimation(transrate);
		gridCGModeAdapter.notifyDataSetChanged();
		((Avg) context).tcanvas.invalidate();
	}

	/**
	 * Slides the list up out of view. Phase -1 blocks the button, back key and item clicks during
	 * the slide. The animation end hides the layout, drops the thumbnails and sets PCloseCGList,
	 * so the next tick detaches both views and returns false.
	 */
	private void hideCGList() {
		TranslateAnimation transrate = new TranslateAnimation(0,
				0, 0, -layout.getHeight());
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				gridCGModeAdapter.clearItem();
				phase = PCloseCGList;
			}
		});
		layout.setAnimation(transrate);
		phase = -1;
		gridCGModeAdapter.notifyDataSetChanged();
		((Avg) context).tcanvas.invalidate();
	}

	/**
	 * Assigns slots 0, 1 and -1 to views 0, 1 and 2, matching setCGView's layout when
	 * cgviewCurrentIndex is 0 as set by the item click. Each view drops from above into its slot
	 * column. Only view 0 carries the listener, so phase advances exactly once, from PShowCGView
	 * to PTickCGView.
	 */
	public void showCGView() {
		for (int iCount = 0; iCount < flipImageView.length; iCount++) {
			cgviewIndex[iCount] = (iCount == 2 ? -1 : iCount);
			TranslateAnimation transrate = new TranslateAnimation(cgviewIndex[iCount]
					* gridView.getWidth(), cgviewIndex[iCount] * gridView.getWidth(),
					-gridView.getHeight(), 0);
			transrate.setDuration(CGViewScrollSpeed);
			transrate.setFillAfter(true);
			transrate.setFillEnabled(true);
			if (iCount == 0) {
				transrate.setAnimationListener(animationListener);
			}
			flipImageView[iCount].setAnimation(transrate);
			flipImageView[iCount].setVisibility(View.INVISIBLE);
		}
		// The current image's view goes to the top of the flipper so it covers its neighbours.
		flipImageView[(cgviewCurrentIndex + flipImageView.length)
				% flipImageView.length].bringToFront();
		viewFlipper.setVisibility(View.VISIBLE);
		phase = PShowCGView;
		viewFlipper.invalidate();
	}

	/**
	 * Slides each view up from where it currently sits, including any drag offset. The listener
	 * then moves PHideCGView to PCloseCGView, and the next tick hides the flipper, drops the
	 * bitmaps and returns to the list.
	 */
	public void hideCGView() {
		for (int iCount = 0; iCount < flipImageView.length; iCount++) {
			float fromX = lastX - firstX + (cgviewIndex[iCount] * gridView.getWidth());
			TranslateAnimation transrate = new TranslateAnimation(fromX, fromX, 0,
					-gridView.getHeight());
			transrate.setDuration(CGViewScrollSpeed);
			transrate.setFillAfter(true);
			transrate.setFillEnabled(true);
			if (iCount == 0) {
				transrate.setAnimationListener(animationListener);
			}
			flipImageView[iCount].setAnimation(transrate);
		}
		phase = PHideCGView;
		viewFlipper.invalidate();
	}

	/**
	 * Shared by showCGView and hideCGView: each end moves phase to the next step.
	 */
	private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			phase++;
		}
	};

	/**
	 * Used by swipe slides: the end does not change phase but starts the cgViewCount delay before
	 * the neighbours are reloaded.
	 */
	private final Animation.AnimationListener cgviewAnimationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			cgViewCount = 1;
		}
	};

	/**
	 * Reports only the grid layout's visibility; the viewer is not considered.
	 */
	public boolean getVisible() {
		if (layout.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	/**
	 * Handles the back key by phase first, then swallows ticks while a download or animation is
	 * running or a swipe reload is pending, and finally advances the phase machine. Returns false
	 * only when the list has closed and the views have been removed.
	 */
	public boolean tick(TKey key) {
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			switch (phase) {
				case PTickCGList:
					hideCGList();
					return true;
				case PCloseCGList:
				case PShowWaitCGList:
				case PNone:
					break;
				case PShowCGList:
				case PShowCGList1:
					break;
				case PLoadImageCGView:
					// Back during loading cancels any download and closes the whole list, not just
					// the pending viewer.
					if (((Avg) context).tHttp
							.isBusy()) {// 通信中の場合は、画像の読み込みをやめる
						((Avg) context).tHttp.cancel(false);
					}
					phase = PTickCGList;
					hideCGList();
					return true;
				case PShowCGView:
					break;
				case PTickCGView:
					LogUtil.log("key.getKeyBack():PTickCGView");
					hideCGView();
					return true;
				case PHideCGView:
					break;
				case PCloseCGView:
					break;
			}
		}

		// While a request is busy every tick returns here, so the loading phase re-checks files
		// only after each download finishes.
		if (((Avg) context).tHttp.isBusy()) {
			return true;
		}
		if (isAnimation) {
			// アニメーション中の場合は、キーの入力を無視
			return true;
		}

		// With count 1 after a swipe, the next two ticks take it to 2 and 3, and setCGView runs on
		// the second; the tick is consumed either way.
		if (cgViewCount > 0) {
			cgViewCount++;
			if (cgViewCount == 3) {
				setCGView();
			}
			return true;
		}

		switch (phase) {
			case PShowCGList:
				phase = PShowCGList1;
				break;
			case PShowCGList1:
				show1();
				phase = PShowWaitCGList;
				break;
			case PShowWaitCGList:
				break;
			case PTickCGList:
				break;
			case PCloseCGList:
				absoluteLayout.removeView(viewFlipper);
				absoluteLayout.removeView(layout);
				((Avg) context).tKey.clear();
				((Avg) context).tKey.clearKeyCode();
				return false;
			case PLoadImageCGView:
				// The error status is read and cleared once per load tick; a cancel drops the
				// dialog and returns to the list.
				int nStatus = ((Avg) context).tHttp.getErrorStatus();
				((Avg) context).tHttp.clearErrorStatus();
				if (nStatus == THttp.StatusCancel) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					phase = PTickCGList;
					return true;
				}
				// Files are checked in order, and the first one missing triggers a download and
				// ends the tick. Later ticks repeat the scan after each download, so files are
				// fetched one at a time until all exist. The dialog is created once and kept
				// across these downloads.
				for (int iCount = 0; iCount < cgviewBitmaps.length; iCount++) {
					if (((Avg) context).tstorage.isFileExistsPack(ImagePath
							+ cgviewFiles[iCount] + ImageExt) != TStorage.FileExists) {
						((Avg) context).tHttp.executeCgi(
								(ImagePath + cgviewFiles[iCount] + ImageExt).toLowerCase(), "this", "pack", true);
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(context);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setTitle("通信中");
							progressDialog.setMessage("しばらくお待ちください");
							progressDialog.setCancelable(true);
							progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								// Only acts while a request is still running; cancelling then also
								// returns the phase to the list.
								public void onCancel(DialogInterface dialog) {
									if (((Avg) context).tHttp.isBusy()) {
										((Avg) context).tHttp.cancel(false);// 通信中の場合は、進捗ダイアログのキャンセル時に通信を中止
										phase = PTickCGList;
										progressDialog = null;
									}
								}
							});
							progressDialog.show();
						}
						return true;
					}
				}
				// Every file is present: the dialog closes, the first images are loaded and the
				// viewer slides in.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				setCGView();
				showCGView();
				break;
			case PShowCGView:
				break;
			case PTickCGView:
				break;
			case PHideCGView:
				break;
			case PCloseCGView:
				// Reached after hideCGView's slide ends; releases the viewer's bitmaps and file
				// list before returning to the list.
				viewFlipper.setVisibility(View.INVISIBLE);
				cgviewBitmaps = null;
				cgviewFiles = null;
				phase = PTickCGList;
				break;
		}
		return true;
	}

	/**
	 * Fills the three views with the images at offsets -1, 0 and +1 around the current index,
	 * wrapping image indices modulo the image count and view indices modulo 3. With 5 images and
	 * current 0, images 4, 0 and 1 go to views 2, 0 and 1. Bitmaps load only when absent, and
	 * every other slot is nulled, so at most three stay held. With one image, all three views get
	 * image 0.
	 */
	private void setCGView() {
		boolean flag[] = new boolean[cgviewBitmaps.length];
		for (int iCount = (0 - 1); iCount < (flipImageView.length - 1); iCount++) {
			int nIndex = ((cgviewCurrentIndex + iCount + cgviewBitmaps.length) %
					cgviewBitmaps.length);
			if (cgviewBitmaps[nIndex] == null) {
				cgviewBitmaps[nIndex] = ((Avg) context).tstorage.loadImage(ImagePath
						+ cgviewFiles[nIndex] + ImageExt);
			}
			flag[nIndex] = true;
			flipImageView[(cgviewCurrentIndex + iCount + flipImageView.length)
					% flipImageView.length]
					.setImageBitmap(cgviewBitmaps[nIndex]);
		}
		flipImageView[(cgviewCurrentIndex + flipImageView.length)
				% flipImageView.length].bringToFront();

		for (int iCount = 0; iCount < cgviewBitmaps.length; iCount++) {
			if (flag[iCount] == false) {
				cgviewBitmaps[iCount] = null;
			}
		}
		cgViewCount = 0;
	}

	/**
	 * Feeds grid touches to the gesture detector and returns false so the grid still scrolls and
	 * delivers item clicks.
	 */
	private final View.OnTouchListener cglistOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			cglistGestureDetector.onTouchEvent(event);
			return false;
		}
	};

	private final GestureDetector.SimpleOnGestureListener cglistOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}
	};

	/**
	 * Acts only on the stable list and on entries with at least one unlocked image. It collects
	 * the unlocked sub-indices of the entry and maps them to file names; e.g. an entry of 4 where
	 * sub-images 1 and 3 are unlocked yields two files. PLoadImageCGView makes the next tick fetch
	 * or load them.
	 */
	private final AdapterView.OnItemClickListener cglistOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterview, View view, int index, long id) {
			if (phase != PTickCGList) {
				return;
			}
			if (gridCGModeAdapter.isEnabled(index) == false) {
				return;
			}
			List<Integer> flaglist = new ArrayList<Integer>();
			int nMax = ((Avg) context).albumdata.getAlbumItemIndex(index);
			for (int iCount = 0; iCount < nMax; iCount++) {
				if (((Avg) context).globaldata.flags
						.getAlbumFlag(((Avg) context).albumdata.getAlbumGlobalIndex(index,
								iCount)) == true) {
					flaglist.add(iCount);
				}
			}
			cgviewBitmaps = new Bitmap[flaglist.size()];
			cgviewFiles = new String[flaglist.size()];
			for (int iCount = 0; iCount < flaglist.size(); iCount++) {
				cgviewFiles[iCount] = ((Avg) context).albumdata.getAlbumFileName(index,
						flaglist.get(iCount));
			}
			cgviewCurrentIndex = 0;
			phase = PLoadImageCGView;
		}
	};

	private final View.OnTouchListener cgviewOnTouchListerner = new View.OnTouchListener() {
		// Drag state. The min/max fields are peak per-event deltas in each direction, and isScroll
		// records that the drag has left the dead zone.
		private boolean onTouch = false;
		private long time;
		private int velocityX;
		private int velocityY;
		private int min_velocityY;
		private int max_velocityY;
		private int min_velocityX;
		private int max_velocityX;
		private boolean isScroll;

		public boolean onTouch(View v, MotionEvent event) {
			// Touch is only handled while the viewer is stable; returning false leaves the event
			// to the flipper.
			if (phase != PTickCGView) {
				return false;
			}

			viewFlipper.invalidate();
			float currentX = event.getRawX();
			float currentY = event.getRawY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (isAnimation) {
						break;
					}
					if (phase == PTickCGView) {
						firstX = lastX = currentX;
						lastY = currentY;
						velocityX = velocityY = 0;
						time = System.currentTimeMillis();
						min_velocityX = max_velocityX = velocityX;
						min_velocityY = max_velocityY = velocityY;
						isScroll = false;
						onTouch = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!onTouch) {
						break;
					}
					onTouch = false;

					// Without a fling, dragging past half the width picks the neighbour. E.g. with
					// width 800 and a drag of -450, -450 + 400 = -50 <= 0, so value 1 (next). A
					// drag of +450 reaches 850 >= 800 and gives -1 (previous).
					int value = 0;
					if (currentX - firstX + gridView.getWidth() / 2 <= 0) {
						value = 1;
					}
					else if (currentX - firstX + gridView.getWidth() / 2 >= gridView
							.getWidth()) {
						value = -1;
					}
					// A fling overrides the distance rule. If the strongest horizontal peak beats
					// the vertical one, a peak of 10 flips, with rightward checked first.
					// Otherwise an upward peak of 10 closes the viewer using the current drag
					// offset.
					int max;
					max = ((max_velocityX >= -min_velocityX) ? max_velocityX : -min_velocityX);
					int max1;
					max1 = ((max_velocityY >= -min_velocityY) ? max_velocityY : -min_velocityY);
					if (max > max1) {
						if (max_velocityX >= CGViewFlipLimit) {
							value = -1;
						}
						else if (min_velocityX <= -CGViewFlipLimit) {
							value = 1;
						}
					}
					else {
						if (min_velocityY <= -CGViewFlipLimit) {
							hideCGView();
							break;
						}
					}

					// No wrap at the ends: the first image cannot go back and the last cannot go
					// forward.
					if ((cgviewCurrentIndex == 0) && (value == -1)) {
						value = 0;
					}
					else if ((cgviewCurrentIndex == cgviewFiles.length - 1)
							&& (value == 1)) {
						value = 0;
					}
					cgviewCurrentIndex += value;

					// Each view slides from its dragged position to its new slot. toX is taken
					// before wrapping, so a view leaving to slot -2 slides a full width off screen
					// and is then relabelled slot 1; with value -1, slot 2 becomes -1. setCGView
					// later puts the right images into the relabelled views.
					for (int iCount = 0; iCount < flipImageView.length; iCount++) {
						float fromX = lastX - firstX + (cgviewIndex[iCount] * gridView.getWidth());
						cgviewIndex[iCount] -= value;
						float toX = cgviewIndex[iCount] * gridView.getWidth();

						if (cgviewIndex[iCount] >= (flipImageView.length - 1)) {
							cgviewIndex[iCount] = -1;
						}
						else if (cgviewIndex[iCount] < -1) {
							cgviewIndex[iCount] = flipImageView.length - 2;
						}
						TranslateAnimation transrate = new TranslateAnimation(fromX, toX, 0, 0);
						transrate.setDuration(CGViewScrollSpeed);
						transrate.setFillAfter(true);
						transrate.setFillEnabled(true);
						// Only view 0 reports the end, so cgViewCount starts once per swipe.
						if (iCount == 0) {
							transrate.setAnimationListener(cgviewAnimationListener);
						}
						flipImageView[iCount].setAnimation(transrate);
					}
					flipImageView[(cgviewCurrentIndex + flipImageView.length)
							% flipImageView.length].bringToFront();
					// Resets the drag offset so a later hideCGView from the back key starts from
					// the slots themselves.
					firstX = lastX = 0.0f;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!onTouch) {
						break;
					}
					// Deltas since the previous move event serve as velocities.
					velocityX = (int) (currentX - lastX);
					velocityY = (int) (currentY - lastY);
					if ((velocityX < 0) && (min_velocityX > velocityX)) {
						min_velocityX = velocityX;
					}
					if ((velocityX > 0) && (max_velocityX < velocityX)) {
						max_velocityX = velocityX;
					}
					if ((velocityY < 0) && (min_velocityY > velocityY)) {
						min_velocityY = velocityY;
					}
					if ((velocityY > 0) && (max_velocityY < velocityY)) {
						max_velocityY = velocityY;
					}
					// Every 400 ms the peaks restart from the latest delta, so only recent motion
					// decides a fling.
					if ((time + 400) < System.currentTimeMillis()) {
						min_velocityX = max_velocityX = velocityX;
						min_velocityY = max_velocityY = velocityY;
						time = System.currentTimeMillis();
					}

					// Dragging past the first or last image is pinned at the start point.
					if ((cgviewCurrentIndex == 0) && (currentX > firstX)) {
						currentX = firstX;
					}
					else if ((cgviewCurrentIndex == cgviewFiles.length - 1) && (currentX < firstX)) {
						currentX = firstX;
					}

					// A 32 px dead zone keeps small jitter from moving the images; once it is
					// crossed, the rest of the drag tracks freely.
					if (!isScroll) {
						if (((firstX - currentX) < 32)
								&& ((firstX - currentX) > -32)) {
							currentX = firstX;
						}
						else {
							isScroll = true;
						}
					}
					// The drag is capped at one screen width either way, so at most one neighbour
					// is revealed.
					if ((currentX - firstX) < -gridView.getWidth()) {
						currentX = firstX - gridView.getWidth();
					}
					if ((currentX - firstX) > gridView.getWidth()) {
						currentX = firstX + gridView.getWidth();
					}

					// Zero-duration fill-after animations move each view to its slot plus the drag
					// offset at once.
					for (int iCount = 0; iCount < flipImageView.length; iCount++) {
						TranslateAnimation transrate = new TranslateAnimation(lastX - firstX
								+ (cgviewIndex[iCount] * gridView.getWidth()),
								currentX - firstX
										+ (cgviewIndex[iCount] * gridView.getWidth()), 0, 0);
						transrate.setDuration(0);
						transrate.setFillAfter(true);
						transrate.setFillEnabled(true);
						flipImageView[iCount].setAnimation(transrate);
					}
					flipImageView[(cgviewCurrentIndex + flipImageView.length)
							% flipImageView.length].bringToFront();
					lastX = currentX;
					lastY = currentY;
					break;
			}
			return false;
		}
	};

	private final View.OnClickListener cgviewOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	/**
	 * A grid entry: keeps the thumbnail's base name and, when a name is given, a mutable scaled
	 * thumbnail with an "unlocked/total" label drawn on it. A failed load falls back to the
	 * locked-entry image, and a failed ARGB_8888 copy falls back to RGB_565. The global flag
	 * offset is the sum of the sizes of all earlier entries. A null name leaves the bitmap null.
	 */
	public class CGMode {
		private String item;
		private Bitmap bitmap;

		public CGMode(String file, int index) {
			item = file;
			if (file != null) {
				Bitmap bitmapImage;
				bitmapImage = ((Avg) context).tstorage
						.loadImage(ImagePath + file + ImageExt);
				bitmap = TCanvas.scalingBitmap(bitmapImage,
						((Avg) context).tScreenStatus.magnification);
				if (bitmap == null) {
					bitmapImage = ((Avg) context).tstorage.loadImage(ImagePath + MaskPartsFileName + ImageExt);
					bitmap = TCanvas.scalingBitmap(bitmapImage,
							((Avg) context).tScreenStatus.magnification);
				}
				if (!bitmap.isMutable()) {
					bitmapImage = bitmap;
					bitmap = bitmapImage.copy(Bitmap.Config.ARGB_8888, true);
					if (bitmap == null) {
						bitmap = bitmapImage.copy(Bitmap.Config.RGB_565, true);
					}
				}
				try {
					Canvas c = new Canvas(bitmap);
					int nGlobalIndex = 0;
					int nCount = 0;
					int nMax = ((Avg) context).albumdata.getAlbumItemIndex(index);
					for (int iCount = 0; iCount < index; iCount++) {
						nGlobalIndex += ((Avg) context).albumdata.getAlbumItemIndex(iCount);
					}
					for (int iCount = 0; iCount < nMax; iCount++) {
						if (((Avg) context).globaldata.flags
								.getAlbumFlag(nGlobalIndex + iCount)) {
							nCount++;
						}
					}
					String str = String.valueOf(nCount) + "/" + nMax;
					// The absolute font top is used as the baseline offset so the text's top sits
					// near the image's top edge. The black stroke drawn 1 px lower and right
					// outlines the white fill.
					int nVSpace = Math.abs(new Float(fontMetrics.top).intValue());
					textPaint.setStrokeWidth(2);
					textPaint.setColor(Color.BLACK);
					textPaint.setStyle(android.graphics.Paint.Style.STROKE);
					c.drawText(str, 3, nVSpace + 3, textPaint);
					textPaint.setStrokeWidth(0);
					textPaint.setColor(Color.WHITE);
					textPaint.setStyle(android.graphics.Paint.Style.FILL);
					c.drawText(str, 2, nVSpace + 2, textPaint);
				}
				catch (Exception e) {
					LogUtil.log(e.toString());
				}
			}
		}

		public String getItem() {
			return item;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	/**
	 * Supplies the grid from the CGMode list and loads the locked-entry image once for every
	 * locked cell.
	 */
	private class GridCGModeAdapter extends BaseAdapter {
		private Context context;
		private List<CGMode> list;
		private Bitmap maskBitmap;

		public GridCGModeAdapter(Context context) {
			this.context = context;
			list = new ArrayList<CGMode>();
			Bitmap bitmapImage;
			bitmapImage = ((Avg) context).tstorage.loadImage(ImagePath
					+ MaskPartsFileName + ImageExt);
			maskBitmap = TCanvas.scalingBitmap(bitmapImage,
					((Avg) context).tScreenStatus.magnification);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * True only for an entry with a file and at least one unlocked image; an out-of-range
		 * position is caught and yields false. Item clicks and getView both rely on it.
		 */
		public boolean isEnabled(int position) {
			try {
				CGMode cgmode = (CGMode) getItem(position);
				String file = cgmode.getItem();
				if (file != null) {
					int nMax = ((Avg) context).albumdata.getAlbumItemIndex(position);
					for (int iCount = 0; iCount < nMax; iCount++) {
						if (((Avg) context).globaldata.flags
								.getAlbumFlag(((Avg) context).albumdata.getAlbumGlobalIndex(position,
										iCount)) == true) {
							return true;
						}
					}
				}
			}
			catch (IndexOutOfBoundsException e) {
			}
			return false;
		}

		/**
		 * Reuses the recycled ImageView when one is given. Unlocked entries show their labelled
		 * thumbnail and locked ones the shared mask, while entries without a file get a fresh
		 * empty view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			CGMode cgmode = (CGMode) getItem(position);
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setPadding(8, 8, 8, 8);
			}
			else {
				imageView = (ImageView) convertView;
			}
			if (isEnabled(position)) {
				imageView.setImageBitmap(cgmode.getBitmap());
			}
			else {
				if (cgmode.getItem() != null) {
					imageView.setImageBitmap(maskBitmap);
				}
				else {
					imageView = new ImageView(context);
					imageView.setPadding(8, 8, 8, 8);
				}
			}
			return imageView;
		}

		public void addItem(String file, int id) {
			list.add(new CGMode(file, id));
		}

		/**
		 * Called when the list's close slide ends, so the thumbnails are rebuilt on the next
		 * show1.
		 */
		public void clearItem() {
			list.clear();
		}
	}
}
