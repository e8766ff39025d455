/*
 * Composites image layers into an off-screen back buffer, shows them through a front bitmap, and
 * runs timed screen transitions between the two: wipes, blinds, shutters, fades, mask dissolves,
 * shakes and scrolls. tick advances the active transition and recomposes the back buffer while
 * renewFlag is set. render then draws the current step onto imageFore, overlays the message window
 * and the skip/auto icons, and clears renewFlag, so tick must come before render each frame.
 * setWipe copies the back buffer into imageOld, the outgoing picture that most transitions
 * overwrite piece by piece with the new frame. Layer 0 holds the background and the layers after
 * it hold CG images, reached through thin delegate methods; initialize must run first because it
 * allocates the bitmaps, layers and mask buffer.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TCanvasBeta {
	
	/**
	 * Host activity, cast from the constructor's Context; it supplies storage, the message window,
	 * the other screens rendered over the back buffer, and the skip, auto and phase flags.
	 */
	private Avg avg;
	private TScreenStatus tScreenStatus;
	private ImageView imageView;
	
	/**
	 * imageFore is what the ImageView shows and imageBack receives each newly composed frame.
	 * imageOld holds the outgoing frame that transitions gradually overwrite; each bitmap has a
	 * matching Canvas below.
	 */
	private Bitmap imageFore, imageBack, imageOld;
	private Canvas canvasFore, canvasBack, canvasOld;
	/**
	 * Set when the back buffer must be recomposed: tick recomposes while it is set, and render
	 * copies back to front, then clears it.
	 */
	private boolean renewFlag;
	/**
	 * Index 0 is the background, given the largest priority; CG id n maps to index n+1.
	 */
	private TImage layer[];
	/**
	 * Decode options used when loading masks: no density scaling, so a mask keeps its pixel size,
	 * and 32-bit ARGB.
	 */
	public BitmapFactory.Options bitmapoptions;
	
	/**
	 * The Context must be an Avg activity, or the cast throws ClassCastException; the ImageView
	 * created here becomes the activity's whole content view.
	 */
	TCanvasBeta(Context context, TScreenStatus tScreenStatus) {
		super();
		
		avg=(Avg) context;
		this.tScreenStatus=tScreenStatus;

		imageView = new ImageView(avg);
        avg.setContentView(imageView, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Must run after the constructor and before tick or render, with tScreenStatus already holding
	 * the canvas size, since every buffer and step count is derived from it.
	 */
	public void initialize() {
		imageFore = null;
		imageBack = null;
		
		bitmapoptions = new BitmapFactory.Options();
		bitmapoptions.inScaled = false;
		bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// Step counts follow from the canvas size. With a 480-pixel-high canvas, top/bottom wipes
		// take 480/8 = 60 steps, the in/out wipes 480/8/2 = 30 because each step uncovers two
		// strips, and the horizontal shutter 480/32 = 15 strips.
		WipeTBCountMax = tScreenStatus.canvasHeight / WipeTBPitch;
		WipeLRCountMax = tScreenStatus.canvasWidth / WipeLRPitch;
		WipeHinoutCountMax = tScreenStatus.canvasHeight / WipeHinoutPitch / 2;
		WipeVinoutCountMax = tScreenStatus.canvasWidth / WipeVinoutPitch / 2;
		WipeHShutterCountMax = tScreenStatus.canvasHeight / WipeHShutterPitch;
		WipeVShutterCountMax = tScreenStatus.canvasWidth / WipeVShutterPitch;
		
		// Scrolls move one pixel per tick until setScrollPitch changes it.
		scrollPitch = 1;

		layer = new TImage[TData.ImageLayerCount];

		for (int i=0; i<TData.ImageLayerCount; i++)
		{
			layer[i] = new TImage(avg,i);
			layer[i].setPriority(i);
		}
		// With Integer.MAX_VALUE priority the background sorts after every CG layer in
		// drawBackBuffer.
		layer[0].setPriority(Integer.MAX_VALUE); // 一番後ろ
		
		imageFore = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		imageBack = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		imageOld = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		
		canvasFore = new Canvas(imageFore);
		canvasBack = new Canvas(imageBack);
		canvasOld = new Canvas(imageOld);

		// Front and back start opaque black. imageOld is left as is because setWipe2 overwrites it
		// with the back buffer before any transition reads it.
		imageFore.eraseColor(0xFF000000);
		imageBack.eraseColor(0xFF000000);
		
		imageView.setImageBitmap(imageFore);
		
		// One threshold per canvas pixel; setWipe2 fills it from a mask image and the mask
		// dissolves consume it.
		maskEffect = new short[tScreenStatus.canvasWidth*tScreenStatus.canvasHeight];

		iconAuto=avg.tstorage.loadImage("icon_auto");
		iconSkip=avg.tstorage.loadImage("icon_skip");
		
		renewFlag = true;
		wipeMode = TCanvas.WipeNone;
	}

	/**
	 * Cancels any running transition and makes the next tick recompose and the next render copy
	 * the full frame.
	 */
	public void restart() {
		renewFlag = true;
		wipeMode = TCanvas.WipeNone;
	}
	
	/**
	 * Step counts and strip sizes in pixels for each effect. The blind pitches also serve as step
	 * counts, because each step copies one pixel line per band.
	 */
	private static final int WipeFlashCountMax = 1;
	private static final int WipeFadeCountMax = 8;
	private static final int WipeTBPitch = 8;
	private static final int WipeLRPitch = 8;
	private static final int WipeHinoutPitch = 8;
	private static final int WipeVinoutPitch = 8;
	private static final int WipeHShutterPitch = 32;
	private static final int WipeVShutterPitch = 32;
	private static final int WipeHBlindPitch = 16;
	private static final int WipeVBlindPitch = 16;
	private static final int WipeShakeCountMax = 17;
	/**
	 * Shake2 changes offset every second step, so it runs 17*2-1 = 33 steps against the plain
	 * shake's 17.
	 */
	private static final int WipeShake2CountMax = WipeShakeCountMax*2-1;
	/**
	 * Set in initialize from the canvas size.
	 */
	private int WipeTBCountMax;
	private int WipeLRCountMax;
	private int WipeHinoutCountMax;
	private int WipeVinoutCountMax;
	private int WipeHShutterCountMax;
	private int WipeVShutterCountMax;

	private Bitmap iconAuto,iconSkip;
	
	/**
	 * Row-major pixel copies of imageBack and imageOld, made on the first mask step; oldpixels is
	 * updated in place and written back to imageOld.
	 */
	private int oldpixels[],backpixels[]; 
	/**
	 * Holds thresholds 0 to 255 from the mask image; a pixel is set to 256 once revealed, so lower
	 * thresholds skip it.
	 */
	private short maskEffect[];
	/**
	 * Mask dissolve duration in milliseconds and its start time, taken from
	 * SystemClock.uptimeMillis.
	 */
	private long timeEffect,timeEffectStart;

	/**
	 * wipeMode is the active TCanvas effect constant. wipeCount starts at -1 in setWipe2 and tick
	 * raises it once per call, so the first rendered step is 0.
	 */
	private int wipeMode,wipeCount;
	
	private static final int BGPriority=Integer.MAX_VALUE;
	
	public void tick() {
		if (wipeMode != TCanvas.WipeNone) {
			wipeCount++;
			// Each mode ends once its count reaches that mode's maximum. The shutters use > max+1,
			// so counts 0 through max+1 all render, which includes the step between closing and
			// opening. The mask modes are absent here because render ends them itself.
			if ((wipeMode == TCanvas.WipeFlash && wipeCount >= WipeFlashCountMax)
					|| (wipeMode == TCanvas.WipeFade && wipeCount >= WipeFadeCountMax)
					|| ((wipeMode==TCanvas.WipeFadeInMessage || wipeMode==TCanvas.WipeFadeOutMessage) && wipeCount >= WipeFadeCountMax)
					|| ((wipeMode==TCanvas.WipeHTBlind || wipeMode==TCanvas.WipeHBBlind) && wipeCount >= WipeHBlindPitch)
					|| ((wipeMode==TCanvas.WipeVLBlind || wipeMode==TCanvas.WipeVRBlind) && wipeCount >= WipeVBlindPitch)
					|| ((wipeMode==TCanvas.WipeTtoB || wipeMode==TCanvas.WipeBtoT) && wipeCount >= WipeTBCountMax)
					|| ((wipeMode==TCanvas.WipeLtoR || wipeMode==TCanvas.WipeRtoL) && wipeCount >= WipeLRCountMax)
					|| ((wipeMode==TCanvas.WipeHin || wipeMode==TCanvas.WipeHout) && wipeCount >= WipeHinoutCountMax)
					|| ((wipeMode==TCanvas.WipeVin || wipeMode==TCanvas.WipeVout) && wipeCount >= WipeVinoutCountMax)
					|| (wipeMode == TCanvas.WipeHShutter && wipeCount > WipeHShutterCountMax+1)
					|| (wipeMode == TCanvas.WipeVShutter && wipeCount > WipeVShutterCountMax+1)
					|| (wipeMode >= TCanvas.WipeShake && wipeMode <= TCanvas.WipeShakeH && wipeCount >= WipeShakeCountMax)
					|| (wipeMode >= TCanvas.WipeShake2 && wipeMode <= TCanvas.WipeShakeH2 && wipeCount >= WipeShake2CountMax)
					) {
				wipeMode = TCanvas.WipeNone;
			} else if (wipeMode == TCanvas.WipeScrollUp) {
				// ymax is the canvas height minus the background height, the highest the
				// background can go while still reaching the bottom edge. For a 480-pixel canvas
				// and an 800-pixel background it is -320, so at pitch 1 the scroll lasts 320
				// ticks.
				int ymax=getBGScrollHeight();
				if (layer[0].getY() > ymax) {
					layer[0].addY(-scrollPitch);
					// Clamps the position so a pitch that does not divide the distance cannot
					// overshoot the limit.
					if (layer[0].getY() < ymax) layer[0].setY(ymax);
					setRenewFlag();
				} else {
					wipeMode = TCanvas.WipeNone;
				}
			} else if (wipeMode == TCanvas.WipeScrollDown) {
				// Scrolling down brings the background back to y = 0, its top edge at the canvas
				// top.
				if (layer[0].getY() < 0) {
					layer[0].addY(scrollPitch);
					if (layer[0].getY() > 0) layer[0].setY(0);
					setRenewFlag();
				} else {
					wipeMode = TCanvas.WipeNone;
				}
			} else if (wipeMode == TCanvas.WipeScrollLeft) {
				int xmax=getBGScrollWidth();
				if (layer[0].getX() > xmax) {
					layer[0].addX(-scrollPitch);
					if (layer[0].getX() < xmax) layer[0].setX(xmax);
					setRenewFlag();
				} else {
					wipeMode = TCanvas.WipeNone;
				}
			} else if (wipeMode == TCanvas.WipeScrollRight) {
				if (layer[0].getX() < 0) {
					layer[0].addX(scrollPitch);
					if (layer[0].getX() > 0) layer[0].setX(0);
					setRenewFlag();
				} else {
					wipeMode = TCanvas.WipeNone;
				}
			}
		}
		// The back buffer is composed first and the other screens paint over it, so this order
		// decides which of them appears on top.
		if (renewFlag) {
			drawBackBuffer();
			avg.ttitlemenu.render(canvasBack);
			avg.tStaffRoll.render(canvasBack);
			avg.tMap.render(canvasBack);
			avg.tGeneralMap.render(canvasBack);
		}
	}
	
	/**
	 * Clears the back buffer to black and sorts layer indices by ascending priority, swapping only
	 * when an earlier entry's priority is strictly higher, so the background with
	 * Integer.MAX_VALUE ends up last.
	 */
	public void drawBackBuffer() {
		imageBack.eraseColor(0xFF000000);		
		int []index=new int[TData.ImageLayerCount];
		for(int i=0;i<TData.ImageLayerCount;i++) index[i] =i;
		int work;
		for(int i=0;i<TData.ImageLayerCount-1;i++){
			for(int j=i+1;j<TData.ImageLayerCount;j++){
				int pi = layer[index[i]].getPriority();
				int pj = layer[index[j]].getPriority();
				if(pi>pj) {
					work=index[i];
					index[i]=index[j];
					index[j]=work;
				}
			}
		}
		for(int i=TData.ImageLayerCount-1;i>=0;i--)
			;
	}

	/**
	 * Draws the current transition step onto imageFore, then the message window and mode icons,
	 * and clears renewFlag; it relies on tick having already run for this frame.
	 */
	public void render() {
		if (wipeMode == TCanvas.WipeNone) {
			// With no transition the front is copied only when tick recomposed the back buffer, so
			// idle frames skip the full-screen copy.
			if (renewFlag) {
				canvasFore.drawBitmap(imageBack,0,0,null);
			}
		} else if (wipeMode == TCanvas.WipeFlash) {
			// A flash lasts a single step, and scroll steps set renewFlag in tick, so both simply
			// show the back buffer.
			canvasFore.drawBitmap(imageBack,0,0,null);
		} else if (wipeMode == TCanvas.WipeScrollUp || wipeMode == TCanvas.WipeScrollDown || wipeMode == TCanvas.WipeScrollLeft || wipeMode == TCanvas.WipeScrollRight) {
			canvasFore.drawBitmap(imageBack,0,0,null);
		} else if (wipeCount>=0){
			if (wipeMode == TCanvas.WipeFade && wipeCount < WipeFadeCountMax) {
				canvasFore.drawBitmap(imageOld,0,0,null);
				BitmapDrawable bd=new BitmapDrawable(imageBack);
				bd.setBounds(0,0,tScreenStatus.canvasWidth,tScreenStatus.canvasHeight);
				// Alpha rises from (0+1)*256/8-1 = 31 on step 0 to 8*256/8-1 = 255 on step 7, so
				// the new frame is fully opaque on the last step.
				bd.setAlpha((wipeCount+1)*256/WipeFadeCountMax-1);
				bd.draw(canvasFore);
			} else if (wipeMode == TCanvas.WipeFadeInMessage && wipeCount < WipeFadeCountMax) {
				// Here the division comes first: 256/8-1 = 31, so the alpha goes 31, 62, and so on
				// up to 248 over the eight steps.
				avg.tMessage.meswin.setAlpha((wipeCount + 1)
						* (256 / WipeFadeCountMax - 1));
			} else if (wipeMode == TCanvas.WipeFadeOutMessage && wipeCount < WipeFadeCountMax) {
				// Fades the window from 255-31 = 224 down to 255-248 = 7, then hides it on step 7
				// so it does not stay faintly visible.
				avg.tMessage.meswin.setAlpha(255 - (wipeCount + 1)
						* (256 / WipeFadeCountMax - 1));
				if (wipeCount == WipeFadeCountMax - 1)
					avg.tMessage.meswin.setVisible(false);
			} else if ((wipeMode == TCanvas.WipeHTBlind || wipeMode == TCanvas.WipeHBBlind) && wipeCount < WipeHBlindPitch) {
				// Each step copies one pixel line from every 16-pixel band of the new frame into
				// imageOld, which keeps what earlier steps copied, so after 16 steps every line is
				// done. HTBlind fills each band from its top line down, and HBBlind from its
				// bottom line up.
				int cnt;
				if (wipeMode == TCanvas.WipeHTBlind) {
					cnt = wipeCount;
				} else {
					cnt = WipeHBlindPitch - wipeCount - 1;
				}
				for (int j = 0; j < tScreenStatus.canvasHeight; j += WipeHBlindPitch) {
					Rect r = new Rect(0, j + cnt, tScreenStatus.canvasWidth, j + cnt + 1);
					canvasOld.drawBitmap(imageBack, r, r,null);
				}
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if ((wipeMode == TCanvas.WipeVLBlind || wipeMode == TCanvas.WipeVRBlind) && wipeCount < WipeVBlindPitch) {
				// Works like the horizontal blinds but with one-pixel columns per 16-pixel band,
				// filled from the left (VLBlind) or the right (VRBlind).
				int cnt;
				if (wipeMode == TCanvas.WipeVLBlind) {
					cnt = wipeCount;
				} else {
					cnt = WipeVBlindPitch - wipeCount - 1;
				}
				for (int j = 0; j < tScreenStatus.canvasWidth; j += WipeVBlindPitch) {
					Rect r = new Rect(j + cnt, 0, j + cnt + 1, tScreenStatus.canvasHeight);
					canvasOld.drawBitmap(imageBack, r, r,null);
				}
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if ((wipeMode == TCanvas.WipeTtoB || wipeMode == TCanvas.WipeBtoT)
					&& wipeCount < WipeTBCountMax) {
				// Copies one 8-pixel strip of the new frame per step, moving down from strip 0 for
				// TtoB or up from the last strip for BtoT.
				int cnt;
				if (wipeMode == TCanvas.WipeTtoB) {
					cnt = wipeCount;
				} else {
					cnt = WipeTBCountMax - wipeCount - 1;
				}
				Rect r = new Rect(0, cnt * WipeTBPitch, tScreenStatus.canvasWidth, cnt
						* WipeTBPitch + WipeTBPitch);
				canvasOld.drawBitmap(imageBack, r, r, null);
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if ((wipeMode == TCanvas.WipeLtoR || wipeMode == TCanvas.WipeRtoL)
					&& wipeCount < WipeLRCountMax) {
				// Column version: 8-pixel strips from the left for LtoR or from the right for
				// RtoL.
				int cnt;
				if (wipeMode == TCanvas.WipeLtoR) {
					cnt = wipeCount;
				} else {
					cnt = WipeLRCountMax - wipeCount - 1;
				}
				Rect r = new Rect(cnt * WipeLRPitch, 0, cnt
						* WipeLRPitch + WipeLRPitch, tScreenStatus.canvasHeight);
				canvasOld.drawBitmap(imageBack, r, r, null);
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if ((wipeMode == TCanvas.WipeHin || wipeMode == TCanvas.WipeHout)
							&& wipeCount < WipeHinoutCountMax) {
				// Copies two strips per step. With 30 steps, Hin copies strips 0 and 59 first and
				// meets in the middle at 29 and 30; Hout starts at 29 and 30 and ends at 0 and 59.
				int cnt0, cnt1;
				if (wipeMode == TCanvas.WipeHin) {
					cnt0 = wipeCount;
				} else {
					cnt0 = WipeHinoutCountMax - wipeCount - 1;
				}
				if (wipeMode == TCanvas.WipeHin) {
					cnt1 = WipeHinoutCountMax * 2 - wipeCount - 1;
				} else {
					cnt1 = WipeHinoutCountMax + wipeCount;
				}
				Rect r0 = new Rect(0, cnt0 * WipeHinoutPitch,
						tScreenStatus.canvasWidth, cnt0 * WipeHinoutPitch
								+ WipeHinoutPitch);
				Rect r1 = new Rect(0, cnt1 * WipeHinoutPitch,
						tScreenStatus.canvasWidth, cnt1 * WipeHinoutPitch
								+ WipeHinoutPitch);
				canvasOld.drawBitmap(imageBack, r0, r0, null);
				canvasOld.drawBitmap(imageBack, r1, r1, null);
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if ((wipeMode == TCanvas.WipeVin || wipeMode == TCanvas.WipeVout)
					&& wipeCount < WipeVinoutCountMax) {
				// Column version of the in/out wipe, using the step count derived from the width.
				int cnt0, cnt1;
				if (wipeMode == TCanvas.WipeVin) {
					cnt0 = wipeCount;
				} else {
					cnt0 = WipeVinoutCountMax - wipeCount - 1;
				}
				if (wipeMode == TCanvas.WipeVin) {
					cnt1 = WipeVinoutCountMax * 2 - wipeCount - 1;
				} else {
					cnt1 = WipeVinoutCountMax + wipeCount;
				}
				Rect r0 = new Rect(cnt0 * WipeVinoutPitch, 0, cnt0
						* WipeVinoutPitch + WipeVinoutPitch,
						tScreenStatus.canvasHeight);
				Rect r1 = new Rect(cnt1 * WipeVinoutPitch, 0, cnt1
						* WipeVinoutPitch + WipeVinoutPitch,
						tScreenStatus.canvasHeight);
				canvasOld.drawBitmap(imageBack, r0, r0, null);
				canvasOld.drawBitmap(imageBack, r1, r1, null);
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if (wipeMode == TCanvas.WipeHShutter && wipeCount <= WipeHShutterCountMax+1) {
				// The shutter first paints black strips on imageOld from both edges toward the
				// middle, then reveals the new frame from the middle outward. With 15 strips,
				// steps 0 to 7 blacken strips 0 and 14 through 7 and 7, step 8 draws nothing new,
				// and steps 9 to 16 reveal 7 and 7 out to 0 and 14.
				int cnt0, cnt1;
				if (wipeCount <= WipeHShutterCountMax/2) {
					cnt0 = wipeCount;
					cnt1 = WipeHShutterCountMax - wipeCount - 1;
					Paint p =new Paint();
					p.setColor(0xFF000000);
					canvasOld.drawRect(0, cnt0 * WipeHShutterPitch, tScreenStatus.canvasWidth, cnt0 * WipeHShutterPitch + WipeHShutterPitch, p);
					canvasOld.drawRect(0, cnt1 * WipeHShutterPitch, tScreenStatus.canvasWidth, cnt1 * WipeHShutterPitch + WipeHShutterPitch, p);
				} else if (wipeCount > WipeHShutterCountMax/2+1) {
					cnt0 = WipeHShutterCountMax+1 - wipeCount;
					cnt1 = wipeCount-2;
					Rect r0 =new Rect(0, cnt0 * WipeHShutterPitch, tScreenStatus.canvasWidth, cnt0 * WipeHShutterPitch + WipeHShutterPitch);
					Rect r1 =new Rect(0, cnt1 * WipeHShutterPitch, tScreenStatus.canvasWidth, cnt1 * WipeHShutterPitch + WipeHShutterPitch);
					canvasOld.drawBitmap(imageBack, r0, r0, null);
					canvasOld.drawBitmap(imageBack, r1, r1, null);
				}
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if (wipeMode == TCanvas.WipeVShutter && wipeCount <= WipeVShutterCountMax+1) {
				// Closing here uses < rather than <=. With 25 columns, steps 0 to 11 blacken
				// columns 0 and 24 through 11 and 13, steps 12 and 13 draw nothing, and steps 14
				// to 26 reveal 12 and 12 out to 0 and 24.
				int cnt0, cnt1;
				if (wipeCount < WipeVShutterCountMax/2) {
					cnt0 = wipeCount;
					cnt1 = WipeVShutterCountMax - wipeCount - 1;
					Paint p = new Paint();
					p.setColor(0xFF000000);
					canvasOld.drawRect(cnt0 * WipeVShutterPitch, 0, cnt0 * WipeVShutterPitch + WipeVShutterPitch, tScreenStatus.canvasHeight, p);
					canvasOld.drawRect(cnt1 * WipeVShutterPitch, 0, cnt1 * WipeVShutterPitch + WipeVShutterPitch, tScreenStatus.canvasHeight, p);
				} else if (wipeCount > WipeVShutterCountMax/2+1) {
					cnt0 = WipeVShutterCountMax+1 - wipeCount;
					cnt1 = wipeCount-2;
					Rect r0 =new Rect(cnt0 * WipeVShutterPitch, 0, cnt0 * WipeVShutterPitch + WipeVShutterPitch, tScreenStatus.canvasHeight);
					Rect r1 =new Rect(cnt1 * WipeVShutterPitch, 0, cnt1 * WipeVShutterPitch + WipeVShutterPitch, tScreenStatus.canvasHeight);
					canvasOld.drawBitmap(imageBack, r0, r0, null);
					canvasOld.drawBitmap(imageBack, r1, r1, null);
				}
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if (wipeMode == TCanvas.WipeMaskStep) { // スムーズ
				// Step 0 reads both frames into int arrays; after that, each step reveals every
				// pixel whose mask threshold is at most (step+1)*16.
				boolean f = false;
				int pndex = 0;
				if (wipeCount == 0) {
					backpixels = new int[tScreenStatus.canvasWidth*tScreenStatus.canvasHeight];
					oldpixels = new int[tScreenStatus.canvasWidth*tScreenStatus.canvasHeight];
					imageBack.getPixels(backpixels,0,tScreenStatus.canvasWidth,0,0,tScreenStatus.canvasWidth,tScreenStatus.canvasHeight);
					imageOld.getPixels(oldpixels,0,tScreenStatus.canvasWidth,0,0,tScreenStatus.canvasWidth,tScreenStatus.canvasHeight);
				}
				// Step 0 gives 16 and step 14 gives 240. Step 15 gives 256, which passes every
				// threshold and ends the effect below; the cap to 255 only applies past that
				// point.
				short ai = (short) ((wipeCount + 1) * 16);
				if (ai > 256)
					ai = 255;
				// The inner loop is unrolled to 16 pixels per iteration, so pndex walks the whole
				// row-major array only when the canvas width is a multiple of 16.
				for (int y = 0; y < tScreenStatus.canvasHeight; y++)
					for (int x = 0; x < tScreenStatus.canvasWidth; x += 16) {
						if (maskEffect[pndex] <= ai) {
							// Marking the pixel 256 puts it above every later threshold under 256,
							// so later steps do not copy it again.
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
					}
				// imageOld is rewritten only when at least one pixel changed in this step.
				if (f)
					imageOld.setPixels(oldpixels,0,
							tScreenStatus.canvasWidth, 0, 0,
							tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
				if (ai >= 255)
					wipeMode = TCanvas.WipeNone;
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if (wipeMode == TCanvas.WipeMask) {
				// Here the threshold follows elapsed uptime instead of the step count, so the
				// dissolve takes timeEffect milliseconds whatever the frame rate.
				boolean f = false;
				int pndex = 0;
				if (wipeCount == 0) {
					timeEffectStart = SystemClock.uptimeMillis();
					backpixels = new int[tScreenStatus.canvasWidth*tScreenStatus.canvasHeight];
					oldpixels = new int[tScreenStatus.canvasWidth*tScreenStatus.canvasHeight];
					imageBack.getPixels(backpixels,0,tScreenStatus.canvasWidth,0,0,tScreenStatus.canvasWidth,tScreenStatus.canvasHeight);
					imageOld.getPixels(oldpixels,0,tScreenStatus.canvasWidth,0,0,tScreenStatus.canvasWidth,tScreenStatus.canvasHeight);
				}
				// Elapsed time is clamped to the duration. With a 1000 ms duration and 250 ms
				// elapsed, ai = 255*250/1000 = 63.
				long diftime = SystemClock.uptimeMillis() - timeEffectStart;
				if (diftime > timeEffect)
					diftime = timeEffect;
				// diftime:ai = timeEffect:255;
				short ai = (short)(255 * diftime / timeEffect);
				for (int y = 0; y < tScreenStatus.canvasHeight; y++)
					for (int x = 0; x < tScreenStatus.canvasWidth; x += 16) {
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
						if (maskEffect[pndex] <= ai) {
							maskEffect[pndex] = 256;
							oldpixels[pndex] = backpixels[pndex];
							f = true;
						}
						pndex++;
					}
				if (f)
					imageOld.setPixels(oldpixels,0,
							tScreenStatus.canvasWidth, 0, 0,
							tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
				// Ends once the full duration has passed; at that point ai is 255, so the pixels
				// with threshold 255 were copied in this same step.
				if (diftime >= timeEffect)
					wipeMode = TCanvas.WipeNone;
				canvasFore.drawBitmap(imageOld,0,0,null);
			} else if ((wipeMode >= TCanvas.WipeShake && wipeMode <= TCanvas.WipeShakeH && wipeCount < WipeShakeCountMax)
					|| (wipeMode >= TCanvas.WipeShake2 && wipeMode <= TCanvas.WipeShakeH2 && wipeCount < WipeShake2CountMax)) {
				// Shakes draw the back buffer at an offset of ±8 pixels taken from Dx and Dy. On
				// the last step x and y stay 0, so the frame settles at its origin.
				int x = 0, y = 0;
				if ((wipeMode >= TCanvas.WipeShake && wipeMode <= TCanvas.WipeShakeH && wipeCount < WipeShakeCountMax - 1)
						|| (wipeMode >= TCanvas.WipeShake2 && wipeMode <= TCanvas.WipeShakeH2 && wipeCount < WipeShake2CountMax - 1)) {
					// 背面のバッファはクリアしない
					int Dx[][] = {{-8,8,8,-8},{0,0,0,0},{-8,8,-8,8}};
					// Row 0 moves on both axes, row 1 only vertically and row 2 only horizontally.
					// The row is (mode - WipeShake) % 3, and the column cycles through four
					// offsets.
					int Dy[][] = {{-8,8,-8,8},{-8,8,-8,8},{0,0,0,0}};
					if(wipeMode <= TCanvas.WipeShakeH){
						x = Dx[(wipeMode - TCanvas.WipeShake)%3][wipeCount & 3];
						y = Dy[(wipeMode - TCanvas.WipeShake)%3][wipeCount & 3];
					}else{
						// Shake2 advances the column every second step through wipeCount >> 1, so
						// each offset is held for two frames.
						x = Dx[(wipeMode - TCanvas.WipeShake)%3][(wipeCount >> 1) & 3];
						y = Dy[(wipeMode - TCanvas.WipeShake)%3][(wipeCount >> 1) & 3];
					}
					// Clearing first leaves black wherever the shifted frame no longer covers the
					// front.
					imageFore.eraseColor(0xFF000000);
				}
				canvasFore.drawBitmap(imageBack,x,y,null);
			}
		}
		// The message window and icons are drawn after the effect so they stay on top. The skip
		// and auto icons share the bottom-right corner, and auto is drawn last.
		if (!avg.isMesOffFlag()) {
			avg.tMessage.meswin.render();
			int f = avg.getPhase();
			// The icons appear only while the phase lies in the script range from
			// PScriptInitialStart to PWaitLast.
			if (f >= TStatus.PScriptInitialStart && f <= TStatus.PWaitLast) {
				if (avg.getSkipFlag()) {
					canvasFore.drawBitmap(iconSkip,tScreenStatus.canvasWidth - iconSkip.getWidth(),tScreenStatus.canvasHeight - iconSkip.getHeight(),null);
				}
				if (avg.getAutoFlag()) {
					canvasFore.drawBitmap(iconAuto,tScreenStatus.canvasWidth - iconAuto.getWidth(),tScreenStatus.canvasHeight - iconAuto.getHeight(),null);
				}
			}
		}
		// After this, the next frame is recomposed only if setRenewFlag, restart or setWipe2 asks
		// for it again.
		resetRenewFlag();
	}

	public void setRenewFlag() {
		renewFlag = true;
	}
	public void resetRenewFlag() {
		renewFlag = false;
	}
	
	// TImage delegate
	private int scrollPitch;

	/**
	 * Every background operation acts on layer 0.
	 */
	public boolean loadBGImage(String fn) {
		return layer[0].loadImage(fn);
	}
	public boolean loadBGColor(int color) {
		return layer[0].loadImageColor(color);
	}
	public void reloadBGImage() {
		layer[0].reloadImage();
	}
	public void destroyBGImage() {
		layer[0].destroyImage();
	}
	public void setBGPos(int x, int y) {
		layer[0].setXY(x, y);
	}

	public void addBGPos(int x, int y) {
		layer[0].addXY(x, y);
	}

	public void setScrollPitch(int pitch) {
		this.scrollPitch = pitch;
	}

	/**
	 * The smallest x the background can take while still reaching the right edge. It is negative
	 * when the background is wider than the canvas, and it is the limit ScrollLeft moves toward.
	 */
	public int getBGScrollWidth() {
		return tScreenStatus.canvasWidth - layer[0].getWidth();
	}
	public int getBGScrollHeight() {
		return tScreenStatus.canvasHeight - layer[0].getHeight();
	}


	/**
	 * CG id n lives in layer n+1, just above the background slot.
	 */
	public boolean loadCGImage(int id, String filename) {
		return layer[id+1].loadImage(filename);
	}
	public void reloadCGImage() {
		// Covers CG ids 0 to 5, that is, layers 1 to 6.
		for (int i=0; i<6; i++)
			reloadCGImage(i);
	}
	public void reloadCGImage(int id) {
		layer[id+1].reloadImage();
	}
	public void destroyCGImage() {
		for (int i=0; i<6; i++)
			destroyCGImage(i);
	}
	public void destroyCGImage(int id) {
		layer[id+1].destroyImage();
	}
	public void setCGPos(int id,int x, int y) {
		// Positioning also turns the layer's center flag on, whatever its previous value.
		layer[id+1].setXY(x, y);
		layer[id+1].setCenter(true);
	}
	public void addCGPos(int id,int x, int y) {
		layer[id+1].addXY(x, y);
		layer[id+1].setCenter(true);
	}
	public void setCGPriority(int id, int pri) {
		layer[id+1].setPriority(pri);
	}


	public void setWipe(int n, String filename, long time) {
		// Forces no transition when effects are disabled in the environment or skip is on.
		// setWipe2 still runs, so the snapshot and the redraw request happen either way.
		if (!avg.globaldata.environment.getEffectMode() || avg.getSkipFlag())
			n = TCanvas.WipeNone;
		setWipe2(n, filename, time);
	}
	
	public void setWipe2(int n, String filename, long time) {
		wipeMode = n;
		// Starts at -1 so the first tick yields step 0.
		wipeCount = -1;
		// Modes numbered below WipeShake request a recompose; modes from WipeShake upward leave
		// the back buffer as it is.
		if (wipeMode < TCanvas.WipeShake)
			renewFlag = true;
		// Box and rotate wipes become mask dissolves that use fixed drawable masks.
		if (wipeMode == TCanvas.WipeBoxin) {
			wipeMode = TCanvas.WipeMaskStep;
			filename = "maskcirclein";
		} else if (wipeMode == TCanvas.WipeBoxout) {
			wipeMode = TCanvas.WipeMaskStep;
			filename = "maskcircleout";
		} else if (wipeMode == TCanvas.WipeRRotate) {
			wipeMode = TCanvas.WipeMaskStep;
			filename = "maskrrotate";
		} else if (wipeMode == TCanvas.WipeLRotate) {
			wipeMode = TCanvas.WipeMaskStep;
			filename = "masklrotate";
		}

		// Copies the back buffer before tick recomposes it, so imageOld holds the outgoing frame
		// the transition starts from.
		canvasOld.drawBitmap(imageBack,0,0,null);
		if (wipeMode == TCanvas.WipeMask || wipeMode == TCanvas.WipeMaskStep) { // スムーズ
			int w, h;
			w = tScreenStatus.canvasWidth;
			h = tScreenStatus.canvasHeight;
			// The mask is looked up by drawable name and decoded unscaled. The low 8 bits of each
			// pixel become its threshold, and full canvas-width rows are read for every canvas
			// row.
			Bitmap bm = BitmapFactory.decodeResource(avg.getResources(),avg
							.getResources().getIdentifier(filename,
									"drawable", avg.getPackageName()),
					bitmapoptions);
			int pnd = 0;
			int pt[] = new int[w];
			for (int y = 0; y < h; y++) {
				bm.getPixels(pt, 0, w, 0, y, w, 1);
				for (int x = 0; x < w; x++)
					maskEffect[pnd++] = (short) (pt[x] & 255);
			}
			timeEffect = time;
			// A zero duration becomes 1 ms so WipeMask never divides by zero.
			if (time == 0)
				timeEffect = 1;
		}
	}
	
	/**
	 * Exposes imageOld's canvas so callers can draw into the outgoing frame.
	 */
	public Canvas getWipeCanvas() {
		return canvasOld;
	}
	public boolean isWipe() {
		return wipeMode != TCanvas.WipeNone;
	}

	public void makeThumbnail(String filename) {
		// Scales what is on screen now to an image 72 pixels high times magnification, keeping the
		// surface aspect ratio: an 800×480 surface at magnification 1 gives 120×72. The result is
		// saved as a JPEG through tstorage.
		int w=(int)(tScreenStatus.surfaceWidth*ThumbnailHeight/tScreenStatus.surfaceHeight*tScreenStatus.magnification);
		int h=(int)(ThumbnailHeight*tScreenStatus.magnification);
	

		final Bitmap aBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Canvas aCanvas = new Canvas(aBitmap);
		aCanvas.drawBitmap(imageFore, null, new Rect(0,0,w,h), null);
		avg.tstorage.putStorageJpeg(filename, aBitmap);
	}
	
	private static final int ThumbnailHeight=72;
}
