/*
 * Tests the message log. A downward flick opens it over the running script, its rows list past
 * messages, tapping a row plays that row's voice, and back closes it. The second test feeds markup
 * straight to tlog.add and reads the spans of the shown ExTextView.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TLogTest {
	@Test
	public void flickDownShowsPastMessagesAndAVoiceRowPlaysItsVoice() throws Exception {
		Avg avg = Player.runScript(";non encode", "【さくら】", "一つ目", "*", "#voice sak001", "【さくら】", "声つき", "*", "#title");
		AvgLauncher.tickUntil(avg, 59, 50);
		Player.tap(avg, 320, 240);
		// The first tap moves on to the voiced message; waiting until its voice stops makes sure
		// that later playback comes only from the row taps.
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59 && !avg.tmediaplayer.isPlayingVoice(), 100);
		// A flick from y 100 down to y 400 on the game screen opens the log.
		Player.flick(avg, 320, 100, 320, 400);
		assertTrue(avg.tlog.getVisible());
		ListView list = (ListView) Player.shownList(avg, TLog.class);
		// the scenario's first message, then the script's two
		assertEquals(3, list.getCount());
		assertEquals("【さくら】\n一つ目", ((TLog.Log) list.getItemAtPosition(1)).getMessage());
		// Row 1 has no voice, so tapping it plays nothing, while row 2 holds the message that
		// followed #voice sak001.
		Player.tapRow(avg, TLog.class, 1);
		assertFalse(avg.tmediaplayer.isPlayingVoice());
		Player.tapRow(avg, TLog.class, 2);
		assertTrue(avg.tmediaplayer.isPlayingVoice());
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		AvgLauncher.waitUntil(() -> !avg.tlog.getVisible(), 50);
		assertFalse(avg.tlog.getVisible());
		assertEquals(59, avg.getPhase());
	}

	@Test
	public void rowShowsSpeakerColourHeartAndExCharacters() throws Exception {
		Avg avg = AvgLauncher.start();
		// \c sets a colour until the next \c, \h becomes a heart, … becomes an inline image, and
		// <&> stays as literal text; no second argument is given.
		avg.tlog.add("【さくら】\n\\c0xFFFF0000赤い\\c0xFFFFFFFF\\h…<&>", null);
		avg.tlog.show();
		AvgLauncher.tick(20);
		// Finds the shown ExTextView in the window to read its Spanned text.
		Spanned text = (Spanned) Player.find(avg.getWindow().getDecorView(), ExTextView.class, View::isShown).getText();
		// The inline image stands as U+FFFC in the text, carried by an ImageSpan whose source is
		// exch000.
		assertEquals("【さくら】\n赤い\u2665\ufffc<&>", text.toString());
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals("exch000", images[0].getSource());
		ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(0xFFFF0000, colours[0].getForegroundColor());
		// The first colour span covers exactly the two characters between the two colour codes.
		assertEquals("赤い", text.subSequence(text.getSpanStart(colours[0]), text.getSpanEnd(colours[0])).toString());
	}
}
