/*
 * Checks the in-game options menu. It covers the return-to-title confirmation and the information
 * entry, which shows only at the title. It also covers the delete-data entry, whose two choices
 * remove either the save files or the scenario data and then finish the activity. startGame is
 * shared with the tweet view tests as the way into a running game.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TGameMenuTest {
	/**
	 * Item ids passed to Player.menu for the entries these tests open.
	 */
	private static final int MenuIDSave = 0;
	private static final int MenuIDTitle = 3;
	private static final int MenuIDDeleteData = 5;
	private static final int MenuIDInfomation = 7;

	/**
	 * Starts with the data already downloaded, goes to the title, taps a title position and waits
	 * up to 200 for phase 59.
	 */
	static Avg startGame() throws Exception {
		Avg avg = AvgLauncher.startDownloaded();
		Player.toTitle(avg);
		Player.tap(avg, 250, 210);
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59, 200);
		return avg;
	}

	@Test
	public void backToTitleAsksAndVersionInfoShowsAtTheTitleAgain() throws Exception {
		Avg avg = startGame();
		Player.menu(avg, MenuIDTitle);
		// While a game runs, the information entry is hidden.
		assertFalse(Player.menu.findItem(MenuIDInfomation).isVisible());
		// Answering no keeps the game at phase 59; only the positive answer below leaves it.
		Player.click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(59, avg.getPhase());
		Player.menu(avg, MenuIDTitle);
		Player.click(DialogInterface.BUTTON_POSITIVE);
		Player.toTitle(avg);

		Player.menu(avg, MenuIDInfomation);
		assertTrue(Player.menu.findItem(MenuIDInfomation).isVisible());
		// At the title the information entry shows and saving is disabled, and the entry opens a
		// dialog titled with the app name and version.
		assertFalse(Player.menu.findItem(MenuIDSave).isEnabled());
		assertEquals("atled Ver. 1.0", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void deletingSaveDataOrScenarioDataEndsTheGame() throws Exception {
		Avg avg = startGame();
		// 0 is MenuIDSave; row 1 of the save list writes save/data01.save.
		Player.menu(avg, 0);
		Player.tapRow(avg, TSaveLoad.class, 1);
		File save = new File(avg.tstorage.storagePath + "save/data01.save");
		assertTrue(save.isFile());
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		AvgLauncher.tickUntil(avg, 59, 50);
		Player.menu(avg, MenuIDTitle);
		Player.click(DialogInterface.BUTTON_POSITIVE);
		Player.toTitle(avg);

		Player.menu(avg, MenuIDDeleteData);
		// The neutral choice and its confirmation delete the save files but keep the scenario pack
		// bg.mkp; one more confirmation then finishes the activity.
		Player.click(DialogInterface.BUTTON_NEUTRAL);
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(save.exists());
		assertTrue(new File(avg.tstorage.storagePath + "bg.mkp").isFile());
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(avg.isFinishing());

		Avg second = AvgLauncher.start();
		// This start shows a dialog first, which is dismissed with its negative button before the
		// test goes to the title.
		Player.click(DialogInterface.BUTTON_NEGATIVE);
		Player.toTitle(second);
		Player.menu(second, MenuIDDeleteData);
		// The positive choice deletes the scenario data, so bg.mkp is gone afterwards.
		Player.click(DialogInterface.BUTTON_POSITIVE);
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(second.tstorage.storagePath + "bg.mkp").exists());
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(second.isFinishing());
	}
}
