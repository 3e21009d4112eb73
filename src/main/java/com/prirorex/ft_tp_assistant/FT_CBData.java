/*
 * Activity that opens the touch controller through FT_IC, reads its CB matrix once, shows it in a
 * GVTable and, when auto-save is on, writes it to a dated file. onCreate does the work in order:
 * raise the screen timeout, open the device, open the output files, size the matrix from the IC,
 * fill and display it, then save. onDestroy undoes it by releasing the device, restoring the old
 * timeout and closing both output streams. Volume keys scroll the table, and a long press on
 * either one leaves.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import fts.jni.bridge.FT_ConstData;
import fts.jni.bridge.FT_Public;

import java.io.File;
import java.io.FileOutputStream;

public class FT_CBData extends Activity {
	private int m_iTx = 15;
	private int m_iRx = 9;
	private int[][] m_CBData = null;
	private boolean m_bAutoSave = true;
	private boolean m_bDevice = false;
	private boolean bIsSdcard = true;
	private File m_CBFile = null;
	private FileOutputStream m_OutputStream = null;
	private String m_strPath;
	private Handler m_Handler;
	private FT_IC m_IC = new FT_IC();
	GVTable m_table;

	private int m_iVolumeKey = 0;
	private int m_iOldTimeout = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raw_data);
		// A 30-minute screen-off timeout written to system settings.
		SetScreenTimeout(FT_ConstData.MAX_TIME_OUT);

	    m_bAutoSave=FT_Settings.m_bAutoSaveData;
		m_IC.SwitchIC(FT_Settings.m_iICType);
		// On failure the activity finishes at once; onDestroy still runs but skips releaseDevice
		// because m_bDevice stays false, and it still restores the timeout captured above.
		m_bDevice = m_IC.SwitchModeAndinitDev();
		if (!m_bDevice) {
			Log.i("5422", "initDevice failed.");
			Toast.makeText(getApplicationContext(), "open device failed!",
					Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			String filename = "",
					singleFileName = "_rawdataSingle.txt";
				
			if (m_bAutoSave) {
				bIsSdcard = FT_OperateSDcard.SdcardTest();
			 // FT5x46 and FT5436 get a .dif or .raw name chosen by the differ setting and keep the
			 // undated single-file name, so that single file is rewritten each run; other ICs get
			 // dated _cb.txt and _cbSingle.txt names.
			 switch (FT_Settings.m_iICType) {
				case FT_ConstData.IC_FT5x46:
				case FT_ConstData.IC_FT5436:
					if (FT_Settings.m_bDiffer)
						filename = FT_Public.getDateExt() + ".dif";
					else
						filename = FT_Public.getDateExt() + ".raw";
					break;
				default:
					String temp = FT_Public.getDateExt();
					filename   = temp + "_cb.txt";
					singleFileName = temp + "_cbSingle.txt";
					break;
			}
			 
				if (bIsSdcard) { //sdcard check 
					try {
						File SDFile = Environment.getExternalStorageDirectory();
						m_strPath   = SDFile.getAbsolutePath() + File.separator + filename;

						m_CBFile = new File(m_strPath);
						if (!m_CBFile.exists())
							m_CBFile.createNewFile();
						// FileOutputStream is opened without append, so an existing file with the
						// same name is truncated.
						m_OutputStream = new FileOutputStream(m_CBFile);

						if (FT_Settings.m_bSaveSingle)
						{
							File tmpFile = new File(SDFile.getAbsolutePath()+ File.separator + singleFileName);
							if (!tmpFile.exists())
								tmpFile.createNewFile();
							m_IC.m_SingleOutputStream = new FileOutputStream(tmpFile);
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								"create file failed", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					// This branch falls back to the app's private files directory; the
					// single-frame stream is not opened here, and the sd-card toast below shows
					// even when the file opened.
					m_strPath = getApplicationContext().getFilesDir().getPath()
							+ File.separator + filename; //at package

					bIsSdcard = true;	
						try {
							m_CBFile = new File(m_strPath);
							if (!m_CBFile.exists())
								m_CBFile.createNewFile();
							m_OutputStream = new FileOutputStream(m_CBFile);
						} catch (Exception e) {	
							Toast.makeText(getApplicationContext(),
							"create file failed. at package",
							Toast.LENGTH_SHORT).show();
						}
						Toast.makeText(getApplicationContext(),
								"sdcard isn't exist!", Toast.LENGTH_SHORT)
								.show();
				}
			}
			// The matrix is sized from the IC's virtual channel counts, replacing the 15 by 9
			// defaults; the table uses Tx as rows and Rx as columns.
			m_iTx = m_IC.getVirtualTxNum();
			m_iRx = m_IC.getVirtualRxNum();
			
			m_CBData = new int[m_iTx][m_iRx];
			for (int i = 0; i < m_iTx; ++i)
				for (int j = 0; j < m_iRx; ++j)
					m_CBData[i][j] = 0;

			m_table = new GVTable(this);
			m_table.gvSetTableRowCount(m_iTx);
			m_table.gvSetTableColumCount(m_iRx);
			m_table.SetGVLable("CB Data");

			LinearLayout ly = (LinearLayout) findViewById(R.id.RawDataLinearLayout);
			switch (FT_Settings.m_iBackgroundColor) {
			case FT_ConstData.BGColor.WHITE: {
				ly.setBackgroundColor(Color.WHITE);
			}
				break;
			case FT_ConstData.BGColor.RED: {
				ly.setBackgroundColor(Color.RED);
			}
				break;
			case FT_ConstData.BGColor.GREEN: {
				ly.setBackgroundColor(Color.GREEN);
			}
				break;
			case FT_ConstData.BGColor.BLUE: {
				ly.setBackgroundColor(Color.BLUE);
			}
				break;
			case FT_ConstData.BGColor.NOISE: {
				ly.setBackgroundResource(R.drawable.bg_noise_repeat);
			}
				break;
			default: {

			}
				break;
			}
			ly.addView(m_table);

			// getVirtualCB fills m_CBData before enterWork switches the chip back, and both the
			// table and the file take that one snapshot; this activity reads the CB only this
			// once.
			m_IC.getVirtualCB(m_CBData);
			m_IC.enterWork();
			m_table.LoadTable(m_CBData);
			// m_OutputStream stays null when auto-save is off or file creation failed, so saving
			// is skipped in those cases.
			if (m_OutputStream != null) {
				SaveData();
			}
		}
	}

	public void SaveData() {
		m_IC.SaveData(m_OutputStream, m_iTx, m_iRx, 0, m_CBData);	
	}

	/**
	 * The first call keeps the timeout it replaces, which onDestroy puts back.
	 */
	public void SetScreenTimeout(int out) {
		// If the setting reads back as -1, m_iOldTimeout stays negative and onDestroy skips the
		// restore; any exception is ignored and leaves the timeout as it was.
		try {
			if (m_iOldTimeout < 0)
				m_iOldTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
			Settings.System
					.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, out);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		if (m_bDevice) {
			m_IC.releaseDevice();
		}
		if (m_iOldTimeout >= 0)
			SetScreenTimeout(m_iOldTimeout);
		try {
			if (m_OutputStream != null)
				m_OutputStream.close();
			if (m_IC.m_SingleOutputStream != null)
				m_IC.m_SingleOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    super.onKeyDown(keyCode, event);
	    if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// startTracking is what lets the system deliver onKeyLongPress for this key, which is
			// how the user exits while the volume keys are used for scrolling.
			event.startTracking();
			if(!FT_Settings.m_bVolumeKey)
				this.finish();
			else
			{
				// The exit hint shows for the first two presses only; the counter then stays at 2.
				if(m_iVolumeKey < 2)
				{
					Toast.makeText(this, "Long Keypress for exit!", Toast.LENGTH_LONG).show();
					m_iVolumeKey++;
				}
				// With m_bDirection set, volume up and down scroll vertically; otherwise they
				// scroll left and right.
				if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				{
					if(FT_Settings.m_bDirection)
						m_table.gvMoveUp();
					else
						m_table.gvMoveLeft();
				}
				else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				{
					if(FT_Settings.m_bDirection)
						m_table.gvMoveDown();
					else
						m_table.gvMoveRight();
				}
			}
		}
	    return true;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			this.finish();
		}
		return super.onKeyLongPress(keyCode, event);
	}

	public void FT_MESSAGE(int iMsg) {
		Message msg = new Message();
		msg.arg1 = iMsg;
		m_Handler.sendMessage(msg);
	}

}
