/*
 * Runs the title screen of an Android game. The constructor reads button images, positions, enable
 * flags and title sound names from an XML resource. initialize resets per-play state and sets the
 * phase to PInitialize. Each call to tick then advances a phase machine: it checks downloadable
 * files, may hand off to a downloader, starts title music, and routes taps on title buttons to
 * game start, loading, gallery modes, config, a store dialog or exit. keyAction turns touch states
 * into a chosen button index, and render draws the background, trial logo and the buttons that
 * pass the same flag and page filters. Every collaborator is reached by casting the stored Context
 * to Avg, so the Context must be an Avg.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu {
    /**
     * Menu constants serve as slots in items and as title menu flag indices; MenuBufferCount
     * covers slots 0 to 10.
     */
    static public final int MenuStart = 0;
    static public final int MenuContinue = 1;
    static public final int MenuCGMode = 2;
    static public final int MenuBGMMode = 3;
    static public final int MenuMemoryMode = 4;
    static public final int MenuConfig = 5;
    static public final int MenuSite = 6;
    static public final int MenuEnd = 7;
    static public final int MenuExtra = 8;
    static public final int MenuReturn = 9;
    static public final int MenuStart1 = 10;

    static public final int MenuBufferCount = 11;

    /**
     * ModeMemoryMode opens memory mode on the first PTick. ModeStart1 is set after choosing Start1
     * and is cleared back to ModeNormal on the next PTick.
     */
    static public final int ModeNormal = 0;
    static public final int ModeMemoryMode = 1;
    static public final int ModeStart1 = 2;
    
    /**
     * Phase values dispatched by tick. While the abort dialog is open, phase holds -1, which
     * matches no case.
     */
    private static final int PNone = 0;
	private static final int PInitialize = 1;
    private static final int PCheckDownLoad = 2;
    private static final int PCheckDownLoadWait = 3;
    private static final int PLoadBGM = 4;
    private static final int PTick = 5;
    private static final int PTick2 = 6;
    private static final int PTickCGMode = 7;
    private static final int PTickBGMMode = 8;
    private static final int PTickMemoryMode = 9;
    private static final int PEnd = 10;

    private Context context;
    private TVIEW tview;
    private TMenu[] items;
    private int phase;
    /**
     * Once true, later initialize calls skip the download check and go straight to PLoadBGM.
     */
    private boolean checkDownLaod = false;
    private int mode;
    private int selected;
    private Bitmap bg = null, tryal = null;
    private String bgm = null, bgm2 = null, se = null, se2 = null;
    /**
     * Page 0 shows the main buttons and page 1 the extra ones, as filtered by checkButton.
     */
    private int page;

    /**
     * An index of 11 or more returns null; a negative index throws ArrayIndexOutOfBoundsException.
     */
    public String getFlagName(int index){
    	String[] str={
    			"Start",
    			"Continue",
    			"CGMode",
    			"BGMMode",
    			"MemoryMode",
    			"Config",
    			"Site",
    			"End",
    			"Extra",
    			"Return",
    			"Start1"
    	};
    	if(index<str.length){
    		return str[index];
    	} else {
    		return null;
    	}
    }
    
    TTitleMenu(Context context) {
        this.context = context;
        int type;
        String tag;

        phase = PNone;
        tview = new TVIEW();
        items = new TMenu[MenuBufferCount];

        // Menu tags go to setTMenu, while bgm, bgm2 and se fill the sound names; other tags are
        // ignored. An IOException or XmlPullParserException ends the scan quietly and keeps
        // whatever was read.
        XmlResourceParser xmlR= context.getResources().getXml(R.xml.xml_titlemenu);
		try {
			type = xmlR.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					tag = xmlR.getName();
					if (tag.equals("start")) {
						setTMenu(MenuStart, xmlR.nextText());
					} else if(tag.equals("continue")) {
						setTMenu(MenuContinue, xmlR.nextText());
					} else if(tag.equals("cgmode")) {
						setTMenu(MenuCGMode, xmlR.nextText());
					} else if(tag.equals("bgmmode")) {
						setTMenu(MenuBGMMode, xmlR.nextText());
					} else if(tag.equals("memorymode")) {
						setTMenu(MenuMemoryMode, xmlR.nextText());
					} else if(tag.equals("config")) {
						setTMenu(MenuConfig, xmlR.nextText());
					} else if(tag.equals("site")) {
						setTMenu(MenuSite, xmlR.nextText());
					} else if(tag.equals("end")) {
						setTMenu(MenuEnd, xmlR.nextText());
					} else if(tag.equals("extra")) {
						setTMenu(MenuExtra, xmlR.nextText());
					} else if(tag.equals("return")) {
						setTMenu(MenuReturn, xmlR.nextText());
					} else if(tag.equals("start1")) {
						setTMenu(MenuStart1, xmlR.nextText());
					} else if(tag.equals("bgm")) {
						bgm = xmlR.nextText();
					} else if(tag.equals("bgm2")) {
						bgm2 = xmlR.nextText();
					} else if(tag.equals("se")) {
						se = xmlR.nextText();
					}
					break;
				}
				// After nextText the parser sits on the END_TAG, so next() moves on to the
				// following event.
				type = xmlR.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		xmlR.close();
    }

    /**
     * Data is "image,x,y,enabled". For example, "btn,100,400,true" builds a button from image btn
     * at (100,400) and sets its title menu flag to true; any fourth field other than "true" sets
     * it false. Fewer than four fields or a non-numeric x or y throws a runtime exception that the
     * constructor's catch blocks do not handle.
     */
    private void setTMenu(int index, String data) {
        String[] param = data.split(",");
        items[index] = new TMenu(((Avg)context).tstorage.loadImage(param[0]), Integer.parseInt(param[1]), Integer.parseInt(param[2]));
        ((Avg)context).globaldata.flags.setTitleMenuFlag(index, param[3].equals("true"));
    }

    /**
     * When the current mode is ModeStart1, cursor, page, selection and mode are left unchanged;
     * otherwise they are reset and the given mode is stored. Both paths then run initialize.
     */
    public void start(int mode) {
        if (this.mode == ModeStart1) {
            this.mode = ModeStart1;
        } else {
            tview.cursor = 0;
            tview.page = 0;
            selected = -1;
            page = 0;
            this.mode = mode;
        }

        initialize();
    }

    /**
     * Re-runs initialize without touching mode, page or selection.
     */
    public void restart() {
        initialize();
    }

    public void initialize() {
        // With flag use on, the background name is "title" plus the global flag value; for
        // example, flag 2 loads "title2".
        if (((Avg)context).settings.TitleBgFlagNumUse) {
            int gflag = ((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleBgFlagNum);
            bg = ((Avg)context).tstorage.loadImage("title" + gflag);
        } else {
            bg = ((Avg)context).tstorage.loadImage("title");
        }

        if (((Avg)context).settings.TitleBgmFlagNumUse) {
            int tbgmflag = ((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleBgmFlagNum);
            // When the flag is 1, bgm is overwritten by bgm2, and that value stays in bgm for
            // later calls.
            if (tbgmflag == 1) bgm = bgm2;
        }
        if (((Avg)context).settings.TitleSeFlagNumUse) {
            int tseflag = ((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleSeFlagNum);
            // For example, se "tse" with flag 3 gives "tse3.snd", which PLoadBGM plays.
            se2 = se + tseflag + ".snd";
        }

        // The trial logo is loaded once and kept across later initialize calls.
        if (tryal == null) tryal = ((Avg)context).tstorage.loadImage("tryal");
        ((Avg)context).tmediaplayer.stopall(true);
        ((Avg)context).tstorage.saveGlobalData();
        tview.visible = true;
        ((Avg)context).setGameMenuEnabled(false);
        ((Avg)context).memoryScriptFile = null;
        ((Avg)context).memoryLabelName = null;
        ((Avg)context).localdata.script.initialize();
        ((Avg)context).localdata.flags.initialize();
        ((Avg)context).tlog.clear();
        // tick does nothing in PNone, so this assignment is what starts the title sequence.
        phase = PInitialize;
    }

    public void hide() {
        if (tview != null) tview.visible = false;
    }

    /**
     * Called once per frame with the current key state. It does nothing while the save/load screen
     * is visible, so that screen gets the input.
     */
    public void tick(TKey key) {
        boolean r;

        if (((Avg)context).tSaveLoad.getVisible()) return;
        switch (phase) {
        case PNone:
            break;
        case PInitialize:
            ((Avg)context).tcanvas.setWipe(TCanvas.WipeFade, null, 0);
            if (checkDownLaod == false) {
                phase = PLoadBGM;
                // bought decides which entries are checked: "file" tags when bought, "trial" tags
                // otherwise.
                boolean bought = ((Avg)context).authentication.bought;
                XmlResourceParser xmlR= context.getResources().getXml(R.xml.xml_downloadfiles2);
        		try {
        			int type = xmlR.getEventType();
        			// stop at the first listed file that is missing
        			scan:
        			while (type != XmlPullParser.END_DOCUMENT) {
        				switch (type) {
        				case XmlPullParser.START_TAG:
        					String tag = xmlR.getName();
        					// The first listed file that is missing sets the downloaded status to
        					// 0, and the labeled break ends the scan.
        					if (tag.equals(bought ? "file" : "trial") && !((Avg)context).tstorage.checkFile(xmlR.nextText())) {
        						((Avg)context).globaldata.environment.setDownloadedFiles(0);
        						break scan;
        					}
        					break;
        				}
        				type = xmlR.next();
        			}
        		} catch (IOException e) {
        		} catch (XmlPullParserException e) {
        		}
        		xmlR.close();
                // A bought copy runs the downloader unless the status is 2, while a trial runs it
                // only when the status is 0. For example, a bought copy with status 1 starts
                // tDownloadFiles2 with true.
                int status = ((Avg)context).globaldata.environment.getDownloadedFiles();
                if (bought) {
                	if (status != 2) {
                        ((Avg)context).tDownloadFiles2.start(true);
                        phase = PCheckDownLoad;
                	}
                } else {
                    if (status == 0) {
                        ((Avg)context).tDownloadFiles2.start(false);
                        phase = PCheckDownLoad;
                    }
                }
                // Set even when the downloader has started, so later passes through PInitialize
                // skip the scan.
                checkDownLaod = true;
            } else {
                phase = PLoadBGM;
            }
            break;
        case PCheckDownLoad:
            // Waits until the downloader is idle. A result of 1 shows a dialog whose confirm and
            // cancel both set PEnd, and PEnd calls avgFinish on the next tick. Any other result
            // moves on to the music.
            if (!((Avg)context).tDownloadFiles2.isBusy()) {
                if (((Avg)context).tDownloadFiles2.getResult() == 1) {
                	final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setMessage("処理を中断しました\nゲームを終了します");
                    alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener(){
                		public void onClick(DialogInterface dialog, int which) {
                	        phase = PEnd;
                		}
                    });
                    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                		public void onCancel(DialogInterface dialog) {
                	        phase = PEnd;
                		}
                    });
                    alertDialogBuilder.setCancelable(true);

                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    // Keeps tick idle while the dialog is open; only the dialog's listeners leave
                    // this state.
                    phase = -1;
                } else {
                    phase = PLoadBGM;
                }
            }
            break;
        case PLoadBGM:
            	((Avg)context).tmediaplayer.play(TMediaPlayer.TrackBGM, bgm, true, 0);
            	if (((Avg)context).settings.TitleSeFlagNumUse) ((Avg)context).tmediaplayer.play(TMediaPlayer.TrackSE0, se2, false, 1);
            phase = PTick;
            break;
        case PTick:
            // ModeMemoryMode skips the buttons and opens memory mode directly, and only once
            // because mode is reset here.
            if (mode == ModeMemoryMode) {
                mode = ModeNormal;
                ((Avg)context).tmemorymode.show();
                phase = PTickMemoryMode;
                break;
            } else if (mode == ModeStart1) {
                mode = ModeNormal;
            }
            
    	    // Back on page 1 returns to page 0 with a flash; back on page 0 exits the game.
    	    if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    			if (page == 1) {
                    page = 0;
                    ((Avg)context).tcanvas.setWipe(TCanvas.WipeFlash, null, 0);
                    break;
    			}
                ((Avg)context).avgFinish();
                break;
    	    }
            // keyAction returns a button index only on a tap; in every other case it returns -1,
            // which falls to default.
            switch (keyAction(key)) {
            case MenuStart:
                ((Avg)context).tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
                // Clearing bg and hiding the view stops render from drawing the title while the
                // script starts.
                bg = null;
                tview.visible = false;
                ((Avg)context).cleanScript();
                ((Avg)context).tcanvas.loadBGColor(0xFF000000);
                ((Avg)context).tcanvas.setWipe(TCanvas.WipeFade, null, 0);
                ((Avg)context).setPhase(TStatus.PScriptInitialStart);
                break;
            case MenuContinue:
                ((Avg)context).tSaveLoad.showLoad(TStatus.PTitleTick);
                break;
            case MenuCGMode:
                ((Avg)context).tcgmode.show();
                phase = PTickCGMode;
                break;
            case MenuBGMMode:
                ((Avg)context).tbgmmode.show();
                phase = PTickBGMMode;
                break;
            case MenuMemoryMode:
                ((Avg)context).tmemorymode.show();
                phase = PTickMemoryMode;
                break;
            case MenuConfig:
                ((Avg)context).tconfig.show();
                break;
            case MenuSite:
                showPurchaseDialog();
                break;
            case MenuEnd:
                ((Avg)context).avgFinish();
                break;
            // Extra and Return only switch page; checkButton then changes which buttons are drawn
            // and can be hit.
            case MenuExtra:
            	page = 1;
                break;
            case MenuReturn:
            	page = 0;
                break;
            case MenuStart1:
                ((Avg)context).tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
                bg = null;
                tview.visible = false;
                ((Avg)context).tcanvas.setWipe(TCanvas.WipeFade, null, 0);
                ((Avg)context).cleanScript();
                ((Avg)context).setPhase(TStatus.PScriptInitialStart1);
                // Tells the next start call to keep its state; the following PTick clears it.
                mode = ModeStart1;
                break;
            default:
                break;
            }
            break;
        case PTickCGMode:
            r = ((Avg)context).tcgmode.tick(key);
            // CG mode returns to PTick, so the title music is not restarted.
            if (r == false) phase = PTick;
            break;
        case PTickBGMMode:
            r = ((Avg)context).tbgmmode.tick(key);
            // Returning through PLoadBGM starts the title BGM again after the BGM mode closes.
            if (r == false) phase = PLoadBGM;
            break;
        case PTickMemoryMode:
            r = ((Avg)context).tmemorymode.tick(key);
            if (r == false) {
                // A script chosen in memory mode hands control to PScriptMemoryStart; otherwise
                // the title music restarts.
                if (((Avg)context).memoryScriptFile != null) {
                    ((Avg)context).setPhase(TStatus.PScriptMemoryStart);
                    bg = null;
                    tview.visible = false;
                } else {
                    phase = PLoadBGM;
                }
            }
            break;
        case PEnd:
            ((Avg)context).avgFinish();
            break;
        }

        // Consumes the back key so the same press is not handled again on the next frame.
        if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) key.setKeyCode(KeyEvent.KEYCODE_UNKNOWN);
    }

    /**
     * Tracks focus across touch states. Down focuses the first shown button under the press point.
     * Move keeps focus only while both the down point and the current point lie inside that
     * button. Fling over a button consumes the key without selecting. Any tap returns the focused
     * button and clears all focus.
     */
    private int keyAction(TKey key) {
        int status = key.getStatus();
        if (status == TKey.S_Down) {
    	     TPoint point = key.getDownPoint();
    	     for(int i=0;i<items.length;i++){
    	    	 if(null!=items[i] && ((Avg)context).globaldata.flags.getTitleMenuFlag(i)) {
    	    		 if(checkButton(i)){
    	    			 if(null!=point && items[i].checkPos(point.x,point.y)){
    	    				 items[i].setFocused(true);
    	    				 break;
    	    			 }
    	    		 }
    	    	 }
    	     }
        } else if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap) {
   		    int ret=-1;
   		    for(int i=0;i<items.length;i++){
   		    	if(null!=items[i] && ((Avg)context).globaldata.flags.getTitleMenuFlag(i)){
   		    		if(checkButton(i)){
   		    			if(items[i].getFocused()){
   		    				// The loop does not break, so if several buttons were focused, the
   		    				// highest index wins.
   		    				ret =i;
   		    			}
   		    			items[i].setFocused(false);
   		    		}
   		    	}
   		    }
            // Clearing the key stops the same tap from being read again on the next tick.
            key.clear();
            key.clearKeyCode();
            return ret;
        } else if (status == TKey.S_Move || status == TKey.S_LongMove) {
   		     TPoint down = key.getDownPoint();
   		     TPoint move = key.getCurrentPoint();
   		     for(int i=0;i<items.length;i++){
   		    	 if(null!=items[i] && ((Avg)context).globaldata.flags.getTitleMenuFlag(i)) {
   		    		 if(checkButton(i)){
   		    			 if(null!=down && null!=move){
   				    		 if(items[i].checkPos(down.x,down.y) && items[i].checkPos(move.x,move.y)){
   				    			 items[i].setFocused(true);
   				    		 } else {
   				    			 items[i].setFocused(false);
   				    		 }
   				    	 } else {
   				    		 items[i].setFocused(false);
   				    	 }
   		    		 }
   		    	 }
   		     }
        } else if (status == TKey.S_Fling) {
    		 TPoint point = key.getDownPoint();
    		 for(int i=0;i<items.length;i++){
    			 if(null!=items[i] && ((Avg)context).globaldata.flags.getTitleMenuFlag(i)){
    				 if(checkButton(i)){
    					 if(null!=point && items[i].checkPos(point.x,point.y)){
    						 key.clear();
    						 key.clearKeyCode();
    					 }
    					 items[i].setFocused(false);
    				 }
    			 }
    		 }
        }
        
        return -1;
    }
    
    /**
     * Page 0 hides CGMode, BGMMode, MemoryMode, Start1 and Return. Page 1 hides Start, Continue,
     * Config, End and Extra. Site, and every button on any other page, passes.
     */
    private boolean checkButton(int i){
    	if(page==0){
    		if(i==MenuCGMode || i==MenuBGMMode ||i==MenuMemoryMode || i==MenuStart1 || i==MenuReturn){
    			return false;
    		}
    	} else if(page==1){
    		if(i==MenuStart || i==MenuContinue || i==MenuConfig || i==MenuEnd || i==MenuExtra){
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Draw order is background (or black), then the trial logo when not bought, then the enabled
     * buttons on the current page.
     */
    public void render(Canvas canvas) {
        if (!tview.visible) return;
        if (bg != null) {
            TF.DrawBitmap(canvas, bg, 0, 0);
        } else {
            canvas.drawRGB(0, 0, 0);
        }       
        if (tryal != null && ((Avg)context).authentication.bought == false) {
        	TF.DrawBitmap(canvas, tryal,((Avg)context).settings.tryalLogoX,((Avg)context).settings.tryalLogoY);
        }
        for(int i=0;i<items.length;i++){
        	if(null!=items[i] && ((Avg)context).globaldata.flags.getTitleMenuFlag(i)){
        		if(checkButton(i)){
        			items[i].render(canvas);
        		}
        	}
        }
    }

    /**
     * The image holds two frames side by side: the left half is normal and the right half is
     * focused.
     */
    class TMenu {
        private Bitmap image;
        private int x;
        private int y;
        private boolean visible;
        private boolean focus;

        TMenu(Bitmap i, int iX, int iY) {
            image = i;
            x = iX;
            y = iY;
            visible = true;
            focus = false;
        }

        public void render(Canvas canvas) {
            if (image == null || (!visible)) return;
            // For example, a 400-pixel-wide image gives w=200. The source is 0 to 200 unfocused or
            // 200 to 400 focused, drawn at x to x+200.
            int w = image.getWidth() / 2;
            int h = image.getHeight();

            int sx = 0 + ((focus) ? w : 0);
            int ex = w + ((focus) ? w : 0);

            canvas.drawBitmap(image, new Rect(sx, 0, ex, h),
            			new Rect(x, y, x + w, y + h), null);
        }

        public void setPos(int iX, int iY) {
            x = iX;
            y = iY;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public boolean checkPos(int iX, int iY) {
            // The hit box is the half-width frame, inclusive on the left and top and exclusive on
            // the right and bottom. getVisible is false for a null image, so getWidth is never
            // reached on null.
            return getVisible() && (x <= iX && iX < x + image.getWidth() / 2 && y <= iY && iY < y + image.getHeight());
        }

        public void setVisible(boolean iVisible) {
            visible = iVisible;
        }

        public boolean getVisible() {
            return visible && image != null;
        }

        public void setFocused(boolean iFocus) {
            // The flash wipe fires only when focus actually changes, not on every repeated call.
            if (focus != iFocus) ((Avg)context).tcanvas.setWipe(TCanvas.WipeFlash, null, 0);
            focus = iFocus;
        }

        public boolean getFocused() {
            return focus && image != null;
        }
    }

    /**
     * visible gates render, while cursor and page are only reset in start.
     */
    class TVIEW {
        int cursor;
        int page;
        boolean visible;
    }

    public int getMode() {
        return mode;
    }
    
    /**
     * The title and labels come from getStoreDlgMessage indices 0, 2 and 3. Positive opens the
     * store URL and ignores a missing handler. Neutral opens the buy URL, and a missing handler
     * shows an error dialog whose close or cancel reopens this dialog. Negative and cancel do
     * nothing.
     */
    public void showPurchaseDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(R.drawable.icon);
        dialog.setTitle(((Avg)context).getStoreDlgMessage(0));
        dialog.setPositiveButton(((Avg)context).getStoreDlgMessage(2), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg)context).getStoreURL()));
                    // FLAG_ACTIVITY_NEW_TASK lets the view intent start from this Context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((Avg)context).startActivity(intent);
                } catch (ActivityNotFoundException e) {}
            }
        });
        dialog.setNeutralButton(((Avg)context).getStoreDlgMessage(3), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg)context).getBuyURL()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((Avg)context).startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AlertDialog.Builder dialog2 = new AlertDialog.Builder(context);
                    dialog2.setIcon(R.drawable.icon);
                    dialog2.setMessage(R.string.store_execute_error_dialog_message);
                    dialog2.setPositiveButton(R.string.store_execute_error_dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { showPurchaseDialog(); }
                    });
                    dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) { showPurchaseDialog(); }
                    });
                    dialog2.setCancelable(true);
                    dialog2.create().show();
                }
            }
        });
        dialog.setNegativeButton(R.string.purchase_dialog_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {} });
        dialog.setCancelable(true);
        dialog.create().show();
    }
}
