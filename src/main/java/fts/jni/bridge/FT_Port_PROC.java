/*
 * Carries out the port operations by writing command packets to a debug proc file: the first byte
 * names the operation and the remaining bytes carry its arguments. openDevice must run first,
 * because it picks the file and opens the single output stream that every write uses. After a
 * command is sent, the reply is read through a new input stream on the same file. The file and
 * stream are static, so all instances share them.
 */
package fts.jni.bridge;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 
 * implement the operations defined by abstract FT_Port, use
 * /proc/ftxxxx-debug or /proc/ft5x0x-debug
 * */
public class FT_Port_PROC extends FT_Port {
	/**
	 * Operation codes sent as byte 0 of each packet; readReg sends 1, writeReg 2, writeIIC 6,
	 * readIIC 7 and resetTP 8.
	 */
	private final static int PROC_UPGRADE = 0;
	private final static int PROC_READ_REGISTER = 1;
	private final static int PROC_WRITE_REGISTER = 2;
	private final static int PROC_RAWDATA = 3;
	private final static int PROC_AUTOCLB = 4;
	private final static int PROC_UPGRADE_INFO = 5;
	private final static int PROC_WRITE_DATA = 6;
	private final static int PROC_READ_DATA = 7;
	private final static int PROC_RESET_TP = 8;

	private static String TAG = "ProcOperate";
	private static String procpath = "/proc/ft5x0x-debug";
	private static String new_proc_path = "/proc/ftxxxx-debug";
	private static File procFile = null;
	private static FileOutputStream fw = null;

	public boolean openDevice() {
		boolean bresult = false;
		// The newer path is preferred. If it is missing, the older path is used without a check,
		// and when that file is missing too the FileOutputStream constructor throws
		// FileNotFoundException, an IOException, so the method returns false.
		procFile = new File(new_proc_path);
		if (procFile.exists() == false) {
			procFile = new File(procpath);
		}
		if (null != procFile) {
			try {
				fw = new FileOutputStream(procFile);
				bresult = true;
			} catch (IOException e) {
				Log.e(TAG, "open output or input stream error");
				e.printStackTrace();
			}
		}
		return bresult;
	}

	/**
	 * Only the output stream is closed, if the open made one. Reads open and close their own input
	 * stream each time.
	 */
	public void closeDevice() {
		if (fw != null) {
			try {
				// fw stays set after closing, so later writes reach the closed stream, throw
				// IOException and return false.
				fw.close();
			} catch (IOException e) {
				Log.e(TAG, "close output and input error");
				e.printStackTrace();
			}
		}
	}

	// set i2c index
	public int setI2CIndex(int i2cindex) {
		//nothing
		return 0;
	}
	// set i2c interface type
	public int setI2CInterface(int i2ctype) {
		//Nothing
		return 0;
	}

	public int setSlaveAddr(int slaveaddr) {
		//Nothing
		return 0;
	}

	public int readReg(int regaddr) {
		int regvalue = 0;
		byte[] buf = new byte[2];
		byte[] readbuf = new byte[1];
		buf[0] = (byte) PROC_READ_REGISTER;
		buf[1] = (byte) regaddr;
		// Example: regaddr 0xA6 sends {1, 0xA6} and reads one byte. Masking with 0xff turns a byte
		// of -1 into 255, which keeps -1 free to signal failure.
		if (proc_write(buf) && proc_read(readbuf, 1)) {
			regvalue = readbuf[0] & 0xff;
		} else {
			regvalue = -1;
		}
		return regvalue;
	}

	public int writeReg(int regaddr, int regvalue) {
		byte[] buf = new byte[3];
		buf[0] = (byte) PROC_WRITE_REGISTER;
		buf[1] = (byte) regaddr;
		// Address and value are both cut to their low 8 bits, so a value of 0x1A5 is sent as 0xA5.
		buf[2] = (byte) regvalue;
		if (!proc_write(buf)) {
			return -1;
		}
		return 0;
	}

	@Override
	public int writeIIC(char[] writebuf, int writebytelen) {
		int ret = 0;
        // One extra byte holds the opcode, so writebuf must hold at least writebytelen chars; each
        // char is narrowed to its low byte.
        byte [] buf = new byte[writebytelen+1];
        buf[0] = (byte)PROC_WRITE_DATA;
		for (int k = 0; k < writebytelen; k++) {
			buf[k+1] = (byte) writebuf[k];
		}
		if(!proc_write(buf))
			ret = 1;
		return ret;
	}

	@Override
	public int readIIC(char[] writedata, int writelen, char[] readdata,
			int readlen) {
		int ret = 0;
		byte[] buf = new byte[writelen + 1];
		byte[] readbuf = new byte[readlen];
		buf[0] = (byte) PROC_READ_DATA;
		int k;
		for (k = 0; k < writelen; k++) {
			buf[k + 1] = (byte) writedata[k];
		}
		// A short read still counts as success, and the bytes not read stay 0 because readbuf is
		// newly allocated. readdata must hold at least readlen chars.
		if (proc_write(buf) && proc_read(readbuf, readlen)) {
			for (k = 0; k < readlen; k++)
				readdata[k] = (char) (readbuf[k] & 0xff);
		} else
			ret = 1;
		return ret;
	}

	@Override
	public int resetTP() {
		byte[] buf = new byte[1];
		buf[0] = (byte) PROC_RESET_TP;
		if(!proc_write(buf))
			return -1;
		return 0;
	}

	/**
	 * The command byte and its arguments go out together in a single write call. Without an open
	 * stream nothing is written and false is returned.
	 */
	private static boolean proc_write(byte[] writebuf) {
		boolean bresult = false;
		if (fw == null) {
			return bresult;
		}
		try {
			fw.write(writebuf);
			// Flushing pushes the packet to the driver before the proc_read that follows.
			fw.flush();
			bresult = true;
		} catch (IOException e) {
			Log.e(TAG, "write file error");
			e.printStackTrace();
			bresult = false;
		}
		return bresult;
	}

	private static boolean proc_read(byte[] readbuf, int readlen) {
		boolean bresult = false;
		try {
			// A new stream is opened on each call, so every read starts at the beginning of the
			// file.
			FileInputStream fr = new FileInputStream(procFile);
			int len = fr.read(readbuf, 0, readlen);
			if (len < 0) {
				Log.d(TAG, "read file failed");
				fr.close();
			} else {
				fr.close();
				bresult = true;
			}
		} catch (IOException e) {
			Log.e(TAG, "read file error");
			e.printStackTrace();
		}
		return bresult;
	}

	@Override
	public boolean chmod(int iType) {
		return false;
	}
}
