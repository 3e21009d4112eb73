/*
 * Holds the firmware upgrade settings in public static fields that other code reads, backed by the
 * default SharedPreferences, and shows some of them on a preference screen. Init must run before
 * SaveUpgradeSettings, because Init fetches the preferences and creates the shared editor that the
 * save uses. onCreate loads the screen from XML and sets up six text fields with a length cap, a
 * key listener and a change listener. That listener parses each accepted entry into its static
 * field and refreshes the summaries. Delays are stored as decimal text, while start address and
 * file length are stored as hex text.
 */
package com.prirorex.ft_tp_assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputFilter;

import ft.ui.FTActivityPreference;
import ft.ui.FTNumberKeyListener;

public class FT_Upgrader_Settings extends FTActivityPreference{
	private static final String TAG = "FT_Upgrader_Settings";
	private static final String STRING_IC_TYPE = "ic_type";
	private static final String STRING_IIC_INTERFACE = "i2c_interface";
	private static final String STRING_IIC_INDEX = "i2c_index";
	private static final String STRING_IIC_RW_BYTE = "i2c_rw_byte";
	private static final String STRING_SLAVE_ADDR = "slave_addr";
	private static final String STRING_AUTOCLB = "autoclb";
	
	private static final String STRING_FLASHTYPE = "flash_type";
	private static final String STRING_SYSCLK = "sysclk";
	private static final String STRING_DELAY_AA = "delay_aa";
	private static final String STRING_DELAY_55 = "delay_55";
	private static final String STRING_DELAY_READID = "delay_readid";
	private static final String STRING_DELAY_RESET = "delay_reset";
	private static final String STRING_START_ADDRESS = "start_address";
	private static final String STRING_FILE_LENGTH = "file_length";
	
	/**
	 * These are the defaults used when a key is missing from storage; Init replaces them with
	 * stored values.
	 */
	public static boolean m_bAutoCLB = false;
	public static int m_iOperation = 0;
	public static int m_iFlashType = 0;
	public static int m_iSysCLK = 1;
	public static int m_iDelayAA = 10;
	public static int m_iDelay55 = 10;
	public static int m_iDelayReadID = 10;
	public static int m_iDelayReset = 2300;
	public static int m_iStartAddress = 0x7c00;
	public static int m_iFileLength = 0x3f8;

	/**
	 * Set only by Init and shared by every instance and by the static save method.
	 */
	private static SharedPreferences sp = null;
	private static SharedPreferences.Editor m_Editor;
    
    /**
     * Each of the six text fields gets a new listener, a length cap and a key listener. The
     * listener refreshes summaries through this instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
	   super.onCreate(savedInstanceState);
	   
	   // Load the form resources
	   addPreferencesFromResource(R.xml.upgrade_settings);
	   
	   EditTextPreference editPre = (EditTextPreference)findPreference(STRING_DELAY_AA);
	   editPre.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
	   // Six decimal digits cap a delay at 999999 ms.
	   editPre.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
	   editPre.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.DEX));
	   
	   editPre = (EditTextPreference)findPreference(STRING_DELAY_55);
	   editPre.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
	   editPre.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
	   editPre.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.DEX));
	   
	   editPre = (EditTextPreference)findPreference(STRING_DELAY_READID);
	   editPre.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
	   editPre.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
	   editPre.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.DEX));
	   
	   editPre = (EditTextPreference)findPreference(STRING_DELAY_RESET);
	   editPre.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
	   editPre.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
	   editPre.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.DEX));
	   
	   editPre = (EditTextPreference)findPreference(STRING_START_ADDRESS);
	   editPre.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
	   // Four hex digits cap start address and file length at FFFF, which is 65535.
	   editPre.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
	   editPre.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.HEX));
	   
	   editPre = (EditTextPreference)findPreference(STRING_FILE_LENGTH);
	   editPre.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
	   editPre.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
	   editPre.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.HEX));
	   
	   // Fills the summaries from the static fields, so stored values show only if Init has
	   // already loaded them.
	   UpdateOptionView();
	}
    
	/**
	 * Reads each key with the field's current value as the default, so a missing key leaves that
	 * field unchanged.
	 */
	public static void Init(Context context)
	{
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		m_Editor = sp.edit(); 
		
		m_bAutoCLB = sp.getBoolean(STRING_AUTOCLB, m_bAutoCLB);
		m_iFlashType = sp.getInt(STRING_FLASHTYPE, m_iFlashType);
		m_iSysCLK = sp.getInt(STRING_SYSCLK, m_iSysCLK);
		// The default is turned into text so parseInt sees the same form as a stored value; with
		// nothing stored, "10" parses back to 10.
		m_iDelayAA = Integer.parseInt(sp.getString(STRING_DELAY_AA, m_iDelayAA+""),10);
		m_iDelay55 = Integer.parseInt(sp.getString(STRING_DELAY_55, m_iDelay55+""),10);
		m_iDelayReadID = Integer.parseInt(sp.getString(STRING_DELAY_READID, m_iDelayReadID+""),10);
		m_iDelayReset = Integer.parseInt(sp.getString(STRING_DELAY_RESET, m_iDelayReset+""),10);
		// Hex round trip: the default 0x7c00 becomes "7c00" and parses back to 31744, and file
		// length 0x3f8 becomes "3f8" and parses back to 1016.
		m_iStartAddress = Integer.parseInt(sp.getString(STRING_START_ADDRESS, Integer.toHexString(m_iStartAddress)),16);
		m_iFileLength = Integer.parseInt(sp.getString(STRING_FILE_LENGTH, Integer.toHexString(m_iFileLength)),16);
       	
		DebugFunc.d_showLog(TAG,"m_bAutoCLB:"+m_bAutoCLB);
       	DebugFunc.d_showLog(TAG,"m_iFlashType:"+m_iFlashType);
		DebugFunc.d_showLog(TAG,"m_iSysCLK:"+m_iSysCLK);
		DebugFunc.d_showLog(TAG,"m_iDelayAA:"+m_iDelayAA);
		DebugFunc.d_showLog(TAG,"m_iDelay55:"+m_iDelay55);
		DebugFunc.d_showLog(TAG,"m_iDelayReadID:"+m_iDelayReadID);
		DebugFunc.d_showLog(TAG,"m_iStartAddress:"+m_iStartAddress);
		DebugFunc.d_showLog(TAG,"m_iFileLength:"+m_iFileLength);
	}
	
	/**
	 * Writes the IC settings taken from FT_Settings plus the three options that have no text field
	 * here. The six text fields are stored by the preference framework when the listener accepts a
	 * change.
	 */
	public static void SaveUpgradeSettings()
	{
		m_Editor.putString(STRING_IC_TYPE,FT_Settings.m_iICType+"");
		m_Editor.putString(STRING_IIC_INTERFACE,FT_Settings.m_iIICInterface+"");
		m_Editor.putString(STRING_IIC_INDEX,FT_Settings.m_iIICIndex+"");
		m_Editor.putString(STRING_IIC_RW_BYTE,FT_Settings.m_iIICRWByte+"");
		// Only the slave address is written as hex text, so 0x70 becomes "70"; the other IC values
		// are decimal text.
		m_Editor.putString(STRING_SLAVE_ADDR,Integer.toHexString(FT_Settings.m_iSlaveAddr));
		m_Editor.putBoolean(STRING_AUTOCLB, m_bAutoCLB);
		m_Editor.putInt(STRING_FLASHTYPE, m_iFlashType);
		m_Editor.putInt(STRING_SYSCLK, m_iSysCLK);
		// commit writes to storage synchronously before it returns.
		m_Editor.commit();
	}
	
	/**
	 * A non-static inner class, so it can call the activity's UpdateOptionView.
	 */
	class OnFTPreferenceChangeListener implements Preference.OnPreferenceChangeListener
	{
		/**
		 * Chooses the parse by preference key: delay keys parse as decimal, and address and length
		 * parse as hex, so "7C00" gives 31744. A key not listed is accepted without changing any
		 * field.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			try {
			if(preference.getKey().equals(STRING_DELAY_AA))
			{
				m_iDelayAA = Integer.parseInt(newValue.toString(),10);
			}
			else if(preference.getKey().equals(STRING_DELAY_55))
			{
				m_iDelay55 = Integer.parseInt(newValue.toString(),10);
			}
			else if(preference.getKey().equals(STRING_DELAY_READID))
			{
				m_iDelayReadID = Integer.parseInt(newValue.toString(),10);
			}
			else if(preference.getKey().equals(STRING_DELAY_RESET))
			{
				m_iDelayReset = Integer.parseInt(newValue.toString(),10);
			}
			else if(preference.getKey().equals(STRING_START_ADDRESS))
			{
				m_iStartAddress = Integer.parseInt(newValue.toString(),16);
			}
			else if(preference.getKey().equals(STRING_FILE_LENGTH))
			{
				m_iFileLength = Integer.parseInt(newValue.toString(),16);
			}
			} catch (NumberFormatException e) {
				// Empty or non-numeric text is refused, and the stored value stays.
				return false;
			}
			// The static field already holds the new value here, so the summary shows it at once;
			// returning true then lets the framework store the text.
			UpdateOptionView();
			return true;
		}
    }
    
    /**
     * Copies each field's current value into its summary, so a delay reads like "[10]  ms".
     */
    public void UpdateOptionView()
	{
		findPreference(STRING_DELAY_AA).setSummary("["+m_iDelayAA+"]  ms");
		findPreference(STRING_DELAY_55).setSummary("["+m_iDelay55+"]  ms");
		findPreference(STRING_DELAY_READID).setSummary("["+m_iDelayReadID+"]  ms");
		findPreference(STRING_DELAY_RESET).setSummary("["+m_iDelayReset+"]  ms");
		// %X prints upper-case hex with no prefix, so 31744 shows as "[7C00]".
		findPreference(STRING_START_ADDRESS).setSummary(String.format("[%X]", m_iStartAddress));		
		findPreference(STRING_FILE_LENGTH).setSummary(String.format("[%X]", m_iFileLength));	
	}
}
