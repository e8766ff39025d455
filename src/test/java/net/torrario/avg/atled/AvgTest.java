/*
 * Tests Avg end to end under Robolectric, driving it through AvgLauncher and Player. They cover
 * the title menu and its download question, script waits and vibration, flick skip and auto mode,
 * the long-press skip, the Back confirmation and a corrupt system save. Most tests start with
 * Player.runScript, which returns just before the script's first line. They then tick the main
 * looper and check phases, global flags set by "#set sN", pixels and dialogs.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvgTest {
	@Test
	public void startShowsTitleMenuWithItsEntries() throws Exception {
		Avg avg = AvgLauncher.start();
		AvgLauncher.tick(40);
		assertEquals(6, avg.getPhase());
		// the first page's entries (start, continue, config, extra, end at x=240) over the title0 background
		for (int y : new int[] { 200, 250, 300, 350, 400 }) {
			// Each entry is sampled 10 points below its y value, at x 250.
			assertEquals(0x5A6EAA, AvgLauncher.pixel(avg, 250, y + 10));
		}
		assertEquals(0x1E2850, AvgLauncher.pixel(avg, 100, 100));
		// the trial logo, and the trial's first pass asks to download the game data
		assertEquals(0xC82828, AvgLauncher.pixel(avg, 480, 20));
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("ダウンロード"));

		// once the data is there, a finger on an entry shows its focused frame
		Player.click(DialogInterface.BUTTON_POSITIVE);
		// The download must finish before the title menu is awaited again and takes touches.
		AvgLauncher.waitUntil(() -> !avg.tDownloadFiles2.isBusy(), 2000);
		Player.toTitle(avg);
		long down = SystemClock.uptimeMillis();
		// Player.touch scales canvas points by magnification and adds the screen offset. The
		// finger at y 360 lies on the entry at 350, so only that entry turns to the focus colour,
		// while the point at y 310 keeps the normal colour.
		Player.touch(avg, MotionEvent.ACTION_DOWN, down, down, 250, 360);
		AvgLauncher.tick(3);
		assertEquals(0xE6B43C, AvgLauncher.pixel(avg, 250, 360));
		assertEquals(0x5A6EAA, AvgLauncher.pixel(avg, 250, 310));
	}

	/**
	 * Reads the global flag that a script's "#set sN" writes.
	 */
	static int s(Avg avg, int index) {
		return avg.globaldata.flags.getGlobalFlag(index);
	}

	@Test
	public void waitsKeyWaitAndVibration() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#wait 1000", "#set s1 1", "#wait2 600", "#set s2 1", "#keywait", "#set s3 1", "#vibration 300", "#keywait", "#title");
		assertTrue(AvgLauncher.tickUntil(avg, 51, 20));
		AvgLauncher.tick(20);
		// Twenty ticks of 30 ms are only 600 ms of looper time, which is short of the 1000 ms
		// wait, so s1 is still 0.
		assertEquals(0, s(avg, 1));
		// the engine times its waits by the wall clock
		assertTrue(AvgLauncher.tickUntil(avg, 52, 1000));
		assertEquals(1, s(avg, 1));
		assertTrue(AvgLauncher.tickUntil(avg, 54, 1000));
		assertEquals(1, s(avg, 2));
		// After 50 more ticks (1500 ms), s3 is still 0, because only a tap passes #keywait.
		AvgLauncher.tick(50);
		assertEquals(0, s(avg, 3));
		// Vibration mode is switched on before the tap that runs "#vibration 300", and the shadow
		// vibrator then reports 300 ms.
		avg.globaldata.environment.setVibrationMode(true);
		Player.tap(avg, 320, 240);
		assertEquals(1, s(avg, 3));
		assertEquals(300, shadowOf((Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void flicksSkipReadMessagesAndAutoAdvancesTapStopsAndLongPressSkips() throws Exception {
		// The first two messages run twice. On the second round s1 is already 1, so the script
		// jumps to "end". Only the messages from the third onward are new.
		Avg avg = Player.runScript(";non encode", "#kidoku 0",
				"#label top", "一つ目", "*", "二つ目", "*", "#if s1==1 end", "#set s1 1", "#goto top",
				"#label end", "三つ目", "*", "四つ目", "*", "五つ目", "*", "六つ目", "*", "#title");
		// Two taps pass the two messages of the first round.
		for (int i = 0; i < 2; i++) {
			AvgLauncher.tickUntil(avg, 59, 50);
			Player.tap(avg, 320, 240);
		}
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59 && s(avg, 1) == 1, 50);
		// A rightward flick skips read messages and stops at the third message, which is the first
		// unread one. The skip flag is then off.
		Player.flick(avg, 100, 240, 500, 240);
		AvgLauncher.waitUntil(() -> avg.localdata.script.getMessage().equals("三つ目"), 50);
		AvgLauncher.tickUntil(avg, 59, 50);
		assertFalse(avg.getSkipFlag());
		assertEquals("三つ目", avg.localdata.script.getMessage());

		// A leftward flick turns auto mode on, which advances to the fourth message without a tap.
		// The tap that follows turns auto mode off.
		Player.flick(avg, 500, 240, 100, 240);
		assertTrue(avg.getAutoFlag());
		assertTrue(AvgLauncher.waitUntil(() -> avg.localdata.script.getMessage().equals("四つ目"), 1000));
		Player.tap(avg, 320, 240);
		assertFalse(avg.getAutoFlag());

		AvgLauncher.tickUntil(avg, 59, 50);
		long down = SystemClock.uptimeMillis();
		// The finger is held down until phase 6 is reached and only then released, so the long
		// press alone carries the script to #title.
		Player.touch(avg, MotionEvent.ACTION_DOWN, down, down, 320, 240);
		AvgLauncher.waitUntil(() -> avg.getPhase() == 6, 100);
		Player.touch(avg, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), 320, 240);
		assertEquals(6, avg.getPhase());
	}

	@Test
	public void backAsksBeforeTheGameEnds() throws Exception {
		Avg avg = TGameMenuTest.startGame();
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		// The negative button keeps the activity running; the positive button on the second Back
		// finishes it.
		Player.click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(avg.isFinishing());
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(avg.isFinishing());
	}

	@Test
	public void corruptSystemSaveOffersToDeleteTheSaves() throws Exception {
		File global = new File(Player.storage(), "save/global.save");
		global.getParentFile().mkdirs();
		// Unreadable bytes in save/global.save make start stop at phase 37 instead of 6. The first
		// positive click deletes the file and the second finishes the activity.
		Files.write(global.toPath(), "broken".getBytes("US-ASCII"));
		Avg avg = AvgLauncher.start();
		assertEquals(37, avg.getPhase());
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(global.exists());
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(avg.isFinishing());
	}
}
