package net.torrario.avg.atled;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.DataServer;

/**
 * The start of the program on Robolectric, the host here: Avg is created, started, resumed and
 * given window focus as Android does, on a landscape screen with an ANDROID_ID and mounted external
 * storage, with the stand-in servers of stubs/ running. Run it with
 * {@code mvn test -Dtest=AvgLauncher}; it writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvgLauncher {
	public static final int TickMillis = 30;

	public static ActivityController<Avg> controller;

	/** Starts Avg as Android does and runs it until the title menu (phase 6) shows. */
	public static Avg start() throws Exception {
		DataServer.start(DataServer.Port, new File("stubs/data"));
		// the device plays every sound and movie for half a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "atled0123456789");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The options menu is cached in Player.menu, so it is cleared here and then built for this
		// new Avg.
		Player.menu = null;
		controller = Robolectric.buildActivity(Avg.class).create().start().resume().visible();
		controller.windowFocusChanged(true);
		Avg avg = controller.get();
		// The result is not checked; callers assert the phase themselves.
		tickUntil(avg, 6, 200);
		return avg;
	}

	/** Advances the main looper by one tick of Avg's handler. */
	public static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TickMillis));
	}

	/** Advances the main looper by that many ticks. */
	public static void tick(int count) {
		for (int i = 0; i < count; i++) {
			tick();
		}
	}

	/** Ticks until Avg reaches the phase, at most the given number of ticks. */
	public static boolean tickUntil(Avg avg, int phase, int ticks) {
		return waitUntil(() -> avg.getPhase() == phase, ticks);
	}

	/** Ticks, giving the background tasks (network, checks) time, until the condition holds. */
	public static boolean waitUntil(BooleanSupplier condition, int ticks) {
		// The condition is tested before each tick, so it returns at once when it already holds.
		for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) {
			tick();
			try {
				// idleFor only moves the looper's clock, so these 5 real milliseconds let the
				// worker threads run.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return condition.getAsBoolean();
	}

	/** Starts Avg and answers the first title pass's question: the game data is downloaded. */
	public static Avg startDownloaded() throws Exception {
		Avg avg = start();
		Player.click(DialogInterface.BUTTON_POSITIVE);
		// The 2000-tick bound is not checked; the download may still be running after it.
		waitUntil(() -> !avg.tDownloadFiles2.isBusy(), 2000);
		return avg;
	}

	/** The screen as the player sees it: the activity's window drawn into a bitmap. */
	public static Bitmap screen(Avg avg) {
		View view = avg.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a zero size, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour (RGB) of a point of the canvas as the screen shows it. */
	public static int pixel(Avg avg, int x, int y) {
		// Adding left and top turns a canvas point into a window point; the mask drops alpha.
		return screen(avg).getPixel(avg.tScreenStatus.left + x, avg.tScreenStatus.top + y) & 0xFFFFFF;
	}

	public static File screenShot(Avg avg, String name) throws Exception {
		// The file goes into Maven's target folder, relative to the working directory.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen(avg).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void launch() throws Exception {
		Avg avg = startDownloaded();
		tick(50);
		System.out.println("phase " + avg.getPhase() + ", screen " + screenShot(avg, "screen.png"));
	}
}
