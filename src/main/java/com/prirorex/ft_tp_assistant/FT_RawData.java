/*
 * Opens the touch controller through FT_IC and starts a reader thread that fills the shared
 * m_RawData grid on each loop and queues a copy of it. When auto-save is on, a saver thread drains
 * that queue into a file. The reader posts UPDATE_DATA to the UI Handler at most every 200 ms (or
 * 50 ms), and the handler redraws the GVTable from m_RawData. m_bRun is the shared stop flag:
 * FT_Exit clears it, waits a second, releases the device and finishes. The saver keeps writing
 * until its frame count reaches m_iReadTime, then closes the streams. The screen timeout is raised
 * on create and restored on destroy.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import fts.jni.bridge.FT_ConstData;
import fts.jni.bridge.FT_Public;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FT_RawData extends Activity
{

	/**
	 * Grid size in rows (Tx) by columns (Rx); onCreate replaces these defaults with the IC's
	 * virtual counts before any array is built.
	 */
	private int m_iTx  = 15;
	private int m_iRx  = 9;
	private int[][] m_RawData = null;
	/**
	 * Count of frames read, written by the reader thread; the saver stops only once its own count
	 * has caught up with it.
	 */
	private volatile long m_iReadTime = 0;
	/**
	 * m_lTime1 is the time of the last UI update request, m_lTime2 the latest reading; the reader
	 * compares them to pace redraws.
	 */
	private long m_lTime1,m_lTime2;
	private boolean m_bAutoSave = true;
	private boolean m_bDevice = false;
	/**
	 * Also gates the saver's header, loop and frame total; with no SD card it is forced back to
	 * true after falling back to app storage.
	 */
	private boolean bIsSdcard = true;
	private volatile boolean m_bRun=true;
	GVTable m_table;
	private Handler m_Handler;
	private String m_strPath;
	private File RawdataFile = null;
	private FileOutputStream m_OutputStream = null;
	private FT_IC m_IC = new FT_IC();
	/**
	 * Counts hint toasts, so the long-press hint appears at most twice.
	 */
	private int m_iVolumeKey=0;
	private String TAG = getClass().getName();
	/**
	 * Screen timeout before this activity changed it; it stays negative until a value has been
	 * read.
	 */
	private int m_iOldTimeout = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raw_data);
		// 30 minutes, so the screen stays on through a long capture.
		SetScreenTimeout(FT_ConstData.MAX_TIME_OUT);
		m_bAutoSave = FT_Settings.m_bAutoSaveData;
		m_IC.SwitchIC(FT_Settings.m_iICType);
		// False when the device could not be opened; the activity then finishes and no thread
		// starts.
		m_bDevice = m_IC.SwitchModeAndinitDev();
		
		if (m_bDevice == false) {
			DebugFunc.d_showLog(TAG,"FT5x26 initDevice Failed");
			Toast.makeText(getApplicationContext(), "open device failed!", Toast.LENGTH_SHORT).show();
			this.finish();
		}
		else {
			if (m_bAutoSave == true) {

				bIsSdcard = FT_OperateSDcard.SdcardTest();
				String filename="";
				String singleFileName="_rawdataSingle.txt";
				// These four IC types get a date-stamped .dif or .raw name, chosen by m_bDiffer,
				// and keep the plain single-file name; other types get a _rawdata.txt name and a
				// date-stamped single-file name.
				if(FT_ConstData.IC_FT5x46 == FT_Settings.m_iICType || FT_ConstData.IC_FT5436 == FT_Settings.m_iICType || FT_ConstData.IC_FT8606 == FT_Settings.m_iICType || FT_ConstData.IC_FT3427 == FT_Settings.m_iICType)
				{
				    if (FT_Settings.m_bDiffer)
				    {
						filename = FT_Public.getDateExt() + ".dif";
				    }
					else
					{
						filename = FT_Public.getDateExt() + ".raw";
					}
				}
				else {
					String temp = FT_Public.getDateExt();
					filename = temp + "_rawdata.txt";
					singleFileName = temp + "_rawdataSingle.txt";
				}
				if (bIsSdcard == true) {
					try {
						File SDFile = android.os.Environment.getExternalStorageDirectory();
						m_strPath = SDFile.getAbsolutePath() + File.separator + filename;
						
						RawdataFile = new File(m_strPath);
						if(!RawdataFile.exists() )
						{
							RawdataFile.createNewFile();
						}
						// FileOutputStream truncates, so an existing file of the same name is
						// overwritten.
						m_OutputStream = new FileOutputStream(RawdataFile);
						if(FT_Settings.m_bSaveSingle)
						{
							File tmpFile = new File(SDFile.getAbsolutePath() + File.separator+singleFileName);
							if(!tmpFile.exists() )
							{
								tmpFile.createNewFile();
							}
							// Handed to FT_IC for saving; the saver thread closes it when it is
							// set.
							m_IC.m_SingleOutputStream = new FileOutputStream(tmpFile);
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "create file failed", Toast.LENGTH_SHORT).show();
					}
				} else {
					
					// Without an SD card the data file goes to app-private storage, and no
					// single-frame file is opened.
					m_strPath = getApplicationContext().getFilesDir().getPath() + File.separator + filename;
					// Set to true so the saver thread still runs and writes to the fallback file.
					bIsSdcard = true;

					try {
						RawdataFile = new File(m_strPath);
						if(!RawdataFile.exists() )
						{
							RawdataFile.createNewFile();
						}
						m_OutputStream = new FileOutputStream(RawdataFile);
						
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "create file failed. at package", Toast.LENGTH_SHORT).show();
					}
					Toast.makeText(getApplicationContext(), "sdcard isn't exist!", Toast.LENGTH_SHORT).show();
				}

			}

			DebugFunc.d_showLog(TAG,"System SDPath:" + android.os.Environment.getExternalStorageDirectory().toString());
			DebugFunc.d_showLog(TAG,"M_StrPath:" + m_strPath);
			
			// Sizes come from the IC before InitRawData, so the grid, the table and every queued
			// copy share these dimensions.
			m_iTx = m_IC.getVirtualTxNum();
			m_iRx = m_IC.getVirtualRxNum();
			
			InitRawData();
			m_table = new GVTable(this); 
			m_table.gvSetTableRowCount(m_iTx);		
			m_table.gvSetTableColumCount(m_iRx);	
			LinearLayout ly = (LinearLayout) findViewById(R.id.RawDataLinearLayout);
			switch(FT_Settings.m_iBackgroundColor){
				case FT_ConstData.BGColor.WHITE: ly.setBackgroundColor(Color.WHITE); break;
				case FT_ConstData.BGColor.RED: ly.setBackgroundColor(Color.RED); break;
				case FT_ConstData.BGColor.GREEN: ly.setBackgroundColor(Color.GREEN); break;
				case FT_ConstData.BGColor.BLUE: ly.setBackgroundColor(Color.BLUE); break;
				case FT_ConstData.BGColor.NOISE: ly.setBackgroundResource(R.drawable.bg_noise_repeat); break;
				default: break;
			}
			ly.addView(m_table);

			m_table.LoadTable(m_RawData);
			// Created on the UI thread, so handleMessage runs there and may touch the table; the
			// reader only posts messages through FT_MESSAGE.
			m_Handler = new Handler(){
			@Override
				public void handleMessage(Message msg) {

				switch (msg.arg1) {
				case FT_ConstData.UPDATE_DATA:
					// Draws from the shared grid the reader keeps overwriting, not from the queue,
					// so it shows whatever frame is current.
					m_table.LoadTable(m_RawData);
					DebugFunc.i_showLog(TAG,"Get RawData m_iReadTime " + m_iReadTime );
					break;
				case FT_ConstData.GET_DATA_ERROR:
					Toast.makeText(getApplicationContext(), "Read RawData Error!", Toast.LENGTH_SHORT).show();
					m_IC.enterWork();
					break;
				case FT_ConstData.SDCARD_FULL:
					Toast.makeText(getApplicationContext(), "SD Card is full!", Toast.LENGTH_SHORT).show();
					FT_Exit();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		new ReadThread().start();
		
		FT_ConstData.ft_sleep(100);
		if(m_bAutoSave)
		{
			new SaveThread().start();
		}
		}



	}
    /**
     * Writes the system screen-off timeout in milliseconds. Any exception is swallowed, and the
     * current timeout is kept. The first call keeps the timeout it replaces, which onDestroy puts
     * back.
     */
    public void SetScreenTimeout(int a)
    {
    	
        try{
        	if (m_iOldTimeout < 0)
        		m_iOldTimeout = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, -1);
        	android.provider.Settings.System.putInt(getContentResolver(),android.provider.Settings.System.SCREEN_OFF_TIMEOUT,a);
        }
        catch(Exception e){
        }
    } 
	public void InitRawData()
	{
		// Must run after m_iTx and m_iRx are set, since the reader, the table and the RawDataItem
		// copies all index by them.
		m_RawData = new int[m_iTx][m_iRx];
		for (int i=0; i<m_iTx; i++)
		{
			for (int j=0; j<m_iRx;j++)
			{
				
				m_RawData[i][j] = 0;
			}
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Pausing ends the capture: the threads are stopped and the activity finishes.
		FT_Exit();
		if(m_bDevice == true)
		{
			m_IC.releaseDevice();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if(m_bDevice == true)
		{
			// Clearing m_bRun stops the reader and lets the saver finish once its frames are
			// written.
			m_bRun = false;			
			m_IC.releaseDevice();
		}
		if (m_iOldTimeout >= 0)
			SetScreenTimeout(m_iOldTimeout);
		
		super.onDestroy();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Volume keys either exit at once (m_bVolumeKey off) or scroll the table; startTracking
		// lets a held key reach onKeyLongPress, which exits. Every key returns true.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			event.startTracking();
			if(FT_Settings.m_bVolumeKey==false){
				FT_Exit();
			}else{
				if(m_iVolumeKey<2){
					Toast.makeText(this, "Long Keypress for exit!", Toast.LENGTH_LONG).show();
					m_iVolumeKey++;
				}
				
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					// m_bDirection selects vertical scrolling; otherwise the table scrolls
					// horizontally.
					if(FT_Settings.m_bDirection)
						m_table.gvMoveUp();
					else
						m_table.gvMoveLeft();
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if(FT_Settings.m_bDirection)
						m_table.gvMoveDown();
					else
						m_table.gvMoveRight();
				}
			}
			return true;
		}
		return true;
	}
	private void FT_Exit() {
		m_bRun = false;
		// The one-second sleep gives the reader time to see m_bRun false before the device is
		// released.
		FT_ConstData.ft_sleep(1000);
		m_IC.releaseDevice();
		this.finish();
	}
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			FT_Exit();
		}
		return super.onKeyLongPress(keyCode, event);
	}
	/**
	 * Drains the queue into m_OutputStream, numbering frames from 0. For FT5x46 and FT8606 it
	 * writes a header first and a frame total by path at the end.
	 */
	public class SaveThread extends Thread
	{
		@Override
		public void run()
		{
			if (bIsSdcard && ((FT_ConstData.IC_FT5x46 == FT_Settings.m_iICType) || (FT_ConstData.IC_FT8606 == FT_Settings.m_iICType)))
			{
			    if (FT_Settings.m_bDiffer)
			    {
					m_IC.SaveHead(m_OutputStream,FT_Save.DIFFER);	
					
			    }
				else
				{
					m_IC.SaveHead(m_OutputStream,FT_Save.RAWDATA);
								
				}
			}
			
			int iFrame = 0;
			while(bIsSdcard)
			{
				try {
					while(!m_QueueBuf.isEmpty())
					{
						// One item is polled and written at a time under the queue's lock; the
						// reader's add needs no lock because the queue is concurrent.
						synchronized(m_QueueBuf)
						{
							RawDataItem rawItem = m_QueueBuf.poll();
							m_IC.SaveData(m_OutputStream,
											  m_iTx,
											  m_iRx,
											  iFrame++,
											  rawItem.m_data);	
						}

					}
					// A 10 ms pause after each drain, so an empty queue is not polled in a tight
					// loop.
					FT_ConstData.ft_sleep(10);					
				} catch (Exception e) {
					e.printStackTrace();
				}

				// stop once reading has ended and every read frame has been written
				if ((!m_bRun) && (iFrame >= m_iReadTime))
				{
					Log.i("5422", ""+(m_lTime2-m_lTime1));
					break;
				}

			}
			
			// Every frame is written, so the streams are closed before the frame count is added.
			try {
				m_OutputStream.close();
				if (m_IC.m_SingleOutputStream != null)
					m_IC.m_SingleOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bIsSdcard && ((FT_ConstData.IC_FT5x46 == FT_Settings.m_iICType) || (FT_ConstData.IC_FT8606 == FT_Settings.m_iICType)))
			{
				m_IC.SaveFrameSum(m_strPath, iFrame);
			}
		}
	}
	
	/**
	 * Loops while m_bRun: reads a frame into the shared grid, queues a deep copy for the saver,
	 * and requests a redraw when more than 200 ms (FPS mode) or 50 ms has passed since the last
	 * one. Example: with the read limit set to 100, frame 100 calls FT_Exit from this thread.
	 */
	public class ReadThread extends Thread
	{
		@Override
		public void run()
		{
			m_lTime1=System.currentTimeMillis();
			while(m_bRun)
			{				
				m_IC.getVirtualRawdata(m_RawData);
				// Copied because the next read overwrites m_RawData in place.
				m_QueueBuf.add(new RawDataItem(m_RawData, m_iTx, m_iRx));
				if(FT_Settings.m_bInvalidateFPS)
				{
					m_lTime2 = System.currentTimeMillis();
					DebugFunc.d_showLog(TAG,m_iReadTime + "=" + (m_lTime2-m_lTime1));
					if(m_lTime2 - m_lTime1 > 200)
					{
						FT_MESSAGE(FT_ConstData.UPDATE_DATA);
						m_lTime1=m_lTime2;
						// In FPS mode the reader also pauses 20 ms after each redraw request.
						FT_ConstData.ft_sleep(20);
					}					
				}
				else {
					m_lTime2 = System.currentTimeMillis();
					if(m_lTime2 - m_lTime1 > 50)
					{
						FT_MESSAGE(FT_ConstData.UPDATE_DATA);
						m_lTime1=m_lTime2;
					}
				}
				m_iReadTime++;
				// Zero or less means no read limit; reading goes on until stopped.
				if(FT_Settings.m_iReadTime>0)
				{
				if (m_iReadTime >= FT_Settings.m_iReadTime)
				{
					FT_Exit();
				}
				}
			}
		}
	}
	/**
	 * Deep copy of one frame, so queued frames keep their values while the reader reuses
	 * m_RawData.
	 */
	class RawDataItem{
		
		public int[][] m_data = null;
		
		public RawDataItem(int[][] data, int iItemTx, int iItemRx) {
			m_data = new int[iItemTx][iItemRx];
			for (int i=0; i<iItemTx; i++) {
				for (int j=0; j<iItemRx;j++) {
					m_data[i][j] = data[i][j];
				}
			}
		}
	}
	/**
	 * Called from the reader thread; the Handler moves the work to the UI thread. Threads start
	 * only after m_Handler is set in onCreate.
	 */
	public void FT_MESSAGE(int iMsg) {
		Message msg = new Message();
		msg.arg1 = iMsg;
		m_Handler.sendMessage(msg);
	}
	/**
	 * FIFO between reader and saver with no size bound.
	 */
	Queue<RawDataItem> m_QueueBuf = new ConcurrentLinkedQueue<RawDataItem>();
}
