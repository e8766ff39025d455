/*
 * Holds data kept across all plays: a settings object and flag tables, identified by an id string.
 * The constructor fills in default settings and sized flag tables. save writes the id, the
 * Environment and six flag arrays in a fixed order, and load reads them back in the same order.
 * load only accepts the stream when its id matches or the Avg debug flag is set, and then resizes
 * the tables to the sizes in the Avg settings so data saved with other table sizes still fits.
 */
package net.torrario.avg.atled;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class GlobalData extends TData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The integer tables store one int per slot; the four bit tables pack eight flags per byte.
	 */
	public class Flags implements Serializable {

		private static final long serialVersionUID = 1L;

		private int[] global;
		private int[] select;
		private byte[] titlemenu;
		private byte[] album;
		private byte[] memory;
		private byte[] kidoku;

		Flags(int globalsize, int selectsize, int albumsize, int memorysize, int kidokusize, int titlemenusize) {
			global = new int[globalsize];
			select = new int[selectsize];
			// Bit tables take size/8 bytes plus 16 spare, so 100 flags need 12+16 = 28 bytes.
			titlemenu = new byte[(titlemenusize / 8) + 16];
			album = new byte[(albumsize / 8) + 16];
			memory = new byte[(memorysize / 8) + 16];
			kidoku = new byte[(kidokusize / 8) + 16];
		}

		/**
		 * Called after load so that arrays read from a stream match the current sizes; each table
		 * keeps its leading values.
		 */
		public void resize(int globalsize, int selectsize, int albumsize, int memorysize, int kidokusize, int titlemenusize) {
			global = resizeInteger(global, globalsize);
			select = resizeInteger(select, selectsize);
			titlemenu = resizeByte(titlemenu, (titlemenusize / 8) + 16);
			album = resizeByte(album, (albumsize / 8) + 16);
			memory = resizeByte(memory, (memorysize / 8) + 16);
			kidoku = resizeByte(kidoku, (kidokusize / 8) + 16);
		}

		/**
		 * Copies the shorter of the two lengths: growing adds zeros at the end and shrinking drops
		 * the tail; an equal length returns the same array.
		 */
		private int[] resizeInteger(int[] array, int newsize) {
			if (array.length != newsize) {
				int[] temp = new int[newsize];
				int size = (newsize > array.length) ? array.length : newsize;
				for (int i = 0; i < size; i++) {
					temp[i] = array[i];
				}
				array = temp;
			}
			return array;
		}

		private byte[] resizeByte(byte[] array, int newsize) {
			if (array.length != newsize) {
				byte[] temp = new byte[newsize];
				int size = (newsize > array.length) ? array.length : newsize;
				for (int i = 0; i < size; i++) {
					temp[i] = array[i];
				}
				array = temp;
			}
			return array;
		}

		/**
		 * Flag n lives in byte n>>3 at bit n&7, so flag 10 is bit 2 of byte 1.
		 */
		private boolean getFlag(byte[] data, int index) {
			return (data[index >> 3] & (1 << (index & 7))) != 0;
		}

		private void setFlag(byte[] data, int index, boolean flag) {
			// The byte is widened to int, changed and cast back, keeping only its low eight bits.
			int dest = data[index >> 3];
			int src = (1 << (index & 7));
			if (flag) {
				dest |= src;
			} else {
				dest &= ~src;
			}
			data[index >> 3] = (byte) dest;
		}

		public int getGlobalFlag(int index) {
			return global[index];
		}

		public void setGlobalFlag(int index, int flag) {
			global[index] = flag;
		}

		public int getSelectFlag(int index) {
			return select[index];
		}

		public void setSelectFlag(int index, int flag) {
			select[index] = flag;
		}

		/**
		 * Sets one bit without clearing the others: bit 3 on a slot holding 1 gives 9.
		 */
		public void addSelectFlag(int index, int bit) {
			select[index] |= 1 << bit;
		}

		public boolean getAlbumFlag(int index) {
			return getFlag(album, index);
		}

		public void setAlbumFlag(int index, boolean flag) {
			setFlag(album, index, flag);
		}

		public boolean getMemoryFlag(int index) {
			return getFlag(memory, index);
		}

		public void setMemoryFlag(int index, boolean flag) {
			setFlag(memory, index, flag);
		}

		public boolean getKidokuFlag(int index) {
			return getFlag(kidoku, index);
		}

		public void setKidokuFlag(int index, boolean flag) {
			setFlag(kidoku, index, flag);
		}

		public boolean getTitleMenuFlag(int index) {
			return getFlag(titlemenu, index);
		}

		public void setTitleMenuFlag(int index, boolean flag) {
			setFlag(titlemenu, index, flag);
		}
	}

	/**
	 * Player settings. Because this is an inner class, writing it also writes its enclosing
	 * GlobalData, so that class must stay Serializable.
	 */
	public class Environment implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Bounds for the cycling increments below, so the speeds run 0, 1, 2 and then back to 0.
		 */
		private static final int MessageSpeedCount = 3;
		private static final int AutoSpeedCount = 3;

		private int messageSpeed; // メッセージスピード(0.早い　1.中　2.遅い)
		private int autoSpeed; // オートモード速度
		private boolean skipMode; // スキップモード(true.可　false.不可)
		private boolean effectMode; // エフェクト有無
		private boolean vibrationMode; // 振動モード
		private int bgmVolume; // BGMボリューム
		private int seVolume; // SEボリューム
		private int voiceVolume; // ボイスボリューム
		private int version; // ステータスバージョン
		private boolean voiceMode; // ボイスモード(true.自動　false.クリック)
		private boolean voiceCut; // ボイスカット
		private int storeMode; // セーブ＆ロードダイアログモード
		private int downloadedFiles;

		public void setMessageSpeed(int val) {
			messageSpeed = val;
		}

		/**
		 * Cycles through MessageSpeedCount values, so from 2 it wraps to 0.
		 */
		public void incMessageSpeed() {
			messageSpeed++;
			if (messageSpeed >= MessageSpeedCount) {
				messageSpeed = 0;
			}
		}

		public int getMessageSpeed() {
			return messageSpeed;
		}

		public void setAutoSpeed(int val) {
			autoSpeed = val;
		}

		public void incAutoSpeed() {
			autoSpeed++;
			if (autoSpeed >= AutoSpeedCount) {
				autoSpeed = 0;
			}
		}

		public int getAutoSpeed() {
			return autoSpeed;
		}

		public void setSkipMode(boolean flag) {
			skipMode = flag;
		}

		public boolean getSkipMode() {
			return skipMode;
		}

		public void setEffectMode(boolean flag) {
			effectMode = flag;
		}

		public boolean getEffectMode() {
			return effectMode;
		}

		public void setVibrationMode(boolean flag) {
			vibrationMode = flag;
		}

		public boolean getVibrationMode() {
			return vibrationMode;
		}

		public void setBGMVolume(int val) {
			bgmVolume = val;
		}

		public int getBGMVolume() {
			return bgmVolume;
		}

		public void setSEVolume(int val) {
			seVolume = val;
		}

		public int getSEVolume() {
			return seVolume;
		}

		public void setVoiceVolume(int val) {
			voiceVolume = val;
		}

		public int getVoiceVolume() {
			return voiceVolume;
		}

		public void setVersion(int val) {
			version = val;
		}

		public int getVersion() {
			return version;
		}

		public void setVoiceMode(boolean flag) {
			voiceMode = flag;
		}

		public boolean getVoiceMode() {
			return voiceMode;
		}

		public void setStoreMode(int val) {
			storeMode = val;
		}

		public int getStoreMode() {
			return storeMode;
		}

		public void setDownloadedFiles(int val) {
			downloadedFiles = val;
		}

		public int getDownloadedFiles() {
			return downloadedFiles;
		}

		public boolean getVoiceCut() {
			return voiceCut;
		}

		public void setVoiceCut(boolean flag) {
			voiceCut = flag;
		}
	}

	/**
	 * Identifier that save writes first and load compares.
	 */
	private String id;

	/**
	 * imeienc becomes the id that load checks; the sizes are flag counts, not byte counts.
	 */
	public GlobalData(String imeienc, int globalsize, int selectsize, int albumsize, int memorysize, int kidokusize, int titlemenusize) {
		this.id = imeienc;
		environment = new Environment();
		environment.setMessageSpeed(MesSpeedNormal);		// メッセージスピード 0.早い 1.中 2.遅い
		environment.setAutoSpeed(1);
		environment.setSkipMode(false);
		environment.setEffectMode(true);
		environment.setVibrationMode(false);
		// Volumes start at 50, auto speed at 1 and the settings version at 2.
		environment.setBGMVolume(50);
		environment.setSEVolume(50);
		environment.setVoiceVolume(50);
		environment.setVersion(2);
		environment.setVoiceMode(true);
		environment.setVoiceCut(false);
		environment.setStoreMode(0);
		flags = new Flags(globalsize, selectsize, albumsize, memorysize, kidokusize, titlemenusize);
	}

	public Environment environment;
	public Flags flags;

	/**
	 * The write order here is the read order in load, so changing one means changing the other.
	 */
	public void save(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.id);
		oos.writeObject(environment);
		oos.writeObject(flags.global);
		oos.writeObject(flags.select);
		oos.writeObject(flags.titlemenu);
		oos.writeObject(flags.album);
		oos.writeObject(flags.memory);
		oos.writeObject(flags.kidoku);
	}

	public void load(Context context, ObjectInputStream ois) throws IOException, ClassNotFoundException {
		String temp = (String) ois.readObject();
		// A mismatched id, without the debug flag, leaves every field untouched and stops reading
		// after the id.
		boolean loadflag = temp.equals(this.id);
		if (((Avg) context).debugFlag) {
			loadflag = true;
		}
		if (loadflag) {
			environment = (Environment) ois.readObject();
			// These arrays replace the tables outright, with the lengths they had when saved.
			flags.global = (int[]) ois.readObject();
			flags.select = (int[]) ois.readObject();
			flags.titlemenu = (byte[]) ois.readObject();
			flags.album = (byte[]) ois.readObject();
			flags.memory = (byte[]) ois.readObject();
			flags.kidoku = (byte[]) ois.readObject();

			// context must be an Avg; the title menu table is sized by TTitleMenu.MenuBufferCount.
			flags.resize(
				((Avg) context).settings.globalFlagSize,
				((Avg) context).settings.selectFlagSize,
				((Avg) context).settings.albumFlagSize,
				((Avg) context).settings.memoryFlagSize,
				((Avg) context).settings.kidokuFlagSize,
				TTitleMenu.MenuBufferCount);
		}
	}
}
