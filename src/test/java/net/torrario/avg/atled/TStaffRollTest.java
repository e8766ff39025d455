/*
 * Runs #staff and checks that the staff roll holds phase 64 after its lines have passed, until a
 * tap lets the script set s1 and wait at #keywait.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TStaffRollTest {
	@Test
	public void staffRollRunsItsLinesAndReturnsToTheScript() throws Exception {
		Avg avg = Player.runScript(";non encode", "#staff", "#set s1 1", "#keywait", "#title");
		assertTrue(AvgLauncher.tickUntil(avg, 64, 50));
		// all lines of raw staff roll by, then a tap goes on
		AvgLauncher.tick(260);
		assertEquals(64, avg.getPhase());
		Player.tap(avg, 320, 240);
		assertTrue(AvgLauncher.tickUntil(avg, 54, 50));
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(1));
	}
}
