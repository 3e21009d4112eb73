/*
 * Shows a live table of per-node signal-to-noise values. A reader thread takes a base read, then
 * on each loop gets difference data from FT_IC and divides it cell by cell by
 * FT_ConstData.NoiseData. It tracks the peak and its 1-based place and queues a copy of the frame.
 * Every 200 ms or 50 ms it posts UPDATE_RAWDATA to the UI Handler, which shows only the newest
 * queued frame and its peak. m_bRun is the stop flag shared by the thread, FT_Exit and the read
 * limit. The screen timeout is raised on create and restored on destroy.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fts.jni.bridge.FT_ConstData;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FT_SNR_Show extends Activity
{
	private Timer mTimer;
	private Handler mHandler;
	int[][] DifferData;
	float[][] SNR;
	float[][] SNR_MAX;
	float[][] SNR_MIN;
	float[][] SNR_MEAN;
	int m_tx = 15;
	int m_rx = 9;
	GVTable table;
	private long m_iReadTime=0L;
	private long m_lTime1,m_lTime2;
	private volatile boolean m_bRun = true;
	int curr_touch_tx=0;
	int curr_touch_rx=0;
	boolean m_bDevice = false;
	int touchThr=250;
	int readtime=0;
	/**
	 * True when a read limit is set; the handler then counts updates and finishes once there are
	 * more than m_iReadTime of them.
	 */
	boolean breadtime=false;
	String m_snrstring=" ";
	TextView text_snr;
	/**
	 * Peak of the latest frame; written by GetSNRData on the reader thread and copied into each
	 * SNRDataItem when the item is built.
	 */
	float SNR_Max=0;
	/**
	 * 1-based Rx and Tx place of the peak; both keep their last value until a new peak is found.
	 */
	int rx_index=0;
	int tx_index = 0;
	private String TAG = getClass().getName();
	private FT_IC m_IC = new FT_IC();
	private int m_iOldTimeout = -1;
	/**
	 * Message kind; it equals 0, the default of Message.what.
	 */
	protected static final int UPDATE_RAWDATA=0;
	
	private TimerTask mTimerTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snr_data);
		SetScreenTimeout(FT_ConstData.MAX_TIME_OUT);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if(FT_Settings.m_iReadTime>0){
			breadtime=true;
		}
		m_IC.SwitchIC(FT_Settings.m_iICType);
		m_bDevice = m_IC.SwitchModeAndinitDev();
		if (m_bDevice == false) 
		{
			Toast.makeText(getApplicationContext(), "open device failed!", Toast.LENGTH_SHORT).show();
			this.finish();
		}
		else
		{
			text_snr = (TextView)(findViewById (R.id.snrdatatext));
			text_snr.setText(m_snrstring);
			m_tx = m_IC.getVirtualTxNum();
			m_rx = m_IC.getVirtualRxNum();
            DifferData = new int[m_tx][m_rx];
			SNR =new float
			[m_tx][m_rx];
			SNR_MAX =new float[m_tx][m_rx];
			SNR_MIN =new float[m_tx][m_rx];
			SNR_MEAN =new float[m_tx][m_rx];
			InitRawData();
			// Separate from this class's InitRawData, which resets only the local arrays.
			m_IC.InitRawData();
			table = new GVTable(this);
			table.gvSetTableRowCount(m_tx);		
			table.gvSetTableColumCount(m_rx);	
			table.SetGVLable("SNR");
			LinearLayout ly = (LinearLayout) findViewById(R.id.SNRDataLinearLayout);
			ly.addView(table);
			DebugFunc.d_showLog(TAG,"TX:"+m_tx+"RX:"+m_rx);
			table.LoadTable(SNR);
			mTimer = new Timer();
			mHandler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                            // PriroRex_MESSAGE sets only arg1, so what keeps its default 0, which
                            // equals UPDATE_RAWDATA.
                            switch (msg.what) {
                            case UPDATE_RAWDATA:
				    // Shows the newest frame the reader queued, and drops the older ones.
				    SNRDataItem item = null;
				    while (!m_QueueBuf.isEmpty()) {
					    item = m_QueueBuf.poll();
				    }
				    if (item != null) {
				    m_snrstring = "The Max SNR:   "+item.m_max+"   Tx:  "+item.m_txIndex+"   Rx:  "+item.m_rxIndex;
                                    text_snr.setText(m_snrstring);
                                    table.LoadTable(item.m_data);
				    }
                                    
                            // Counts updates shown, not frames read. Example: with m_iReadTime 10,
                            // the eleventh update finishes; the reader's own frame count may end
                            // the activity first.
                            if(breadtime){
			    	readtime++;
				if(readtime>FT_Settings.m_iReadTime){
					finish();
				}
			    }
                                    break;
                            default:
                                    break;
                            }
                    }
            };
			new ReadThread().start();

		}
	}
    public void GetSNRData()
	{
        m_IC.getDiffer(DifferData);
    	// Reset on each frame, so only values above 0 can become the peak; when no cell is above
    	// 0, the peak stays 0 and tx_index and rx_index keep the previous frame's place.
    	SNR_Max = 0;
		for (int i=0; i<m_tx; i++) 
		{
			for (int j=0; j<m_rx;j++) 
			{
				// Example: a difference of 500 over a noise value of 20 gives 25.
				SNR[i][j] = DifferData[i][j]/FT_ConstData.NoiseData[i][j];
				if(SNR[i][j]>SNR_Max){
					SNR_Max = SNR[i][j] ; 
					// Places are stored 1-based for display.
					tx_index = i+1;
					rx_index = j+1;
				}
			}
		}
	}

	
    /**
     * The first call keeps the timeout it replaces, which onDestroy puts back.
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
		for (int i=0; i<m_tx; i++)
		{
			for (int j=0; j<m_rx;j++)
			{
				DifferData[i][j] = 0;
				SNR[i][j] = 0;
				SNR_MAX[i][j] = -1000;
				SNR_MIN[i][j] = 1000;
				SNR_MEAN[i][j] = 0;
			}
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// The timer is cancelled and dropped before FT_Exit stops the reader and finishes.
		if (mTimer != null)
			mTimer.cancel();
		mTimer  = null;
		FT_Exit();
		if(m_bDevice ==true)
		{
			m_IC.releaseDevice();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		mTimer = null;

		if(m_bDevice ==true)
		{
			m_IC.releaseDevice();
		}
		if (m_iOldTimeout >= 0)
			SetScreenTimeout(m_iOldTimeout);
		
		super.onDestroy();
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Either volume key ends the activity at once; the key still goes on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	public class ReadThread extends Thread
	{
		@Override
		public void run()
		{			
			// GetBaseData runs once, before the first frame is read.
			m_IC.GetBaseData();

			// The start time is set here and again at each update, so the 200 ms and 50 ms checks
			// measure the time since the last update.
			m_lTime1=System.currentTimeMillis();
			while(m_bRun){
			   GetSNRData();
			   // SNR is reused each frame, so the queue gets a copy for the handler to show.
			   m_QueueBuf.add(new SNRDataItem(SNR, m_tx, m_rx));
			   if(FT_Settings.m_bInvalidateFPS)
			   {
				
				   m_lTime2 = System.currentTimeMillis();
				   if(m_lTime2 - m_lTime1 > 200)
				   {
					   PriroRex_MESSAGE(UPDATE_RAWDATA);
					   m_lTime1=m_lTime2;
					   FT_ConstData.ft_sleep(20);
				   }
			   }
			   else
			   {
				   m_lTime2 = System.currentTimeMillis();
				   if(m_lTime2 - m_lTime1 > 50)
				   {
					   PriroRex_MESSAGE(UPDATE_RAWDATA);
					   m_lTime1=m_lTime2;
				   }
			   }
			   
			   m_iReadTime++;
			   if(FT_Settings.m_iReadTime > 0)
			   {
				   // Example: with m_iReadTime 300, frame 300 clears m_bRun and finishes the
				   // activity from this thread.
				   if (m_iReadTime >= FT_Settings.m_iReadTime)
				   {
						m_lTime2 = System.currentTimeMillis();
						m_bRun = false;
						DebugFunc.i_showLog(TAG,"FT5X26" + " Time Diff: " +(m_lTime2-m_lTime1));
						finish();
					}
			   }
			} 
		}
	}
	/**
	 * Called from the reader thread; the handler created on the UI thread does the display work.
	 */
	public void PriroRex_MESSAGE(int iMsg)
  	{
  		Message msg = new Message();
  		msg.arg1 = iMsg;
  		mHandler.sendMessage(msg);
  	}

	private void FT_Exit() {
		m_bRun = false;
		// Waits one second after clearing m_bRun so the reader's current loop can end before the
		// device is released.
		FT_ConstData.ft_sleep(1000);
		m_IC.releaseDevice();
		this.finish();
	}
	/**
	 * Holds a deep copy of one SNR frame, with its peak and the peak's 1-based place.
	 */
	class SNRDataItem{
		
		public float[][] m_data = null;
		public float m_max = SNR_Max;
		public int m_txIndex = tx_index;
		public int m_rxIndex = rx_index;
		
		public SNRDataItem(float[][] data, int iItemTx, int iItemRx) {
			m_data = new float[iItemTx][iItemRx];
			for (int i=0; i<iItemTx; i++) {
				for (int j=0; j<iItemRx;j++) {
					m_data[i][j] = data[i][j];
				}
			}
		}
	}
	/**
	 * Filled by the reader and emptied by the handler, which keeps only the last item of each
	 * drain.
	 */
	Queue<SNRDataItem> m_QueueBuf = new ConcurrentLinkedQueue<SNRDataItem>();
}
