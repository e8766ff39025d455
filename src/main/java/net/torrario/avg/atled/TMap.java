/*
 * Runs a map screen with two pages of up to seven tappable icons; each icon appears only while its
 * local flag is positive. start loads the icon bitmaps and the page background and switches the
 * game to the map phase. tick passes the key state to keyAction, which moves a highlight cursor. A
 * tap on icon 6 flips the page, and a tap on any other icon hides the map and sets PMapEnd. end
 * stores the chosen index, page*7+cursor, in local flag 19 and restarts script ticking, while
 * render draws the icons, the highlight and the chosen place name.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class TMap {
	/**
	 * Number of icons per page, and also the step between pages in flag numbers and mapName
	 * indexes.
	 */
	private final static int mapIndexNum=7;
	private final static int mapIconNum=5;
	private final static int mapFlagOffset=20;
	
	/**
	 * Top-left icon positions, indexed [page][icon]. The hit tests combine these with each
	 * bitmap's width and height.
	 */
	private static final int [][] mapPosx={
		{328, 164, 496, 206, 344, 286, 326},
		{168, 356, 510, 172, 366, 532, 486}
	};
	private static final int [][] mapPosy={
		{ 68, 126, 208, 250, 316, 250, 6},
		{ 60, 64, 116, 186, 196, 292, 6}
	};
	/**
	 * Indexed by getMapIndex, page*7+cursor, so page 1's names start at index 7.
	 */
	private static final String [] mapName={
		"波のプール",
		"飲食店",
		"プール",
		"ｳｫｰﾀｰｽﾗｲﾀﾞｰ乗り場",
		"ｳｫｰﾀｰｽﾗｲﾀﾞｰ",
		"ｳｫｰﾀｰｽﾗｲﾀﾞｰ乗り場",
		"施設外観",
		"カジノ",
		"公園",
		"ドーム入り口",
		"ＢＡＲ",
		"受付",
		"事務所",
		"ドーム内観"
	};
	
	/**
	 * Holds the images "char0" to "char6". An icon with flag value n is drawn with image n-1, and
	 * image mapIconNum (5) is the highlight.
	 */
	private Bitmap [] mapIconImage=new Bitmap[mapIndexNum];
	
	private int mapCursor;
	private int mapPage;
	private boolean mapVisible;

	private Context context;
	
	public TMap( Context c ) {
		context=c;
	}
	
	public void start() {
		start(mapPage);
	}
	
	public void start( int num ) {
		mapPage=num;
		((Avg)context).setPhase( TStatus.PMapTick );
		((Avg)context).setSkipFlag( false );
		((Avg)context).setAutoFlag( false );
		// -1 means no icon is highlighted.
		mapCursor=-1;
		mapVisible=true;
		for( int i=0;i<mapIndexNum;i++ ) {
			// Keeps images already loaded; hide sets them to null, so the next start loads them
			// again.
			if( mapIconImage[i]==null ) {
				mapIconImage[i]=((Avg)context).tstorage.loadImage( "char"+i );
			}
		}
		((Avg)context).tcanvas.loadBGImage( "map"+mapPage );
		((Avg)context).tcanvas.setWipe(TCanvas.WipeFade,null,0);
	}
	
	public void end() {
		((Avg)context).localdata.flags.setLocalFlag( 19, getMapIndex() );
		((Avg)context).setInitScriptTick();
	}
	
	public void hide() {
		mapVisible=false;
		for( int i=0;i<mapIndexNum;i++ ) {
			mapIconImage[i]=null;
		}
	}
	
	public void tick( TKey key ) {
		int selected=keyAction(key);
		if( selected>=0 ) {
			if( mapCursor==6 ) {
				// icon 6 flips between the two map pages
				mapCursor=-1;
				// (mapPage+1)&1 switches between pages 0 and 1.
				mapPage=(mapPage+1)&1;
				((Avg)context).tcanvas.loadBGImage( "map"+mapPage );
				((Avg)context).tcanvas.setWipe(TCanvas.WipeFade,null,0);
			} else {
				hide();
				((Avg)context).tcanvas.loadBGColor(0xff000000);
				((Avg)context).tcanvas.setWipe(TCanvas.WipeFade,null,0);
				((Avg)context).setPhase( TStatus.PMapEnd );
			}
		}
	}
	
	private int keyAction( TKey key ) {
		int status=key.getStatus();
		// On touch-down, highlights the first shown icon under the point, or none; any change of
		// highlight triggers a flash wipe.
		if( status==TKey.S_Down ) {
	    	TPoint point=key.getDownPoint();
	    	int i;
	    	int cursor=-1;
    		for( i=0;i<mapIndexNum;i++ ) {
	    		int state=getMapFlag(i);
    			if( state>0 ) {
    				int x=mapPosx[mapPage][i];
    				int y=mapPosy[mapPage][i];
    				if( point.x>=x && point.x<x+mapIconImage[i].getWidth() &&
    					point.y>=y && point.y<y+mapIconImage[i].getHeight() ) {
    					cursor=i;
    					break;
    				}
    			}
	    	}
	    	if( mapCursor!=cursor ) {
	    		mapCursor=cursor;
	    		((Avg)context).tcanvas.setWipe(TCanvas.WipeFlash, null, 0);
	    	}
		} else if( status==TKey.S_SingleTap || status==TKey.S_DoubleTap || status==TKey.S_LongTap ) {
			// Every tap type confirms the current highlight and returns it (-1 if none). Clearing
			// the key makes sure the tap is handled only once.
			key.clear();
	    	return mapCursor;
		} else if( status==TKey.S_Move || status==TKey.S_LongMove ) {
	    	// While dragging, the highlight stays on the icon first pressed only while the finger
	    	// is still inside it; leaving the icon clears the highlight.
	    	TPoint pd=key.getDownPoint();
	    	TPoint p=key.getCurrentPoint();
	    	int i;
	    	int cursor=-1;
    		for( i=0;i<mapIndexNum;i++ ) {
	    		int state=getMapFlag(i);
    			if( state>0 ) {
    				int x=mapPosx[mapPage][i];
    				int y=mapPosy[mapPage][i];
    				if( pd.x>=x && pd.x<x+mapIconImage[i].getWidth() &&
    					pd.y>=y && pd.y<y+mapIconImage[i].getHeight() ) {
    					if( p.x>=x && p.x<x+mapIconImage[i].getWidth() &&
    						p.y>=y && p.y<y+mapIconImage[i].getHeight() )
    						cursor=i;
    					break;
    				}
    			}
	    	}
	    	if( mapCursor!=cursor ) {
	    		mapCursor=cursor;
	    		((Avg)context).tcanvas.setWipe(TCanvas.WipeFlash, null, 0);
	    	}
		}
		// Touch-down and drag only move the highlight and never make a selection.
		return -1;
	}

	public void render(Canvas canvas) {
	    if( mapVisible ) {
	        int i;
	        // Only icons 0 to 5 are drawn from their flags; icon 6 is drawn only as a highlight.
	        for( i=0;i<6;i++ ) {
	        	int state=getMapFlag(i);
	        	if( state>0 ) {
	        		int x=mapPosx[mapPage][i];
	        		int y=mapPosy[mapPage][i];
	        		canvas.drawBitmap(mapIconImage[state-1], x, y, null);
	        	}
	        }
	        if( mapCursor>=0 ) {
	        	int x=mapPosx[mapPage][mapCursor];
	        	int y=mapPosy[mapPage][mapCursor];
	    		// Uses image 5 to highlight a place and image 6 for the page-switch icon, drawn
	    		// over the normal icon.
	    		canvas.drawBitmap( mapIconImage[(mapCursor!=6)?mapIconNum:6], x, y, null );
	    		((Avg)context).tMessage.meswin.drawChars(
	    			canvas,mapName[getMapIndex()],16,440,0xff000000 );
	        }
	    }
	}
	
	private int getMapFlag( int index ) {
		LogUtil.log("getMapFlag:" + index + ","
				+ (mapPage * mapIndexNum + index + mapFlagOffset));
		// The flag number is 20 + page*7 + index; for example, page 1, icon 2 reads flag 29.
		return ((Avg) context).localdata.flags
				.getLocalFlag(mapFlagOffset + mapPage * mapIndexNum + index);
	}
	
	private int getMapIndex() {
		return mapPage*mapIndexNum+mapCursor;
	}
	
	private int getMapFlagIndex() {
		return mapFlagOffset+mapPage*mapIndexNum+mapCursor;
	}

}
