/*
 * Builds a translucent overlay that lists entries read from an XML resource, greys out entries
 * whose memory flag is not set, and passes the chosen entry's script file and label to the host
 * activity. The constructor turns each "file" element ("index,file,label,caption,thumbnail") into
 * a list item and leaves the overlay invisible. show() attaches it, and the caller then calls
 * tick() repeatedly: phase moves through the slide-down animation to an idle state. After hide()
 * slides it up, the next tick removes it and returns false. isAnime blocks taps, the close button
 * and the back key while an animation runs.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TMemoryMode {

	private static final int MemoryModeEnabledColor = 0xFFFFFFFF;
	private static final int MemoryModeDisabledColor = 0xFF808080;
	/**
	 * ARGB black at alpha 0xC0, so the scene behind stays partly visible.
	 */
	private static final int MemoryModeBackgroundColor = 0xC0000000;
	private static final int MemoryModeSelectCursorColor = 0x80808080;

	/**
	 * Image loaded in place of the thumbnail for rows whose memory flag is not set.
	 */
	private static final String MaskPartsFileName = "thum_mask";
	
	/**
	 * Default row text size. It is raised on density-1 screens, and a FontSize element in the XML
	 * replaces it.
	 */
	private static final int FontSize = 24;

	/**
	 * Folder prefix for thumbnails, chosen in the constructor from the pack data type. getView
	 * joins it with the entry's thumbnail name and ImageExt.
	 */
	private String ImagePath = "bg/";
	private String ImageExt = ".jpg";
	
	private ListAdapter listAdapter;
	private LinearLayout layout;
	private ListView listView;
	private Button button;


	/**
	 * True from the start of a show or hide animation until its onAnimationEnd. While it is set,
	 * list rows are disabled and close requests are ignored.
	 */
	private boolean isAnime;
	/**
	 * Starts at -1, which matches no case in tick. show() sets PhaseShow, and the animation
	 * callbacks move it to PhaseTick or PhaseFinish.
	 */
	private int phase;
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = 1;
	private static final int PhaseTick = 2;
	private static final int PhaseStart = 3;
	private static final int PhaseHide = 4;
	private static final int PhaseFinish = 5;



	//---------------------------------------------------
	// メイン外部インターフェース
	//---------------------------------------------------

	TMemoryMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus screeninfo){
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		this.tScreenStatus = screeninfo;
		
		int ButtonHeight;

		//フォントサイズチェック。小さい画面でフォントが小さすぎると見にくい
		fontSize = FontSize;
		// Example: 24 becomes 36 at density 1.
		if(screeninfo.density == 1) fontSize = (int)(fontSize * 1.5f);
		
		//ボタンサイズ調整
		ButtonHeight = 48;
		// Example: density 2 gives 64. Otherwise a pixel density of 2 or more is used the same
		// way, and anything lower keeps 48.
		if(screeninfo.density >= 2) ButtonHeight = (int)(32 * screeninfo.density);
		else if(TCanvas.getPixelDensity(context) >= 2) ButtonHeight = (int)(32 * TCanvas.getPixelDensity(context));
		
		
		//イメージパス(thum_○○の部分)
		ImagePath = "bg/";
		if(((Avg)context).settings.packDataType == Avg.Settings.PackDataTypeDefault) ImagePath = "bg/";
		else if(((Avg)context).settings.packDataType == Avg.Settings.PackDataTypeTrokiss) ImagePath = "bg/";
		else if(((Avg)context).settings.packDataType == Avg.Settings.PackDataTypeBloodyRondo) ImagePath = "ev/";
		else if(((Avg)context).settings.packDataType == Avg.Settings.PackDataTypeKimihagu) ImagePath = "ev/";
		
		if(((Avg)context).settings.fileExtIsImg)	ImageExt = ".img";

		//レイアウトのベース
		layout = new LinearLayout(context);
		// Covers exactly the drawing surface, at its offset inside the parent AbsoluteLayout.
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(screeninfo.surfaceWidth, screeninfo.surfaceHeight, screeninfo.left, screeninfo.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(MemoryModeBackgroundColor);
		
		LinearLayout layout2 = new LinearLayout(context);
		layout2.setGravity(Gravity.CENTER);
		
		BitmapDrawable backDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back);
		layout2.setBackgroundDrawable(backDrawable);
		layout2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	
		
		//リストの設定
		listAdapter = new ListAdapter(context);
		listView = new ListView(context);
		// Leaves ButtonHeight free for the button row. Example: a surface height of 480 with a 64
		// button leaves 416.
		listView.setLayoutParams(new AbsoluteLayout.LayoutParams(screeninfo.surfaceWidth, screeninfo.surfaceHeight-ButtonHeight, screeninfo.left, screeninfo.top));
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(memoryOnItemClickListener);
		listView.setOnItemLongClickListener(memoryOnItemLongClickListener);
		// A cache color hint of 0 (transparent) keeps the translucent background from being
		// painted over while scrolling.
		listView.setCacheColorHint(0);
		listView.setSelector(new PaintDrawable(MemoryModeSelectCursorColor));
		
		//ボタンの設定
		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setText("閉じる");
		button.setHeight(ButtonHeight);
		// Scales the base width of 80 by the same ratio as the height. Example: 64/48 × 80 =
		// 106.67, truncated to 106.
		button.setWidth((int)(80 * ((float)ButtonHeight / 48)));
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(!isAnime) hide();
			}
		});

		layout2.addView(button);

		//ベースにリストとボタンを配置
		layout.addView(listView);
		layout.addView(layout2);

		//全データ読み込み
		ArrayList<String> al = new ArrayList<String>();
		
		//XMLファイルの解析
		XmlResourceParser xmlres = context.getResources().getXml(R.xml.xml_memorylist);
		// Parse errors are swallowed, so any elements read before the failure are still used.
		try{
			int eventType = xmlres.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if(xmlres.getName().equals("file")){
						al.add(xmlres.nextText());
					}
					else if(xmlres.getName().equals("FontSize")){
						// Runs after the density adjustment, so a value from the XML replaces it
						// rather than being scaled.
						fontSize = Integer.parseInt(xmlres.nextText());
					}
				}
				eventType = xmlres.next();
			}
		}catch(IOException e){
		}catch(XmlPullParserException e){
		}
		xmlres.close();
		
		//テキストデータの最大個数チェック
		int maxcount = 0;
		int index, i;
		String fields[];
		// First pass only finds the highest index, which sizes the array below.
		for(i=0; i<al.size(); i++){
			fields = al.get(i).split(",");
			index = Integer.parseInt(fields[0]);
			if(index > maxcount)	maxcount = index;
		}

		//各テキスト個数決定
		String tdatasingle[][];
		// Holds one slot per index from 0 to the maximum. If an index appears twice, the later
		// element wins.
		tdatasingle = new String[maxcount+1][];
		int lastidx;
		String curstr;
		for(i=0; i<al.size(); i++){
			curstr = al.get(i);
			lastidx = curstr.indexOf(',');
			// Example: "3,a.txt,L1,Title,t01" gives index 3 and fields [a.txt, L1, Title, t01].
			index = Integer.parseInt(curstr.substring(0, lastidx));

			//個別のリストを変更したときはここ変更
			fields = curstr.substring(lastidx+1).split(",");
			tdatasingle[index] = fields;
		}
		
		//テキストデータを取り込む
		for(i=0; i<tdatasingle.length; i++){
			// A blank label is stored as null.
			if(tdatasingle[i][1].trim().equals(""))	tdatasingle[i][1] = null;
			// Items are added in index order, so a list position equals the index passed to
			// getMemoryFlag in isEnabled and getView.
			listAdapter.addItem(tdatasingle[i][0], tdatasingle[i][1], tdatasingle[i][2], tdatasingle[i][3]);
		}
		
		//初期化時点では不可視状態
		layout.setVisibility(View.INVISIBLE);

		//アニメフラグOFF
		isAnime = false;
		phase = -1;
	}

	//リストの個別コントロール変更
	private final OnItemClickListener memoryOnItemClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Taps during a slide animation are ignored.
			if(!isAnime){
				ListView lv = (ListView)parent;
				Status s = (Status)lv.getItemAtPosition(position);

				((Avg)context).memoryScriptFile = s.getFile();
				((Avg)context).memoryLabelName = s.getLabel();
				// The overlay starts sliding away while the BGM is stopped and cleared and a black
				// fade wipe is queued on the canvas.
				hide();
				
				((Avg)context).tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				((Avg)context).localdata.script.setBGM(null, 0);
				((Avg)context).tcanvas.loadBGColor(Color.BLACK);
				((Avg)context).tcanvas.setWipe(TCanvas.WipeFade, null, 0);
			}
		}
	};
	private final OnItemLongClickListener memoryOnItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returning true consumes the long press, so it does nothing and does not also count
			// as a click.
			return true;
		}		
	};

	/**
	 * Only attaches the overlay. The slide-in starts from show2 on the next tick, after the
	 * overlay has been added to the layout.
	 */
	public void show(){
		//実際に開始するときに命令で飛ばされるので、ボタンから直接飛ばされることはまず無い
		absoluteLayout.addView(layout);
		phase = PhaseShow;
	}
	private void show2(){
		// Slides from one full overlay height above into place. fillAfter keeps the final position
		// after the animation ends.
		TranslateAnimation transrate  = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {
				// The overlay only becomes visible when the animation actually begins, so it never
				// flashes at its resting position first.
				loadFilename = null;
				layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				isAnime = false;
				phase = PhaseTick;
			}			
		});
		
		// setAnimation does not run until the next draw. The canvas invalidate below requests that
		// draw.
		layout.setAnimation(transrate);
		isAnime = true;
		phase = PhaseShowWait;
		// Refreshing the rows makes isEnabled pick up the new isAnime value, so every row is
		// disabled during the slide.
		listAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}
	
	public void hide(){
		// Mirror of show2: slides the overlay up by its own height.
		TranslateAnimation transrate  = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;
				// The next tick sees PhaseFinish, detaches the overlay and returns false.
				phase = PhaseFinish;
			}			
		});

		layout.setAnimation(transrate);
		isAnime = true;
		phase = PhaseHide;
		listAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}
	
	/**
	 * True from the start of the show animation until the end of the hide animation.
	 */
	public boolean getVisibility(){
		return (layout.getVisibility() == View.VISIBLE);
	}

	/**
	 * Returns false only on the tick that removes the overlay. The back key, when no animation is
	 * running, starts hide() and skips phase handling for that tick.
	 */
	public boolean tick(TKey tkey){
		//キー入力チェック
		if(tkey.getKeyCode() == KeyEvent.KEYCODE_BACK && !isAnime){
			hide();
			return true;
		}
		
		switch(phase){
		case PhaseShow:
			show2();
			break;
		case PhaseTick:
			//特にこのクラスで使う命令はない。
			break;
		case PhaseHide:
			break;
		case PhaseFinish:
			absoluteLayout.removeView(layout);
			return false;
		// Polls for loadFilename in the pack. While it is missing, the phase stays the same. When
		// it exists, it is played as BGM and the phase goes idle. On any other result, a cancelled
		// HTTP status also goes idle, and otherwise a download is requested and polling continues.
		case PhaseStart:
			//ファイルの存在チェック(pack)
			switch(((Avg)context).tstorage.isFileExistsPack(loadFilename)){
			case TStorage.FileNotExists:
				//通信待ち状態に
				phase = PhaseStart;
				break;
			case TStorage.FileExists:
				//OK、再生
				((Avg)context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
				phase = PhaseTick;
				break;
			default:
				// The error status is cleared right after reading, so each error is acted on once.
				int status = ((Avg)context).tHttp.getErrorStatus();
				((Avg)context).tHttp.clearErrorStatus();
				if(status == THttp.StatusCancel){
					//再生不可能、ひとまずOKとしておく
					phase = PhaseTick;
				}
				else {
					//未ダウンロード		
					((Avg)context).tHttp.executeCgi(loadFilename, "this", "pack", true);
				}
				break;
			}
			break;
		}
		
		return true;
	}


	private Context context;
	private AbsoluteLayout absoluteLayout;
	private TScreenStatus tScreenStatus;
	/**
	 * Row text size applied by getView, after the constructor's density and XML adjustments.
	 */
	private int fontSize;

	//アダプタクラス
	private class ListAdapter extends BaseAdapter{
		private Context context;
		private List<Status> list;

		public ListAdapter(Context c){
			context = c;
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
			// A row is clickable only when no animation runs and its memory flag is set.
			return isAnime ? false : ((Avg)context).globaldata.flags.getMemoryFlag(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewHolder holder;
			Status s = (Status)getItem(position);
			
			// New rows hold an image followed by centred text. Recycled rows reuse the views
			// stored in the tag.
			if(convertView == null){
				holder = new ViewHolder();
				
				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0, 12, 0, 12);
				holder.tvCaption.setTextSize(fontSize);
				holder.tvCaption.setGravity(Gravity.CENTER);
				
				holder.imCaption = new ImageView(context);
				holder.imCaption.setPadding(8, 8, 8, 8);
				
				LinearLayout mLinearLayout = new LinearLayout(context);
				mLinearLayout.addView(holder.imCaption);
				mLinearLayout.addView(holder.tvCaption, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				v = mLinearLayout;
				v.setTag(holder);
			}
			else {
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}
			
			Bitmap bmp;
			
			// Example: ImagePath "bg/", thumbnail "t01" and ImageExt ".jpg" load "bg/t01.jpg",
			// scaled by the screen magnification.
			if(((Avg)context).globaldata.flags.getMemoryFlag(position)){
				//再生可能
				holder.tvCaption.setTextColor(MemoryModeEnabledColor);
				holder.tvCaption.setText(s.getCaption());
	
				bmp = ((Avg)context).tstorage.loadImage(ImagePath + s.getthumnail() + ImageExt);
				bmp = TCanvas.scalingBitmap(bmp, ((Avg)context).tScreenStatus.magnification);
				holder.imCaption.setImageBitmap(bmp);
			}
			else {
				//再生不可能
				holder.tvCaption.setTextColor(MemoryModeDisabledColor);
	
				bmp = ((Avg)context).tstorage.loadImage(MaskPartsFileName);
				bmp = TCanvas.scalingBitmap(bmp, ((Avg)context).tScreenStatus.magnification);
				holder.imCaption.setImageBitmap(bmp);
				// Rows without the flag hide their caption behind "？".
				holder.tvCaption.setText("？");
			}
			
			return v;
		}
		
		public void addItem(String file, String label, String caption, String thumnail){
			list.add(new Status(file, label, caption, thumnail));
		}
	}

	//ビューホルダー(テキストと画像ストリーム)
	private class ViewHolder {
		TextView tvCaption;
		ImageView imCaption;
	}

	//個別情報クラス
	private class Status {
		private String file;
		private String label;
		private String caption;
		private String thumnail;
		
		public Status(String file, String label, String caption, String thumnail){
			this.set(file, label, caption, thumnail);
		}
		
		public void set(String file, String label, String caption, String thumnail){
			this.file = file;
			this.label = label;
			this.caption = caption;
			this.thumnail = thumnail;
		}
		
		public String getFile(){
			return this.file;
		}
		public String getLabel(){
			return this.label;
		}
		public String getCaption(){
			return this.caption;
		}
		public String getthumnail(){
			return this.thumnail;
		}
	}
	

	/**
	 * Cleared when the show animation starts, and read by the PhaseStart branch of tick.
	 */
	private String loadFilename;
}
