package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TLogTest {
	static ExTextView findRow(View view) {
		if (view instanceof ExTextView && view.isShown()) {
			return (ExTextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ExTextView row = findRow(((ViewGroup) view).getChildAt(i));
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	@Test
	public void rowShowsSpeakerColourHeartAndExCharacters() throws Exception {
		Avg avg = AvgLauncher.start();
		avg.tlog.add("【さくら】\n\\c0xFFFF0000赤い\\c0xFFFFFFFF\\h…<&>", null);
		avg.tlog.show();
		for (int i = 0; i < 20; i++) {
			AvgLauncher.tick();
		}
		Spanned text = (Spanned) findRow(avg.getWindow().getDecorView()).getText();
		assertEquals("【さくら】\n赤い\u2665\ufffc<&>", text.toString());
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals("exch000", images[0].getSource());
		ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(0xFFFF0000, colours[0].getForegroundColor());
		assertEquals("赤い", text.subSequence(text.getSpanStart(colours[0]), text.getSpanEnd(colours[0])).toString());
	}
}
