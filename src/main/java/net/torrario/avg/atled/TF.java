/*
 * Static helpers for a text and graphics layer: a half-width character test, padded decimal and
 * hex formatting, lenient number parsing, blank-delimited scanning, wrap and clamp arithmetic,
 * unscaled bitmap drawing, and a hex dump whose text column decodes SJIS.
 */
package net.torrario.avg.atled;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class TF
{
	public static boolean isHankaku(char ch)
	{
		// Every char from 0x0100 up is full-width except the half-width katakana block FF61–FF9F;
		// below that, the listed symbols also count as full-width.
		if (ch >= 0x0100 && (ch < 0xFF61 || ch > 0xFF9F)) return false;
		if (ch == '´'  ) return false;
		if (ch == '¨'  ) return false;
		if (ch == '＼') return false;
		if (ch == '±'  ) return false;
		if (ch == '×'  ) return false;
		if (ch == '÷'  ) return false;
		if (ch == '°'  ) return false;
		if (ch == '￠') return false;
		if (ch == '￡') return false;
		if (ch == '§' ) return false;
		if (ch == '￢') return false;
		if (ch == '¶' ) return false;
		return true;
	}

	public static String toStr(int val, int n)
	{
		// Negative values come back unpadded; for example toStr(42, 5) gives "   42".
		String r = ""+val;
	
		if (val < 0) return(r);
		
		for (int i = r.length(); i < n; i++)
		{
			r = " " + r;
		}
		
		return(r);
	}

	public static String toStr0(int val, int n)
	{
		String r = ""+val;
	
		if (val < 0) return(r);
		
		for (int i = r.length(); i < n; i++)
		{
			r = "0" + r;
		}
		
		return(r);
	}

	/**
	 * Digits are written from the rightmost slot leftwards, so bits above keta digits are dropped:
	 * toHex(255, 4) gives "00ff", and toHex(-1, 2) gives "ff".
	 */
	public static String toHex(int val, int keta)
	{
		byte array[] = new byte[keta];
	
		for (int i = keta-1; i >= 0; i--)
		{
			array[i] = (byte)('0' + (val & 15));
	
			if (array[i] > '9')
			{
				array[i] += ('a' - '0') - 10;
			}
			
			val = val >> 4;
		}
	
		return(new String(array));
	}

	public static int strToInt(String str)
	{
		int val = 0;
		try
		{
			if (str.length() > 2 && "0x".equals(str.substring(0, 2)))
			{
				// Parsing through long lets "0xffffffff" fit, and the cast turns it into -1.
				val = (int)Long.parseLong(str.substring(2, str.length()), 16);
			}
			else
			{
				val = Integer.valueOf(str).intValue();
			}
		}
		catch (Exception e)
		{
		}
		return(val);
	}

	public static float strToFloat(String str)
	{
		float val = 0;
		try
		{
			val = Float.valueOf(str).floatValue();
		}
		catch (Exception e)
		{
		}
		return(val);
	}

	/**
	 * Returns the index of the first non-blank character, or the length when none is left.
	 */
	public static int skipSpace(String str, int offset)
	{
		int length = str.length();
		for (; offset < length; offset++)
		{
			char ch = str.charAt(offset);
			if (ch != ' ' && ch != '\t')
			{
				break;
			}
		}
		return(offset);
	}
	
	public static int skipWord(String str, int offset)
	{
		int length = str.length();
		for (; offset < length; offset++)
		{
			char ch = str.charAt(offset);
			if (ch == ' ' || ch == '\t')
			{
				break;
			}
		}
		return(offset);
	}

	/**
	 * Wraps by one period only: round(-1, 10) is 9, round(12, 10) is 2, but round(25, 10) is 15.
	 */
	public static int round(int val, int max)
	{
		if (val >= max)
		{
			return(val - max);
		}
		if (val < 0)
		{
			return(val + max);
		}
		return(val);
	}
	
	public static int limit(int val, int max)
	{
		// Clamps to 0..max inclusive: limit(-3, 10) is 0 and limit(15, 10) is 10.
		return((val < max) ? ((val < 0) ? 0 : val) : max);
	}

	public static void DrawBitmap(Canvas canvas, Bitmap bmp, int x, int y)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// The source and target rectangles are the same size, so the bitmap is drawn without
		// scaling.
		canvas.drawBitmap(bmp, new Rect(0, 0, w, h), new Rect(x, y, x + w, y + h), null);
	}

	public static String dump(byte[] buf, int offset, int size)
	{
		String out = "";
	
		byte work[] = new byte[16];
		int pointer=0;
		for (int i = 0; i < size; i++)
		{
			work[pointer] = buf[offset];
	
			if (pointer == 0)
			{
				// The row label is the offset from the start of the dump, not from the start of
				// buf.
				out += toHex(i, 4) + " ";
			}
	
			out += toHex(buf[offset] & 0xff, 2) + " ";
			offset++;
	
			pointer = (pointer + 1) & 15;
			if (pointer == 0)
			{
				out += dumpchar(work, 16);
				out += "\n";
			}
		}
	
		if (pointer != 0)
		{
			// Three spaces per missing byte keep the text column of a short last row aligned.
			for (int i = pointer; i < 16; i++)
			{
				out += "   ";
			}
			out += dumpchar(work, pointer);
			out += "\n";
		}
	
		return(out);
	}

	public static String dumpchar(byte[] buf, int size)
	{
		String out = "";
		boolean mode = true;
	
		for (int i = 0; i < size; i++)
		{
			// second byte of a two-byte SJIS character was already printed
			if (mode != true)
			{
				mode = true;
				continue;
			}
	
			if ((buf[i] >= 32 && buf[i] < 127) || (buf[i] >= (byte)0xa0 && buf[i] <= (byte)0xdf))
			{
				// Half-width katakana bytes A1–DF map to U+FF61–U+FF9F, since 0xFEC0 + 0xA1 is
				// 0xFF61.
				out += (char)(buf[i] < 0 ? 0xfec0 + (buf[i] & 0xff) : buf[i]);
				continue;
			}
			
			// A lead byte on the last position of a row has no partner, so it prints as a dot.
			if (buf[i] < 0 && i < size - 1)
			{
				try
				{
					out += new String(buf, i, 2, "SJIS");
					mode = false;
					continue;
				}
				catch (Exception e)
				{
				}
			}
			out += '.';
		}
	
		return(out);
	}
}
