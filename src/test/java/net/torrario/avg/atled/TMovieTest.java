/*
 * Plays a movie from a script. #movie op fetches op.dat into storage and plays it once the
 * SurfaceView's surface exists. The script goes on when back stops the movie or when the device
 * cannot load the file.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TMovieTest {
	/** Waits for the movie's view, then the device creates its surface. */
	static void createSurface(Avg avg) {
		// Polls the decor view tree for any SurfaceView, with a limit of 200.
		AvgLauncher.waitUntil(() -> Player.find(avg.getWindow().getDecorView(), SurfaceView.class, v -> true) != null, 200);
		SurfaceView surface = Player.find(avg.getWindow().getDecorView(), SurfaceView.class, v -> true);
		// Robolectric's fake holder does not create the surface by itself, so each registered
		// callback is told here; the movie plays only after this.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
	}

	@Test
	public void movieIsFetchedPlayedAndStoppedByBack() throws Exception {
		Avg avg = Player.runScript(";non encode", "#movie op", "#set s1 1", "#title");
		createSurface(avg);
		// The file is written by the time the surface exists.
		assertTrue(new File(avg.tstorage.storagePath + "op.dat").isFile());
		AvgLauncher.tick();
		assertTrue(avg.tmovie.isPlaying());
		// s1 is still 0 while the movie plays, so #movie holds the script.
		assertEquals(0, avg.globaldata.flags.getGlobalFlag(1));
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		assertFalse(avg.tmovie.isPlaying());
		AvgLauncher.waitUntil(() -> avg.globaldata.flags.getGlobalFlag(1) == 1, 20);
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(1));
	}

	@Test
	public void aMovieTheDeviceCannotLoadEndsAndTheScriptGoesOn() throws Exception {
		Avg avg = Player.runScript(";non encode", "#movie op", "#set s1 1", "#title");
		// The exception is registered before the surface exists, so loading op.dat into the player
		// throws IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(avg.tstorage.storagePath + "op.dat"), new IOException("corrupt"));
		createSurface(avg);
		AvgLauncher.waitUntil(() -> avg.globaldata.flags.getGlobalFlag(1) == 1, 20);
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(1));
		// The failed load ends the movie, and the script goes on to set s1.
		assertFalse(avg.tmovie.isPlaying());
	}
}
