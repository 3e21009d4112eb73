package fts.jni.bridge;

/**
 * Transport used by FT_Protocol. FT_Port_IIC goes through native calls, and FT_Port_PROC goes
 * through a proc file.
 */
abstract public class FT_Port {
	/**
	 * FT_Protocol.setI2CInterface treats 0 (PROC) as a request to switch to FT_Port_PROC. Any
	 * other value is passed on to the current port.
	 */
	public static final int PROC = 0;
	public static final int IIC_STANDARD = 1;// Standard IIC Read/write
	public static final int IIC_FTS = 2;// PriroRex define IIC read/write

	abstract public boolean chmod(int iType);
	
	abstract public int setI2CIndex(int i2cindex);

	abstract public int setI2CInterface(int i2ctype);

	abstract  public int setSlaveAddr(int slaveaddr);

	abstract public boolean openDevice();

	abstract public void closeDevice();

	abstract public int readReg(int RegAddr);

	abstract public int writeReg(int RegAddr, int RegData);

	/**
	 * @param writebuf
	 *            buf to be sent,include address and params
	 * @param writebytelen
	 *            buf length
	 * */
	abstract public int writeIIC(char[] writebuf, int writebytelen);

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
	abstract public int readIIC(char[] writebuf, int writebytelen,
			char[] readbuf, int readbytelen);

	// reset
	abstract public int resetTP();
}
