/*
 * Static helpers that return the text after the last '/'. getName also cuts at the last dot unless
 * that dot lies before the slash, so "a.d/b.png" and "a.d/b" both give "b".
 */
package net.torrario.avg.atled;

class FilePath {
	public static String getName(String path) {
		String name;
		int begin = path.lastIndexOf('/');
		int end = path.lastIndexOf('.');
		if (begin == -1) {
			begin = 0;
		} else {
			begin++;
		}
		if (end < begin) {
			end = path.length();
		}
		name = path.substring(begin, end);
		return name;
	}

	public static String getNameExt(String path) {
		int begin = path.lastIndexOf('/');
		if (begin == -1) {
			begin = 0;
		} else {
			begin++;
		}
		return path.substring(begin);
	}
}
