/*
 * Checks the BGM room. The title plays bgm01.snd; the extra entry at y 360, then the entry at y
 * 260, opens TBgmMode. Row 1 plays bgm/bgm02.snd, and Back brings the title track back.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TBgmModeTest {
	@Test
	public void rowPlaysItsTrackAndClosingBringsBackTheTitleBgm() throws Exception {
		Avg avg = AvgLauncher.startDownloaded();
		Player.toTitle(avg);
		assertEquals("bgm01.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		Player.tap(avg, 250, 360);
		Player.tap(avg, 250, 260);
		Player.tapRow(avg, TBgmMode.class, 1);
		AvgLauncher.waitUntil(() -> avg.tmediaplayer.getFilenamePlayingBGM().endsWith("bgm02.snd"), 100);
		assertEquals("bgm/bgm02.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		// Only the ending of the name is compared, so the title track's name is accepted with or
		// without the bgm/ folder.
		AvgLauncher.waitUntil(() -> avg.tmediaplayer.getFilenamePlayingBGM().endsWith("bgm01.snd"), 100);
		assertTrue(avg.tmediaplayer.getFilenamePlayingBGM().endsWith("bgm01.snd"));
	}
}
