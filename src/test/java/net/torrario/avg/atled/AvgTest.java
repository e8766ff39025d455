package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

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
		for (int i = 0; i < 40; i++) {
			AvgLauncher.tick();
		}
		assertEquals(6, avg.getPhase());
		Bitmap screen = BitmapFactory.decodeFile(AvgLauncher.screenShot(avg, "title.png").getPath());
		// the first page's entries (start, continue, config, extra, end at x=240) over the title0 background
		for (int y : new int[] { 200, 250, 300, 350, 400 }) {
			assertEquals(0xFF5A6EAA, screen.getPixel(avg.tScreenStatus.left + 250, y + 10));
		}
		assertEquals(0xFF1E2850, screen.getPixel(avg.tScreenStatus.left + 100, 100));
		// the trial logo, and the trial's first pass asks to download the game data
		assertEquals(0xFFC82828, screen.getPixel(avg.tScreenStatus.left + 480, 20));
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("ダウンロード"));
	}
}
