/*
 * Tests the CG gallery. A group unlocks once a script has shown its pictures. Opening a group
 * shows a ViewFlipper viewer: a sideways stroke changes the front picture and an upward stroke
 * closes it. A pack entry held back as not imported becomes present in storage once the gallery
 * opens it.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TCgModeTest {
	/** From the title: extra, then the CG gallery. */
	static void openGallery(Avg avg) {
		// Taps the extra entry at y 360, then the gallery entry at y 210.
		Player.tap(avg, 250, 360);
		Player.tap(avg, 250, 210);
		AvgLauncher.tick(20);
	}

	static ViewFlipper flipper(Avg avg) {
		return Player.find(avg.getWindow().getDecorView(), ViewFlipper.class, v -> true);
	}

	/** The colour of the picture in front of the viewer. */
	static int front(Avg avg) {
		ViewFlipper flipper = flipper(avg);
		// The front picture is the flipper's last child, and its bitmap is sampled at (10, 10).
		ImageView image = (ImageView) flipper.getChildAt(flipper.getChildCount() - 1);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10) & 0xFFFFFF;
	}

	static void stroke(Avg avg, int x1, int y1, int x2, int y2) {
		long down = SystemClock.uptimeMillis();
		Player.touch(avg, MotionEvent.ACTION_DOWN, down, down, x1, y1);
		// Eight MOVE events, 10 ms apart, split the stroke evenly. For example, a stroke from 500
		// to 100 passes x 450, 400 and so on down to 100, and UP comes at 100 ms.
		for (int i = 1; i <= 8; i++) {
			Player.touch(avg, MotionEvent.ACTION_MOVE, down, down + i * 10, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
		}
		Player.touch(avg, MotionEvent.ACTION_UP, down, down + 100, x2, y2);
		AvgLauncher.tick(20);
	}

	@Test
	public void seenPicturesUnlockTheirGroupWhichOpensAndFlips() throws Exception {
		// The script shows bg01 and bg02, which enables group 0 but not group 1. Tapping the
		// disabled group opens no viewer.
		Avg avg = Player.runScript(";non encode", "#bg bg01", "#bg bg02", "#title");
		Player.toTitle(avg);
		openGallery(avg);
		AbsListView grid = Player.shownList(avg, TCgMode.class);
		assertTrue(grid.getAdapter().isEnabled(0));
		assertFalse(grid.getAdapter().isEnabled(1));
		Player.tapRow(avg, TCgMode.class, 1);
		assertFalse(flipper(avg).isShown());

		Player.tapRow(avg, TCgMode.class, 0);
		AvgLauncher.waitUntil(() -> flipper(avg).isShown(), 50);
		AvgLauncher.tick(20);
		assertEquals(0x285A3C, front(avg));
		stroke(avg, 500, 240, 100, 240);
		// A leftward stroke replaces bg01's colour at the front with 0x5A3C28.
		assertEquals(0x5A3C28, front(avg));
		// a stroke up closes the viewer, Back closes the gallery
		stroke(avg, 320, 400, 320, 40);
		assertFalse(flipper(avg).isShown());
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		AvgLauncher.waitUntil(() -> Player.list(avg.getWindow().getDecorView(), TCgMode.class) == null, 50);
		assertNull(Player.list(avg.getWindow().getDecorView(), TCgMode.class));
	}

	@Test
	public void entryNotImportedIsFetchedWhenTheGalleryOpensIt() throws Exception {
		Avg first = AvgLauncher.startDownloaded();
		Player.toTitle(first);
		Player.tap(first, 250, 210);
		AvgLauncher.waitUntil(() -> first.getPhase() == 59, 200);
		// The first activity is destroyed before the pack is replaced and a new activity is
		// started.
		AvgLauncher.controller.pause().stop().destroy();

		// the pack as a download delivers it, bg01.jpg not imported yet
		Player.putPack(new File("stubs/data/bg"), "bg01.jpg");
		Avg avg = AvgLauncher.start();
		// Storage reports the held-back file as not imported until the gallery row is opened.
		assertEquals(TStorage.FileNotImported, avg.tstorage.isFileExistsPack("bg/bg01.jpg"));
		Player.toTitle(avg);
		openGallery(avg);
		Player.tapRow(avg, TCgMode.class, 0);
		AvgLauncher.waitUntil(() -> avg.tstorage.isFileExistsPack("bg/bg01.jpg") == TStorage.FileExists, 400);
		assertEquals(TStorage.FileExists, avg.tstorage.isFileExistsPack("bg/bg01.jpg"));
		assertNotNull(avg.tstorage.loadImage("bg/bg01.jpg"));
	}
}
