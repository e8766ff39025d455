/*
 * Taps config rows and sets two seek bars, closes the screen with Back, then starts a new activity
 * and finds the values restored. Confirming row 15 afterwards returns the settings to their
 * defaults. The rows are mapped to settings only as far as the asserts show: rows 8 and 10 hold
 * the BGM and voice volume bars.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TConfigTest {
	static void openConfig(Avg avg) {
		Player.toTitle(avg);
		// The config entry on the title menu is at y 310.
		Player.tap(avg, 250, 310);
	}

	@Test
	public void rowsChangeTheirSettingsWhichPersistAndResetRestoresTheDefaults() throws Exception {
		Avg avg = AvgLauncher.startDownloaded();
		openConfig(avg);
		// One tap per row leaves message speed and auto speed at 2, and sets global flag 10 to 1.
		for (int row : new int[] { 1, 2, 3, 5, 6, 11, 12, 14 }) {
			Player.tapRow(avg, TConfig.class, row);
		}
		AbsListView list = Player.shownList(avg, TConfig.class);
		Player.find(list.getAdapter().getView(8, null, list), SeekBar.class, v -> true).setProgress(80);
		Player.find(list.getAdapter().getView(10, null, list), SeekBar.class, v -> true).setProgress(30);
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		// The config screen is hidden before the activity is destroyed.
		AvgLauncher.waitUntil(() -> !avg.tconfig.getVisible(), 50);
		AvgLauncher.controller.pause().stop().destroy();

		Avg second = AvgLauncher.start();
		GlobalData.Environment e = second.globaldata.environment;
		assertEquals(2, e.getMessageSpeed());
		assertEquals(2, e.getAutoSpeed());
		assertTrue(e.getSkipMode());
		assertFalse(e.getEffectMode());
		assertTrue(e.getVibrationMode());
		assertFalse(e.getVoiceMode());
		assertTrue(e.getVoiceCut());
		assertEquals(1, second.globaldata.flags.getGlobalFlag(10));
		assertEquals(80, e.getBGMVolume());
		assertEquals(30, e.getVoiceVolume());

		openConfig(second);
		Player.tapRow(second, TConfig.class, 15);
		// Confirming the reset restores the defaults in the same environment object e.
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, e.getMessageSpeed());
		assertFalse(e.getSkipMode());
		assertTrue(e.getEffectMode());
		assertTrue(e.getVoiceMode());
		assertEquals(50, e.getBGMVolume());
	}
}
