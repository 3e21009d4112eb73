/*
 * Runs the raw-data and firmware-upgrade checks with IC type 6 selected, reusing helpers from
 * DataScreensTest and UpgraderTest. The upgrade test first feeds two images that must be refused,
 * each through refused, then signs a 48K image and expects it to be written.
 */
package com.prirorex.ft_tp_assistant;

import static com.prirorex.ft_tp_assistant.TestSupport.settings;
import static com.prirorex.ft_tp_assistant.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** IC type 6 on the stand-in with FT_CHIP=5x26 (its own surefire run). */
@RunWith(RobolectricTestRunner.class)
public class Chip5x26Test {
	/**
	 * This run's panel (src/test/resources/panel5x26.txt) has more Tx than Rx lines and negative
	 * samples; its lines are 42 bytes, so each read spans blocks 0 and 1.
	 */
	@Test
	public void rawDataReadsTheBlocksWithEightBytes() throws Exception {
		// The i2c_rw_byte values 8 and 134 give the eight-byte and the unlimited read modes named
		// by these two tests.
		DataScreensTest.rawData("6", "8");
	}

	@Test
	public void rawDataReadsTheBlocksWithUnlimitedBytes() throws Exception {
		DataScreensTest.rawData("6", "134");
	}

	/**
	 * A short image, or a 48K one without the signature, ends the try before the erase (and leaves
	 * no thread dying); a 48K image with it upgrades.
	 */
	@Test
	public void refusesAShortOrUnsignedImageAndUpgradesWithA48kImage() throws Exception {
		settings("ic_type", "6", "i2c_rw_byte", "134");
		byte[] image = new byte[48 * 1024];
		for (int i = 0; i < image.length; i++) {
			// A byte pattern that varies with the address; for example, i = 0x0102 gives 0x0102 ^
			// 0x01 = 0x0103, stored as the byte 0x03.
			image[i] = (byte) (i ^ (i >> 8));
		}
		refused(new byte[1000], "The Firmeware Legnth is not 48K");
		refused(image, "pbt_buf[0xbff0]!= 0x15 or pbt_buf[0xbff1]!= 0x79");

		// Sets the two bytes the refusal message names. The last two bytes get 0x12 and 0x87, the
		// values later passed to UpgraderTest.upgrade.
		image[0xbff0] = 0x15;
		image[0xbff1] = 0x79;
		image[image.length - 2] = 0x12;
		image[image.length - 1] = (byte) 0x87;
		FT_Upgrader a = UpgraderTest.pickImage(Robolectric.buildActivity(FT_Upgrader.class).setup().get(),
				"ft5x26_app.bin", image);
		UpgraderTest.upgrade(a, 0x12, 0x87);
	}

	private static void refused(byte[] image, String why) throws Exception {
		List<Throwable> died = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Every exception that escapes a thread is collected so the test can assert that none
		// died; the previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		FT_Upgrader s = UpgraderTest.pickImage(Robolectric.buildActivity(FT_Upgrader.class).setup().get(),
				"x_app.bin", image);
		try {
			s.findViewById(R.id.btn_download).performClick();
			// The Start button becoming enabled again marks the end of the try. Joining any
			// upgrade thread still alive lets a late exception reach the handler before died is
			// checked.
			waitFor("Start enabled again", () -> s.m_btnStart.isEnabled(), 20000);
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof FT_Upgrader.FTUpgradeThread) {
					t.join();
				}
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		// Comparing the list's text puts any exception into the failure message.
		assertEquals("[]", died.toString());
		TextView mark = (TextView) s.findViewById(R.id.progress_mark);
		assertEquals(why, mark.getText().toString());
	}
}
