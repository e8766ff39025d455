/*
 * Walks a message string one display character at a time. getCharacter decodes backslash escapes
 * (\n newline, \c and \w followed directly by a number for colour and wait, \ plus digits for an
 * external glyph, \h for a heart) and tags some symbols with exch glyph names. It also computes
 * each character's advance. The constructor runs makeNameWidth, which consumes a leading 【name】
 * line and sets startIndex, so resetStringIndex restarts just after the name.
 */
package net.torrario.avg.atled;

import android.graphics.Color;
import android.graphics.Paint;

class TString {
	private String string;
	private int stringIndex, startIndex;
	private char escape;
	private TCharacter character;
	private int defaultColor;
	private int fontsize, pitchsizeAd;
	private String name;
	private int nameWidth;
	private static final int DefaultColor = Color.WHITE;

    TString(String string, int fontsize, int pitchsize, Paint p) {
		this.string = string;
		stringIndex = 0;
		escape = 0;
		character = new TCharacter();
		defaultColor = DefaultColor;
		character.color = defaultColor;
		character.wait = 0;
		character.isName = false;
		this.fontsize = fontsize;
		// Extra spacing beyond the glyph size: a pitch of 24 with font 20 gives 4.
		pitchsizeAd = pitchsize - fontsize;
		name = "";
		nameWidth = makeNameWidth(p);
    }

    TString(String string, int color, int fontsize, int pitchsize, Paint p) {
		this.string = string;
		stringIndex = 0;
		escape = 0;
		character = new TCharacter();
		defaultColor = color;
		character.color = defaultColor;
		character.wait = 0;
		character.isName = false;
		this.fontsize = fontsize;
		pitchsizeAd = pitchsize - fontsize;
		name = "";
		nameWidth = makeNameWidth(p);
    }

	public void resetStringIndex() {
		stringIndex = startIndex;
		character.color = defaultColor;
		character.wait = 0;
	}

	public void setDefaultStringIndex() {
		stringIndex = 0;
	}
	
	/**
	 * Returns the same TCharacter object on every call, so callers must read its fields before the
	 * next call. Colour, wait and isName carry over between calls.
	 */
	public TCharacter getCharacter(Paint p) {
		if (string == null || stringIndex >= string.length()) {
			return null;
		}

		character.excharacter = "";

		while (stringIndex < string.length()) {
			character.character = string.charAt(stringIndex);
			// For \c and \w, getParam moves the index past the number and the loop goes on to the
			// next character. For example "\w10A" returns 'A' with its wait set from "10".
			if (escape != 0) {
				if (character.character == 'n') {
					// \\nの場合改行
					character.character = '\n';
					escape = 0;
					stringIndex++;
					break;
				} else if (character.character == 'c') {
					// \\c[文字の色]の場合色変更 
					character.color = getParam();
					character.character = 0;
					escape = 0;
					continue;
				} else if (character.character == 'w') {
					// \\w[Wait量]の場合Wait量変更
					character.wait = getParam();
					character.character = 0;
					escape = 0;
					continue;
				} else if (character.character >= '0' && character.character <= '9') {
					// \\000等の外字の場合
					stringIndex--;
					character.excharacter = "exch" + String.format("%03d", getParam());
					stringIndex--;
					character.character = '\u5916';
					escape = 0;
				} else  if (character.character == 'h') {
					// \\hの場合はハート
					character.character = '\u2665';
					escape = 0;
				} else {
					// 以外はそのまま出力（\\の場合もここで処理）
					escape = 0;
				}
			} else {
				if (character.character == '\\') {
					// エスケープを一文字とばす
					escape = character.character;
					stringIndex++;
					continue;
				} else {
					// 外字処理のために判定
					if (character.character == '\u2026') {
						character.excharacter = "exch000";
					} else if (character.character == '\uff5e') {
						character.excharacter = "exch001";
					} else if (character.character == '\u2015') {
						character.excharacter = "exch002";
					} else if (character.character == '\u25cb') {
						character.excharacter = "exch003";
					} else if (character.character == '\u00d7') {
						character.excharacter = "exch004";
					}
				}
			}
			stringIndex++;
			break;
		}
		// Control characters take no space. Half-width characters are measured with the Paint when
		// one is given, or else take half the font size; full-width characters take the full font
		// size.
		if (character.character < 32) {
			character.pitch = 0;
		} else {
			if (TF.isHankaku(character.character)) {
				if (p != null) character.pitch = pitchsizeAd + (int)p.measureText(string, stringIndex-1, stringIndex);
				else character.pitch = pitchsizeAd + fontsize/2;
			} else {
				character.pitch = pitchsizeAd + fontsize;
			}
		}
		// The name mode stays set across calls until the closing bracket, because the TCharacter
		// is shared.
		if (character.character == '\u3010') {	// 名前の開き括弧がでたら名前モードへ
			character.isName = true;
		} else if (character.character == '\u3011') {	// 名前の閉じ括弧がでたら名前モードを外す
			character.isName = false;
		}
		return character;
	}

	// 現在位置から文字列を取り出す
	public String getString() {
		// Passes a null Paint, so widths are estimated; only the characters matter here.
		String ret = "";
		TCharacter chara;
		while ((chara = getCharacter(null)) != null) {
			ret += chara.character;
		}
		return ret;
	}

	// 名前の幅を設定する
	public int makeNameWidth(Paint p) {
		// If the text starts with 【, this sums the pitch of every character up to and including
		// the first newline. The newline adds 0, and everything except the brackets goes into
		// name. Otherwise the index rewinds to 0, so nothing is consumed.
		int width = 0;
		TCharacter chara;
		if (string == null) return width;
		if ((chara = getCharacter(p)) != null && chara.character == '\u3010') {
			while (chara != null) {
				if (chara.character == '\n') {
					break;
				}
				width += chara.pitch;
				if (chara.character != '\u3010' && chara.character != '\u3011') name += chara.character;
				chara = getCharacter(p);
			}
		} else {
			stringIndex = 0;
		}
		startIndex = stringIndex;
		return width;
	}

	public int getNameWidth(boolean nameFlag) {
		// When nameFlag is set, two font widths are subtracted: 104 with font 20 gives 64.
		return nameWidth - (nameFlag ? fontsize * 2 : 0);
	}

	// \\[...]識別子からパラメータをかえす
	private int getParam() {
		// Reads from the character after the escape letter. A "0x" prefix takes up to 8 hex
		// digits; otherwise it takes decimal digits. The whole text, prefix included, goes to
		// TF.strToInt, and stringIndex is left on the first character after the number.
		int param = 0;
		int i = stringIndex + 1;
		if (i + 2 <= string.length() && string.charAt(i) == '0' && string.charAt(i + 1) == 'x') {
			// 16進数
			i += 2;
			int len = 0;
			for ( ; len < 8 ; i++, len++) {
				if (i < string.length()) {
					char c = string.charAt(i);
					if (c >= '0' && c <= '9' ||
							c >= 'A' && c <= 'F' ||
							c >= 'a' && c <= 'f') {
						continue;
					}
				}
				break;
			}
		} else {
			// 10進数
			for ( ; i < string.length() ; i++) {
				char c = string.charAt(i);
				if (c >= '0' && c <= '9') {
					continue;
				} else {
					break;
				} 
			}
		}
		if (i <= string.length()) {
			param = TF.strToInt(string.substring(stringIndex + 1, i));
		}
		stringIndex = i;
		return param;
	}

	public String getName() {
		return name;
	}
}
