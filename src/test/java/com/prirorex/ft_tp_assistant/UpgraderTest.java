/*
 * Runs FT_Upgrader end to end. An image is written to external storage and picked through
 * FileDialog, and the dialog's result is handed back to the upgrader. The upgrade then runs
 * against the device behind jni_iic while the test polls the progress label and version labels.
 * Other tests cover the error paths, the spinners that rewrite FT_Settings and reopen the device,
 * and FT_Upgrader_Settings' preferences, which persist and reload through Init. Each test calls
 * settings() before building its activity.
 */
package com.prirorex.ft_tp_assistant;

import static com.prirorex.ft_tp_assistant.TestSupport.settings;
import static com.prirorex.ft_tp_assistant.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirorex.tp.upgrade.FT_Upgrade_Base;

import fts.jni.bridge.jni_iic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** The upgrade tool on the stand-in (FT_CHIP 7x26, I2C interface 1). */
@RunWith(RobolectricTestRunner.class)
public class UpgraderTest {
	/** Writes an image and picks it through FileDialog, as the Open button does. */
	static FT_Upgrader pickImage(FT_Upgrader a, String name, byte[] image) throws Exception {
		// The image goes in a fw folder at the storage root, so the dialog is walked into fw/
		// before the file is chosen.
		File dir = new File(Environment.getExternalStorageDirectory(), "fw");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(image);
		}
		a.findViewById(R.id.btn_openfile).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		// No path has been typed yet, so the extra is empty and the dialog opens where fw/ is
		// listed.
		assertEquals("", open.getStringExtra("filepath"));
		FileDialog d = Robolectric.buildActivity(FileDialog.class, open).setup().get();
		click(d, "fw/");
		click(d, name);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// The two activities are built separately, so the dialog's result is delivered to the
		// upgrader by hand.
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		return a;
	}

	static void click(FileDialog d, String name) {
		ListView list = d.getListView();
		// The entry is found by its text in the adapter: folders carry a trailing slash and the
		// parent is "..". A missing name fails with AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Starts the upgrade and waits for the stand-in's answer in the marks and labels. */
	static void upgrade(FT_Upgrader a, int version, int vid) throws Exception {
		a.findViewById(R.id.btn_download).performClick();
		// Start is disabled while the upgrade runs and is enabled again once it ends.
		assertFalse(a.m_btnStart.isEnabled());
		TextView mark = (TextView) a.findViewById(R.id.progress_mark);
		// The wait lasts up to 60 s. The mark gives the version in hex without padding (0x21 shows
		// as "21"), while the version labels use 0x%02x.
		waitFor("the upgrade", () -> mark.getText().toString().startsWith("upgrade successful!"), 60000);
		assertEquals("upgrade successful! FW Ver:" + Integer.toHexString(version), mark.getText().toString());
		waitFor("Start enabled", () -> a.m_btnStart.isEnabled(), 2000);
		assertEquals(String.format("0x%02x", version), ((TextView) a.findViewById(R.id.Curr_FWVer)).getText().toString());
		assertEquals(String.format("0x%02x", vid), ((TextView) a.findViewById(R.id.Curr_TPVID)).getText().toString());
	}

	@Test
	public void upgradesAnFt7x26WithASmallImage() throws Exception {
		// 134 is 0x86, the value the rw-byte spinner stores at position 1.
		settings("ic_type", "9", "i2c_rw_byte", "134", "delay_readid", "3", "delay_reset", "100");
		byte[] image = new byte[1000];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		// The last two bytes are the version and vendor ID asserted after the upgrade.
		image[998] = 0x21;
		image[999] = 0x5a;
		FT_Upgrader a = pickImage(Robolectric.buildActivity(FT_Upgrader.class).setup().get(), "fw_app.bin", image);
		upgrade(a, 0x21, 0x5a);
		// the upgrader settings reach the upgrader
		assertEquals(3, field(a.m_Upgrade, "delay_ReadID"));
		assertEquals(100, field(a.m_Upgrade, "delay_Reset"));
	}

	@Test
	public void wrongChipEndsAfterTwentyReadIdRounds() throws Exception {
		settings("ic_type", "6", "i2c_rw_byte", "134");
		// A 48 KB image of zeros. The run ends at the read-ID check, so the content is never used.
		FT_Upgrader a = pickImage(Robolectric.buildActivity(FT_Upgrader.class).setup().get(), "fw_app.bin", new byte[48 * 1024]);
		a.findViewById(R.id.btn_download).performClick();
		waitFor("Start enabled again", () -> a.m_btnStart.isEnabled(), 20000);
		// the stand-in answers read-ID with 0x79 0x16, which the FT5x26 upgrader does not take
		assertEquals("check READ-ID", FT_Upgrade_Base.strMark);
	}

	@Test
	public void startWithoutAFileSaysSo() {
		settings("ic_type", "9");
		FT_Upgrader a = Robolectric.buildActivity(FT_Upgrader.class).setup().get();
		a.findViewById(R.id.btn_download).performClick();
		assertEquals("file path is null!please input or select", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFileNotNamedAppBinIsWarnedOfAndKept() throws Exception {
		settings("ic_type", "9");
		FT_Upgrader a = pickImage(Robolectric.buildActivity(FT_Upgrader.class).setup().get(), "fw.img", new byte[16]);
		// The warning shows, but the picked path is still kept in the file field.
		AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("the file name is not xxx_app.bin, please check the file.", shadowOf(warn).getMessage().toString());
		assertTrue(((EditText) a.findViewById(R.id.editfilepath)).getText().toString().endsWith("/fw/fw.img"));
	}

	@Test
	public void fileDialogGoesUpAndBackCancels() throws Exception {
		settings();
		File dir = new File(Environment.getExternalStorageDirectory(), "fw");
		dir.mkdirs();
		File image = new File(dir, "a_app.bin");
		image.createNewFile();
		Intent open = new Intent().putExtra("filepath", image.getPath());
		FileDialog d = Robolectric.buildActivity(FileDialog.class, open).setup().get();
		// Opening at a file path titles the dialog with that file's folder. ".." then moves up to
		// its parent.
		assertEquals(dir.getAbsolutePath(), d.getTitle().toString());
		click(d, "..");
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), d.getTitle().toString());
		d.onBackPressed();
		assertTrue(d.isFinishing());
		// Back finishes the dialog with RESULT_CANCELED, so the caller gets no path.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
	}

	@Test
	public void spinnersChangeTheSettingsAndReopenTheDevice() {
		settings("ic_type", "3");
		FT_Upgrader a = Robolectric.buildActivity(FT_Upgrader.class).setup().get();
		// The labels asserted next show what the reopened device reads from 0xA6 (version) and
		// 0xA8 (vendor ID).
		jni_iic.WriteTPReg(0xA6, 0x33);
		jni_iic.WriteTPReg(0xA8, 0x44);
		select(a, R.id.ICType_spin, 9);
		assertEquals(9, FT_Settings.m_iICType);
		assertEquals("0x33", ((TextView) a.findViewById(R.id.Curr_FWVer)).getText().toString());
		assertEquals("0x44", ((TextView) a.findViewById(R.id.Curr_TPVID)).getText().toString());

		select(a, R.id.i2cinterface_spin, 0);
		assertEquals(0, FT_Settings.m_iIICInterface);
		// Interface 0 fails to open, so a toast appears, the index spinner is disabled and the
		// version reads 0xff.
		assertEquals("open device failed!", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.i2cindex_spin).isEnabled());
		assertEquals("0xff", ((TextView) a.findViewById(R.id.Curr_FWVer)).getText().toString());

		// Switching back to interface 1 reopens the device, so the version again reads 0x33.
		select(a, R.id.i2cinterface_spin, 1);
		select(a, R.id.i2cindex_spin, 2);
		assertEquals(2, FT_Settings.m_iIICIndex);
		assertEquals("0x33", ((TextView) a.findViewById(R.id.Curr_FWVer)).getText().toString());
		select(a, R.id.i2crwbyte_spin, 1);
		assertEquals(0x86, FT_Settings.m_iIICRWByte);
		((EditText) a.findViewById(R.id.Edit_Slaveaddr)).setText("38");
		// The slave address is parsed as hex while it is typed, so "38" becomes 0x38.
		assertEquals(0x38, FT_Settings.m_iSlaveAddr);
	}

	@Test
	public void upgraderSettingsShowKeepAndReadBack() {
		settings("start_address", "7c00", "delay_reset", "2300");
		FT_Upgrader a = Robolectric.buildActivity(FT_Upgrader.class).setup().get();
		a.findViewById(R.id.btn_more_setting).performClick();
		Intent more = shadowOf(a).getNextStartedActivity();
		FT_Upgrader_Settings s = Robolectric.buildActivity(FT_Upgrader_Settings.class, more).setup().get();
		// start_address is shown upper-cased in brackets, and the delays get a "  ms" suffix.
		assertEquals("[7C00]", s.findPreference("start_address").getSummary());
		assertEquals("[2300]  ms", s.findPreference("delay_reset").getSummary());
		edit(s, "delay_aa", "25");
		edit(s, "file_length", "400");
		assertEquals("[25]  ms", s.findPreference("delay_aa").getSummary());
		assertEquals("[400]", s.findPreference("file_length").getSummary());
		// an emptied field is refused, and the value stays
		edit(s, "delay_aa", "");
		assertEquals(25, FT_Upgrader_Settings.m_iDelayAA);
		// The statics are zeroed so Init must reload them from preferences, which proves the edits
		// were stored. file_length "400" comes back as 0x400, so it is read as hex.
		FT_Upgrader_Settings.m_iDelayAA = 0;
		FT_Upgrader_Settings.m_iFileLength = 0;
		FT_Upgrader_Settings.Init(RuntimeEnvironment.getApplication());
		assertEquals(25, FT_Upgrader_Settings.m_iDelayAA);
		assertEquals(0x400, FT_Upgrader_Settings.m_iFileLength);
	}

	/** Opens the preference's dialog, types the value and presses OK. */
	static void edit(android.preference.PreferenceActivity s, String key, String value) {
		EditTextPreference p = (EditTextPreference) s.findPreference(key);
		// performClick opens the preference's dialog. OK stores the text, and idling the looper
		// runs the work that follows before the caller checks.
		p.performClick(s.getPreferenceScreen());
		p.getEditText().setText(value);
		((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void select(Activity a, int id, int position) {
		Spinner s = (Spinner) a.findViewById(id);
		s.setSelection(position);
		// Idling the looper lets the selection callback update FT_Settings before the caller's
		// checks.
		ShadowLooper.idleMainLooper();
		assertEquals(position, s.getSelectedItemPosition());
	}

	static int field(Object o, String name) throws Exception {
		// The field is looked up on FT_Upgrade_Base, so the object may be any subclass instance.
		// setAccessible allows reading private fields.
		Field f = FT_Upgrade_Base.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}
}
