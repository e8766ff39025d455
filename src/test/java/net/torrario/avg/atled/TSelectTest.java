/*
 * Chooses from #select and #fselect and checks the label each choice jumps to and the choice index
 * left in f0.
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
public class TSelectTest {
	@Test
	public void choiceGoesOnAtItsLabelAndDisabledItemsCannotBeTaken() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#select right left", "右へ", "左へ",
				"#label right", "#set s1 1", "#goto next",
				"#label left", "#set s1 2",
				"#label next", "#set s3 f0",
				"#fselect 7 5 a b c", "いちばん", "にばん", "さんばん",
				"#label a", "#set s2 1", "#title",
				"#label b", "#set s2 2", "#title",
				"#label c", "#set s2 f0", "#add s2 1", "#title");
		assertTrue(AvgLauncher.tickUntil(avg, 30, 50));
		// y 238 takes the second of two items, so s1 is 2 and f0 is 1.
		Player.tap(avg, 320, 238);
		AvgLauncher.waitUntil(() -> avg.getPhase() == 30 && avg.globaldata.flags.getGlobalFlag(1) != 0, 50);
		assertEquals(2, avg.globaldata.flags.getGlobalFlag(1));
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(3));

		// This tap falls on an item #fselect disabled, so the phase stays 30. y 246 then takes the
		// third item, label c, where s2 = f0 + 1 = 3.
		Player.tap(avg, 320, 180);
		assertEquals(30, avg.getPhase());
		Player.tap(avg, 320, 246);
		assertTrue(AvgLauncher.tickUntil(avg, 6, 50));
		assertEquals(3, avg.globaldata.flags.getGlobalFlag(2));
	}
}
