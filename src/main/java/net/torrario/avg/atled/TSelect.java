/*
 * Shows a menu of choices as a full-screen View laid over the activity's content. makeSelect
 * builds one SelectCaptionImage per choice, and each one prerenders its caption into a focused and
 * an unfocused bitmap. tick runs keyAction on the current key state: touches and drags move the
 * focus, and a tap returns the focused index, which tick passes to tScript.decidedSelectMenu.
 * Drawing happens only while the view is visible, items is non-null and the message-off flag is
 * clear. Each item's hit box takes its left edge from its last render, so hit tests rely on the
 * items having been drawn at least once.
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
import android.view.View;
import android.widget.LinearLayout;

public class TSelect extends View {
	private Context context;
	private SelectCaptionImage items[];
	private boolean visible;

	public TSelect(Context context) {
		super(context);
		this.context = context;
		((Avg)context).addContentView(this, new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT));
		setVisibility(INVISIBLE);
	}
	
	public void makeSelect(TScript.Select select[]) {
		items = new SelectCaptionImage[select.length];
		// The spacing shares 200 design pixels among the choices but never drops below
		// SelectPitch: 3 choices give 66, and 6 give 33, which is raised to 40.
		int pitch = 200 / items.length;
		if (pitch < SelectCaptionImage.SelectPitch) pitch = SelectCaptionImage.SelectPitch;
		// Half the block's height, used to centre the column on SelectCenter: for 3 choices at
		// pitch 66 this gives (132+20)/2 = 76, so the tops are 104, 170 and 236.
		int bottom = (pitch * (items.length - 1) + 20) / 2;
		for (int i = 0 ; i < items.length ; i++) {
			items[i] = new SelectCaptionImage(context, SelectCaptionImage.SelectCenter - bottom + pitch * i,
					select[i].caption, select[i].enabled);
		}
		// Key state is cleared after showing the menu so that input pending from before it cannot
		// decide a choice at once.
		setVisible(true);
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
	}
	
	/**
	 * Dropping items stops onDraw and renderSelectView from drawing anything, even if the view
	 * were shown again.
	 */
	public void destroy() {
        items = null;
        setVisible(false);
	}

	/**
	 * Keeps the flag and the View visibility in step, and invalidates so the change is redrawn.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		setVisibility(visible ? VISIBLE : INVISIBLE);
		invalidate();
	}
	
	public boolean getVisible() {
		return visible;
	}
	
	/**
	 * keyAction reads items.length, so tick must only run while items is non-null. Clearing items
	 * before the script is told the choice stops it being drawn or chosen again.
	 */
	public void tick(TKey key) {
		int selected = keyAction(key);
		if (selected != -1) {
			items = null;
			((Avg)context).tScript.decidedSelectMenu(selected);
		}
	}

    /**
     * Returns the chosen index on a tap and -1 for every other status.
     */
    private int keyAction(TKey key) {
        int status = key.getStatus();
        // A press focuses the first item whose enabled hit box contains the down point; disabled
        // items never match.
        if (status == TKey.S_Down) {
            TPoint pos = key.getDownPoint();
            for (int i = 0 ; i < items.length ; i++) {
                if (items[i] != null && pos != null && items[i].checkPos(pos.x, pos.y)) {
                    items[i].setFocused(true);
                    break;
                }
            }
        } else if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap) {
            int decidedItem = -1;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    if (items[i].getFocused()) {
                        decidedItem = i;
                    }
                    items[i].setFocused(false);
                }
            }
            key.clear();
            key.clearKeyCode();
            return decidedItem;
        } else if (status == TKey.S_Move || status == TKey.S_LongMove) {
            TPoint pointDown = key.getDownPoint();
            TPoint pointCur = key.getCurrentPoint();
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    if (pointDown != null && pointCur != null) {
                        if (items[i].checkPos(pointDown.x, pointDown.y) &&
                                items[i].checkPos(pointCur.x, pointCur.y)) {
                            items[i].setFocused(true);
                        } else {
                            items[i].setFocused(false);
                        }
                    } else {
                        items[i].setFocused(false);
                    }
                }
            }
        } else if (status == TKey.S_Fling) {
            TPoint pointDown = key.getDownPoint();
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    if (pointDown != null && items[i].checkPos(pointDown.x, pointDown.y)) {
                        key.clear();  //滑动过，不认为click
                        key.clearKeyCode();
                    }
                    items[i].setFocused(false);
                }
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The same three conditions guard renderSelectView, so both paths show or hide the menu
        // together.
        if (visible && items != null && !((Avg)context).isMesOffFlag()) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    items[i].render(context, canvas);
                }
            }
        }
    }

    /**
     * Turning the drawing cache off and on throws away the old cache, so getDrawingCache renders
     * the view afresh. The surface area at tScreenStatus left/top is then stretched over the whole
     * target canvas.
     */
    public void renderSelectView(Canvas canvas) {
        if (visible && items != null && !((Avg)context).isMesOffFlag()) {
              ((Avg)context).tSelect.setDrawingCacheEnabled(false);
              ((Avg)context).tSelect.setDrawingCacheEnabled(true);
              Bitmap bitmap = ((Avg)context).tSelect.getDrawingCache();

              int left = ((Avg)context).tScreenStatus.left;
              int top = ((Avg)context).tScreenStatus.top;
              int right = left + ((Avg)context).tScreenStatus.surfaceWidth;
              int bottom = top + ((Avg)context).tScreenStatus.surfaceHeight;
              Rect rectSrc = new Rect(left, top, right, bottom);

              int rightDest = canvas.getWidth();
              int bottomDest = canvas.getHeight();
              Rect rectDest = new Rect(0, 0, rightDest, bottomDest);

              canvas.drawBitmap(bitmap, rectSrc, rectDest, null);
        }
    }

	/**
	 * One choice, prerendered once into two mutable bitmaps; render picks between them by the
	 * focus flag.
	 */
	class SelectCaptionImage {
		private Context context;
		private String caption;
		private int top, left;
		private boolean focused;
		private boolean enabled;
		
		private Bitmap bitmapUnfocused, bitmapFocused;
		private Canvas canvasUnfocused, canvasFocused;
		private Paint textPaint;

		/**
		 * SelectPitch is the smallest spacing between choices, and SelectCenter is the vertical
		 * centre of the menu in design pixels.
		 */
		private static final int FontSize = 20;
		private static final int SelectPitch = 40;
		private static final int SelectCenter = 180;
		private static final int FocusedFrameColor = Color.YELLOW;
		private static final int EnabledFrameColor = Color.WHITE;
		private static final int DisabledFrameColor = 0xFF808080;
		private static final int BackGroundColor = 0x80000000;
		private static final int EnabledFontColor = Color.WHITE;
		private static final int DisabledFontColor = 0xFF808080;

		private SelectCaptionImage(Context context, int top, String caption, boolean enabled) {
			this.context = context;
			this.caption = caption;
			this.top = top;
			this.enabled = enabled;
			focused = false;

			// A disabled choice uses the same resource for both states, so focus makes no visible
			// change on it.
			bitmapUnfocused = BitmapFactory.decodeResource(context.getResources(),
					enabled ? R.drawable.select0 : R.drawable.select2);
			// The decoded resources are copied to mutable ARGB_8888 bitmaps because a Canvas can
			// only draw into a mutable bitmap.
			bitmapUnfocused = bitmapUnfocused.copy(Bitmap.Config.ARGB_8888, true);
			bitmapFocused = BitmapFactory.decodeResource(context.getResources(),
					enabled ? R.drawable.select1 : R.drawable.select2);
			bitmapFocused = bitmapFocused.copy(Bitmap.Config.ARGB_8888, true);

			canvasUnfocused = new Canvas(bitmapUnfocused);
			canvasFocused = new Canvas(bitmapFocused);
			
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(FontSize);
			textPaint.setTypeface(Typeface.create(TCanvas.gpFontFamily, Typeface.NORMAL));
			textPaint.setTextAlign(Paint.Align.CENTER); 
			
			// Font metrics top is negative, so a baseline of -top + 7 puts the top of the glyphs
			// about 7 pixels below the bitmap's top edge.
			int topOffset = 7;
			
			// 影を1ピクセルずらして描画
			canvasUnfocused.drawText(caption, 0 ,caption.length() , canvasUnfocused.getWidth()/2 + 1, 
					-textPaint.getFontMetrics().top + topOffset + 1.0F, textPaint);
			canvasFocused.drawText(caption, 0 ,caption.length() , canvasFocused.getWidth()/2 + 1, 
					-textPaint.getFontMetrics().top + topOffset + 1.0F, textPaint);

			textPaint.setColor(enabled ? EnabledFontColor : DisabledFontColor);
			canvasUnfocused.drawText(caption, 0 ,caption.length() , canvasUnfocused.getWidth()/2, 
					-textPaint.getFontMetrics().top + topOffset, textPaint);
			canvasFocused.drawText(caption, 0 ,caption.length() , canvasFocused.getWidth()/2, 
					-textPaint.getFontMetrics().top + topOffset, textPaint);
		}

		/**
		 * Scales by tScreenStatus magnification, centres horizontally in the surface and offsets
		 * vertically by the scaled design top. It then records an unscaled left edge from
		 * canvasWidth for checkPos.
		 */
		private void render(Context context, Canvas canvas) {
			Bitmap bitmap = focused ? bitmapFocused : bitmapUnfocused;
			BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
			bitmapDrawable.setAntiAlias(true);
			
			int width = (int)(bitmap.getWidth() * ((Avg)context).tScreenStatus.magnification);
			int height = (int)(bitmap.getHeight() * ((Avg)context).tScreenStatus.magnification);
			int left = ((Avg)context).tScreenStatus.left + (((Avg)context).tScreenStatus.surfaceWidth - width)/2;
			int top = ((Avg)context).tScreenStatus.top + (int)(this.top * ((Avg)context).tScreenStatus.magnification);
			bitmapDrawable.setBounds(left, top, left + width, top + height);
			
			bitmapDrawable.draw(canvas);
			this.left = (((Avg)context).tScreenStatus.canvasWidth - bitmap.getWidth()) / 2;
		}

		/**
		 * Hit tests use the unscaled bitmap size with the design top and the left edge from the
		 * last render. A disabled item always returns false.
		 */
		private boolean checkPos(int x, int y) {
			if (enabled &&
				x >= left  && x < left + canvasUnfocused.getWidth() &&
				y >= top && y < top + canvasUnfocused.getHeight()) return true;
			return false;
		}

		private void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		private boolean getEnabled() {
			return enabled;
		}
		
		private void setFocused(boolean focused) {
			this.focused = focused;
		}
		
		private boolean getFocused() {
			return focused;
		}
	}
}
