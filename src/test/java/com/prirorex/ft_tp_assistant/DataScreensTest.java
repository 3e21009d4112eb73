/*
 * Drives the data screens through Robolectric on the test chip: register access, raw, differ,
 * noise, SNR, calibration and CB. It compares what they show and save with the sample panel's
 * frames from TestSupport.panel. Each test first sets preferences with settings, starts the
 * activity, then uses waitFor on the screen's background reading before checking table cells or
 * the files found by saved. rawData is shared with Chip5x26Test.
 */
package com.prirorex.ft_tp_assistant;

import static com.prirorex.ft_tp_assistant.TestSupport.cells;
import static com.prirorex.ft_tp_assistant.TestSupport.frames;
import static com.prirorex.ft_tp_assistant.TestSupport.lines;
import static com.prirorex.ft_tp_assistant.TestSupport.panel;
import static com.prirorex.ft_tp_assistant.TestSupport.saved;
import static com.prirorex.ft_tp_assistant.TestSupport.settings;
import static com.prirorex.ft_tp_assistant.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fts.jni.bridge.FT_Port_IIC;
import fts.jni.bridge.FT_Protocol;
import fts.jni.bridge.FT_Protocol_MCap;

import java.util.Arrays;
import java.util.List;

/** The data screens on the stand-in chip (FT_CHIP 7x26, IC type 3, I2C interface 1). */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {
	@Test
	public void rwRegisterWritesAndReadsBackHex() {
		settings();
		FT_RWRegister a = Robolectric.buildActivity(FT_RWRegister.class).setup().get();
		EditText addr = (EditText) a.findViewById(R.id.Edit_addr);
		EditText value = (EditText) a.findViewById(R.id.Edit_Value);
		// Hex digits without a prefix. Reading back "5a" after clearing the field shows the
		// written value came back from the register.
		addr.setText("9c");
		value.setText("5a");
		a.findViewById(R.id.Register_Write).performClick();
		assertEquals("write register successful!", ShadowToast.getTextOfLatestToast());
		value.setText("");
		a.findViewById(R.id.Register_Read).performClick();
		assertEquals("5a", value.getText().toString());

		// An empty value is refused on write and an empty address on read, each with its own
		// toast.
		value.setText("");
		a.findViewById(R.id.Register_Write).performClick();
		assertEquals("value is null! please input!", ShadowToast.getTextOfLatestToast());
		addr.setText("");
		a.findViewById(R.id.Register_Read).performClick();
		assertEquals("register addr is null! please input!", ShadowToast.getTextOfLatestToast());
	}

	/** Without the proc file the screens say so, and leaving them closes nothing that was not opened. */
	@Test
	public void rwRegisterAndRawDataWithoutTheProcFile() {
		// Interface 0 is the PROC interface (see SettingsTest); with no proc file, the open fails.
		settings("i2c_interface", "0");
		ActivityController<FT_RWRegister> c = Robolectric.buildActivity(FT_RWRegister.class).setup();
		FT_RWRegister a = c.get();
		((EditText) a.findViewById(R.id.Edit_addr)).setText("9c");
		((EditText) a.findViewById(R.id.Edit_Value)).setText("1");
		a.findViewById(R.id.Register_Write).performClick();
		assertEquals("iic isn't opened!", ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion sees the read's own toast, not the one left by the write.
		ShadowToast.reset();
		a.findViewById(R.id.Register_Read).performClick();
		assertEquals("iic isn't opened!", ShadowToast.getTextOfLatestToast());
		c.pause().destroy();
		// An empty log under this tag after destroy is how the test sees that nothing was closed.
		assertTrue(ShadowLog.getLogsForTag("FT_RawData").isEmpty());

		ActivityController<FT_RawData> raw = Robolectric.buildActivity(FT_RawData.class).setup();
		assertEquals("open device failed!", ShadowToast.getTextOfLatestToast());
		raw.pause().destroy();
		// A failed open makes the raw screen finish itself.
		assertTrue(raw.get().isFinishing());
	}

	/** A scan whose status read fails is no finished scan. */
	@Test
	public void scanFailsWhenTheStatusReadIsLost() {
		for (FT_Protocol p : new FT_Protocol[] { new FT_Protocol(), new FT_Protocol_MCap() }) {
			// Port whose reads return 0 until the first write, and -1 after it, so the scan starts
			// and then its status read is lost.
			p.m_Port = new FT_Port_IIC() {
				boolean scanning;

				@Override
				public int writeReg(int addr, int value) {
					scanning = true;
					return 1;
				}

				@Override
				public int readReg(int addr) {
					return scanning ? -1 : 0;
				}
			};
			// Both protocol classes must return a non-zero result here rather than report success.
			assertNotEquals(0, p.startScan(1));
		}
	}

	@Test
	public void rawDataShowsAndSavesThePanelFrames() throws Exception {
		rawData("3", "8");
	}

	@Test
	public void rawDataWithUnlimitedRwBytes() throws Exception {
		rawData("3", "134");
	}

	/** Each read scans once, so the dated file holds the panel's frames in turn. */
	static void rawData(String icType, String rwByte) throws Exception {
		// Frames are indexed [frame][tx][rx], so panel[0].length is the Tx count and
		// panel[0][0].length the Rx count.
		int[][][] panel = panel();
		// read_time 6 ends the screen after six reads, which is why the file must hold exactly six
		// frames.
		settings("ic_type", icType, "i2c_rw_byte", rwByte, "auto_save_data", true, "read_time", "6");
		ActivityController<FT_RawData> c = Robolectric.buildActivity(FT_RawData.class).setup();
		FT_RawData a = c.get();
		// Waits up to 3 s for a top-left cell other than "0", the sign that a frame has been
		// shown.
		waitFor("a frame in the table", () -> !cells(a.m_table)[0][0].equals("0"), 3000);
		String[][] shown = cells(a.m_table);
		assertEquals(panel[0].length, shown.length);
		assertEquals(panel[0][0].length, shown[0].length);
		boolean isFrame = false;
		// The reading may have moved on, so the shown table only has to equal one of the panel's
		// frames.
		for (int[][] frame : panel) {
			isFrame |= Arrays.deepEquals(shown, text(frame));
		}
		assertTrue(Arrays.deepToString(shown), isFrame);

		waitFor("the read-time limit to end the screen", a::isFinishing, 5000);
		waitFor("six saved frames", () -> frames(saved("_rawdata.txt")).size() == 6, 3000);
		List<int[][]> file = frames(saved("_rawdata.txt"));
		for (int i = 0; i < 6; i++) {
			// Frames are read in turn, so saved frame i is panel frame i modulo the frame count;
			// with 4 frames, the fifth saved frame is frame 0.
			assertArrayEquals(panel[i % panel.length], file.get(i));
		}
		c.pause().destroy();
	}

	@Test
	public void rawDataVolumeKeysScrollAndExitAndTheBackgroundColour() throws Exception {
		// With volume keys on, a short press of volume up only shows a hint and shifts the table;
		// a long press ends the screen. background_color 2 must give red.
		settings("volume_key", true, "volume_key_direction", false, "background_color", "2");
		ActivityController<FT_RawData> c = Robolectric.buildActivity(FT_RawData.class).setup();
		FT_RawData a = c.get();
		assertEquals(android.graphics.Color.RED,
				((android.graphics.drawable.ColorDrawable) a.findViewById(R.id.RawDataLinearLayout).getBackground()).getColor());
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
		assertEquals("Long Keypress for exit!", ShadowToast.getTextOfLatestToast());
		waitFor("the table from column 2", () -> a.m_table.srcTable.get(1).get("ItemText").equals("2"), 3000);
		assertTrue(!a.isFinishing());
		a.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_UP, up);
		assertTrue(a.isFinishing());
		c.pause().destroy();

		// With volume keys off, a volume key leaves the screen at once.
		settings("volume_key", false);
		ActivityController<FT_RawData> c2 = Robolectric.buildActivity(FT_RawData.class).setup();
		c2.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(c2.get().isFinishing());
		c2.pause().destroy();
	}

	@Test
	public void differDataIsTheChangeFromTheFirstFrame() throws Exception {
		int[][][] panel = panel();
		settings("auto_save_data", true);
		ActivityController<FT_DifferData> c = Robolectric.buildActivity(FT_DifferData.class).setup();
		waitFor("three saved frames", () -> frames(saved("_differ.txt")).size() >= 3, 5000);
		c.pause().destroy();
		List<int[][]> file = frames(saved("_differ.txt"));
		// Saved frame k-1 must equal |frame k - frame 0| cell by cell, e.g. 1200 then 1350 gives
		// 150; the first saved frame already belongs to panel frame 1.
		for (int k = 1; k <= 3; k++) {
			int[][] expected = new int[panel[0].length][panel[0][0].length];
			for (int t = 0; t < expected.length; t++) {
				for (int r = 0; r < expected[t].length; r++) {
					expected[t][r] = Math.abs(panel[k % panel.length][t][r] - panel[0][t][r]);
				}
			}
			assertArrayEquals(expected, file.get(k - 1));
		}
	}

	/** IC types 8 and 13 write a header line (data type, Tx, Rx) and, after the frames, the frame count. */
	@Test
	public void rawAndDifferFilesOfIcTypes8And13HaveHeadAndFrameSum() throws Exception {
		int[][][] panel = panel();
		// Header and count lines are "<type> <Tx> <Rx>"; a 10 by 16 panel gives the suffix " 10
		// 16".
		String size = " " + panel[0].length + " " + panel[0][0].length;
		settings("ic_type", "8", "auto_save_data", true, "read_time", "3");
		Robolectric.buildActivity(FT_RawData.class).setup();
		waitFor("the frame count", () -> lines(saved(".raw")).contains("3" + size), 5000);
		// The raw file starts with type 0 and the differ file with type 1; both end with the frame
		// count, 3, and the same size.
		assertEquals(Arrays.asList("0" + size, "3" + size), ends(saved(".raw")));
		assertEquals(3, frames(saved(".raw")).size());

		settings("ic_type", "13", "auto_save_data", true, "read_time", "3");
		Robolectric.buildActivity(FT_DifferData.class).setup();
		waitFor("the frame count", () -> lines(saved(".dif")).contains("3" + size), 5000);
		assertEquals(Arrays.asList("1" + size, "3" + size), ends(saved(".dif")));
		assertEquals(3, frames(saved(".dif")).size());
	}

	/** The first and last lines of a file. */
	private static List<String> ends(java.io.File f) {
		List<String> l = lines(f);
		return Arrays.asList(l.get(0), l.get(l.size() - 1));
	}

	@Test
	public void noiseDataTestsAndSaves() throws Exception {
		settings("noisedata_num", "8", "discard_num", "2");
		ActivityController<FT_NoiseData> c = Robolectric.buildActivity(FT_NoiseData.class).setup();
		FT_NoiseData a = c.get();
		a.findViewById(R.id.btn_noiseTest).performClick();
		// The button stays disabled while the test runs, and its re-enabling is the signal that
		// the noise table is done.
		assertTrue(!a.btn_noisetest.isEnabled());
		waitFor("the noise table", () -> a.btn_noisetest.isEnabled(), 5000);
		assertEquals(9, a.progress_noise.getProgress());
		// the touched nodes of the sample panel move by about 150 to 200, the others by a few
		assertTrue(a.NoiseData1[1][10] > 40);
		assertTrue(a.NoiseData1[0][0] < 5);
		assertEquals(String.format("%.2f", a.NoiseData1[1][10]), cells(a.table)[1][10]);

		a.findViewById(R.id.btn_savenoise).performClick();
		int[][] noise = frames(saved("_noisedata.txt")).get(0);
		// The table shows two decimals, while the saved file holds the integer part of the same
		// value.
		assertEquals((int) a.NoiseData1[1][10], noise[1][10]);
		c.destroy();
	}

	/** With and without the 200 ms refresh; the frames shown are taken off the queue. */
	@Test
	public void snrShowsDifferOverNoiseAndTheMaxLine() throws Exception {
		for (boolean fps : new boolean[] { false, true }) {
			settings("invalidate_fps", fps);
			fts.jni.bridge.FT_ConstData.InitNoiseData();
			fts.jni.bridge.FT_ConstData.NoiseData[1][10] = 2f;
			ActivityController<FT_SNR_Show> c = Robolectric.buildActivity(FT_SNR_Show.class).setup();
			FT_SNR_Show a = c.get();
			// the touched frames lift rows 2-3, columns 11-12 (1-based) by 150 to 200
			waitFor("the max SNR of a touched frame", () -> a.text_snr.getText().toString().matches(
					"The Max SNR:   \\d{3}\\.\\d+   Tx:  [23]   Rx:  1[12]"), 5000);
			// the table shows the frame of that line
			float differ = Float.parseFloat(cells(a.table)[1][10]) * 2;
			assertTrue(differ > 100);
			// After a second with the main looper idled, fewer than five frames may be waiting, in
			// both refresh modes.
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
			assertTrue(a.m_QueueBuf.size() < 5);
			c.pause().destroy();
		}
	}

	@Test
	public void calibrationFillsTheColumnsAndStores() throws Exception {
		int[][][] panel = panel();
		settings();
		ActivityController<FT_Calibration> c = Robolectric.buildActivity(FT_Calibration.class).setup();
		FT_Calibration a = c.get();
		a.findViewById(R.id.btn_CalibrationTest).performClick();
		android.widget.TextView text = (android.widget.TextView) a.findViewById(R.id.txt_CalText);
		waitFor("the calibration", () -> text.getText().toString().equals("Start Clb Finished"), 5000);
		// the stand-in's rule: a column's mean over the scanned frame, divided by 16
		for (int col = 0; col < panel[0][0].length; col++) {
			int sum = 0;
			for (int[] line : panel[0]) {
				sum += line[col];
			}
			// Integer division twice; for example, a column sum of 9600 over 10 lines gives 960,
			// then 60.
			assertEquals(String.valueOf(sum / panel[0].length / 16), cells(a.table)[0][col]);
		}
		a.findViewById(R.id.btn_CalibrationSave).performClick();
		waitFor("the store", () -> text.getText().toString().equals("Store Clb Finished"), 5000);
		// After the store, the test button is usable again.
		assertTrue(a.findViewById(R.id.btn_CalibrationTest).isEnabled());
		c.destroy();
	}

	@Test
	public void calibrationReportsALostChip() throws Exception {
		settings();
		FT_Calibration a = Robolectric.buildActivity(FT_Calibration.class).setup().get();
		// Closing the device under the open screen makes both the scan and the store fail, and
		// each failure re-enables the button that was pressed.
		fts.jni.bridge.jni_iic.closedevice();
		a.findViewById(R.id.btn_CalibrationTest).performClick();
		android.widget.TextView text = (android.widget.TextView) a.findViewById(R.id.txt_CalText);
		waitFor("the error", () -> text.getText().toString().equals("Start Scan Error"), 5000);
		assertTrue(a.findViewById(R.id.btn_CalibrationTest).isEnabled());
		a.findViewById(R.id.btn_CalibrationSave).performClick();
		waitFor("the store error", () -> text.getText().toString().equals("Store Clb Error"), 5000);
		assertTrue(a.findViewById(R.id.btn_CalibrationSave).isEnabled());
	}

	@Test
	public void cbDataSizesItsTableAndSavesIt() throws Exception {
		int[][][] panel = panel();
		settings("auto_save_data", true);
		FT_CBData a = Robolectric.buildActivity(FT_CBData.class).setup().get();
		// One table row per Tx line; the saved frame keeps the panel's Tx and Rx size.
		assertEquals(panel[0].length, cells(a.m_table).length);
		List<int[][]> file = frames(saved("_cb.txt"));
		assertEquals(panel[0].length, file.get(0).length);
		assertEquals(panel[0][0].length, file.get(0)[0].length);
	}

	private static String[][] text(int[][] frame) {
		// Turns a frame into the cell strings the table holds, for deepEquals.
		String[][] s = new String[frame.length][frame[0].length];
		for (int t = 0; t < frame.length; t++) {
			for (int r = 0; r < frame[t].length; r++) {
				s[t][r] = String.valueOf(frame[t][r]);
			}
		}
		return s;
	}
}
