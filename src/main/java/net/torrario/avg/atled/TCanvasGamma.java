/*
 * Composes a layered game screen into an offscreen back bitmap, copies it to a front bitmap that
 * this view scales onto the display, and runs screen transitions one step per tick. tick advances
 * background scrolls and rebuilds the back buffer when renewFlag is set or a layer animates. It
 * then advances the active wipe, mostly by copying parts of the back bitmap onto the front one.
 * setWipe and setWipe2 prepare the wipe state that tick consumes, and initialize must run before
 * tick because it creates the layers, bitmaps and WipeView. Background calls address layer 0 and
 * CG calls shift their layer number up by one.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TCanvasGamma extends View {
    /**
     * Overlay holding a copy of the old frame for fade and mask wipes; it is created in initialize
     * because its constructor reads tss.
     */
    private WipeView wipeView;

    /**
     * Thumbnail height in canvas pixels before magnification is applied in makeThumbnail.
     */
    private static final int ThumbnailHeight = 72; // 72dot
    /**
     * Decode options shared with WipeView.setMask: inScaled false keeps mask bitmaps at their
     * stored pixel size regardless of screen density.
     */
    public BitmapFactory.Options bitmapoptions;
    private TScreenStatus tss;
  private static final int WipeHShutterPitch = 32;
  private static final int WipeVShutterPitch = 32;
  /**
   * Frame count for the second shake family, whose offset pattern advances only every second
   * frame.
   */
  private static final int WipeShake2CountMax = 33;

  private static final int WipeFadeCountMax = 8;

  /**
   * Layer 0 gets the largest priority so the ascending sort in drawBackBuffer places it last in
   * the index list, where the CG loop skips it.
   */
  private final static int BGPriority = Integer.MAX_VALUE;
  private TImage[] layer;
  private boolean animeWaitFlag;

  private static final int WipeFlashCountMax = 1;
  private static final int WipeTBPitch = 8;
  /**
   * The CountMax values below are strip counts filled in by initialize, for example a
   * 480-pixel-high canvas gives 480 / 8 = 60 top-to-bottom strips.
   */
  private int WipeTBCountMax; // = canvasHeight / WipeTBPitch;

  private static final int WipeLRPitch = 8;
  private int WipeLRCountMax; // = canvasWidth / WipeLRPitch;
  private static final int WipeHinoutPitch = 8;
  private int WipeHinoutCountMax; // = canvasHeight / WipeHinoutPitch / 2;
  private static final int WipeVinoutPitch = 8;
  private int WipeVinoutCountMax; // = canvasWidth / WipeVinoutPitch / 2;
  private static final int WipeVBlindPitch = 16;
  private static final int WipeHBlindPitch = 16;
  /**
   * Overwritten by setWipeShake; the count includes the final frame that redraws with no offset.
   */
  private int WipeShakeCountMax = 17;
  private int shakeAmount = 0;
  private int WipeHShutterCountMax;
  private int WipeVShutterCountMax;

  /**
   * Per-wipe state: mode selects the branch in tick, counter is set to -1 by setWipe2 and
   * incremented at the top of tick so the first effect frame sees 0, time is a duration in
   * milliseconds, and timerStart is the uptime when a timed mask wipe began.
   */
  private class WipeStatus {
    int[] oldpixels;
    int[] backpixels;
    int mode;
    int counter;
    long timerStart;
    long time;
  }
  private WipeStatus wipe = new WipeStatus();
  /**
   * When true, the next tick rebuilds canvasBack from the layers and overlays, then clears it.
   */
  private boolean renewFlag;
  /**
   * Decorated text items drawn at their own positions; stringarraymes holds at most six message
   * lines drawn at a fixed position.
   */
  private List<StringArray> stringarray;
  private List<String> stringarraymes;
  /**
   * One decorated text item: text size in pixels, baseline position and ARGB color.
   */
  private class StringArray {
      String string;
      int size;
      int x;
      int y;
      int color;
      StringArray(String str,int s, int x,int y, int col) {
          string = str;
          size=s;
          this.x=x;
          this.y=y;
          this.color=col;
      }
  }
  /**
   * imageFore is what onDraw shows; imageBack is rebuilt by drawBackBuffer; wipes move imageBack
   * into imageFore piece by piece.
   */
  private Bitmap imageFore;
  private Bitmap imageBack;
  private Canvas canvasFore;
  private Canvas canvasBack;
  /**
   * Pixels the background moves per tick during scroll wipes, set by setScrollPitch.
   */
  private int scrollPitch;

  private Avg avg;

  private IconView iconView;

  /**
   * The context must be an Avg, otherwise the cast throws ClassCastException. This view becomes
   * the activity content, and the overlays added later with addContentView stack above it.
   */
  public TCanvasGamma(Context context) {
    super(context);
    avg = (Avg)context;
    avg.setContentView(this, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT));
    stringarray = new ArrayList<StringArray>();
    stringarraymes = new ArrayList<String>();
  }

  public void initialize(TScreenStatus tss) {
      this.tss = tss;
      imageFore = null;
      imageBack = null;

      bitmapoptions = new BitmapFactory.Options();
      bitmapoptions.inScaled = false;
      bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

      // Strip counts follow the canvas size, for example a 640x480 canvas gives TB 60, LR 80,
      // Hinout 30, Vinout 40, HShutter 15 and VShutter 20.
      WipeTBCountMax = (tss.canvasHeight / WipeTBPitch);
      WipeLRCountMax = (tss.canvasWidth / WipeLRPitch);
      WipeHinoutCountMax = (tss.canvasHeight / WipeHinoutPitch / 2);
      WipeVinoutCountMax = (tss.canvasWidth / WipeVinoutPitch / 2);
      WipeHShutterCountMax = (tss.canvasHeight / WipeHShutterPitch);
      WipeVShutterCountMax = (tss.canvasWidth / WipeVShutterPitch);


      scrollPitch = 1;

      // Each layer's initial priority equals its index, which sets the default stacking order of
      // the CG layers.
      layer = new TImage[TData.ImageLayerCount]; // 背景含めて
      for (int i = 0; i < TData.ImageLayerCount; i++) {
      layer[i] = new TImage(avg, i);
      layer[i].setPriority(i);
      }
      layer[0].setPriority(BGPriority); // 背景は最優先とする
      imageFore = Bitmap.createBitmap(tss.canvasWidth, tss.canvasHeight,
              Bitmap.Config.ARGB_8888);
      imageBack = Bitmap.createBitmap(tss.canvasWidth, tss.canvasHeight,
              Bitmap.Config.ARGB_8888);
      // Drawing on canvasFore and canvasBack writes straight into imageFore and imageBack.
      canvasFore = new Canvas(imageFore);
      canvasBack = new Canvas(imageBack);
      imageFore.eraseColor(Color.BLACK);
      imageBack.eraseColor(Color.BLACK);
      // WipeView
      wipeView = new WipeView(avg);
      // 初期化されたか
      renewFlag = true;
      wipe.mode = TCanvas.WipeNone;
  }

  public void initializeIconView() {
      iconView = new IconView(avg);
  }

  /**
   * Forces a full rebuild on the next tick and drops any wipe in progress without hiding WipeView.
   */
  public void restart(){
      // 状態をもとに戻す
      renewFlag = true;
      wipe.mode = TCanvas.WipeNone;
  }

  @Override
  protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (tss != null) {
          BitmapDrawable bitmapDrawable = new BitmapDrawable(imageFore);
          bitmapDrawable.setAntiAlias(true);
          bitmapDrawable.setBounds(tss.left,tss.top,tss.left+tss.surfaceWidth,tss.top+tss.surfaceHeight);
          bitmapDrawable.draw(canvas);
      }
  }

  /**
   * One animation step: scroll, optional rebuild, front copy, wipe step, then the message window.
   * Wipe branches mostly write imageFore and call invalidate, so their results appear on the next
   * onDraw.
   */
  public void tick() {
      boolean flagInvalidate = false;
        // WIPE処理
      if (wipe.mode != TCanvas.WipeNone){
          // The increment comes first, so a wipe started with counter -1 sees 0 on its first tick.
          wipe.counter++;
          if (wipe.mode == TCanvas.WipeScrollUp) {
              // The limit is canvas height minus image height, so it is negative for a taller
              // image. For example, with an image 600 high on a 480 canvas the limit is -120: with
              // pitch 7, Y goes from -119 to -126 and is clamped back to -120, and the next tick
              // ends the scroll.
              int max = getBGScrollHeight();
              if (layer[0].getY() > max) {
                  layer[0].addY(-scrollPitch);
                  if (layer[0].getY() < max) layer[0].setY(max);
                  setRenewFlag();
                  flagInvalidate = true;
              } else wipe.mode = TCanvas.WipeNone;
          } else if (wipe.mode == TCanvas.WipeScrollDown) {
              // Moves Y up toward 0 and clamps it there; unlike the other three scrolls,
              // flagInvalidate is also set on the tick that ends the scroll.
              if (layer[0].getY() < 0) {
                  layer[0].addY(scrollPitch);
                  if (layer[0].getY() > 0) layer[0].setY(0);
                  setRenewFlag();
              } else wipe.mode = TCanvas.WipeNone;
              flagInvalidate = true;
          } else if (wipe.mode == TCanvas.WipeScrollLeft) {
              int max = getBGScrollWidth();
              if (layer[0].getX() > max) {
                  layer[0].addX(-scrollPitch);
                  if (layer[0].getX() < max) layer[0].setX(max);
                  setRenewFlag();
                  flagInvalidate = true;
              } else wipe.mode = TCanvas.WipeNone;
          } else if (wipe.mode == TCanvas.WipeScrollRight) {
              if (layer[0].getX() < 0) {
                  layer[0].addX(scrollPitch);
                  if (layer[0].getX() > 0) layer[0].setX(0);
                  setRenewFlag();
                  flagInvalidate = true;
              } else wipe.mode = TCanvas.WipeNone;
          }
      }
     // TImageによる処理
    // renewFlagは次の再描画

      boolean animeFlag = false;
      // animeFlag becomes true if any layer is animating. When skipping, every animating layer is
      // stopped and the scan continues; otherwise the scan stops at the first animating layer.
      for (int i = 0; i < TData.ImageLayerCount; i++) {
      if (layer[i].isAnime()) {
          animeFlag = true;
          if (avg.isSkip()) {
              layer[i].stopAnime();
          } else break;
      }
      }
      // After animationWait, animation alone triggers no rebuild or copy until animationstart
      // clears the flag.
      if (animeWaitFlag) {
          animeFlag = false;
      }

    // The overlays are rendered into canvasBack after the layers, in this fixed order. Only the
    // staff roll's return value can force the copy to the front bitmap.
    if(renewFlag||animeFlag){
        drawBackBuffer();
        avg.ttitlemenu.render(canvasBack);
        flagInvalidate |= avg.tStaffRoll.render(canvasBack);
        avg.tMap.render(canvasBack);
        avg.tGeneralMap.render(canvasBack);

        // キャラクタ画像の描画は次回
        resetRenewFlag();
    }
    // 描画
    if(flagInvalidate||animeFlag) {
        // A rebuild alone does not reach this copy. After setWipe2 requests a rebuild, imageFore
        // keeps the old frame and the wipe branches below reveal imageBack gradually.
        canvasFore.drawBitmap(imageBack,0, 0,null);
        invalidate();
    }

    // WIPE処理
    int hpixels = 0;
    int vpixels = 0;
    if(wipe.mode != TCanvas.WipeNone){
        // Flash copies the whole new frame at once and ends on the same tick.
        if (wipe.mode == TCanvas.WipeFlash){ // ニュートラル
        canvasFore.drawBitmap(imageBack,0, 0,null);
        invalidate();
        wipe.mode = TCanvas.WipeNone;
        }else if(wipe.mode == TCanvas.WipeFade){ // フェード
            // A time of 0 defaults to 800 ms, giving count 8. The overlay alpha then steps 255,
            // 224, 193 and so on down to 38 in steps of 255/8 = 31, and at counter 8 the overlay
            // is hidden. A time below 100 gives count 0, which hides the overlay on the first
            // tick.
            if(wipe.time == 0) wipe.time = 800;
            int count = (int) (wipe.time / 100);
            if(wipe.counter < count){
                // On the first frame the new image goes into imageFore underneath the still fully
                // opaque overlay, so fading the overlay reveals it.
                if(wipe.counter == 0){
                    canvasFore.drawBitmap(imageBack,0, 0,null);
                    invalidate();
                }
                wipeView.setAlpha(255-wipe.counter*(255/count));
                wipeView.invalidate();
            }else {
                wipeView.setVisibility(View.INVISIBLE);
                wipe.mode = TCanvas.WipeNone;
            }
        }else if(wipe.mode == TCanvas.WipeFadeInMessage){ // メッセージフェードイン
            if(wipe.counter < WipeFadeCountMax ){
                // Counter 0 to 7 gives alpha 31, 62, up to 248; at counter 8 the fade ends at that
                // last value.
                avg.tMessage.meswin.setAlpha(31*(wipe.counter+1));
            }else{
                wipe.mode = TCanvas.WipeNone;
            }
        }else if(wipe.mode == TCanvas.WipeFadeOutMessage){ // メッセージフェードアウト
            if(wipe.counter < WipeFadeCountMax ){
                // Alpha steps 224 down to 7 over counter 0 to 7, and the window is hidden once
                // counter reaches 8.
                avg.tMessage.meswin.setAlpha(255 - 31*(wipe.counter+1));
            }else{
                avg.tMessage.meswin.setVisible(false);
                wipe.mode = TCanvas.WipeNone;
            }
        }else if((wipe.mode >= TCanvas.WipeShake && wipe.mode <= TCanvas.WipeShakeH || wipe.mode >= TCanvas.WipeShake2 && wipe.mode <= TCanvas.WipeShakeH2)){

            // 画面振動
            if((wipe.mode==TCanvas.WipeShake||wipe.mode==TCanvas.WipeShakeV||wipe.mode==TCanvas.WipeShakeH)&&(wipe.counter < WipeShakeCountMax - 1)
                    ||(wipe.mode==TCanvas.WipeShake2||wipe.mode==TCanvas.WipeShakeV2||wipe.mode==TCanvas.WipeShakeH2)&&(wipe.counter < WipeShake2CountMax - 1)){
                // Row (mode - WipeShake) % 3 picks the pattern: row 0 moves both axes, row 1 only
                // vertically and row 2 only horizontally. For example, with shakeAmount 4 row 0
                // cycles through (-4,-4), (4,4), (4,-4) and (-4,4).
                int[][] shakeX = {{-shakeAmount, shakeAmount, shakeAmount, -shakeAmount},{0,0,0,0},
                        {-shakeAmount,shakeAmount, -shakeAmount,shakeAmount}};
                int[][] shakeY = {{-shakeAmount, shakeAmount, -shakeAmount, shakeAmount},
                        {-shakeAmount, shakeAmount, -shakeAmount, shakeAmount}, {0,0,0,0}};
                // The first family takes a new column every frame (counter & 3); the second family
                // repeats each column for two frames ((counter >> 1) & 3).
                hpixels = shakeX[(wipe.mode - TCanvas.WipeShake) % 3][(wipe.mode >= TCanvas.WipeShake && wipe.mode <= TCanvas.WipeShakeH)
                        ? (wipe.counter & 3) : (wipe.counter >> 1)&3];
                vpixels = shakeY[(wipe.mode - TCanvas.WipeShake) % 3][(wipe.mode >= TCanvas.WipeShake && wipe.mode <= TCanvas.WipeShakeH)
                        ? (wipe.counter & 3) : (wipe.counter >> 1)&3];
                // Blackening first keeps the edges uncovered by the shifted copy from showing
                // stale pixels.
                imageFore.eraseColor(Color.BLACK);
            }else{
                // On the ending frame the offsets stay 0, so the copy below puts the screen back
                // in place.
                wipe.mode = TCanvas.WipeNone;
            }
            canvasFore.drawBitmap(imageBack,hpixels, vpixels,null);
            invalidate();

        }else if(wipe.mode == TCanvas.WipeHTBlind || wipe.mode == TCanvas.WipeHBBlind){ // VBlind
            // There are 16 frames because the band pitch is 16: each frame copies one pixel row
            // inside every 16-row band. The top-first mode copies rows from offset 0 up to 15, and
            // the other mode copies from 15 down to 0.
            if(wipe.counter < 16){
                int cntVBlind;
                if (wipe.mode == TCanvas.WipeHTBlind) { // In
                    cntVBlind = wipe.counter;
                }else {
                    cntVBlind = 16 - wipe.counter - 1;
                }
                for(int y = 0;y < tss.canvasHeight;y+=WipeVBlindPitch){
                    Rect rc = new Rect(0,y + cntVBlind,tss.canvasWidth,y + cntVBlind + 1);
                    canvasFore.drawBitmap(imageBack,rc,rc,null);
                }
                invalidate();
            }else{
                wipe.mode = TCanvas.WipeNone;
            }
        }else if(wipe.mode == TCanvas.WipeVLBlind || wipe.mode == TCanvas.WipeVRBlind){ // HBlind
            // The same 16-frame scheme as the row blinds, but copying one pixel column inside
            // every 16-column band.
            if(wipe.counter < 16){
                int cntHBlind;
                if (wipe.mode == TCanvas.WipeVLBlind) { // In
                    cntHBlind = wipe.counter;
                }else {
                    cntHBlind = 16 - wipe.counter - 1;
                }
                for(int x = 0;x < tss.canvasWidth;x+=WipeHBlindPitch){
                    Rect rc = new Rect(x + cntHBlind,0,x + cntHBlind + 1,tss.canvasHeight);
                    canvasFore.drawBitmap(imageBack,rc,rc,null);
                }
                invalidate();
            }else{
                wipe.mode = TCanvas.WipeNone;
            }
        }else if(wipe.mode == TCanvas.WipeTtoB || wipe.mode == TCanvas.WipeBtoT){ // TBSlit
            // Copies one 8-row strip per frame. For example, with 60 strips TtoB copies strip 0
            // first, while BtoT starts at strip 59 and ends at strip 0.
            if(wipe.counter < WipeTBCountMax ){
                int cnt;
                if (wipe.mode == TCanvas.WipeTtoB) { // In
                    cnt = wipe.counter;
                }else {
                    cnt = WipeTBCountMax - wipe.counter - 1;
                }
                Rect rc = new Rect(0,cnt * WipeTBPitch,tss.canvasWidth,cnt * WipeTBPitch + WipeTBPitch);
                canvasFore.drawBitmap(imageBack,rc,rc,null);
                invalidate();
            }else{
                wipe.mode = TCanvas.WipeNone;
            }
        }else if(wipe.mode == TCanvas.WipeLtoR || wipe.mode == TCanvas.WipeRtoL){ // LRSlit
            if(wipe.counter < WipeLRCountMax ){
                int cnt;
                if (wipe.mode == TCanvas.WipeLtoR) { // In
                    cnt = wipe.counter;
                }else {
                    cnt = WipeLRCountMax - wipe.counter - 1;
                }
                Rect rc = new Rect(cnt * WipeLRPitch,0,cnt * WipeLRPitch + WipeLRPitch,tss.canvasHeight);
                canvasFore.drawBitmap(imageBack,rc,rc,null);
                invalidate();
            }else{
                wipe.mode = TCanvas.WipeNone;
            }
        }else if(wipe.mode == TCanvas.WipeHin || wipe.mode == TCanvas.WipeHout){ // Hinout
            // Copies two strips per frame, one in each half. Hin starts at strips 0 and 2*max-1
            // and moves toward the centre, while Hout starts at max-1 and max and moves outward;
            // with max 30, Hout's first frame copies strips 29 and 30.
            if(wipe.counter < WipeHinoutCountMax ){
                int cnt0;
                if (wipe.mode == TCanvas.WipeHin) { // In
                    cnt0 = wipe.counter;
                }else {
                    cnt0 = WipeHinoutCountMax - wipe.counter - 1;
                }
                int cnt1;
                if (wipe.mode == TCanvas.WipeHin) { // In
                    cnt1 = WipeHinoutCountMax * 2 - wipe.counter - 1;
                }else {
                    cnt1 = WipeHinoutCountMax + wipe.counter;
                }
                Rect rc0 = new Rect(0,cnt0 * WipeHinoutPitch,tss.canvasWidth,cnt0 * WipeHinoutPitch + WipeHinoutPitch);
                Rect rc1 = new Rect(0,cnt1 * WipeHinoutPitch,tss.canvasWidth,cnt1 * WipeHinoutPitch + WipeHinoutPitch);
                canvasFore.drawBitmap(imageBack,rc0,rc0,null);
                canvasFore.drawBitmap(imageBack,rc1,rc1,null);
                invalidate();
            }else{
                wipe.mode = TCanvas.WipeNone;
            }
        }else if(wipe.mode == TCanvas.WipeVin || wipe.mode == TCanvas.WipeVout){ // Vinout
            // The vertical counterpart of Hinout: the column strips meet at or leave from the
            // horizontal centre.
            if(wipe.counter < WipeVinoutCountMax ){
                int cnt0;
                if (wipe.mode == TCanvas.WipeVin) { // In
                    cnt0 = wipe.counter;
                }else {
                    cnt0 = WipeVinoutCountMax - wipe.counter - 1;
                }
                int cnt1;
                if (wipe.mode == TCanvas.WipeVin) { // In
                    cnt1 = WipeVinoutCountMax * 2 - wipe.counter - 1;
                }else {
                    cnt1 = WipeVinoutCountMax + wipe.counter;
                }
                Rect rc0 = new Rect(cnt0 * WipeVinoutPitch,0,cnt0 * WipeVinoutPitch + WipeVinoutPitch,tss.canvasHeight);
                Rect rc1 = new Rect(cnt1 * WipeVinoutPitch,0,cnt1 * WipeVinoutPitch + WipeVinoutPitch,tss.canvasHeight);
                canvasFore.drawBitmap(imageBack,rc0,rc0,null);
                canvasFore.drawBitmap(imageBack,rc1,rc1,null);
                invalidate();
            }else{
                wipe.mode = TCanvas.WipeNone;
            }
        }else if(wipe.mode == TCanvas.WipeHShutter){ // Hshutter
            // The first phase paints black bars from both edges toward the middle; with max 15,
            // counter 0 to 7 paints bars (0,14) through (7,7).
            if(wipe.counter <= WipeHShutterCountMax / 2 ){
                int cnt0 = wipe.counter;
                int cnt1 = WipeHShutterCountMax - wipe.counter - 1;
                Paint p = new Paint();
                p.setColor(Color.BLACK);
                canvasFore.drawRect(0, cnt0 * WipeHShutterPitch, tss.canvasWidth, cnt0 * WipeHShutterPitch + WipeHShutterPitch, p);
                canvasFore.drawRect(0, cnt1 * WipeHShutterPitch, tss.canvasWidth, cnt1 * WipeHShutterPitch + WipeHShutterPitch, p);
                invalidate();
            }else{
                // Counter 8 is a pause frame. From counter 9 to 16 the image reappears from the
                // middle outward, with bands (7,7) up to (0,14) computed as max-counter+1 and
                // counter-2, and counter 17 ends the wipe.
                if(wipe.counter <= WipeHShutterCountMax + 1 ) {
                    if (wipe.counter > WipeHShutterCountMax / 2 + 1) {
                        int cnt0 = WipeHShutterCountMax - wipe.counter + 1;
                        int cnt1 = wipe.counter - 2;
                        Rect rc0 = new Rect(0,cnt0 * WipeHShutterPitch,tss.canvasWidth,cnt0 * WipeHShutterPitch + WipeHShutterPitch);
                        Rect rc1 = new Rect(0,cnt1 * WipeHShutterPitch,tss.canvasWidth,cnt1 * WipeHShutterPitch + WipeHShutterPitch);
                        canvasFore.drawBitmap(imageBack,rc0,rc0,null);
                        canvasFore.drawBitmap(imageBack,rc1,rc1,null);
                        invalidate();
                    }
                }else{
                    wipe.mode = TCanvas.WipeNone;
                }
            }

        } else if(wipe.mode == TCanvas.WipeVShutter){ // Vshutter
            // This closing phase stops before max/2. For example, with max 20 counter 0 to 9
            // paints bars (0,19) through (9,10), counters 10 and 11 pause, counters 12 to 21
            // reopen bands (9,10) through (0,19), and counter 22 ends the wipe.
            if(wipe.counter < WipeVShutterCountMax / 2 ){
                int cnt0 = wipe.counter;
                int cnt1 = WipeVShutterCountMax - wipe.counter - 1;
                Paint p = new Paint();
                p.setColor(Color.BLACK);
                canvasFore.drawRect(cnt0 * WipeVShutterPitch, 0, cnt0 * WipeVShutterPitch + WipeVShutterPitch, tss.canvasHeight, p);
                canvasFore.drawRect(cnt1 * WipeVShutterPitch, 0, cnt1 * WipeVShutterPitch + WipeVShutterPitch, tss.canvasHeight, p);
                invalidate();
            }else{
                if(wipe.counter <= WipeVShutterCountMax + 1 ) {
                    if (wipe.counter > WipeVShutterCountMax / 2 + 1) {
                        int cnt0 = WipeVShutterCountMax - wipe.counter + 1;
                        int cnt1 = wipe.counter - 2;
                        Rect rc0 = new Rect(cnt0 * WipeVShutterPitch,0,cnt0 * WipeVShutterPitch + WipeVShutterPitch,tss.canvasHeight);
                        Rect rc1 = new Rect(cnt1 * WipeVShutterPitch,0,cnt1 * WipeVShutterPitch + WipeVShutterPitch,tss.canvasHeight);
                        canvasFore.drawBitmap(imageBack,rc0,rc0,null);
                        canvasFore.drawBitmap(imageBack,rc1,rc1,null);
                        invalidate();
                    }
                }else{
                    wipe.mode = TCanvas.WipeNone;
                }
            }

        }else if(wipe.mode == TCanvas.WipeMaskStep){ // マスクワイプ
            // On the first frame the new image goes under the overlay, which holds the old frame.
            if(wipe.counter == 0){
                canvasFore.drawBitmap(imageBack,0, 0,null);
                invalidate();
            }
            // The threshold rises by 8 per frame, 8, 16 up to 160, so the wipe lasts 20 ticks.
            // Mask values only reach 127 and a cell finishes 16 units past its value, so every
            // cell is cleared by 160.
            int count = (wipe.counter+1) * 8;
            wipeView.renderMask(count);
            wipeView.invalidate();
            if(count >= 160){
                wipe.mode = TCanvas.WipeNone;
                wipeView.setVisibility(View.INVISIBLE);
                wipeView.clearPixels();
                wipeView.clearMask();
            }
        }else if(wipe.mode == TCanvas.WipeMask){ // マスクワイプ(sync)
            if(wipe.counter == 0){
                // Setting counter to 1 makes this start step run only once, because this branch no
                // longer uses the counter.
                wipe.timerStart = SystemClock.uptimeMillis();
                canvasFore.drawBitmap(imageBack,0, 0,null);
                invalidate();
                wipe.counter = 1;
            }
            // 経過時間に比例してマスクを進める
            long now = SystemClock.uptimeMillis() - wipe.timerStart;
            if(now > wipe.time) now = wipe.time;
            int count = (int)((now / (float) wipe.time) * 160);
            wipeView.renderMask(count);
            wipeView.invalidate();
            if(now >= wipe.time){
                wipe.mode = TCanvas.WipeNone;
                wipeView.setVisibility(View.INVISIBLE);
                wipeView.clearPixels();
                wipeView.clearMask();
            }
        }  // Wipe

    }
    // The message window is redrawn every tick with the shake offsets unless messages are switched
    // off.
    if (!avg.isMesOffFlag()) {
        avg.tMessage.meswin.render(hpixels, vpixels);
        if (avg.tSelect.getVisible()) avg.tSelect.invalidate();
    }
  }

  /**
   * 背景面へ描き込む
   */
  public void drawBackBuffer(){
       //背景描写
     int _count = TData.ImageLayerCount;
     int[] _index = new int[_count];
    // Zオーダー
    for(int i = 0;i < _count;i++) {
        _index[i] = i;
    }
    int _priority0;
    int _priority1;
    int _temp;
    // バブルソート
    for (int i = 0;i < _count - 1;i++) {
        for(int j = i+1;j < _count;j++) {
            _priority0 = layer[_index[i]].getPriority();
            _priority1 = layer[_index[j]].getPriority();
            if (_priority0 > _priority1) {
                // swap
                _temp = _index[i];
                _index[i] = _index[j];
                _index[j] = _temp;
            }
        }
    }
    // One timestamp for all layers keeps their animation frames in step within a rebuild.
    long now = SystemClock.uptimeMillis();
    layer[0].render(canvasBack, now); // 背景は走り続ける

      // Decorated text is drawn after the background but before the CG layers, so CGs can cover
      // it.
      if(stringarray.size() > 0) { // 文字装飾の描画
          for (int i = 0; i < stringarray.size(); i++) {
              StringArray st = stringarray.get(i);
              if (st != null) {
                  Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                  p.setTextSize(st.size);
                  p.setColor(st.color);
                  p.setTypeface(Typeface.create(TCanvas.gpFontFamily, Typeface.NORMAL));
                  canvasBack.drawText(st.string, st.x, st.y, p);
              }
          }
      }
      // Message lines start at baseline (410,349), use 16-pixel white text and move down 20 pixels
      // per entry; a null entry still advances the line.
      if(stringarraymes.size() > 0) { // 文字装飾の描画 (メッセージ)
          int x=410;
          int y=349;
          for (int i = 0; i < stringarraymes.size(); i++) {
              String st = stringarraymes.get(i);
              if (st != null) {
                  Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                  p.setTextSize(16);
                  p.setColor(Color.WHITE);
                  p.setTypeface(Typeface.create(TCanvas.gpFontFamily, Typeface.NORMAL));
                  canvasBack.drawText(st, x, y, p);
              }
              y+=20;
          }
      }
    // CGの描画（背景の layer 0 は除く）
    for(int i = _count - 1;i >= 0;i--){
    if(_index[i] != 0) layer[_index[i]].render(canvasBack, now);
    }
  }

  public void setRenewFlag(){
    renewFlag = true;
  }

  public void resetRenewFlag(){
    renewFlag = false;
  }

  public boolean loadBGImage(String filename) {
      return layer[0].loadImage(filename);
  }

    public boolean loadBGColor(int color) {
        return layer[0].loadImageColor(color);
    }

    public void reloadBGImage() {
        layer[0].reloadImage();
  }

  public void destroyBGImage() {
      layer[0].stopMove();
      layer[0].destroyImage();
  }

  public void setBGPos(int x,int y) {
      layer[0].setXY(x, y);
    }
  public void addBGPos(int x, int y) {
      layer[0].addXY(x, y);
  }

    public void setScrollPitch(int pitch) {
        scrollPitch = pitch;
    }

    /**
     * Returns the most negative X the background may reach while the image right edge still meets
     * the canvas edge; it is positive when the image is narrower than the canvas.
     */
    public int getBGScrollWidth() {
        return tss.canvasWidth - layer[0].getWidth();
    }

    public int getBGScrollHeight() {
        return tss.canvasHeight - layer[0].getHeight();
    }

    public void setBGScale(int scale) {
        layer[0].setScale(scale);
    }

    public void setBGCenter(int xpos,int ypos){
        layer[0].setXcenter(xpos);
        layer[0].setYcenter(ypos);
    }

    public void setBGMove (int xpos,int ypos,int time,boolean motion){
        layer[0].setMove(xpos, ypos, time, motion);
    }

    public void setBGMove (int xpos,int ypos,int time,int c_alpha,boolean motion){
        layer[0].setMove(xpos, ypos, time, c_alpha, motion);
    }

    public boolean isBGMove () {
        return layer[0].isMove();
    }

    /**
     * Takes a raw layer index, unlike the CG methods, which add one.
     */
    public boolean isMove(int layerNumber){
        return layer[layerNumber].isMove();
    }
    public void isBGMoveStop () {
        layer[0].isMoveStop();
    }
    /**
     * Adds one to layerNumber, as the CG methods do.
     */
    public void isMoveStop (int layerNumber) {
    layer[layerNumber+1].isMoveStop();
    }

    public void setBGZoom(float Percent,int time,boolean motion) {
        layer[0].setZoom(Percent, time, motion);
    }

    public void setBGZoom(float Percent,int time,int xcen,int ycen,boolean motion) {
        layer[0].setZoom(Percent, time, xcen, ycen, motion);
    }

    public boolean isBGZoom() {
        return layer[0].isZoom();
    }

    public boolean isZoom(int layerNumber){
        return layer[layerNumber].isZoom();
    }

    public void isBGZoomStop() {
        layer[0].isZoomStop();
    }

    public void isZoomStop(int layerNumber) {
    layer[layerNumber+1].isZoomStop();
    }

    public void setBGAlpha(int Alpha,int time,boolean motion) {
        layer[0].setAlpha(Alpha, time, motion);
    }

    public boolean isBGAlpha() {
        return layer[0].isAlpha();
    }

    public boolean isAlpha(int layerNumber){
        return layer[layerNumber].isAlpha();
    }

    public void isBGAlphaStop() {
        layer[0].isAlphaStop();
    }

    public void isAlphaStop(int layerNumber) {
    layer[layerNumber+1].isAlphaStop();
    }

    // layerNumberは 0-5で、layerは1-6にずれる
    public boolean loadCGImage(int layerNumber,String filename){
        return layer[layerNumber+1].loadImage(filename);
    }

    public void reloadCGImage() {
        // Covers CG numbers 0 to 5, that is layers 1 to 6, with a fixed count that does not read
        // TData.ImageLayerCount.
        for(int i = 0;i < 6;i++) {
            reloadCGImage(i);
        }
    }

    public void reloadCGImage(int layerNumber) {
        layer[layerNumber+1].reloadImage();
    }

    public void clearCGImage() {
        for(int i = 0;i < 6;i++) {
            clearCGImage(i);
        }
    }

    public void clearCGImage(int layerNumber) {
        layer[layerNumber+1].clearImage();
    }

    public void destroyCGImage() {
        for(int i = 0;i < 6;i++) {
            destroyCGImage(i);
        }
    }

    public void destroyCGImage(int layerNumber) {
        // Movement is stopped before the image is destroyed, the same order as destroyBGImage.
        layer[layerNumber+1].stopMove();
        layer[layerNumber+1].destroyImage();
    }

    public void setCGPos(int layerNumber,int x,int y) {
        // Both position setters also call setCenter(true) on the layer.
        layer[layerNumber+1].setXY(x, y);
        layer[layerNumber+1].setCenter(true);
    }

    public void addCGPos(int layerNumber,int x, int y) {
        layer[layerNumber+1].addXY(x, y);
        layer[layerNumber+1].setCenter(true);
    }

    public void setCGPriority(int layerNumber,int priority){
        // A lower value puts the layer above others in drawBackBuffer; ties keep whatever order
        // the exchange sort leaves.
        layer[layerNumber+1].setPriority(priority);
    }

    public void setCGScale(int layerNumber,int scale) {
        layer[layerNumber + 1].setScale(scale);
    }

    public void setCGOpacity(int layerNumber,int opacity) {
        layer[layerNumber + 1].setAlpha(opacity);
    }

    public void setCGCenter(int layerNumber,int xpos,int ypos) {
        layer[layerNumber + 1].setXcenter(xpos);
        layer[layerNumber + 1].setYcenter(ypos);
    }

    public void setCGMove(int layerNumber,int xpos,int ypos,int time,boolean motion) {
        layer[layerNumber+1].setMove(xpos, ypos, time, motion);
    }

    public void setCGMove(int layerNumber,int xpos,int ypos,int time,int c_alpha,boolean motion) {
        layer[layerNumber+1].setMove(xpos,ypos,time,c_alpha,motion);
    }

    public boolean isCGMove(int layerNumber) {
        return layer[layerNumber+1].isMove();
    }

    public void setCGZoom(int layerNumber,float Percent,int time,boolean motion) {
        layer[layerNumber+1].setZoom(Percent, time, motion);
    }

    public void setCGZoom(int layerNumber,float Percent,int time,int xcen,int ycen,boolean motion) {
        layer[layerNumber+1].setZoom(Percent, time, xcen, ycen, motion);
    }

    public boolean isCGZoom(int layerNumber) {
        return layer[layerNumber+1].isZoom();
    }

    public void setCGAlpha(int layerNumber,int Alpha,int time,boolean motion) {
        layer[layerNumber+1].setAlpha(Alpha, time, motion);
    }

    public boolean isCGAlpha(int layerNumber) {
        return layer[layerNumber+1].isAlpha();
    }

  /**
   * 画面全体の振動処理
   * @param s 振幅 デフォルトでは0
   * @param c 周数 デフォルトでは17(±8回)
   */
    public void setWipeShake(int s, int c) {
        shakeAmount = s; // デフォルトでは0
        // For example, c = 17 runs the offset pattern for counter 0 to 15 and settles at counter
        // 16.
        WipeShakeCountMax = c;
    }
    // ワイプ設定
    public void setWipe(int mode,String maskname,long time){
        // When effects are disabled in the environment or skipping is on, every transition becomes
        // a one-tick Flash.
        int wipemode = mode;
        if(!avg.globaldata.environment.getEffectMode()) wipemode = TCanvas.WipeFlash;
        if(avg.getSkipFlag()) wipemode = TCanvas.WipeFlash;
        setWipe2(wipemode,maskname, time);
    }

  public void setWipe2(int mode, String maskname, long time) {

      // Each layer's setImageData is called before the wipe state changes.
      for (int i = 0;i < TData.ImageLayerCount;i++) { // 背景含めて
          layer[i].setImageData();
      }

      wipe.mode = mode;
      // A counter of -1 makes the first tick, which increments first, start the effect at 0.
      wipe.counter = -1;
      wipe.time = time;
      wipeView.setVisibility(View.INVISIBLE);
      // Modes numbered below WipeShake request a back-buffer rebuild; shake and later modes reuse
      // the current back buffer.
      if (wipe.mode < TCanvas.WipeShake) setRenewFlag();

      // マスクワイプ系
      if(wipe.mode != TCanvas.WipeFlash) { // mode 1 がニュートラル
          // These four modes become stepped mask wipes that use fixed mask resource names.
          if (wipe.mode == TCanvas.WipeBoxin) {
              wipe.mode = TCanvas.WipeMaskStep;
              maskname = "maskcirclein";
          } else if (wipe.mode == TCanvas.WipeBoxout) {
              wipe.mode = TCanvas.WipeMaskStep;
              maskname = "maskcircleout";
          }else if (wipe.mode == TCanvas.WipeRRotate) {
              wipe.mode = TCanvas.WipeMaskStep;
              maskname = "maskrrotate";
          }else if (wipe.mode == TCanvas.WipeLRotate) {
              wipe.mode = TCanvas.WipeMaskStep;
              maskname = "masklrotate";
          }

          // フェード系
          if((wipe.mode == TCanvas.WipeFade) || (maskname != null)) { // マスク系
              // The overlay takes a copy of imageFore, the old frame, at full opacity, and tick
              // then fades or masks it away over the new image.
              wipeView.setImage(imageFore);
              wipeView.setVisibility(View.VISIBLE);
              wipeView.setAlpha(255);
              if (maskname != null) {
                  // makePixels must run after setImage because it reads the overlay bitmap. A time
                  // of 0 is raised to 1 so the timed mask never divides by zero.
                  wipeView.makePixels();
                  wipeView.setMask(maskname);
                  wipe.time = time;
                  if(wipe.time == 0) wipe.time = 1;
              }
          }
      }
  }

    // ワイプ中か
    public boolean isWipe(){
        // Any mode other than WipeNone counts as in progress, including shakes and message fades.
        return wipe.mode != TCanvas.WipeNone;
    }

    // アイコン表示
    public void setIconMode(int mode) {
        // initializeIconView must have been called first.
        iconView.setMode(mode);
    }


  /**
   * Full-screen overlay that draws the skip or auto icon; it is hidden while the mode is 0.
   */
  private class IconView extends View {
      private Avg avg;
      private Bitmap imageAuto;
      private Bitmap imageSkip;
      private int mode;

      public IconView(Context context){
          super(context);
          avg = (Avg)context;
          avg.addContentView(this, new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.FILL_PARENT,
                  LinearLayout.LayoutParams.FILL_PARENT));

          imageAuto = avg.tstorage.loadImage("icon_auto");
          imageSkip = avg.tstorage.loadImage("icon_skip");
          mode = 0;
          setVisibility(View.INVISIBLE);
      }

      /**
       * アイコン表示を行う {手動、スキップ、自動 }
       * @param mode 種類 手動:0 スキップ:1 自動:2
       */
      private void setMode(int mode) {
          this.mode = mode;
          if (mode == 0) {
              setVisibility(View.INVISIBLE);
          }else {
              setVisibility(View.VISIBLE);
          }
          this.invalidate();
      }

      @Override
      protected void onDraw(Canvas canvas) {
          super.onDraw(canvas);
          BitmapDrawable bitmapDrawable = null;
          Bitmap bitmap = null;
          if (mode == 1) { // スキップ
              bitmap = imageSkip;
              bitmapDrawable = new BitmapDrawable(bitmap);
          }else if(mode == 2) { // 自動
              bitmap = imageAuto;
              bitmapDrawable = new BitmapDrawable(bitmap);
          }else{//0
              bitmapDrawable = null;
          }
          if(bitmapDrawable != null) {
              bitmapDrawable.setAntiAlias(true);
              int width = (int) (bitmap.getWidth() * avg.tScreenStatus.magnification);
              int height = (int) (bitmap.getHeight() * avg.tScreenStatus.magnification);
              int left = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - (int) (bitmap.getWidth() * avg.tScreenStatus.magnification);
              int top = avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight - (int) (bitmap.getHeight() * avg.tScreenStatus.magnification);
              bitmapDrawable.setBounds(left, top, left + width, top + height);
              bitmapDrawable.draw(canvas);
          }
      }

  }

  /**
   * Overlay for fade and mask wipes: fades scale the whole bitmap with alpha, while mask wipes
   * rewrite per-pixel alpha in pixelsImage and copy it back into the bitmap.
   */
  private class WipeView extends View {
      private Bitmap image;
      private int alpha;
      private Paint paint;
      private Canvas canvas;
      private int[] pixelsImage;
      private byte[] pixelsMask = null;

      private Avg avg;

      public WipeView(Context context) {
          super(context);
          avg = (Avg)context;
          avg.addContentView(this, new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.FILL_PARENT,
                  LinearLayout.LayoutParams.FILL_PARENT));

          paint = new Paint();
          paint.setColor(Color.TRANSPARENT);
          image = Bitmap.createBitmap(tss.canvasWidth,tss.canvasHeight,Bitmap.Config.ARGB_8888);
          canvas = new Canvas(image);
          setVisibility(View.INVISIBLE);
      }

      @Override
      protected void onDraw(Canvas canvas) {
          super.onDraw(canvas);
          BitmapDrawable bitmapDrawable = new BitmapDrawable(image);
          bitmapDrawable.setAntiAlias(true);
          bitmapDrawable.setAlpha(alpha);
          bitmapDrawable.setBounds(tss.left,tss.top,tss.left+tss.surfaceWidth,tss.top+tss.surfaceHeight);
          bitmapDrawable.draw(canvas);
      }

      private void setAlpha(int alpha) {
          this.alpha = alpha;
      }

      private void setImage(Bitmap image) {
          // drawBitmap copies the pixels into this view's own bitmap, so later changes to the
          // source do not alter the overlay.
          canvas.drawBitmap(image,0,0,null);
      }

      // 画像のピクセルを取り出す
      private void makePixels() {
          pixelsImage = new int[tss.canvasWidth * tss.canvasHeight];
          image.getPixels(pixelsImage, 0, tss.canvasWidth, 0, 0, tss.canvasWidth, tss.canvasHeight);
      }

      private void clearPixels() {
          pixelsImage = null;
      }

      private void setMask(String mask) {
          // The mask resource is found by name among the drawables and decoded with the unscaled
          // options.
          Bitmap bmp = BitmapFactory.decodeResource(avg.getResources(),
                  avg.getResources().getIdentifier(mask, "drawable", avg.getPackageName()), bitmapoptions);
          // マスクは画面の縦横半分のサイズ
          int wi = tss.canvasWidth / 2;
          int he = tss.canvasHeight / 2;
          int[] pixelsImage = new int[wi * he];
          bmp.getPixels(pixelsImage,0,wi,0,0,bmp.getWidth(),bmp.getHeight());
          // The byte array is reused if one exists; clearMask drops it at the end of each mask
          // wipe.
          if (pixelsMask == null) pixelsMask = new byte[wi * he];
          int index;
          for (int i = 0; i < he; i++) {
              index = i * wi;
              for (int j = 0; j < wi; j++) {
                  // グレイスケールだから1ドットだけ抜き取ればOK
                  // >>1で1ビット落とし 0-127 の範囲
                  pixelsMask[index + j] = (byte) ((pixelsImage[index + j] & 0xff) >> 1);
              }
          }
      }

      private void clearMask() {
          pixelsMask = null;
      }

      // マスクに従ってpixelsImageの透明度を更新する
      // 2ドット 占有
      private void renderMask(int count) {
          int cntX;
          int cntY;
          int maskpos = 0;
          int base = 0;
          int baseBelow = tss.canvasWidth;
          int halfWi = tss.canvasWidth / 2;
          int halfHe = tss.canvasHeight / 2;
          int d;
          for (cntY = 0; cntY < halfHe; cntY++) {
              for (cntX = 0; cntX < halfWi; cntX++) {
                  int f = pixelsMask[maskpos];
                  if(f >= 0 && f <= count) {
                      d = 255 - ((count - f) * 16);
                      if(d <= 0){
                          // 完全化
                          pixelsMask[maskpos] = -1;
                          pixelsImage[base] = 0;
                          pixelsImage[base+1] = 0;
                          pixelsImage[baseBelow] = 0;
                          pixelsImage[baseBelow+1] = 0;
                      }else {
                          pixelsImage[base] = (pixelsImage[base] & 0x00ffffff) | (d << 24); // 透明度部分
                          pixelsImage[base+1] = (pixelsImage[base+1] & 0x00ffffff) | (d << 24); // 透明度部分
                          pixelsImage[baseBelow] = (pixelsImage[baseBelow] & 0x00ffffff) | (d << 24); // 透明度部分
                          pixelsImage[baseBelow+1] = (pixelsImage[baseBelow+1] & 0x00ffffff) | (d << 24); // 透明度部分
                      }
                  }
                  maskpos++;
                  base += 2;
                  baseBelow += 2;
              }
              // Each mask row covers two pixel rows, so after a row both indexes skip one extra
              // canvas row.
              base += tss.canvasWidth;
              baseBelow += tss.canvasWidth;
          }
          image.setPixels(pixelsImage, 0, tss.canvasWidth, 0, 0, tss.canvasWidth, tss.canvasHeight);
          canvas.drawPoint(0.0f, 0.0f, paint); // ダミー
      }
  }

  /**
   * Builds a canvas-sized picture from the front bitmap, the message view and the select view. The
   * select view's surface area is scaled down to canvas size, and the result is saved as JPEG.
   */
  public void makeScreenShot(String path) {
      int width = tss.canvasWidth;
      int height = tss.canvasHeight;
      Bitmap offBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas offScreen = new Canvas(offBitmap);
      offScreen.drawBitmap(imageFore, null, new Rect(0, 0, width, height), null);
      avg.tMessage.renderMessageView(offScreen);
      // Turning the drawing cache off and back on makes getDrawingCache produce a current copy of
      // the select view.
      avg.tSelect.setDrawingCacheEnabled(false);
      avg.tSelect.setDrawingCacheEnabled(true);
      Bitmap bitmap = avg.tSelect.getDrawingCache();
      offScreen.drawBitmap(bitmap, new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
              avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight), new Rect(0, 0, width, height), null);
      avg.tstorage.putStorageJpeg(path, offBitmap);
  }

  public void makeThumbnail(String path) {
      // Keeps the surface aspect ratio before magnification, with integer division first. For
      // example, a 1280x720 surface gives 1280 * 72 / 720 = 128, then magnification 2 gives
      // 256x144.
      int width = (int)((tss.surfaceWidth * ThumbnailHeight / tss.surfaceHeight) * tss.magnification);
      int height = (int)(ThumbnailHeight * tss.magnification);
      Bitmap offBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas offScreen = new Canvas(offBitmap);
      offScreen.drawBitmap(imageFore, null, new Rect(0, 0, width, height), null);
      avg.tMessage.renderMessageView(offScreen);
      avg.tSelect.setDrawingCacheEnabled(false);
      avg.tSelect.setDrawingCacheEnabled(true);
      Bitmap bitmap = avg.tSelect.getDrawingCache();
      offScreen.drawBitmap(bitmap, new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
              avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight), new Rect(0, 0, width, height), null);
      avg.tstorage.putStorageJpeg(path, offBitmap);
  }

  //文字装飾
  public void clearStringArray(){
      stringarray.clear();
  }
  public void addStringArray(String str,int s, int x,int y, int col){
      stringarray.add(new StringArray(str,s,x,y,col));
  }

  public void clearStringArrayMes(){
      stringarraymes.clear();
  }
  public void addStringArrayMes(String str){
      stringarraymes.add(str);
      // Keeps only the six most recent message lines by dropping the oldest.
      if (stringarraymes.size() > 6) stringarraymes.remove(0);
  }

    //アニメ
    public void animationstart(long startTime) {
    // All layers receive the same start time so their animations run in step, and clearing the
    // wait flag lets animation drive redraws again.
    for (int i = 0; i < TData.ImageLayerCount; i++) {
    layer[i].animeStart(startTime);
    }
    animeWaitFlag = false;
    }
    public void animationstop() {
    for (int i = 0; i < TData.ImageLayerCount; i++) {
    layer[i].stopAnime();
    }
  }
    public void animationWait(){
        // Until animationstart is called, animation alone causes no rebuild in tick.
        animeWaitFlag = true;
    }

}
