/*
 * Turns Android touch input into one current touch status, canvas-space points and a key code that
 * callers poll. The GestureDetector callbacks and the separate onTouchEvent all write the same
 * fields (status, longPress, the three points, keycode), so whichever runs last for an event
 * decides what the getters return. Every point is converted by subtracting the TScreenStatus
 * left/top offset and dividing by its magnification. clear and clearKeyCode reset the polled state
 * between reads.
 */
package net.torrario.avg.atled;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class TKey extends GestureDetector.SimpleOnGestureListener  {

 /**
  * 状態定数
  */
 public final static int S_None = 0;
 public final static int S_Down = 1;
 public final static int S_ShowPress = 2;
 public final static int S_LongPress = 3;
 public final static int S_SingleTap = 4;
 public final static int S_DoubleTap = 5;
 public final static int S_LongTap = 6;
 public final static int S_Fling = 7;
 public final static int S_Move  = 8;
 public final static int S_LongMove = 9;
 public final static int S_MultiTap = 10;

 // 現在のタッチ状態
 private int status;
 /**
  * Set true only by onLongPress and false by onDown; while true, onTouchEvent reads an up or move
  * as a long-press tap or drag.
  */
 private boolean longPress;
 // タッチ始点座標
 private TPoint downPoint;
 private TPoint currentPoint;
 // マルチタッチの最大値と管理フラグ
 private int maxcount;
 /**
  * Stays true from the first event with two or more pointers until an event arrives with fewer
  * than two.
  */
 private boolean multiTap;
 // タッチ終了点座標 - 表示位置に合わせた値
 private TPoint upPoint; 
 /**
  * clearKeyCode sets this to -1, which callers can read as "no key".
  */
 private int keycode;	// タッチに対応するキーコード
 private TScreenStatus tScreenStatus;
 
 /**
  * コンストラクタ
  * @param tsc 画面の表示状態
  */
 public TKey(TScreenStatus tsc) {
  super();
  tScreenStatus = tsc;
  maxcount = 0;
  multiTap = false;
 }
 
 public void onTouchEvent(MotionEvent event) {
  int count = event.getPointerCount();

  if(maxcount < count) {
	  maxcount = count;
  }
  
  if(count >= 2 && multiTap == false) {
	  multiTap = true;
  }
  
  /* マルチタッチ中 */
  if(multiTap == true) {
	  if(MotionEvent.ACTION_UP == event.getAction()) {
		  status = S_MultiTap;
	  } else {
		  status = S_None;
	  }
	  // Cleared after status is set, so the event that drops below two pointers is still handled
	  // as multi-touch.
	  if(count < 2) {
		  multiTap = false;
	  }
  } else {
	  if(longPress == true) {
	   if(event.getAction() == MotionEvent.ACTION_UP) {
	    // Example: left 40, magnification 2.0 and a raw x of 240 give a canvas x of (240-40)/2 =
	    // 100.
	    upPoint = new TPoint((int)((event.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event.getY()-tScreenStatus.top)/tScreenStatus.magnification));
	    // 細かい押し判別はあえて行わない
	    status = S_LongTap;
	    keycode = KeyEvent.KEYCODE_ENTER;
	   } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
	    currentPoint = new TPoint((int)((event.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event.getY()-tScreenStatus.top)/tScreenStatus.magnification));
	    
	    // A drag continues as S_LongMove only if the status still shows the long press or an
	    // earlier long drag; otherwise it falls back to S_Move.
	    if(status == S_LongPress || status == S_LongMove) {
		     status = S_LongMove;
	    } else {
	     status = S_Move;
	    }
	   }
	  } else {
	
	   // 長押しでない場合
	   if(event.getAction() == MotionEvent.ACTION_UP) {
	    // A lift that ends a fling keeps S_Fling, so it is not also reported as a single tap.
	    if(status != S_Fling) {
	     upPoint = new TPoint((int)((event.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event.getY()-tScreenStatus.top)/tScreenStatus.magnification));
	     status = S_SingleTap;
	     keycode = KeyEvent.KEYCODE_DPAD_CENTER;
	    }
	   }
	  }
  }

 }

 @Override
 public boolean onDown(MotionEvent event) {
  // ステータス管理、チェックを入れている
  downPoint = new TPoint((int)((event.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event.getY()-tScreenStatus.top)/tScreenStatus.magnification));
  currentPoint = new TPoint((int)((event.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event.getY()-tScreenStatus.top)/tScreenStatus.magnification));
  upPoint = null;
  longPress = false;
  status = S_Down;

  return super.onDown(event);
 }
 @Override
 public void onShowPress(MotionEvent event) {
  status = S_ShowPress;
  super.onShowPress(event);
 }
 @Override
 public boolean onSingleTapUp(MotionEvent event) {
  upPoint = new TPoint((int)((event.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event.getY()-tScreenStatus.top)/tScreenStatus.magnification));
  
  // ステータスのチェックを行えば大体間違いない
  if( status == S_ShowPress){
   status = S_SingleTap;
  }

  keycode = KeyEvent.KEYCODE_DPAD_CENTER;

  return super.onSingleTapUp(event);
 }

 @Override
 public boolean onSingleTapConfirmed(MotionEvent event) {
  return super.onSingleTapConfirmed(event);
 }
 @Override
 public void onLongPress(MotionEvent event) {
  
  upPoint = new TPoint((int)((event.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event.getY()-tScreenStatus.top)/tScreenStatus.magnification));
  longPress = true;
  status = S_LongPress;

  super.onLongPress(event);
 }
 @Override
 public boolean onDoubleTap(MotionEvent event) {
  return super.onDoubleTap(event);
 }
 @Override
 public boolean onDoubleTapEvent(MotionEvent event) {
  // A double tap is recorded only on the lift of the second tap, not while it is held.
  if(event.getAction() == MotionEvent.ACTION_UP) {
	  upPoint = new TPoint((int)((event.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event.getY()-tScreenStatus.top)/tScreenStatus.magnification));
	  status = S_DoubleTap;
	  keycode = KeyEvent.KEYCODE_DPAD_CENTER;
  }
  return super.onDoubleTapEvent(event);
 }
 
 @Override
 public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
  currentPoint = new TPoint((int)((event2.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event2.getY()-tScreenStatus.top)/tScreenStatus.magnification));
  status = S_Move;
  
  return super.onScroll(event1, event2, distanceX, distanceY);
 }
 
 @Override
 public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
  status = S_Fling;
 
  float e1x = event1.getX();
  float e1y = event1.getY();
  float e2x = event2.getX();
  float e2y = event2.getY();
  float movex, movey;
  
  if(e2x >= e1x) {
   movex = e2x - e1x;
  } else {
   movex = e1x - e2x;
  }
   
  if(e2y >= e1y) {
   movey = e2y - e1y;
  } else {
   movey = e1y - e2y;
  }

  // The longer axis picks the direction, and the movement must exceed 32 canvas pixels. For
  // example, with magnification 2 a horizontal fling must travel more than 64 raw pixels.
  if(movex > movey) {
	  if(movex > (32.0f * tScreenStatus.magnification)) {
		  // A negative velocity means leftward (or upward below), which maps to the matching D-pad
		  // key.
		  if(velocityX < 0) {
			  keycode = KeyEvent.KEYCODE_DPAD_LEFT;
		  } else {
			  keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
		  }
	  } else {
		  // A short flick becomes a plain press with DPAD_CENTER at its end point. Because status
		  // is S_Down rather than S_Fling, onTouchEvent can then turn the lift into S_SingleTap.
		  status = S_Down;
		  keycode = KeyEvent.KEYCODE_DPAD_CENTER;
		  upPoint = new TPoint((int)((event2.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event2.getY()-tScreenStatus.top)/tScreenStatus.magnification));
	  }
  } else {
	  if(movey > (32.0f * tScreenStatus.magnification)) {
		  if(velocityY < 0) {
			  keycode = KeyEvent.KEYCODE_DPAD_UP;
		  } else {
			  keycode = KeyEvent.KEYCODE_DPAD_DOWN;
		  }
	  } else {
		  status = S_Down;
		  keycode = KeyEvent.KEYCODE_DPAD_CENTER;
		  upPoint = new TPoint((int)((event2.getX()-tScreenStatus.left)/tScreenStatus.magnification),(int)((event2.getY()-tScreenStatus.top)/tScreenStatus.magnification));
	  }
  }
  return super.onFling(event1, event2, velocityX, velocityY);
 }
 
 /**
  * Leaves keycode, longPress and multiTap as they are; clearKeyCode resets the key separately.
  */
 public void clear() {
  status = S_None;
  downPoint = null;
  currentPoint = null;
  upPoint = null;
  maxcount = 0;
 }
 
 public int getStatus() {
  return status;
 }
 
 public TPoint getDownPoint() {
  return downPoint;
 }
 
 public TPoint getCurrentPoint() {
  return currentPoint;
 }
 
 public TPoint getUpPoint() {
  return upPoint;
 }
 
 public int getMaxCount() {
	 return maxcount;
 }
 
 public void setKeyCode(int code) {
  keycode = code;
 }
 
 public void clearKeyCode() {
  keycode = -1;
 }
 
 public int getKeyCode() {
  return keycode;
 }
}
