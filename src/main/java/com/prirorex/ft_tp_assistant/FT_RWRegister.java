/*
 * Lets the user read or write one chip register over I2C by hex address and value. onCreate opens
 * an FT_Protocol with the I2C index and interface from FT_Settings and, if that succeeds, sets the
 * slave address. The read and write buttons parse the hex fields and call the protocol, and a read
 * shows its result back in the value field. The device is closed when the activity is destroyed.
 */
package com.prirorex.ft_tp_assistant;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ft.ui.FTActivity;
import ft.ui.FTNumberKeyListener;
import ft.ui.FTNumberKeyListener.NUM_TYPE;

import fts.jni.bridge.FT_Protocol;

public class FT_RWRegister extends FTActivity{
	
	private EditText m_editRegAddr;
	private EditText m_editRegValue;
	
	private boolean m_bDevice = false;
	/**
	 * Owned by this activity: opened in onCreate and closed in onDestroy.
	 */
	private FT_Protocol m_Protocol = new FT_Protocol();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rwregister);
        
        m_Protocol.setI2CIndex(FT_Settings.m_iIICIndex);
    	m_Protocol.setI2CInterface(FT_Settings.m_iIICInterface);
    	m_bDevice = m_Protocol.openDevice();
    	
    	if (m_bDevice) {
    		// Shifting right drops the low read/write bit, so a stored 0x70 becomes the 7-bit
    		// address 0x38.
    		m_Protocol.setSlaveAddr(FT_Settings.m_iSlaveAddr >> 1);  //7-bit slave address
    	}
        
        m_editRegAddr = (EditText)findViewById(R.id.Edit_addr);
        m_editRegAddr.setKeyListener(new FTNumberKeyListener(NUM_TYPE.HEX));  //只允许输入0-9 a-f A~F
        m_editRegValue = (EditText)findViewById(R.id.Edit_Value);
        m_editRegValue.setKeyListener(new FTNumberKeyListener(NUM_TYPE.HEX));  //只允许输入0-9 a-f A~F
        
        Button btnRead = (Button) findViewById(R.id.Register_Read);
        Button btnWrite = (Button) findViewById(R.id.Register_Write);
        btnRead.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				ReadReg(); //read register.
		    }
        });
        
        btnWrite.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				 WriteReg(); //write register.
		    }
        });
    }
	
	public void WriteReg(){
		int regaddr,regvalue,iRel;
		
		// When the device failed to open, nothing is sent and only a toast appears.
		if(!m_bDevice){
			Toast.makeText(getApplicationContext(), "iic isn't opened!", Toast.LENGTH_SHORT).show();
		}
		else{
			String tmp1 = m_editRegAddr.getText().toString();
			String tmp2 = m_editRegValue.getText().toString();
			if(tmp2.length() == 0 || tmp1.length() == 0){
			    Toast.makeText(getApplicationContext(), "value is null! please input!",  Toast.LENGTH_SHORT).show();
			}else{
				//parse hex input.
				regaddr = Integer.parseInt(tmp1,16);
				regvalue = Integer.parseInt(tmp2,16);
			  
				// A negative result shows no message; zero or more is reported as success.
				iRel = m_Protocol.writeReg(regaddr, regvalue);   //write register
				if(iRel >= 0){
					Log.d("FT_RWregister", "write register successful");
					Toast.makeText(getApplicationContext(), "write register successful!",  Toast.LENGTH_SHORT).show();
		    	}
			}
		}
    }

	public int ReadReg(){
		// Returns 0xff when the device is not open or the address field is empty.
		int regaddr,regvalue = 0xff;
		String tmp;
		
		if(!m_bDevice){
			Toast.makeText(getApplicationContext(), "iic isn't opened!", Toast.LENGTH_SHORT).show();
		}
		else{
			tmp = m_editRegAddr.getText().toString();
			if(tmp.length() == 0){
			     Toast.makeText(getApplicationContext(), "register addr is null! please input!",  Toast.LENGTH_SHORT).show();
			}else{
				//parse hex input.
				regaddr = Integer.parseInt(tmp,16);
				regvalue = m_Protocol.readReg(regaddr);   //read register
				// Shown in lowercase hex without leading zeros, so 10 appears as "a".
				m_editRegValue.setText(Integer.toHexString(regvalue));
			}
		}
		return regvalue;
	}
    
	@Override
    protected void onDestroy() 
    {
		super.onDestroy();	
	    
		try 
		{
            // Called whether or not openDevice succeeded; any exception is caught and only logged.
            m_Protocol.closeDevice();
		}
		catch (Exception e) 
		{
			Log.d("FT_RawData", "close file failed");
		}
    }

}
