/*
 * Plays BGM, sound effects, a system voice and a voice from a script, and checks that #se wait and
 * #voice wait hold the script until their sound ends.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TMediaPlayerTest {
	@Test
	public void bgmSeSystemVoiceAndVoicePlayAndWaitsEndWithThem() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#bgm 2", "#se door", "#se wait", "#set s1 1",
				"#se2 sysvoice1", "#set s2 1", "#keywait",
				"#voice sak001", "#voice wait", "#set s3 1", "#keywait", "#title");
		AvgLauncher.waitUntil(() -> avg.getPhase() == 55, 50);
		assertTrue(avg.tmediaplayer.isPlayingBGM());
		// The player keeps only the file name, while the script records the path under bgm/.
		assertEquals("bgm02.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		assertEquals("bgm/bgm02.snd", avg.localdata.script.getBGM());
		assertTrue(avg.tmediaplayer.isPlayingSE());
		// During the SE wait, #set s1 1 has not run yet.
		assertEquals(0, avg.globaldata.flags.getGlobalFlag(1));
		AvgLauncher.tickUntil(avg, 54, 50);
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(1));
		// An SE plays again after the wait ends, once #se2 sysvoice1 has started.
		assertTrue(avg.tmediaplayer.isPlayingSE());

		Player.tap(avg, 320, 240);
		AvgLauncher.waitUntil(() -> avg.getPhase() == 56, 50);
		assertTrue(avg.tmediaplayer.isPlayingVoice());
		// Phase 54 is reached only after the voice ends, and by then s3 is set.
		AvgLauncher.tickUntil(avg, 54, 50);
		assertFalse(avg.tmediaplayer.isPlayingVoice());
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(3));
	}
}
