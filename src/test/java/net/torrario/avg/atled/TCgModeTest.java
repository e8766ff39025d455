package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TCgModeTest {
	static void toTitle(Avg avg) {
		AvgLauncher.waitUntil(() -> avg.getPhase() == 6, 200);
		for (int i = 0; i < 10; i++) {
			AvgLauncher.tick();
		}
	}

	/** From the title: extra, then the CG gallery. */
	static void openGallery(Avg avg) {
		Player.tap(avg, 250, 360);
		Player.tap(avg, 250, 210);
		for (int i = 0; i < 20; i++) {
			AvgLauncher.tick();
		}
	}

	@Test
	public void entryNotImportedIsFetchedWhenTheGalleryOpensIt() throws Exception {
		Avg first = AvgLauncher.startDownloaded();
		toTitle(first);
		Player.tap(first, 250, 210);
		AvgLauncher.waitUntil(() -> first.getPhase() == 59, 200);
		AvgLauncher.controller.pause().stop().destroy();

		// the pack as a download delivers it, bg01.jpg not imported yet
		Player.putPack(new File("stubs/data/bg"), "bg01.jpg");
		Avg avg = AvgLauncher.start();
		assertEquals(TStorage.FileNotImported, avg.tstorage.isFileExistsPack("bg/bg01.jpg"));
		toTitle(avg);
		openGallery(avg);
		Player.tapRow(avg, TCgMode.class, 0);
		AvgLauncher.waitUntil(() -> avg.tstorage.isFileExistsPack("bg/bg01.jpg") == TStorage.FileExists, 400);
		assertEquals(TStorage.FileExists, avg.tstorage.isFileExistsPack("bg/bg01.jpg"));
		assertNotNull(avg.tstorage.loadImage("bg/bg01.jpg"));
	}
}
