/*
 * Builds a translucent overlay that lists recent message lines and lets the player tap a line to
 * replay its voice. The constructor builds a vertical panel, sized to the game surface, holding a
 * ListView backed by ListLogAdapter above a row with a close button; the panel starts invisible
 * and is not attached. add and clear change the adapter's list. show attaches the panel and starts
 * a phase machine that tick moves forward one step per call: the slide-in starts on the second
 * tick after show, and its end listener sets PhaseTick, the only phase in which rows can be
 * clicked. hide slides the panel out, and when that ends it detaches the panel and resets the
 * phase and flags.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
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

import java.util.ArrayList;
import java.util.List;

public class TLog {
	
    /**
     * Base text size, which the constructor may scale for density before passing it to
     * setTextSize.
     */
    private final static int LogFontSize=14;
    private final static int LogFontColor=0xffe0e0e0;
    /**
     * ARGB with alpha 0xC0, so the game stays partly visible behind the black panel.
     */
    private final static int LogBackgroundColor=0xC0000000;
    
    /**
     * Phase steps: show sets PhaseShow, and tick moves it to PhaseShow1 and then, after calling
     * show1, to PhaseShowWait. The slide-in's end sets PhaseTick. hide sets PhaseHideWait, and the
     * slide-out's end sets PhaseNone again.
     */
    private final static int PhaseNone=0;
    private final static int PhaseShow=1;
    private final static int PhaseShow1=2;
    private final static int PhaseShowWait=3;
    private final static int PhaseTick=4;
    private final static int PhaseHideWait=5;
    
    /**
     * Receives only rows that isEnabled allows. getItemAtPosition returns the adapter's Log, and
     * its voice path is sent to the media player.
     */
    private final AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			final ListView listView=(ListView)a;
			final Log log=(Log)listView.getItemAtPosition(position);
			playVoice(log.getVoice());
		}
	};

	private Context context;
    private AbsoluteLayout absoluteLayout;
    private float fontsize;
    private int padding;
    private LinearLayout layout;
    private ListView listView;
    private Button button;
    private ListLogAdapter listLogAdapter;
    /**
     * Holds one of the Phase constants; both tick and the adapter's isEnabled read it.
     */
    private int phase;
    private String playVoicePath;
    /**
     * True while a show or hide animation runs. The close button ignores taps during that time.
     */
    private boolean isAnime;
    /**
     * Set by show and cleared only when the hide animation ends, so getVisible still returns true
     * during the slide-out.
     */
    private boolean visible;
	
    public TLog( Context c, AbsoluteLayout a, TScreenStatus ts ) {
    	context=c;
        absoluteLayout=a;
        fontsize=LogFontSize;
        padding=8;
        // Example: at density 1.0, font 14 becomes 21 and padding 8 becomes 12. At density 1.5
        // with a pixel density of 3.0, font becomes (int)(14/1.5*3)=28 and padding
        // (int)(8/1.5*3)=16.
        if(ts.density==1.0f) {
        	fontsize*=1.5f;
        	padding*=1.5f;
        } else if(ts.density==1.5f && TCanvas.getPixelDensity(c)>=2.0f) {
        	fontsize=(int)(fontsize/1.5f*TCanvas.getPixelDensity(c));
			padding=(int)(padding/1.5f*TCanvas.getPixelDensity(c));
        }
        
        // The height defaults to 48 px. Density 2.0 gives (int)(32*2)=64; otherwise a pixel
        // density of 3.0 gives 96.
        int ButtonHeight=48;
        if(ts.density>=2.0f) {
        	ButtonHeight=(int)(32*ts.density);
        } else if( TCanvas.getPixelDensity(c)>=2.0f ) {
        	ButtonHeight=(int)(32*TCanvas.getPixelDensity(c));
        }

        layout=new LinearLayout(c);
        layout.setLayoutParams( new AbsoluteLayout.LayoutParams(
        	ts.surfaceWidth, ts.surfaceHeight, ts.left, ts.top ) );
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setBackgroundColor( LogBackgroundColor );

        listLogAdapter=new ListLogAdapter(c);
        listView=new ListView(c);
        // The list is ButtonHeight shorter than the panel, which leaves room for the close-button
        // row below it.
        listView.setLayoutParams( new AbsoluteLayout.LayoutParams(
                	ts.surfaceWidth, ts.surfaceHeight-ButtonHeight, ts.left, ts.top ) );
        listView.setAdapter( listLogAdapter );
        listLogAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener( logOnItemClickListener );
        listView.setSelector( new PaintDrawable( Color.GRAY ) );
        // A transparent cache colour hint and no fading edge let the translucent panel background
        // show through the list.
        listView.setCacheColorHint( 0x00000000 );
        listView.setFadingEdgeLength( 0 );

        LinearLayout layout1=new LinearLayout( c );
        layout1.setGravity( Gravity.CENTER );
        BitmapDrawable bd=(BitmapDrawable)c.getResources().getDrawable(R.drawable.close_back);
        layout1.setBackgroundDrawable( bd );
        layout1.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
        button=new Button(c);
        button.setBackgroundResource( R.drawable.xml_close_button );
        button.setText( "閉じる" );
        button.setHeight( ButtonHeight );
        // The width scales with the height from an 80×48 base; for example, height 64 gives
        // (int)(80*1.333)=106.
        float size=ButtonHeight/48.0f;
        button.setWidth( (int)(80.0f*size) );
        button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!isAnime)
					hide();
			}
		});
        layout1.addView( button );

        layout.addView( listView );
        layout.addView( layout1 );
        // Starts hidden; show1's animation-start callback makes the panel visible.
        layout.setVisibility( View.INVISIBLE );
        
        phase=PhaseNone;
        isAnime=false;
        visible=false;
    }
    
    /**
     * Appends one entry; the adapter keeps at most 100 and drops the oldest.
     */
    public void add( String message, String voice ) {
    	listLogAdapter.addItem( message, voice );
    	listLogAdapter.notifyDataSetChanged();
    }
    
    public void clear() {
    	listLogAdapter.clearItem();
    	listLogAdapter.notifyDataSetChanged();
    }

    /**
     * Only attaches the panel. The slide-in runs in show1, which tick calls on the second tick
     * after this; show1 takes its start offset from layout.getHeight.
     */
    public void show() {
    	visible=true;
		absoluteLayout.addView( layout );
		phase=PhaseShow;
    }
    
    public void show1() {
		// Starts one panel height above the resting position and slides down to it in 250 ms;
		// fillAfter holds the end position.
		TranslateAnimation transrate = new TranslateAnimation( 0, 0, -layout.getHeight(), 0);
		transrate.setDuration( 250 );
		transrate.setFillAfter( true );
		transrate.setFillEnabled( true );
		transrate.setAnimationListener( new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				// When the slide begins, the list jumps to its newest entry and the panel becomes
				// visible at the same moment.
				listView.setSelection(listView.getCount());
				layout.setVisibility( View.VISIBLE );
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Entering PhaseTick lets isEnabled accept rows that have a voice.
				phase=PhaseTick;
				isAnime=false;
			}
		});
		layout.setAnimation( transrate );
	    isAnime=true;
	    
	    // Asks both the list and the game canvas to redraw so the new animation is shown.
	    listLogAdapter.notifyDataSetChanged();
	    ((Avg)context).tcanvas.invalidate();
    }
    
    public void hide() {
		// The reverse of show1: slides from the resting position up by one panel height in 250 ms.
		TranslateAnimation transrate = new TranslateAnimation( 0, 0, 0, -layout.getHeight());
		transrate.setDuration( 250 );
		transrate.setFillAfter( true );
		transrate.setFillEnabled( true );
		transrate.setAnimationListener( new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs only when the slide-out finishes; until then visible stays true and phase
				// stays PhaseHideWait.
				layout.setVisibility( View.INVISIBLE );
				absoluteLayout.removeView( layout );
				((Avg)context).tKey.clear();
				((Avg)context).tKey.clearKeyCode();
				phase=PhaseNone;
				isAnime=false;
				visible=false;
			}
		});
		layout.setAnimation( transrate );
	    isAnime=true;
	    
	    // tick has no case for PhaseHideWait, so it just returns true. isEnabled also refuses
	    // every row in this phase.
	    phase=PhaseHideWait;
	    
	    listLogAdapter.notifyDataSetChanged();
	    ((Avg)context).tcanvas.invalidate();
    }

    public void setVisible( boolean f ) {
    	if(f)
    		show();
    	else
    		hide();
    }

    public boolean getVisible() {
    	return visible;
    }
    
    /**
     * Returns false only in PhaseNone and true in every other phase, including the wait phases,
     * which change nothing.
     */
    public boolean tick() {
		switch(phase) {
		case PhaseNone:
			return false;
		case PhaseShow:
			phase=PhaseShow1;
			break;
		case PhaseShow1:
			show1();
			phase=PhaseShowWait;
			break;
		case PhaseTick:
			if( playVoicePath!=null ) {
	    		LogUtil.log( "call playVoice" );
	    		playVoice( playVoicePath );
			}
			break;
		}
		return true;
	}
    
    private void playVoice( String path ) {
    	((Avg)context).tmediaplayer.playVoice(path);
    }
       
    /**
     * One log entry: the message text and a voice path. A null or empty voice means the row shows
     * no speaker icon and cannot be clicked.
     */
    public class Log
    {
        private String message;
        private String voice;
        
        public Log(String message, String voice) {
            this.message = message;
            this.voice=voice;
        }

        public String getMessage() {
            return message;
        }

        public String getVoice() {
            return voice;
        }
    }
    
    /**
     * Kept in each row's tag, so getView builds a row's views only once and reuses them when the
     * row is recycled.
     */
    private static class ViewHolder {
        ExTextView tvMessage;
        ImageView ivVoice;
    }
    
    private class ListLogAdapter extends BaseAdapter {
        private Context context;
        private List<Log> list;
        /**
         * Decoded at its original size as ARGB_8888, then scaled by density/1.5; for example,
         * density 3.0 doubles it.
         */
        private Bitmap speakerimage;
        
        public ListLogAdapter(Context context) {
            this.context = context;
            this.list = new ArrayList<Log>();
            BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
            bitmapoptions.inScaled=false;
            bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            this.speakerimage = BitmapFactory.decodeResource(this.context.getResources(),R.drawable.speaker,bitmapoptions);
            if(((Avg)context).tScreenStatus.density>=2.0f)
            	speakerimage=TCanvas.scalingBitmap(this.speakerimage,((Avg)context).tScreenStatus.density/1.5f);
            else if( TCanvas.getPixelDensity(context)>=2.0f )
            	speakerimage=TCanvas.scalingBitmap(this.speakerimage,TCanvas.getPixelDensity(context)/1.5f);
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Object getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so an entry's id drops by one when addItem removes the
            // oldest entry.
            return position;
        }

        @Override
        public boolean isEnabled( int position ) {
        	// A row is clickable only after the slide-in has finished and only if its entry has a
        	// non-empty voice path.
        	if( phase==PhaseTick ) {
	        	Log log=(Log)getItem(position);
				return (log.getVoice()!=null && log.getVoice().length()!=0);
			} else
				return false;
        }

        @Override
    	public View getView( int position, View convertView, ViewGroup parent ) {

    		ViewHolder holder;
			final Log log = (Log) getItem(position);

			// A new row is a horizontal layout: the message on the left, and the speaker icon
			// taking the remaining width, aligned bottom-right.
			if (convertView == null ) {
	            LinearLayout layout = new LinearLayout( context );
	            layout.setOrientation( LinearLayout.HORIZONTAL );
	            convertView = (View)layout;
				holder = new ViewHolder();

				holder.tvMessage = new ExTextView(context);
				holder.tvMessage.setLayoutParams(new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT ) );
				holder.tvMessage.setPadding(padding*2, padding, 0, padding);
				holder.tvMessage.setTextSize(fontsize );
				holder.tvMessage.setTextColor(LogFontColor);
				layout.addView( holder.tvMessage );
				
			    holder.ivVoice = new ImageView(context);
			    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
			    		LinearLayout.LayoutParams.FILL_PARENT,
			    		LinearLayout.LayoutParams.WRAP_CONTENT );
			    p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			    holder.ivVoice.setLayoutParams( p );
			    holder.ivVoice.setPadding( 0, padding, padding*2, padding );
			    holder.ivVoice.setScaleType( ImageView.ScaleType.FIT_END );
			    layout.addView( holder.ivVoice );
				
				convertView.setTag( holder );
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
            // Set on every call because a recycled row may still show the previous entry's icon.
            if (log.getVoice() != null && log.getVoice().length()!=0 )
                holder.ivVoice.setImageBitmap(this.speakerimage);
            else
                holder.ivVoice.setImageBitmap(null);
			holder.tvMessage.setExText(log.getMessage());
			
			return convertView;
    	}
        
        public void addItem( final String message, final String voice) {
            // Caps the list at 100: adding the 101st entry first removes index 0, so entries stay
            // in order from oldest to newest.
            if( this.getCount()>=100 ) {
                this.list.remove(0);
            }
            this.list.add(new Log(message, voice));
        }

        public void removeItem(final int position) {
            this.list.remove(position);
        }
        
        public void clearItem() {
        	list.clear();
        }
        
    }
}
