/*
 * Runs a script whose #buycheck is refused and checks that the script continues. s1 reaching 2
 * shows that the lines after #buycheck ran, and authentication.bought stays false.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class THttpsTest {
	@Test
	public void buycheckIsRefusedAndTheTrialGoesOn() throws Exception {
		Avg avg = Player.runScript(";non encode", "#buycheck x android", "#set s1 b", "#add s1 2", "#title");
		AvgLauncher.waitUntil(() -> avg.globaldata.flags.getGlobalFlag(1) == 2, 400);
		assertEquals(2, avg.globaldata.flags.getGlobalFlag(1));
		assertFalse(avg.authentication.bought);
	}
}
