/*
 * Base for firmware-upgrade helpers: it holds integer codes, shared static status fields, delay
 * settings and an FT_Protocol link opened through openDevice. A successful openDevice sets
 * m_bDevice, which gates ReadFirmwareVersion and ReadTP_VID, each reading one register. FT_Sleep
 * supplies millisecond busy-wait delays.
 */
package com.prirorex.tp.upgrade;

import android.os.Handler;

import fts.jni.bridge.FT_Protocol;

import java.io.InputStream;

public class FT_Upgrade_Base
{
    public static final int UPDATE_MARK = 1;
    public static final int UPDATE_PROGRESS = 2;
    public static final int RESET_PROGRESS = 3;
    public static final int ENABLE_START = 4;
    public static final int CURR_FWVER = 5;
    public static final int START_UPGRADE = 6;

    public static String strMark = "ready for upgrading...";

    public static final int FWVer_Reg = 0xA6;
    public static final int TPVID_Reg = 0xA8;  

    public Handler mHandler;
    public String m_FilePath = "";
    
    /**
     * Static, so these values are shared by every instance.
     */
    public static int fwver = 0;
    public static int tpvid = 0;
    public static boolean bstart = true;
    public static int progressmax = 100;
    public static int progressindex = 1;
    
    public FT_Protocol m_Protocol = new FT_Protocol();

    protected char[] pbt_buf;
    protected int FTS_PACKET_LENGTH = 2;
    protected final int FTS_COMMAND_LENGTH = 6;
    protected boolean b6208 = false;
    protected int[] delay_55_step = new int[20];
    protected int delay_aa = 50;
    protected int delay_55 = 30;	
    protected int delay_Reset = 2000; 	  
    protected char UpgradeID1 = 0x79;
    protected char UpgradeID2 = 0x10;	
    protected int delay_ReadID = 10; 
    protected boolean  m_bDevice = false;

    public InputStream m_bootfis = null;
    public int m_iI2CRWByte = 8;
	public boolean m_bAutoCLB = true;

    private String	   TAG = this.getClass().getName();
    
    public FT_Upgrade_Base()
    {
    	// Fills delay_55_step with 0, 2, ..., 18 and then -2, -4, ..., -20.
    	int i;
        for (i = 0; i < 10; i++)
        	delay_55_step[i] = 2*i;
        for(i = 0; i < 10; i++)
        	delay_55_step[i+10] = -2*(i+1);
    }
    public void SetDelaySet(int m_iDelayAA,int m_iDelay55,int m_iDelayReadID,int m_iDelayReset)
	{
		delay_aa 	  = m_iDelayAA;
		delay_55 	  = m_iDelay55;
		delay_ReadID  = m_iDelayReadID;
		delay_Reset   = m_iDelayReset;
	}
 
    public void Upgrade()
    {

    }
    
    public void Download_All()
    {

    }
    
    public void WriteConfig(int iStartAddress,int iFileLength) 
    {

    }
    
    public boolean openDevice(int i2c_interface)
    {
    	// Defaults the I2C index and slave address to 0.
    	return this.openDevice(i2c_interface, 0, 0);
    }
    
    public boolean openDevice(int i2c_interface, int i2c_slaveaddr)
    {
    	return this.openDevice(i2c_interface, 0, i2c_slaveaddr);
    }
    
    public boolean openDevice(int i2c_interface, int i2c_index, int i2c_slaveaddr){
		
    	m_Protocol.setI2CIndex(i2c_index);
        m_Protocol.setI2CInterface(i2c_interface);
        if(m_Protocol.openDevice())
        {
            // Stored shifted right by one, so 0x70 passed in becomes 0x38.
            m_Protocol.setSlaveAddr(i2c_slaveaddr >> 1);
            m_bDevice = true;
        }
        else
        {
        	m_bDevice = false;
        }
        
        return m_bDevice;
    }
    
    public void closeDevice(){
    	this.m_Protocol.closeDevice();
    }
    
    public int ReadFirmwareVersion()
    {
    	if (!m_bDevice) {
    		// 0xFF doubles as the no-device result, so it cannot be told apart from a register
    		// that reads 0xFF.
    		return 0xFF;
    	}
    	
    	// Masking keeps the result in 0..255.
    	return m_Protocol.readReg(FWVer_Reg) & 0xff;
    }
    
    public int ReadTP_VID()
    {
    	if (!m_bDevice) {
    		return 0xFF;
    	}
    	
    	return m_Protocol.readReg(TPVID_Reg) & 0xff;
    }  
    
    /**
     * Busy-waits, counting changes of the millisecond value from System.nanoTime. The first change
     * may come almost at once, so sleepms 3 returns after 2 to 3 ms. A jump of several
     * milliseconds between reads still counts once, and sleepms 0 or less returns at the first
     * change.
     */
    public void FT_Sleep(int sleepms)
    {
    	long count = 0, currtime, previoustime;
    	currtime = System.nanoTime() / 1000000;
    	previoustime = currtime;
    	while (true) {
    		currtime = System.nanoTime() / 1000000;
    		if (currtime > previoustime) {
    			if(++count >= sleepms)
    				break;
    		}
    		previoustime = currtime;
    	}
    }
    
    public void SetFlashType(int iSelected){};
    public void SetSysCLK(int iSelected){};
}
