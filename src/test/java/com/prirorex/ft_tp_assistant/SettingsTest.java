/*
 * Checks FT_Settings end to end: summaries built from stored preferences, changes made through
 * each preference's change listener, and the static fields those changes set. It also checks that
 * Init reads the values back from storage after the fields were overwritten. choose and
 * UpgraderTest.edit play the user's dialog input.
 */
package com.prirorex.ft_tp_assistant;

import static com.prirorex.ft_tp_assistant.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void summariesChangesAndReadBack() {
		// Preset values cover each summary form: slave_addr with an 0x prefix, and discard_num
		// inside its own sentence. Interface 0 (PROC) leaves i2c_index disabled.
		settings("i2c_interface", "0", "slave_addr", "70", "background_color", "5", "discard_num", "10",
				"custom_tx", "9", "custom_rx", "15", "noisedata_num", "64", "i2c_index", "2");
		FT_Settings s = Robolectric.buildActivity(FT_Settings.class).setup().get();
		assertEquals("[FT5x16]  click to change", s.findPreference("ic_type").getSummary());
		assertEquals("[PROC]  click to change", s.findPreference("i2c_interface").getSummary());
		assertEquals("[i2c-2]  click to change", s.findPreference("i2c_index").getSummary());
		assertFalse(s.findPreference("i2c_index").isEnabled());
		assertEquals("[8 bytes]  click to change", s.findPreference("i2c_rw_byte").getSummary());
		assertEquals("[0x70]", s.findPreference("slave_addr").getSummary());
		assertEquals("[0]  click to change", s.findPreference("read_time").getSummary());
		assertEquals("[Noise]  click to change", s.findPreference("background_color").getSummary());
		assertEquals("dismiss [10] fps when get basedata", s.findPreference("discard_num").getSummary());
		assertEquals("[9]  click to change", s.findPreference("custom_tx").getSummary());
		assertEquals("[15]  click to change", s.findPreference("custom_rx").getSummary());
		assertEquals("[64]  click to change", s.findPreference("noisedata_num").getSummary());

		// Entry 9 of ic_type is FT7x26 and sets m_iICType to 9; entry 1 of i2c_rw_byte sets 0x86,
		// which is 134.
		choose(s, "ic_type", 9);
		choose(s, "i2c_interface", 1);
		choose(s, "i2c_rw_byte", 1);
		UpgraderTest.edit(s, "slave_addr", "38");
		UpgraderTest.edit(s, "read_time", "120");
		s.findPreference("auto_save_data").performClick(s.getPreferenceScreen());
		assertEquals(9, FT_Settings.m_iICType);
		assertEquals(0x86, FT_Settings.m_iIICRWByte);
		assertEquals("[FT7x26]  click to change", s.findPreference("ic_type").getSummary());
		// Choosing interface 1 enables the i2c_index choice again.
		assertTrue(s.findPreference("i2c_index").isEnabled());
		assertEquals("[0x38]", s.findPreference("slave_addr").getSummary());
		assertEquals("[120]  click to change", s.findPreference("read_time").getSummary());
		assertTrue(FT_Settings.m_bAutoSaveData);
		// an emptied number is refused, and the value stays
		UpgraderTest.edit(s, "read_time", "");
		assertEquals(120, FT_Settings.m_iReadTime);
		assertEquals("[120]  click to change", s.findPreference("read_time").getSummary());

		// Every field gets a different value, so the checks after Init pass only if Init took each
		// value from the saved preferences.
		FT_Settings.m_iICType = 3;
		FT_Settings.m_iIICInterface = 0;
		FT_Settings.m_iSlaveAddr = 0x70;
		FT_Settings.m_iReadTime = 0;
		FT_Settings.m_bAutoSaveData = false;
		FT_Settings.Init(RuntimeEnvironment.getApplication());
		assertEquals(9, FT_Settings.m_iICType);
		assertEquals(1, FT_Settings.m_iIICInterface);
		assertEquals(0x38, FT_Settings.m_iSlaveAddr);
		assertEquals(120, FT_Settings.m_iReadTime);
		assertTrue(FT_Settings.m_bAutoSaveData);
	}

	/** What the list dialog does with the entry tapped: ask the listener, then keep the value. */
	private static void choose(FT_Settings s, String key, int index) {
		ListPreference p = (ListPreference) s.findPreference(key);
		// The entry value at index is what gets stored, not the entry text shown in the list.
		String value = p.getEntryValues()[index].toString();
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
			p.setValue(value);
		}
	}
}
