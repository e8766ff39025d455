/*
 * Runs the credits roll. start loads the "staff" text lines, or falls back to the initial script
 * when there are none. Each tick advances count by 2 and requests a redraw, and render draws the
 * lines scrolling up from the bottom of the canvas. A count of -1 marks the roll as inactive, and
 * render then draws nothing.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;

import java.util.List;

public class TStaffRoll {
	private Context context;
	private List<String> list;
	private int count;
	private int pitch = 30;
	private int fontPitch = 24;
	private int fontColor = Color.WHITE;
	private int bgColor = Color.BLACK;

	public TStaffRoll(Context context, int color) {
		this.context = context;
		fontColor = color;
		count = -1;
	}
	
	public void destroy() {
	}
	
	public void start(int color) {
		list = ((Avg)context).tstorage.loadText("staff");
		if (list == null) {
			// スタッフロールファイルがない場合は、初期処理へ移行
			((Avg)context).setInitScriptTick();
		} else {
			((Avg)context).tKey.clear();
			((Avg)context).tKey.clearKeyCode();
			count = 0;
			fontColor = color;
			((Avg)context).setPhase(TStatus.PStaffRollTick);
		}
	}
	
	public void tick(TKey key) {
		if (key.getStatus() == TKey.S_LongPress) {
			key.clear();
			key.clearKeyCode();
			// A long press skips the roll at any time.
			count = -1;
			((Avg)context).setPhase(TStatus.PScriptStart);
		} else if (count >= pitch * list.size() + 
				(((Avg)context).tScreenStatus.canvasHeight + fontPitch - pitch * 2) / 2) {
			// Scrolling stops at pitch × lines + (canvasHeight + fontPitch − 2 × pitch)/2, for
			// example 300 + 222 = 522 for 10 lines on a 480-pixel canvas. From then on, only a
			// centre key press leaves the roll.
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				key.clear();
				key.clearKeyCode();
				count = -1;
				((Avg)context).setPhase(TStatus.PScriptStart);
			}
		} else {
			((Avg)context).tcanvas.setRenewFlag();
			count +=2;
		}
	}

	public boolean render(Canvas c) {
		if (count >= 0) {
			for (int i = 0 ; i < list.size() ; i++) {
				// Line i starts at the bottom edge and rises with count. Lines above −fontPitch
				// are skipped, and drawing stops at the first line below the canvas, since later
				// lines sit lower still.
				int top = ((Avg)context).tScreenStatus.canvasHeight - count + pitch * i;
				if (top < -fontPitch) {
					continue;
				}
				if (top >= ((Avg)context).tScreenStatus.canvasHeight) {
					break;
				}
				((Avg)context).tMessage.meswin
					.centeringChars(c, list.get(i), ((Avg)context).tScreenStatus.canvasWidth/2, top, fontColor);
			}
			return true;
		}
		return false;
	}

	public void hide() {
		count = -1;
	}
}
