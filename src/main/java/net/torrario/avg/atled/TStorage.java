/*
 * Loads and saves the game's data under a storage directory on external storage, preferring an
 * "external_sd" subdirectory when a test file can be written there. Scripts, text and images are
 * looked up first among the app's bundled resources and otherwise in pack archives, each a header
 * file (.mkh) holding an XOR-masked file table and a pack file (.mkp) holding XOR-masked entry
 * data. The constructor builds a map from pack base name to PackManager by scanning the directory,
 * and most pack methods address an entry as "pack/entry", split on '/'. The first byte of an entry
 * doubles as its imported flag: zero means absent, and the result is cached per entry after the
 * first check. Global and local save data go through Java object streams, and a one-slot cache
 * keeps the last buffer stored.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TStorage {

	/**
	 * Used for resources, toasts, the app's files directory and, in the global-data methods, cast
	 * to Avg.
	 */
	private Context context;

	/**
	 * Return codes of isFileExistsPack.
	 */
	public static final int FileExists = 0;
	public static final int FileNotExists = 1;
	public static final int FileNotImported = 2;

	public static final String PackExt = ".mkp";
	public static final String HeaderExt = ".mkh";
	private static final String SoundExt = ".snd";
	/**
	 * Appended straight to storagePath with no separator added, so the game id passed to the
	 * constructor must carry its own separators; for example "/game/" yields
	 * ".../game/save/global.save".
	 */
	private static final String GlobalFileName = "save/global.save";
	private static final String NomediaFileName = "save/.nomedia";

	/**
	 * Keyed by pack base name without extension; packs whose file name contains "voice" are left
	 * out at construction and are added only through openVoicePack.
	 */
	private HashMap<String, PackManager> packManager;

	public String sdPath;
	public String storagePath;

	/**
	 * Holds only the most recent put; a second put replaces the first.
	 */
	private StorageCache cache;

	class PackManager {

		/**
		 * One table entry per packed file. imported starts at 0 (NoCheck) and becomes Imported or
		 * NotImported once the entry's first byte has been read.
		 */
		class FileTable {
			String name;
			int offset;
			int size;
			int imported;
			int length;
		}

		class Header {
			int id;
			String version;
			int headersize;
			int filesize;
			int count;
		}

		/**
		 * A read handle over one entry that is independent of the manager's own stream, fileId and
		 * filePointer. id stays -1 until getFD resolves it, and pointer counts bytes consumed from
		 * the entry's offset.
		 */
		class FD {
			int id = -1;
			String packname;
			int offset;
			int size;
			RandomAccessFile stream;
			int pointer;

			boolean open() {
				if (id != -1) {
					try {
						// Opened in "rw" mode and positioned at the entry's first byte; the
						// imported flag is not checked here.
						stream = new RandomAccessFile(packname, "rw");
						stream.seek(offset);
						pointer = 0;
						return true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return false;
			}

			// reads into the start of buffer; ofs is not used
			int read(byte[] buffer, int ofs, int size) {
				int readsize = -1;
				try {
					if (stream != null) {
						// Once pointer reaches the entry size, -1 marks the end of the entry.
						if (pointer >= this.size) {
							return readsize;
						}
						// Clamps the request so a read never crosses into the next entry; with
						// size 10000, pointer 8192 and a 4096-byte request, only 1808 bytes are
						// read.
						int tmpsize = size;
						if (this.size - pointer < size) {
							tmpsize = this.size - pointer;
						}
						readsize = stream.read(buffer, 0, tmpsize);
						pointer += readsize;
						// Entry data is stored XOR-masked byte by byte, so it is unmasked in place
						// after the read.
						for (int i = 0; i < readsize; i++) {
							buffer[i] = (byte) (buffer[i] ^ EncryptCode);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						if (stream != null) {
							stream.close();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					} finally {
						// With the stream cleared, later reads return -1 and close does nothing.
						stream = null;
					}
				}
				return readsize;
			}

			void close() {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					stream = null;
				}
			}
		}

		/**
		 * Cached states of FileTable.imported; the default 0 means the flag byte has not been read
		 * yet.
		 */
		private static final int NoCheck = 0;
		private static final int Imported = 1;
		private static final int NotImported = 2;

		/**
		 * Reason codes left in status by open when it returns false.
		 */
		private static final int StatusNoError = 0;
		private static final int StatusNotFound = 1;
		private static final int StatusNotImported = 2;

		/**
		 * Bytes of the name field in one file-table record.
		 */
		private static final int FileNameLength = 23;
		/**
		 * EncryptCode repeated in all four bytes, so a whole 32-bit int can be unmasked with one
		 * XOR.
		 */
		private static final int EncryptCodeDWORD = 0xa7a7a7a7;
		private static final int EncryptCode = 0xa7;
		private static final int PackID = 0x6d6b7000;
		/**
		 * 32 bytes: id, version, headersize, filesize and count take 4 bytes each, followed by
		 * three reserved ints. A table record is likewise 4 + 4 + 1 + 23 = 32 bytes.
		 */
		private static final int HeaderSize = 32;
		private static final int FileTableSize = 32;

		private Header header;
		private FileTable[] filetable;
		private RandomAccessFile stream;
		private String headername;
		private String packname;
		/**
		 * State of the single entry opened through open/read/close, so one manager has only one
		 * such entry open at a time.
		 */
		private int fileId;
		private int filePointer;
		private int status;
		private int progressSizeMax;
		private int progressSize;

		private PackManager() {
		}

		private void initialize(String filename) throws FileNotFoundException,
				IOException {
			// Both paths are plain concatenations, so "bg" becomes storagePath + "bg.mkh" and
			// storagePath + "bg.mkp".
			headername = storagePath + filename + HeaderExt;
			packname = storagePath + filename + PackExt;

			header = new Header();

			DataInputStream is = null;
			try {
				byte[] buffer = new byte[4];
				is = new DataInputStream(new FileInputStream(headername));
				// DataInputStream reads big-endian ints.
				header.id = is.readInt();
				is.read(buffer);
				// The version is the 4 raw bytes decoded with the platform default charset.
				header.version = new String(buffer);
				header.headersize = is.readInt();
				header.filesize = is.readInt();
				header.count = is.readInt();
				// The three reserved ints are skipped so the table starts at byte 32.
				is.readInt();
				is.readInt();
				is.readInt();
				// The id is checked only after the whole header has been read.
				if (header.id != PackID) {
					throw new IOException("not a pack header: " + headername);
				}
				buffer = new byte[FileNameLength];
				filetable = new FileTable[header.count];
				for (int i = 0; i < header.count; ++i) {
					filetable[i] = new FileTable();
					// offset and size are unmasked with the four-byte key; length is unmasked with
					// the single-byte key.
					filetable[i].offset = is.readInt() ^ EncryptCodeDWORD;
					filetable[i].size = is.readInt() ^ EncryptCodeDWORD;
					filetable[i].length = is.read() ^ EncryptCode;
					// Unmasks all 23 name bytes, but the name keeps only the first length bytes;
					// with length 5 and a field starting "a.png", the name is "a.png".
					is.read(buffer);
					for (int j = 0; j < buffer.length; ++j) {
						buffer[j] = (byte) (buffer[j] ^ EncryptCode);
					}
					// A record whose first unmasked name byte is zero keeps a null name.
					if (buffer[0] != 0) {
						filetable[i].name = new String(buffer, 0,
								filetable[i].length);
					}
				}
			} catch (FileNotFoundException e) {
				// File not Found
				throw e;
			} catch (IOException e) {
				// Input/Output Error
				e.printStackTrace();
				throw e;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
		}

		/**
		 * A binary search, so the table must be sorted by String.compareTo order. With names [a,
		 * b, c] and "c", pos 1 gives dif > 0 and left = 2, then pos 2 matches and returns 2. A
		 * name not in the table returns -1.
		 */
		private int getFileId(String filename) {
			int left = 0;
			int right = filetable.length - 1;
			int pos, dif;
			while (left <= right) {
				pos = (left + right) / 2;
				dif = filename.compareTo(filetable[pos].name);
				if (dif == 0) {
					return pos;
				}
				if (dif > 0) {
					left = pos + 1;
					continue;
				}
				right = pos - 1;
			}
			return -1;
		}

		public String getFilename(int id) {
			if (id >= 0 && id < header.count) {
				return filetable[id].name;
			}
			return null;
		}

		/**
		 * Returns a fresh descriptor with no stream yet; the caller must call open and later
		 * close. Null when the name is not in the table.
		 */
		private FD getFD(String filename) {
			FD fd = null;
			int id = getFileId(filename);
			if (id != -1) {
				fd = new FD();
				fd.packname = packname;
				fd.id = id;
				fd.offset = filetable[id].offset;
				fd.size = filetable[id].size;
				fd.stream = null;
			}
			return fd;
		}

		/**
		 * Names are returned in table order, with null where a record had no name.
		 */
		private String[] getFileList() {
			String[] filelist;
			filelist = new String[filetable.length];
			for (int m = 0; m < filetable.length; m++) {
				filelist[m] = filetable[m].name;
			}
			return filelist;
		}
		
		/**
		 * Resets stream, fileId and status on every call. When it returns false, status tells
		 * not-found from not-imported; an I/O failure leaves StatusNoError.
		 */
		private boolean open(String filename) {
			boolean ret = false;
			stream = null;
			fileId = -1;
			status = StatusNoError;

			// search index of the file
			if ((fileId = getFileId(filename)) == -1) {
				LogUtil.log("PackManager#open:StatusNotFound");
				status = StatusNotFound;
			} else {
				// A cached NotImported answer returns at once, without file access.
				if (filetable[fileId].imported == NotImported) {
					LogUtil.log("PackManager#open:StatusNotImported");
					status = StatusNotImported;
				} else {
					try {
						stream = new RandomAccessFile(packname, "r");
						stream.seek(filetable[fileId].offset);
						// The flag byte is read raw and the stream is sought back to the offset,
						// so reading starts at the entry's first byte and that byte is part of the
						// data returned.
						if (filetable[fileId].imported == NoCheck) {
							filetable[fileId].imported = (stream.readByte() != 0) ? Imported : NotImported;
							stream.seek(filetable[fileId].offset);
						}
						if (filetable[fileId].imported == Imported) {
							filePointer = 0;
							ret = true;
						} else {
							status = StatusNotImported;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							if (stream != null) {
								stream.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						} finally {
							stream = null;
						}
					}
				}
			}
			return ret;
		}

		/**
		 * Fills buffer from index 0 with at most the bytes left in the entry opened by open, then
		 * unmasks them. Returns -1 at the end of the entry or when no stream is open.
		 */
		private int read(byte[] buffer) {
			int size = -1;
			try {
				if (stream != null) {
					if (filePointer >= filetable[fileId].size) {
						return size;
					}
					int tmpsize = buffer.length;
					if (filetable[fileId].size - filePointer < buffer.length) {
						tmpsize = filetable[fileId].size - filePointer;
					}
					size = stream.read(buffer, 0, tmpsize);
					filePointer += size;
					for (int i = 0; i < size; ++i) {
						buffer[i] = (byte) (buffer[i] ^ EncryptCode);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					stream = null;
				}
			}
			return size;
		}

		private void close() {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				stream = null;
			}
		}

		/**
		 * Besides the lookup, this sets the shared fileId. The handle comes back positioned at the
		 * entry start, and the caller owns it and must close it.
		 */
		private RandomAccessFile openFile(String filename, String mode)
				throws FileNotFoundException {
			if ((fileId = getFileId(filename)) == -1) {
				throw new FileNotFoundException();
			}
			RandomAccessFile fd = null;
			try {
				fd = new RandomAccessFile(packname, "rw");
				fd.seek(filetable[fileId].offset);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fd;
		}

		/**
		 * Marks an entry absent by writing a zero over its first byte in the pack and caching
		 * NotImported; the rest of the entry's bytes stay in place. Unknown names are ignored.
		 */
		private void deleteFile(String filename) {
			int id = getFileId(filename);
			if (id != -1) {
				RandomAccessFile fd = null;
				try {
					fd = new RandomAccessFile(packname, "rw");
					fd.seek(filetable[id].offset);
					fd.writeByte(0);
					filetable[id].imported = NotImported;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fd != null) {
						try {
							fd.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * A read-only handle to the whole pack, or null if it cannot be opened; the caller closes
		 * it. It lets isImported(fd, id) check many entries without reopening the file.
		 */
		public RandomAccessFile openPack() {
			RandomAccessFile fd = null;
			try {
				fd = new RandomAccessFile(packname, "r");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fd;
		}

		private void setImported(int id) {
			filetable[id].imported = Imported;
		}

		/**
		 * Reads the flag byte only while the state is NoCheck, then caches it. If the file cannot
		 * be read, the state stays NoCheck, false is returned and the next call tries again.
		 */
		public boolean isImported(int id) {
			if (filetable[id].imported == NoCheck) {
				RandomAccessFile fd = null;
				try {
					fd = new RandomAccessFile(packname, "r");
					fd.seek(filetable[id].offset);
					if (fd.readByte() != 0) {
						filetable[id].imported = Imported;
					} else {
						filetable[id].imported = NotImported;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fd != null) {
						try {
							fd.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return (filetable[id].imported == Imported);
		}
		
		/**
		 * Uses the caller's handle and leaves it open, with its file pointer moved one byte past
		 * the entry's offset.
		 */
		public boolean isImported(RandomAccessFile fd, int id) {
			if (filetable[id].imported == NoCheck) {
				try {
					LogUtil.log(filetable[id].name);
					fd.seek(filetable[id].offset);
					if (fd.readByte() != 0) {
						filetable[id].imported = Imported;
					} else {
						filetable[id].imported = NotImported;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return (filetable[id].imported == Imported);
		}

		private int getStatus() {
			return status;
		}

		public String getVersion() {
			return header.version;
		}

		private int getProgressSizeMax() {
			return progressSizeMax;
		}

		private int getProgressSize() {
			return progressSize;
		}

		public int getCountHeader() {
			return header.count;
		}
	}

	/**
	 * A one-slot cache keyed by exact file name; get returns null for any other name, including
	 * null.
	 */
	private class StorageCache {
		public String filename;
		public byte[] data;
		public void put(String filename,byte[] data){
			this. filename = filename;
			this. data = data;
		}
		public byte[] get(String filename){
			if (this. filename!=null && this. filename.equals(filename)){
				return data;
			}
			return null;
		}
	};

	// constructor
	public TStorage(Context context, String gameid) {
		// Create storagePath
		this.context = context;
		
		boolean flag_external_sd = false;
		
		// Checks for the "external_sd" subdirectory of the external storage root first.
		sdPath = Environment.getExternalStorageDirectory().getPath()
				+ "/external_sd";

		if (new File(sdPath).exists() && new File(sdPath).isDirectory()) {
			flag_external_sd = true;
			
			// use external_sd only if a file can be written there
			File tmp = null;
			// The directory counts as usable only if a temporary file can be created there; the
			// probe file is then deleted.
			try{
				tmp = File.createTempFile(
						"torrario", null, new File(sdPath));
				if ( tmp.exists())
					tmp.delete();
				else
					flag_external_sd = false;	// write error
			}catch (IOException ex){
				flag_external_sd = false;		// write error
			}
		}
		
		if (!flag_external_sd){
			// fall back to the default external storage
			sdPath = Environment.getExternalStorageDirectory().getPath();
		}
		
		// No separator is inserted between sdPath and gameid.
		storagePath = sdPath + gameid;
		
		cache= new StorageCache();

		// Runs before the scan, so the save directory and .nomedia file exist even when no packs
		// are found.
		initialize();
		packManager = new HashMap<String, PackManager>();
		// list() returns null when the directory is missing or unreadable; the pack map then stays
		// empty.
		String[] files = new File(storagePath).list();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; ++i) {
			// Packs whose name contains "voice" are loaded one at a time by openVoicePack.
			if (files[i].indexOf("voice") != -1) {
				continue;
			}
			// lastIndexOf, not endsWith, so any name containing ".mkh" qualifies. "bg.mkh" yields
			// the base name "bg", which initialize extends to bg.mkh and bg.mkp.
			int idx = files[i].lastIndexOf(HeaderExt);
			if (idx != -1) {
				String packname = files[i].substring(0, idx);
				// A pack whose header is missing or unreadable is left out without notice.
				try {
					PackManager pm = new PackManager();
					pm.initialize(packname);
					packManager.put(packname, pm);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Creates the save directory and an empty .nomedia file in it; by Android convention, the
	 * media scanner skips a directory that holds one.
	 */
	private void initialize() {
		try {
			String filename = storagePath + NomediaFileName;
			// The text before the last '/' is the directory part of the path.
			mkdir(filename.substring(0, filename.lastIndexOf('/')));
			File fd = new File(filename);
			if (!fd.exists()) {
				fd.createNewFile();
			}
		} catch (Exception e) {
			Toast.makeText(context, "save error:nomedia", Toast.LENGTH_SHORT)
					.show();

			LogUtil.log("Exception:" + e);
		}
	}

	/**
	 * Deletes from the app's private files directory each entry whose name contains ".snd".
	 */
	public void destroy() {
		String[] files = new File(context.getFilesDir().getPath()).list();

		for (int i = 0; i < files.length; ++i) {
			if (files[i].indexOf(SoundExt) != -1) {
				LogUtil.log(files[i]);
				rmDataFolder(files[i]);
			}
		}
	}

	// load
	public List<String> loadScript(String filename) {
		// Bundled raw resources are tried before packs.
		byte[] script = getResourceText(filename);
		if (script == null) {
			script = getDataPack(filename);
			if (script == null)
				return null;
		} else {
			// resource scripts without the ";non encode" header are XOR-encoded
			if (script.length < 11 || script[0] != ';' || script[1] != 'n'
					|| script[2] != 'o' || script[3] != 'n' || script[4] != ' '
					|| script[5] != 'e' || script[6] != 'n' || script[7] != 'c'
					|| script[8] != 'o' || script[9] != 'd' || script[10] != 'e') {
				for (int i = 0; i < script.length; ++i) {
					script[i] = (byte) (script[i] ^ 0xa7);
				}
			}
		}
		return loadTextSub(script);
	}

	/**
	 * Like loadScript, but resource bytes are used as they are, with no unmasking.
	 */
	public List<String> loadText(String filename) {
		byte[] text = getResourceText(filename);
		if (text == null) {
			text = getDataPack(filename);
			if (text == null)
				return null;
		}
		return loadTextSub(text);
	}
	/**
	 * Returns lines only when filename matches the name last stored through putStorage or
	 * putCache; otherwise null.
	 */
	public List<String> loadTextCache(String filename){
		byte [] data=cache.get(filename);
		if(data==null)return null;
		return loadTextSub(data);
	}

	/**
	 * Decodes the bytes as Shift_JIS. readLine splits on \n, \r or \r\n and drops the terminators.
	 * If decoding fails, the lines read so far are returned.
	 */
	private List<String> loadTextSub(byte[] src) {
		ByteArrayInputStream bais = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		List<String> array = new ArrayList<String>();
		try {
			bais = new ByteArrayInputStream(src);
			isr = new InputStreamReader(bais, "SJIS");
			br = new BufferedReader(isr);
			String str;
			while ((str = br.readLine()) != null) {
				array.add(str);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bais != null) {
					bais.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException excp1) {
			}
		}
		return array;
	}

	/**
	 * Splits lines by hand into an array sized by getLineCount. A line that fails to convert is
	 * logged and skipped, which leaves null slots at the end; for example "a\r\nb" gives ["a",
	 * "b"].
	 */
	private String[] loadTextSub2(byte[] text) {
		int count = getLineCount(text, text.length);
		String[] lines = new String[count];
		int idx = 0;
		for (int p = 0; p < text.length;) {
			int pp = p;
			while (pp < text.length && text[pp] != '\n' && text[pp] != '\r') {
				++pp;
			}
			try {
				lines[idx] = new String(text, p, pp - p, "SJIS");
				++idx;
			} catch (Exception e) {
				LogUtil.log("TStorage#loadTextSub:" + e);
			}
			if (pp < text.length) {
				if (text[pp] == '\r') {
					++pp;
					if (pp < text.length && text[pp] == '\n') {
						++pp;
					}
				} else if (text[pp] == '\n') {
					++pp;
				}
			}
			p = pp;
		}
		LogUtil.log("TStorage#loadTextSub end");
		return lines;
	}

	public Bitmap loadImage(String filename) {
		Bitmap bitmap = null;
		byte[] data=null;
		int loadtype = 0;
		
		// Lowercased first, so both the drawable lookup and the pack lookup use the lowercase
		// name.
		filename = filename.toLowerCase();

		char cch = FilePath.getName(filename).charAt(0);

		// Android resource names cannot begin with a digit, so such names go straight to the
		// packs.
		if (cch < '0' || cch > '9') {
			// names not starting with a digit may be bundled drawables
			Resources r = context.getResources();
			int id = r.getIdentifier(FilePath.getName(filename), "drawable",
					context.getPackageName());

			if (id != 0) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// inScaled false keeps the resource's pixel size instead of scaling it for screen
				// density.
				opts.inScaled = false;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeResource(r, id, opts);
				return bitmap;
			}
		}
		LogUtil.log("Storage#loadImage:" + filename + ":");

		if (loadtype == 0) {
			// Packs are read only while external storage is mounted.
			if (checkSDCard()) {
				data = getDataPack(filename);
			}
			
			if (data!=null){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				try {
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
				} catch (OutOfMemoryError e) {
					// retry with a smaller pixel format
					System.gc();
					// ARGB_4444 needs 2 bytes per pixel instead of 4, halving the decoded size.
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
				}	
			}
				
		}
		
		// Any failure shows both a toast and a dialog to the user and returns null.
		if (bitmap == null) {
			Toast.makeText(context, "file not found: " + filename,
					Toast.LENGTH_SHORT).show();

			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setMessage("file not found: " + filename);
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ad.setCancelable(true);
			ad.create().show();
		}
		return bitmap;
	}
	
	public void putCache(String filename, byte[] data){
		cache.put(filename, data);
	}
	
	public byte[] getCache(String filename){		
		return cache.get(filename);
	}
	
	/**
	 * Checks drawable resources only, using the same digit rule as loadImage.
	 */
	public boolean isResource(String fileName)
	{		
		boolean bRet = false;
		String sName = FilePath.getName(fileName);

		char cch = sName.charAt(0);
		if (cch < '0' || cch > '9') {
			Resources r = context.getResources();
			int id = r.getIdentifier(sName, "drawable",
					context.getPackageName());

			if (id != 0) {
				bRet = true;
			}
		}
		
		return bRet;
	}

	/**
	 * Returns null when the name starts with a digit or no raw resource has that name. The array
	 * is sized by available() and filled until it is full or read returns no more bytes.
	 */
	private byte[] getResourceText(String filename) {
		byte[] text = null;

		char cch = FilePath.getName(filename).charAt(0);
		if (cch < '0' || cch > '9') {
			Resources r = context.getResources();
			int id = r.getIdentifier(FilePath.getName(filename), "raw",
					context.getPackageName());

			if (id != 0) {
				// read from the raw resource
				InputStream ins = null;

				try {
					ins = r.openRawResource(id);
					text = new byte[ins.available()];
					for (int pos = 0, n; pos < text.length && (n = ins.read(text, pos, text.length - pos)) > 0; pos += n) {
						// dummy
					}
				} catch (IOException e) {
					// Input/Output Error
				} finally {
					try {
						ins.close();
					} catch (IOException e2) {
					}
				}

			}
		}
		return text;
	}

	/**
	 * The whole file is read into an array sized by available(). Any IOException, including a
	 * missing file, yields null.
	 */
	public byte[] getStorage(String filename) {
		FileInputStream fis = null;
		byte[] buf = null;

		filename = storagePath + filename;
		LogUtil.log("Storage#getStorage:" + filename);

		try {
			fis = new FileInputStream(filename);
			buf = new byte[fis.available()];
			fis.read(buf, 0, fis.available());
			fis.close();
		} catch (IOException e) {
			buf = null;
		}
		return buf;
	}

	public void putStorage(String filename, byte[] buffer) {
		// The buffer is cached before the mount check, so loadTextCache can see it even when
		// nothing is written to disk.
		cache.put(filename, buffer);
		if (checkSDCard()) {
			filename = storagePath + filename;
			// Parent directories are created first, because FileOutputStream does not create them.
			mkdir(filename.substring(0, filename.lastIndexOf('/')));
			LogUtil.log("Storage#puStorage:" + filename);
			FileOutputStream fos;

			try {
				fos = new FileOutputStream(filename);
				fos.write(buffer);
				fos.close();
			} catch (IOException e) {
				LogUtil.log("IOException:" + e);
			}
		}
	}

	public void putStorageJpeg(String filename, Bitmap bitmap) {
		if (checkSDCard()) {
			filename = storagePath + filename;
			mkdir(filename.substring(0, filename.lastIndexOf('/')));
			FileOutputStream fos;

			try {
				fos = new FileOutputStream(filename);
				// Saved as JPEG at quality 86.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 86, fos);
				fos.close();
			} catch (IOException e) {
				LogUtil.log("IOException:" + e);
			}
		}
	}

	/**
	 * The context must be an Avg; its globaldata writes itself to the object stream. On an
	 * IOException the user sees a toast.
	 */
	public void saveGlobalData() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		String filename = storagePath + GlobalFileName;
		mkdir(filename.substring(0, filename.lastIndexOf('/')));

		try {
			fos = new FileOutputStream(filename);
			oos = new ObjectOutputStream(fos);
			((Avg) context).globaldata.save(oos);
		} catch (IOException e) {
			Toast.makeText(context, "save error:global data",
					Toast.LENGTH_SHORT).show();

			LogUtil.log("TStorage#saveGlobalData IOException:" + e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A missing save file counts as success because there is nothing to load. Any exception while
	 * reading returns false.
	 */
	public boolean loadGlobalData() {
		boolean result = true;
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		String filename = storagePath + GlobalFileName;

		File filelist = new File(filename);
		if (filelist.isFile()) {
			try {
				fis = new FileInputStream(filename);
				ois = new ObjectInputStream(fis);
				((Avg) context).globaldata.load(context, ois);
			} catch (IOException e) {
				LogUtil.log("TStorage#loadGlobalData IOException:" + e);
				result = false;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				result = false;
			} catch (Exception e) {
				LogUtil.log("Exception:" + e);
				result = false;
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}
		return true;
	}

	/**
	 * The path is relative to storagePath, and missing directories are created.
	 */
	public void saveLocalData(LocalData local, String filename) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		filename = storagePath + filename;
		mkdir(filename.substring(0, filename.lastIndexOf('/')));

		try {
			fos = new FileOutputStream(filename);
			oos = new ObjectOutputStream(fos);
			local.save(oos);
		} catch (IOException e) {
			Toast.makeText(context, "save error:local data",
					Toast.LENGTH_SHORT).show();

			LogUtil.log("IOException:" + e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns false on any exception, including a missing file.
	 */
	public boolean loadLocalData(LocalData localdata, String filename) {
		boolean result = true;
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		filename = storagePath + filename;
		try {
			fis = new FileInputStream(filename);
			ois = new ObjectInputStream(fis);
			localdata.load(ois);
		} catch (IOException e) {
			LogUtil.log("IOException:" + e);
			result = false;
		} catch (ClassNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (Exception e) {
			LogUtil.log("Exception:" + e);
			result = false;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * If anything fails before getStrings returns, ret is still the three-slot array and comes
	 * back as {"error", null, null}.
	 */
	public String[] loadLocalDataStrings(LocalData localdata, String filename) {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		String[] ret = new String[3];

		filename = storagePath + filename;
		try {
			fis = new FileInputStream(filename);
			ois = new ObjectInputStream(fis);
			ret = localdata.getStrings(ois);
		} catch (IOException e) {
			LogUtil.log("IOException:" + e);

			if (ret != null) {
				ret[2] = null;
				ret[1] = null;
				ret[0] = "error";
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			if (ret != null) {
				ret[2] = null;
				ret[1] = null;
				ret[0] = "error";
			}
		} catch (Exception e) {
			LogUtil.log("Exception:" + e);

			if (ret != null) {
				ret[2] = null;
				ret[1] = null;
				ret[0] = "error";
			}
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * The path is relative to storagePath; nothing happens if the file is absent.
	 */
	public void rm(String filename) {
		File fd = new File(storagePath + filename);
		if (fd.exists()) {
			fd.delete();
			Log.v("delete", filename);
		}
	}

	/**
	 * Deletes by FilePath.getNameExt(filename) inside the app's private files directory, not the
	 * storage directory.
	 */
	public void rmDataFolder(String filename) {
		File fd = new File(context.getFilesDir().getPath() + "/"
				+ FilePath.getNameExt(filename));
		fd.delete();
	}

	// deletes the plain files directly under the storage directory
	public void rmgamedata() {
		// Only plain files are deleted; subdirectories such as save are left in place.
		File[] files = new File(storagePath).listFiles();

		for (int i = 0; i < files.length; ++i) {
			if (files[i].isFile())
				files[i].delete();
		}
	}

	public void rmsavedir() {
		rm2(new File(storagePath + "save"));
	}

	/**
	 * Children are deleted before their directory, because File.delete does not remove a directory
	 * that is not empty.
	 */
	public void rm2(File f) {
		if (f.exists()) {
			if (f.isFile()) {
				f.delete();
			}
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				for (int i = 0; i < files.length; ++i) {
					rm2(files[i]);
				}
				f.delete();
			}
		}
	}

	/**
	 * Does nothing when sdPath is absent; later writes into the missing directory then fail with
	 * IOException in their callers.
	 */
	public final void mkdir(String path) {
		if (new File(sdPath).exists()) {
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
	}

	/**
	 * Null when the file does not exist; otherwise the modification time in the default time zone,
	 * such as "yyyy/MM/dd HH:mm".
	 */
	public String getTimeStamp(String filename) {
		filename = storagePath + filename;
		String timestamp = null;

		File f = new File(filename);

		if (f.exists()) {
			Date d = new Date(f.lastModified());
			timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm")
					.format(d);
		}

		return timestamp;
	}

	/**
	 * Same as getTimeStamp, but compact, with seconds included.
	 */
	public String getTimeStamp2(String filename) {
		filename = storagePath + filename;
		String timestamp = null;

		File f = new File(filename);

		if (f.exists()) {
			Date d = new Date(f.lastModified());
			timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(d);
		}

		return timestamp;
	}

	public boolean checkFile(String filename) {
		filename = storagePath + filename;

		File f = new File(filename);

		if (f.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param filename
	 * @return <ul>
	 *         <li>
	 *         <b>true</b>: file exists</>
	 *         <li>
	 *         <b>false</b> : file not exists</>
	 */
	public boolean isFile(String filename) {
		// A raw resource with that name counts as present before the storage directory is checked.
		char cch = FilePath.getName(filename).charAt(0);
		Resources r;
		String sPath;
		File fd;
		boolean bExist;

		if (cch < '0' || cch > '9') {
			r = context.getResources();
			int id = r.getIdentifier(FilePath.getName(filename), "raw",
					context.getPackageName());

			if (id != 0) {
				return true;
			}
		}
		sPath = storagePath + filename;

		fd = new File(sPath);
		bExist = fd.exists();
		return bExist;
	}

	// counts the files in the storage directory whose names start with filename
	public int checkFileCount(String filename) {
		File fd = new File(storagePath);

		String[] tmpfiles = fd.list();

		// filename is used as a regex prefix, so '.' in it matches any character. "save" counts
		// both the save directory and "save01.dat", since directories are counted too.
		String strRe = "^" + filename + ".*";

		int cnt = 0;
		for (int m = 0; m < tmpfiles.length; m++) {
			
			if (tmpfiles[m].matches(strRe)) {
				cnt++;
			}
		}
		return cnt;
	}

	public boolean checkSDCard() {
		String str = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only mounts return false.
		if (str.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			return true;
		}

		return false;
	}

	/**
	 * Replaces the text from the last '.' onward: "a.txt" with ".dat" gives "a.dat", while "a"
	 * gives "a.dat".
	 */
	private String changeExtention(String str, String newext) {
		int idx = str.lastIndexOf('.');

		if (idx >= 0) {
			str = str.substring(0, idx) + newext;
		} else {
			str += newext;
		}

		return str;
	}

	/**
	 * The manager is empty until initializePack loads its header.
	 */
	public PackManager newPack() {
		return new PackManager();
	}

	/**
	 * Returns -1 on an I/O error. It returns 0 on success and also when the header is missing,
	 * although in that case the pack is not registered.
	 */
	public int initializePack(PackManager pack, String packname) {
		try {
			pack.initialize(packname);
			packManager.put(packname, pack);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Registers a manager whose header and table are never loaded.
	 */
	public void initializePack(String packname) {
		PackManager pack = new PackManager();
		packManager.put(packname, pack);
	}

	public int getProgressSizeMax(PackManager pack) {
		return pack.getProgressSizeMax();
	}

	public int getProgressSize(PackManager pack) {
		return pack.getProgressSize();
	}

	/**
	 * Pack names in sorted order.
	 */
	public List<String> getKeysPack() {
		Set<String> dst = packManager.keySet();
		Iterator<String> it = dst.iterator();

		List<String> ret = new ArrayList<String>();
		if (dst.size() > 0) {
			while (it.hasNext()) {
				ret.add(it.next());
			}
		}
		Collections.sort(ret);
		return ret;
	}

	public PackManager getPack(String packname) {
		return packManager.get(packname);
	}

	public void openVoicePack(String packname) {
		PackManager pack = packManager.get(packname);
		// An already loaded pack is kept as it is. Otherwise, every registered pack whose name
		// starts with "voice" is dropped from the map before the requested one is loaded.
		if (pack == null) {
			// 前に開いたものは閉じる
			List<String> key = getKeysPack();
			for (int i = 0; i < key.size(); ++i) {
				String file = key.get(i);
				if (file != null && file.indexOf("voice") == 0) {
					packManager.remove(file);
				}
			}
			pack = newPack();
			initializePack(pack, packname);
		}
	}

	private byte[] getDataPack(String filename) {
		// The name must contain '/': arr[0] names the pack and arr[1] the entry.
		String[] arr = filename.split("/");
		PackManager pack = packManager.get(arr[0]);

		if (pack != null) {
			PackManager.FD fd = pack.getFD(arr[1]);
			// Entries whose flag byte is zero, or that are not in the table, yield null.
			if (fd != null && pack.isImported(fd.id)) {
				if (fd.open()) {
					byte[] buf = new byte[fd.size];
					// A single read must return the full entry; a short read returns null.
					int size = fd.read(buf, 0, fd.size);
					fd.close();
					if (size == fd.size) {
						return buf;
					}
				}
			}
		}

		return null;
	}

	// copies a pack entry into the app's files directory
	public String copyFilePack(String filename) {
		// Copies an entry into the app's files directory under the entry name, unmasking it in
		// 4096-byte chunks. The imported flag is not checked. Returns the destination path, or
		// null on failure.
		if (checkSDCard() == false) {
			return null;
		}

		String[] arr = filename.split("/");
		String destFile = context.getFilesDir().getPath() + "/" + arr[1];
		PackManager srcPack = packManager.get(arr[0]);
		if (srcPack == null) {
			return null;
		}
		PackManager.FD srcFd = srcPack.getFD(arr[1]);
		if (srcFd == null) {
			return null;
		}
		if (srcFd.open() == false) {
			return null;
		}
		OutputStream out = null;
		byte[] buffer = new byte[4096];
		int length;
		try {
			out = new FileOutputStream(destFile);
			while ((length = srcFd.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, length);
			}
		} catch (FileNotFoundException e) {
			destFile = null;
			e.printStackTrace();
		} catch (IOException e) {
			destFile = null;
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					destFile = null;
					e.printStackTrace();
				}
			}
			srcFd.close();
		}
		return destFile;

	}
	
	// copies a raw resource into the app's files directory
	public String copyFilePack2(String filename) {
		// The destination uses the whole filename, while the resource lookup uses only
		// FilePath.getName(filename).
		String destFile = context.getFilesDir().getPath() + "/" + filename;
		Resources res = context.getResources();
		int id = res.getIdentifier(FilePath.getName(filename), "raw",
				context.getPackageName());
		if (id == 0) {
			return null;
		}

		InputStream in = null;
		OutputStream out = null;
		byte[] buffer = new byte[4096];
		int length;
		try {
			in = res.openRawResource(id);
			out = new FileOutputStream(destFile);
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					destFile = null;
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					destFile = null;
					e.printStackTrace();
				}
			}
		}
		return destFile;
	}

	public RandomAccessFile openPack(String filename)
			throws FileNotFoundException {
		String[] arr = filename.split("/");

		// The returned handle is open in "rw" mode at the entry's first byte; the caller must
		// close it.
		return openPack(arr[0], arr[1]);
	}

	public RandomAccessFile openPack(String packname, String filename)
			throws FileNotFoundException {
		PackManager pack = packManager.get(packname);
		if (pack == null) {
			throw new FileNotFoundException();
		}
		// A pack name that is not registered and an entry that is not found both throw
		// FileNotFoundException.
		return pack.openFile(filename, "rw");
	}

	public void setImportedFlagPack(String filename) {
		String[] arr = filename.split("/");

		setImportedFlagPack(arr[0], arr[1]);
	}

	/**
	 * Only the cached state becomes Imported; the flag byte in the pack is not written.
	 */
	public void setImportedFlagPack(String packname, String filename) {
		PackManager pack = packManager.get(packname);
		if (pack != null) {
			int id = pack.getFileId(filename);
			if (id != -1) {
				pack.setImported(id);
			}
		}
	}

	public void deleteFilePack(String filename) {
		String[] arr = filename.split("/");

		deleteFilePack(arr[0], arr[1]);
	}

	public  void deleteFilePack(String packname, String filename) {
		PackManager pack = packManager.get(packname);
		if(pack != null) {
			pack.deleteFile(filename);
		}
	}

	/**
	 * Maps a "pack/entry" name to FileExists, FileNotImported or FileNotExists, reading the flag
	 * byte on first use.
	 */
	public int isFileExistsPack(String filename) {
		String[] arr = filename.split("/");
		PackManager pack = packManager.get(arr[0]);
		if (pack != null) {
			int id = pack.getFileId(arr[1]);
			LogUtil.log("isFileExistsPack:" + arr[0] + "," + arr[1] + ",id:"
					+ id);
			if (id != -1) {
				if (pack.isImported(id)) {
					LogUtil.log("FileExists");
					return FileExists;
				} else {
					LogUtil.log("FileNotImported");
					return FileNotImported;
				}
			}
		}
		return FileNotExists;
	}

	public String[] getFileList(String packname) {
		PackManager pack = packManager.get(packname);
		// The pack must be registered, because a null manager is dereferenced.
		return pack.getFileList();
	}

	public String getVersionPack(String filename) {
		// Only the pack part of "pack/entry" is used.
		String[] arr = filename.split("/");
		PackManager pack = packManager.get(arr[0]);

		if (pack != null) {
			return pack.getVersion();
		}
		return null;
	}

	// reads the version field that follows the pack id in a header file
	public String getVersionPack2(String filename) {
		// No extension is appended, so the caller passes the header's relative name including
		// ".mkh". The first read skips the 4-byte id.
		filename = storagePath + filename;
		String version = null;
		DataInputStream is;
		byte []buf=new byte[4];

		try {
			is = new DataInputStream(new FileInputStream(filename));
			is.read(buf);
			is.read(buf);
			version = new String(buf);
			is.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * XORs the array in place with a different key from the pack data and returns the same array;
	 * null is returned as null.
	 */
	private byte[] decodeBuffer(byte[] src) {
		if (src != null) {
			for (int i = 0; i < src.length; ++i) {
				src[i] = (byte) (src[i] ^ 0x19);
			}
		}
		return src;
	}

	/**
	 * Counts lines the same way loadTextSub2 splits them. "\r\n" is one break, a final terminator
	 * adds no empty line, and an empty array gives 0. "a\nb\n" gives 2, while "a\n\nb" gives 3.
	 */
	private int getLineCount(byte[] text, int size) {
		int count = 0;
		int p = 0;
		while (p < size) {
			++count;
			int pp = p;
			while (pp < size && text[pp] != '\n' && text[pp] != '\r') {
				++pp;
			}
			if (pp < size) {
				if (text[pp] == '\r') {
					++pp;
					if (pp < size && text[pp] == '\n') {
						++pp;
					}
				} else if (text[pp] == '\n') {
					++pp;
				}
			}
			p = pp;
		}
		return count;
	}
}
