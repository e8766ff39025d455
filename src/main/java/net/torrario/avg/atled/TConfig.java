/*
 * Builds and runs a settings panel that slides down over the game surface, with a scrolling list
 * of options above a close button. show adds the panel to the host AbsoluteLayout, and later calls
 * to tick step a phase value so that the 250 ms slide-in starts on the second tick. hide slides
 * the panel back up, then removes it and clears the host's key state. A BaseAdapter maps list rows
 * to item indices, leaving out items the host's settings turn off, and builds each row from the
 * current values in the host's global environment data. Row taps change those values or open a
 * reset dialog, then call notifyDataSetChanged so the rows are rebuilt.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Owns the panel views and the show/hide phase; every game-state access goes through the Context
 * cast to Avg, so the Context passed in must be an Avg instance or the casts throw
 * ClassCastException.
 */
public class TConfig {
    /**
     * Colors are ARGB ints; the selector and panel background have an alpha below ff, so they are
     * partly transparent.
     */
    private static final int ConfigSelectCursorColor = 0x80808080;
    private static final int ConfigBackgroundColor = 0xc0000000;
    /**
     * Text sizes are passed to TextView.setTextSize(float), which reads them as scaled pixels.
     */
    private static final int ConfigCaptionFontSize = 18;
    private static final int ConfigCaptionHelpFontSize = 12;
    /**
     * Enable and disable colors mark which choice label in a row matches the current setting.
     */
    private static final int ConfigEnableFontColor = 0xffe0e0e0;
    private static final int ConfigDisableFontColor = 0xff606060;
    private static final int ConfigCaptionFontColor = 0xffe0e0e0;
    private static final int ConfigCaptionHelpFontColor = 0xff808080;
    private static final int ConfigCaptionDisabledFontColor = 0xffa0a0a0;
    /**
     * Copied from the size constants in the constructor and used for every caption and choice
     * label the adapter builds.
     */
    private float captionFontsize;
    private float captionHelpFontSize;

    /**
     * Show sequence: show sets PhaseShow, the first tick moves to PhaseShow1, the second starts
     * the slide and sets PhaseShowWait, and the slide's end sets PhaseTick; hide's end returns to
     * PhaseNone.
     */
    private static final int PhaseNone = 0;
    private static final int PhaseShow = 1;
    private static final int PhaseShow1 = 2;
    private static final int PhaseShow2 = 3;
    private static final int PhaseShowWait = 4;
    private static final int PhaseTick = 5;

    /**
     * Item indices in row order before any are left out; getPosition maps a visible row to one of
     * these, and ItemCount is the full total of 18.
     */
    private static final int ItemCaptionText = 0;
    private static final int ItemMessageSpeed = 1;
    private static final int ItemAutoSpeed = 2;
    private static final int ItemSkipMode = 3;
    private static final int ItemCaptionSystem = 4;
    private static final int ItemEffectMode = 5;
    private static final int ItemVibrationMode = 6;
    private static final int ItemCaptionSound = 7;
    private static final int ItemBGMVolume = 8;
    private static final int ItemSEVolume = 9;
    private static final int ItemVoiceVolume = 10;
    private static final int ItemVoiceMode = 11;
    private static final int ItemVoiceCut = 12;
    private static final int ItemCaptionOther = 13;
    private static final int ItemStore = 14;
    private static final int ItemOther = 15;
    private static final int ItemReset = 16;
    private static final int ItemDownload = 17;
    private static final int ItemCount = 18;

    /**
     * Kept for the Avg casts that reach settings, global data, the media player, the canvas and
     * the key state.
     */
    private Context context;
    /**
     * One of the Phase constants; tick reads it to decide whether the panel is active and which
     * show step comes next.
     */
    private int phase;
    /**
     * True from the moment a slide is set up until its onAnimationEnd runs; the close button
     * ignores taps while it is set.
     */
    private boolean isAnime;
    /**
     * Set by the gesture listener: false on each touch-down, true once that touch becomes a long
     * press.
     */
    private boolean longtap;
    private LinearLayout layout;
    private ListView listView;
    private ListConfigAdapter listConfigAdapter;
    private Button button;
    private AbsoluteLayout absoluteLayout;
    private GestureDetector gestureDetector;

    /**
     * Builds the whole view tree once; nothing is attached to the host until show is called.
     */
    TConfig(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
        this.context = context;
        this.absoluteLayout = absoluteLayout;
        captionFontsize = ConfigCaptionFontSize;
        captionHelpFontSize = ConfigCaptionHelpFontSize;
        // Default button height is 48 px; on a density of 2 or more it becomes 32 dp scaled, e.g.
        // density 3.0 gives 96.
        int ButtonHeight = 32 * 1 + 16;
        if (tScreenStatus.density >= 2.0f) {
            ButtonHeight = (int) (32 * tScreenStatus.density);
        } else if (TCanvas.getPixelDensity(context) >= 2.0f) {
            ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));
        }

        layout = new LinearLayout(context);
        // The panel covers exactly the game surface rectangle given by TScreenStatus.
        layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth,
                tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ConfigBackgroundColor);
        // The detector is fed by configOnTouchListener and updates longtap.
        gestureDetector = new GestureDetector(this.context, simpleOnGestureListener);

        listConfigAdapter = new ListConfigAdapter(this.context);
        listView = new ListView(context);
        listView.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth,
                tScreenStatus.surfaceHeight - ButtonHeight, tScreenStatus.left, tScreenStatus.top));
        listView.setAdapter(listConfigAdapter);
        listConfigAdapter.notifyDataSetChanged();
        listView.setOnTouchListener(configOnTouchListener);
        listView.setOnItemClickListener(configOnItemClickListener);
        listView.setSelector(new PaintDrawable(ConfigSelectCursorColor));
        // A transparent cache hint stops the list from painting a solid color while it scrolls
        // over the translucent background.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFadingEdgeLength(0);

        LinearLayout layout1 = new LinearLayout(context);
        layout1.setGravity(Gravity.CENTER);
        BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back);
        layout1.setBackgroundDrawable(bd);
        // The -1, -1 values are MATCH_PARENT, so the bar fills the width and the height left below
        // the list.
        layout1.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        button = new Button(context);
        button.setBackgroundResource(R.drawable.xml_close_button);
        button.setText("閉じる");
        button.setHeight(ButtonHeight);
        // Width keeps an 80:48 ratio to the height, e.g. 48 px high gives 80 px wide and 96 gives
        // 160.
        button.setWidth((int) (80 * (ButtonHeight / 48.0f)));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                LogUtil.log("onClick");
                // Ignoring taps during a slide keeps a second hide from starting while the show or
                // hide animation is still running.
                if (!isAnime) {
                    hide();
                }
            }
        });

        layout1.addView(button);

        layout.addView(listView);
        layout.addView(layout1);
        // The panel stays invisible until the slide-in's onAnimationStart, so it never flashes at
        // its final position before sliding.
        layout.setVisibility(LinearLayout.INVISIBLE);

        phase = PhaseNone;
        isAnime = false;
    }

    /**
     * Only attaches the panel and arms the phase; the slide itself is started later by tick
     * calling show1.
     */
    public void show() {
        absoluteLayout.addView(layout);
        phase = PhaseShow;
    }

    /**
     * Slides the panel from one full height above its place down to its place over 250 ms; it
     * relies on the panel already having been laid out, because getHeight returns 0 before layout
     * and the slide would then have no distance.
     */
    public void show1() {
        TranslateAnimation transrate;
        transrate = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
        transrate.setDuration(250);
        // Fill-after keeps the end transform applied once the animation stops instead of snapping
        // back.
        transrate.setFillAfter(true);
        transrate.setFillEnabled(true);
        transrate.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                // PhaseTick falls into tick's default case, so tick keeps returning true while the
                // panel is open.
                phase = PhaseTick;
                isAnime = false;
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
                layout.setVisibility(LinearLayout.VISIBLE);
            }
        });
        // setAnimation only schedules the animation to run on the next draw, so an invalidate
        // follows.
        layout.setAnimation(transrate);
        isAnime = true;
        // Rebuilds the rows so they show the current settings each time the panel opens.
        listConfigAdapter.notifyDataSetChanged();
        ((Avg) context).tcanvas.invalidate();
    }

    /**
     * Slides the panel up by its own height over 250 ms, then hides it, detaches it and clears the
     * host key state.
     */
    public void hide() {
        TranslateAnimation transrate;
        transrate = new TranslateAnimation(0, 0, 0, -layout.getHeight());
        transrate.setDuration(250);
        transrate.setFillAfter(true);
        transrate.setFillEnabled(true);
        transrate.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                layout.setVisibility(LinearLayout.INVISIBLE);
                // Removing the view is why show must add it again on the next open.
                absoluteLayout.removeView(layout);
                ((Avg) context).tKey.clear();
                ((Avg) context).tKey.clearKeyCode();
                // Returning to PhaseNone makes tick report false again.
                phase = PhaseNone;
                isAnime = false;
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
            }
        });
        layout.setAnimation(transrate);
        isAnime = true;
        listConfigAdapter.notifyDataSetChanged();
        ((Avg) context).tcanvas.invalidate();
    }

    /**
     * true goes through show and the tick-driven phases; false starts the slide-out at once.
     */
    public void setVisible(boolean mode) {
        if (mode) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Reflects visibility, not phase: it turns true only when the slide-in actually starts and
     * false only when the slide-out has finished.
     */
    public boolean getVisible() {
        return layout.getVisibility() == LinearLayout.VISIBLE;
    }

    /**
     * Called repeatedly by the host; it returns false only in PhaseNone and true in every other
     * phase. Moving through PhaseShow1 takes one extra call, so show1 runs on the second tick
     * after show.
     */
    public boolean tick() {
        switch (phase) {
            case PhaseNone:
                return false;
            case PhaseShow:
                phase = PhaseShow1;
                break;
            case PhaseShow1:
                show1();
                phase = PhaseShowWait;
                break;
            default:
                break;
        }
        return true;
    }

    // Maps a list row to its item index, skipping items that are hidden
    private int getPosition(int position) {
        int newposition = position;
        // Each test compares the already shifted value, so skips build on each other. Example:
        // voiceUse false, no store package, otherMenuUse true: row 11 becomes 14, then 15 because
        // of the store check, which is ItemOther; row 12 ends as ItemReset.
        if (!((Avg) context).settings.voiceUse) {
            // Adding 3 jumps over ItemVoiceVolume, ItemVoiceMode and ItemVoiceCut together.
            if (newposition >= ItemVoiceVolume) newposition += 3;
        }
        if (!((Avg) context).storePackageFlag) {
            if (newposition >= ItemStore) newposition++;
        }
        if (!((Avg) context).settings.otherMenuUse) {
            if (newposition >= ItemOther) newposition++;
        }
        // When the other menu is off, this check and the one above skip both ItemOther and
        // ItemDownload.
        if (((Avg) context).settings.otherMenuUse == false) {
            if (newposition >= ItemDownload) newposition++;
        }

        return newposition;
    }

    private final AdapterView.OnItemClickListener configOnItemClickListener = new AdapterView.OnItemClickListener() {
        // Clicks arrive only for rows isEnabled accepts, so caption rows and the download row
        // reach the default case or are never delivered.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (getPosition(position)) {
                case ItemMessageSpeed:
                    ((Avg) context).globaldata.environment.incMessageSpeed();
                    listConfigAdapter.notifyDataSetChanged();
                    break;
                case ItemAutoSpeed:
                    ((Avg) context).globaldata.environment.incAutoSpeed();
                    listConfigAdapter.notifyDataSetChanged();
                    break;
                case ItemSkipMode:
                    ((Avg) context).globaldata.environment.setSkipMode(!(((Avg) context).globaldata.environment.getSkipMode()));
                    listConfigAdapter.notifyDataSetChanged();
                    break;
                case ItemEffectMode:
                    ((Avg) context).globaldata.environment.setEffectMode(!(((Avg) context).globaldata.environment.getEffectMode()));
                    listConfigAdapter.notifyDataSetChanged();
                    break;
                case ItemVibrationMode:
                    ((Avg) context).globaldata.environment.setVibrationMode(!(((Avg) context).globaldata.environment.getVibrationMode()));
                    listConfigAdapter.notifyDataSetChanged();
                    break;
                case ItemVoiceMode:
                    ((Avg) context).globaldata.environment.setVoiceMode(!(((Avg) context).globaldata.environment.getVoiceMode()));
                    listConfigAdapter.notifyDataSetChanged();
                    break;
                case ItemVoiceCut:
                    ((Avg) context).globaldata.environment.setVoiceCut(!(((Avg) context).globaldata.environment.getVoiceCut()));
                    listConfigAdapter.notifyDataSetChanged();
                    break;
                case ItemStore:
                    ((Avg) context).globaldata.environment.setStoreMode(((Avg) context).globaldata.environment.getStoreMode() == 0 ? 1 : 0);
                    listConfigAdapter.notifyDataSetChanged();
                    break;
                case ItemOther:
                    // The other-menu switch is stored as a global flag whose number comes from the
                    // settings; this writes the raw flag, while getView may show it inverted when
                    // otherMenuFlagNot is set.
                    int num = ((Avg) context).settings.otherMenuFlagNum;
                    ((Avg) context).globaldata.flags.setGlobalFlag(num, (((Avg) context).globaldata.flags.getGlobalFlag(num) == 0 ? 1 : 0));
                    listConfigAdapter.notifyDataSetChanged();
                    break;
                case ItemReset:
                    // Reset asks for confirmation first; only the positive button changes
                    // anything, while the negative button and cancel do nothing.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setMessage(R.string.config_reset_dialog_message);
                    // Restores the listed defaults and sets all six tracks to volume 50 through
                    // the media player; it includes SE1 to SE3, which no slider in this panel
                    // controls.
                    dialog.setPositiveButton(R.string.config_reset_dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((Avg) context).globaldata.environment.setMessageSpeed(TData.MesSpeedNormal);
                            ((Avg) context).globaldata.environment.setAutoSpeed(1);
                            ((Avg) context).globaldata.environment.setSkipMode(false);
                            ((Avg) context).globaldata.environment.setEffectMode(true);
                            ((Avg) context).globaldata.environment.setVibrationMode(false);
                            ((Avg) context).globaldata.environment.setVoiceMode(true);
                            ((Avg) context).globaldata.environment.setVoiceCut(false);

                            ((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackBGM, 50);
                            ((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE0, 50);
                            ((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE1, 50);
                            ((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE2, 50);
                            ((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE3, 50);
                            ((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackVoice, 50);

                            // Rebuilding the rows makes the sliders and choice labels show the
                            // restored values.
                            listConfigAdapter.notifyDataSetChanged();
                        }
                    });
                    dialog.setNegativeButton(R.string.config_reset_dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ;
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            ;
                        }
                    });
                    // Cancelable lets the back key close the dialog, which routes to the no-op
                    // cancel listener.
                    dialog.setCancelable(true);
                    dialog.create().show();
                    break;
                default:
                    break;
            }
        }
    };

    private final View.OnTouchListener configOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // The event is only observed, to update longtap.
            gestureDetector.onTouchEvent(event);

            // Returning false leaves the event unconsumed, so the ListView still scrolls and
            // delivers item clicks.
            return false;
        }
    };

    private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Reset on every new touch so that a long press from an earlier touch does not
                    // carry over.
                    longtap = false;
                    return super.onDown(e);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    longtap = true;
                    super.onLongPress(e);
                }
            };

    /**
     * Serves the visible rows; each row view is built from the live settings every time it is
     * requested, so notifyDataSetChanged is enough to refresh the display.
     */
    private class ListConfigAdapter extends BaseAdapter {
        private Context context;

        public ListConfigAdapter(Context context) {
            this.context = context;
        }

        /**
         * Counts the rows after leaving out the hidden items. The last decrement is unconditional,
         * e.g. with every feature on the count is 18 - 1 = 17, rows 0 to 16 map straight to items
         * 0 to 16, and the list ends at ItemReset.
         */
        public int getCount() {
            int count = ItemCount;
            if (!((Avg) context).settings.voiceUse) count -= 3;
            if (!((Avg) context).settings.otherMenuUse) count--;
            if (!((Avg) context).storePackageFlag) count--;
            count--;

            return count;
        }

        /**
         * No data objects back the rows; getView reads state from the host directly.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Section captions and the download row cannot be selected or clicked; every other item
         * can.
         */
        public boolean isEnabled(int position) {
            int newposition = getPosition(position);
            if (newposition == ItemCaptionText
                    || newposition == ItemCaptionSystem
                    || newposition == ItemCaptionSound
                    || newposition == ItemCaptionOther
                    || newposition == ItemDownload) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * A new row hierarchy is built on each call and convertView is not reused, so a row always
         * reflects the values read at that moment.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            int newposition = getPosition(position);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // The four caption items are drawn as an image on the shared caption background, with
            // no text.
            if (newposition == ItemCaptionText) {
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                iv.setImageResource(R.drawable.config_caption_text);
                iv.setBackgroundResource(R.drawable.config_back);
                iv.setScaleType(ImageView.ScaleType.FIT_START);
                layout.addView(iv);
            } else if (newposition == ItemCaptionSystem) {
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                iv.setImageResource(R.drawable.config_caption_system);
                iv.setBackgroundResource(R.drawable.config_back);
                iv.setScaleType(ImageView.ScaleType.FIT_START);
                layout.addView(iv);
            } else if (newposition == ItemCaptionSound) {
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                iv.setImageResource(R.drawable.config_caption_sound);
                iv.setBackgroundResource(R.drawable.config_back);
                iv.setScaleType(ImageView.ScaleType.FIT_START);
                layout.addView(iv);
            } else if (newposition == ItemCaptionOther) {
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                iv.setImageResource(R.drawable.config_caption_other);
                iv.setBackgroundResource(R.drawable.config_back);
                iv.setScaleType(ImageView.ScaleType.FIT_START);
                layout.addView(iv);
            } else {
                // Horizontal padding scales with the screen magnification: 16 px at 1.0, and
                // captions get twice that.
                int offset = (int) (16 * ((Avg) context).tScreenStatus.magnification);
                LinearLayout layout1 = new LinearLayout(context);
                layout1.setOrientation(LinearLayout.HORIZONTAL);

                TextView tvCaption = new TextView(context);
                tvCaption.setTextSize(captionFontsize);
                tvCaption.setTextColor(ConfigCaptionFontColor);
                tvCaption.setPadding(offset * 2, 4, offset * 2, 2);

                layout1.addView(tvCaption);
                layout.addView(layout1);

                TextView tvHelp = new TextView(context);
                tvHelp.setTextSize(captionHelpFontSize);
                tvHelp.setTextColor(ConfigCaptionHelpFontColor);
                tvHelp.setPadding(offset * 2, 2, offset * 2, 4);
                layout.addView(tvHelp);

                // Right-gravity container for the choice labels or slider, placed after the
                // caption in the same horizontal line.
                LinearLayout layout2 = new LinearLayout(context);
                layout2.setOrientation(LinearLayout.HORIZONTAL);
                layout2.setGravity(Gravity.RIGHT);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                layout2.setLayoutParams(params);

                if (newposition == ItemMessageSpeed) {
                    tvCaption.setText(R.string.config_caption_message_speed);
                    tvHelp.setText(R.string.config_help_message_speed);

                    // Each label whose index equals the stored speed is drawn in the enable color;
                    // a value outside 0 to 2 highlights none of them.
                    int intdata = ((Avg) context).globaldata.environment.getMessageSpeed();
                    for (int item = 0; item < 3; item++) {
                        TextView tvItem = new TextView(context);
                        tvItem.setTextSize(captionFontsize);
                        tvItem.setTextColor(item == intdata ?
                                ConfigEnableFontColor : ConfigDisableFontColor);
                        if (item == 0) tvItem.setText(R.string.config_speed_slow);
                        else if (item == 1) tvItem.setText(R.string.config_speed_normal);
                        else if (item == 2) tvItem.setText(R.string.config_speed_fast);
                        tvItem.setPadding(offset, 0, offset, 0);

                        layout2.addView(tvItem);
                    }
                    layout1.addView(layout2);
                } else if (newposition == ItemAutoSpeed) {
                    tvCaption.setText(R.string.config_caption_auto_speed);
                    tvHelp.setText(R.string.config_help_auto_speed);

                    int intdata = ((Avg) context).globaldata.environment.getAutoSpeed();
                    for (int item = 0; item < 3; item++) {
                        TextView tvItem = new TextView(context);
                        tvItem.setTextSize(captionFontsize);
                        tvItem.setTextColor(item == intdata ?
                                ConfigEnableFontColor : ConfigDisableFontColor);
                        if (item == 0) tvItem.setText(R.string.config_speed_slow);
                        else if (item == 1) tvItem.setText(R.string.config_speed_normal);
                        else if (item == 2) tvItem.setText(R.string.config_speed_fast);
                        tvItem.setPadding(offset, 0, offset, 0);

                        layout2.addView(tvItem);
                    }
                    layout1.addView(layout2);
                } else if (newposition == ItemSkipMode) {
                    tvCaption.setText(R.string.config_caption_skip_mode);
                    tvHelp.setText(R.string.config_help_skip_mode);

                    // Booleans map to label indices as false to 0 and true to 1, and that label is
                    // highlighted.
                    boolean data = ((Avg) context).globaldata.environment.getSkipMode();
                    for (int item = 0; item < 2; item++) {
                        TextView tvItem = new TextView(context);
                        tvItem.setTextSize(captionFontsize);
                        tvItem.setTextColor(item == (data ? 1 : 0) ?
                                ConfigEnableFontColor : ConfigDisableFontColor);
                        if (item == 0) tvItem.setText(R.string.config_skip_kidoku);
                        else if (item == 1) tvItem.setText(R.string.config_skip_midoku);
                        tvItem.setPadding(offset, 0, offset, 0);

                        layout2.addView(tvItem);
                    }
                    layout1.addView(layout2);
                } else if (newposition == ItemEffectMode) {
                    tvCaption.setText(R.string.config_caption_screen_effect);
                    tvHelp.setText(R.string.config_help_screen_effect);

                    boolean data = ((Avg) context).globaldata.environment.getEffectMode();
                    for (int item = 0; item < 2; item++) {
                        TextView tvItem = new TextView(context);
                        tvItem.setTextSize(captionFontsize);
                        tvItem.setTextColor(item == (data ? 1 : 0) ?
                                ConfigEnableFontColor : ConfigDisableFontColor);
                        if (item == 0) tvItem.setText(R.string.config_disabled);
                        else if (item == 1) tvItem.setText(R.string.config_enabled);
                        tvItem.setPadding(offset, 0, offset, 0);

                        layout2.addView(tvItem);
                    }
                    layout1.addView(layout2);
                } else if (newposition == ItemVibrationMode) {
                    tvCaption.setText(R.string.config_caption_vibration);
                    tvHelp.setText(R.string.config_help_vibration);

                    boolean data = ((Avg) context).globaldata.environment.getVibrationMode();
                    for (int item = 0; item < 2; item++) {
                        TextView tvItem = new TextView(context);
                        tvItem.setTextSize(captionFontsize);
                        tvItem.setTextColor(item == (data ? 1 : 0) ?
                                ConfigEnableFontColor : ConfigDisableFontColor);
                        if (item == 0) tvItem.setText(R.string.config_disabled);
                        else if (item == 1) tvItem.setText(R.string.config_enabled);
                        tvItem.setPadding(offset, 0, offset, 0);

                        layout2.addView(tvItem);
                    }
                    layout1.addView(layout2);
                } else if (newposition == ItemBGMVolume) {
                    tvCaption.setText(R.string.config_caption_bgm_volume);
                    tvHelp.setText(R.string.config_help_bgm_volume);

                    SeekBar sbVolume = new SeekBar(context);
                    // The slider is 320 by 36 px scaled by magnification, e.g. 640 by 72 at 2.0;
                    // LinearLayout copies only the width and height of these params.
                    sbVolume.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (320 * ((Avg) context).tScreenStatus.magnification), (int) (36 * ((Avg) context).tScreenStatus.magnification), 0, 0));
                    sbVolume.setPadding(offset, 0, offset, 0);
                    // Range 0 to 100 matches the volume values read from the environment and
                    // passed to setVolume.
                    sbVolume.setMax(100);
                    sbVolume.setProgress(((Avg) context).globaldata.environment.getBGMVolume());
                    sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        // Every progress change, from the user or from setProgress, is passed to
                        // the BGM track at once.
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            ((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackBGM, progress);
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    layout2.addView(sbVolume);
                    layout1.addView(layout2);
                } else if (newposition == ItemSEVolume) {
                    tvCaption.setText(R.string.config_caption_se_volume);
                    tvHelp.setText(R.string.config_help_se_volume);

                    SeekBar sbVolume = new SeekBar(context);
                    sbVolume.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (320 * ((Avg) context).tScreenStatus.magnification), (int) (36 * ((Avg) context).tScreenStatus.magnification), 0, 0));
                    sbVolume.setPadding(offset, 0, offset, 0);
                    sbVolume.setMax(100);
                    sbVolume.setProgress(((Avg) context).globaldata.environment.getSEVolume());
                    sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            ((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE0, progress);
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    layout2.addView(sbVolume);
                    layout1.addView(layout2);
                } else if (newposition == ItemVoiceVolume) {
                    tvCaption.setText(R.string.config_caption_voice_volume);
                    tvHelp.setText(R.string.config_help_voice_volume);

                    SeekBar sbVolume = new SeekBar(context);
                    sbVolume.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (320 * ((Avg) context).tScreenStatus.magnification), (int) (36 * ((Avg) context).tScreenStatus.magnification), 0, 0));
                    sbVolume.setPadding(offset, 0, offset, 0);
                    sbVolume.setMax(100);
                    sbVolume.setProgress(((Avg) context).globaldata.environment.getVoiceVolume());
                    sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            ((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackVoice, progress);
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    layout2.addView(sbVolume);
                    layout1.addView(layout2);
                } else if (newposition == ItemVoiceMode) {
                    tvCaption.setText(R.string.config_caption_voice_mode);
                    tvHelp.setText(R.string.config_help_voice_mode);

                    boolean data = ((Avg) context).globaldata.environment.getVoiceMode();
                    for (int item = 0; item < 2; item++) {
                        TextView tvItem = new TextView(context);
                        tvItem.setTextSize(captionFontsize);
                        tvItem.setTextColor(item == (data ? 1 : 0) ?
                                ConfigEnableFontColor : ConfigDisableFontColor);
                        if (item == 0) tvItem.setText(R.string.config_disabled);
                        else if (item == 1) tvItem.setText(R.string.config_enabled);
                        tvItem.setPadding(offset, 0, offset, 0);

                        layout2.addView(tvItem);
                    }
                    layout1.addView(layout2);
                } else if (newposition == ItemVoiceCut) {
                    tvCaption.setText(R.string.config_caption_voice_cut);
                    tvHelp.setText(R.string.config_help_voice_cut);

                    boolean data = ((Avg) context).globaldata.environment.getVoiceCut();
                    for (int item = 0; item < 2; item++) {
                        TextView tvItem = new TextView(context);
                        tvItem.setTextSize(captionFontsize);
                        tvItem.setTextColor(item == (data ? 1 : 0) ?
                                ConfigEnableFontColor : ConfigDisableFontColor);
                        if (item == 0) tvItem.setText(R.string.config_disabled);
                        else if (item == 1) tvItem.setText(R.string.config_enabled);
                        tvItem.setPadding(offset, 0, offset, 0);

                        layout2.addView(tvItem);
                    }
                    layout1.addView(layout2);
                } else if (newposition == ItemStore) {
                    tvCaption.setText(R.string.config_caption_store);
                    tvHelp.setText(R.string.config_help_store);

                    // Only a stored value of 1 highlights the yes label; any other value
                    // highlights no.
                    int intdata = ((Avg) context).globaldata.environment.getStoreMode();
                    for (int item = 0; item < 2; item++) {
                        TextView tvItem = new TextView(context);
                        tvItem.setTextSize(captionFontsize);
                        tvItem.setTextColor(item == (intdata == 1 ? 1 : 0) ?
                                ConfigEnableFontColor : ConfigDisableFontColor);
                        if (item == 0) tvItem.setText(R.string.config_no);
                        else if (item == 1) tvItem.setText(R.string.config_yes);
                        tvItem.setPadding(offset, 0, offset, 0);

                        layout2.addView(tvItem);
                    }
                    layout1.addView(layout2);
                } else if (newposition == ItemOther) {
                    tvCaption.setText(R.string.config_caption_other);
                    tvHelp.setText(R.string.config_help_other);

                    int intdata;
                    for (int item = 0; item < 2; item++) {
                        TextView tvItem = new TextView(context);
                        tvItem.setTextSize(captionFontsize);
                        // The flag is read again for each label; when otherMenuFlagNot is set, 0
                        // is shown as 1 and any nonzero value as 0.
                        intdata = ((Avg) context).globaldata.flags.getGlobalFlag(((Avg) context).settings.otherMenuFlagNum);
                        if (((Avg) context).settings.otherMenuFlagNot) intdata = intdata == 0 ? 1 : 0;
                        tvItem.setTextColor(item == (intdata == 1 ? 1 : 0) ?
                                ConfigEnableFontColor : ConfigDisableFontColor);
                        if (item == 0) tvItem.setText(R.string.config_other_switch2);
                        else if (item == 1) tvItem.setText(R.string.config_other_switch1);
                        tvItem.setPadding(offset, 0, offset, 0);

                        layout2.addView(tvItem);
                    }
                    layout1.addView(layout2);
                } else if (newposition == ItemReset) {
                    tvCaption.setText(R.string.config_caption_reset);
                    tvHelp.setText(R.string.config_help_reset);
                } else if (newposition == ItemDownload) {
                    // Whether the user has bought decides both the caption color and which help
                    // text is shown; the row stays disabled either way.
                    tvCaption.setTextColor(((Avg) context).authentication.bought ?
                            ConfigCaptionFontColor : ConfigCaptionDisabledFontColor);
                    tvCaption.setText(R.string.config_caption_data_download);
                    tvHelp.setText(((Avg) context).authentication.bought ?
                            R.string.config_help_data_download :
                            R.string.config_help_data_download_disabled);
                }
            }
            return layout;
        }
    }

    /**
     * Groups one row's caption and help text, up to three choice labels and a volume slider.
     */
    private static class ViewHolder {
        public TextView tvCaption;
        public TextView tvHelp;
        public TextView[] tvItem = new TextView[3];
        public SeekBar sbVolume;
    }
}
