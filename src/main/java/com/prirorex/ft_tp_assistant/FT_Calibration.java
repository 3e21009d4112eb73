/*
 * Activity that runs the controller's auto-calibration and then stores the result, each on its own
 * worker thread so the UI thread is not blocked. Workers drive the chip through FT_IC and report
 * only by posting message codes to mHandler, which was created on the UI thread and so updates the
 * progress bar, text and table there. Each run disables the three buttons, and every finish or
 * error message enables them again, so the buttons cannot start a second run meanwhile. Results go
 * into row 0 of m_calData, which the one-row table shows.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class FT_Calibration extends Activity {
	
	/**
	 * Message codes sent from the worker threads to mHandler; UPDATE_PROGRESS adds one step to the
	 * bar, while the error and finish codes end a run.
	 */
	protected static final int UPDATE_CALDATA = 0;
	protected static final int UPDATE_PROGRESS = 1;
	protected static final int SHOW_NOISEDATA = 2;
	protected static final int UPDATA_STARTSCAN_ERROR = 3;
	protected static final int UPDATA_AUTOCLB_ERROR = 4;
	protected static final int UPDATA_STORESCAN_ERROR = 5;
	protected static final int UPDATA_STORESCAN_FINISH = 6;
	
	public FT_IC m_IC = new FT_IC();
	private ProgressBar progress_calibration;
	private Button btn_caltest;	
	private Button btn_calsave;
	private Button btn_calback;
	private TextView txt_CalText;
	private boolean m_bDevice = false;
	
	private Context context;  
	private int tx = 15;
	private int rx = 9;
	public int[][] m_calData;
	GVTable table;
	
	private int ReCode = 0;
	private String TAG = getClass().getName();
	private int[][] m_data = null;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibration);	
		context = this;
		
		m_IC.SwitchIC(FT_Settings.m_iICType);
		m_bDevice = m_IC.SwitchModeAndinitDev();
		if (!m_bDevice) {
			Toast.makeText(getApplicationContext(), "open device failed!",
					Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			tx = m_IC.getVirtualTxNum();
			rx = m_IC.getVirtualRxNum();
			
			// m_calData is sized tx by rx, though only row 0 is filled and shown; m_data receives
			// the raw frame that is read before storing.
			m_calData =  new int[tx][rx];
			m_data =  new int[tx][rx];
			
			m_IC.enterWork();
			InitCalData(0);		

			table = new GVTable(this);
			table.gvSetTableRowCount(1);
			table.gvSetTableColumCount(rx);
			table.SetGVLable("Cal");
			
			LinearLayout ly = (LinearLayout) findViewById(R.id.CalibrationLinearLayout);
			ly.addView(table); 
			
			mHandler = new Handler() {			
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case UPDATE_CALDATA:
						// Sent only after the worker has filled every column of row 0, so the
						// table loads complete values.
						table.LoadTable(m_calData);
						btn_caltest.setEnabled(true);
						btn_calsave.setEnabled(true);
						btn_calback.setEnabled(true);
						m_IC.m_Protocol.EnterWork();
						progress_calibration.setProgress(100);
						txt_CalText.setText("Start Clb Finished");
						break;
					case UPDATE_PROGRESS:
						progress_calibration.incrementProgressBy(1);
						break;
					case UPDATA_STARTSCAN_ERROR:
						m_IC.m_Protocol.EnterWork();
						txt_CalText.setText("Start Scan Error");
						progress_calibration.setProgress(0);
						btn_caltest.setEnabled(true);
						btn_calsave.setEnabled(true);
						btn_calback.setEnabled(true);
						break;
					case UPDATA_AUTOCLB_ERROR:
						m_IC.m_Protocol.EnterWork();
						txt_CalText.setText("Start Clb Error");
						progress_calibration.setProgress(0);
						btn_caltest.setEnabled(true);
						btn_calsave.setEnabled(true);
						btn_calback.setEnabled(true);
						break;
					case UPDATA_STORESCAN_ERROR:
						txt_CalText.setText("Store Clb Error");
						progress_calibration.setProgress(0);
						btn_caltest.setEnabled(true);
						btn_calsave.setEnabled(true);
						btn_calback.setEnabled(true);
						break;
					case UPDATA_STORESCAN_FINISH:
						btn_caltest.setEnabled(true);
						btn_calsave.setEnabled(true);
						btn_calback.setEnabled(true);
						txt_CalText.setText("Store Clb Finished");
						progress_calibration.setProgress(100);
						m_IC.m_Protocol.EnterWork();
						break;
					default:
						break;
					}
				}
			};

			progress_calibration = (ProgressBar) findViewById(R.id.progress_Calibration);
			
			btn_caltest = (Button) findViewById(R.id.btn_CalibrationTest);
			btn_calsave = (Button) findViewById(R.id.btn_CalibrationSave);
			btn_calback = (Button) findViewById(R.id.btn_CalibrationBack);
			
			btn_caltest.setOnClickListener((new View.OnClickListener(){
				@Override	
			    public void onClick(View v){
					CalibrationFunc();
				}		
			}));
			txt_CalText = (TextView) findViewById(R.id.txt_CalText);
			
			btn_calsave.setOnClickListener((new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					SaveCalibrationFunc();				
				}
				
			}));
			
			btn_calback.setOnClickListener((new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					FT_Calibration.this.finish();
				}
				
			}));
		}	
	}
	
	
	public void StartCalibration(){
		
		// One progress tick at the start and one per column, so a run over rx columns adds rx + 1
		// steps before the handler jumps the bar to 100.
		mHandler.sendEmptyMessage(UPDATE_PROGRESS);
		m_IC.enterFactory();
		// Each step stops on a nonzero return code and posts the matching error message, so the
		// handler restores work mode and the buttons.
		ReCode = m_IC.startScan(1);
		if(ReCode != 0){
			mHandler.sendEmptyMessage(UPDATA_STARTSCAN_ERROR);
			return;
		}
		ReCode = m_IC.autoClb();
		DebugFunc.d_showLog(TAG, "autoClb ReCode:"+ReCode);	
		if(ReCode != 0){
			mHandler.sendEmptyMessage(UPDATA_AUTOCLB_ERROR);
			return;
		}
		// The chip goes back through work mode and into factory mode again before the per-column
		// values are read.
		m_IC.enterWork();
		m_IC.enterFactory();
		for(int i=0;i<rx;i++){
			m_calData[0][i] = m_IC.getVirtualClb(i);
			mHandler.sendEmptyMessage(UPDATE_PROGRESS);
		}

		mHandler.sendEmptyMessage(UPDATE_CALDATA);
	}	
	
	public void SaveCalibrationStart(){
		
		m_IC.enterFactory();
		m_IC.getRawdata(m_data);
		// A save adds 5 + 50 + 10 = 65 ticks with 10 ms sleeps, so it takes at least about 650 ms
		// before the finish message.
		for(int i = 0;i<5;i++){
			mHandler.sendEmptyMessage(UPDATE_PROGRESS);
			SleepTime(10);
		}
		// Only storeClbInfo can end this run with an error; once it succeeds, the finish message
		// is always sent.
		if(m_IC.storeClbInfo() != 0){
			mHandler.sendEmptyMessage(UPDATA_STORESCAN_ERROR);
			return;
		}
		for(int i = 0;i<50;i++){
			mHandler.sendEmptyMessage(UPDATE_PROGRESS);
			SleepTime(10);
		}
		m_IC.enterFactory();		
		ReCode = m_IC.startScan(1);
		for(int i = 0;i<10;i++){
			mHandler.sendEmptyMessage(UPDATE_PROGRESS);
			SleepTime(10);
		}
		mHandler.sendEmptyMessage(UPDATA_STORESCAN_FINISH);		
	}
	
	/**
	 * Sleeps on the calling worker thread; an interruption just ends the sleep early.
	 */
	public void SleepTime(int millis){
		try{
			Thread.sleep(millis);
			}
		catch(InterruptedException ie){
		
		}
	}
	
	/**
	 * Row 0 is cleared on the UI thread before the worker starts, and all three buttons, Back
	 * included, stay disabled until the handler receives a finish or error message.
	 */
	public void CalibrationFunc(){
		Calibration StartCal = new Calibration();   
		InitCalData(0);
		StartCal.start(); 
		progress_calibration.setProgress(0);
		btn_caltest.setEnabled(false);
		btn_calsave.setEnabled(false);
		btn_calback.setEnabled(false);
	}
	
	public void SaveCalibrationFunc(){
		SaveCalibration SaveCal = new SaveCalibration();
		SaveCal.start();
		progress_calibration.setProgress(0);
		btn_caltest.setEnabled(false);
		btn_calsave.setEnabled(false);
		btn_calback.setEnabled(false);	
	}

	/**
	 * Writes Value into the first two rows for all rx columns, so it needs tx to be at least 2.
	 */
	public void InitCalData(int Value){
		for(int i = 0;i<2;i++)
			for(int j=0;j<rx;j++)
				m_calData[i][j] = Value;
	}
	/**
	 * Runs StartCalibration off the UI thread; SaveCalibration does the same for
	 * SaveCalibrationStart.
	 */
	class Calibration extends Thread{	

		@Override
		public void run() {
			super.run();
				StartCalibration();		
		}	
			
	}	

	class SaveCalibration extends Thread{
		
		@Override
		public void run() {
			super.run();
			SaveCalibrationStart();  
		}
		
	}
	
	@Override
	protected void onDestroy() {
		if (m_bDevice) {
			m_IC.releaseDevice();
		}
		super.onDestroy();
	}
}
