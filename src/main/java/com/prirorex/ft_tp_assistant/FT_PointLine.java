/*
 * Collects five inputs for a multi-line point test: register address, write value and read value
 * in hex, plus point count and byte count in decimal. When all five are filled, it passes them as
 * int extras to MultiLineActivity. Each field's key listener limits typing to the matching digit
 * set, and the button handler checks the fields in order, stopping with a toast at the first empty
 * one.
 */
package com.prirorex.ft_tp_assistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ft.ui.FTActivity;
import ft.ui.FTNumberKeyListener;
import ft.ui.FTNumberKeyListener.NUM_TYPE;

public class FT_PointLine extends FTActivity{
	
	private EditText m_editRegAddr = null,
                     m_editWriteValue = null,
                     m_editReadValue = null,
                     m_editPointNum = null,
                     m_editByteNum = null;
	
	private boolean m_bDevice = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.pointline);
        
        m_editRegAddr = (EditText)findViewById(R.id.edit_register);
        m_editRegAddr.setKeyListener(new FTNumberKeyListener(NUM_TYPE.HEX));  //只允许输入0-9 a-f A~F
        m_editWriteValue = (EditText)findViewById(R.id.edit_write_value);
        m_editWriteValue.setKeyListener(new FTNumberKeyListener(NUM_TYPE.HEX));  //只允许输入0-9 a-f A~F
        m_editReadValue = (EditText)findViewById(R.id.edit_read_value);
        m_editReadValue.setKeyListener(new FTNumberKeyListener(NUM_TYPE.HEX));  //只允许输入0-9 a-f A~F
        m_editPointNum = (EditText)findViewById(R.id.edit_pointnum);
        m_editPointNum.setKeyListener(new FTNumberKeyListener(NUM_TYPE.DEX));  //只允许输入0-9
        m_editByteNum = (EditText)findViewById(R.id.edit_bytenum);
        m_editByteNum.setKeyListener(new FTNumberKeyListener(NUM_TYPE.DEX));  //只允许输入0-9
	
       
        // The variable is named for reading, but this is the start button, whose only job is to
        // validate the fields and launch the next screen.
        Button btnRead = (Button) findViewById(R.id.btn_start);
        btnRead.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {    	
            	
            	String strAddr = m_editRegAddr.getEditableText().toString();
            	// Only emptiness is checked here; the key listeners already limit which characters
            	// can be typed.
            	if (0 == strAddr.length())
        		{			
            		Toast.makeText(getApplicationContext(), "Debug Register Address can't Empty!", Toast.LENGTH_LONG).show();
            		return;
        		} 
            	
            	String strValue = m_editWriteValue.getEditableText().toString();
            	if (0 == strValue.length())
        		{			
            		Toast.makeText(getApplicationContext(), "Write Value can't Empty!", Toast.LENGTH_LONG).show();
        			return;
        		} 
            	
            	String strRead = m_editReadValue.getEditableText().toString();
            	if (0 == strRead.length())
        		{			
            		Toast.makeText(getApplicationContext(), "Read Value can't Empty!", Toast.LENGTH_LONG).show();
        			return;
        		} 
            	
            	String strPointNum = m_editPointNum.getEditableText().toString();
            	if (0 == strPointNum.length())
        		{			
            		Toast.makeText(getApplicationContext(), "Point Num can't Empty!", Toast.LENGTH_LONG).show();
        			return;
        		} 
            	
            	String strByteNum = m_editByteNum.getEditableText().toString();
            	if (0 == strByteNum.length())
        		{			
            		Toast.makeText(getApplicationContext(), "Byte Nums can't Empty!", Toast.LENGTH_LONG).show();
        			return;
        		} 
            	
            	// The extras are keyed by these exact strings, "WrtieValue" included, so whatever
            	// reads them must use the same spelling.
            	Intent intent = new Intent(FT_PointLine.this, MultiLineActivity.class);
            	// Hex fields parse with radix 16, so "1A" becomes 26; the two count fields use
            	// radix 10.
            	intent.putExtra("RegAddress", Integer.parseInt(strAddr, 16));
            	intent.putExtra("WrtieValue", Integer.parseInt(strValue, 16));
            	intent.putExtra("ReadValue", Integer.parseInt(strRead, 16));
            	intent.putExtra("PointNum", Integer.parseInt(strPointNum, 10));
            	intent.putExtra("ByteNum", Integer.parseInt(strByteNum, 10));
            	// Starts on top of this screen, so the entered values are still here when the user
            	// comes back.
            	FT_PointLine.this.startActivity(intent);
            }
        });
	}
}
