package net.torrario.avg.atled;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

class AlbumData extends TData {

	private Context context;

	private String albumlist[][];

	AlbumData(Context context) {
		this.context = context;

		/* ギャラリーファイルの読み込み */
		ArrayList<String> array = new ArrayList<String>();
		XmlResourceParser parser = context.getResources().getXml(R.xml.xml_cglist);
		try {
			int tagid = parser.getEventType();
			// On an IO or parse error the loop stops and the lines read so far are kept.
			while (tagid != XmlResourceParser.END_DOCUMENT) {
				if (tagid == XmlResourceParser.START_TAG) {
					if (parser.getName().equals("file")) {
						String gall = parser.nextText();
						array.add(gall);
					}
				}
				tagid = parser.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		parser.close();

		/* ギャラリー番号の最大値を調べる */
		int listcount = 0;
		// The array must fit the largest row number, and numbers that never appear stay as null
		// rows.
		for (int i = 0; i < array.size(); i++) {
			String[] temp = array.get(i).split(",");
			int index = Integer.parseInt(temp[0]);
			if (index > listcount) {
				listcount = index;
			}
		}

		albumlist = new String[listcount + 1][];

		for (int i = 0; i < array.size(); i++) {
			String str = array.get(i);
			int idx = str.indexOf(',');
			int index = Integer.parseInt(str.substring(0, idx));
			// For "3,t,a,b" row 3 becomes {t,a,b}; a repeated row number replaces the earlier row.
			albumlist[index] = str.substring(idx + 1).split(",");
		}
	}

	/**
	 * With rows {t,a,b} and {t,c}, (1,0) gives 2+0 = 2; every row before itemcount must be
	 * non-null.
	 */
	public int getAlbumGlobalIndex(int itemcount, int index) {
		int result = 0;
		for (int i = 0; i < itemcount; i++) {
			result += (albumlist[i].length - 1);
		}
		result += index;
		return result;
	}

	public int getAlbumGlobalIndex(String name) {
		int result = 0;
		for (int i = 0; i < albumlist.length; i++) {
			if (albumlist[i] == null) {
				continue;
			}

			for (int j = 1; j < albumlist[i].length; j++) {
				if (albumlist[i][j].equals(name)) {
					return result;
				}
				result++;
			}
		}
		return -1;
	}

	public int getAlbumItemCount() {
		return albumlist.length;
	}

	public int getAlbumItemIndex(int itemcount) {
		return (albumlist[itemcount].length - 1);
	}

	public String getAlbumFileName(int itemcount, int index) {
		if (itemcount < albumlist.length) {
			if (albumlist[itemcount] != null) {
				if (index + 1 < albumlist[itemcount].length) {
					return albumlist[itemcount][index + 1];
				}
			}
		}
		return null;
	}

	public String getThumFileName(int itemcount) {
		String result = null;
		if (itemcount < albumlist.length) {
			if (albumlist[itemcount] != null) {
				result = albumlist[itemcount][0];
			}
		}
		return result;
	}
}
