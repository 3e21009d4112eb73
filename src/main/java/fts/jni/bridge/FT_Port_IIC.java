package fts.jni.bridge;

/**
 * 
 * implement the operations defined by abstract FT_Port, use IIC directly
 * with native call
 * */
public class FT_Port_IIC extends FT_Port {

	public FT_Port_IIC() {
		super();
	}

	/**
	 * set i2c channel index
	 * */
	public int setI2CIndex(int i2cindex) {
		return jni_iic.setI2Cindex(i2cindex);
	}
	
	/**
	 * When called through FT_Protocol.setI2CInterface, this only ever receives non-zero values,
	 * because 0 switches the port to FT_Port_PROC instead.
	 */
	public int setI2CInterface(int i2ctype) {
		return jni_iic.setI2CType(i2ctype);
	}
	
	/**
	 * set tp slave addr
	 * */
	public int setSlaveAddr(int slaveaddr) {
		return jni_iic.SetSlaveAddr(slaveaddr);
	}

	/**
	 * open a channel for tp iic read and write, return true when the native
	 * result is >=0, or else false;
	 * */
	public boolean openDevice() {
		return jni_iic.opendevice() >= 0;
	}

	/**
	 * close the current tp iic channel
	 * */
	public void closeDevice() {
		jni_iic.closedevice();
	}

	/**
	 * read one register value from tp register
	 * */
	public int readReg(int RegAddr) {
		return jni_iic.ReadTPReg(RegAddr);
	}

	/**
	 * write one register value to tp register
	 * */
	public int writeReg(int RegAddr, int RegData) {
		return jni_iic.WriteTPReg(RegAddr, RegData);
	}

	/**
	 * @param writebuf
	 *            buf to be sent,include address and params
	 * @param writebytelen
	 *            buf length
	 * */
	public int writeIIC(char[] writebuf, int writebytelen) {
		return jni_iic.IIC_Write(writebuf, writebytelen);
	}

	/**
	 * @param writebuf
	 *            buf to be sent,include address and params
	 * @param writebytelen
	 *            buf length
	 * @param readbuf
	 *            the buf to receive
	 * @param readbytelen
	 *            buf length to be received
	 * */
	public int readIIC(char[] writebuf, int writebytelen, char[] readbuf,
			int readbytelen) {
		return jni_iic.IIC_Read(writebuf, writebytelen, readbuf, readbytelen);
	}

	/**
	 * pulse the reset pin: set it high, then low
	 * */
	public int resetTP() {
		// Only the result of the second call is returned, so a failure while setting the pin high
		// is not reported.
		jni_iic.SetTPReset(jni_iic.TP_RESET_HIGH);// Set ctp reset pin to 1
		return jni_iic.SetTPReset(jni_iic.TP_RESET_LOW);// Set ctp reset pin to 0
	}

	/**
	 * Makes no permission change and always returns false.
	 */
	public boolean chmod(int iType) {
		return false;
	}

}
