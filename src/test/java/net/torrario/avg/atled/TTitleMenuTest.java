/*
 * Checks the three places that open web pages: the #storedialog dialog, a title button's dialog
 * and the help menu entry.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TTitleMenuTest {
	private static final int MenuIDHelp = 6;

	/**
	 * Takes the next activity the game started, checks that it is a view intent and returns its
	 * data string.
	 */
	static String opened(Avg avg) {
		Intent intent = shadowOf(avg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void purchaseDialogFromScriptAndSiteOpensStoreAndBuyPages() throws Exception {
		Avg avg = Player.runScript(";non encode", "#storedialog", "#title");
		Player.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://127.0.0.1:18080/store.html", opened(avg));

		Player.toTitle(avg);
		// A tap near the title's bottom left opens a dialog whose neutral button leads to the buy
		// page.
		Player.tap(avg, 30, 430);
		Player.click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("http://127.0.0.1:18080/buy.html", opened(avg));

		Player.menu(avg, MenuIDHelp);
		assertEquals("http://127.0.0.1:18080/help.html", opened(avg));
	}
}
