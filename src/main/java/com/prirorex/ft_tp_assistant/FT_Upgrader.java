/*
 * An Android screen that lets a user pick a firmware file and touch-controller settings, opens the
 * device through an upgrade object, and runs a write operation on a background thread. Spinners,
 * the check box and the slave-address field write straight into static fields of FT_Settings and
 * FT_Upgrader_Settings. Changing the IC type, interface or I2C index re-runs InitDevice, which
 * picks an upgrade object, opens the port and shows the firmware version and vendor ID it reads.
 * The start button needs a file path and an open device; Start_FT_Upgrade then launches
 * FTUpgradeThread, which copies the current settings into m_Upgrade and runs the operation chosen
 * by m_iOperation. Progress, marks and re-enabling of the start button come back as messages on
 * mHandler, which the thread hands to m_Upgrade.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prirorex.tp.upgrade.FT_Upgrade_Base;
import com.prirorex.tp.upgrade.FT_Upgrade_FT5x26;
import com.prirorex.tp.upgrade.FT_Upgrade_FT7x26;

import ft.ui.FTActivity;
import ft.ui.FTNumberKeyListener;

import fts.jni.bridge.FT_ConstData;
import fts.jni.bridge.FT_Port;

import java.io.IOException;
import java.util.Locale;

public class FT_Upgrader extends FTActivity {
	EditText m_editFilePath;
	
	Spinner m_spinOperation;
	Spinner m_spinFlashType;
	Spinner m_spinSysCLK;
	Spinner m_spinICType;
	Spinner m_spinInterface;
	Spinner m_spinI2CIndex;
	Spinner m_spinI2CRWbyte;
	EditText m_editSlaveAddr;

	private TextView m_textOperation;
	private TextView m_textFlashType;
	private TextView m_textSysCLK;
	private TextView m_textMark;
	private TextView m_textFWVer, m_textVID;
	private TextView m_textNote;
	private ProgressBar m_Progress;
	private CheckBox m_checkAutoCLB;
	
	Button m_btnOpen = null;
	Button m_btnStart = null;
	Button m_btnMoreSettings = null;

	/**
	 * Empty until FileDialog returns a path; the start button refuses to run while its length is
	 * zero.
	 */
	private String m_FilePath = "";		
	/**
	 * Result of the last openDevice call in InitDevice; the start button only launches an upgrade
	 * while this is true.
	 */
	boolean m_bDevice = false;
	
	
	/**
	 * Starts as the base type; InitDevice replaces it only for FT5x26 and FT7x26, and for any
	 * other IC type the switch leaves the current instance in place.
	 */
	FT_Upgrade_Base m_Upgrade = new FT_Upgrade_Base();
	

	/**
	 * Asset name that FTUpgradeThread opens as m_Upgrade.m_bootfis; if opening throws IOException
	 * the trace is printed and the operation still runs.
	 */
	String m_strPramboot = "";
	
	/**
	 * Created in onCreate with the no-argument constructor, so it is bound to the UI thread's
	 * looper and its handleMessage can touch views even though messages come from the worker
	 * thread.
	 */
	private Handler mHandler;
	
    private String TAG = getClass().getName();
    
	ArrayAdapter<CharSequence> adapter1;
	ArrayAdapter<CharSequence> adapter2;
	ArrayAdapter<CharSequence> adapter3;
	ArrayAdapter<CharSequence> adapter4;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keep the screen on while this screen is shown
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.upgrader);
		Log.v("FT_Upgrader", "OnCreate()");

		SetRevert(false);

		
		// Runs before any FT_Upgrader_Settings field is read below, such as m_bAutoCLB,
		// m_iFlashType and m_iSysCLK.
		FT_Upgrader_Settings.Init(this);

		// progress bar setting
		m_Progress = (ProgressBar) findViewById(R.id.progress_upgrade);
		m_textMark = (TextView) findViewById(R.id.progress_mark);
		m_textMark.setText(FT_Upgrade_Base.strMark);
		
		m_textFWVer = (TextView) findViewById(R.id.Curr_FWVer);
		m_textVID = (TextView) findViewById(R.id.Curr_TPVID);
		
		m_editSlaveAddr = (EditText) findViewById(R.id.Edit_Slaveaddr);
		m_editSlaveAddr.setKeyListener(new FTNumberKeyListener(
				FTNumberKeyListener.NUM_TYPE.HEX));
		// Shown as bare hex with no prefix, e.g. an address of 0x38 appears as "38".
		m_editSlaveAddr.setText(Integer.toHexString(FT_Settings.m_iSlaveAddr));
		m_editSlaveAddr.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String num = s.toString();
				// An empty field leaves the stored address unchanged; otherwise the text is parsed
				// in base 16, e.g. "38" gives 56. The new address is not used until the next
				// InitDevice call reopens the device.
				if (num.length() > 0) {
					FT_Settings.m_iSlaveAddr = Integer.parseInt(num, 16);
					Log.i("5422", s.toString());
				}
			}
		});

		m_textNote = (TextView) findViewById(R.id.progress_note);
		m_textNote.setVisibility(View.INVISIBLE);

		m_checkAutoCLB = (CheckBox) findViewById(R.id.check_autoclb);
		m_checkAutoCLB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				FT_Upgrader_Settings.m_bAutoCLB = isChecked;
			}
		});
		m_checkAutoCLB.setChecked(FT_Upgrader_Settings.m_bAutoCLB);

		m_editFilePath = (EditText) findViewById(R.id.editfilepath);

		m_btnOpen = (Button) findViewById(R.id.btn_openfile);
		m_btnOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current path is passed under the "filepath" key; request code 0 is not
				// checked later, since onActivityResult only looks at the result code.
				Intent filedlg = new Intent(FT_Upgrader.this, FileDialog.class);
				Bundle bundle = new Bundle();
				bundle.putString("filepath", m_FilePath);
				filedlg.putExtras(bundle);
				startActivityForResult(filedlg, 0);
			}
		});

		m_btnStart = (Button) findViewById(R.id.btn_download);
		m_btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is checked before the device state, so an empty path shows its own
				// message even when no device is open.
				if (m_FilePath.length() <= 0) {
					Toast.makeText(getApplicationContext(),
							"file path is null!please input or select",
							Toast.LENGTH_SHORT).show();
				}
				else if(m_bDevice)
				{
					DownLoadFile();					
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							"device isn't opening!please check again.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		m_btnMoreSettings = (Button) findViewById(R.id.btn_more_setting);
		m_btnMoreSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						FT_Upgrader_Settings.class);
				startActivity(intent);
			}
		});

		// IC type setting
		m_spinICType = (Spinner) findViewById(R.id.ICType_spin);
		adapter1 = ArrayAdapter.createFromResource(
				this, R.array.ft_ictype,
				android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinICType.setAdapter(adapter1);
		m_spinICType.setSelection(FT_Settings.m_iICType, true);
		m_spinICType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				// ArrayAdapter row ids equal positions, so the stored IC type is the index into
				// R.array.ft_ictype, and the FT_ConstData IC codes in showCTRL and InitDevice are
				// compared against that index.
				FT_Settings.m_iICType = (int)id;
				// Visibility is updated first, then the device is reopened with an upgrade object
				// matching the new type.
				showCTRL();
				InitDevice();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// interface setting
		m_spinInterface = (Spinner)findViewById(R.id.i2cinterface_spin);
		adapter2 = ArrayAdapter.createFromResource(this,
				R.array.ft_i2cinterface,
				android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinInterface.setAdapter(adapter2);
		m_spinInterface.setSelection(FT_Settings.m_iIICInterface, true);
		m_spinInterface.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				FT_Settings.m_iIICInterface = (int)id;
				// The I2C index spinner is only enabled for the standard interface; its saved
				// value is still passed to openDevice for other interfaces.
				if (FT_Settings.m_iIICInterface == FT_Port.IIC_STANDARD) {
					m_spinI2CIndex.setEnabled(true);
				} else {
					m_spinI2CIndex.setEnabled(false);
				}
				InitDevice();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// i2c index setting
		m_spinI2CIndex = (Spinner)findViewById(R.id.i2cindex_spin);
		adapter3 = ArrayAdapter.createFromResource(this,
				R.array.ft_i2cindex, android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinI2CIndex.setAdapter(adapter3);
		// Both branches restore the saved index; the non-standard branch only adds disabling the
		// spinner.
		if (FT_Settings.m_iIICInterface == FT_Port.IIC_STANDARD) {
			m_spinI2CIndex.setSelection(FT_Settings.m_iIICIndex, true);
		} else {
			m_spinI2CIndex.setSelection(FT_Settings.m_iIICIndex, true);
			m_spinI2CIndex.setEnabled(false);
		}
		m_spinI2CIndex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				FT_Settings.m_iIICIndex = (int)id;
				InitDevice();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// i2c byte read/write setting
		m_spinI2CRWbyte = (Spinner)findViewById(R.id.i2crwbyte_spin);
		adapter4 = ArrayAdapter.createFromResource(this,
				R.array.ft_i2c_rw_byte, android.R.layout.simple_spinner_item);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinI2CRWbyte.setAdapter(adapter4);
		// The spinner has two positions: 0 means I2C_RW_Byte_8 and 1 means I2C_RW_Byte_Inf, so any
		// saved value other than I2C_RW_Byte_8 is shown as position 1.
		if (FT_ConstData.I2C_RW_Byte_8 == FT_Settings.m_iIICRWByte) {
			m_spinI2CRWbyte.setSelection(0, true);
		} else {
			m_spinI2CRWbyte.setSelection(1, true);
		}
		m_spinI2CRWbyte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				// No InitDevice call here; the thread reads this value when an operation starts.
				if (id == 1) {
					FT_Settings.m_iIICRWByte = FT_ConstData.I2C_RW_Byte_Inf;
				}
				else {
					FT_Settings.m_iIICRWByte = FT_ConstData.I2C_RW_Byte_8;
				}
				DebugFunc.d_showLog(TAG, "I2C Write Byte:" + FT_Settings.m_iIICRWByte);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});



		// operation setting
		m_textOperation = (TextView)findViewById(R.id.textOperation);
		m_spinOperation = (Spinner)findViewById(R.id.spinOperation);
		// One shared listener class serves the operation, flash type and system clock spinners and
		// tells them apart by view id.
		m_spinOperation.setOnItemSelectedListener(new OnFTItemSelectedListener());
		
		m_textFlashType = (TextView)findViewById(R.id.text_flashtype);
		m_spinFlashType = (Spinner)findViewById(R.id.spin_flashtype);
		m_spinFlashType.setSelection(FT_Upgrader_Settings.m_iFlashType, true);
		m_spinFlashType.setOnItemSelectedListener(new OnFTItemSelectedListener());

		m_textSysCLK = (TextView)findViewById(R.id.text_sysclk);
		m_spinSysCLK = (Spinner)findViewById(R.id.spin_sysclk);
		m_spinSysCLK.setSelection(FT_Upgrader_Settings.m_iSysCLK, true);
		m_spinSysCLK.setOnItemSelectedListener(new OnFTItemSelectedListener());

		mHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                case FT_Upgrade_Base.UPDATE_MARK:
                	m_textMark.setText(FT_Upgrade_Base.strMark);
                	break;
                case FT_Upgrade_Base.UPDATE_PROGRESS:
                	// Progress grows by progressindex per message rather than being set outright;
                	// e.g. with a max of 100 and an index of 5, twenty messages fill the bar.
                	m_Progress.incrementProgressBy(FT_Upgrade_Base.progressindex);
                	break;
                case FT_Upgrade_Base.RESET_PROGRESS:
                	m_Progress.setProgress(0);
                	// Progress is cleared before the new maximum is applied, so a run starts from
                	// an empty bar.
                	m_Progress.setMax(FT_Upgrade_Base.progressmax);
                	break;
                case FT_Upgrade_Base.ENABLE_START:
                	// The start button state comes from the static bstart flag, and the upgrading
                	// warning is hidden again.
                	m_btnStart.setEnabled(FT_Upgrade_Base.bstart);
                	m_textNote.setVisibility(View.INVISIBLE);
                	break;
                case FT_Upgrade_Base.CURR_FWVER:
                	// "%02x" pads to two hex digits, e.g. 5 becomes "0x05"; larger values print
                	// all their digits.
                	m_textFWVer.setText(String.format("0x%02x", FT_Upgrade_Base.fwver));
                	m_textVID  .setText(String.format("0x%02x", FT_Upgrade_Base.tpvid));
                	break;
                case FT_Upgrade_Base.START_UPGRADE:
				    // Lets the upgrade side trigger another run, going through the same path as
				    // the start button but without its path and device checks.
				    DownLoadFile();
					break;
                default:
                	break;
                }
            }
        };
        
		// Applies visibility and opens the device once for the saved settings after every control
		// exists.
		showCTRL();
		InitDevice();		
	}


	/**
	 * The auto-calibration check box is shown only for FT5x06, FT5606 and FT5x16, and the flash
	 * type and system clock controls only for FT8606; GONE also removes their layout space.
	 */
	protected void showCTRL() {
		switch (FT_Settings.m_iICType) {
		case FT_ConstData.IC_FT5x06:
		case FT_ConstData.IC_FT5606:
		case FT_ConstData.IC_FT5x16:
			m_checkAutoCLB.setVisibility(View.VISIBLE);
			break;
		default:
			m_checkAutoCLB.setVisibility(View.GONE);
			break;
		}
		
		if(FT_ConstData.IC_FT8606 == FT_Settings.m_iICType)
		{
			m_spinFlashType.setVisibility(View.VISIBLE);
			m_textFlashType.setVisibility(View.VISIBLE);
			m_spinSysCLK.setVisibility(View.VISIBLE);
			m_textSysCLK.setVisibility(View.VISIBLE);
		}
		else
		{
			m_spinFlashType.setVisibility(View.GONE);
			m_textFlashType.setVisibility(View.GONE);
			m_spinSysCLK.setVisibility(View.GONE);
			m_textSysCLK.setVisibility(View.GONE);	
		}
	}
	
	protected void InitDevice() {

		switch (FT_Settings.m_iICType) {		
		case FT_ConstData.IC_FT5x26:
			m_Upgrade = new FT_Upgrade_FT5x26();
			break;
		case FT_ConstData.IC_FT7x26:
			m_Upgrade = new FT_Upgrade_FT7x26();
			break;		
		}
		
		// Arguments are interface, I2C index and slave address, all taken from the static
		// FT_Settings fields.
		m_bDevice= m_Upgrade.openDevice(FT_Settings.m_iIICInterface,
				FT_Settings.m_iIICIndex, FT_Settings.m_iSlaveAddr);
		if (!m_bDevice) {
			Toast.makeText(getApplicationContext(),
					"open device failed!", Toast.LENGTH_SHORT).show();
		}
		
		// Version and vendor ID are read and shown whether or not the open succeeded.
		int ver = m_Upgrade.ReadFirmwareVersion();
		int vid = m_Upgrade.ReadTP_VID();
		
		m_textFWVer.setText( String.format("0x%02x",  ver ));
		m_textVID.setText(   String.format("0x%02x",  vid ));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			Bundle bundle = data.getExtras();
			m_FilePath = bundle.getString("filepath");

			// Lowercasing makes the test case-insensitive, e.g. "/sdcard/fw_APP.BIN" passes; the
			// text may appear anywhere in the path, and a failing name only shows a warning while
			// the path is still kept.
			String ext = m_FilePath.toLowerCase(Locale.getDefault());
			if (-1 == ext.lastIndexOf("app.bin")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("warn");
				builder.setMessage("the file name is not xxx_app.bin, please check the file.");
				builder.setNegativeButton("OK", null);
				builder.show();
			}

			m_editFilePath.setText(m_FilePath);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		
		// Upgrade settings are saved before the activity is torn down.
		FT_Upgrader_Settings.SaveUpgradeSettings();
		
		super.onDestroy();
	}
	
	/**
	 * Copies the current settings into m_Upgrade at the moment it runs, so changes made to the
	 * controls afterwards do not affect an operation already started.
	 */
	public class FTUpgradeThread extends Thread {
		public void run() {
			// Handing over the handler is what lets the upgrade object post progress and
			// start-button messages back to the UI.
			m_Upgrade.mHandler = mHandler;	
			m_Upgrade.m_FilePath = m_FilePath;
			m_Upgrade.SetFlashType(FT_Upgrader_Settings.m_iFlashType);
			m_Upgrade.SetSysCLK(FT_Upgrader_Settings.m_iSysCLK);
			m_Upgrade.SetDelaySet(FT_Upgrader_Settings.m_iDelayAA, FT_Upgrader_Settings.m_iDelay55,
					FT_Upgrader_Settings.m_iDelayReadID, FT_Upgrader_Settings.m_iDelayReset);
			try {
				m_Upgrade.m_bootfis = getResources().getAssets().open(m_strPramboot);
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_Upgrade.m_bAutoCLB = FT_Upgrader_Settings.m_bAutoCLB;
			m_Upgrade.m_iI2CRWByte = FT_Settings.m_iIICRWByte;
			// m_iOperation is the operation spinner position and maps to the Operation constants;
			// any other value runs nothing.
			switch (FT_Upgrader_Settings.m_iOperation) {
			case Operation.UPGRADE:
				m_Upgrade.Upgrade();
				break;
			case Operation.WRITE_FLASH:
				m_Upgrade.Download_All();
				break;
			case Operation.WRITE_Config:
				m_Upgrade.WriteConfig(FT_Upgrader_Settings.m_iStartAddress, FT_Upgrader_Settings.m_iFileLength);
				break;
			}
		}
	}
	
	/**
	 * Start_FT_Upgrade always returns true, so the log line means the thread was started, not that
	 * the write finished.
	 */
	public void DownLoadFile() {
		if (Start_FT_Upgrade())
			DebugFunc.d_showLog(TAG, "upgrade successful!");		
	}

	/**
	 * Shows the warning, resets the bar to 0 of 100 and starts the worker; the start button stays
	 * disabled until an ENABLE_START message sets it from bstart.
	 */
	public boolean Start_FT_Upgrade() {
		m_textNote.setVisibility(View.VISIBLE);
		m_textNote.setText("warning: upgrading! please don't do anything, otherwise lead to the touchscreen invalid!");
		m_Progress.setProgress(0);
		m_Progress.setMax(100);
		
		FTUpgradeThread ftthread = new FTUpgradeThread();
		ftthread.start();
		
		// Disabled after start() returns, so the worker may already be running by then.
		m_btnStart.setEnabled(false);
		return true;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), FT_Settings.class);
			startActivity(intent);
			break;
		case R.id.action_about:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_about);
			builder.setMessage(R.string.app_about);
			builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			builder.show();
			break;
			
		case R.id.action_exit:
			finish();
			break;
		}
		// Each handled item still falls through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Stores the selected position into FT_Upgrader_Settings according to which spinner fired;
	 * unknown view ids are ignored.
	 */
	class OnFTItemSelectedListener implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int position, long id) {
			switch (arg0.getId()) {
			case R.id.spinOperation:
				FT_Upgrader_Settings.m_iOperation = position;
				break;
			case R.id.spin_flashtype:
				FT_Upgrader_Settings.m_iFlashType = position;
				break;
			case R.id.spin_sysclk:
				FT_Upgrader_Settings.m_iSysCLK = position;
				break;	
			default:
				break;
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {
			// Shows the spinner's view id as a number to make an empty selection visible.
			Toast.makeText(getApplicationContext(),
					"onNothingSelected=" + arg0.getId(), Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * Values match the operation spinner positions that FTUpgradeThread switches on.
	 */
	interface Operation {
		final int UPGRADE = 0;
		final int WRITE_FLASH = 1;
		final int WRITE_Config = 2;
	}
}
