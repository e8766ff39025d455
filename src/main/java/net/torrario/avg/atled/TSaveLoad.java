/*
 * Shows a slide-in save/load panel over the game surface and drives it with a per-call phase
 * machine. showSave or showLoad builds a SaveLoad panel with 21 slot rows and switches the host to
 * PSaveLoadTick. tick then starts the slide-in and waits until the panel is hidden. It then either
 * restores the caller's phase or, after a successful load, fetches each missing image and BGM file
 * one at a time before handing the loaded data to the host. Saving writes a data file and a
 * thumbnail per slot. Deleting removes both files and recomputes which slot 1–20 has the newest
 * timestamp.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TSaveLoad {

	/**
	 * Phases of tick, separate from the host phase: show (0, 1, 2), close detection (3), per-file
	 * download (4, 5) and final hand-over (6).
	 */
	private final static int PhaseShow = 0;

	private final static int PhaseShow1 = 1;

	private final static int PhaseShowWait = 2;

	private final static int PhaseTick = 3;

	private final static int PhaseLoadDL1 = 4;

	private final static int PhaseLoadDL2 = 5;

	private final static int PhaseLoadEnd = 6;

	/**
	 * Pieces joined by makeFileName and makeThumbnailName, e.g. slot 3 gives "save/data03.save"
	 * and "save/thumb03.jpg".
	 */
	private final static String SaveFilePath = "save/";

	private final static String SaveFileData = "data";

	private final static String SaveFileThumbnail = "thumb";

	private final static String SaveExtData = ".save";

	private final static String SaveExtThumbnail = ".jpg";

	private Context context;

	private TScreenStatus tScreenStatus;

	private SaveLoad saveload;

	private AbsoluteLayout absoluteLayout;

	/**
	 * Current step of tick; it is set by show's animation listener as well as by tick itself.
	 */
	private int phase;

	/**
	 * Host phase restored when the panel closes without a completed load.
	 */
	private int returnPhase;

	/**
	 * Data read by load(); null means nothing was loaded, which makes tick return to returnPhase
	 * instead of downloading.
	 */
	private LocalData localdata;

	/**
	 * Slot 1–20 with the latest timestamp, or -1 if none; its row text ends in " new". Slot 0 is
	 * never scanned, so it is never marked.
	 */
	private int newIndex;

	/**
	 * Files still to check, consumed from the front by PhaseLoadDL1 and PhaseLoadDL2.
	 */
	private List<String> downloadList;

	TSaveLoad(Context context, TScreenStatus tScreenStatus,
			AbsoluteLayout absoluteLayout) {
		this.context = context;
		this.tScreenStatus = tScreenStatus;
		this.absoluteLayout = absoluteLayout;
	}

	/**
	 * Builds a save-mode panel, which starts invisible inside absoluteLayout, and starts the phase
	 * machine at PhaseShow.
	 */
	public void showSave(int returnPhase) {
		this.returnPhase = returnPhase;
		saveload = new SaveLoad(SaveLoad.ModeSave);
		((Avg) context).setPhase(TStatus.PSaveLoadTick);
		phase = PhaseShow;
	}

	public void showLoad(int returnPhase) {
		this.returnPhase = returnPhase;
		// Cleared so that closing the panel without picking a slot returns to returnPhase.
		localdata = null;
		saveload = new SaveLoad(SaveLoad.ModeLoad);
		((Avg) context).setPhase(TStatus.PSaveLoadTick);
		phase = PhaseShow;
	}

	public void hide() {
		if (saveload != null)
			saveload.hide();
	}

	public boolean getVisible() {
		return saveload != null && saveload.getVisibility();
	}

	/**
	 * Advances one step per call; saveload must be non-null for every phase except PhaseLoadDL1.
	 */
	public void tick() {
		switch (phase) {
		// show() reads layout.getHeight() for the slide distance, so it runs one call after the
		// panel is built rather than at once.
		case PhaseShow:
			phase = PhaseShow1;
			break;
		case PhaseShow1:
			saveload.show();
			phase = PhaseShowWait;
			break;
		// Stays here until show's onAnimationEnd sets PhaseTick.
		case PhaseShowWait:
			break;
		case PhaseTick:
			// The panel only turns invisible in hide's onAnimationEnd, so this branch waits for
			// the slide-out to finish.
			if (saveload.getVisibility() == false) {
				if (saveload.mode == SaveLoad.ModeSave) {
					((Avg) context).setPhase(returnPhase);
					saveload = null;
				} else if (saveload.mode == SaveLoad.ModeLoad) {
					if (localdata != null) {
						// Collects every non-null image file name plus the BGM of the loaded data;
						// each entry is checked against the pack in PhaseLoadDL1.
						downloadList = new ArrayList<String>();
						for (int i = 0; i < localdata.image.length; i++) {
							String fileName = localdata.image[i].getFileName();
							if (fileName != null)
								downloadList.add(fileName);
						}
						String bgm = localdata.script.getBGM();
						if (bgm != null)
							downloadList.add(bgm);
						phase = PhaseLoadDL1;
					} else {
						((Avg) context).setPhase(returnPhase);
						saveload = null;
					}
				}
			}
			break;
		case PhaseLoadDL1:
			// Handles one file per call. A file reported FileNotImported is requested and the
			// phase waits in DL2; any other status just drops the entry. An empty list ends the
			// loop at PhaseLoadEnd.
			if (downloadList != null && downloadList.size() > 0) {
				String path = downloadList.get(0);
				int packstatus = ((Avg) context).tstorage.isFileExistsPack(path);
				if (packstatus == TStorage.FileNotImported) {
					((Avg) context).tHttp.executeCgi(path, "this", "pack", true);
					phase = PhaseLoadDL2;
				} else {
					downloadList.remove(0);
				}
			} else {
				phase = PhaseLoadEnd;
			}
			break;
		case PhaseLoadDL2:
			// Reads and clears the request status. Cancel aborts the whole load and restores
			// returnPhase. Any other status drops the file and moves on to the next one.
			int status = ((Avg) context).tHttp.getErrorStatus();
			((Avg) context).tHttp.clearErrorStatus();
			if (status == THttp.StatusCancel) {
				((Avg) context).setPhase(returnPhase);
				saveload = null;
				downloadList = null;
			} else {
				downloadList.remove(0);
				phase = PhaseLoadDL1;
			}
			break;
		case PhaseLoadEnd:
			((Avg) context).ttitlemenu.hide();
			((Avg) context).cleanScript();
			((Avg) context).localdata = localdata.clone();
			((Avg) context).setPhase(TStatus.PScriptLoadStart);
			((Avg) context).tcanvas.setWipe(TCanvas.WipeFade, null, 0);
			saveload = null;
			downloadList = null;
			break;
		}
	}

	/**
	 * Writes the current data and a canvas thumbnail to slot index. Slot 0 is skipped when
	 * auto-save is off or the memory-mode flag is set. While the message window is hidden, the
	 * saved message is nulled during the write and restored afterwards.
	 */
	public void save(int index) {
		if (index == 0 && (((Avg) context).localdata.script.getAutoSave() == false || ((Avg) context).isMemorymodeFlag())) {
			return;
		}
		String message = ((Avg) context).localdata.script.getMessage();
		if (((Avg) context).tMessage.meswin.getVisible() == false)
			((Avg) context).localdata.script.setMessage(null);
		((Avg) context).tstorage.saveLocalData(((Avg) context).localdata,
				makeFileName(index));
		((Avg) context).tcanvas.makeThumbnail(makeThumbnailName(index));
		if (((Avg) context).tMessage.meswin.getVisible() == false)
			((Avg) context).localdata.script.setMessage(message);
		// Rows are refreshed only while the panel exists. Saving to slot 7 when newIndex is 3 sets
		// newIndex to 7 and rebuilds rows 7 and 3, moving the " new" mark. Saving slot 0 rebuilds
		// only row 0.
		if (saveload != null) {
			int temp = -1;
			if (index > 0) {
				if (index != newIndex) {
					temp = newIndex;
					newIndex = index;
				}
			}
			saveload.setItem(index, true);
			if (temp != -1) {
				saveload.setItem(temp, true);
			}
			saveload.listAdapter.notifyDataSetChanged();
		}
		((Avg) context).tstorage.saveGlobalData();
	}

	/**
	 * Starts from a clone of the current data so that fields absent from the file keep their
	 * current values. On failure, localdata is reset to null and false is returned, which keeps
	 * the panel open.
	 */
	private boolean load(int index) {
		localdata = ((Avg) context).localdata.clone();
		boolean result = ((Avg) context).tstorage.loadLocalData(localdata, makeFileName(index));
		if (!result)
			localdata = null;
		return result;
	}

	/**
	 * Removes both files of the slot. If that slot held the newest save, it rescans slots 1–20.
	 */
	private void delete(int index) {
		((Avg) context).tstorage.rm(makeFileName(index));
		((Avg) context).tstorage.rm(makeThumbnailName(index));
		if (index == newIndex) {
			newIndex = -1;
			String newTimeStamp = "";
			// Timestamps are compared as strings starting from "", so any non-empty stamp wins the
			// first comparison. On ties the lower slot is kept because the test is strictly
			// greater.
			for (int i = 1; i < SaveLoad.SaveFileCount; i++) {
				String fileData = makeFileName(i);
				String timeStamp = ((Avg) context).tstorage.getTimeStamp2(fileData);
				if (timeStamp != null && timeStamp.compareTo(newTimeStamp) > 0) {
					newTimeStamp = timeStamp;
					newIndex = i;
				}
			}
			if (newIndex != -1) {
				saveload.setItem(newIndex, true);
			}
		}
		saveload.setItem(index, true);
		saveload.listAdapter.notifyDataSetChanged();
	}

	/**
	 * "%02d" pads to two digits: 5 gives "save/data05.save" and 20 gives "save/data20.save".
	 */
	private final String makeFileName(int index) {
		return SaveFilePath + SaveFileData + String.format("%02d", index)
				+ SaveExtData;
	}

	private final String makeThumbnailName(int index) {
		return SaveFilePath + SaveFileThumbnail + String.format("%02d", index)
				+ SaveExtThumbnail;
	}

	/**
	 * The panel view: a vertical layout holding the slot list above a bar with a close button.
	 * mode sets the colors, which rows are enabled and what a tap does.
	 */
	private class SaveLoad {

		private final static int ModeSave = 0;

		private final static int ModeLoad = 1;

		/**
		 * Slot 0 is the auto-save slot; slots 1–20 are manual.
		 */
		private final static int SaveFileCount = 21;

		private final static int SaveBackgroundColor = 0xE0200000;

		private final static int LoadBackgroundColor = 0xE0002020;

		private final static int SaveSelectorColor = 0xE0C04040;

		private final static int LoadSelectorColor = 0xE040C0C0;

		private final static int DateFontEnabledColor = 0xFF00E0E0;

		private final static int DateFontDisabledColor = 0xFF008080;

		private final static int FontEnabledColor = 0xFFE0E0E0;

		private final static int FontDisabledColor = 0xFF808080;

		private final static int ThumbnailHeight = 72;

		private final static int CaptionFontSize = 16;

		private final static int FontSize = 14;

		private final static int MessageFontSize = 12;

		/**
		 * Row texts that mark an unused or unreadable slot and a corrupted slot. isEnabled and the
		 * click handlers detect them by searching the row text.
		 */
		private final static String StringNoData1 = "---- 未使用 ----";

		private final static String StringNoData2 = "---データ破損---";

		private final static String StringAUTO = "     AUTO ";

		private final static String StringDATA = "    DATA";

		private int mode;

		private LinearLayout layout;

		private ListAdapter listAdapter;

		private ListView listView;

		private Button button;

		/**
		 * True while a slide animation runs; it blocks row taps, the close button and row
		 * enabling.
		 */
		private boolean isAnime;

		/**
		 * Slot chosen before a confirmation dialog opens, read when the dialog's positive button
		 * is pressed.
		 */
		private int lastSelectIndex;

		SaveLoad(int mode) {
			this.mode = mode;
			// The default bar height is 48. At density 2 or more it becomes 32×density, e.g.
			// density 3 gives 96, and the button width scales with it: 80×96/48 = 160.
			int ButtonHeight = 48;
			if (tScreenStatus.density >= 2) {
				ButtonHeight = (int) (32 * tScreenStatus.density);
			} else {
				if (TCanvas.getPixelDensity(context) >= 2) {
					ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));
				}
			}

			layout = new LinearLayout(context);
			layout.setLayoutParams(new AbsoluteLayout.LayoutParams(
					tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout
					.setBackgroundColor(mode == ModeSave ? SaveBackgroundColor
							: LoadBackgroundColor);
			LinearLayout layout1 = new LinearLayout(context);
			layout1.setGravity(Gravity.CENTER);
			BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back);
			layout1.setBackgroundDrawable(bd);
			layout1.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			listAdapter = new ListAdapter(context);
			listView = new ListView(context);
			// The list height leaves room for the close bar underneath.
			listView
					.setLayoutParams(new AbsoluteLayout.LayoutParams(
							tScreenStatus.surfaceWidth,
							tScreenStatus.surfaceHeight - ButtonHeight,
							tScreenStatus.left, tScreenStatus.top));
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			listView.setOnItemClickListener(saveLoadOnItemClickListener);
			listView.setOnItemLongClickListener(saveLoadOnItemLongClickListener);
			listView.setCacheColorHint(0);
			listView.setSelector(new PaintDrawable(mode == ModeSave ? SaveSelectorColor
					: LoadSelectorColor));
			button = new Button(context);
			button.setBackgroundResource(R.drawable.xml_close_button);
			button.setText("閉じる");
			button.setHeight(ButtonHeight);
			button.setWidth((int)(80 * ((float)ButtonHeight / 48)));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isAnime == false)
						hide();
				}
			});
			layout1.addView(button);
			layout.addView(listView);
			layout.addView(layout1);
			absoluteLayout.addView(layout);
			// Same newest-slot scan as in delete(), done before the rows are built so the " new"
			// suffix is right from the start.
			newIndex = -1;
			String newTimeStamp = "";
			for (int i = 1; i < SaveFileCount; i++) {
				String fileData = makeFileName(i);
				String timeStamp = ((Avg) context).tstorage.getTimeStamp2(fileData);
				if (timeStamp != null && timeStamp.compareTo(newTimeStamp) > 0) {
					newTimeStamp = timeStamp;
					newIndex = i;
				}
			}
			// Rows are added in slot order 0..20, so list position equals slot index. changeItem
			// and the click handlers rely on this.
			for (int i = 0; i < SaveFileCount; i++) {
				setItem(i, false);
			}
			layout.setVisibility(View.INVISIBLE);
			isAnime = false;
		}

		/**
		 * Slides the panel down from above its own height over 250 ms. It becomes visible when the
		 * animation starts, and PhaseTick is set at the end so tick can watch for closing.
		 */
		private void show() {
			TranslateAnimation transrate = new TranslateAnimation(0, 0,
					-layout.getHeight(), 0);
			transrate.setDuration(250);
			transrate.setFillAfter(true);
			transrate.setFillEnabled(true);
			transrate.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					saveload.listAdapter.notifyDataSetChanged();
					phase = PhaseTick;
					isAnime = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					saveload.layout.setVisibility(View.VISIBLE);
				}

			});
			layout.setAnimation(transrate);
			listAdapter.notifyDataSetChanged();
			((Avg) context).tcanvas.invalidate();
			isAnime = true;
		}

		/**
		 * Slides the panel up over 250 ms. At the end it is made invisible, removed from
		 * absoluteLayout and the key state is cleared. The invisibility is what tick's PhaseTick
		 * waits for.
		 */
		private void hide() {
			TranslateAnimation transrate = new TranslateAnimation(0, 0, 0,
					-layout.getHeight());
			transrate.setDuration(250);
			transrate.setFillAfter(true);
			transrate.setFillEnabled(true);
			transrate.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					layout.setVisibility(View.INVISIBLE);
					absoluteLayout.removeView(layout);
					((Avg) context).tKey.clear();
					((Avg) context).tKey.clearKeyCode();
					isAnime = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			layout.setAnimation(transrate);
			listAdapter.notifyDataSetChanged();
			((Avg) context).tcanvas.invalidate();
			isAnime = true;
		}

		private boolean getVisibility() {
			return layout.getVisibility() == View.VISIBLE;
		}

		/**
		 * Builds or rebuilds the row for one slot. The thumbnail keeps the surface aspect ratio:
		 * an 800×480 surface at magnification 2 gives 800×72/480 = 120, times 2 = 240 wide and 144
		 * high.
		 */
		public void setItem(int index, boolean change) {
			int width = (int) (tScreenStatus.surfaceWidth * ThumbnailHeight
					/ tScreenStatus.surfaceHeight * tScreenStatus.magnification);
			int height = (int) (ThumbnailHeight * tScreenStatus.magnification);
			byte[] data = null;
			Bitmap image;
			String fileData = makeFileName(index);
			String fileThumbnail = makeThumbnailName(index);
			String label = StringDATA;
			String stamp = ((Avg) context).tstorage.getTimeStamp(fileData);
			String caption = null;
			String message = null;

			// Row labels look like "     AUTO " for slot 0, "    DATA05" for slot 5 and "
			// DATA12" for slot 12.
			if (index == 0) {
				label = StringAUTO;
			} else if (index < 10) {
				label += "0" + index;
			} else {
				label += Integer.toString(index);
			}

			// With no timestamp, the slot shows as unused. Otherwise the stored strings are read
			// and str[0] must equal settings.imeienc (or debugFlag be set) to show caption str[1],
			// message str[2] and the thumbnail. A null str[0] becomes "error" and shows the
			// corrupted marker; other mismatches show the unused marker.
			if (stamp == null) {
				stamp = StringNoData1;
			} else {
				String[] str = ((Avg) context).tstorage.loadLocalDataStrings(
						((Avg) context).localdata, fileData);
				if (str != null && str[0] == null) {
					str[0] = "error";
				}
				if ((((Avg) context).debugFlag || (str != null && str[0]
						.equals(((Avg) context).settings.imeienc)))) {
					if (str != null) {
						LogUtil.log("----str[0];" + str[0]);
						caption = str[1];
						message = str[2];
					}
					data = ((Avg) context).tstorage.getStorage(fileThumbnail);
				} else {
					if (str != null && str[0].equals("error")) {
						stamp = StringNoData2;
					} else {
						stamp = StringNoData1;
					}
				}
			}

			// Stored thumbnails are scaled into the fixed-size bitmap. Undecodable bytes leave it
			// blank, and a missing file gives a transparent bitmap.
			if (data != null) {
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas2 = new Canvas(image);
				Bitmap image2 = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				if (image2 != null) {
					canvas2.drawBitmap(image2, null,
							new Rect(0, 0, width, height), null);
				}
			} else {
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				image.eraseColor(0);
			}
			// Row text is label, a space, the stamp, then " new" for the newest slot or four
			// spaces.
			if (change) {
				listAdapter.changeItem(index, image, label
						+ " "
						+ stamp
						+ (index == newIndex ? " new"
								: "    "), caption, message);
			} else {
				listAdapter.addItem(image, label + " " + stamp
						+ (index == newIndex ? " new" : "    "), caption, message);
			}
		}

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

			/**
			 * Every row is disabled during animation. In load mode, a row is enabled only if its
			 * text has neither marker. In save mode, every row except slot 0 is enabled.
			 */
			public boolean isEnabled(int position) {
				boolean result = false;
				if (isAnime == false) {
					Status status = (Status) getItem(position);
					result = mode == ModeLoad
							&& status.getDate().indexOf(StringNoData1) == -1
							&& status.getDate().indexOf(StringNoData2) == -1
							|| mode == ModeSave && position != 0;
				}
				return result;
			}

			/**
			 * Reuses a recycled row's holder. The caption view exists only if saveTitleEnabled was
			 * set when the row was created, and the same check guards its use below.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				int fontcolor;
				Status status = (Status) getItem(position);
				if (convertView == null) {
					holder = new ViewHolder();
					holder.tvDate = new TextView(context);
					holder.tvDate.setPadding(0, 4, 0, 4);
					holder.tvDate.setTextSize(FontSize);
					holder.tvDate.setTypeface(Typeface.create(TCanvas.gpFontFamily, Typeface.NORMAL));
					holder.tvDate.setBackgroundColor(0x80000000);
					holder.tvDate.setGravity(Gravity.CENTER_HORIZONTAL);
					holder.ivThumbnail = new ImageView(context);
					holder.ivThumbnail.setPadding(16, 4, 16, 4);
					if (((Avg) context).settings.saveTitleEnabled) {
						holder.tvCaption = new TextView(context);
						holder.tvCaption.setPadding(0, 4, 0, 0);
						holder.tvCaption.setTextSize(CaptionFontSize);
					}
					holder.tvMessage = new ExTextView(context);
					holder.tvMessage.setPadding(20, 0, 0, 8);
					holder.tvMessage.setTextSize(MessageFontSize);

					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout layout2 = new LinearLayout(context);
					layout2.setOrientation(LinearLayout.HORIZONTAL);
					layout2.setGravity(Gravity.CENTER_VERTICAL);
					LinearLayout layout3 = new LinearLayout(context);
					layout3.setOrientation(LinearLayout.VERTICAL);
					layout3.setGravity(Gravity.CENTER_HORIZONTAL);
					layout3.setLayoutParams(new LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT
							));
					layout.addView(holder.tvDate);
					layout2.addView(holder.ivThumbnail);
					if (((Avg) context).settings.saveTitleEnabled) {
						layout3.addView(holder.tvCaption);
					}
					layout3.addView(holder.tvMessage);
					layout.addView(layout2);
					layout2.addView(layout3);

					convertView = layout;

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Text color follows isEnabled, so rows that cannot be picked are greyed.
				boolean enabled = isEnabled(position);
				if (enabled) {
					LogUtil.log(position + ":enabled");
					fontcolor = FontEnabledColor;
				} else {
					fontcolor = FontDisabledColor;
				}
				holder.ivThumbnail.setImageBitmap(status.getThumbnail());
				holder.tvDate.setText(status.getDate());
				holder.tvDate.setTextColor(fontcolor);
				if (((Avg) context).settings.saveTitleEnabled) {
					holder.tvCaption.setText(status.getCaption());
					holder.tvCaption.setTextColor(fontcolor);
				}
				if (status.getMessage() != null) {
					holder.tvMessage.setExText(status.getMessage());
					holder.tvMessage.setTextColor(fontcolor);
				} else {
					holder.tvMessage.setExText("");
					holder.tvMessage.setTextColor(fontcolor);
				}
				return convertView;
			}

			public void addItem(Bitmap thumbnail, String date, String caption, String message) {
				list.add(new Status(thumbnail, date, caption, message));
			}

			public void changeItem(int index, Bitmap thumbnail, String date, String caption, String message) {
				((Status) getItem(index)).set(thumbnail, date, caption, message);
			}

			private class ViewHolder {
				ImageView ivThumbnail;
				TextView tvDate;
				TextView tvCaption;
				ExTextView tvMessage;
			}

		}

		/**
		 * Mutable row data, so changeItem can update a row in place without shifting list
		 * positions.
		 */
		private class Status {

			private Bitmap thumbnail;

			private String date;

			private String caption;

			private String message;
			
			public Status(Bitmap thumbnail, String date, String caption, String message) {
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}

			public void set(Bitmap thumbnail, String date, String caption, String message) {
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}

			public Bitmap getThumbnail() {
				return thumbnail;
			}

			public String getDate() {
				return date;
			}

			public String getMessage() {
				return message;
			}

			public String getCaption() {
				return caption;
			}
		}

		/**
		 * In load mode, a successful load() hides the panel and tick then starts the downloads. In
		 * save mode, a slot whose text lacks the unused marker (including a corrupted one) asks
		 * for confirmation before overwriting; an unused slot is saved at once.
		 */
		private final OnItemClickListener saveLoadOnItemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				if (isAnime == false) {
					if (mode == ModeLoad) {
						if (load(position)) {
							hide();
						}
					}
					if (mode == ModeSave) {
						Status status = (Status) ((ListView) parent)
								.getItemAtPosition(position);
						if (status.getDate().indexOf(StringNoData1) == -1) {
							lastSelectIndex = position;
							String message = status.getDate() + "\n\n"
									+ "上書きしますか？";
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									context);
							dialog.setMessage(message);
							dialog.setPositiveButton("上書き",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											save(lastSelectIndex);
										}
									});
							dialog.setNegativeButton("キャンセル",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							dialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
										}
									});
							dialog.setCancelable(true);
							dialog.create().show();
						} else {
							save(position);
						}
					}
				}
			}
		};

		/**
		 * Save mode only, slots 1–20 with data: asks for confirmation, then deletes. It returns
		 * true in every case, so the long press never also fires a tap.
		 */
		private final OnItemLongClickListener saveLoadOnItemLongClickListener = new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				if (mode == ModeSave && position > 0) {
					Status status = (Status) listView
							.getItemAtPosition(position);
					if (status.getDate().indexOf(StringNoData1) == -1) {
						lastSelectIndex = position;
						String message = status.getDate() + "\n\n" + "削除しますか？";
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								context);
						dialog.setIcon(R.drawable.ic_warning);
						dialog.setTitle("確認");
						dialog.setMessage(message);
						dialog.setPositiveButton("削除",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										delete(lastSelectIndex);
									}
								});
						dialog.setNegativeButton("キャンセル",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						dialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
									}
								});
						dialog.setCancelable(true);
						dialog.create().show();
					}
				}
				return true;
			}
		};
	}

}
