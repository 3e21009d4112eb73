/*
 * Measures per-node touch-panel noise. After the device opens in work mode, the test button puts
 * the chip in factory mode, and a background thread reads a configured number of raw frames,
 * smooths each one against the previous frame and takes the per-node standard deviation. Results
 * reach the UI thread through the Handler, which advances the progress bar, loads the table,
 * re-enables the buttons and then returns the chip to work mode. The frame arrays, the mean grid
 * and the noise grid are fields shared by the worker thread and the save button. The save button
 * writes the noise grid, each frame's offsets from the mean and the raw frames to a text file on
 * external storage.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import fts.jni.bridge.FT_ConstData;
import fts.jni.bridge.FT_Public;

import java.io.File;
import java.io.FileOutputStream;

public class FT_NoiseData extends Activity{
	
	/**
	 * tx/rx size. 
	 */
	int tx = 15;
	/**
	 * onCreate replaces both with the chip's virtual counts before any array is sized, so these
	 * defaults never size an array.
	 */
	int rx = 9;
	
	/**
	 * Per-node standard deviation from the last test; the table shows it and the save routine
	 * writes it as the first block.
	 */
	float[][] NoiseData1;
	/**
	 * Smoothed frames: index 0 holds the first raw frame, and each later frame holds the integer
	 * average of its raw frame and the previous smoothed value.
	 */
	int[][][] RawData;
	/**
	 * Rounded mean of smoothed frames 1 to Max_Noise_Frame-1 for each node, used for the deviation
	 * and for the offsets in the saved file.
	 */
	int[][] M;
	
	/**
	 * Unsmoothed frames exactly as read; the save routine writes these and their offsets from M,
	 * skipping frame 0.
	 */
	public int m_rawData[][][];
    
    private Handler mHandler;
    protected final static int  UPDATE_NOISEDATA = 0;
	protected final static int  UPDATE_PROGRESS = 1;
	protected final static int  BACK_WORK = 2;
	protected final static int  SHOW_NOISEDATA = 3;
	
	ProgressBar progress_noise;
	
	public FT_IC  m_IC = new FT_IC();
	
	/**
	 * widget and others.
	 */
	boolean m_bDevice = false;
	Button btn_noisesave,btn_noisetest,btn_back;
	
	GVTable table;   //define global table for show noisedata.
	
	/**
	 * noise raw data file process is the same as rawdata.
	 */
	boolean bIsSdcard = true;
    File RawdataFile = null;
    FileOutputStream outputStream = null;
    
/**
 * One more than the configured frame count, because frame 0 only seeds the smoothing and is left
 * out of the statistics; a setting of 64 gives 65 frames.
 */
private int Max_Noise_Frame = 65;
	/**
	 * Screen timeout captured before the first change; -1 means none was captured, so onDestroy
	 * restores nothing.
	 */
	private int m_iOldTimeout = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.noise_data);
        // Thirty minutes. This writes the system-wide screen-off timeout, not one for this activity
        // alone.
        SetScreenTimeout(FT_ConstData.MAX_TIME_OUT);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
    	m_IC.SwitchIC(FT_Settings.m_iICType);
		// On failure the activity finishes, and no arrays, table, handler or listeners are
		// created.
		m_bDevice = m_IC.SwitchModeAndinitDev();
		if(!m_bDevice){
	        Toast.makeText(getApplicationContext(), "open device failed!", Toast.LENGTH_SHORT).show();
	        finish();
		}else{
			m_IC.enterWork();  //enter work mode.
			// Arrays and table are sized from the chip's virtual channel counts, so they match
			// what getRawdata fills.
			tx = m_IC.getVirtualTxNum();
	        rx = m_IC.getVirtualRxNum();
	        Max_Noise_Frame = FT_Settings.m_iNoiseDataNum+1;
	        
	        /**
	         * define and malloc space.
	         */
	        m_rawData = new int[Max_Noise_Frame][tx][rx];
	        RawData = new int[Max_Noise_Frame][tx][rx];
	        NoiseData1 = new float[tx][rx];
	        M = new int[tx][rx];
	        
	        InitRawData();
			
			/* Noise data show view. */ 
			table = new GVTable(this);
			table.gvSetTableRowCount(tx);
			table.gvSetTableColumCount(rx);
			table.SetGVLable("Noise");
			LinearLayout ly = (LinearLayout)findViewById(R.id.NoiseTestLinearLayout);  
			ly.addView(table);
			
			// Created on the UI thread, so messages posted by the worker thread are handled here,
			// where views may be touched.
			mHandler = new Handler() 
	        {
	        	@Override
	        	public void handleMessage(Message msg) 
	        	{
	        		switch (msg.what) 
	        		{				
						case UPDATE_NOISEDATA:
							//update noise data after test.
							table.LoadTable(NoiseData1);
							btn_noisetest.setEnabled(true);
				    		btn_noisesave.setEnabled(true);
				    		btn_back.setEnabled(true);
				    		break;
						case UPDATE_PROGRESS:
							// One step per captured frame; GetNoise sets the max to
							// Max_Noise_Frame, so the bar fills once every frame is read, and
							// discarded frames add no step.
							progress_noise.incrementProgressBy(1);
							break;
						case BACK_WORK:
							m_IC.m_Protocol.EnterWork();
							break;
						default:
			                break;
	        		}
	        	}
	        };
			
			progress_noise = (ProgressBar)findViewById(R.id.progress_noise);
	        
		    /* button to noisetest data. */
		    btn_noisetest = (Button)findViewById(R.id.btn_noiseTest);
		    
		    /* save noise raw data. */
		    btn_noisesave = (Button)findViewById(R.id.btn_savenoise);
		    
		    /* back to maintest activity. */
		    btn_back = (Button)findViewById(R.id.btn_back);
		    btn_back.setOnClickListener(new Button.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					finish();  //close this activity and return for mainactivity.
				}
		    	
		    });
		    
		    btn_noisetest.setOnClickListener(new Button.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					GetNoise(); // test for noise data.
				}
		    	
		    });
		    
		    btn_noisesave.setOnClickListener(new Button.OnClickListener(){
		    	
				@Override
				public void onClick(View v) {
					bIsSdcard = FT_OperateSDcard.SdcardTest();  //check sdcard
                	String filename = FT_Public.getDateExt() + "_noisedata.txt";
                    if(bIsSdcard){   //create file and FileOutputStream.
                	
                		try{
                			File SDFile = Environment.getExternalStorageDirectory();
                			// The file goes in the external storage root, named from
                			// FT_Public.getDateExt() plus a fixed suffix; FileOutputStream opens
                			// without append, so an existing file of that name is overwritten.
                			RawdataFile = new File(SDFile.getAbsolutePath()+File.separator+filename);
                			if(!RawdataFile.exists()){
                        		RawdataFile.createNewFile();
                        	}
                        	outputStream = new FileOutputStream(RawdataFile);
                		}catch(Exception e){
                			Toast.makeText(getApplicationContext(), "create file failed", Toast.LENGTH_SHORT).show();
                			return;
                		}
                		// This button is disabled during a capture, so a save never reads the
                		// arrays while the worker is filling them.
                		SaveNoiseData();
                		try{
                			outputStream.close();
                		}catch(Exception e){
                			Log.d("FT_NoiseData", "close file failed.");
                		}
                	}else{
                		Toast.makeText(getApplicationContext(), "sdcard isn't exist!", Toast.LENGTH_SHORT).show();
                	}
                }
		    	
		    });
		    // Shows the all-zero noise grid at start and leaves all three buttons enabled, through
		    // the same path a finished test uses.
		    mHandler.sendEmptyMessage(UPDATE_NOISEDATA);
		}    
    }
    
    public void GetNoise(){
		// Factory mode must be active before the worker thread starts reading raw frames;
		// BACK_WORK leaves it when the capture ends.
		m_IC.enterFactory();  //enter factory mode first.

		progress_noise.setProgress(0);
		progress_noise.setMax(Max_Noise_Frame);
		progressThread prothread = new progressThread();  //new thread.
		prothread.start(); //start thread.
		
		// The buttons stay disabled until the worker posts UPDATE_NOISEDATA, so no second capture,
		// save or exit can start mid-capture.
		btn_noisetest.setEnabled(false);
		btn_noisesave.setEnabled(false);
		btn_back.setEnabled(false);
	}
	
	/**
	 * The first call keeps the timeout it replaces, which onDestroy puts back.
	 */
	public void SetScreenTimeout(int timeout) {
	    // Any exception, such as lacking permission to write system settings, is swallowed and
	    // leaves the timeout unchanged.
	    try {
	        // A missing setting yields -1, which keeps m_iOldTimeout negative, so a later call
	        // reads it again and onDestroy restores nothing.
	        if (m_iOldTimeout < 0)
	            m_iOldTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
	        Settings.System.putInt(getContentResolver(),
	                Settings.System.SCREEN_OFF_TIMEOUT, timeout);
	    } catch (Exception e) {
	    }
	}
    
    /**
     * Zeroes every smoothed frame so each capture starts from a cleared buffer.
     */
    public void InitRawData(){
    	for(int i=0;i<Max_Noise_Frame;i++){
    		for(int ii=0;ii<tx;ii++){
    			for(int iii=0;iii<rx;iii++){
    				RawData[i][ii][iii] = 0;
    			}
    		}
    	}
    }
    
    @Override
    protected void onDestroy() 
    {
        // Releases the device only if it opened.
        if (m_bDevice) 
        {
            m_IC.releaseDevice();
        }
        if (m_iOldTimeout >= 0)
            SetScreenTimeout(m_iOldTimeout);

        super.onDestroy();
    }
    
/**
 * Runs on progressThread, not the UI thread, so every UI update goes through mHandler.
 */
public void GetNoiseData(){
    	
    	int i;
    	
    	if(!m_bDevice){
    		 Toast.makeText(getApplicationContext(), "No Device!", Toast.LENGTH_SHORT).show();
    	     return;
    	}
    	
    	// discard the first frames
    	for(i=0;i<FT_Settings.m_iDiscardNum;i++){
    		// Frames read here are dropped so readings can settle before sampling; a count of zero
    		// skips this loop.
    		int[][] tmp = new int[tx][rx];
    		m_IC.getRawdata(tmp);
    	}
    	
		InitRawData();
		
		int j,jj,jjj;
		for(j=0;j<Max_Noise_Frame;j++){
			// A fresh buffer per frame, because getRawdata fills the array it is given.
			int[][] tmpRawdata = new int[tx][rx];
			m_IC.getRawdata(tmpRawdata); //get rawdata.
		
	        for(jj=0;jj<tx;jj++){
	        	for(jjj=0;jjj<rx;jjj++){
	        		// Integer division truncates: raw reads of 100, 104 and 98 give smoothed 100,
	        		// (104+100)/2 = 102 and (98+102)/2 = 100.
	        		if(j==0){
	        			RawData[j][jj][jjj] = tmpRawdata[jj][jjj];
	        		}else{
	        			// average with the previous frame
	        			RawData[j][jj][jjj] = (tmpRawdata[jj][jjj]+RawData[j-1][jj][jjj])/2;
	        		}
	        		m_rawData[j][jj][jjj] = tmpRawdata[jj][jjj];
	        	}
	        }
	        mHandler.sendEmptyMessage(UPDATE_PROGRESS);
	        
	        // Pauses between frame reads.
	        FT_ConstData.ft_sleep(4);
		}
	
    	int total = 0;
    	int temp=0;
    	
    	for(jj=0;jj<tx;jj++){
    		for(jjj=0;jjj<rx;jjj++){
    			// Skips smoothed frame 0, which is the unsmoothed first read, so the statistics
    			// use only frames 1 to Max_Noise_Frame-1.
    			for(j=0;j<Max_Noise_Frame-1;j++){
    				total = total+RawData[j+1][jj][jjj];
    			}
    			// Rounds half up: a total of 6401 over 64 frames gives 100.02 + 0.5, which
    			// truncates to 100.
    			M[jj][jjj] = (int)((double)total/(Max_Noise_Frame-1)+0.5);
    			
    			total = 0;
    			temp = 0;
    		
        		
    			// Sums the squared deviations from the rounded mean and divides by the frame
    			// count, not the count minus one, before the square root, giving a population
    			// standard deviation.
    			for(j=0;j<Max_Noise_Frame-1;j++){
    				temp = (RawData[j+1][jj][jjj]-M[jj][jjj])*(RawData[j+1][jj][jjj]-M[jj][jjj]);
    				total = total+temp;
    			}
    	
    		
    			double result = (double)total/(Max_Noise_Frame-1);
    			double noise = Math.sqrt(result);
    			NoiseData1[jj][jjj] = (float)noise;
    			// Also copied into the static grid in FT_ConstData.
    			FT_ConstData.NoiseData[jj][jjj] = NoiseData1[jj][jjj];
    			total = 0;
    		}
    	
    	}
    
	        Log.d("FT_NoiseTest", "NoiseTest" );
    	    mHandler.sendEmptyMessage(UPDATE_NOISEDATA);
    	    
    	    // Queued after UPDATE_NOISEDATA on the same handler, so the table refreshes and the
    	    // buttons re-enable before the chip returns to work mode.
    	    mHandler.sendEmptyMessage(BACK_WORK);
    }
    
    /**
     * Keeps the frame reads off the UI thread; each test starts a new instance.
     */
    public class progressThread extends Thread{
    	@Override
        public void run() {
    		GetNoiseData();
    	}
    }
    
   
    
    /**
     * Called only from the save button after outputStream is opened, and the caller closes it.
     * Each block is tx lines of rx space-separated values ending in CRLF, with blank lines between
     * blocks.
     */
    public void SaveNoiseData(){ 
    	int i,ii,iii;
    	String  szOutText = "";
    	for(i=0;i<tx;i++){
    		szOutText = "";
            for(ii=0;ii<rx;ii++){
            	szOutText =szOutText + NoiseData1[i][ii]+" ";
            }
            szOutText = szOutText + "\r\n";
            
            try {
     	        outputStream.write(szOutText.getBytes());
     	           
            }catch (Exception e) {
     	    	// SDCardSizeTest is true when less than 1 MB is free, so a toast appears only
     	    	// then; otherwise the failure is only logged and the loop goes on to the next row.
     	    	if(FT_OperateSDcard.SDCardSizeTest()){
     	    		Toast.makeText(getApplicationContext(), "SD card is full!", Toast.LENGTH_SHORT).show();
     	    	}
     	    	Log.d("FT_RawData", "write file failed.");
    	    }
         }
    	
    	szOutText = "\r\n\r\n";
        
    	try {
 	        outputStream.write(szOutText.getBytes());
 	        outputStream.flush();
      	           
        }catch (Exception e) {
 	    	if(FT_OperateSDcard.SDCardSizeTest()){
 	    		Toast.makeText(getApplicationContext(), "SD card is full!", Toast.LENGTH_SHORT).show();
 	    	}
 	    	Log.d("FT_RawData", "write file failed.");
	    }
    	
       // Second block: for frames 1 onward, each raw value minus that node's mean M, which comes
       // from the smoothed frames.
       for(i=1;i<Max_Noise_Frame;i++){
          for(ii=0;ii<tx;ii++){
		     szOutText = "";
		     for(iii=0;iii<rx;iii++){
			    szOutText = szOutText + (m_rawData[i][ii][iii]-M[ii][iii]) + " ";
		     }
		     szOutText = szOutText + "\r\n";
		     
			 try {
      	        outputStream.write(szOutText.getBytes());
      	           
             }catch (Exception e) {
      	    	if(FT_OperateSDcard.SDCardSizeTest()){
      	    		Toast.makeText(getApplicationContext(), "SD card is full!", Toast.LENGTH_SHORT).show();
      	    	}
      	    	Log.d("FT_NoiseData", "write file failed.");
     	    }
          }
          
          // A blank line ends each frame's tx rows.
          szOutText = "\r\n";
          try {
   	          outputStream.write(szOutText.getBytes());
   	          outputStream.flush();
         	           
           }catch (Exception e) {
    	    	if(FT_OperateSDcard.SDCardSizeTest()){
    	    		Toast.makeText(getApplicationContext(), "SD card is full!", Toast.LENGTH_SHORT).show();
    	    	}
    	    	Log.d("FT_NoiseData", "write file failed.");
   	     }
        }

       // Third block: the same frames 1 onward as unsmoothed raw values, again with one blank line
       // after each frame.
       for(i=1;i<Max_Noise_Frame;i++){
          for(ii=0;ii<tx;ii++){
		     szOutText = "";
		     for(iii=0;iii<rx;iii++){
			    szOutText = szOutText + m_rawData[i][ii][iii] + " ";
		     }
		     szOutText = szOutText + "\r\n";
		     
			 try {
      	        outputStream.write(szOutText.getBytes());
      	           
             }catch (Exception e) {
      	    	if(FT_OperateSDcard.SDCardSizeTest()){
      	    		Toast.makeText(getApplicationContext(), "SD card is full!", Toast.LENGTH_SHORT).show();
      	    	}
      	    	Log.d("FT_RawData", "write file failed.");
     	    }
          }
          
          szOutText = "\r\n";
          try {
   	          outputStream.write(szOutText.getBytes());
   	          outputStream.flush();
         	           
           }catch (Exception e) {
    	    	if(FT_OperateSDcard.SDCardSizeTest()){
    	    		Toast.makeText(getApplicationContext(), "SD card is full!", Toast.LENGTH_SHORT).show();
    	    	}
    	    	Log.d("FT_RawData", "write file failed.");
   	     }
        }
      
    } 
    
}
