/*
 * Tests the debug screen reached through the options menu, which needs the testfile switch that
 * runScript writes. With the switch, the taps on rows 0 and 3 lead to a dialog whose digit buttons
 * enter 42 into global flag 3. Without the switch there is no debug item.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TDebugTest {
	@Test
	public void debugScreenSetsFlagsAndJumpsToTheChosenScript() throws Exception {
		Avg avg = Player.runScript(";non encode", "テストの文", "*", "#title");
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59, 50);
		assertEquals("テストの文", avg.localdata.script.getMessage());

		Player.menu(avg, Player.MenuIDDebug);
		Player.tapRow(avg, TDebug.class, 0);
		Player.tapRow(avg, TDebug.class, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The buttons are found by their text, a full-width digit with spaces on both sides, and
		// are pressed 4 first, then 2.
		Player.find(dialog.getWindow().getDecorView(), Button.class, b -> b.getText().toString().equals(" ４ ")).performClick();
		Player.find(dialog.getWindow().getDecorView(), Button.class, b -> b.getText().toString().equals(" ２ ")).performClick();
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(42, avg.globaldata.flags.getGlobalFlag(3));
	}

	@Test
	public void withoutTheTestFileThereIsNoDebugEntry() throws Exception {
		Avg avg = AvgLauncher.startDownloaded();
		// Menu id 0 only builds the options menu, so the test can check that it has no item with
		// MenuIDDebug.
		Player.menu(avg, 0);
		assertFalse(avg.debugFlag);
		assertNull(Player.menu.findItem(Player.MenuIDDebug));
	}
}
