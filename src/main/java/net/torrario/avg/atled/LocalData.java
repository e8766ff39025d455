/*
 * Holds the state of one play for saving: image layers, the script position with its call stack
 * and message state, and local int flags. clone makes a deep copy of all three, so a snapshot
 * stays fixed while play goes on. save writes the id, the Script, each Image and the local array
 * in order, and load reads them back in that order into this object. getStrings reads just the id
 * and the Script so a save can be listed without loading it.
 */
package net.torrario.avg.atled;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class LocalData extends TData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Int table of local flags, one slot per index.
	 */
	public class Flags implements Serializable, Cloneable {

		private static final long serialVersionUID = 1L;

		private int[] local;

		Flags(int localsize) {
			local = new int[localsize];
		}

		/**
		 * Zeroes every slot; the array length stays the same.
		 */
		public void initialize() {
			for (int i = 0; i < local.length; i++) {
				local[i] = 0;
			}
		}

		@Override
		public Flags clone() {
			Flags o;
			try {
				o = (Flags) super.clone();
				// Copies the array so that a clone and its source never share slots.
				o.local = local.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
			return o;
		}

		private boolean getFlag(byte[] data, int index) {
			return (data[index >> 3] & (1 << (index & 7))) != 0;
		}

		private void setFlag(byte[] data, int index, boolean flag) {
			int dest = data[index >> 3];
			int src = (1 << (index & 7));
			if (flag) {
				dest |= src;
			} else {
				dest &= ~src;
			}
			data[index >> 3] = (byte) dest;
		}

		public int getLocalFlag(int index) {
			return local[index];
		}

		public void setLocalFlag(int index, int flag) {
			local[index] = flag;
		}
	}

	/**
	 * One drawable layer: file name, color, visibility, position, priority, alpha, scale and a
	 * center point.
	 */
	public class Image implements Serializable, Cloneable {

		private static final long serialVersionUID = 1L;

		private String filename;	// ファイル名
		private int color;			// 色
		private boolean visible;	// 表示
		private boolean center;		// センタリング
		private int x, y;			// 位置
		private int priority;		// 表示優先度
		private int alpha;			// 透過度
		private float scale;		// 拡大縮小
		private int xcenter, ycenter;

		public Image(int priority) {
			initialize(priority);
		}

		/**
		 * Returns the layer to a hidden, unnamed state at 0,0 with scale 1 and the given priority.
		 */
		public void initialize(int priority) {
			filename = null;
			color = 0;
			visible = false;
			center = false;
			x = y = 0;
			this.priority = priority;
			this.scale = 1.0F;
		}

		@Override
		public Image clone() {
			Image o;
			try {
				// A field-by-field copy is enough because every field is a primitive or an
				// immutable String.
				o = (Image) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
			return o;
		}

		public void setFileName(String str) {
			filename = str;
		}

		public String getFileName() {
			return filename;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int getColor() {
			return color;
		}

		public void setVisible(boolean flag) {
			visible = flag;
		}

		public boolean getVisible() {
			return visible;
		}

		public void setCenter(boolean flag) {
			center = flag;
		}

		public boolean getCenter() {
			return center;
		}

		public void setXY(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void addXY(int x, int y) {
			this.x += x;
			this.y += y;
		}

		public void addX(int x) {
			this.x += x;
		}

		public void addY(int y) {
			this.y += y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public int getPriority() {
			return priority;
		}

		public void setAlpha(int alpha) {
			// Clamps the value into 0..255, so -5 stores 0 and 300 stores 255.
			if (alpha < 0) {
				this.alpha = 0;
			} else if (alpha > 255) {
				this.alpha = 255;
			} else {
				this.alpha = alpha;
			}
		}

		public int getAlpha() {
			return alpha;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		public float getScale() {
			return scale;
		}

		public void setXcenter(int xcenter) {
			this.xcenter = xcenter;
		}

		public void setYcenter(int ycenter) {
			this.ycenter = ycenter;
		}

		public int getXcenter() {
			return xcenter;
		}

		public int getYcenter() {
			return ycenter;
		}
	}

	/**
	 * Script position and message state: status is the current position, stack holds saved
	 * positions for returns, and stackPointer counts the slots in use.
	 */
	public class Script implements Serializable, Cloneable {

		private static final long serialVersionUID = 1L;

		private ScriptStatus status;
		private ScriptStatus[] stack;
		private int stackPointer;

		private String savetitle;
		private String message;
		private String faceFileName;
		private int faceX;
		private int faceY;
		private int messageMode;
		private int frameImage;
		private int fontSize;
		private int fontSizeDefault;
		private boolean autoSave;
		private String bgm;
		private String se;
		private String voice;
		private int bgmcount;
		private int secount;

		public Script() {
			status = new ScriptStatus();
			stack = new ScriptStatus[CallStackSize];
			// Every slot gets an object up front so that initialize can clear name and counter
			// without null checks.
			for (int i = 0; i < stack.length; i++) {
				stack[i] = new ScriptStatus();
			}
			initialize();
		}

		public void initialize() {
			LogUtil.log("---- Script#initialize ----");
			status.name = null;
			status.counter = 0;
			savetitle = null;
			message = null;
			autoSave = true;
			stackPointer = 0;
			// fontSize falls back to fontSizeDefault, so setFontSizeDefault must come before this
			// call to have any effect; in the constructor that default is still 0.
			fontSize = fontSizeDefault;
			faceFileName = "clear";
			faceX = 0;
			faceY = 0;
			frameImage = 0;
			for (int i = 0; i < stack.length; i++) {
				stack[i].name = null;
				stack[i].counter = 0;
			}
		}

		@Override
		public Script clone() {
			Script o;
			try {
				o = (Script) super.clone();
				// status and each stack slot are copied through ScriptStatus.clone, so the
				// snapshot holds its own position objects.
				o.status = status.clone();
				o.stack = new ScriptStatus[stack.length];
				for (int i = 0; i < stack.length; i++) {
					o.stack[i] = stack[i].clone();
				}
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
			return o;
		}

		public ScriptStatus getStatus() {
			return status;
		}

		public void pushStack(ScriptStatus data) {
			LogUtil.log("---- Script#pushStack ----");
			LogUtil.log("stackPointer:" + stackPointer);
			LogUtil.log("data:" + data.name);
			LogUtil.log("data:" + data.counter);
			// Stores the caller's object itself in the slot; pushing more than CallStackSize
			// entries throws ArrayIndexOutOfBoundsException.
			stack[stackPointer++] = data;
		}

		public ScriptStatus popStack() {
			LogUtil.log("---- Script#popStack ----");
			LogUtil.log("stackPointer:" + (stackPointer - 1));
			LogUtil.log("data:" + stack[stackPointer - 1].name);
			LogUtil.log("data:" + stack[stackPointer - 1].counter);
			// Needs at least one pushed entry; the slot keeps its object after the pointer drops.
			return stack[--stackPointer];
		}

		public ScriptStatus[] getStack() {
			return stack;
		}

		public int getStackPointer() {
			return stackPointer;
		}

		public void setSaveTitle(String savetitle) {
			this.savetitle = savetitle;
		}

		public String getSaveTitle() {
			return savetitle;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public void setMessageMode(int mode) {
			this.messageMode = mode;
		}

		public int getMessageMode() {
			return messageMode;
		}

		public void setBGM(String bgm, int count) {
			this.bgm = bgm;
			this.bgmcount = count;
		}

		public String getBGM() {
			return bgm;
		}

		public int getBGMCount() {
			return bgmcount;
		}

		public void setSE(String se, int count) {
			this.se = se;
			this.secount = count;
		}

		public String getSE() {
			return se;
		}

		public int getSECount() {
			return secount;
		}

		public void setVoice(String voice) {
			this.voice = voice;
		}

		public String getVoice() {
			return voice;
		}

		public void setAutoSave(boolean flag) {
			autoSave = flag;
		}

		public boolean getAutoSave() {
			return autoSave;
		}

		public void setFontSize(int fontSize) {
			this.fontSize = fontSize;
		}

		public int getFontSize() {
			return fontSize;
		}

		public void setFontSizeDefault(int fontSizeDefault) {
			this.fontSizeDefault = fontSizeDefault;
		}

		public void setFaceFileName(String faceFileName) {
			this.faceFileName = faceFileName;
		}

		public String getFaceFileName() {
			return faceFileName;
		}

		public void setFaceX(int x) {
			faceX = x;
		}

		public int getFaceX() {
			return faceX;
		}

		public void setFaceY(int y) {
			faceY = y;
		}

		public int getFaceY() {
			return faceY;
		}

		public void setFrameImage(int frameImage) {
			this.frameImage = frameImage;
		}

		public String[] getFrameImage() {
			// Returns four names in a fixed order: type 0 gives the bare names, and type 2 gives
			// "meswin2", "meswinnamel2" and so on.
			String[] frameImageName = new String[4];
			if (frameImage == 0) {
				frameImageName[0] = "meswin";
				frameImageName[1] = "meswinnamel";
				frameImageName[2] = "meswinnamec";
				frameImageName[3] = "meswinnamer";
			} else {
				frameImageName[0] = "meswin" + frameImage;
				frameImageName[1] = "meswinnamel" + frameImage;
				frameImageName[2] = "meswinnamec" + frameImage;
				frameImageName[3] = "meswinnamer" + frameImage;
			}
			return frameImageName;
		}

		public int getFrameType() {
			return this.frameImage;
		}
	}

	private String id;								// セーブデータ識別番号
	public Image[] image;
	public Script script;
	public Flags flags;

	/**
	 * Each layer's priority starts equal to its index, so layer 0 has priority 0.
	 */
	public LocalData(String imeienc, int localsize) {
		this.id = imeienc;
		this.image = new Image[ImageLayerCount];
		for (int i = 0; i < ImageLayerCount; i++) {
			this.image[i] = new Image(i);
		}
		this.script = new Script();
		this.flags = new Flags(localsize);
	}

	/**
	 * Resets layers, script and flags in place, keeping the same objects and array sizes.
	 */
	public void initialize() {
		for (int i = 0; i < ImageLayerCount; i++) {
			this.image[i].initialize(i);
		}
		this.script.initialize();
		this.flags.initialize();
	}

	@Override
	public LocalData clone() {
		LocalData o;
		try {
			o = (LocalData) super.clone();
			// Images, script and flags are each cloned, so the copy gets its own layer, script and
			// flag objects.
			o.image = new Image[ImageLayerCount];
			for (int i = 0; i < ImageLayerCount; i++) {
				o.image[i] = this.image[i].clone();
			}
			o.script = this.script.clone();
			o.flags = this.flags.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		return o;
	}

	public void save(ObjectOutputStream oos) throws IOException {
		// LogUtil.log discards its message, so these lines have no effect.
		LogUtil.log("save script" + script.getStatus().getName());
		LogUtil.log("save counter" + script.getStatus().getCounter());
		// The order is id, Script, one Image per layer, then the local array; load and getStrings
		// read in this order.
		oos.writeObject(this.id);
		oos.writeObject(script);
		for (int i = 0; i < image.length; i++) {
			oos.writeObject(image[i]);
		}
		oos.writeObject(this.flags.local);
	}

	public void load(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		LogUtil.log("load script" + script.getStatus().getName());
		LogUtil.log("load counter" + script.getStatus().getCounter());
		// The id is read and stored without comparison; script and layer objects are replaced, and
		// the local array takes its saved length.
		this.id = (String) ois.readObject();
		this.script = (Script) ois.readObject();
		for (int i = 0; i < image.length; i++) {
			this.image[i] = (Image) ois.readObject();
		}
		this.flags.local = (int[]) ois.readObject();
	}

	public String[] getStrings(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Reads only the first two objects and leaves this object untouched: index 0 is the saved
		// id, 1 the save title and 2 the message.
		String[] str = new String[3];
		str[0] = (String) ois.readObject();
		Script s = (Script) ois.readObject();
		str[1] = s.getSaveTitle();
		str[2] = s.getMessage();
		return str;
	}
}
