/*
 * Shows live touch points on a MultiLineView by polling the device over I2C on a background thread
 * and passing each frame, along with an optional log file stream, to the view. onCreate reads the
 * register address, values and point count from Intent extras, opens the device using the I2C
 * settings in FT_Settings, tries to open a date-named file on external storage, then starts
 * ReadThread. The volatile m_bRun flag is shared between the UI thread and ReadThread; FT_Exit and
 * onDestroy clear it to stop the polling loop.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import fts.jni.bridge.FT_ConstData;
import fts.jni.bridge.FT_Protocol;
import fts.jni.bridge.FT_Public;

import java.io.File;
import java.io.FileOutputStream;

public class MultiLineActivity extends Activity
{ 
	private FT_Protocol m_Protocol = new FT_Protocol();
	private boolean m_bDevice = false;
	private MultiLineView m_MultiLine = null;
	private volatile boolean m_bRun = true;
	/**
	 * Defaults used when the launching Intent lacks the matching extra.
	 */
	private int	m_iAddress = 0xDD;
	private int m_iWriteValue = 1;
    private int m_iReadValue = 0x3;
    private int m_iPointNum = 5;
    private int m_ByteNum = 10;
	
	private File m_OutputFile = null;
	private FileOutputStream m_OutputStream = null;

	
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		
		m_MultiLine = new MultiLineView(this);
		setContentView(m_MultiLine);
		
		Intent intent = getIntent();
		
		// Keys must match the ones the launching screen puts into the Intent.
		m_iAddress = intent.getIntExtra("RegAddress", m_iAddress);
    	m_iWriteValue = intent.getIntExtra("WrtieValue", m_iWriteValue);
    	m_iReadValue = intent.getIntExtra("ReadValue", m_iReadValue);
    	m_iPointNum = intent.getIntExtra("PointNum", m_iPointNum);
    	m_ByteNum = intent.getIntExtra("ByteNum", m_ByteNum);
    	
		m_Protocol.setI2CIndex(FT_Settings.m_iIICIndex);
		m_Protocol.setI2CInterface(FT_Settings.m_iIICInterface);
		m_bDevice = m_Protocol.openDevice();
		if (m_bDevice) {
			// The stored address is shifted right one bit before use, e.g. 112 becomes 56; it is
			// only set when openDevice succeeded.
			m_Protocol.setSlaveAddr(FT_Settings.m_iSlaveAddr >> 1);
		}
		
		boolean bIsSdcard = FT_OperateSDcard.SdcardTest();
		// Date string from FT_Public.getDateExt plus "_touchpoint.txt"; FileOutputStream without
		// append overwrites any existing file of that name.
		String filename = FT_Public.getDateExt() + "_touchpoint.txt";
		
		if (bIsSdcard)
		{
			try
			{
				File SDFile = Environment.getExternalStorageDirectory();
				String strPath = SDFile.getAbsolutePath() + File.separator + filename;

				m_OutputFile = new File(strPath);
				if (!m_OutputFile.exists())
				{
					m_OutputFile.createNewFile();
				}
				
				m_OutputStream = new FileOutputStream(m_OutputFile);
				
			}
			catch (Exception e)
			{
				// On failure m_OutputStream stays null, and that null is what ReadThread passes to
				// addTouchPoint.
				Toast.makeText(getApplicationContext(), "create file failed", Toast.LENGTH_SHORT).show();
			}
			
		}

		
		m_bRun = true;
        new ReadThread().start();
    }
	
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	super.onKeyDown(keyCode, event);
    	// Either volume key stops polling and closes the screen; every key is reported as handled.
    	if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
    		event.startTracking();
    		FT_Exit();
    	}
    	return true;
    }
    
    /**
	 * 退出
	 */
	private void FT_Exit(){
		m_bRun = false;
   		finish();
	}

	/**
	 * Leaving the screen ends polling, closes the device and the log file.
	 */
	@Override
	protected void onDestroy() {
		// Clearing the flag first lets ReadThread's loop end on its next check.
		m_bRun = false;
		if (m_bDevice)
			m_Protocol.closeDevice();
		try {
			if (m_OutputStream != null)
				m_OutputStream.close();
		} catch (Exception e) {
			Log.d("MultiLineActivity", "close file failed");
		}
		super.onDestroy();
	}
	
    private class ReadThread extends Thread
    {
        /**
         * Writes m_iWriteValue to the register, waits, and reads it back; polling starts only if
         * the read equals m_iReadValue, otherwise the thread ends at once.
         */
        public void run()
        {
        	int iRound = 0;
        	m_Protocol.writeReg(m_iAddress, m_iWriteValue);
			FT_ConstData.ft_sleep(30);
        
        	int iRegVal = m_Protocol.readReg(m_iAddress);
            if(m_iReadValue == iRegVal)
            {
    
	            while(m_bRun) {
		               
	            	int iStatus = m_Protocol.readReg(m_iAddress);
	            	
		            // A frame is read only while bit 0x04 of the register value is set.
		            if((iStatus&0x04) == 0x04) {
		            	char[] writebuf = new char[3];
	                    // Only the first byte, 0x00, is sent, since the write length passed is 1.
	                    writebuf[0] = 0x00;
	                    // Frame length is 6 bytes per point plus 3; with the default 5 points that
	                    // is 33.
	                    char[] readbuf = new char[m_iPointNum*6+3];
	                    m_Protocol.readIIC(writebuf, 1, readbuf, m_iPointNum*6+3);
	                    m_MultiLine.addTouchPoint(readbuf, m_iPointNum, m_OutputStream);
		            }
	            }
	            // Logged once, after the loop ends.
	            Log.i("Pointer", "read round=" + iRound++);
            }
        }
       
    }
}
