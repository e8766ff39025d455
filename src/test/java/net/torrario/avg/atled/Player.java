package net.torrario.avg.atled;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DataServer;

/** What a player (and a script author) does to Avg: taps, flicks, keys, menu items, dialog buttons. */
public class Player {
	/**
	 * This id of the debug item is shown only when the testfile switch exists.
	 */
	public static final int MenuIDDebug = 8;
	/**
	 * This cache is kept across calls and cleared by AvgLauncher.start.
	 */
	public static RoboMenu menu;

	/** Touches the screen at a point of the canvas. */
	public static void touch(Avg avg, int action, long downTime, long time, int x, int y) {
		TScreenStatus s = avg.tScreenStatus;
		// Canvas points are scaled and then offset; for example, with magnification 2 and left 40,
		// x=100 becomes 240.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, s.left + x * s.magnification, s.top + y * s.magnification, 0);
		avg.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps a point once the screen has settled (no wipe running). */
	public static void tap(Avg avg, int x, int y) {
		// Waits up to 100 ticks for a running wipe to end before touching.
		AvgLauncher.waitUntil(() -> !avg.tcanvas.isWipe(), 100);
		long down = SystemClock.uptimeMillis();
		touch(avg, MotionEvent.ACTION_DOWN, down, down, x, y);
		// The down lasts one tick, and the two ticks after the up let the handler act on the tap.
		AvgLauncher.tick();
		touch(avg, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), x, y);
		AvgLauncher.tick();
		AvgLauncher.tick();
	}

	/** A quick stroke from one point to another. */
	public static void flick(Avg avg, int x1, int y1, int x2, int y2) {
		long down = SystemClock.uptimeMillis();
		touch(avg, MotionEvent.ACTION_DOWN, down, down, x1, y1);
		// The three events are 10 ms apart with no tick between them, so the stroke takes only 20
		// ms.
		touch(avg, MotionEvent.ACTION_MOVE, down, down + 10, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(avg, MotionEvent.ACTION_UP, down, down + 20, x2, y2);
		AvgLauncher.tick();
		AvgLauncher.tick();
	}

	public static void key(Avg avg, int keyCode) {
		// Only the key-up is sent, since Avg handles keys in onKeyUp.
		avg.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		AvgLauncher.tick();
	}

	/** Opens the options menu as the menu key does and taps the item with that id (TGameMenu's MenuID) if it is shown and enabled. */
	public static boolean menu(Avg avg, int id) {
		if (menu == null) {
			menu = new RoboMenu(avg);
			avg.onCreateOptionsMenu(menu);
		}
		avg.onPrepareOptionsMenu(menu);
		// Because of short-circuiting, a hidden or disabled item is never selected and the result
		// is false.
		boolean result = menu.findItem(id).isVisible() && menu.findItem(id).isEnabled() && avg.onOptionsItemSelected(menu.findItem(id));
		avg.onOptionsMenuClosed(menu);
		AvgLauncher.tick();
		return result;
	}

	/** Presses a button of the dialog on top. */
	public static void click(int button) {
		AvgLauncher.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AvgLauncher.tick();
	}

	/** The first view of the tree of that type which matches. */
	public static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
		// Depth-first search: the view itself is tested before its children, and the children in
		// order.
		if (type.isInstance(view) && match.test(type.cast(view))) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first shown list of a screen whose adapter the given class holds. */
	public static AbsListView list(View view, Class<?> owner) {
		// A prefix of the class name also matches the owner's nested and anonymous adapters, such
		// as TCgMode$1.
		return find(view, AbsListView.class, list -> list.isShown() && list.getAdapter().getClass().getName().startsWith(owner.getName()));
	}

	/** Taps a row of a screen's list; a row that the list does not enable takes no tap. */
	public static void tapRow(Avg avg, Class<?> owner, int position) {
		AbsListView list = shownList(avg, owner);
		// A disabled row gets no click but still gets the tick.
		if (list.getAdapter().isEnabled(position)) {
			// A null convertView makes a new row view, and the position also serves as the id.
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		}
		AvgLauncher.tick();
	}

	/** Holds a finger on a row of a screen's list. */
	public static void longPressRow(Avg avg, Class<?> owner, int position) {
		AbsListView list = shownList(avg, owner);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		AvgLauncher.tick();
	}

	/** Waits until a screen's list is shown and settled. */
	public static AbsListView shownList(Avg avg, Class<?> owner) {
		AvgLauncher.waitUntil(() -> list(avg.getWindow().getDecorView(), owner) != null, 50);
		// 15 ticks let the list's opening animation finish before rows are used.
		AvgLauncher.tick(15);
		return list(avg.getWindow().getDecorView(), owner);
	}

	/** Waits until the title menu (phase 6) has settled and takes taps. */
	public static void toTitle(Avg avg) {
		AvgLauncher.tickUntil(avg, 6, 200);
		AvgLauncher.tick(10);
	}

	/** The storage folder as xml_setting names it. */
	public static File storage() {
		return new File(Environment.getExternalStorageDirectory(), "atled");
	}

	/** Puts a folder's files into the storage folder as a pack, as a download would. */
	public static void putPack(File folder, String... notImported) throws Exception {
		byte[][] pack = DataServer.pack(folder, Arrays.asList(notImported));
		storage().mkdirs();
		// The two parts of DataServer.pack become <folder>.mkh and <folder>.mkp in the storage
		// folder.
		Files.write(new File(storage(), folder.getName() + ".mkh").toPath(), pack[0]);
		Files.write(new File(storage(), folder.getName() + ".mkp").toPath(), pack[1]);
	}

	/**
	 * Runs a script as its author tries it: the script is put into the storage folder as script/test.src
	 * with the debug switch (testfile), the game is started from the title, and the debug screen's
	 * script jump runs "test". Returns when the script's first line is about to run.
	 */
	public static Avg runScript(String... lines) throws Exception {
		// The folder is named script, so the pack becomes script.mkh and script.mkp.
		File folder = Files.createTempDirectory("pack").resolve("script").toFile();
		folder.mkdirs();
		// Scripts are written in Shift_JIS, with a newline after the last line too.
		Files.write(new File(folder, "test.src").toPath(), String.join("\n", lines).concat("\n").getBytes(Charset.forName("Shift_JIS")));
		putPack(folder);
		// An empty testfile is enough to show the debug entry; TDebugTest checks that it is absent
		// without one.
		new FileOutputStream(new File(storage(), "testfile")).close();
		Avg avg = AvgLauncher.startDownloaded();
		toTitle(avg);
		// The first title entry starts the game, which then waits at phase 59.
		tap(avg, 250, 210);
		AvgLauncher.waitUntil(() -> avg.getPhase() == 59, 200);
		menu(avg, MenuIDDebug);
		// These two rows and the dialog's positive button make the script jump to test.
		tapRow(avg, TDebug.class, 7);
		tapRow(avg, TDebug.class, 1);
		click(DialogInterface.BUTTON_POSITIVE);
		// This tap passes the message at phase 59, so the jump takes effect.
		tap(avg, 320, 240);
		AvgLauncher.waitUntil(() -> avg.getPhase() != 59, 50);
		return avg;
	}
}
