package com.prirorex.ft_tp_assistant;

import static com.prirorex.ft_tp_assistant.TestSupport.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IC type 6 on the stand-in with FT_CHIP=5x26 (its own surefire run). */
@RunWith(RobolectricTestRunner.class)
public class Chip5x26Test {
	/** The sample panel's lines are 48 bytes, so each read spans blocks 0 and 1. */
	@Test
	public void rawDataReadsTheBlocksWithEightBytes() throws Exception {
		DataScreensTest.rawData("6", "8");
	}

	@Test
	public void rawDataReadsTheBlocksWithUnlimitedBytes() throws Exception {
		DataScreensTest.rawData("6", "134");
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
}
