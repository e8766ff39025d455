/*
 * Shows a slide-in list of background music tracks read from an XML resource, and plays the track
 * the user taps. The constructor builds the views and fills the adapter, show() attaches the
 * layout, and the caller then polls tick() each frame. tick() drives a phase machine: PhaseShow
 * starts the slide-in, animation listeners move to PhaseTick or PhaseFinish, a list click sets
 * PhasePlay so the next tick plays the file, and PhaseFinish removes the layout. The shared
 * isAnime flag blocks item clicks, row enabling and closing while an animation runs. Closing
 * during a busy HTTP transfer cancels it and shows a dialog that tick waits on before hiding.
 */
package net.torrario.avg.atled;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TBgmMode {
    private static final int FontSize = 24;
    /**
     * ARGB black with alpha 0xc0 (192 of 255), so the game stays faintly visible behind the list.
     */
    private static final int BgmModeBackgroundColor = 0xc0000000;
    private static final int BgmModeSelectCursorColor = 0x80808080;

    /**
     * tick acts only on PhaseShow, PhasePlay and PhaseFinish; the other phases are waiting states
     * that tick passes over.
     */
    private static final int PhaseShow = 0;
    private static final int PhaseShowWait = 1;
    private static final int PhaseTick = 2;
    private static final int PhasePlay = 3;
    private static final int PhaseHide = 4;
    private static final int PhaseFinish = 5;

    private Context context;
    private AbsoluteLayout absoluteLayout;
    private TScreenStatus tScreenStatus;
    private LinearLayout layout;
    private ListView listView;
    private ListAdapter listAdapter;
    private Button button;

    private int phase;
    /**
     * Set by an item click and read by tick in PhasePlay; cleared when the slide-in starts.
     */
    private String loadFilename;
    private boolean isAnime;
    /**
     * Non-null while waiting for a cancelled HTTP transfer to stop; tick checks this before
     * anything else.
     */
    private ProgressDialog progressDialog;

    // Font size of the list captions
    private int fontSize;

    private final AdapterView.OnItemClickListener bgmOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (!isAnime) {
                // Queue the selected BGM for playback
                ListView listView = (ListView) adapterView;
                Status item = (Status) listView.getItemAtPosition(i);
                // For example, file "title" gives "bgm/title.snd"; playback starts on the next
                // tick, not here.
                loadFilename = "bgm/" + item.getFile() + ".snd";
                phase = PhasePlay;
            }
        }
    };
    private final AdapterView.OnItemLongClickListener bgmOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so it neither plays a track nor triggers a
            // click.
            return true;
        }
    };

    TBgmMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
        this.context = context;
        this.absoluteLayout = absoluteLayout;
        this.tScreenStatus = tScreenStatus;

        // Default font size, enlarged on density 1.0 screens
        fontSize = FontSize;
        if (tScreenStatus.density == 1.0f) {
            // The compound assignment casts back to int: 24 * 1.5 gives 36.
            fontSize *= 1.5f;
        }

        // Height of the close button
        int height = 48;
        // For example, density 3.0 gives a 96 px button; otherwise the density estimated from the
        // canvas height is tried, and 48 px is kept below 2.0.
        if (tScreenStatus.density >= 2.0f) {
            height = (int) (32.0f * tScreenStatus.density);
        } else if (TCanvas.getPixelDensity(context) >= 2.0f) {
            height = (int) (32.0f * TCanvas.getPixelDensity(context));
        }

        // Root layout
        layout = new LinearLayout(context);
        layout.setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        tScreenStatus.surfaceWidth,
                        tScreenStatus.surfaceHeight,
                        tScreenStatus.left,
                        tScreenStatus.top
                )
        );
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(BgmModeBackgroundColor);

        // Close button layout
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setGravity(Gravity.CENTER);
        BitmapDrawable buttonFrame = (BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back);
        buttonLayout.setBackgroundDrawable(buttonFrame);
        buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // BGM list
        listAdapter = new ListAdapter(context);
        listView = new ListView(context);
        // The list is shorter by the button height, so the button row fits below it inside the
        // root layout.
        listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - height, tScreenStatus.left, tScreenStatus.top));
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(bgmOnItemClickListener);
        listView.setOnItemLongClickListener(bgmOnItemLongClickListener);
        listView.setCacheColorHint(Color.TRANSPARENT);
        PaintDrawable colorDrawable = new PaintDrawable(BgmModeSelectCursorColor);
        listView.setSelector(colorDrawable);

        // Close button
        button = new Button(context);
        button.setBackgroundResource(R.drawable.xml_close_button);
        button.setText("閉じる");
        button.setHeight(height);
        // Width keeps an 80:48 ratio to height: a 96 px height gives 160 px.
        button.setWidth((int)(80.0f*(height/48.0f)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Avg) context).tHttp.isBusy()) {
                    ((Avg) context).tHttp.cancel(false);
                    showWaitProgress();
                } else if (!isAnime) {
                    hide();
                }
            }
        });
        buttonLayout.addView(button);

        layout.addView(listView);
        layout.addView(buttonLayout);

		// Read the BGM list xml
		ArrayList<String> strs = new ArrayList<>();
		XmlResourceParser parser = this.context.getResources().getXml(R.xml.xml_bgmlist);
        try {
			for(int eventType = parser.getEventType();eventType!=XmlPullParser.END_DOCUMENT ;eventType=parser.next()){
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("file")) {
						strs.add(parser.nextText());
					} else if (parser.getName().equals("FontSize")) {
						fontSize = Integer.parseInt(parser.nextText());
					}
					break;
				default:
					break;
				}
			}
		} catch (IOException | XmlPullParserException e) {
		}
		parser.close();

		// Highest index among the entries
		int cnt = 0;
		for (int i = 0; i < strs.size(); i++) {
			String s = strs.get(i);
			// The first comma field is a numeric index; the largest one sizes the array below.
			s = s.split(",")[0];
			int k = Integer.parseInt(s);
			if (cnt < k)
				cnt = k;
		}

		// Entries are "index,file,caption"; store them by index
		String[][] bgmDatas = new String[cnt + 1][];
		for (int i = 0; i < strs.size(); i++) {
			String s = strs.get(i);
			int idx = s.indexOf(',');
			int j = Integer.parseInt(s.substring(0, idx));
			// For example, "2,title,Main Theme" gives idx 1, j 2 and bgmDatas[2] = {"title", "Main
			// Theme"}; a repeated index overwrites the earlier entry.
			bgmDatas[j] = s.substring(idx + 1).split(",");
		}

		// Fill the adapter
		for (int i = 0; i < bgmDatas.length; i++) {
			// Rows follow index order, not XML order; a literal backslash-n in a caption becomes a
			// line break.
			listAdapter.addItem(bgmDatas[i][0], bgmDatas[i][1].replaceAll("\\\\n", "\n"));
		}

		// Initially hidden
		layout.setVisibility(View.INVISIBLE);
		isAnime = false;

		// -1 matches no case in tick, so nothing happens until show() sets PhaseShow.
		phase = -1;
	}

	/**
	 * show2 reads layout.getHeight(), which is only nonzero after a layout pass, so the slide-in
	 * is started from the next tick instead of here.
	 */
	public void show() {
		absoluteLayout.addView(layout);
		hideWaitProgress();
		phase = PhaseShow;
	}

	// Slide the layout in from the top
	private void show2() {
        // Starts one full layout height above its final place; fill-after keeps it at the end
        // position.
        TranslateAnimation transrate = new TranslateAnimation(
        		0, 0,										// x
				-layout.getHeight(), 0);					// y
        transrate.setDuration(250L);
        transrate.setFillAfter(true);
        transrate.setFillEnabled(true);
        transrate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Forgets any earlier selection, so PhasePlay only plays a newly tapped track.
				loadFilename = null;
				layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnime = false;
				phase = PhaseTick;
			}
		});
        layout.setAnimation(transrate);
        isAnime = true;
        phase = PhaseShowWait;
        // Redraws the rows so isEnabled picks up the new isAnime value.
        listAdapter.notifyDataSetChanged();

        ((Avg) context).tcanvas.invalidate();
	}

	// Slide the layout out to the top
	public void hide() {
        TranslateAnimation transrate = new TranslateAnimation(
        		0, 0,										// x
				0, -layout.getHeight());					// y
        transrate.setDuration(250L);
        transrate.setFillAfter(true);
        transrate.setFillEnabled(true);
        transrate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;
				// The next tick sees PhaseFinish, removes the layout and returns false.
				phase = PhaseFinish;
			}
		});
        layout.setAnimation(transrate);
        isAnime = true;
        phase = PhaseHide;
        listAdapter.notifyDataSetChanged();

        ((Avg) context).tcanvas.invalidate();
	}

	public boolean getVisibility() {
		return layout.getVisibility() == View.VISIBLE;
	}

	// Returns false once the mode has finished
	public boolean tick(TKey tKey) {
		boolean result = false;

		// Waiting for the connection to be cancelled
		if (progressDialog != null) {
			if (!((Avg) context).tHttp.isBusy()) {
				((Avg) context).tHttp.clearErrorStatus();
				if (!isAnime) {
					hideWaitProgress();
					hide();
					return true;
				}
			}
			return false;
		}

		// Back key behaves like the close button.
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Same as pressing the close button
			if (((Avg) context).tHttp.isBusy()) {
				((Avg) context).tHttp.cancel(false);
				showWaitProgress();
			} else if (!isAnime) {
				hide();
			}
			result = true;
		} else {
			switch (phase) {
			case PhaseShow:
				show2();
				break;
			case PhasePlay:
				((Avg) context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
				phase = PhaseTick;
				break;
			case PhaseFinish:
				// Detaching here lets a later show() add the same layout again.
				absoluteLayout.removeView(layout);
				return false;
			}
			result = true;
		}

		return result;
	}

	private void showWaitProgress() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("\u901a\u4fe1\u5207\u65ad\u4e2d");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable by the user; only hideWaitProgress dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	private void hideWaitProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field ends the waiting branch at the top of tick.
			progressDialog = null;
		}
	}

	/**
	 * Cached in the row's tag so recycled rows skip the view lookup.
	 */
	private class ViewHolder {
		TextView tvCaption;
	}

	private class Status {
		private String file;
		private String caption;

		public Status(String file, String caption) {
			set(file, caption);
		}

		public void set(String file, String caption) {
			this.file = file;
			this.caption = caption;
		}

		public String getFile() {
			return file;
		}

		public String getCaption() {
			return caption;
		}
	}

	private class ListAdapter extends BaseAdapter {
		private Context context;

		private List<Status> list;

		public ListAdapter(Context context) {
			this.context = context;
			list = new ArrayList<>();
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
			// Rows are disabled while a slide animation runs.
			return !isAnime;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			ViewHolder holder;
			Status status = (Status) getItem(position);

			// A new row is built only when none is recycled; its text size comes from fontSize at
			// creation time.
			if (view == null) {
				holder = new ViewHolder();
				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0, 4, 0, 4);
				holder.tvCaption.setTextSize(fontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

				LinearLayout layout = new LinearLayout(context);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(holder.tvCaption);

				view = layout;
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			holder.tvCaption.setText(status.getCaption());

			return view;
		}

		public void addItem(String file, String caption) {
			list.add(new Status(file, caption));
		}
	}
}
