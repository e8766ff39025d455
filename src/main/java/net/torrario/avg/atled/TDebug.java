/*
 * Runs an in-game debug overlay on top of an AbsoluteLayout: a full-screen, translucent list that
 * starts at a main menu and can switch to flag submenus, a script-jump list, or a separate status
 * text. One ListAdapter is reused for every screen, and the mode field decides both which rows
 * makeFlagMenu builds and how getView and the click listener treat each row. Submenu rows hold no
 * text of their own; getView calls getFlagName, which reads live values from the Avg context each
 * time, so notifyDataSetChanged is enough to show a change. Boolean flags toggle on tap, while
 * integer flags and script jumps open a keypad dialog whose number is built in intFlagMenu and
 * applied on confirm. show opens the overlay and each back call goes up one level, closing it from
 * the main menu.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the overlay views and the current menu level. The constructor builds the views once, and
 * later calls only change the list contents and attach or detach the views.
 */
public class TDebug {
	/**
	 * Menu levels stored in mode. ModeHidden means the overlay layout is not attached to
	 * absoluteLayout, and every other value means it is attached.
	 */
	private static final int ModeHidden = 0;
	private static final int ModeMainMenu = 1;
	private static final int ModeGlobalFlagMenu = 2;
	private static final int ModeTitleFlagMenu = 3;
	private static final int ModeAlbumFlagMenu = 4;
	private static final int ModeMemoryFlagMenu = 5;
	private static final int ModeSelectFlagMenu = 6;
	private static final int ModeOtherFlagMenu = 7;
	private static final int ModeLocalFlagMenu = 8;
	private static final int ModeScriptMenu = 9;
	
	/**
	 * Main menu captions, added by makeMainMenu in the same order as the MainMenuID positions
	 * below.
	 */
	private static final String DebugMenuCaptionGlobalFlag = "global flag";
	private static final String DebugMenuCaptionTitleFlag = "title flag";
	private static final String DebugMenuCaptionAlbumFlag = "album flag";
	private static final String DebugMenuCaptionMemoryFlag = "memory flag";
	private static final String DebugMenuCaptionSelectFlag = "select flag";
	private static final String DebugMenuCaptionOtherFlag = "other flag";
	private static final String DebugMenuCaptionLocalFlag = "local flag";
	private static final String DebugMenuCaptionScript = "script jump";
	private static final String DebugMenuCaptionStatus = "status";
	
	private static final String DebugMenuCaptionAdultFlag = "adult(a)";
	private static final String DebugMenuCaptionBuyFlag = "buy(b)";
	
	/**
	 * Row positions in the main menu, matched against the clicked position. They must follow the
	 * addItem order in makeMainMenu, or a tap opens the wrong submenu.
	 */
	private static final int MainMenuIDGlobalFlag = 0;
	private static final int MainMenuIDTitleFlag = 1;
	private static final int MainMenuIDAlbumFlag = 2;
	private static final int MainMenuIDMemoryFlag = 3;
	private static final int MainMenuIDSelectFlag = 4;
	private static final int MainMenuIDOtherFlag = 5;
	private static final int MainMenuIDLocalFlag = 6;
	private static final int MainMenuIDScript = 7;
	private static final int MainMenuIDStatus = 8;
	
	/**
	 * Row positions of the two entries that makeFlagMenu adds for the other-flag submenu.
	 */
	private static final int OtherMenuIDAdult = 0;
	private static final int OtherMenuIDBuy = 1;
	
	/** フォントサイズ */
	private static final int FontSize = 24;
	/** 背景色 */
	private static final int BackgroundColor = 0xc0000000;
	/** 選択時カーソル色 */
	private static final int SelectCursorColor = 0x80808080;
	
	/** シナリオジャンプ先ID */
	private static final String[] ScriptMenuID = new String[]{
		"start",
		"test",
		"atled1_01", "atled1_02", "atled1_03", "atled1_04", "atled1_04s", 
		"atled1_05", "atled1_06", "atled1_06s", "atled1_07", "atled1_08",
		"atled1_09", "atled1_09s", "atled1_10", "atled1_11", "atled1_12",
		"atled1_13", "atled1_14", "atled1_15", "atled1_16", "atled1_17",
		"atled1_17s", "atled1_18", "atled1_19",
		"atled2_01", "atled2_02", "atled2_03", "atled2_04", "atled2_05",
		"atled2_06", "atled2_07", "atled2_08", "atled2_09", "atled2_10",
		"atled2_11", "atled2_12",
		"atled3_08",
	};
	
	/**
	 * Cast to Avg wherever game state is read or written, so the constructor must receive an Avg
	 * instance or those casts throw ClassCastException.
	 */
	private Context context;
	/**
	 * Host view that layout is added to in show and removed from in back, and that textView is
	 * added to.
	 */
	private AbsoluteLayout absoluteLayout;
	private LinearLayout layout;
	private ListView listView;
	private ListAdapter listAdapter;
	/**
	 * Non-null exactly while the status text is attached. It is created lazily by showTextView and
	 * dropped by hideTextView.
	 */
	private TextView textView;
	/** 現在モード */
	private int mode;
	/** 最後に選択された位置 */
	private int lastPosition;
	
	/* データ入力用 */
	private String scriptJump;
	/**
	 * Keypad dialog state that showFlagMenuDialog resets each time: the display view, its fixed
	 * caption, and the number being typed.
	 */
	private TextView tvFlagMenu;
	private String stringFlagMenu;
	/**
	 * A long, so that appending a digit can go past the int range before ClickListener clamps it
	 * back.
	 */
	private long intFlagMenu;
	
	/** コンストラクタ */
	TDebug(Context context, AbsoluteLayout absoluteLayout) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		
		// Built once and reused, so each show only refills the list and re-attaches this layout.
		layout = new LinearLayout(context);
		layout.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.FILL_PARENT,
				ListView.LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(BackgroundColor);
		
		listAdapter = new ListAdapter(context);
		
		listView = new ListView(context);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.FILL_PARENT,
				ListView.LayoutParams.FILL_PARENT));
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		// A zero cache color hint stops the list from painting a solid color behind rows while
		// scrolling over the translucent background.
		listView.setCacheColorHint(0);
		// Highlight drawn behind the touched row, in the semi-transparent grey SelectCursorColor.
		listView.setSelector(new PaintDrawable(SelectCursorColor));
		
		layout.addView(listView);
		
		// Nothing is attached yet. The first show builds the main menu and adds the layout.
		mode = ModeHidden;
	}
	
	/** 表示。 */
	public void show() {
		// The guard keeps the layout from being added twice, since adding a view that already has
		// a parent throws IllegalStateException.
		if(mode == ModeHidden) {
			makeMainMenu();
			absoluteLayout.addView(layout);
		}
	}
	
	/** 戻る処理。 */
	public void back() {
		// From any submenu, goes back to the main menu. From the main menu, closes the overlay.
		// While hidden, does nothing.
		switch(mode) {
		case ModeMainMenu:
			// 下位ウィンドウがない場合は閉じる
			absoluteLayout.removeView(layout);
			mode = ModeHidden;
			break;
		case ModeGlobalFlagMenu:
		case ModeTitleFlagMenu:
		case ModeAlbumFlagMenu:
		case ModeMemoryFlagMenu:
		case ModeSelectFlagMenu:
		case ModeOtherFlagMenu:
		case ModeLocalFlagMenu:
		case ModeScriptMenu:
			makeMainMenu();
			break;
		}
	}
	
	/** 表示状態の取得。 */
	public boolean getVisibility() {
		// True at every menu level, including submenus.
		return (mode != ModeHidden);
	}
	
	/**
	 * Does nothing if the status text already exists. The text is added straight to
	 * absoluteLayout, not to layout, so it stays on screen after the menu is closed. statusRender
	 * fills it in.
	 */
	public void showTextView() {
		if(textView == null) {
			textView = new TextView(context);
			textView.setLayoutParams(new ListView.LayoutParams(
					ListView.LayoutParams.FILL_PARENT,
					ListView.LayoutParams.FILL_PARENT));
			textView.setGravity(Gravity.BOTTOM);
			textView.setShadowLayer(1.0f, 2.f, 2.f, 0xff202020);
			absoluteLayout.addView(textView);
		}
	}
	
	/**
	 * Clearing the field lets the next showTextView build a fresh view and lets statusRender skip
	 * its work.
	 */
	private void hideTextView() {
		if(textView != null) {
			absoluteLayout.removeView(textView);
			textView = null;
		}
	}
	
	/** メインメニュー描画。 */
	private void makeMainMenu() {
		// Clears the submenu placeholder rows before adding the nine captions in MainMenuID order.
		listAdapter.clearItem();
		listAdapter.addItem(DebugMenuCaptionGlobalFlag);
		listAdapter.addItem(DebugMenuCaptionTitleFlag);
		listAdapter.addItem(DebugMenuCaptionAlbumFlag);
		listAdapter.addItem(DebugMenuCaptionMemoryFlag);
		listAdapter.addItem(DebugMenuCaptionSelectFlag);
		listAdapter.addItem(DebugMenuCaptionOtherFlag);
		listAdapter.addItem(DebugMenuCaptionLocalFlag);
		listAdapter.addItem(DebugMenuCaptionScript);
		listAdapter.addItem(DebugMenuCaptionStatus);
		listAdapter.notifyDataSetChanged();
		
		// Set after the list is rebuilt. getView switches on mode, so the captions and the mode
		// must agree before the next redraw.
		mode = ModeMainMenu;
	}
	
	/** フラグ変更メニュー描画。 */
	private void makeFlagMenu(int mode) {
		// Each branch adds one null-caption placeholder row per flag, with the count taken from
		// settings or TTitleMenu. getView shows getFlagName text for these rows, so the captions
		// are never read.
		listAdapter.clearItem();
		if(mode == ModeGlobalFlagMenu) {
			// Global Flag
			for(int i = 0; i < ((Avg)context).settings.globalFlagSize; i++) {
				listAdapter.addItem(null);
			}
		} else if(mode == ModeTitleFlagMenu) {
			// Title Flag
			for(int i = 0; i < TTitleMenu.MenuBufferCount; i++) {
				listAdapter.addItem(null);
			}
		} else if(mode == ModeAlbumFlagMenu) {
			// Album Flag
			for(int i = 0; i < ((Avg)context).settings.albumFlagSize; i++) {
				listAdapter.addItem(null);
			}
		} else if(mode == ModeMemoryFlagMenu) {
			// Memory Flag
			for(int i = 0; i < ((Avg)context).settings.memoryFlagSize; i++) {
				listAdapter.addItem(null);
			}
		} else if(mode == ModeSelectFlagMenu) {
			// Select Flag
			for(int i = 0; i < ((Avg)context).settings.selectFlagSize; i++) {
				listAdapter.addItem(null);
			}
		} else if(mode == ModeOtherFlagMenu) {
			// Other Flag
			listAdapter.addItem(null);
			// Two rows, matching OtherMenuIDAdult and OtherMenuIDBuy.
			listAdapter.addItem(null);
		} else if(mode == ModeLocalFlagMenu) {
			// Local Flag
			for(int i = 0; i < ((Avg)context).settings.localFlagSize
					+ ((Avg)context).settings.localFlagSize2; i++) {
				listAdapter.addItem(null);
			}
		} else if(mode == ModeScriptMenu) {
			for(int i = 0; i < ScriptMenuID.length; i++) {
				listAdapter.addItem(null);
			}
		}
		listAdapter.notifyDataSetChanged();
		
		// The parameter hides the field, so this.mode is needed to store the new level.
		this.mode = mode;
	}
	
	/** 各フラグ名を取得する。 */
	private String getFlagName(int position) {
		// Returns null for ModeMainMenu or ModeHidden, and for other-flag positions other than 0
		// and 1. Example: in global mode, position 3 holding value 7 gives "g03 7".
		String name = null;
		if(mode == ModeGlobalFlagMenu) {
			name = String.format("g%02d %d", position,
					((Avg)context).globaldata.flags.getGlobalFlag(position));
		} else if(mode == ModeTitleFlagMenu) {
			// %10s right-aligns the title name in 10 characters, and %-5s left-pads the boolean to
			// 5, so true and false rows line up.
			name = String.format("%10s(t%02d) %-5s",
					((Avg)context).ttitlemenu.getFlagName(position),
					position,
					((Avg)context).globaldata.flags.getTitleMenuFlag(position));
		} else if(mode == ModeAlbumFlagMenu) {
			name = String.format("CG%03d %-5s", position,
					((Avg)context).globaldata.flags.getAlbumFlag(position));
		} else if(mode == ModeMemoryFlagMenu) {
			name = String.format("Memory%02d %-5s", position,
					((Avg)context).globaldata.flags.getMemoryFlag(position));
		} else if(mode == ModeSelectFlagMenu) {
			name = String.format("Select%02d %d", position,
					((Avg)context).globaldata.flags.getSelectFlag(position));
		} else if(mode == ModeOtherFlagMenu) {
			if(position == OtherMenuIDAdult) {
				name = String.format("%8s %-5s", DebugMenuCaptionAdultFlag, 
						((Avg)context).settings.adultMode);
			} else if(position == OtherMenuIDBuy) {
				name = String.format("%8s %-5s", DebugMenuCaptionBuyFlag, 
						((Avg)context).authentication.bought);
			}
		} else if(mode == ModeLocalFlagMenu) {
			if(position < ((Avg)context).settings.localFlagSize) {
				name = String.format("f%02d %d", position, 
						((Avg)context).localdata.flags.getLocalFlag(position));
			} else {
				// Rows past localFlagSize also show their index inside the second range. For
				// example, with localFlagSize 20, position 22 gives "f22(w02) " followed by the
				// value.
				name = String.format("f%02d(w%02d) %d", position,
						position - ((Avg)context).settings.localFlagSize,
						((Avg)context).localdata.flags.getLocalFlag(position));
			}
		} else if(mode == ModeScriptMenu) {
			name = ScriptMenuID[position];
		}
		return name;
	}
	
	/** フラグ入力時のダイアログを表示する。 */
	private void showFlagMenuDialog() {
		// Builds a vertical stack: a display row with the value text and the minus and clear
		// buttons, then two rows of five digit buttons.
		LinearLayout layoutBase = new LinearLayout(context);
		layoutBase.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout layoutDisplay = new LinearLayout(context);
		layoutDisplay.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout layoutButton0 = new LinearLayout(context);
		layoutButton0.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout layoutButton1 = new LinearLayout(context);
		layoutButton1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout layoutButton2 = new LinearLayout(context);
		layoutButton2.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout layoutClear = new LinearLayout(context);
		layoutClear.setOrientation(LinearLayout.HORIZONTAL);
		layoutClear.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams paramClear = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramClear.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT; 
		layoutClear.setLayoutParams(paramClear);
		
		// TextView設定
		tvFlagMenu = new TextView(context);
		// Uses lastPosition, which the item click listener set just before this call. The typed
		// value always starts at 0, not at the flag's current value.
		stringFlagMenu = getFlagName(lastPosition) + "\n\n";
		intFlagMenu = 0;
		tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
		tvFlagMenu.setPadding(8, 4, 0, 4);
		
		// One listener serves every button. It tells them apart by the integer tag set on each.
		ClickListener listener = new ClickListener();
		
		// Button設定
		Button bt0 = new Button(context);
		bt0.setText(" ０ ");
		// Tags 0 to 9 mean that digit, 10 flips the sign and 11 clears, as handled in
		// ClickListener.onClick.
		bt0.setTag(0);
		bt0.setOnClickListener(listener);
		Button bt1 = new Button(context);
		bt1.setText(" １ ");
		bt1.setTag(1);
		bt1.setOnClickListener(listener);
		Button bt2 = new Button(context);
		bt2.setText(" ２ ");
		bt2.setTag(2);
		bt2.setOnClickListener(listener);
		Button bt3 = new Button(context);
		bt3.setText(" ３ ");
		bt3.setTag(3);
		bt3.setOnClickListener(listener);
		Button bt4 = new Button(context);
		bt4.setText(" ４ ");
		bt4.setTag(4);
		bt4.setOnClickListener(listener);
		Button bt5 = new Button(context);
		bt5.setText(" ５ ");
		bt5.setTag(5);
		bt5.setOnClickListener(listener);
		Button bt6 = new Button(context);
		bt6.setText(" ６ ");
		bt6.setTag(6);
		bt6.setOnClickListener(listener);
		Button bt7 = new Button(context);
		bt7.setText(" ７ ");
		bt7.setTag(7);
		bt7.setOnClickListener(listener);
		Button bt8 = new Button(context);
		bt8.setText(" ８ ");
		bt8.setTag(8);
		bt8.setOnClickListener(listener);
		Button bt9 = new Button(context);
		bt9.setText(" ９ ");
		bt9.setTag(9);
		bt9.setOnClickListener(listener);
		Button btMinus = new Button(context);
		btMinus.setText(" － ");
		btMinus.setTag(10);
		btMinus.setOnClickListener(listener);
		Button btClear = new Button(context);
		btClear.setText(" Ｃ ");
		btClear.setTag(11);
		btClear.setOnClickListener(listener);
		
		// The right-gravity container puts minus and clear at the right end of the display row.
		layoutClear.addView(btMinus);
		layoutClear.addView(btClear);
		
		layoutDisplay.addView(tvFlagMenu);
		layoutDisplay.addView(layoutClear);
		
		layoutButton0.addView(bt0);
		layoutButton0.addView(bt1);
		layoutButton0.addView(bt2);
		layoutButton0.addView(bt3);
		layoutButton0.addView(bt4);
		
		layoutButton1.addView(bt5);
		layoutButton1.addView(bt6);
		layoutButton1.addView(bt7);
		layoutButton1.addView(bt8);
		layoutButton1.addView(bt9);
		
		layoutBase.addView(layoutDisplay);
		// Digits 0 to 4 on the first keypad row and 5 to 9 on the second.
		layoutBase.addView(layoutButton0);
		layoutBase.addView(layoutButton1);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(layoutBase);
		dialog.setPositiveButton("決定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Applies the typed number by mode. Global, select and local flags receive it as
				// an int, and the script branch passes it to nextScript with scriptJump.
				// ClickListener's clamping keeps the cast within int range.
				if(mode == ModeGlobalFlagMenu) {
					((Avg)context).globaldata.flags.setGlobalFlag(
							lastPosition, (int)intFlagMenu);
				} else if(mode == ModeSelectFlagMenu) {
					((Avg)context).globaldata.flags.setSelectFlag(
							lastPosition, (int)intFlagMenu);
				} else if(mode == ModeLocalFlagMenu) {
					((Avg)context).localdata.flags.setLocalFlag(
							lastPosition, (int)intFlagMenu);
				} else if(mode == ModeScriptMenu) {
					((Avg)context).tScript.nextScript(scriptJump, (int)intFlagMenu);
					
					((Avg)context).tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
					((Avg)context).localdata.script.setBGM(null, 0);
					
					((Avg)context).tcanvas.destroyCGImage();
					((Avg)context).tMessage.meswin.setFaceWindow("clear");
					((Avg)context).tMessage.meswin.clearString();
					((Avg)context).tMessage.meswin.setVisible(false);
					
					((Avg)context).tcanvas.setBGPos(0, 0);
					((Avg)context).tcanvas.loadBGColor(0xff000000);
					((Avg)context).tcanvas.setWipe(TCanvas.WipeFade, null, 0);
					
					// After the jump and the screen reset, pushes a script status named
					// ScriptMenuID[0] with counter 1 onto the local script stack.
					ScriptStatus data = new ScriptStatus();
					data.name = ScriptMenuID[0];
					data.counter = 1;
					((Avg)context).localdata.script.pushStack(data);
					
					// メニューを閉じる
					mode = ModeMainMenu;
					// mode is forced to ModeMainMenu first, so back takes the close branch and
					// removes the whole overlay instead of returning to the main menu.
					back();
				}
				// Redraws the rows so a changed flag value shows at once.
				listAdapter.notifyDataSetChanged();
			}
		});
		// Does nothing but dismiss, so the typed value is dropped and no flag changes.
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 取消
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// キャンセルされたとき
			}
		});
		// Back and outside touches dismiss the dialog through the empty cancel listener, with the
		// same effect as cancel.
		dialog.setCancelable(true);
		dialog.create().show();
	}
	
	/** ステータスを描画する。 */
	public void statusRender() {
		// Does nothing while the status text is off. Otherwise it shows the current script name
		// and counter over source size, on the bottom-aligned line below a leading newline.
		if(textView != null) {
			String str = "";
			str += "\n" + ((Avg)context).localdata.script.getStatus().getName() + ": " +
					((Avg)context).tScript.getScriptCounter() + "/" +
					((Avg)context).tScript.getScriptSourceSize();
			textView.setText(str);
		}
	}
	
	// *********************
	// Listener
	// *********************
	/** ListViewのクリックリスナ。選択したアイテムにより、描画メニューを決定する。 */
	private final AdapterView.OnItemClickListener onItemClickListener =
		new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			// Stored before anything else, so getFlagName in the dialog and the confirm handler
			// both act on the tapped row.
			lastPosition = position;
			if(mode == ModeMainMenu) {
				switch(position) {
				case MainMenuIDGlobalFlag:
					makeFlagMenu(ModeGlobalFlagMenu);
					break;
				case MainMenuIDTitleFlag:
					makeFlagMenu(ModeTitleFlagMenu);
					break;
				case MainMenuIDAlbumFlag:
					makeFlagMenu(ModeAlbumFlagMenu);
					break;
				case MainMenuIDMemoryFlag:
					makeFlagMenu(ModeMemoryFlagMenu);
					break;
				case MainMenuIDSelectFlag:
					makeFlagMenu(ModeSelectFlagMenu);
					break;
				case MainMenuIDOtherFlag:
					makeFlagMenu(ModeOtherFlagMenu);
					break;
				case MainMenuIDLocalFlag:
					makeFlagMenu(ModeLocalFlagMenu);
					break;
				case MainMenuIDScript:
					makeFlagMenu(ModeScriptMenu);
					break;
				// Toggles the status text without leaving the main menu, so mode stays
				// ModeMainMenu.
				case MainMenuIDStatus:
					if(textView == null) {
						showTextView();
					} else {
						hideTextView();
					}
					break;
				}
			} else if(mode == ModeGlobalFlagMenu) {
				// 変更
				showFlagMenuDialog();
			} else if(mode == ModeTitleFlagMenu) {
				// 変更
				((Avg)context).globaldata.flags.setTitleMenuFlag(
						position,
						!((Avg)context).globaldata.flags.getTitleMenuFlag(position));
				// リスト更新
				listAdapter.notifyDataSetChanged();
			} else if(mode == ModeAlbumFlagMenu) {
				// 変更
				((Avg)context).globaldata.flags.setAlbumFlag(
						position,
						!((Avg)context).globaldata.flags.getAlbumFlag(position));
				// Boolean submenus change the flag right away and refresh, with no dialog.
				listAdapter.notifyDataSetChanged();
			} else if(mode == ModeMemoryFlagMenu) {
				// 変更
				((Avg)context).globaldata.flags.setMemoryFlag(
						position,
						!((Avg)context).globaldata.flags.getMemoryFlag(position));
				listAdapter.notifyDataSetChanged();
			} else if(mode == ModeSelectFlagMenu) {
				// 変更
				showFlagMenuDialog();
			} else if(mode == ModeOtherFlagMenu) {
				// 変更
				if(position == OtherMenuIDAdult) {
					// 成人指定
					((Avg)context).settings.adultMode = !((Avg)context).settings.adultMode;
				} else if(position == OtherMenuIDBuy) {
					// 購入
					((Avg)context).authentication.bought = !((Avg)context).authentication.bought;
					((Avg)context).authentication.save();
				}
				// Only the bought flag is saved here through authentication.save. adultMode is
				// changed in settings with no save call.
				listAdapter.notifyDataSetChanged();
			} else if(mode == ModeLocalFlagMenu) {
				// 変更
				showFlagMenuDialog();
			} else if(mode == ModeScriptMenu) {
				// スクリプトジャンプ
				scriptJump = ScriptMenuID[position];
				// scriptJump must be set before the dialog, because the confirm handler reads it
				// when applying the jump.
				showFlagMenuDialog();
			}
		}
	};
	
	/** ListViewの長押しリスナ。 */
	private final AdapterView.OnItemLongClickListener onItemLongClickListener =
		new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returning true consumes the long press, so it does nothing and no click fires after
			// it.
			return true;
		}
	};
	
	/** ボタンクリックリスナ。フラグ入力用ダイアログに配置される。 */
	class ClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Turns the Integer tag back into an int by string conversion and parsing. Only tags 0
			// to 11 are set, in showFlagMenuDialog.
			int num = Integer.parseInt(v.getTag()+"");
			if(num <= 9) {
				// ０～９
				if(intFlagMenu >= 0) {
					intFlagMenu = intFlagMenu * 10 + num;
					// Example: 999999999 then 9 gives 9999999999, which clamps to 2147483647.
					// Values stay within int range, so the long multiply cannot overflow.
					if(intFlagMenu > Integer.MAX_VALUE) {
						intFlagMenu = Integer.MAX_VALUE;
					}
				} else {
					intFlagMenu = intFlagMenu * 10 - num;
					if(intFlagMenu < Integer.MIN_VALUE) {
						intFlagMenu = Integer.MIN_VALUE;
					}
				}
			} else if(num == 10) {
				// 符号変更
				intFlagMenu *= -1;
				// Negating -2147483648 gives 2147483648, which is above the int range and is
				// clamped to 2147483647.
				if(intFlagMenu > Integer.MAX_VALUE) {
					intFlagMenu = Integer.MAX_VALUE;
				}
			} else if(num == 11) {
				// クリア
				intFlagMenu = 0;
			}
			// Redraws the caption plus the current number after every key press.
			tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
		}
	}
	
	// *********************
	// Adapter
	// *********************
	private class ListAdapter extends BaseAdapter {
		private Context context;
		private List<Status> list;
		
		public ListAdapter(Context context) {
			this.context = context;
			list = new ArrayList<Status>();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Every row is clickable, including submenu placeholders.
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Status item = (Status)getItem(position);
			
			ViewHolder holder;
			// Reuses recycled row views, and the ViewHolder in the tag avoids building a new
			// TextView for each row.
			if(convertView == null) {
				holder = new ViewHolder();
				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0, 4, 0, 4);
				holder.tvCaption.setTextSize(FontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);
				
				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				linearLayout.addView(holder.tvCaption);
				
				convertView = linearLayout;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Main menu rows show their stored caption, and all submenu rows ask getFlagName.
			// ModeHidden matches no case, so a recycled view keeps its old text.
			switch(mode) {
			case ModeMainMenu:
				holder.tvCaption.setText(item.getCaption());
				break;
			case ModeGlobalFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeTitleFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeAlbumFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeMemoryFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeSelectFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeOtherFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeLocalFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeScriptMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			}
			return convertView;
		}
		
		/**
		 * Null is accepted and is used for the submenu placeholder rows.
		 */
		public void addItem(String caption) {
			list.add(new Status(caption));
		}
		
		/**
		 * Used before each rebuild, so the row count always matches the current mode.
		 */
		public void clearItem() {
			list.clear();
		}	
	}
	
	/** ViewHolder。 */
	private class ViewHolder {
		/**
		 * The one caption view inside each row's LinearLayout.
		 */
		TextView tvCaption;
	}
	
	// *********************
	// Status
	// *********************
	private class Status {
		/** 表示テキスト */
		private String caption;
		
		/**
		 * Caption stays null for submenu rows.
		 */
		public Status(String caption) {
			this.caption = caption;
		}
		
		/**
		 * Read only in ModeMainMenu by getView.
		 */
		public String getCaption() {
			return this.caption;
		}
	}
}
