/*
 * Runs a line-based scene script for the Avg activity: loadScript reads a file into scriptSource,
 * and each tick call classifies lines with analysis and executes them until one has to pause, such
 * as a message, a choice, a timed wait or an animation still running. Lines starting with '#' are
 * commands that drive the canvas, message window, media player, save data and flags, while other
 * lines are message text for the message window. Control flow comes from #label lookups,
 * #if/#else/#endif scanning, next/call/return between script files, and an expression evaluator
 * that splits an expression into a tree at its loosest operator and evaluates it in postfix order.
 * State shared between calls includes the script counter, the per-layer wait flags, the choice
 * list and the kidoku table built at load time.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * tick does a bounded amount of work per call and returns whenever the script must pause; the
 * avg.setPhase calls made here hand control to other parts of the program until the script is
 * ticked again.
 */
public class TScript {
	/**
	 * Values of messageEndCode: Normal is set by a '*' terminator line and Continue by a '*+'
	 * line; in novel mode Continue stops a newline being appended after the text.
	 */
	private static final int MessageEndCodeNormal = 0;
	private static final int MessageEndCodeContinue = 1;
	private static final boolean MessageOffFlag = false;
	/**
	 * loadScript builds ScriptPath + name + ScriptExt, so this name becomes "script/initial.src".
	 */
	private static final String InitialScriptFileName = "initial";
	private static final String ScriptPath = "script/";
	private static final String ScriptExt = ".src";
	/**
	 * Folder prefixes and extensions wrapped around the bare names that commands give for images
	 * and sounds.
	 */
	private static final String EVPath = "ev/";
	private static final String CGPath = "cg/";
	private static final String BGPath = "bg/";
	public static final String BGMPath = "bgm/";
	private static final String SEPath = "se/";
	public static final String VoicePath = "voice";
	public static final String BGMExt = ".snd";
	private static final String SEExt = ".snd";
	public static final String VoiceExt = ".snd";
	/**
	 * Kinds of FlagParam made by analysisFlag; for FlagTypeValue the index field holds the value
	 * itself rather than a flag number.
	 */
	private static final int FlagTypeGlobal = 0;
	private static final int FlagTypeTitleMenu = 1;
	private static final int FlagTypeLocal = 2;
	private static final int FlagTypeLocal2 = 3;
	private static final int FlagTypeValue = 4;
	/**
	 * Capacity of both expression stacks, so an expression whose tree has more than 64 nodes, or
	 * that pushes more than 64 operands, overruns the arrays.
	 */
	private static final int StackSize = 64;
	/**
	 * Passed to vibrate for select, fselect, map start, map0 and map1; Vibrator.vibrate takes
	 * milliseconds.
	 */
	private static final int VibrateCount = 500;
	/**
	 * Return codes of analysis, telling tick whether the consumed lines were nothing, a comment, a
	 * command in scriptCommand or a message in scriptmessage.
	 */
	private static final int ScNone = 0;
	private static final int ScComment = 1;
	private static final int SCommand = 2;
	private static final int ScMessage = 3;
	private static final int ScMessageNoWait = 4;
	/**
	 * Lines of the current script file; replaced as a whole by loadScript and indexed by
	 * scriptCounter.
	 */
	private List<String> scriptSource;
	/**
	 * Lines of the message block most recently read by analysis; cleared and refilled on each
	 * message line.
	 */
	private List<String> scriptmessage = new ArrayList<String>();
	/**
	 * Index of the next line analysis will read; analysis advances it and jumps, calls and returns
	 * overwrite it.
	 */
	private int scriptCounter;
	/**
	 * Tokens of the last command line, lowercased, with the command name in slot 0 and no leading
	 * '#'.
	 */
	private String[] scriptCommand;
	private boolean scriptLoadingFlag;
	private int messageEndCode;
	private Avg avg;
	/**
	 * Absolute time in System.currentTimeMillis() milliseconds at which a wait or wait2 pause
	 * ends.
	 */
	public long scriptWaitTimer;
	private String loadFileName;
	private int loadErrorCounter;
	/**
	 * One entry per line starting with '*', holding that line's index plus one; this equals
	 * scriptCounter right after analysis consumes the message ending there, so tick can find the
	 * message's position i. Stays null when the script has no #kidoku line.
	 */
	private int[] kidokuPointerList;
	/**
	 * Base index into the global kidoku flags, read from a "#kidoku N" line; -1 when the script
	 * has none, which also means kidokuPointerList was not built.
	 */
	private int kidokuOffset;
	/**
	 * Visible choices built by setSelectMenu and read by decidedSelectMenu when the player picks
	 * one.
	 */
	private Select[] select;
	/**
	 * Key under which chosen options are recorded in the global select flags; set by #setselect.
	 */
	public int selectNo;
	private static final int SaveTitleLength = 18;
	/**
	 * Index 0 is the background and index pos+1 is CG layer pos; a true entry makes tick return at
	 * once until the canvas reports that layer has stopped moving, zooming or fading.
	 */
	private boolean[] moveWait = new boolean[TData.ImageLayerCount];
	private boolean[] zoomWait = new boolean[TData.ImageLayerCount];
	private boolean[] alphaWait = new boolean[TData.ImageLayerCount];
	/**
	 * True between "#animation set" and "#animation start"; passed as the last argument of every
	 * move, zoom and alpha call in between.
	 */
	private boolean animationSet = false;
	/**
	 * Image extensions, both switched to ".img" in the constructor when settings.fileExtIsImg is
	 * set.
	 */
	private String BGExt = ".jpg";
	private String CGExt = ".png";
	/**
	 * Parallel tables: #bgc looks a name up here and uses the color at the same index; each value
	 * has 0xFF in its top (alpha) byte.
	 */
	private static final String[] ColorNameTable = new String[] { "black",
			"blue", "gray", "green", "red", "white", "yellow", "purple", "aqua" };
	private static final int[] ColorValueTable = new int[] { 0xFF000000,
			0xFF0000FF, 0xFF808080, 0xFF00FF00, 0xFFFF0000, 0xFFFFFFFF,
			0xFFFFFF00, 0xFFFF00FF, 0xFF00FFFF };
	/**
	 * Parallel tables: a #wipe name found here is passed to the canvas as the value at the same
	 * index; names not listed are treated as mask image names.
	 */
	private static final String[] WipeNameTable = new String[] { "flash",
			"fade", "htblind", "hbblind", "vlblind", "vrblind", "ttob", "btot",
			"ltor", "rtol", "hin", "hout", "vin", "vout", "hshutter",
			"vshutter", "boxin", "boxout", "rrotate", "lrotate", "scrollup",
			"scrolldown", "scrollleft", "scrollright", "shake", "shakev",
			"shakeh", "shake2", "shakev2", "shakeh2" };
	private static final int[] WipeValueTable = new int[] { 1, 2, 5, 6, 7, 8,
			9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
			26, 29, 30, 31, 32, 33, 34 };
	/**
	 * Name and line index of the command now running, captured before analysis advances the
	 * counter; save points store these so loading resumes at that command.
	 */
	private String scriptNameSave;
	private int scriptCounterSave;
	/**
	 * Tokens pushed by traverseTree and popped by the evaluators in postfix order.
	 */
	private String[] stackTree = new String[StackSize];
	private int stackTreePointer;
	/**
	 * Operand stack of the postfix evaluation; its last value is the expression result.
	 */
	private int[] stackPolish = new int[StackSize];
	private int stackPolishPointer;

	/**
	 * ctx must be the Avg activity, as the cast throws otherwise; the image extensions are fixed
	 * here, so a later change of fileExtIsImg does not reach this instance.
	 */
	public TScript(Context ctx) {
		avg = (Avg) ctx;
		if(avg.settings.fileExtIsImg){
			BGExt=".img";
			CGExt=".img";
		}
	}

	private void initialize() {

	}

	/**
	 * Writes the full path into the script status before loading, so callers whose load fails must
	 * restore the name, as nextScript, callScript and returnScript do. On success the counter
	 * restarts at 0, the kidoku table is rebuilt for the new lines and all wait flags are cleared;
	 * on a null result a toast shows the path and the old source and counter stay in place.
	 */
	public boolean loadScript(String filename) {
		// For example "chapter1" becomes "script/chapter1.src".
		String fn = ScriptPath + filename + ScriptExt;
		avg.localdata.script.getStatus().setName(fn);
		List<String> temp = avg.tstorage.loadScript(fn);
		if(temp!=null){
		scriptSource = temp;
		scriptCounter = 0;
		scriptLoadingFlag = false;
		// Must follow the assignment of scriptSource because it scans the new lines.
		initializeKidoku();
		for (int i = 0; i < moveWait.length; i++) {
			moveWait[i] = false;
		}
		for (int i = 0; i < zoomWait.length; i++) {
			zoomWait[i] = false;
		}
		for (int i = 0; i < alphaWait.length; i++) {
			alphaWait[i] = false;
		}
		return true;
		}else{
			Toast.makeText(avg, "file not found:"+fn, Toast.LENGTH_SHORT).show();
			return false;
		}

	}

	public void loadInitialScript() {
		loadScript(InitialScriptFileName);
	}

	public boolean isLoading() {
		return scriptLoadingFlag;
	}

	public void setScriptCounter(int scriptCounter) {
		this.scriptCounter = scriptCounter;
	}

	public int getScriptCounter() {
		return scriptCounter;
	}

	/**
	 * Returns 0 before any script has been loaded.
	 */
	public int getScriptSourceSize() {
		return scriptSource != null ? scriptSource.size() : 0;
	}

	// Classifies the current line: ScNone, ScComment, SCommand, ScMessage or ScMessageNoWait
	private int analysis() {
		// Consumes at least one line per call and leaves scriptCounter past everything it read, so
		// tick moves forward unless a jump moves the counter back; the loop finds the first
		// character that is not a space or tab.
		int i = 0;
		char c = 0;
		int len = scriptSource.get(scriptCounter).length();
		for (i = 0; i < len; i++) {
			c = scriptSource.get(scriptCounter).charAt(i);
			if ((' ' != c) && ('\t' != c)) {
				break;
			}
		}
		// A line of only spaces and tabs is consumed as nothing.
		if (i == len) {
			scriptCounter++;
			return ScNone;
		}
		// Lines whose first significant character is ';' or '.' are comments.
		if ((';' == c) || ('.' == c)) {
			scriptCounter++;
			return ScComment;
		}
		if ('#' == c) {
			boolean flag = false;
			scriptCommand = null;
			String command = scriptSource.get(scriptCounter);
			// Text from the first ';' on is dropped; commentPos is above 0 whenever a ';' exists,
			// because the '#' comes before it.
			int commentPos = command.indexOf(';');
			if (commentPos > 0) {
				command = command.substring(0, commentPos);
			}
			// Counting pass: a token starts at each space-to-non-space change, so runs of spaces
			// count once and only ' ' separates (tabs stay inside tokens); "#bg  room a b" gives
			// 4.
			int count = 1;
			for (int pos = i + 1; pos < command.length(); pos++) {
				if (flag) {
					if (' ' != command.charAt(pos)) {
						count++;
						flag = false;
					}
				} else {
					if (' ' == command.charAt(pos)) {
						flag = true;
					}
				}
			}
			scriptCommand = new String[count];
			flag = false;
			int startindex = i + 1;
			count = 0;
			// Slicing pass: emits each token, lowercased, when the space that ends it is reached,
			// and remembers where the next token starts.
			for (int pos = i + 1; pos < command.length(); pos++) {
				if (flag) {
					if (' ' != command.charAt(pos)) {
						startindex = pos;
						flag = false;
					}
				} else {
					if (' ' == command.charAt(pos)) {
						scriptCommand[count++] = command
								.substring(startindex, pos).toLowerCase();
						flag = true;
					}
				}
			}
			// Emits the last token when the line does not end in a space; with a trailing space
			// flag is still true and no empty token is added, so "#bg room " gives ["bg","room"].
			if (!flag) {
				scriptCommand[count++] = command.substring(startindex,
						command.length()).toLowerCase();
			}
			scriptCounter++;
			return SCommand;
		} else {
			// Any other first character starts a message block, gathered line by line until a
			// terminator.
			scriptmessage.clear();
			int messageType = ScMessage;
			// In window mode at most maxLine text lines are gathered; in novel mode the loop has
			// no line limit.
			int maxLine = avg.tMessage.meswin.getWindowLineCount();
			for (int j = 0; ((avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel) || (j < maxLine));) {
				String tempStr = scriptSource.get(scriptCounter);
				len = tempStr.length();
				i = TF.skipSpace(tempStr, 0);
				if (i == len) {
					break;
				}
				// A '*' ends the block; '*+' marks it Continue, and the catch covers a '*' that is
				// the last character of its line.
				if ('*' == scriptSource.get(scriptCounter).charAt(i)) {
					this.messageEndCode = MessageEndCodeNormal;
					try {
						if ('+' == scriptSource.get(scriptCounter)
								.charAt(i + 1)) {
							this.messageEndCode = MessageEndCodeContinue;
						}
					} catch (StringIndexOutOfBoundsException e) {
					}
					break;
				}
				// A '+' line ends the block and marks the message as one that does not wait for a
				// key.
				if ('+' == scriptSource.get(scriptCounter).charAt(i)) {
					messageType = ScMessageNoWait;
					break;
				}
				// A first line starting with '【' is added without counting toward maxLine, so with
				// maxLine 3 a name line plus three text lines fit.
				if ((j == 0) && ('【' == scriptSource.get(scriptCounter).charAt(i))) {
					scriptmessage.add(scriptSource.get(scriptCounter++)
							.substring(i, len));
					continue;
				}
				scriptmessage.add(scriptSource.get(scriptCounter++).substring(
						i, len));
				j++;
			}
			// Steps one line past where gathering stopped, which consumes the '*', '+' or blank
			// terminator.
			scriptCounter++;
			// A terminator with no text before it is reported as ScNone so tick just moves on.
			if (scriptmessage.size() == 0) {
				messageType = ScNone;
			}
			return messageType;
		}
	}

	/**
	 * Each command that needs the player, a timer, an animation or another part of the program
	 * ends the call with return, while other commands and comments loop on to the next line in the
	 * same call; nothing happens once scriptCounter is past the end.
	 */
	public void tick() {
		if (scriptCounter >= scriptSource.size())
			return;
		int i;
		// A set flag whose layer is still busy returns at once; otherwise the flag is cleared, so
		// the layers checked before a busy one are cleared in that same pass. Moves are checked
		// before zooms, then fades.
		for (int idx = 0; idx < moveWait.length; idx++) {
			if (moveWait[idx] && avg.tcanvas.isMove(idx)) {
				return;
			}
			moveWait[idx] = false;
		}
		for (int idx = 0; idx < zoomWait.length; idx++) {
			if (zoomWait[idx] && avg.tcanvas.isZoom(idx)) {
				return;
			}
			zoomWait[idx] = false;
		}
		for (int idx = 0; idx < alphaWait.length; idx++) {
			if (alphaWait[idx] && avg.tcanvas.isAlpha(idx)) {
				return;
			}
			alphaWait[idx] = false;
		}
		do {
			// Captured before analysis so they point at the command line itself, not at the line
			// after it.
			this.scriptNameSave = avg.localdata.script.getStatus().getName();
			this.scriptCounterSave = scriptCounter;
			int type = analysis();
			if (type == SCommand) {
				// bga behaves like bg while adultMode is off; with it on, bga falls to the branch
				// below that loads color 0.
				if (("bg".equals(this.scriptCommand[0]))
						|| (("bga".equals(this.scriptCommand[0])) && (!avg.settings.adultMode))) {
					String path = null;
					// The folder depends on packDataType; for some types the first two letters of
					// the name pick the folder (for example "ev" prefixes go to ev/), so those
					// names need at least two characters.
					if (avg.settings.packDataType == Avg.Settings.PackDataTypeDefault) {
						path = BGPath + this.scriptCommand[1] + BGExt;
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeTrokiss) {
						path = BGPath + this.scriptCommand[1] + BGExt;
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeBloodyRondo) {
						if (("bg".equals(this.scriptCommand[1].substring(0, 2)))) {
							path = BGPath + this.scriptCommand[1] + BGExt;
						} else if (("ev".equals(this.scriptCommand[1]
								.substring(0, 2)))) {
							path = EVPath + this.scriptCommand[1] + BGExt;
						} else {
							path = CGPath + this.scriptCommand[1] + CGExt;
						}
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeKimihagu) {
						if (("ea".equals(this.scriptCommand[1].substring(0, 2)))
								|| ("eb".equals(this.scriptCommand[1]
										.substring(0, 2)))
								|| ("ec".equals(this.scriptCommand[1]
										.substring(0, 2)))
								|| ("ed".equals(this.scriptCommand[1]
										.substring(0, 2)))
								|| ("ee".equals(this.scriptCommand[1]
										.substring(0, 2)))) {
							path = EVPath + this.scriptCommand[1] + BGExt;
						} else {
							path = BGPath + this.scriptCommand[1] + BGExt;
						}
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypePrincessEvangile) {
						path = BGPath + this.scriptCommand[1] + BGExt;
					}
					avg.tcanvas.loadBGImage(path);
					// Unlocks the album entry for this image when albumdata knows the name; -1
					// means no entry and is skipped.
					int index = avg.albumdata
							.getAlbumGlobalIndex(this.scriptCommand[1]);
					if (index != -1) {
						avg.globaldata.flags.setAlbumFlag(index, true);
					}
					// The position is set only when both x and y follow the name.
					if (this.scriptCommand.length >= 4) {
						avg.tcanvas.setBGPos(
								TF.strToInt(this.scriptCommand[2]),
								TF.strToInt(this.scriptCommand[3]));
					}
				} else if (("bga".equals(this.scriptCommand[0]))) {
					avg.tcanvas.loadBGColor(0);
				} else if (("bgc".equals(this.scriptCommand[0]))) {
					// Named colors are tried first; the loop index reaching the table length means
					// no name matched.
					for (i = 0; i < ColorNameTable.length; i++) {
						if (this.scriptCommand[1].equals(ColorNameTable[i])) {
							avg.tcanvas.loadBGColor(ColorValueTable[i]);
							avg.tcanvas.setBGPos(0, 0);
							avg.tcanvas.setBGScale(100);
							break;
						}
					}
					// Fallback for unnamed colors: the TF.strToInt result is ORed with 0xFF000000,
					// so the top (alpha) byte is always full.
					if (i >= ColorNameTable.length) {
						avg.tcanvas
								.loadBGColor(0xFF000000
										| TF
												.strToInt(this.scriptCommand[1]));
						avg.tcanvas.setBGPos(0, 0);
						avg.tcanvas.setBGScale(100);
					}
				} else if (("bgpos".equals(this.scriptCommand[0]))) {
					avg.tcanvas
							.setBGPos(
									TF.strToInt(this.scriptCommand[1]),
									TF.strToInt(this.scriptCommand[2]));
				} else if (("bgposadd".equals(this.scriptCommand[0]))) {
					avg.tcanvas
							.addBGPos(
									TF.strToInt(this.scriptCommand[1]),
									TF.strToInt(this.scriptCommand[2]));
				} else if (("cg".equals(this.scriptCommand[0]))
						|| (("cga".equals(this.scriptCommand[0])) && (!avg.settings.adultMode))) {
					// Token 1 is the CG layer and token 2 the image name; with the default pack
					// type a name missing from the pack is looked up in the background folder
					// instead.
					String path = null;
					if (avg.settings.packDataType == Avg.Settings.PackDataTypeDefault) {
						path = CGPath + this.scriptCommand[2] + CGExt;
						if(avg.tstorage.isFileExistsPack(path)!=TStorage.FileExists){
							path=BGPath+ this.scriptCommand[2] + BGExt;
						}
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeTrokiss) {
						// The folder is the name's first letter plus "x/", so "abc" loads from
						// "ax/abc" with the CG extension.
						path = this.scriptCommand[2].substring(0, 1) + "x/"
								+ this.scriptCommand[2] + CGExt;
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeBloodyRondo) {
						if (("bg".equals(this.scriptCommand[2].substring(0, 2)))) {
							path = BGPath + this.scriptCommand[2] + BGExt;
						} else if (("ev".equals(this.scriptCommand[2]
								.substring(0, 2)))) {
							path = EVPath + this.scriptCommand[2] + BGExt;
						} else {
							path = CGPath + this.scriptCommand[2] + CGExt;
						}
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeKimihagu) {
						path = CGPath + this.scriptCommand[2] + CGExt;
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypePrincessEvangile) {
						// A first character outside '0' to '8' sends the image to "cg2/".
						char hcgs = this.scriptCommand[2].charAt(0);
						if (hcgs < '0' || hcgs >= '9') {
							path = "cg2/" + this.scriptCommand[2] + CGExt;
						} else {
							path = CGPath + this.scriptCommand[2] + CGExt;
						}

					}
					avg.tHttp.clearErrorStatus();
					int pos = TF.strToInt(this.scriptCommand[1]);
					avg.tcanvas.loadCGImage(pos, path);
					if (avg.settings.packDataType == Avg.Settings.PackDataTypePrincessEvangile) {
						String albumstr;
						// For album lookup a "cut" prefix is replaced by "b", so "cut12" looks up
						// "b12"; this branch needs names of at least three characters.
						if ("cut".equals(this.scriptCommand[2].substring(0, 3))) {
							albumstr = "b" + this.scriptCommand[2].substring(3);
						} else {
							albumstr = this.scriptCommand[2];
						}
						LogUtil.log("albumstr:" + albumstr);
						int index2 = avg.albumdata.getAlbumGlobalIndex(albumstr);
						if (index2 != -1) {
							avg.globaldata.flags.setAlbumFlag(index2, true);
						}
					} else {
						int index2 = avg.albumdata
								.getAlbumGlobalIndex(this.scriptCommand[2]);
						if (index2 != -1) {
							avg.globaldata.flags.setAlbumFlag(index2, true);
						}
					}
					// x and y go through getExpression, so they may use flags and arithmetic
					// written without spaces; with fewer than five tokens the layer is placed at
					// 0,0 and a lone x is ignored.
					if (this.scriptCommand.length < 5) {
						avg.tcanvas.setCGPos(pos, 0, 0);
					} else {
						avg.tcanvas.setCGPos(pos,
								getExpression(this.scriptCommand[3]),
								getExpression(this.scriptCommand[4]));
					}
				} else if (("setscale".equals(this.scriptCommand[0]))) {
					// bg takes one number; cg takes the layer and then the number.
					if ("bg".equals(this.scriptCommand[1])) {
						avg.tcanvas.setBGScale(TF
								.strToInt(this.scriptCommand[2]));
					} else if ("cg".equals(this.scriptCommand[1])) {
						avg.tcanvas
								.setCGScale(
										TF.strToInt(this.scriptCommand[2]),
										TF.strToInt(this.scriptCommand[3]));
					}
				} else if (("setcenter".equals(this.scriptCommand[0]))) {
					if ("bg".equals(this.scriptCommand[1])) {
						avg.tcanvas.setBGCenter(
								TF.strToInt(this.scriptCommand[2]),
								TF.strToInt(this.scriptCommand[3]));
					} else if ("cg".equals(this.scriptCommand[1])) {
						avg.tcanvas.setCGCenter(
								TF.strToInt(this.scriptCommand[2]),
								TF.strToInt(this.scriptCommand[3]),
								TF.strToInt(this.scriptCommand[4]));
					}
				} else if (("setalpha".equals(this.scriptCommand[0]))) {
					avg.tcanvas.setCGOpacity(
							TF.strToInt(this.scriptCommand[1]),
							TF.strToInt(this.scriptCommand[2]));
				} else if (("clearcg".equals(this.scriptCommand[0]))) {
					if ("all".equals(this.scriptCommand[1])) {
						avg.tcanvas.clearCGImage();
					} else {
						int pos = TF.strToInt(this.scriptCommand[1]);
						avg.tcanvas.clearCGImage(pos);
					}
				} else if (("cgpos".equals(this.scriptCommand[0]))) {
					avg.tcanvas.setCGPos(
							TF.strToInt(this.scriptCommand[1]),
							TF.strToInt(this.scriptCommand[2]),
							TF.strToInt(this.scriptCommand[3]));
				} else if (("cgposadd".equals(this.scriptCommand[0]))) {
					avg.tcanvas.addCGPos(
							TF.strToInt(this.scriptCommand[1]),
							TF.strToInt(this.scriptCommand[2]),
							TF.strToInt(this.scriptCommand[3]));
				} else if (("cgpriority".equals(this.scriptCommand[0]))) {
					// Each character's position is a priority and its digit a layer: with "210",
					// layer 2 gets priority 1, layer 1 gets 2 and layer 0 gets 3. Only six- or
					// three-character arguments are used, and digits at or above that count are
					// ignored.
					if (this.scriptCommand.length == 2) {
						if (this.scriptCommand[1].length() == 6) {
							for (i = 0; i < 6; i++) {
								// 48 is the code of '0', so this is the digit's value.
								int codepos = this.scriptCommand[1].charAt(i) - 48;
								if (codepos < 6) {
									avg.tcanvas.setCGPriority(codepos, i + 1);
								}
							}
						} else {
							if (this.scriptCommand[1].length() == 3) {
								for (i = 0; i < 3; i++) {
									int codepos = this.scriptCommand[1].charAt(i) - 48;
									if (codepos < 3) {
										avg.tcanvas.setCGPriority(codepos, i + 1);
									}
								}
							}
						}
					}

				} else if (("animation".equals(this.scriptCommand[0]))) {
					// "set" makes the following move, zoom and alpha calls pass true; "start"
					// hands the canvas the uptime clock in milliseconds and clears the flag.
					if ("set".equals(this.scriptCommand[1])) {
						this.animationSet = true;
						avg.tcanvas.animationWait();
					} else if ("start".equals(this.scriptCommand[1])) {
						avg.tcanvas.animationstart(SystemClock.uptimeMillis());
						this.animationSet = false;
					}
				} else if (("move".equals(this.scriptCommand[0]))) {
					// Every bg, cg or wait form of move returns, so even a move without wait ends
					// the tick and the next line runs on the next tick.
					if ("bg".equals(this.scriptCommand[1])) {
						if ("wait".equals(this.scriptCommand[2])) {
							this.moveWait[0] = true;
							return;
						}
						// With x and y only, 1000 and the current background alpha from
						// localdata.image[0] are passed; with a third number that number replaces
						// 1000 and no alpha is passed.
						if (this.scriptCommand.length == 4) {
							avg.tcanvas.setBGMove(
									TF.strToInt(this.scriptCommand[2]),
									TF.strToInt(this.scriptCommand[3]),
									1000,
									avg.localdata.image[0].getAlpha(),
									this.animationSet);
						} else if (this.scriptCommand.length >= 5) {
							avg.tcanvas.setBGMove(
									TF.strToInt(this.scriptCommand[2]),
									TF.strToInt(this.scriptCommand[3]),
									TF.strToInt(this.scriptCommand[4]),
									this.animationSet);
						}
						return;
					} else if ("cg".equals(this.scriptCommand[1])) {
						// "move cg wait" waits on every CG layer but not on the background.
						if ("wait".equals(this.scriptCommand[2])) {
							for (i = 1; i < TData.ImageLayerCount; i++) {
								this.moveWait[i] = true;
							}
							return;
						}
						// CG layer pos uses wait slot pos+1 because slot 0 is the background.
						int pos = TF.strToInt(this.scriptCommand[2]);
						if ("wait".equals(this.scriptCommand[3])) {
							this.moveWait[(pos + 1)] = true;
							return;
						}
						// Five tokens pass 1000 as the default; six and seven tokens pass one or
						// two extra numbers.
						if (this.scriptCommand.length == 5) {
							avg.tcanvas.setCGMove(
									pos,
									TF.strToInt(this.scriptCommand[3]),
									TF.strToInt(this.scriptCommand[4]),
									1000, this.animationSet);
						} else if (this.scriptCommand.length == 6) {
							avg.tcanvas.setCGMove(
									pos,
									TF.strToInt(this.scriptCommand[3]),
									TF.strToInt(this.scriptCommand[4]),
									TF.strToInt(this.scriptCommand[5]),
									this.animationSet);
						} else if (this.scriptCommand.length >= 7) {
							avg.tcanvas.setCGMove(
									pos,
									TF.strToInt(this.scriptCommand[3]),
									TF.strToInt(this.scriptCommand[4]),
									TF.strToInt(this.scriptCommand[5]),
									TF.strToInt(this.scriptCommand[6]),
									this.animationSet);
						}
						return;
					} else if ("wait".equals(this.scriptCommand[1])) {
						for (i = 0; i < TData.ImageLayerCount; i++) {
							this.moveWait[i] = true;
						}
						return;
					}
				} else if (("zoom".equals(this.scriptCommand[0]))) {
					// The scale is read as a float; a five-token bg zoom matches no form and only
					// ends the tick.
					if ("bg".equals(this.scriptCommand[1])) {
						if ("wait".equals(this.scriptCommand[2])) {
							this.zoomWait[0] = true;
							return;
						}
						if (this.scriptCommand.length == 3) {
							avg.tcanvas.setBGZoom(
									TF.strToFloat(this.scriptCommand[2]),
									1000, this.animationSet);
						} else if (this.scriptCommand.length == 4) {
							avg.tcanvas.setBGZoom(TF
									.strToFloat(this.scriptCommand[2]),
									TF.strToInt(this.scriptCommand[3]),
									this.animationSet);
						} else if (this.scriptCommand.length >= 6) {
							avg.tcanvas
									.setBGZoom(
											TF.strToFloat(this.scriptCommand[2]),
											TF.strToInt(this.scriptCommand[3]),
											TF.strToInt(this.scriptCommand[4]),
											TF.strToInt(this.scriptCommand[5]),
											this.animationSet);
						}
						return;
					} else if ("cg".equals(this.scriptCommand[1])) {
						if ("wait".equals(this.scriptCommand[2])) {
							for (i = 1; i < TData.ImageLayerCount; i++) {
								this.zoomWait[i] = true;
							}
							return;
						}
						int pos = TF.strToInt(this.scriptCommand[2]);
						if ("wait".equals(this.scriptCommand[3])) {
							this.zoomWait[(pos + 1)] = true;
							return;
						}
						// Separate ifs on exact lengths 4, 5 and 7, so at most one call is made
						// and other lengths make none.
						if (this.scriptCommand.length == 4) {
							avg.tcanvas
									.setCGZoom(
											pos,
											TF.strToFloat(this.scriptCommand[3]),
											1000, this.animationSet);
						}
						if (this.scriptCommand.length == 5) {
							avg.tcanvas
									.setCGZoom(
											pos,
											TF.strToFloat(this.scriptCommand[3]),
											TF.strToInt(this.scriptCommand[4]),
											this.animationSet);
						}
						if (this.scriptCommand.length == 7) {
							avg.tcanvas
									.setCGZoom(
											pos,
											TF.strToFloat(this.scriptCommand[3]),
											TF.strToInt(this.scriptCommand[4]),
											TF.strToInt(this.scriptCommand[5]),
											TF.strToInt(this.scriptCommand[6]),
											this.animationSet);
						}
						return;
					} else if ("wait".equals(this.scriptCommand[1])) {
						for (i = 0; i < TData.ImageLayerCount; i++) {
							this.zoomWait[i] = true;
						}
						return;
					}
				} else if (("alpha".equals(this.scriptCommand[0]))) {
					// Same layout as move and zoom: slot 0 for the background, slot pos+1 for CG
					// layer pos, 1000 passed when no extra number follows.
					if ("bg".equals(this.scriptCommand[1])) {
						if ("wait".equals(this.scriptCommand[2])) {
							this.alphaWait[0] = true;
							return;
						}
						if (this.scriptCommand.length == 3) {
							avg.tcanvas.setBGAlpha(TF
									.strToInt(this.scriptCommand[2]), 1000,
									this.animationSet);
						} else if (this.scriptCommand.length >= 4) {
							avg.tcanvas
									.setBGAlpha(
											TF.strToInt(this.scriptCommand[2]),
											TF.strToInt(this.scriptCommand[3]),
											this.animationSet);
						}
						return;
					} else if ("cg".equals(this.scriptCommand[1])) {
						if ("wait".equals(this.scriptCommand[2])) {
							for (i = 1; i < TData.ImageLayerCount; i++) {
								this.alphaWait[i] = true;
							}
							return;
						}
						int pos = TF.strToInt(this.scriptCommand[2]);
						if ("wait".equals(this.scriptCommand[3])) {
							this.alphaWait[(pos + 1)] = true;
							return;
						}
						if (this.scriptCommand.length == 4) {
							avg.tcanvas.setCGAlpha(pos, TF
									.strToInt(this.scriptCommand[3]), 1000,
									this.animationSet);
						}
						if (this.scriptCommand.length == 5) {
							avg.tcanvas
									.setCGAlpha(
											pos,
											TF.strToInt(this.scriptCommand[3]),
											TF.strToInt(this.scriptCommand[4]),
											this.animationSet);
						}
						return;
					} else if ("wait".equals(this.scriptCommand[1])) {
						for (i = 0; i < TData.ImageLayerCount; i++) {
							this.alphaWait[i] = true;
						}
						return;
					}
				} else if (("anime".equals(this.scriptCommand[0]))) {
					if ("bg".equals(this.scriptCommand[1])) {
						if ("wait".equals(this.scriptCommand[2])) {
							this.moveWait[0] = true;
							this.zoomWait[0] = true;
							this.alphaWait[0] = true;
							return;
						}
					} else if ("cg".equals(this.scriptCommand[1])) {
						if ("wait".equals(this.scriptCommand[2])) {
							for (i = 1; i < TData.ImageLayerCount; i++) {
								this.moveWait[i] = true;
								this.zoomWait[i] = true;
								this.alphaWait[i] = true;
							}
							return;
						}
						int pos = TF.strToInt(this.scriptCommand[2]);
						if ("wait".equals(this.scriptCommand[3])) {
							this.moveWait[(pos + 1)] = true;
							this.zoomWait[(pos + 1)] = true;
							this.alphaWait[(pos + 1)] = true;
							return;
						}
					} else if ("wait".equals(this.scriptCommand[1])) {
						for (i = 0; i < TData.ImageLayerCount; i++) {
							this.moveWait[i] = true;
							this.zoomWait[i] = true;
							this.alphaWait[i] = true;
						}
						return;
					}
				} else if (("face".equals(this.scriptCommand[0]))) {
					if ("clear".equals(this.scriptCommand[1])) {
						avg.tMessage.meswin.setFaceWindow("clear");
					} else if (this.scriptCommand.length < 4) {
						avg.tMessage.meswin.setFaceWindow(CGPath
								+ this.scriptCommand[1] + CGExt);
					} else {
						avg.tMessage.meswin.setFaceWindow(
								CGPath + this.scriptCommand[1] + CGExt,
								TF.strToInt(this.scriptCommand[2]),
								TF.strToInt(this.scriptCommand[3]));
					}
				} else if (("wipe".equals(this.scriptCommand[0]))
						|| ("wipe2".equals(this.scriptCommand[0]))) {

					// Pitch comes from token 2 and stays 0 when absent.
					int pitch = 0;
					if (this.scriptCommand.length >= 3) {
						pitch = TF.strToInt(this.scriptCommand[2]);
					}
					for (i = 0; i < WipeNameTable.length; i++) {
						if (this.scriptCommand[1].equals(WipeNameTable[i])) {
							if ("wipe".equals(this.scriptCommand[0])) {
								avg.tcanvas.setWipe(WipeValueTable[i], null,
										pitch);
							} else {
								avg.tcanvas.setWipe2(WipeValueTable[i], null,
										pitch);
							}
							// With four tokens the shake uses token 3 plus one as its count and
							// token 2 as its pitch; otherwise it uses 17 (8 * 2 + 1) and 8.
							if (("shake".equals(this.scriptCommand[1]))
									|| ("shakev".equals(this.scriptCommand[1]))
									|| ("shakeh".equals(this.scriptCommand[1]))) {
								int times;
								int shakepitch;
								if (this.scriptCommand.length >= 4) {
									times = TF
											.strToInt(this.scriptCommand[3]) + 1;
									shakepitch = TF
											.strToInt(this.scriptCommand[2]);
								} else {
									times = 8 * 2 + 1;
									shakepitch = 8;
								}
								avg.tcanvas.setWipeShake(shakepitch, times);
								return;
							}

							// The "2" shake variants always use 33 (8 * 4 + 1) and 8.
							if ((("shake2".equals(this.scriptCommand[1])))
									|| (("shakev2".equals(this.scriptCommand[1])))
									|| (("shakeh2".equals(this.scriptCommand[1])))) {
								int times = 8 * 4 + 1;
								int shakepitch = 8;
								avg.tcanvas.setWipeShake(shakepitch, times);
								return;
							}
							// Scroll wipes also set a scroll pitch, which defaults to 1 here
							// rather than 0.
							if ((WipeValueTable[i] == TCanvas.WipeScrollUp)
									|| (WipeValueTable[i] == TCanvas.WipeScrollDown)
									|| (WipeValueTable[i] == TCanvas.WipeScrollLeft)
									|| (WipeValueTable[i] == TCanvas.WipeScrollRight)) {
								pitch = 1;
								if (this.scriptCommand.length >= 3) {
									pitch = TF
											.strToInt(this.scriptCommand[2]);
								}
								avg.tcanvas.setScrollPitch(pitch);
							}
							return;
						}
					}
					// A name not in the table is a mask image: with no pitch token it gets
					// WipeMaskStep, otherwise WipeMask with that pitch.
					if (this.scriptCommand.length <= 2) {
						avg.tcanvas.setWipe(TCanvas.WipeMaskStep, this.scriptCommand[1], pitch);
					} else {
						avg.tcanvas.setWipe(TCanvas.WipeMask, this.scriptCommand[1], pitch);
					}
					return;
				} else if (("bgm".equals(this.scriptCommand[0]))) {
					// "stop" also clears the recorded BGM so local data no longer names a track.
					if ("stop".equals(this.scriptCommand[1])) {
						avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
						avg.localdata.script.setBGM(null, 0);
					} else {
						int loopCount = 0;
						if (this.scriptCommand.length >= 3) {
							loopCount = TF
									.strToInt(this.scriptCommand[2]);
						}
						// The number is zero-padded to two digits, so track 3 becomes
						// "bgm/bgm03.snd".
						String filename = String.format("bgm%02d",
								TF.strToInt(this.scriptCommand[1]));
						String fn = BGMPath + filename + BGMExt;
						// The current BGM is stopped before the new one starts, and the file and
						// loop count are recorded in local data.
						avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
						avg.tmediaplayer.play(TMediaPlayer.TrackBGM, fn, false, loopCount);
						avg.localdata.script.setBGM(fn, loopCount);
					}
				} else if (("se".equals(this.scriptCommand[0]))) {
					if ("stop".equals(this.scriptCommand[1])) {
						avg.tmediaplayer.stop(TMediaPlayer.TrackSE0, true);
						avg.localdata.script.setSE(null, 0);
					} else if ("wait".equals(this.scriptCommand[1])) {
						avg.startSEWait();
						return;
					} else {
						// Sound effects default to a loop count of 1, whereas bgm defaults to 0.
						int loopCount = 1;
						if (this.scriptCommand.length >= 3) {
							loopCount = TF
									.strToInt(this.scriptCommand[2]);
						}
						String fn = SEPath + this.scriptCommand[1] + SEExt;
						avg.tmediaplayer.play(TMediaPlayer.TrackSE0, fn, false, loopCount);
						avg.localdata.script.setSE(fn, loopCount);
					}
				} else if (("se2".equals(this.scriptCommand[0]))) {
					int loopCount = 1;
					if (this.scriptCommand.length >= 3) {
						loopCount = TF.strToInt(this.scriptCommand[2]);
					}
					// se2 adds ".resogg" with no folder prefix and records nothing in local data.
					String fn = this.scriptCommand[1] + ".resogg";
					avg.tmediaplayer.play(TMediaPlayer.TrackSE0, fn, false, loopCount);
				} else if (("voice".equals(this.scriptCommand[0]))) {
					if ("stop".equals(this.scriptCommand[1])) {
						avg.tmediaplayer.stop(TMediaPlayer.TrackVoice, true);
					} else if ("wait".equals(this.scriptCommand[1])) {
						// Clearing the voice before waiting means the next message's log entry
						// gets no voice unless a new #voice sets one.
						avg.localdata.script.setVoice(null);
						avg.startVoiceWait();
						return;
					} else {
						// The voice is recorded even when not played, so the log entry still gets
						// it; playback needs volume above 0, voice mode on and no skipping.
						avg.localdata.script
								.setVoice(this.scriptCommand[1]);
						if ((avg.globaldata.environment.getVoiceVolume() > 0)
								&& (avg.globaldata.environment.getVoiceMode()
										&& (!avg.isSkip()))) {
							avg.tmediaplayer
									.playVoice(this.scriptCommand[1]);
						}
					}
				} else if (("if".equals(this.scriptCommand[0]))) {
					// True with a target jumps there, and a failed jump ends the tick; true
					// without a target runs on into the block. False without a target jumps past
					// the next #else or #endif; false with a target simply continues.
					if (checkExpression(this.scriptCommand[1])) {
						if ((this.scriptCommand.length >= 3)
								&& (!gotoLabelorFile(this.scriptCommand[2]))) {
							return;
						}
					} else {
						if (this.scriptCommand.length < 3) {
							this.scriptCounter = gotoElse(this.scriptCounter);
						}
					}
				} else if (("else".equals(this.scriptCommand[0]))) {
					// #else is reached only after a true block ran, so it skips to the line after
					// the matching #endif.
					this.scriptCounter = gotoEndif(this.scriptCounter);
				} else {
					if (("endif".equals(this.scriptCommand[0]))) {
					} else if (("goto".equals(this.scriptCommand[0]))) {
						// The result is not checked, so a failed jump leaves the counter one line
						// back within this same tick.
						gotoLabelorFile(this.scriptCommand[1]);
					} else if (("next".equals(this.scriptCommand[0]))) {
						// Records the command's own line, saves with slot 0 and loads the file; on
						// failure nextScript has stepped the counter back, so the next tick runs
						// this command again.
						avg.localdata.script.getStatus().setName2(
								this.scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounterSave);
						avg.tSaveLoad.save(0);
						if (!nextScript(this.scriptCommand[1])) {
							return;
						}
					} else if (("next2".equals(this.scriptCommand[0]))) {
						avg.localdata.script.getStatus().setName2(
								this.scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounterSave);
						if (!nextScript(this.scriptCommand[1])) {
							return;
						}
					} else if (("call".equals(this.scriptCommand[0]))) {
						avg.localdata.script.getStatus().setName2(
								this.scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounterSave);
						avg.tSaveLoad.save(0);

						String[] temp = this.scriptCommand[1].split(":");
						if (callScript(temp[0])) {
							if (temp.length >= 2) {
								gotoLabelorFile(temp[1]);
							}
						} else {
							return;
						}
					} else if (("call2".equals(this.scriptCommand[0]))) {
						avg.localdata.script.getStatus().setName2(
								this.scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounterSave);
						String[] temp = this.scriptCommand[1].split(":");
						if (callScript(temp[0])) {
							if (temp.length >= 2) {
								gotoLabelorFile(temp[1]);
							}
						} else {
							return;
						}
					} else if (("return".equals(this.scriptCommand[0]))) {
						avg.localdata.script.getStatus().setName2(
								this.scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounterSave);
						avg.tSaveLoad.save(0);
						if (!returnScript())
							return;
					} else if (("return2".equals(this.scriptCommand[0]))) {
						avg.localdata.script.getStatus().setName2(
								this.scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounterSave);
						if (!returnScript())
							return;
					} else if (("select".equals(this.scriptCommand[0]))) {
						if (!avg.debugFlag) {
							avg.setSkipFlag(false);
							avg.setAutoFlag(false);
							avg.tcanvas.setIconMode(TCanvas.ModeOff);
						}
						vibrate(VibrateCount);
						avg.localdata.script.getStatus().setName2(
								this.scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounterSave);
						avg.tSaveLoad.save(0);
						if (setSelectMenu(this.scriptCommand.length - 1, -1,
								-1, 1)) {
							avg.tSelect.makeSelect(this.select);
							avg.setPhase(TStatus.PSelectTick);
							return;
						}
					} else if (("fselect".equals(this.scriptCommand[0]))) {
						if (!avg.debugFlag) {
							avg.setSkipFlag(false);
							avg.setAutoFlag(false);
							avg.tcanvas.setIconMode(TCanvas.ModeOff);
						}
						vibrate(VibrateCount);
						avg.localdata.script.getStatus().setName2(
								this.scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounterSave);
						avg.tSaveLoad.save(0);
						if (setSelectMenu(
								this.scriptCommand.length - 3,
								getFlag(analysisFlag(this.scriptCommand[1])),
								getFlag(analysisFlag(this.scriptCommand[2])), 3)) {
							avg.tSelect.makeSelect(this.select);
							avg.setPhase(TStatus.PSelectTick);
							return;
						}
					} else if (("setselect".equals(this.scriptCommand[0]))) {
						// Chosen options are recorded under this number until it changes.
						this.selectNo = TF
								.strToInt(this.scriptCommand[1]);
					} else if (("map".equals(this.scriptCommand[0]))) {
						// Saves first, then resets the general map.
						if ("clean".equals(this.scriptCommand[1])) {
							avg.setSkipFlag(false);
							avg.setAutoFlag(false);
							avg.tcanvas.setIconMode(TCanvas.ModeOff);
							avg.localdata.script.getStatus().setName2(
									this.scriptNameSave);
							avg.localdata.script.getStatus().setCounter(
									this.scriptCounterSave);
							avg.tSaveLoad.save(0);
							avg.tGeneralMap.initialize();
							System.gc();
						} else if ("bg".equals(this.scriptCommand[1])) {
							avg.tGeneralMap.setBG(BGPath
									+ this.scriptCommand[2] + BGExt);
						} else if ("set".equals(this.scriptCommand[1])) {
							// Token 6 is a condition; when it is false the item is not added. Only
							// the default pack type builds an image path, other types pass null,
							// and token 7 is optional.
							if (checkExpression(this.scriptCommand[6])) {
								String path = null;
								if (avg.settings.packDataType == Avg.Settings.PackDataTypeDefault) {
									path = CGPath + this.scriptCommand[3]
											+ CGExt;
								}
								avg.tGeneralMap
										.setItem(
												TF.strToInt(this.scriptCommand[2]),
												path,
												TF.strToInt(this.scriptCommand[4]),
												TF.strToInt(this.scriptCommand[5]),
												this.scriptCommand.length < 8 ? null
														: this.scriptCommand[7]);
							}
						} else if ("disabled".equals(this.scriptCommand[1])) {
							avg.tGeneralMap.setDisabled(TF
									.strToInt(this.scriptCommand[2]));
						} else if ("enabled".equals(this.scriptCommand[1])) {
							avg.tGeneralMap.setEnabled(TF
									.strToInt(this.scriptCommand[2]));
						} else if ("window".equals(this.scriptCommand[1])) {
							avg.tGeneralMap.setWindow(
									TF.strToInt(this.scriptCommand[2]),
									TF.strToInt(this.scriptCommand[3]),
									TF.strToInt(this.scriptCommand[4]));
						} else if ("start".equals(this.scriptCommand[1])) {
							// Starting the map hides the message window and ends the tick.
							vibrate(VibrateCount);
							avg.tMessage.meswin.setVisible(false);
							avg.tGeneralMap.start();
							return;
						}
					} else {
						// Saves with the command's own line before starting map 0 or 1, so a load
						// comes back to this command.
						if (("map0".equals(this.scriptCommand[0]))) {
							vibrate(VibrateCount);
							avg.tMessage.meswin.setVisible(false);
							avg.localdata.script.getStatus().setName2(
									this.scriptNameSave);
							avg.localdata.script.getStatus().setCounter(
									this.scriptCounterSave);
							avg.tSaveLoad.save(0);
							avg.tMap.start(0);
							return;
						} else if (("map1".equals(this.scriptCommand[0]))) {
							vibrate(VibrateCount);
							avg.tMessage.meswin.setVisible(false);
							avg.localdata.script.getStatus().setName2(
									this.scriptNameSave);
							avg.localdata.script.getStatus().setCounter(
									this.scriptCounterSave);
							avg.tSaveLoad.save(0);
							avg.tMap.start(1);
							return;
						} else if (("set".equals(this.scriptCommand[0]))) {
							// dest should be a flag (s, t, f or w prefix); for any other prefix
							// setFlag writes nothing.
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							setFlag(dest, getFlag(src));
						} else if (("add".equals(this.scriptCommand[0]))) {
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							setFlag(dest, getFlag(dest) + getFlag(src));
						} else if (("sub".equals(this.scriptCommand[0]))) {
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							setFlag(dest, getFlag(dest) - getFlag(src));
						} else if (("mul".equals(this.scriptCommand[0]))) {
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							setFlag(dest, getFlag(dest) * getFlag(src));
						} else if (("div".equals(this.scriptCommand[0]))) {
							// Division by zero throws ArithmeticException, which is caught, so the
							// flag becomes 0.
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							int value = 0;
							try {
								value = getFlag(dest) / getFlag(src);
							} catch (Exception e) {
							}
							setFlag(dest, value);
						} else if (("and".equals(this.scriptCommand[0]))) {
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							setFlag(dest, getFlag(dest) & getFlag(src));
						} else if (("or".equals(this.scriptCommand[0]))) {
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							setFlag(dest, getFlag(dest) | getFlag(src));
						} else if (("xor".equals(this.scriptCommand[0]))) {
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							setFlag(dest, getFlag(dest) ^ getFlag(src));
						} else if (("rnd".equals(this.scriptCommand[0]))) {
							// Math.random is in [0,1), so for a positive src the result runs from
							// 0 to src-1.
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							setFlag(
									dest,
									(int) (Math.random() * getFlag(src)));
						} else if (("dmg".equals(this.scriptCommand[0]))) {
							// Sets dest to a random 0..99 plus src.
							FlagParam dest = analysisFlag(this.scriptCommand[1]);
							FlagParam src = analysisFlag(this.scriptCommand[2]);
							setFlag(
									dest,
									(int) (Math.random() * 100.0D)
											+ getFlag(src));

						} else if (("setmemory".equals(this.scriptCommand[0]))) {
							avg.globaldata.flags.setMemoryFlag(
									TF.strToInt(this.scriptCommand[1]),
									true);
						} else if (("endmemory".equals(this.scriptCommand[0]))) {
							// Outside memory mode the command does nothing.
							if (avg.isMemorymodeFlag()) {
								avg.cleanScript();
								avg.setPhase(TStatus.PTitleMemoryModeReturn);
								return;
							}
						} else if (("wait".equals(this.scriptCommand[0]))) {
							// wait and wait2 differ only in the phase they enter.
							this.scriptWaitTimer = (System.currentTimeMillis() + TF
									.strToInt(this.scriptCommand[1]));
							avg.setPhase(TStatus.PWaitTick);
							return;
						} else if (("wait2".equals(this.scriptCommand[0]))) {
							this.scriptWaitTimer = (System.currentTimeMillis() + TF
									.strToInt(this.scriptCommand[1]));
							avg.setPhase(TStatus.PWait2Tick);
							return;
						} else if (("keywait".equals(this.scriptCommand[0]))) {
							avg.startKeyWait();
							return;
						} else if (("vibration".equals(this.scriptCommand[0]))) {
							// vibrate checks the vibration mode as well.
							if (avg.globaldata.environment.getVibrationMode()) {
								vibrate(TF
										.strToInt(this.scriptCommand[1]));
							}
						} else if (("staff".equals(this.scriptCommand[0]))) {
							avg.setSkipFlag(false);
							avg.setAutoFlag(false);
							avg.tcanvas.setIconMode(TCanvas.ModeOff);
							// An optional token gives the staff roll color; otherwise
							// settings.staffRollColor is used.
							avg.tStaffRoll
									.start(this.scriptCommand.length >= 2 ? TF
											.strToInt(this.scriptCommand[1])
											: avg.settings.staffRollColor);
							return;
						} else if (("movie".equals(this.scriptCommand[0]))) {
							avg.tmovie.play(this.scriptCommand[1]);
							return;
						} else if (("title".equals(this.scriptCommand[0]))) {
							avg.cleanScript();
							avg.setPhase(TStatus.PTitleStart);
							return;
						} else if (("menu".equals(this.scriptCommand[0]))) {
							// "enabled"/"on" and "disabled"/"off" are accepted; any other value
							// leaves the menu as it is.
							if (("enabled".equals(this.scriptCommand[1]))
									|| ("on".equals(this.scriptCommand[1]))) {
								avg.setGameMenuEnabled(true);
							} else if (("disabled".equals(this.scriptCommand[1]))
									|| ("off".equals(this.scriptCommand[1]))) {
								avg.setGameMenuEnabled(false);
							}
						} else if (("autosave".equals(this.scriptCommand[0]))) {
							if (("enabled".equals(this.scriptCommand[1]))
									|| ("on".equals(this.scriptCommand[1]))) {
								avg.localdata.script.setAutoSave(true);
							} else if (("disabled".equals(this.scriptCommand[1]))
									|| ("off".equals(this.scriptCommand[1]))) {
								avg.localdata.script.setAutoSave(false);
							}
						} else if (("mes".equals(this.scriptCommand[0]))) {
							// Every mes form ends the tick; in novel mode the window fades instead
							// of switching at once.
							if ("on".equals(this.scriptCommand[1])) {
								if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel) {
									avg.tMessage.meswin.fadeVisible(true);
								} else {
									avg.tMessage.meswin.setVisible(true);
								}
								return;
							}
							if ("off".equals(this.scriptCommand[1])) {
								if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel) {
									avg.tMessage.meswin.fadeVisible(false);
								} else {
									avg.tMessage.meswin.setVisible(false);
								}
								// Turning the window off also clears the shown text and the stored
								// message.
								avg.tMessage.meswin.clearString();
								avg.localdata.script.setMessage("");
								return;
							}
							// The newline is also appended to the stored message so the stored
							// text matches the window.
							if ("cr".equals(this.scriptCommand[1])) {
								avg.tMessage.meswin.setCR();
								avg.localdata.script
										.setMessage(avg.localdata.script
												.getMessage() + "\n");
								return;
							}
							if ("clear".equals(this.scriptCommand[1])) {
								avg.tMessage.meswin.clearString();
								avg.localdata.script.setMessage("");
							}
							return;
						} else if (("mesmode".equals(this.scriptCommand[0]))) {
							if ("window".equals(this.scriptCommand[1])) {
								// An optional token picks the frame image, 0 when absent.
								if (this.scriptCommand.length > 2) {
									avg.localdata.script
											.setFrameImage(TF
													.strToInt(this.scriptCommand[2]));
								} else {
									avg.localdata.script.setFrameImage(0);
								}
								avg.tMessage.meswin.setMode(TMessage.Message.ModeWindow);
								return;
							}
							if ("novel".equals(this.scriptCommand[1])) {
								avg.tMessage.meswin.setMode(TMessage.Message.ModeNovel);
								// Entering novel mode empties the stored message, since novel mode
								// accumulates text there.
								avg.localdata.script.setMessage("");
							}
							return;
						} else if (("fontsize".equals(this.scriptCommand[0]))) {
							if ("default".equals(this.scriptCommand[1])) {
								// "default" maps to 0.
								avg.tMessage.meswin.setFontSize(0);
							} else {
								avg.tMessage.meswin.setFontSize(TF
										.strToInt(this.scriptCommand[1]));
							}
							return;
						} else if (("savetitle".equals(this.scriptCommand[0]))) {
							// The title is one token, lowercased and without spaces.
							avg.localdata.script
									.setSaveTitle(this.scriptCommand[1]);
						} else if (("offskip".equals(this.scriptCommand[0]))) {
							avg.setSkipFlag(false);
							avg.setAutoFlag(false);
							avg.tcanvas.setIconMode(TCanvas.ModeOff);
						} else if (("savepoint".equals(this.scriptCommand[0]))) {
							avg.localdata.script.getStatus().setName2(
									this.scriptNameSave);
							avg.localdata.script.getStatus().setCounter(
									this.scriptCounterSave);
							avg.tSaveLoad.save(0);
						} else if (("clearboughtflag".equals(this.scriptCommand[0]))) {
							// The bought flag is reset and saved at once.
							avg.authentication.bought=false;
							avg.authentication.save();
						}  else if (("buycheck".equals(this.scriptCommand[0]))) {
							// Acts only when token 2 is "android", but ends the tick either way.
							if("android".equals(this.scriptCommand[2])){
								avg.tHttps.authentication();
								avg.setPhase(35);
							}
							return;
						}  else if (("downloadfiles".equals(this.scriptCommand[0]))) {
							avg.tDownloadFiles2.start(true);
							return;
						}  else if (("storedialog".equals(this.scriptCommand[0]))) {
							avg.ttitlemenu.showPurchaseDialog();
							return;
						} else if (("cleartext".equals(this.scriptCommand[0]))) {
							// Tokens are lowercased and split on spaces, so literal text and
							// format strings in these commands cannot hold spaces or capitals.
							avg.tcanvas.clearStringArray();
						} else if (("text".equals(this.scriptCommand[0]))) {
							avg.tcanvas
									.addStringArray(
											this.scriptCommand[1],
											TF.strToInt(this.scriptCommand[2]),
											TF.strToInt(this.scriptCommand[3]),
											TF.strToInt(this.scriptCommand[4]),
											TF.strToInt(this.scriptCommand[5]));
						} else if (("text1".equals(this.scriptCommand[0]))) {
							// "%6d" right-aligns the value in six characters, so 42 becomes "
							// 42".
							String fn = String.format(
									"%6d",
									getExpression(this.scriptCommand[1]));
							avg.tcanvas
									.addStringArray(
											fn,
											TF.strToInt(this.scriptCommand[2]),
											TF.strToInt(this.scriptCommand[3]),
											TF.strToInt(this.scriptCommand[4]),
											TF.strToInt(this.scriptCommand[5]));
						} else if (("textf1".equals(this.scriptCommand[0]))) {
							// Token 1 is a String.format pattern taking one int from the
							// expression in token 2; textf2 takes two.
							String fn = String.format(
									this.scriptCommand[1],
									getExpression(this.scriptCommand[2]));
							avg.tcanvas
									.addStringArray(
											fn,
											TF.strToInt(this.scriptCommand[3]),
											TF.strToInt(this.scriptCommand[4]),
											TF.strToInt(this.scriptCommand[5]),
											TF.strToInt(this.scriptCommand[6]));
						} else if (("textf2".equals(this.scriptCommand[0]))) {
							String fn = String.format(
									this.scriptCommand[1],
									getExpression(this.scriptCommand[2]),
									getExpression(this.scriptCommand[3]));
							avg.tcanvas
									.addStringArray(
											fn,
											TF.strToInt(this.scriptCommand[4]),
											TF.strToInt(this.scriptCommand[5]),
											TF.strToInt(this.scriptCommand[6]),
											TF.strToInt(this.scriptCommand[7]));
						} else if (("clearmtext".equals(this.scriptCommand[0]))) {
							avg.tcanvas.clearStringArrayMes();
						} else if (("mtext".equals(this.scriptCommand[0]))) {
							avg.tcanvas
									.addStringArrayMes(this.scriptCommand[1]);
						} else if (("mtextf1".equals(this.scriptCommand[0]))) {
							String fn = String.format(
									this.scriptCommand[1],
									getExpression(this.scriptCommand[2]));
							avg.tcanvas.addStringArrayMes(fn);
						} else if (("mtextf2".equals(this.scriptCommand[0]))) {
							String fn = String.format(
									this.scriptCommand[1],
									getExpression(this.scriptCommand[2]),
									getExpression(this.scriptCommand[3]));
							avg.tcanvas.addStringArrayMes(fn);
						}
					}
				}
			} else if ((type == ScMessage) || (type == ScMessageNoWait)) {
				// Joins the gathered lines with '\n'.
				String text = this.scriptmessage.get(0);
				for (int j = 1; (j < this.scriptmessage.size())
						&& (this.scriptmessage.get(j) != null); j++) {
					text = text + '\n' + this.scriptmessage.get(j);
				}
				// Novel mode records the line after the message so a load resumes past it, and the
				// text is appended to the stored message with a newline unless the block ended
				// with '*+'.
				if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel) {
					avg.localdata.script.getStatus().setName2(
							avg.localdata.script.getStatus().getName());
					avg.localdata.script.getStatus().setCounter(
							this.scriptCounter);
					avg.tlog.add(text, avg.localdata.script.getVoice());
					if (this.messageEndCode == MessageEndCodeNormal) {
						text = text + "\n";
					}
					avg.localdata.script.setMessage(avg.localdata.script
							.getMessage() + text);
				} else {
					// Window mode with scriptLoadType 0 records the line the message started on,
					// so a load shows it again; other load types record the line after it.
					if (avg.settings.scriptLoadType == 0) {
						avg.localdata.script.getStatus().setName2(
								this.scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounterSave);
					} else {
						avg.localdata.script.getStatus().setName2(
								avg.localdata.script.getStatus().getName());
						avg.localdata.script.getStatus().setCounter(
								this.scriptCounter);
					}
					avg.tlog.add(text, avg.localdata.script.getVoice());
					avg.localdata.script.setMessage(text);
				}
				avg.tMessage.meswin.setString(text);
				avg.tMessage.meswin.setKeyWait(true);
				// A '+' message passes false.
				avg.tMessage.startMessage(type == ScMessage);
				avg.tKey.clearKeyCode();
				// The message's position i is found by matching the current counter; if skipping
				// is on, getSkipMode is false and the read flag at kidokuOffset + i is still
				// clear, skipping stops. The message is then marked read.
				if (this.kidokuOffset >= 0) {
					for (i = 0; i < this.kidokuPointerList.length; i++) {
						if (this.kidokuPointerList[i] == this.scriptCounter) {
							if ((avg.getSkipFlag())
									&& (!avg.globaldata.environment
											.getSkipMode())
									&& (!avg.globaldata.flags
											.getKidokuFlag(this.kidokuOffset
													+ i))) {
								avg.setSkipFlag(false);
								avg.tcanvas.setIconMode(TCanvas.ModeOff);
							}
							avg.globaldata.flags.setKidokuFlag(
									this.kidokuOffset + i, true);
							return;
						}
					}
				} else {
					// Without a kidoku table skipping stops at every message unless getSkipMode is
					// true.
					if ((avg.getSkipFlag())
							&& (!avg.globaldata.environment.getSkipMode())) {
						avg.setSkipFlag(false);
						avg.tcanvas.setIconMode(TCanvas.ModeOff);
					}
				}
				return;
			}
			// Ends the loop at the end of the script.
			if ((this.scriptSource == null)
					|| (this.scriptCounter >= this.scriptSource.size())) {
				break;
			}
		} while (true);
	}

	/**
	 * Does nothing while the vibration mode is off.
	 */
	private void vibrate(long milliseconds) {
		if (avg.globaldata.environment.getVibrationMode()) {
			((Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
		}
	}

	/**
	 * Tries a label in the current script first, then treats the name as a script file; false only
	 * when both fail, and then the counter has been stepped back one line.
	 */
	public boolean gotoLabelorFile(String labelName) {
		int counter = gotoLabel(labelName);
		if (counter != -1) {
			this.scriptCounter = counter;
			return true;
		}
		return nextScript(labelName);
	}

	/**
	 * Returns the index of the first "#label" line whose name, lowercased, equals labelName, or
	 * -1. The label line itself is the next line run; it matches no command branch, so it passes
	 * without effect. Names from command tokens are already lowercase.
	 */
	private int gotoLabel(String labelName) {
		for (int counter = 0; counter < this.scriptSource.size(); counter++) {
			int tempLen = this.scriptSource.get(counter).length();
			int idx = TF.skipSpace(this.scriptSource.get(counter), 0);
			if (idx < tempLen)
				if (('#' == this.scriptSource.get(counter).charAt(idx))
						&& (tempLen >= idx + 6)
						&& ("label".equals(this.scriptSource.get(counter)
								.substring(idx + 1, idx + 6).toLowerCase()))) {
					idx = TF.skipSpace(this.scriptSource.get(counter),
							idx + 6);
					int tempIdx = idx;
					idx = TF.skipWord(this.scriptSource.get(counter), idx);
					if (labelName.equals(this.scriptSource.get(counter)
							.substring(tempIdx, idx).toLowerCase()))
						return counter;
				}
		}
		return -1;
	}

	private int gotoEndif(int counter) {
		while (counter < this.scriptSource.size()) {
			int len = this.scriptSource.get(counter).length();
			int idx = TF.skipSpace(this.scriptSource.get(counter), 0);
			if (idx < len) {
				if ('#' == this.scriptSource.get(counter).charAt(idx)) {
					if ((len >= idx + 6)
							&& ("endif".equals(this.scriptSource.get(counter)
									.substring(idx + 1, idx + 6).toLowerCase())))
						return counter + 1;
					if ((len >= idx + 3)
							&& ("if".equals(this.scriptSource.get(counter)
									.substring(idx + 1, idx + 3).toLowerCase()))) {
						// Skip the nested if block and resume at the line after its endif
						counter = gotoEndif(counter + 1);
						continue;
					}
				}
			}
			counter++;
		}
		return -1;
	}

	/**
	 * Returns the index after the next #else or #endif at this nesting level, or -1; nested #if
	 * blocks are skipped whole with gotoEndif, so their #else lines are not taken.
	 */
	private int gotoElse(int counter) {
		int tempLen = 0;
		int index = 0;
		while (counter < this.scriptSource.size()) {
			tempLen = this.scriptSource.get(counter).length();
			index = TF.skipSpace(this.scriptSource.get(counter), 0);
			if (index < tempLen) {
				if ('#' == this.scriptSource.get(counter).charAt(index)) {
					if ((tempLen >= index + 5)
							&& ("else".equals(this.scriptSource.get(counter)
									.substring(index + 1, index + 5)
									.toLowerCase()))) {
						return counter + 1;
					}
					if ((tempLen >= index + 6)
							&& ("endif".equals(this.scriptSource.get(counter)
									.substring(index + 1, index + 6)
									.toLowerCase()))) {
						return counter + 1;
					}
					if ((tempLen >= index + 3)
							&& ("if".equals(this.scriptSource.get(counter)
									.substring(index + 1, index + 3)
									.toLowerCase()))) {
						counter = gotoEndif(counter + 1);
						continue;
					}
				}
			}
			counter++;
		}
		return -1;
	}

	public boolean nextScript(String filename) {
		boolean flag = false;
		String name = avg.localdata.script.getStatus().getName();
		if (!loadScript(filename)) {
			avg.localdata.script.getStatus().setName(name);
			this.scriptCounter -= 1;
		} else {
			avg.localdata.script.getStatus().setName2(filename);
			avg.localdata.script.getStatus().setCounter(0);
			flag = true;
		}
		return flag;
	}

	/**
	 * Same as nextScript(String) but starts the new script at the given line.
	 */
	public boolean nextScript(String filename, int counter) {
		boolean flag = false;
		String name = avg.localdata.script.getStatus().getName();
		if (!loadScript(filename)) {
			avg.localdata.script.getStatus().setName(name);
			this.scriptCounter -= 1;
			flag = false;
		} else {
			this.scriptCounter = counter;
			avg.localdata.script.getStatus().setName2(filename);
			avg.localdata.script.getStatus().setCounter(counter);
			flag = true;
		}
		return flag;
	}

	/**
	 * The return point is the current name and scriptCounter, which already points past the call
	 * line, so a return continues after it; it is pushed only after a successful load.
	 */
	private boolean callScript(String filename) {
		ScriptStatus data = new ScriptStatus();
		data.name = avg.localdata.script.getStatus().getName();
		data.counter = this.scriptCounter;
		if (!loadScript(filename)) {
			avg.localdata.script.getStatus().setName(data.name);
			this.scriptCounter = data.counter;
			this.scriptCounter -= 1;
			return false;
		}
		avg.localdata.script.pushStack(data);
		return true;
	}

	/**
	 * On a failed load the popped entry is pushed back and the name restored, leaving the stack as
	 * it was, and the counter steps back so the command runs again.
	 */
	private boolean returnScript() {
		ScriptStatus data = avg.localdata.script.popStack();
		String path = avg.localdata.script.getStatus().getName();
		if (!loadScript(data.name)) {
			avg.localdata.script.pushStack(data);
			avg.localdata.script.getStatus().setName(path);
			this.scriptCounter -= 1;
			return false;
		}
		this.scriptCounter = data.counter;
		return true;
	}

	/**
	 * Builds the choice list from the selectnum lines after the command, one caption per line,
	 * with labels from scriptCommand starting at commandoffset; returns false when no choice is
	 * shown.
	 */
	private boolean setSelectMenu(int selectnum, int flag1, int flag2,
			int commandoffset) {
		boolean flag = false;

		int count = 0;
		boolean[] useflag = new boolean[selectnum];
		// Bit i of flag1 shows choice i; in memory mode the choice must also have bit i set in the
		// select flags recorded for selectNo.
		for (int i = 0; i < selectnum; i++) {
			if (((1 << i & flag1) != 0)
					&& ((!avg.isMemorymodeFlag()) || ((avg.globaldata.flags
							.getSelectFlag(this.selectNo) & 1 << i) != 0))) {
				useflag[i] = true;
				count++;
			} else
				useflag[i] = false;
		}
		if (count != 0) {
			this.select = new Select[count];
			count = 0;
			for (int i = 0; i < selectnum; i++) {
				if (useflag[i]) {
					this.select[count] = new Select();
					this.select[count].label = this.scriptCommand[(i + commandoffset)];
					// The caption is the line at scriptCounter from the position TF.skipSpace
					// gives to the end.
					this.select[count].caption = this.scriptSource
							.get(this.scriptCounter).substring(
									TF.skipSpace(
											this.scriptSource
													.get(this.scriptCounter), 0),
									this.scriptSource.get(this.scriptCounter).length());
					this.select[count].index = ((byte) i);
					// A choice is enabled only when bit i is set in both masks: with flag1 5 and
					// flag2 4, choices 0 and 2 are shown and only choice 2 is enabled.
					this.select[count].enabled = ((flag1 & flag2 & 1 << i) != 0);
					count++;
				}
				// The counter advances once per choice, shown or not, so every caption line is
				// consumed.
				this.scriptCounter += 1;
			}
			flag = true;
		} else {
			// With nothing shown the captions are skipped and tick carries on with the next line.
			this.scriptCounter += selectnum;
		}
		return flag;
	}

	/**
	 * idx counts shown choices only, so it can differ from a choice's original position.
	 */
	public void decidedSelectMenu(int idx) {
		LogUtil.log("--decidedSelectMenu");
		// If neither a label nor a loaded file is found, the status gets the script path and the
		// phase moves through PScriptLoad, a phase stack push and PScriptWaitedToRead.
		if (!gotoLabelorFile(this.select[idx].label)) {
			LogUtil.log("--decidedSelectMenu:http");
			avg.localdata.script
					.getStatus()
					.setName(
							ScriptPath + this.select[idx].label
									+ ScriptExt);
			avg.setPhase(TStatus.PScriptLoad);
			avg.setPhaseStack();
			avg.setPhase(TStatus.PScriptWaitedToRead);
		} else {
			avg.setPhase(TStatus.PScriptTick);
		}
		// The select flags record the original position while local flag 0 gets idx: with shown
		// choices 0 and 2, picking the second stores 1 and records 2.
		if (avg.isSelectFlag()) {
			avg.globaldata.flags.addSelectFlag(this.selectNo,
					this.select[idx].index);
		}
		avg.localdata.flags.setLocalFlag(0, idx);
	}

	/**
	 * The first letter picks the kind: s, t, f and w are flags numbered by the rest of the string
	 * (w counts after the first localFlagSize local flags); b, d, p, m and a read live state as
	 * 0/1 or a count and ignore the rest; anything else is a literal number.
	 */
	private FlagParam analysisFlag(String str) {
		char c = str.charAt(0);
		FlagParam flag = new FlagParam();
		int index;
		if ((c == 's') || (c == 'S')) {
			flag.type = FlagTypeGlobal;
			index = 1;
		} else if ((c == 't') || (c == 'T')) {
			flag.type = FlagTypeTitleMenu;
			index = 1;
		} else if ((c == 'f') || (c == 'F')) {
			flag.type = FlagTypeLocal;
			index = 1;
		} else if ((c == 'w') || (c == 'W')) {
			flag.type = FlagTypeLocal2;
			index = 1;
		}  else if ((c == 'b') || (c == 'B')) {
			// 4 is FlagTypeValue, so the bought state is read as a plain value.
			flag.type = 4;
			flag.index = avg.authentication.bought ? 1 : 0;
			return flag;
		}  else if ((c == 'd') || (c == 'D')) {
			flag.type = FlagTypeValue;
			flag.index = avg.globaldata.environment.getDownloadedFiles();
			return flag;
		}  else if ((c == 'p') || (c == 'P')) {
			flag.type = FlagTypeValue;
			flag.index = avg.isSkip() ? 1 : 0;
			return flag;
		}  else if ((c == 'm') || (c == 'M')) {
			flag.type = FlagTypeValue;
			flag.index = avg.isMemorymodeFlag() ? 1 : 0;
			return flag;
		} else if ((c == 'a') || (c == 'A')) {
			flag.type = FlagTypeValue;
			flag.index = avg.settings.adultMode ? 1 : 0;
			return flag;
		}else {
			flag.type = FlagTypeValue;
			index = 0;
		}

		// The text after a one-letter prefix, or the whole string for literals, goes to
		// TF.strToInt.
		flag.index = TF.strToInt(str.substring(index, str.length()));

		return flag;
	}

	/**
	 * Title menu flags read as 1 or 0, w flags read local flag localFlagSize + index, and value
	 * kinds return their index field unchanged.
	 */
	private int getFlag(FlagParam flag) {
		int value;
		if (flag.type == FlagTypeGlobal) {
			value = avg.globaldata.flags.getGlobalFlag(flag.index);
		} else {
			if (flag.type == FlagTypeTitleMenu) {
				value = avg.globaldata.flags.getTitleMenuFlag(flag.index) ? 1
						: 0;
			} else
				value = flag.type == FlagTypeLocal ? avg.localdata.flags
						.getLocalFlag(flag.index)
						: flag.type == FlagTypeLocal2 ? avg.localdata.flags
								.getLocalFlag(avg.settings.localFlagSize
										+ flag.index)
								: flag.index;
		}
		return value;
	}

	/**
	 * Title menu flags store value != 0; value kinds have no storage and are ignored.
	 */
	private void setFlag(FlagParam flag, int value) {
		if (flag.type == FlagTypeGlobal) {
			avg.globaldata.flags.setGlobalFlag(flag.index, value);
		} else {
			if (flag.type == FlagTypeTitleMenu) {
				avg.globaldata.flags.setTitleMenuFlag(flag.index, value != 0);
			} else {
				if (flag.type == FlagTypeLocal) {
					avg.localdata.flags.setLocalFlag(flag.index, value);
				} else {
					if (flag.type == FlagTypeLocal2) {
						avg.localdata.flags
								.setLocalFlag(avg.settings.localFlagSize
										+ flag.index, value);
					}
				}
			}
		}
	}

	/**
	 * Scans the lines twice: first for a "#kidoku N" line and a count of '*' lines, then, only if
	 * a number was found, to fill kidokuPointerList.
	 */
	private void initializeKidoku() {
		this.kidokuOffset = -1;
		int total = 0;
		for (int pos = 0; pos < this.scriptSource.size(); pos++) {
			String str = this.scriptSource.get(pos);
			int startpos = TF.skipSpace(str, 0);
			int endpos = startpos + 7;
			if (endpos <= str.length()) {
				if ("#kidoku".equals(str.substring(startpos, endpos)
						.toLowerCase())) {
					// One character after "#kidoku" is skipped and the following digits are read,
					// so "#kidoku 120" yields the digit run "120".
					startpos = endpos + 1;
					endpos = startpos;
					for (int pos2 = endpos; pos2 < str.length(); pos2++) {
						char c = str.charAt(pos2);
						if ((c < '0') || (c > '9')) {
							break;
						}
						endpos = pos2 + 1;
					}
					if (startpos < endpos) {
						this.kidokuOffset = TF.strToInt(str.substring(
								startpos, endpos));
					}
				}
			}
			if ((startpos < str.length())
					&& ('*' == str.charAt(startpos))) {
				total++;
			}
		}
		if (this.kidokuOffset != -1) {
			this.kidokuPointerList = new int[total];
			int count = 0;
			for (int pos = 0; pos < this.scriptSource.size(); pos++) {
				String str = this.scriptSource.get(pos);
				int startpos = TF.skipSpace(str, 0);
				if ((startpos < str.length())
						&& ('*' == str.charAt(startpos))) {
					this.kidokuPointerList[(count++)] = (pos + 1);
				}
			}
		}
	}

	/**
	 * Strips outer brackets, splits the expression into a tree, flattens it onto stackTree and
	 * evaluates it as postfix; true when the result is non-zero. Operands and operators must be
	 * written without spaces, since command tokens are split on spaces.
	 */
	public boolean checkExpression(String str) {
		String tempExp;

		Node pRoot = new Node();
		pRoot.expression = null;
		pRoot.left = null;
		pRoot.right = null;
		pRoot.expression = removeExpressionBracket(str);
		divideExpression(pRoot);
		this.stackTreePointer = 0;
		this.stackPolishPointer = 0;
		traverseTree(pRoot);
		// Operators pop their operands from stackPolish and push the result; operands push their
		// value.
		while (this.stackTreePointer > 0) {
			tempExp = popStackTree();
			if ("||".equals(tempExp)) {
				// & is used instead of && so both operands are popped every time and the stack
				// stays balanced; the result is 1 or 0.
				pushStackPolish((popStackPolish() == 0)
						& (popStackPolish() == 0) ? 0 : 1);
			} else if ("&&".equals(tempExp)) {
				pushStackPolish((popStackPolish() != 0)
						& (popStackPolish() != 0) ? 1 : 0);
			} else if ("|".equals(tempExp)) {
				pushStackPolish(popStackPolish() | popStackPolish());
			} else if ("^".equals(tempExp)) {
				pushStackPolish(popStackPolish() ^ popStackPolish());
			} else if ("&".equals(tempExp)) {
				pushStackPolish(popStackPolish() & popStackPolish());
			} else if ("==".equals(tempExp)) {
				pushStackPolish(popStackPolish() == popStackPolish() ? 1 : 0);
			} else if ("!=".equals(tempExp)) {
				pushStackPolish(popStackPolish() != popStackPolish() ? 1 : 0);
			} else if ("<".equals(tempExp)) {
				// The right operand was pushed last, so it is popped first.
				int rightOperand = popStackPolish();
				int leftOperand = popStackPolish();
				pushStackPolish(leftOperand < rightOperand ? 1 : 0);
			} else if (">".equals(tempExp)) {
				int rightOperand = popStackPolish();
				int leftOperand = popStackPolish();
				pushStackPolish(leftOperand > rightOperand ? 1 : 0);
			} else if ("<=".equals(tempExp)) {
				int rightOperand = popStackPolish();
				int leftOperand = popStackPolish();
				pushStackPolish(leftOperand <= rightOperand ? 1 : 0);
			} else if (">=".equals(tempExp)) {
				int rightOperand = popStackPolish();
				int leftOperand = popStackPolish();
				pushStackPolish(leftOperand >= rightOperand ? 1 : 0);
			} else if ("+".equals(tempExp)) {
				pushStackPolish(popStackPolish() + popStackPolish());
			} else if ("-".equals(tempExp)) {
				// For "a-b", b is popped into src and a into dest, giving a - b.
				int src = popStackPolish();
				int dest = popStackPolish();
				pushStackPolish(dest - src);
			} else if ("*".equals(tempExp)) {
				pushStackPolish(popStackPolish() * popStackPolish());
			} else if ("/".equals(tempExp)) {
				int src = popStackPolish();
				int dest = popStackPolish();
				pushStackPolish(dest / src);
			} else if ("%".equals(tempExp)) {
				int src = popStackPolish();
				int dest = popStackPolish();
				pushStackPolish(dest % src);
			} else if (Operator.STRNEG.equals(tempExp)) {
				pushStackPolish(-popStackPolish());
			} else if (Operator.STRNOT.equals(tempExp)) {
				pushStackPolish(popStackPolish() == 0 ? 1 : 0);
			} else if (Operator.STRINV.equals(tempExp)) {
				// XOR with all bits set flips every bit, the same as ~.
				pushStackPolish(popStackPolish() ^ 0xFFFFFFFF);
			} else {
				// Any other token is an operand, read through expressionToInt.
				pushStackPolish(expressionToInt(tempExp));
			}
		}
		return popStackPolish() != 0;
	}

	/**
	 * Same evaluation as checkExpression but returns the value itself, so "(f1+2)*3" gives three
	 * times (local flag 1 + 2).
	 */
	public int getExpression(String str) {
		String tempExp;
		Node pRoot = new Node();
		pRoot.expression = null;
		pRoot.left = null;
		pRoot.right = null;
		pRoot.expression = removeExpressionBracket(str);
		divideExpression(pRoot);
		this.stackTreePointer = 0;
		this.stackPolishPointer = 0;
		traverseTree(pRoot);
		while (this.stackTreePointer > 0) {
			tempExp = popStackTree();
			if ("||".equals(tempExp)) {
				pushStackPolish((popStackPolish() == 0)
						& (popStackPolish() == 0) ? 0 : 1);
			} else if ("&&".equals(tempExp)) {
				pushStackPolish((popStackPolish() != 0)
						& (popStackPolish() != 0) ? 1 : 0);
			} else if ("|".equals(tempExp)) {
				pushStackPolish(popStackPolish() | popStackPolish());
			} else if ("^".equals(tempExp)) {
				pushStackPolish(popStackPolish() ^ popStackPolish());
			} else if ("&".equals(tempExp)) {
				pushStackPolish(popStackPolish() & popStackPolish());
			} else if ("==".equals(tempExp)) {
				pushStackPolish(popStackPolish() == popStackPolish() ? 1 : 0);
			} else if ("!=".equals(tempExp)) {
				pushStackPolish(popStackPolish() != popStackPolish() ? 1 : 0);
			} else if ("<".equals(tempExp)) {
				int rightOperand = popStackPolish();
				int leftOperand = popStackPolish();
				pushStackPolish(leftOperand < rightOperand ? 1 : 0);
			} else if (">".equals(tempExp)) {
				int rightOperand = popStackPolish();
				int leftOperand = popStackPolish();
				pushStackPolish(leftOperand > rightOperand ? 1 : 0);
			} else if ("<=".equals(tempExp)) {
				int rightOperand = popStackPolish();
				int leftOperand = popStackPolish();
				pushStackPolish(leftOperand <= rightOperand ? 1 : 0);
			} else if (">=".equals(tempExp)) {
				int rightOperand = popStackPolish();
				int leftOperand = popStackPolish();
				pushStackPolish(leftOperand >= rightOperand ? 1 : 0);
			} else if ("+".equals(tempExp)) {
				pushStackPolish(popStackPolish() + popStackPolish());
			} else if ("-".equals(tempExp)) {
				int src = popStackPolish();
				int dest = popStackPolish();
				pushStackPolish(dest - src);
			} else if ("*".equals(tempExp)) {
				pushStackPolish(popStackPolish() * popStackPolish());
			} else if ("/".equals(tempExp)) {
				int src = popStackPolish();
				int dest = popStackPolish();
				pushStackPolish(dest / src);
			} else if ("%".equals(tempExp)) {
				int src = popStackPolish();
				int dest = popStackPolish();
				pushStackPolish(dest % src);
			} else if (Operator.STRNEG.equals(tempExp)) {
				pushStackPolish(-popStackPolish());
			} else if (Operator.STRNOT.equals(tempExp)) {
				pushStackPolish(popStackPolish() == 0 ? 1 : 0);
			} else if (Operator.STRINV.equals(tempExp)) {
				pushStackPolish(popStackPolish() ^ 0xFFFFFFFF);
			} else {
				pushStackPolish(expressionToInt(tempExp));
			}
		}
		return popStackPolish();
	}

	/**
	 * Splits the node at its loosest operator into left and right children, recursing on pieces
	 * longer than one character; a piece with no operator stays a leaf holding its operand text.
	 */
	private void divideExpression(Node pRoot) {
		if (pRoot != null) {
			Operator operator = getLowestPriorityOperatorPos(pRoot.expression);
			if (operator.pos != -1) {
				Node pLeftExp = null;
				Node pRightExp = new Node();

				// Operator code 0 means binary; unary operators keep no left child, so evaluation
				// pops one operand for them.
				if (operator.operator == 0) {
					pLeftExp = new Node();
					pLeftExp.left = null;
					pLeftExp.right = null;
					pLeftExp.expression = pRoot.expression.substring(0,
							operator.pos);
					pLeftExp.expression = removeExpressionBracket(pLeftExp.expression);
					if (1 < pLeftExp.expression.length()) {
						divideExpression(pLeftExp);
					}
				}

				pRightExp.left = null;
				pRightExp.right = null;
				pRightExp.expression = pRoot.expression.substring(operator.pos
						+ operator.size, pRoot.expression.length());
				pRightExp.expression = removeExpressionBracket(pRightExp.expression);
				if (1 < pRightExp.expression.length()) {
					divideExpression(pRightExp);
				}

				// The node's text becomes the operator, or a marker string for unary minus, not
				// and invert, so the evaluator can tell unary minus from subtraction.
				if (1 < pRoot.expression.length()) {
					if (operator.operator == Operator.NEG) {
						pRoot.expression = Operator.STRNEG;
					} else if (operator.operator == Operator.NOT) {
						pRoot.expression = Operator.STRNOT;
					} else if (operator.operator == Operator.INV) {
						pRoot.expression = Operator.STRINV;
					} else {
						pRoot.expression = pRoot.expression.substring(
								operator.pos,
								operator.pos + operator.size);
					}
				}

				pRoot.left = pLeftExp;
				pRoot.right = pRightExp;
			}
		}
	}

	/**
	 * Returns the operator with the lowest priority number, the one that binds loosest, or pos -1
	 * when there is none; ties take the later position, so "a-b-c" splits at the second '-' and
	 * evaluates as (a-b)-c.
	 */
	private Operator getLowestPriorityOperatorPos(String exp) {
		Operator operator = new Operator();
		operator.pos = -1;
		if (exp != null) {
			int iBracketDepth = 0;
			// Plain characters keep priority 65536, above the starting 65535, so they are never
			// chosen.
			int iPriorityTemp = 65535;
			for (int iPosCurr = 0; iPosCurr < exp.length();) {
				int iPriorityCurr = 65536;
				int ope = 0;
				int size = 1;
				char c = exp.charAt(iPosCurr);
				switch (c) {
				case '(':
					iBracketDepth += 1;
					iPosCurr++;
					continue;
				case ')':
					iBracketDepth -= 1;
					iPosCurr++;
					continue;
				case '+':
					iPriorityCurr = 9;
					break;
				case '-':
					// A '-' at the start or right after an operator or '(' is unary minus and
					// binds tightest.
					if (iPosCurr == 0) {
						ope = Operator.NEG;
						iPriorityCurr = 12;
					} else {
						c = exp.charAt(iPosCurr - 1);
						if ((c == '=') || (c == '|') || (c == '&')
								|| (c == '^') || (c == '!') || (c == '<')
								|| (c == '>') || (c == '+') || (c == '-')
								|| (c == '*') || (c == '/') || (c == '%')
								|| (c == '(')) {
							ope = Operator.NEG;
							iPriorityCurr = 12;
						} else {
							iPriorityCurr = 9;
						}
					}
					break;
				case '*':
				case '/':
				case '%':
					iPriorityCurr = 10;
					break;
				case '!':
					// Two-character operators set size 2 so the scan steps past both characters.
					if (exp.charAt(iPosCurr + 1) == '=') {
						size++;
						iPriorityCurr = 7;
					} else {
						ope = Operator.NOT;
						iPriorityCurr = 12;
					}
					break;
				case '&':
					if (exp.charAt(iPosCurr + 1) == '&') {
						size++;
						iPriorityCurr = 3;
					} else {
						iPriorityCurr = 6;
					}
					break;
				case '^':
					iPriorityCurr = 4;
					break;
				case '|':
					if (exp.charAt(iPosCurr + 1) == '|') {
						size++;
						iPriorityCurr = 2;
					} else {
						iPriorityCurr = 4;
					}
					break;
				case '<':
				case '>':
					if (exp.charAt(iPosCurr + 1) == '=') {
						size++;
					}
					iPriorityCurr = 8;
					break;
				case '=':
					if (exp.charAt(iPosCurr + 1) == '=') {
						size++;
						iPriorityCurr = 7;
					} else {
						// A single '=' has priority 1, the loosest of all.
						iPriorityCurr = 1;
					}
					break;
				case '~':
					iPriorityCurr = 12;
					ope = Operator.INV;
				}

				// Adding 12 per bracket level puts every bracketed operator above the largest base
				// priority of 12, so an operator outside brackets always wins.
				iPriorityCurr += 12 * iBracketDepth;

				if (iPriorityCurr <= iPriorityTemp) {
					operator.pos = iPosCurr;
					operator.size = size;
					operator.operator = ope;
					iPriorityTemp = iPriorityCurr;
				}

				iPosCurr += size;
			}
		}
		return operator;
	}

	/**
	 * Strips a pair of outer brackets only if the first '(' closes at the last character,
	 * repeating for nested pairs: "((a+b))" becomes "a+b", while "(a)+(b)" is left alone because
	 * its first bracket closes at position 2.
	 */
	private String removeExpressionBracket(String exp) {
		if (exp != null) {
			int lenExp = exp.length();
			if ((exp.charAt(0) == '(') && (exp.charAt(lenExp - 1) == ')')) {
				int iBracketDepth = 1;
				int pos;
				for (pos = 1; pos < lenExp - 1; pos++) {
					if (exp.charAt(pos) == '(') {
						iBracketDepth++;
					}
					if (exp.charAt(pos) == ')') {
						iBracketDepth--;
					}
					if (iBracketDepth == 0) {
						break;
					}
				}
				if (pos == lenExp - 1) {
					exp = removeExpressionBracket(exp.substring(1, exp.length() - 1));
				}
			}
		}
		return exp;
	}

	/**
	 * Pushes the node, then the right subtree, then the left; popping yields left, right, node,
	 * which is postfix order.
	 */
	private void traverseTree(Node pRoot) {
		if (pRoot != null) {
			pushStackTree(pRoot.expression);
			if (pRoot.right != null) {
				traverseTree(pRoot.right);
			}
			if (pRoot.left != null)
				traverseTree(pRoot.left);
		}
	}

	/**
	 * A leading '-' negates the value read through analysisFlag and getFlag.
	 */
	private int expressionToInt(String str) {
		boolean minus = false;
		if (str.charAt(0) == '-') {
			minus = true;
			str = str.substring(1, str.length());
		}
		int value = getFlag(analysisFlag(str));
		if (minus) {
			value = -value;
		}
		return value;
	}

	/**
	 * Neither push checks StackSize; the index simply grows past the array.
	 */
	private void pushStackTree(String tempExp) {
		this.stackTree[(this.stackTreePointer++)] = tempExp;
	}

	private String popStackTree() {
		return this.stackTree[(--this.stackTreePointer)];
	}

	private void pushStackPolish(int value) {
		this.stackPolish[(this.stackPolishPointer++)] = value;
	}

	private int popStackPolish() {
		return this.stackPolish[(--this.stackPolishPointer)];
	}

	/**
	 * One shown choice: the label jumped to when picked, the caption line, its original position
	 * and whether it can be picked.
	 */
	class Select {
		public String label;
		public String caption;
		/**
		 * Position among all choices before hidden ones were removed; recorded in the select flags
		 * when picked.
		 */
		public byte index;
		public boolean enabled;

		Select() {
		}
	}
}
