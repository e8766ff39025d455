package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TMovieTest {
	static SurfaceView findSurface(View view) {
		if (view instanceof SurfaceView) {
			return (SurfaceView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SurfaceView surface = findSurface(((ViewGroup) view).getChildAt(i));
			if (surface != null) {
				return surface;
			}
		}
		return null;
	}

	@Test
	public void movieIsFetchedPlayedAndStoppedByBack() throws Exception {
		Avg avg = Player.runScript(";non encode", "#movie op", "#set s1 1", "#title");
		AvgLauncher.waitUntil(() -> findSurface(avg.getWindow().getDecorView()) != null, 200);
		assertTrue(new File(avg.tstorage.storagePath + "op.dat").isFile());
		// the device creates the movie's surface
		SurfaceView surface = findSurface(avg.getWindow().getDecorView());
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		AvgLauncher.tick();
		assertTrue(avg.tmovie.isPlaying());
		assertEquals(0, avg.globaldata.flags.getGlobalFlag(1));
		Player.key(avg, KeyEvent.KEYCODE_BACK);
		assertFalse(avg.tmovie.isPlaying());
		AvgLauncher.waitUntil(() -> avg.globaldata.flags.getGlobalFlag(1) == 1, 20);
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(1));
	}
}
