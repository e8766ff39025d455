/*
 * Turns engine message text into HTML that Html.fromHtml can read. Backslash tags become line
 * breaks, font colours or image tags, and a raw newline becomes <br>. Each of the five characters
 * in ExCharacters becomes an exchNNN image tag named by its index. convertTag walks the text once:
 * skipParam finds where a numeric parameter ends, param cuts it out, and appendChar escapes markup
 * characters. A null text gives an empty string.
 */
package net.torrario.avg.atled;

class ExUtils {
	// TMessage.putCharが外字exch000～exch004で描く文字
	private static final String ExCharacters = "\u2026\uff5e\u2015\u25cb\u00d7";

	// メッセージのタグをHtml.fromHtmlで読めるHTMLに変換する（TStringと同じ読み方）
	public static String convertTag(String text) {
		StringBuilder html = new StringBuilder();
		boolean font = false;
		int i = 0;
		while (text != null && i < text.length()) {
			char c = text.charAt(i++);
			if (c == '\\' && i < text.length()) {
				c = text.charAt(i);
				if (c == 'n') {
					html.append("<br>");
					i++;
				} else if (c == 'c' || c == 'w') {
					int end = skipParam(text, i);
					// Both \c and \w consume their parameter, but only \c writes anything. It
					// first closes any open font, so font tags never nest. For example,
					// "\c0xff0000" cuts out "0xff0000" and keeps only its low 24 bits.
					if (c == 'c') {
						if (font) html.append("</font>");
						html.append(String.format("<font color=\"#%06x\">", TF.strToInt(param(text, i, end)) & 0xFFFFFF));
						font = true;
					}
					i = end;
				} else if (c >= '0' && c <= '9') {
					// A digit starts its own parameter, so the search begins one character back.
					// For example, "\3" gives code 3 and the tag exch003.
					int end = skipParam(text, i - 1);
					appendExCharacter(html, TF.strToInt(param(text, i - 1, end)));
					i = end;
				} else if (c == 'h') {
					html.append('\u2665');
					i++;
				} else {
					appendChar(html, c);
					i++;
				}
			} else if (c == '\n') {
				html.append("<br>");
			} else if (c != '\\') {
				int ex = ExCharacters.indexOf(c);
				if (ex >= 0) {
					appendExCharacter(html, ex);
				} else {
					appendChar(html, c);
				}
			}
		}
		if (font) html.append("</font>");
		return html.toString();
	}

	// TString.getParamと同じく、タグの次の文字から数字（0x付きは16進）を読み進める
	private static int skipParam(String text, int index) {
		int i = index + 1;
		if (i + 2 <= text.length() && text.charAt(i) == '0' && text.charAt(i + 1) == 'x') {
			// After "0x", i stays below index + 11, so at most eight hex digits are read. Decimal
			// digits have no such limit.
			for (i += 2; i < text.length() && i < index + 11 && Character.digit(text.charAt(i), 16) >= 0; i++);
		} else {
			for (; i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9'; i++);
		}
		return i;
	}

	private static String param(String text, int index, int end) {
		return text.substring(index + 1, end);
	}

	private static void appendExCharacter(StringBuilder html, int code) {
		// Codes at or past the table length produce nothing.
		if (code < ExCharacters.length()) {
			html.append(String.format("<img src=\"exch%03d\">", code));
		}
	}

	private static void appendChar(StringBuilder html, char c) {
		if (c == '&') {
			html.append("&amp;");
		} else if (c == '<') {
			html.append("&lt;");
		} else if (c == '>') {
			html.append("&gt;");
		} else {
			html.append(c);
		}
	}
}
