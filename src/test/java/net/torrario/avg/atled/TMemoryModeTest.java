/*
 * Unlocks memory scene 0 by script, opens the memory list from the title and replays that scene
 * twice. The first replay ends at #endmemory, and the second through the options menu, whose title
 * entry then reads as a return to the memory menu.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TMemoryModeTest {
	private static final int MenuIDTitle = 3;

	/**
	 * Taps row 0, waits for phase 59 and checks that the replay runs in memory mode and shows the
	 * scene's message.
	 */
	static void replay(Avg avg) {
		Player.tapRow(avg, TMemoryMode.class, 0);
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59, 200);
		assertTrue(avg.isMemorymodeFlag());
		assertEquals("右の道を選びました。", avg.localdata.script.getMessage());
	}

	@Test
	public void unlockedSceneReplaysFromItsLabelAndReturnsToTheList() throws Exception {
		Avg avg = Player.runScript(";non encode", "#setmemory 0", "#title");
		Player.toTitle(avg);
		Player.tap(avg, 250, 360);
		Player.tap(avg, 250, 310);
		AbsListView list = Player.shownList(avg, TMemoryMode.class);
		// Only entry 0 was set by #setmemory, so entry 1 stays disabled.
		assertTrue(list.getAdapter().isEnabled(0));
		assertFalse(list.getAdapter().isEnabled(1));

		replay(avg);
		Player.tap(avg, 320, 240);
		// #endmemory brings back the list
		assertTrue(Player.shownList(avg, TMemoryMode.class).getAdapter().isEnabled(0));
		replay(avg);
		Player.menu(avg, MenuIDTitle);
		assertEquals("回想メニューに戻る", Player.menu.findItem(MenuIDTitle).getTitle());
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Player.shownList(avg, TMemoryMode.class).getAdapter().isEnabled(0));
		// Leaving through the menu clears the memory mode flag.
		assertFalse(avg.isMemorymodeFlag());
	}
}
