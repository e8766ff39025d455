/*
 * Runs short scripts with native graphics and reads the drawn canvas. The tests cover layers,
 * priority, scale and clearing; move, zoom, alpha and reserved animations; every wipe kind; and
 * on-screen text. Each step waits for phase 54 with waitKey, samples points through
 * AvgLauncher.pixel or count, and calls next to tap past the #keywait. The three colour constants
 * are what the test pictures show at the sampled points.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCanvasGammaTest {
	private static final int Background = 0x285A3C;
	private static final int Character = 0xE6C8B4;
	private static final int Face = 0xFADCC8;

	static void waitKey(Avg avg) {
		// Fails the test unless phase 54 is reached within 200 ticks, which is 6 seconds of looper
		// time.
		assertTrue(AvgLauncher.tickUntil(avg, 54, 200));
	}

	static void next(Avg avg) {
		Player.tap(avg, 320, 240);
	}

	/** How many points of a canvas rectangle have a colour near the given one. */
	static int count(Avg avg, int color, int x0, int y0, int x1, int y1) {
		Bitmap screen = AvgLauncher.screen(avg);
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// Offsets the point by the screen's left and top edges, as AvgLauncher.pixel does.
				int p = screen.getPixel(avg.tScreenStatus.left + x, avg.tScreenStatus.top + y);
				// A point counts as near when the summed channel differences are under 60. For
				// example, 0xF01010 against 0xFF0000 gives 15 + 16 + 16 = 47, which counts.
				if (Math.abs(((p >> 16) & 255) - ((color >> 16) & 255)) + Math.abs(((p >> 8) & 255) - ((color >> 8) & 255))
						+ Math.abs((p & 255) - (color & 255)) < 60) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void backgroundLayersPriorityAndClear() throws Exception {
		// ch01 on cg 0 and face01 on cg 1 share one spot, and the character is what shows at (260,
		// 220). After "#cgpriority 102" the face shows there instead.
		Avg avg = Player.runScript(";non encode",
				"#bg bg01", "#cg 0 ch01 250 200", "#cg 1 face01 250 200", "#wipe fade", "#keywait",
				"#cgpriority 102", "#setscale cg 1 200", "#wipe fade", "#keywait",
				"#clearcg all", "#bgc white", "#wipe fade", "#keywait", "#title");
		waitKey(avg);
		assertEquals(Character, AvgLauncher.pixel(avg, 260, 220));
		assertEquals(Background, AvgLauncher.pixel(avg, 600, 20));
		// Showing bg01 sets album flag 0.
		assertTrue(avg.globaldata.flags.getAlbumFlag(0));
		next(avg);
		waitKey(avg);
		assertEquals(Face, AvgLauncher.pixel(avg, 260, 220));
		// The scale of cg 1 is read from image[2], and "#setscale cg 1 200" leaves it at 200.
		assertEquals(200.0f, avg.localdata.image[2].getScale(), 0.0f);
		next(avg);
		waitKey(avg);
		// Once all CG is cleared and "#bgc white" is set, the sampled point is white.
		assertEquals(0xFFFFFF, AvgLauncher.pixel(avg, 260, 220));
	}

	@Test
	public void moveZoomAlphaAndReservedAnimationWaitWhenAsked() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#bg bg01", "#cg 0 face01 0 0", "#wipe fade",
				"#move cg 0 300 200 600", "#move cg 0 wait", "#set s1 1",
				"#zoom cg 0 2 300", "#alpha cg 0 128 300", "#set s2 1", "#anime wait", "#set s3 1",
				"#animation set", "#move cg 0 100 100 400", "#wipe fade", "#keywait", "#animation start", "#anime cg 0 wait", "#set s4 1",
				"#keywait", "#title");
		// While cg 0 is still moving, "#move cg 0 wait" holds the script, so s1 remains 0.
		AvgLauncher.waitUntil(() -> avg.tcanvas.isMove(1), 100);
		assertEquals(0, avg.globaldata.flags.getGlobalFlag(1));
		// The zoom and alpha start without a wait, so s2 becomes 1 while both still run. s3 stays
		// 0 until "#anime wait" lets them end.
		AvgLauncher.waitUntil(() -> avg.globaldata.flags.getGlobalFlag(2) == 1, 100);
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(1));
		assertEquals(0, avg.globaldata.flags.getGlobalFlag(3));
		assertTrue(avg.tcanvas.isZoom(1) && avg.tcanvas.isAlpha(1));
		// a picture with a reserved move is drawn at its place, not at the origin
		waitKey(avg);
		assertNotEquals(Background, AvgLauncher.pixel(avg, 150, 150));
		assertEquals(Background, AvgLauncher.pixel(avg, 5, 5));
		next(avg);
		waitKey(avg);
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(4));
		// After "#animation start" and the wait, the reserved move has ended at x 100. Zoom 2
		// reads back as scale 200, and alpha as 128.
		assertEquals(100, avg.localdata.image[1].getX());
		assertEquals(200.0f, avg.localdata.image[1].getScale(), 0.0f);
		assertEquals(128, avg.localdata.image[1].getAlpha());
	}

	@Test
	public void everyWipeMaskShakeAndScrollRunsToItsEnd() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#bg bg01", "#wipe vshutter", "#keywait", "#bg bg02", "#wipe vlblind", "#keywait",
				"#bg bg01", "#wipe fade", "#wipe vlblind", "#wipe boxin", "#wipe boxout", "#wipe rrotate", "#wipe lrotate",
				"#wipe mask_005", "#wipe mask_089 300", "#wipe shake", "#bgpos 0 -40", "#wipe scrolldown 10", "#wipe2 fade",
				"#keywait", "#title");
		// the shutter opens up to both edges
		waitKey(avg);
		assertEquals(Background, AvgLauncher.pixel(avg, 2, 100));
		assertEquals(Background, AvgLauncher.pixel(avg, 637, 100));
		next(avg);
		// a blind is shown while it runs
		AvgLauncher.waitUntil(() -> avg.tcanvas.isWipe(), 50);
		// The invalidation mark is cleared and then one tick is run, which shows that the canvas
		// redraws on a tick while a blind is running.
		shadowOf(avg.tcanvas).clearWasInvalidated();
		AvgLauncher.tick();
		assertTrue(shadowOf(avg.tcanvas).wasInvalidated());
		waitKey(avg);
		next(avg);
		AvgLauncher.waitUntil(() -> avg.tcanvas.isWipe(), 50);
		waitKey(avg);
		// After "#bgpos 0 -40" and the scroll wipe, the background's y reads 0.
		assertEquals(0, avg.localdata.image[0].getY());
		assertEquals(Background, AvgLauncher.pixel(avg, 320, 100));
	}

	@Test
	public void onScreenTextIsDrawnAndCleared() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#bg bg01", "#set s1 42",
				"#text テキスト 24 10 40 0xffff0000", "#text1 s1 24 10 80 0xff00ff00",
				"#textf1 %d点 s1 24 10 120 0xff0000ff", "#textf2 %d-%d s1 s1 24 10 160 0xffffff00", "#mtextf1 %d点 s1",
				"#wipe fade", "#keywait", "#cleartext", "#wipe fade", "#keywait", "#title");
		waitKey(avg);
		// Each rectangle spans from 24 points above the text's y value to 4 points below it. For
		// example, the red line at y 40 is searched from y 16 to y 44.
		assertTrue(count(avg, 0xFF0000, 10, 16, 200, 44) > 20);
		assertTrue(count(avg, 0x00FF00, 10, 56, 200, 84) > 20);
		assertTrue(count(avg, 0x0000FF, 10, 96, 200, 124) > 20);
		assertTrue(count(avg, 0xFFFF00, 10, 136, 200, 164) > 20);
		// the message-area text lines from (410, 349)
		assertTrue(count(avg, 0xFFFFFF, 410, 333, 560, 352) > 10);
		next(avg);
		waitKey(avg);
		// "#cleartext" leaves no red points in the first line's box.
		assertEquals(0, count(avg, 0xFF0000, 10, 16, 200, 44));
	}
}
