/*
 * Runs a touch-driven map screen where up to 21 item images are laid over a background and the
 * player picks one of them. start() loads the background, fades it in and shows the items. Each
 * tick() hands the key state to keyAction, which focuses the item under the finger and returns its
 * index once a tap confirms it. When an index comes back, tick hides and clears all items, fades
 * to black and switches to the end phase. end() then writes result to local flag 0, so it needs a
 * tick that has already selected.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

//マップモード用クラス

public class TGeneralMap
{
	//最大21選択肢まで
	private final static int ItemCount = 21;

	//文字表示欄
	private int wx, wy, wc;
	private String bgname;
	/**
	 * Indexed by choice number; disabled and message use the same index, so the three arrays run
	 * in parallel.
	 */
	private Item[] items;
	private boolean[] disabled;
	private String[] message;
	private boolean visible;
	private int result;
	private Context context;

	public TGeneralMap(Context context)
	{
		items = new Item[ItemCount];
		disabled = new boolean[ItemCount];
		message = new String[ItemCount];

		this.context = context;
		visible = false;
	}

	public void initialize()
	{
		for (int i = 0; i < ItemCount; i++)
		{
			items[i] = null;
			disabled[i] = false;
			message[i] = null;
		}
	}

	public void show()
	{
		visible = true;
	}

	public void hide()
	{
		visible = false;

		// Every slot is emptied here, so items must be set again with setItem before the next
		// start.
		initialize();
	}
	
	//マップモード開始
	public void start()
	{
		((Avg) context).setPhase(TStatus.PGeneralMapTick);
		((Avg) context).setSkipFlag(false);
		((Avg) context).setAutoFlag(false);
		((Avg) context).tcanvas.loadBGImage(bgname);
		((Avg) context).tcanvas.setWipe(TCanvas.WipeFade, null, 0L);
		show();
	}

	//マップモード終了
	public void end()
	{
		//選択結果をローカルフラグ0に設定
		((Avg) context).localdata.flags.setLocalFlag(0, result);

		((Avg) context).setInitScriptTick();
	}

	//BG画像の指定
	public void setBG(String filename)
	{
		bgname = filename;
	}

	//アイテム画像をセット
	public void setItem(int index, String filename, int x, int y, String message)
	{
		if (items[index] != null)
			items[index] = null;
		// Any index outside 0 to 20 throws ArrayIndexOutOfBoundsException; an existing item in the
		// slot is simply replaced.
		items[index] = new Item(((Avg) context).tstorage.loadImage(filename),
				x, y);
		this.message[index] = message;
	}

	//無効にする項目を指定
	public void setDisabled(int index)
	{
		disabled[index] = true;
	}

	//有効にする項目を指定
	public void setEnabled(int index)
	{
		disabled[index] = false;
	}

	//文字表示欄の指定
	public void setWindow(int x, int y, int c)
	{
		wx = x;
		wy = y;
		wc = c;
	}

	public void tick(TKey key)
	{
		// Stays -1 until a tap confirms a focused item, and end() reads whatever the last tick
		// left here.
		result = keyAction(key);

		if (result >= 0)
		{
			hide();

			//画面を消去
			((Avg) context).tcanvas.loadBGColor(0xff000000);
			((Avg) context).tcanvas.setWipe(TCanvas.WipeFade, null, 0L);

			//次のフェーズへ移行
			((Avg) context).setPhase(TStatus.PGeneralMapEnd);
		}
	}

	//キー状態に応じてフォーカスを更新し、確定した項目番号を返す（未確定なら-1）
	private int keyAction(TKey key)
	{
		int status = key.getStatus();
		switch (status)
		{
		case TKey.S_Down:
			{
				// On a press, only the lowest-numbered enabled item that contains the point gains
				// focus, because the loop breaks at the first hit.
				TPoint point = key.getDownPoint();
				for (int i = 0; i < items.length; i++)
				{
					if (disabled[i])
						continue;

					if (point != null && items[i] != null
							&& items[i].checkPos(point.x, point.y))
					{
						items[i].setFocused(true);
						break;
					}
				}
			}
			break;
		case TKey.S_SingleTap:
		case TKey.S_DoubleTap:
		case TKey.S_LongTap:
			{
				// If several enabled items are focused, the last one wins; for example, with items
				// 2 and 5 focused this returns 5. Every enabled item then loses focus.
				int ret = -1;

				for (int i = 0; i < items.length; i++)
				{
					if (disabled[i])
						continue;

					if (items[i] != null)
					{
						if (items[i].getFocused())
							ret = i;
						items[i].setFocused(false);
					}
				}

				key.clear();
				key.clearKeyCode();

				return ret;
			}
		case TKey.S_Fling:
			{
				TPoint point = key.getDownPoint();
				for (int i = 0; i < items.length; i++)
				{
					if (disabled[i])
						continue;

					if (items[i] != null)
					{
						// A fling that starts on an item clears the key, and every enabled item
						// loses focus either way.
						if (point != null
								&& items[i].checkPos(point.x, point.y))
						{
							key.clear();
							key.clearKeyCode();
						}

						items[i].setFocused(false);
					}
				}
			}
			break;
		case TKey.S_Move:
		case TKey.S_LongMove:
			{
				TPoint points = key.getDownPoint();
				TPoint pointc = key.getCurrentPoint();
				for (int i = 0; i < items.length; i++)
				{
					if (disabled[i] || items[i] == null)
						continue;

					// While dragging, an item stays focused only if both the press point and the
					// current point lie inside it, so sliding off and then tapping returns -1.
					if (points == null
							|| pointc == null
							|| !items[i].checkPos(points.x, points.y)
							|| !items[i].checkPos(pointc.x, pointc.y))
						items[i].setFocused(false);
					else
						items[i].setFocused(true);
				}
			}
			break;
		}

		return -1;
	}
	
	public void render(Canvas canvas)
	{
		if (!visible)
			return;

		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null)
			{
				items[i].render(canvas);

				if (items[i].getFocused() && message[i] != null)
					((Avg) context).tMessage.meswin.drawChars(canvas,
							message[i], wx, wy, wc);
			}
		}
	}

	class Item
	{
		private Bitmap image;
		private int x;
		private int y;
		private boolean visible;
		private boolean focus;

		Item(Bitmap image, int x, int y)
		{
			this.image = image;
			this.x = x;
			this.y = y;
			visible = true;
			focus = false;
		}
		
		//アイテムの表示
		private void render(Canvas canvas)
		{
			if (image == null || !visible)
				return;

			// The image holds two frames side by side, normal on the left and focused on the
			// right. For example, a 200-pixel-wide image gives w=100, with source columns 0 to 100
			// unfocused and 100 to 200 focused, drawn at x to x+100.
			int w = image.getWidth() / 2;
			int h = image.getHeight();
			
			int s = 0;
			int d = w;
			if (focus) {
				s += w;
				d += w;
			}
			
			canvas.drawBitmap(image,
								new Rect(s,0,d,h),
								new Rect(x,y,x+w,y+h),
								null);
		}

		//アイテムの位置を指定
		private void setPos(int x, int y)
		{
			this.x = x;
			this.y = y;
		}

		private int getX()
		{
			return x;
		}

		private int getY()
		{
			return y;
		}

		//指定した座標が、アイテムに含まれるかチェック
		private boolean checkPos(int x, int y)
		{
			// The hit box is the half-width frame at (x, y), with exclusive right and bottom
			// edges; hidden or image-less items never match.
			return getVisible() && this.x <= x && x < this.x +(image.getWidth() / 2)
					&& this.y <= y && y < this.y +(image.getHeight());
		}

		//表示、非表示指定
		private void setVisible(boolean visible)
		{
			this.visible = visible;
		}

		private boolean getVisible()
		{
			return visible && image != null;
		}

		//フォーカスの設定
		private void setFocused(boolean focus)
		{
			// The wipe starts only when focus actually changes, so repeated moves over the same
			// item do not restart it.
			if (this.focus != focus)
				((Avg) context).tcanvas.setWipe(
						1, null, 0L);

			this.focus = focus;
		}

		private boolean getFocused()
		{
			// Image-less items never report focus, so keyAction can't return them and render shows
			// no message for them.
			return focus && image != null;
		}
	}
}
