package com.prirorex.ft_tp_assistant;

import static com.prirorex.ft_tp_assistant.TestSupport.frames;
import static com.prirorex.ft_tp_assistant.TestSupport.panel;
import static com.prirorex.ft_tp_assistant.TestSupport.saved;
import static com.prirorex.ft_tp_assistant.TestSupport.settings;
import static com.prirorex.ft_tp_assistant.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** IC type 6 on the stand-in with FT_CHIP=5x26 (its own surefire run). */
@RunWith(RobolectricTestRunner.class)
public class Chip5x26Test {
	@Test
	public void rawDataReadsTheBlocksWithEightBytes() throws Exception {
		rawData("8");
	}

	@Test
	public void rawDataReadsTheBlocksWithUnlimitedBytes() throws Exception {
		rawData("134");
	}

	/** The sample panel's lines are 48 bytes, so each read spans blocks 0 and 1. */
	private void rawData(String rwByte) throws Exception {
		int[][][] panel = panel();
		settings("ic_type", "6", "i2c_rw_byte", rwByte, "auto_save_data", true, "read_time", "5");
		FT_RawData a = Robolectric.buildActivity(FT_RawData.class).setup().get();
		waitFor("the read-time limit to end the screen", a::isFinishing, 5000);
		File file = saved("_rawdata.txt");
		waitFor("five saved frames", () -> count(file) == 5, 3000);
		List<int[][]> saved = frames(file);
		for (int i = 0; i < 5; i++) {
			assertArrayEquals(panel[i % panel.length], saved.get(i));
		}
	}

	@Test
	public void upgradesWithA48kImage() throws Exception {
		settings("ic_type", "6", "i2c_rw_byte", "134");
		byte[] image = new byte[48 * 1024];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i ^ (i >> 8));
		}
		image[0xbff0] = 0x15;
		image[0xbff1] = 0x79;
		image[image.length - 2] = 0x12;
		image[image.length - 1] = (byte) 0x87;
		FT_Upgrader a = UpgraderTest.pickImage(Robolectric.buildActivity(FT_Upgrader.class).setup().get(),
				"ft5x26_app.bin", image);
		UpgraderTest.upgrade(a, 0x12, 0x87);
	}

	private static int count(File f) {
		try {
			return frames(f).size();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
