/*
 * Checks how messages are shown: window and novel modes, the name plate and face as drawn pixels,
 * and the message endings. GraphicsMode NATIVE makes Robolectric render real pixels, which
 * AvgLauncher.pixel reads.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TMessageTest {
	@Test
	public void windowAndNovelMessagesWithNameFaceAndEndings() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#bg bg01",
				"#wipe fade",
				"#face face01 20 250",
				"【さくら】",
				"こんにちは",
				"*",
				"#fontsize 30",
				"すぐに次へ",
				"+",
				"#mesmode novel",
				"ノベルの文",
				"*+",
				"続きの文",
				"*",
				"#mes off",
				"#title");
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59, 100);
		assertEquals("【さくら】\nこんにちは", avg.localdata.script.getMessage());
		// This pixel lies inside the face placed at 20,250.
		assertEquals(0xFADCC8, AvgLauncher.pixel(avg, 30, 260));
		// the name plate over the window's top left, on the background
		assertEquals(0x285A3C, AvgLauncher.pixel(avg, 125, 310));
		// 30 pixels lower lies outside the name plate.
		assertNotEquals(0x285A3C, AvgLauncher.pixel(avg, 125, 340));

		Player.tap(avg, 320, 240);
		// The + ending goes on without a tap, so a single tap reaches the novel message.
		AvgLauncher.waitUntil(() -> avg.tMessage.meswin.getMode() == 1 && avg.getPhase() == 59, 100);
		assertEquals(30, avg.localdata.script.getFontSize());
		assertEquals("ノベルの文", avg.localdata.script.getMessage());
		Player.tap(avg, 320, 240);
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59, 100);
		// *+ keeps the page, so the next message is appended to it, ending with a line break.
		assertEquals("ノベルの文続きの文\n", avg.localdata.script.getMessage());
		Player.tap(avg, 320, 240);
		assertTrue(AvgLauncher.tickUntil(avg, 6, 100));
	}

	@Test
	public void faceReloadedDuringAShakeKeepsItsRow() throws Exception {
		// The face keeps y 250 while #wipe shakeh shakes the screen and #wait holds the script at
		// phase 51.
		Avg avg = Player.runScript(";non encode", "#face nosuch 20 250", "ゆれる", "+", "#wipe shakeh 8 1", "#wait 500", "#title");
		AvgLauncher.waitUntil(() -> avg.getPhase() == 51, 100);
		assertEquals(250, avg.localdata.script.getFaceY());
	}

	@Test
	public void start1RunsTheSecondScenario() throws Exception {
		Avg avg = AvgLauncher.startDownloaded();
		Player.toTitle(avg);
		// The same first tap as in TMemoryModeTest, followed by a different second tap, starts the
		// scenario that shows bg02.
		Player.tap(avg, 250, 360);
		Player.tap(avg, 250, 160);
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59, 200);
		assertEquals("bg/bg02.jpg", avg.localdata.image[0].getFileName());
		assertEquals("【かえで】\nこちらはもうひとつのお話です。", avg.localdata.script.getMessage());
	}
}
