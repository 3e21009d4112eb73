/*
 * Helpers the Robolectric tests share to set up preferences, pump the main looper and read back
 * what the app produced. Preferences are written, committed and loaded into FT_Settings before a
 * test builds its activity. Later checks read the files the app saved to external storage, a panel
 * file of raw frames, or the rows behind a GVTable.
 */
package com.prirorex.ft_tp_assistant;

import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: settings as the user stores them, the sample panel, waiting. */
class TestSupport {
	/** Stores settings the way the Settings screen does and loads them as MainActivity does. */
	static void settings(Object... keyValues) {
		// External storage is marked mounted so code that checks the storage state finds it
		// available, and saved() can list the directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Defaults are written first, so a pair passed in with the same key replaces them.
		// Auto-save stays off unless a test turns it on.
		e.putString("i2c_interface", "1").putString("ic_type", "3").putString("i2c_rw_byte", "8")
				.putBoolean("auto_save_data", false).putString("read_time", "0");
		// keyValues alternates key and value, so an odd count throws on the last key. Booleans are
		// stored as booleans and everything else as its toString.
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] instanceof Boolean) {
				e.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
			} else {
				e.putString((String) keyValues[i], keyValues[i + 1].toString());
			}
		}
		// commit() writes synchronously, so FT_Settings.Init on the next line reads the new
		// values.
		e.commit();
		FT_Settings.Init(RuntimeEnvironment.getApplication());
	}

	/** The stand-in's panel (FT_PANEL, else the sample): frames of tx lines of rx values. */
	static int[][][] panel() throws Exception {
		String path = System.getenv().getOrDefault("FT_PANEL", "stubs/panel.txt");
		// The file holds tx, then rx, then the values, all split on whitespace.
		String[] words = new String(Files.readAllBytes(Paths.get(path))).trim().split("\\s+");
		int tx = Integer.parseInt(words[0]), rx = Integer.parseInt(words[1]);
		// Values left over that do not fill a whole frame are ignored. For example, tx 2, rx 3 and
		// 14 values give 14/6 = 2 frames, and the last 2 values are dropped.
		int frames = (words.length - 2) / (tx * rx);
		int[][][] p = new int[frames][tx][rx];
		for (int i = 0; i < frames * tx * rx; i++) {
			// Flat index i maps to frame i/(tx*rx), row i/rx%tx and column i%rx. With tx 2 and rx
			// 3, i = 7 lands in frame 1, row 0, column 1.
			p[i / (tx * rx)][i / rx % tx][i % rx] = Integer.parseInt(words[2 + i]);
		}
		return p;
	}

	/** Runs the main looper until the condition holds, as the UI thread would. */
	static void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException {
		// The looper is idled before each check, so UI work posted by other threads runs. The
		// condition is polled every 20 ms, and the test fails on timeout instead of returning.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** The newest file in external storage whose name ends with the suffix. */
	static File saved(String suffix) {
		File found = null;
		File[] files = Environment.getExternalStorageDirectory().listFiles();
		for (File f : files == null ? new File[0] : files) {
			// Among matching files, the name greatest in string order wins. The result is null
			// when nothing matches or the directory cannot be listed.
			if (f.getName().endsWith(suffix) && (found == null || f.getName().compareTo(found.getName()) > 0)) {
				found = f;
			}
		}
		return found;
	}

	/** Frames of a saved data file (none before it exists): rows of numbers, frames apart by blank lines. */
	static List<int[][]> frames(File f) {
		List<int[][]> frames = new ArrayList<int[][]>();
		List<int[]> rows = new ArrayList<int[]>();
		for (String line : lines(f)) {
			// A blank line closes the current frame, and repeated blank lines add nothing because
			// rows is empty. Only frames followed by a blank line are returned.
			if (line.trim().isEmpty()) {
				if (!rows.isEmpty()) {
					frames.add(rows.toArray(new int[0][]));
				}
				rows.clear();
				continue;
			}
			String[] w = line.trim().split("\\s+");
			int[] row = new int[w.length];
			for (int i = 0; i < w.length; i++) {
				// Values are parsed as floats and truncated toward zero, so "12.7" gives 12 and
				// "-3.5" gives -3.
				row[i] = (int) Float.parseFloat(w[i]);
			}
			rows.add(row);
		}
		return frames;
	}

	/** The lines of a saved file (none before it exists). */
	static List<String> lines(File f) {
		try {
			// A null file gives an empty list. An IOException is rethrown unchecked, so callers
			// inside lambdas need no throws clause.
			return f == null ? new ArrayList<String>() : Files.readAllLines(f.toPath());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** The table's data rows as shown: the header row and each row's number left out. */
	static String[][] cells(GVTable table) {
		List<HashMap<String, String>> src = table.srcTable;
		// srcTable is row-major, with TableColCount+1 entries per row. Its first row is the
		// header, and each row's first cell is its number. For example, TableColCount 3 and 12
		// entries give cols 4 and rows 12/4-1 = 2.
		int cols = table.TableColCount + 1, rows = src.size() / cols - 1;
		String[][] out = new String[rows][cols - 1];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols - 1; c++) {
				// Data row r, column c sits at (r+1)*cols+c+1. With cols 4, r 0 and c 0, that is
				// entry 5.
				out[r][c] = src.get((r + 1) * cols + c + 1).get("ItemText");
			}
		}
		return out;
	}
}
