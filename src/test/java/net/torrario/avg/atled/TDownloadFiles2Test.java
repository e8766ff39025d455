/*
 * Exercises the download of the game's data files under Robolectric: the first start, the version
 * check from the options menu, the script's #downloadfiles command and cancelling the first
 * download. Each test starts the activity through AvgLauncher, deletes or blocks a file under
 * tstorage's storagePath, then answers dialogs and menus through Player. It then waits with
 * AvgLauncher's tick and wait helpers until tDownloadFiles2 is idle or a given phase is reached.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TDownloadFiles2Test {
	/**
	 * Item id passed to Player.menu to open the version check entry.
	 */
	private static final int MenuIDCheckVersion = 4;

	@Test
	public void firstStartDownloadsTheTrialDataOnceAndTheVersionCheckRepairsIt() throws Exception {
		Avg avg = AvgLauncher.startDownloaded();
		// startDownloaded leaves exactly one download recorded, so the data was fetched in one
		// download and not file by file.
		assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
		assertTrue(new File(avg.tstorage.storagePath + "bgm01.snd").isFile());
		assertNotNull(avg.tstorage.getPack("bg"));
		assertNotNull(avg.tstorage.loadImage("bg/bg01.jpg"));

		// the options menu's version check at the title fetches what is missing
		File bgm = new File(avg.tstorage.storagePath + "bgm02.snd");
		// Deleting one sound file leaves the data incomplete, which the version check below has to
		// notice and fetch again.
		assertTrue(bgm.delete());
		assertTrue(AvgLauncher.tickUntil(avg, 6, 20));
		Player.menu(avg, MenuIDCheckVersion);
		Player.click(DialogInterface.BUTTON_POSITIVE);
		// Polls isBusy with a limit of 2000 before the file is checked.
		AvgLauncher.waitUntil(() -> !avg.tDownloadFiles2.isBusy(), 2000);
		assertTrue(bgm.isFile());

		// a second start has everything and asks nothing
		AvgLauncher.controller.pause().stop().destroy();
		Avg second = AvgLauncher.start();
		AvgLauncher.tick(20);
		assertFalse(second.tDownloadFiles2.isBusy());
		// With every file present, the second start goes straight to phase 6, the same phase the
		// first run waited for before opening the menu, and no download is running.
		assertEquals(6, second.getPhase());
	}

	@Test
	public void aFileThatCannotBeWrittenEndsInTheStorageDialog() throws Exception {
		Avg avg = AvgLauncher.startDownloaded();
		File bgm = new File(avg.tstorage.storagePath + "bgm02.snd");
		// A directory now holds bgm02.snd's name, so writing the fetched file there fails.
		assertTrue(bgm.delete() && bgm.mkdir());
		assertTrue(AvgLauncher.tickUntil(avg, 6, 20));
		Player.menu(avg, MenuIDCheckVersion);
		Player.click(DialogInterface.BUTTON_POSITIVE);
		// waitUntil returns whether its condition held in time; the storage dialog is recognised
		// by the start of its message.
		assertTrue(AvgLauncher.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("SDメモリ"), 2000));
	}

	@Test
	public void scriptDownloadFilesChecksTheDataAndGoesOn() throws Exception {
		Avg avg = Player.runScript(";non encode", "#downloadfiles", "#set s1 1", "#keywait", "#title");
		File bgm = new File(avg.tstorage.storagePath + "bgm01.snd");
		// bgm01.snd is deleted once the script has reached #downloadfiles, so the positive answer
		// starts a check that fetches it again.
		assertTrue(bgm.delete());
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AvgLauncher.tickUntil(avg, 54, 2000));
		assertTrue(bgm.isFile());
		// s1 is 1 only if the script went on past #downloadfiles to #set s1 1.
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(1));
	}

	@Test
	public void cancellingTheFirstDownloadEndsTheGame() throws Exception {
		Avg avg = AvgLauncher.start();
		// The negative answer declines the download, and the positive answer to the dialog that
		// follows ends the activity before any bg.mkh is written.
		Player.click(DialogInterface.BUTTON_NEGATIVE);
		Player.click(DialogInterface.BUTTON_POSITIVE);
		AvgLauncher.waitUntil(avg::isFinishing, 20);
		assertTrue(avg.isFinishing());
		assertFalse(new File(avg.tstorage.storagePath + "bg.mkh").exists());
	}
}
