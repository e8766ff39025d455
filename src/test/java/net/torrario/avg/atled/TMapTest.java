/*
 * Drives the map commands. #map0 stores the place chosen on its pages in f19. A scripted map with
 * two items, item 0 disabled, then returns the chosen item's number in f0.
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
public class TMapTest {
	@Test
	public void mapPagesAndTheGeneralMapReturnTheChosenPlace() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#set f22 1", "#set f26 1", "#set f28 2",
				"#map0", "#set s1 f19",
				"#map clean", "#map bg bg02",
				"#map set 0 ch01 100 100 s1==8 行き先", "#map set 1 face01 400 100 1",
				"#map window 20 440 0xffffffff", "#map disabled 0", "#map start", "#set s2 f0", "#title");
		assertTrue(AvgLauncher.tickUntil(avg, 31, 50));
		// Two taps make the choice on the map pages; s1, copied from f19, reads 8 afterwards.
		Player.tap(avg, 330, 10);
		Player.tap(avg, 360, 70);
		assertTrue(AvgLauncher.tickUntil(avg, 33, 100));
		assertEquals(8, avg.globaldata.flags.getGlobalFlag(1));

		// Item 0 sits at 100,100, but #map disabled 0 makes the tap do nothing, so the phase stays
		// 33. Item 1 at 400,100 is taken, and f0 becomes 1.
		Player.tap(avg, 110, 110);
		assertEquals(33, avg.getPhase());
		Player.tap(avg, 410, 110);
		assertTrue(AvgLauncher.tickUntil(avg, 6, 100));
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(2));
	}
}
