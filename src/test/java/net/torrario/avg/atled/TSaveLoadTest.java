/*
 * Runs the save and load list through a whole cycle. It saves into two slots, answers the
 * overwrite question and deletes a slot with a long press. It then loads with the background and
 * BGM restored, triggers the autosave at #savepoint and opens the title's continue entry.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSaveLoadTest {
	private static final int MenuIDSave = 0;
	private static final int MenuIDLoad = 1;

	/**
	 * Path of a file in the save folder under storagePath.
	 */
	static File save(Avg avg, String name) {
		return new File(avg.tstorage.storagePath + "save/" + name);
	}

	@Test
	public void saveOverwriteDeleteLoadAndAutosave() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#bg bg01", "#wipe fade", "#bgm 1", "【さくら】", "セーブする文", "*",
				"#bg bg02", "#wipe fade", "#bgm 2", "次の文", "*",
				"#autosave on", "#savepoint", "#keywait", "#title");
		AvgLauncher.tickUntil(avg, 59, 50);
		Player.menu(avg, MenuIDSave);
		// Row n writes dataNN.save with a matching thumbNN.jpg; data00.save comes from the
		// autosave further down.
		Player.tapRow(avg, TSaveLoad.class, 1);
		Player.tapRow(avg, TSaveLoad.class, 2);
		assertTrue(save(avg, "data01.save").isFile());
		assertTrue(save(avg, "thumb01.jpg").isFile());
		// a used slot asks before it is written over, and a long press deletes it
		long written = save(avg, "data01.save").lastModified();
		Player.tapRow(avg, TSaveLoad.class, 1);
		Player.click(DialogInterface.BUTTON_NEGATIVE);
		// Declining the overwrite leaves the file's modification time unchanged.
		assertEquals(written, save(avg, "data01.save").lastModified());
		Player.longPressRow(avg, TSaveLoad.class, 2);
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(save(avg, "data02.save").exists());
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		AvgLauncher.tickUntil(avg, 59, 50);

		Player.tap(avg, 320, 240);
		AvgLauncher.waitUntil(() -> avg.localdata.script.getMessage().equals("次の文") && avg.getPhase() == 59, 100);
		assertEquals("bgm/bgm02.snd", avg.localdata.script.getBGM());
		// a thumbnail cut short leaves its row blank
		Files.write(save(avg, "thumb01.jpg").toPath(), new byte[0]);
		Player.menu(avg, MenuIDLoad);
		Player.tapRow(avg, TSaveLoad.class, 1);
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59, 200);
		assertEquals("【さくら】\nセーブする文", avg.localdata.script.getMessage());
		// Loading restores the message, the first background and bgm01, in both the script and the
		// player.
		assertEquals("bg/bg01.jpg", avg.localdata.image[0].getFileName());
		assertEquals("bgm/bgm01.snd", avg.localdata.script.getBGM());
		assertTrue(avg.tmediaplayer.getFilenamePlayingBGM().endsWith("bgm01.snd"));

		Player.tap(avg, 320, 240);
		AvgLauncher.waitUntil(() -> avg.localdata.script.getMessage().equals("次の文") && avg.getPhase() == 59, 100);
		Player.tap(avg, 320, 240);
		// #autosave on followed by #savepoint writes data00.save before #keywait is reached.
		assertTrue(AvgLauncher.tickUntil(avg, 54, 100));
		assertTrue(save(avg, "data00.save").isFile());
		// the title's Continue opens the load list
		Player.tap(avg, 320, 240);
		Player.toTitle(avg);
		Player.tap(avg, 250, 260);
		Player.shownList(avg, TSaveLoad.class);
		assertTrue(avg.tSaveLoad.getVisible());
		// The list opens at phase 20 rather than the game's 59.
		assertEquals(20, avg.getPhase());
	}
}
