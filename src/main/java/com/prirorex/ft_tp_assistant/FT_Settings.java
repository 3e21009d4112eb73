/*
 * Keeps the app's settings in public static fields that other code reads, and shows them on a
 * preference screen built from setting_preference. Init loads each field from the default
 * SharedPreferences and uses the field's current value as the fallback, so the in-code defaults
 * apply until it runs. onCreate attaches a change listener to each editable preference. The
 * listener parses the new value into the matching field and then calls UpdateOptionUI, which
 * rebuilds the summaries from those fields. Numbers are stored as strings and parsed in base 10,
 * except the slave address, which is hex.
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

import fts.jni.bridge.FT_ConstData;
import fts.jni.bridge.FT_Port;

public class FT_Settings extends FTActivityPreference {
	public String TAG = this.getClass().getName();

	/**
	 * Keys must match those in setting_preference; findPreference in onCreate returns null for a
	 * missing key, and the call chained on it would then throw NullPointerException.
	 */
	private static String IC_TYPE = "ic_type";
	private static String IIC_INTERFACE = "i2c_interface";
	private static String IIC_INDEX = "i2c_index";
	private static String IIC_RW_BYTE = "i2c_rw_byte";
	private static String SLAVE_ADDR = "slave_addr";

	private static String AUTO_SAVE_DATA = "auto_save_data";
	private static String SAVE_SINGLE = "save_single";
	private static String READ_TIME = "read_time";
	private static String INVALIDATE = "invalidate_fps";

	private static String BACKGROUND_COLOR = "background_color";
	private static String VOLUME_KEY = "volume_key";
	private static String VOLUME_KEY_DIRECTION = "volume_key_direction";
	private static String DISCARD_NUM = "discard_num";

	
	private static String CUSTOM_CHANNEL = "custom_channel";
	private static String CUSTOM_TX = "custom_tx";
	private static String CUSTOM_RX = "custom_rx";
	
	private static String NOISEDATA_NUM = "noisedata_num";
	
	/**
	 * Initial values double as the fallbacks Init passes to SharedPreferences when a key has never
	 * been stored.
	 */
	public static int m_iICType = FT_ConstData.IC_FT5x16;
	public static int m_iIICInterface = 0;
	public static int m_iIICIndex = 0;
	public static int m_iIICRWByte = FT_ConstData.I2C_RW_Byte_8;
	public static int m_iSlaveAddr = 0x70;
	
	public static boolean m_bAutoSaveData = false;
	public static boolean m_bSaveSingle = false;
	public static int m_iReadTime = 0;
	public static boolean m_bInvalidateFPS = false;

	/**
	 * These fields, and the MCRaw and float fields below, have no key in this class; neither Init
	 * nor the listener sets them.
	 */
	public static boolean m_bTwoColumn=false;
	public static boolean m_bDiffer=false;
	public static boolean m_bOriRawData=false;
	public static int m_iDifferGian=64;
	public static boolean m_bSpecialRawdata=false; 

	
	public static int m_iBackgroundColor = 0;
	public static boolean m_bVolumeKey = false;
	public static boolean m_bDirection = false;
	
	public static boolean m_bMCRawAuto = false;
	public static int m_iMCRawDiscard = 20;
	public static int m_iMCRawTarget = 90;
	
	public static int m_iDiscardNum = 10;
	
	public static boolean m_bCustomChannel = false;
	public static int m_iCustomTx = 9;
	public static int m_iCustomRx = 15;
	
	public static int m_iNoiseDataNum = 64;
	
	public static float copper_dia = 7f;
	public static float edge_thr = 1.5f;
	public static float area_thr = 1.0f;
	public static float edge_dis = 0f;
	public static float TP_Length = 50f;
	public static float TP_Width = 75f;

	/**
	 * Assigned only in Init, so both stay null until Init has run.
	 */
	public static SharedPreferences sp = null;
	public static SharedPreferences.Editor m_spEdit = null;
	
	/**
	 * Inner class rather than static, so it can reach the activity's resources and UpdateOptionUI;
	 * onCreate gives each preference its own instance.
	 */
	class OnFTPreferenceChangeListener implements Preference.OnPreferenceChangeListener
	{

		/**
		 * Every branch updates the static field before the preference saves newValue.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			try {
			// A key that matches no branch changes no field, and the change is still accepted.
			if (preference.getKey().equals(IC_TYPE))
			{
				// List and edit-text values arrive as strings. Text that is empty or not a number
				// is refused below, and the stored value stays.
				m_iICType = Integer.parseInt(newValue.toString(),10);
			}
			else if (preference.getKey().equals(IIC_INTERFACE))
			{
				m_iIICInterface = Integer.parseInt(newValue.toString(),10);
			}
			else if (preference.getKey().equals(IIC_INDEX))
			{
				m_iIICIndex = Integer.parseInt(newValue.toString(),10);
			}
			else if (preference.getKey().equals(IIC_RW_BYTE))
			{
				m_iIICRWByte = Integer.parseInt(newValue.toString(),10);
				DebugFunc.d_showLog(TAG,"m_iIICRwByte: " + m_iIICRWByte);
			}
			else if (preference.getKey().equals(SLAVE_ADDR))
			{
				// Base 16: the entry "38" gives 56, and the two-character limit set in onCreate
				// keeps the value at most 0xFF.
				m_iSlaveAddr = Integer.parseInt(newValue.toString(),16);
			}
			else if (preference.getKey().equals(AUTO_SAVE_DATA))
			{
				// Boolean.parseBoolean yields true only for "true" in any letter case; every other
				// value gives false.
				m_bAutoSaveData = Boolean.parseBoolean(newValue.toString());
			}
			else if (preference.getKey().equals(SAVE_SINGLE))
			{
				m_bSaveSingle = Boolean.parseBoolean(newValue.toString());
			}
			else if (preference.getKey().equals(READ_TIME))
			{
				final String strSummary = FT_Settings.this.getResources().getString(
						R.string.summary_default);
				m_iReadTime = Integer.parseInt(newValue.toString(),10);
				preference.setSummary("[" + m_iReadTime + "]  " + strSummary);
			}
			else if (preference.getKey().equals(INVALIDATE))
			{
				m_bInvalidateFPS = Boolean.parseBoolean(newValue.toString());
			}
			else if (preference.getKey().equals(BACKGROUND_COLOR))
			{
				m_iBackgroundColor = Integer.parseInt(newValue.toString(),10);
			}
			else if (preference.getKey().equals(VOLUME_KEY))
			{
				m_bVolumeKey = Boolean.parseBoolean(newValue.toString());
			}
			else if (preference.getKey().equals(VOLUME_KEY_DIRECTION))
			{
				m_bDirection = Boolean.parseBoolean(newValue.toString());
			}
			else if (preference.getKey().equals(DISCARD_NUM))
			{
				m_iDiscardNum = Integer.parseInt(newValue.toString(),10);
			}
			else if (preference.getKey().equals(CUSTOM_CHANNEL))
			{
				m_bCustomChannel = Boolean.parseBoolean(newValue.toString());
			}
			else if (preference.getKey().equals(CUSTOM_TX))
			{
				m_iCustomTx = Integer.parseInt(newValue.toString(),10);
			}
			else if (preference.getKey().equals(CUSTOM_RX))
			{
				m_iCustomRx = Integer.parseInt(newValue.toString(),10);
			}
			else if (preference.getKey().equals(NOISEDATA_NUM))
			{
				m_iNoiseDataNum = Integer.parseInt(newValue.toString(),10);
			}
			} catch (NumberFormatException e) {
				return false;
			}
			
			// Runs after the field has been updated but before this method returns true, so the
			// summaries and the enabled state of i2c_index already show the new value.
			UpdateOptionUI();

			return true;
		}
		
	};
	/**
	 * Call with any Context before reading the fields for stored values. Each key is read with the
	 * current field as its default, so a missing key keeps the in-code value; a stored string that
	 * is not a number makes Integer.parseInt throw here.
	 */
	public static void Init(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		m_spEdit = sp.edit();
		
		m_iICType = Integer.parseInt(sp.getString(IC_TYPE, ""+m_iICType),10);
		m_iIICInterface = Integer.parseInt(sp.getString(IIC_INTERFACE, "" + m_iIICInterface),10);
		m_iIICIndex = Integer.parseInt(sp.getString(IIC_INDEX, ""+m_iIICIndex),10);
		m_iIICRWByte = Integer.parseInt(sp.getString(IIC_RW_BYTE, ""+m_iIICRWByte), 10);
		// The fallback uses toHexString so it parses in the same base as stored entries: 0x70
		// gives "70", which reads back as 112.
		m_iSlaveAddr = Integer.parseInt(sp.getString(SLAVE_ADDR,Integer.toHexString(m_iSlaveAddr)),16);
		
		// These keys are read with getBoolean while the numeric ones use getString, so each key
		// must hold the type its getter expects.
		m_bAutoSaveData = sp.getBoolean(AUTO_SAVE_DATA, m_bAutoSaveData);
		m_bSaveSingle = sp.getBoolean(SAVE_SINGLE, m_bSaveSingle);
		m_iReadTime = Integer.parseInt(sp.getString(READ_TIME, ""+m_iReadTime), 10);
		m_bInvalidateFPS = sp.getBoolean(INVALIDATE, m_bInvalidateFPS);
		
		m_iBackgroundColor = Integer.parseInt(sp.getString(BACKGROUND_COLOR, ""+m_iBackgroundColor), 10);
		m_bVolumeKey = sp.getBoolean(VOLUME_KEY, m_bVolumeKey);
		m_bDirection = sp.getBoolean(VOLUME_KEY_DIRECTION, m_bDirection);
		
		m_iDiscardNum = Integer.parseInt(sp.getString(DISCARD_NUM, ""+m_iDiscardNum), 10);
		m_bCustomChannel = sp.getBoolean(CUSTOM_CHANNEL, m_bCustomChannel);
		m_iCustomTx = Integer.parseInt(sp.getString(CUSTOM_TX, ""+m_iCustomTx), 10);
		m_iCustomRx = Integer.parseInt(sp.getString(CUSTOM_RX, ""+m_iCustomRx), 10);
		m_iNoiseDataNum = Integer.parseInt(sp.getString(NOISEDATA_NUM, ""+m_iNoiseDataNum), 10);
		
	}
	
	
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls below, which only find preferences that have
		// already been added.
		addPreferencesFromResource(R.xml.setting_preference);
		
		findPreference(IC_TYPE).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		findPreference(IIC_INDEX).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		findPreference(IIC_INTERFACE).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		findPreference(IIC_RW_BYTE).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		
		EditTextPreference editPre = ((EditTextPreference)findPreference(SLAVE_ADDR));
		editPre.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		// The length filter allows at most two characters, so a valid hex entry is at most 0xFF
		// (255).
		editPre.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
		editPre.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.HEX));
		
		findPreference(AUTO_SAVE_DATA).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		findPreference(SAVE_SINGLE).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		
		EditTextPreference editPre1 = ((EditTextPreference)findPreference(READ_TIME));
		editPre1.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		// Six characters cap a decimal entry at 999999, well inside the int range.
		editPre1.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		editPre1.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.DEX));
		
		EditTextPreference editPre2 = ((EditTextPreference)findPreference(DISCARD_NUM));
		editPre2.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		editPre2.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		editPre2.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.DEX));
		
		findPreference(INVALIDATE).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		
		findPreference(BACKGROUND_COLOR).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		findPreference(VOLUME_KEY).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		findPreference(VOLUME_KEY_DIRECTION).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		
		findPreference(CUSTOM_CHANNEL).setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		
		EditTextPreference editPre3 = ((EditTextPreference)findPreference(CUSTOM_TX));
		editPre3.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		// Two characters: custom Tx and Rx entries go up to 99.
		editPre3.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
		editPre3.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.DEX));
	
		EditTextPreference editPre4 = ((EditTextPreference)findPreference(CUSTOM_RX));
		editPre4.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		editPre4.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
		editPre4.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.DEX));
		
		EditTextPreference editPre5 = ((EditTextPreference)findPreference(NOISEDATA_NUM));
		editPre5.setOnPreferenceChangeListener(new OnFTPreferenceChangeListener());
		// Three characters: the noise data count goes up to 999.
		editPre5.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
		editPre5.getEditText().setKeyListener(new FTNumberKeyListener(FTNumberKeyListener.NUM_TYPE.DEX));
		
		// Fills the summaries from the static fields as they stand, so stored values appear only
		// if Init has already run.
		UpdateOptionUI();
	}

	/**
	 * Uses iValue as an index into the string array: with 2, the summary is "[" plus the third
	 * item plus "]  " and summary_default. A value outside the array's range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String FTSummary(int iValue,int iArrayId) {
		String[] strItems = getResources().getStringArray(iArrayId);
		String strPormpt = "[" + strItems[iValue] + "]"
				+ "  " + getResources().getString(R.string.summary_default);
		return strPormpt;
	}
	/**
	 * Rebuilds every summary from the static fields. The IC type index is capped at 15 before
	 * lookup, so an m_iICType of 20 shows item 15 of ft_ictype; the other array-backed summaries
	 * use their field directly as the index.
	 */
	public void UpdateOptionUI() {
		//ic_type
		findPreference(IC_TYPE).setSummary(FTSummary(m_iICType <= 15 ? m_iICType : 15, R.array.ft_ictype));
		//i2c_interface
		findPreference(IIC_INTERFACE).setSummary(FTSummary(m_iIICInterface,
				R.array.ft_i2cinterface));
		//i2c_index
		findPreference(IIC_INDEX).setSummary(FTSummary(m_iIICIndex,
				R.array.ft_i2cindex));
		// The i2c index can only be chosen while the interface equals FT_Port.IIC_STANDARD.
		if(FT_Port.IIC_STANDARD == m_iIICInterface){
			findPreference(IIC_INDEX).setEnabled(true);
		 }
		else{
			findPreference(IIC_INDEX).setEnabled(false);
		 }
		//i2c_rw_byte
		int iRwTypeIndex = 0;
		// I2C_RW_Byte_8 maps to item 0 and every other value maps to item 1.
		iRwTypeIndex = (FT_ConstData.I2C_RW_Byte_8 == m_iIICRWByte) ? 0 : 1;
		findPreference(IIC_RW_BYTE).setSummary(FTSummary(iRwTypeIndex, R.array.ft_i2c_rw_byte));
		
		//slave_addr
		findPreference(SLAVE_ADDR).setSummary("[0x" + Integer.toHexString(m_iSlaveAddr) + "]");
		//read_time
		final String strSummary = FT_Settings.this.getResources().getString(
				R.string.summary_default);
		findPreference(READ_TIME).setSummary("[" + m_iReadTime + "]  " + strSummary);

		findPreference(BACKGROUND_COLOR).setSummary(FTSummary(m_iBackgroundColor, R.array.background_color));

		// This summary is fixed English text instead of summary_default.
		findPreference(DISCARD_NUM).setSummary("dismiss [" + m_iDiscardNum + "] fps when get basedata");
		findPreference(CUSTOM_TX).setSummary("[" + m_iCustomTx + "]  " + strSummary);
		findPreference(CUSTOM_RX).setSummary("[" + m_iCustomRx + "]  " + strSummary);
		findPreference(NOISEDATA_NUM).setSummary("[" + m_iNoiseDataNum + "]  " + strSummary);

	}

}
