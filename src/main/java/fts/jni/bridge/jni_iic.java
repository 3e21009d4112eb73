package fts.jni.bridge;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

/**
 * Native I2C bridge to the touch controller. Every method needs the fti2cjni library loaded by the
 * static block.
 */
public class jni_iic {
	public static native int opendevice();
	
	public static native int closedevice();
	
	public static native int ReadTPReg(int reg_addr);
	
	public static native int WriteTPReg(int reg_addr, int reg_value);
	
	public static native int SetTPReset(int reset_value);
	
	public static native int SetSlaveAddr(int slave_Addr);
	
	public static native int setI2CType(int slave_Addr);
	
	public static native int setI2Cindex(int bus_id);
	
	public static native int IIC_Write(char[] buffer, int length);
	
	public static native int IIC_Read(char[] writecmd, int cmdlen, char[] readdata, int readlen);
	
	public static native int GetTestButtonInfo();
	
	public static native int SetAPKStartTest(int slave_Addr);
	
	public static final int I2C_TYPE_KERNEL = 1;
	public static final int I2C_TYPE_FTS = 2;
	public static final int TP_RESET_HIGH = 1;
	public static final int TP_RESET_LOW = 0;

	static 
	{
		// Only SecurityException is logged and swallowed. Other load errors propagate out of class
		// initialization.
		try 
		{
			System.loadLibrary("fti2cjni");	
		} 
		catch (SecurityException e)  
		{ 
			Log.d("loadLibrary","loadLibrary fti2cjni failt!"); 
		} 
	}
	
	/**
	 * Gives the bus node's owner and group read and write access, and no one else. Returns -1 when
	 * the chmod process cannot be started or its wait is interrupted. Its exit status is not
	 * checked.
	 */
	static int ChmodI2C(int i2cindex)
	{
				int result = 0;
				try {
					String[] command = {"chmod", "660", "/dev/i2c-" + i2cindex};
					Log.i("FT_JNI", "command = " + Arrays.toString(command));
					Runtime runtime = Runtime.getRuntime();
					runtime.exec(command).waitFor();
				} catch (IOException | InterruptedException e) {
					Log.i("FT_JNI", "chmod fail!!!!");
					e.printStackTrace();
					result = -1;
				}
				return result;
	}
}
