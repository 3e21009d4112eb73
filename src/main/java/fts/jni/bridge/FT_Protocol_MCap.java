/*
 * Reads frames of line data. After EnterFactory, startScan sets bit 7 of the mode register and
 * polls until the device clears it. Each transmit line is then read either in 8-byte chunks or in
 * blocks of up to 60 bytes, and decoded from big-endian byte pairs. GetBaseData averages eight
 * frames into m_BaseData and GetDiffer subtracts that baseline from a new frame; until a baseline
 * is taken, m_BaseData is zero and the difference equals the raw data. m_iTxNum and m_iRxNum, set
 * by GetTxNum, GetRxNum or SetTxRxNum, size every read.
 */
package fts.jni.bridge;

import android.util.Log;

public class FT_Protocol_MCap extends FT_Protocol {
	/**
	 * Register holding the drive voltage, read and written unchanged by GetDriverVol and
	 * SetDriverVol.
	 */
	private int Reg_VolAddr = 0x05;
	/**
	 * Sized to the maximum grid so any line count fits; only the first m_iTxNum rows by m_iRxNum
	 * columns are used.
	 */
	public int[][] m_BaseData = new int[FT_ConstData.TX_NUM_MAX][FT_ConstData.RX_NUM_MAX];

	public FT_Protocol_MCap() {
		ClearBaseData();
	}

	@Override
	public int SetDriverVol(int Vol) {
		return m_Port.writeReg(Reg_VolAddr, Vol);
	}

	@Override
	public int GetDriverVol() {
		return m_Port.readReg(Reg_VolAddr);
	}

	public void SetTxRxNum(int txnum, int rxnum) {
		m_iTxNum = txnum;
		m_iRxNum = rxnum;
	}

	@Override
	public int startScan(int Freq) {
		int MaxTimes;
		int times;
		int regvalue;
		int recode;
		if (Freq == 0) {
			recode = FT_ConstData.ERROR_CODE_INVALID_PARAM;
			return recode;
		}
		recode = FT_ConstData.ERROR_CODE_COMM_ERROR;
		times = 0;
		// Up to 630 polls, each after ft_sleep(8).
		MaxTimes = 630;
		regvalue = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);
		Log.i("5422", "regvalue=" + regvalue);
		// Any readable mode value starts a scan; the existing bits are kept and bit 7 is added.
		if (regvalue >= 0) {
			// Setting bit 7 starts a scan; the device clears it when the scan is done
			regvalue |= 0x80;
			recode = writeReg(FT_ConstData.DEVICE_MODE_ADDR, regvalue);
			if (recode >= 0) {
				do {
					if (times++ >= MaxTimes) {
						break;
					}

					FT_ConstData.ft_sleep(8);
					regvalue = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);
					if (regvalue < 0) {
						Log.i("5422", "regvalue3=" + regvalue);
						break;
					}
					// For a byte value this is true once bit 7 has been cleared.
					if ((regvalue >> 0x7) == 0) {
						Log.i("5422", "regvalue2=" + regvalue);
						break;
					}
				} while (true);
				// A timeout takes precedence, and a negative read maps to the communication error.
				// A failed start write leaves its own negative code in recode.
				if (times >= MaxTimes) {
					recode = FT_ConstData.FREQ_NUM_ERROR;
				} else if (regvalue < 0) {
					recode = FT_ConstData.ERROR_CODE_COMM_ERROR;
				}else{
					recode = 0;
				}
			}
		}
		Log.i("5422", "times=" + times);
		return recode;
	}

	public int MTK6573_ReadRawData(int LineNum, int ByteNum, int[] RawData) {
		char[] I2C_wBuffer = new char[3];
		char[] rrawdata = new char[ByteNum];
		int loop;
		int len;
		// Chunks are 8 bytes. For example, ByteNum 20 gives loop 3 with lengths 8, 8, 4 from
		// register offsets 0, 8, 16, filling RawData from index 0, 4 and 8.
		int mtk_readlen = 8;
		// Write Line Num
		I2C_wBuffer[0] = FT_ConstData.READ_ROW_ADDR;
		I2C_wBuffer[1] = (char) LineNum;
		int ReCode = m_Port.writeIIC(I2C_wBuffer, 2);
		if (ReCode >= 0) {
			if (ByteNum % mtk_readlen == 0) {
				loop = ByteNum / mtk_readlen;
			} else {
				loop = ByteNum / mtk_readlen + 1;
			}
			for (int j = 0; j < loop; j++) {
				len = ByteNum - j * mtk_readlen;
				if (len > mtk_readlen) {
					len = mtk_readlen;
				}
				I2C_wBuffer[0] = (char) (j * mtk_readlen + FT_ConstData.RAWDATA_BEGIN_ADDR);
				I2C_wBuffer[1] = (char) len;
				// Each chunk lands at the start of rrawdata, so the pairing below indexes from 0.
				ReCode = m_Port.readIIC(I2C_wBuffer, 2, rrawdata, len);
				if (ReCode >= 0) {
					for (int i = 0; i < (len >> 1); i++) {
						// Unlike ReadRawData, no sign extension is done on this path.
						RawData[j * mtk_readlen / 2 + i] = (rrawdata[i << 1] << 8) + rrawdata[(i << 1) + 1];
					}
				}
			}
		}
		return ReCode;
	}

	public int ReadRawData(int LineNum, int ByteNum, int[] RawData) {
		char[] I2C_wBuffer = new char[3];
		char[] rrawdata = new char[ByteNum];
		int BytesNumInTestMode1;
		// The first block is capped at 60 bytes. For example, ByteNum 150 is read as 60, then 60
		// from offset 60, then 30 from offset 120.
		if (ByteNum > 60) {
			BytesNumInTestMode1 = 60;
		} else {
			BytesNumInTestMode1 = ByteNum;
		}
		// Write Line Num
		I2C_wBuffer[0] = FT_ConstData.READ_ROW_ADDR;
		I2C_wBuffer[1] = (char) LineNum;
		int ReCode = m_Port.writeIIC(I2C_wBuffer, 2);
		if (ReCode >= 0) {
			// Read Block 0
			I2C_wBuffer[0] = FT_ConstData.RAWDATA_BEGIN_ADDR;
			I2C_wBuffer[1] = (char) BytesNumInTestMode1;
			ReCode = m_Port.readIIC(I2C_wBuffer, 2, rrawdata, BytesNumInTestMode1);
		}
		// Bytes past the first 60 follow the same way, from register 0x10 plus their offset.
		char[] temprawdata = new char[60];
		// Stops at the first failed read; RawData is then left unfilled, because the decode below
		// needs ReCode >= 0.
		for (int k = BytesNumInTestMode1; k < ByteNum && ReCode >= 0; k += 60) {
			int len = Math.min(60, ByteNum - k);
			I2C_wBuffer[0] = (char) (FT_ConstData.RAWDATA_BEGIN_ADDR + k);
			I2C_wBuffer[1] = (char) len;
			ReCode = m_Port.readIIC(I2C_wBuffer, 2, temprawdata, len);
			System.arraycopy(temprawdata, 0, rrawdata, k, len);
		}
		if (ReCode >= 0) {
			for (int i = 0; i < (ByteNum >> 1); i++) {
				// The cast to short sign-extends the 16-bit pair.
				RawData[i] = (short) ((rrawdata[i << 1] << 8) + rrawdata[(i << 1) + 1]);
			}
		}
		return ReCode;
	}

	@Override
	public int GetRawData(int[][] RawData) {
		int ReCode = EnterFactory();
		if (ReCode == 0) {
			// m_Freq + 1 keeps a zero index clear of the Freq == 0 rejection. Only the last line's
			// code is returned.
			ReCode = startScan(m_Freq + 1);
			if (ReCode == 0) {
				for (int LineNum = 0; LineNum < m_iTxNum; LineNum++) {
					if (FT_ConstData.I2C_RW_Byte_8 == m_iI2CRWByte) {
						ReCode = MTK6573_ReadRawData(LineNum, m_iRxNum * 2, RawData[LineNum]);
					} else {
						ReCode = ReadRawData(LineNum, m_iRxNum * 2, RawData[LineNum]);
					}
				}
			}
		}
		return ReCode;
	}

	@Override
	public boolean GetDiffer(int[][] Differ) {
		boolean ret = false;
		// Has four spare rows; only the first m_iTxNum are filled.
		int[][] RawData = new int[m_iTxNum + 4][m_iRxNum];
		int ReCode = EnterFactory();
		if (ReCode == 0) {
			ReCode = startScan(m_Freq + 1);
			if (ReCode == 0) {
				for (int LineNum = 0; LineNum < m_iTxNum; LineNum++) {
					if (FT_ConstData.I2C_RW_Byte_8 == m_iI2CRWByte) {
						ReCode = MTK6573_ReadRawData(LineNum, m_iRxNum * 2, RawData[LineNum]);
					} else {
						ReCode = ReadRawData(LineNum, m_iRxNum * 2, RawData[LineNum]);
					}
					for (int i = 0; i < m_iRxNum; i++) {
						// Computed even when this line's read failed.
						Differ[LineNum][i] = RawData[LineNum][i] - m_BaseData[LineNum][i];
					}
				}
				// True only if the last line's read succeeded.
				ret = ReCode >= 0;
			} else {
				Log.i("GetDiffer", "startScan Fail");
			}
		} else {
			Log.i("GetDiffer", "Enterfactory Fail");
		}
		return ret;
	}

	public void ClearBaseData() {
		for (int i = 0; i < FT_ConstData.TX_NUM_MAX; i++) {
			for (int j = 0; j < FT_ConstData.RX_NUM_MAX; j++) {
				m_BaseData[i][j] = 0;
			}
		}
	}

	@Override
	public void GetBaseData(int iDismiss) {
		ClearBaseData();
		int[][] rawdata = new int[m_iTxNum][m_iRxNum];
		// Discards iDismiss frames before averaging. Their return codes are ignored, like those of
		// the eight frames below.
		for (int i = 0; i < iDismiss; i++) {
			GetRawData(rawdata);
		}
		// Average eight frames
		for (int i = 0; i < 8; i++) {
			GetRawData(rawdata);
			for (int n = 0; n < m_iTxNum; n++) {
				for (int m = 0; m < m_iRxNum; m++) {
					m_BaseData[n][m] += rawdata[n][m];
				}
			}
			FT_ConstData.ft_sleep(4);
		}
		for (int i = 0; i < m_iTxNum; i++) {
			for (int j = 0; j < m_iRxNum; j++) {
				// Shifting by 3 divides the eight-frame sum by 8, rounding toward negative
				// infinity: a sum of 8003 gives 1000, and -9 gives -2.
				m_BaseData[i][j] = m_BaseData[i][j] >> 3;
			}
		}
	}

	@Override
	public int GetTxNum() {
		int ReCode = EnterFactory();
		if (ReCode == 0) {
			int txnum = readReg(FT_ConstData.REG_TX_STD);
			Log.i("5422", "txnum=" + txnum);
			if (FT_ConstData.IC_FT5x26 == m_iICType) {
				txnum += 2;
			}
			Log.i("5422", "txnum=" + txnum);
			// Returns the count itself on success, else EnterFactory's nonzero code.
			ReCode = m_iTxNum = txnum;
		}
		return ReCode;
	}

	@Override
	public int GetRxNum() {
		int ReCode = EnterFactory();
		if (ReCode == 0) {
			int rxnum = readReg(FT_ConstData.REG_RX_STD);
			ReCode = m_iRxNum = rxnum;
		}
		return ReCode;
	}

	@Override
	public int getOffsetCol(int ColNo) {
		int[] offset = new int[1];
		// The two-argument overload fills offset[0]; its return value is dropped.
		getOffsetCol(ColNo, offset);
		return offset[0];
	}

	@Override
	public int GetKeyNum() {
		return 0;
	}

	@Override
	public int GetVirtualTxNum() {
		return m_iTxNum;
	}

	@Override
	public int GetVirtualRxNum() {
		return m_iRxNum;
	}

	@Override
	public int GetCiCb(int[] CiCBbuff) {
		return 0;
	}

	@Override
	public int GetCiCb(int[][] CiCBbuff) {
		return 0;
	}

	@Override
	public void AutoCLB() {
	}
}
