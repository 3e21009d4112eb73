/*
 * Drives one touch controller family through its mode register. enterFactory switches it to
 * factory mode and confirms the switch by reading the register back. startScan sets the start bit
 * and polls until the register returns to the factory value, and GetRawData then reads each
 * transmit line as signed 16-bit values. A line's bytes are split into blocks of up to 40 bytes,
 * and the mode register is switched to page 0x30, 0x40 or 0x50 to reach blocks 1 to 3; the saved
 * mode value is written back at the end. getOffsetCol uses the same paging for per-column offsets.
 */
package fts.jni.bridge;

import com.prirorex.ft_tp_assistant.DebugFunc;

public class FT_Protocol_FT5x26 extends FT_Protocol{
	/**
	 * Debug logs are tagged with the runtime class name, so a subclass logs under its own name.
	 */
	private String TAG = getClass().getName();
	
	@Override
	public int enterFactory() {
		DebugFunc.d_showLog(TAG,"EnterFactory Start...");
		// Returned unchanged when the first read of the mode register fails.
		int ReCode = FT_ConstData.ERROR_CODE_COMM_ERROR;
		int RunState;
		RunState = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);
		if (RunState >= 0) {
			// Bits 4..6 of the mode register hold the run state; 2 means factory mode
			if ((((RunState >> 4) & 7) == FT_ConstData.FACTORY_MODE0_5x26)) {
				ReCode = 0;
			} else {
				// The switch counts only once a read-back shows the factory state in bits 4..6. A
				// failed write returns the write's own code.
				ReCode = m_Port.writeReg(FT_ConstData.DEVICE_MODE_ADDR, FT_ConstData.FACTORYMODE_5x26);
				if (ReCode >= 0) {
					RunState = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);
					if (RunState >= 0) {
						if ((((RunState >> 4) & 7) == FT_ConstData.FACTORY_MODE0_5x26)) {
							ReCode = 0;
						} else {
							ReCode = FT_ConstData.ERROR_CODE_COMM_ERROR;
						}
					}
				}
			}
		}
		DebugFunc.d_showLog(TAG,"Enter Factory =" + ReCode);
		return ReCode;
	}

	@Override
	public int GetTxNum() {
		// Cached in m_iTxNum, which GetRawData uses as the number of lines to read.
		m_iTxNum = readReg(FT_ConstData.REG_TX_STD);
		DebugFunc.d_showLog(TAG,"FT5x26 TxNum:" + m_iTxNum);
		return m_iTxNum;
	}

	@Override
	public int GetRxNum() {
		// Cached in m_iRxNum; each line read asks for twice this many bytes, two per receive cell.
		m_iRxNum = readReg(FT_ConstData.REG_RX_STD);
		DebugFunc.d_showLog(TAG,"FT5x26 RxNum:" + m_iRxNum);
		return m_iRxNum;
	}

	@Override
	public int GetKeyNum() {
		return 0;
	}

	@Override
	public int GetRawData(int[][] RawData) {
		DebugFunc.d_showLog(TAG,"FT5x25 GetRawData Start");
		// Any nonzero result skips the scan and is returned as is.
		int ReCode = EnterFactory();
		if (ReCode == 0) {
			// Passing m_Freq + 1 keeps a zero frequency index clear of startScan's Freq == 0
			// rejection.
			ReCode = startScan(m_Freq + 1);
			if (ReCode == 0) {
				// RawData needs at least m_iTxNum rows of m_iRxNum entries. ReCode is overwritten
				// for each line, so the return reflects the last line read.
				for (int LineNum = 0; LineNum < m_iTxNum; LineNum++) {
					// The 8-byte variant reads each block in chunks of at most 8 bytes.
					if (FT_ConstData.I2C_RW_Byte_8 == m_iI2CRWByte) {
						ReCode = FT5x26_ReadRawData_8Byte(LineNum, m_iRxNum * 2, RawData[LineNum]);
					} else {
						ReCode = FT5x26_ReadRawData(LineNum, m_iRxNum * 2, RawData[LineNum]);
					}
				}
			}
		}
		return ReCode;
	}

	@Override
	public int getOffsetCol(int ColNo) {
		// Saved so the page switch below can be undone at the end.
		int ustat = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);
		int OffsetValue;
		// Columns come in pages of 20. For example, ColNo 45 selects page 0x40 and reads
		// ADDR_COL_OFFSET0_5926 + 5. Every ColNo from 60 up uses page 0x50.
		if (ColNo < 20) {
			OffsetValue = m_Port.readReg(ColNo + FT_ConstData.ADDR_COL_OFFSET0_5926);
		} else if (ColNo >= 20 && ColNo < 40) {
			m_Port.writeReg(FT_ConstData.DEVICE_MODE_ADDR, 0x30);
			OffsetValue = m_Port.readReg(ColNo + FT_ConstData.ADDR_COL_OFFSET0_5926 - 20);
		} else if (ColNo >= 40 && ColNo < 60) {
			m_Port.writeReg(FT_ConstData.DEVICE_MODE_ADDR, 0x40);
			OffsetValue = m_Port.readReg(ColNo + FT_ConstData.ADDR_COL_OFFSET0_5926 - 40);
		} else {
			m_Port.writeReg(FT_ConstData.DEVICE_MODE_ADDR, 0x50);
			OffsetValue = m_Port.readReg(ColNo + FT_ConstData.ADDR_COL_OFFSET0_5926 - 60);
		}
		// Restores the saved mode even when no page was switched.
		m_Port.writeReg(FT_ConstData.DEVICE_MODE_ADDR, ustat);
		return OffsetValue;
	}

	@Override
	public int startScan(int Freq) {
		DebugFunc.d_showLog(TAG,"FT5x26 StartScan...Start");
		int MaxTimes;
		int times;
		int regvalue;
		int recode;
		// Rejected before any bus traffic.
		if (Freq == 0) {
			recode = FT_ConstData.ERROR_CODE_INVALID_PARAM;
			return recode;
		}
		// This is also the result when the controller is not in factory mode, because a scan is
		// started only from exactly the factory value.
		recode = FT_ConstData.FREQ_NUM_ERROR;
		times = 0;
		// At most 80 polls, each after ft_sleep(8), so the wait is bounded even if the device
		// never finishes.
		MaxTimes = 80;
		regvalue = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);
		if (regvalue == FT_ConstData.FACTORYMODE_5x26) {
			// Setting bit 7 starts a scan; the register returns to 0x20 when it is done
			regvalue |= 0x80;
			recode = writeReg(FT_ConstData.DEVICE_MODE_ADDR, regvalue);
			if (recode >= 0) {
				do {
					// The check runs before each sleep, so the loop sleeps at most 80 times.
					if (times++ >= MaxTimes) {
						break;
					}
					FT_ConstData.ft_sleep(8);
				} while (m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR) != FT_ConstData.FACTORYMODE_5x26);
				if (times >= MaxTimes) {
					return FT_ConstData.FREQ_NUM_ERROR;
				} else {
					recode = 0;
					return recode;
				}
			} else {
				// recode keeps the failed write's code here and is returned below.
				DebugFunc.d_showLog(TAG,"startScan Value Log:"+Integer.toHexString(regvalue));
			}
		}
		return recode;
	}

	/**
	 * Reads one line's ByteNum bytes into RawData as ByteNum / 2 signed values. The line number is
	 * written to READ_ROW_ADDR first. Block 0 comes from the current page and blocks 1 to 3 from
	 * pages 0x30, 0x40 and 0x50, each keeping the low nibble of the saved mode value.
	 */
	public int FT5x26_ReadRawData(int LineNum, int ByteNum, int[] RawData) {
		int ReCode;
		int BytesNumInFactoryMode0, BytesNumInFactoryMode1, BytesNumInFactoryMode2, BytesNumInFactoryMode3;
		char[] I2C_wBuffer = new char[3];
		char[] rrawdata = new char[ByteNum];
		char[] temprawdata = new char[ByteNum];
		int testmode;
		BytesNumInFactoryMode0 = BytesNumInFactoryMode1 = BytesNumInFactoryMode2 = BytesNumInFactoryMode3 = 0;
		// Blocks are 40 bytes. For example, ByteNum 100 splits as 40, 40, 20, and ByteNum 30 stays
		// as one block of 30.
		if (ByteNum > 40 && ByteNum <= 80) {
			BytesNumInFactoryMode0 = 40;
			BytesNumInFactoryMode1 = ByteNum - 40;
		} else if (ByteNum > 80 && ByteNum <= 120) {
			BytesNumInFactoryMode0 = 40;
			BytesNumInFactoryMode1 = 40;
			BytesNumInFactoryMode2 = ByteNum - 80;
		} else if (ByteNum > 120) {
			BytesNumInFactoryMode0 = 40;
			BytesNumInFactoryMode1 = 40;
			BytesNumInFactoryMode2 = 40;
			BytesNumInFactoryMode3 = ByteNum - 120;
		} else {
			BytesNumInFactoryMode0 = ByteNum;
		}
		int bStat;
		// Saved mode value: it is written back at the end, and its low nibble is carried into each
		// page switch.
		bStat = jni_iic.ReadTPReg(FT_ConstData.DEVICE_MODE_ADDR);
		// Write Line Num
		I2C_wBuffer[0] = FT_ConstData.READ_ROW_ADDR;
		I2C_wBuffer[1] = (char) LineNum;
		// If the line number cannot be written, block 0 is skipped but the later blocks are still
		// attempted.
		if (jni_iic.IIC_Write(I2C_wBuffer, 2) > 0) {
			// Read Block 0
			I2C_wBuffer[0] = FT_ConstData.RAWDATA_BEGIN_ADDR_5x26;
			jni_iic.IIC_Read(I2C_wBuffer, 1, rrawdata, BytesNumInFactoryMode0);
		}
		// Block 1
		if (BytesNumInFactoryMode1 > 0) {
			testmode = 0x30 | (bStat & 0x0F);
			if (writeReg(FT_ConstData.DEVICE_MODE_ADDR, testmode) > 0) {
				I2C_wBuffer[0] = FT_ConstData.RAWDATA_BEGIN_ADDR_5x26;
				I2C_wBuffer[1] = (char) BytesNumInFactoryMode1;
				jni_iic.IIC_Read(I2C_wBuffer, 1, temprawdata, BytesNumInFactoryMode1);
				for (int i = 0; i < BytesNumInFactoryMode1; i++) {
					// Offsets 40, 80 and 120 come from BytesNumInFactoryMode0 times the block
					// index. This holds because a later block exists only when block 0 is a full
					// 40 bytes.
					rrawdata[BytesNumInFactoryMode0 * 1 + i] = temprawdata[i];
				}
			}
		}
		// Block 2
		if (BytesNumInFactoryMode2 > 0) {
			testmode = 0x40 | (bStat & 0x0F);
			if (writeReg(FT_ConstData.DEVICE_MODE_ADDR, testmode) > 0) {
				I2C_wBuffer[0] = FT_ConstData.RAWDATA_BEGIN_ADDR_5x26;
				I2C_wBuffer[1] = (char) BytesNumInFactoryMode2;
				jni_iic.IIC_Read(I2C_wBuffer, 1, temprawdata, BytesNumInFactoryMode2);
				for (int i = 0; i < BytesNumInFactoryMode2; i++) {
					rrawdata[BytesNumInFactoryMode0 * 2 + i] = temprawdata[i];
				}
			}
		}
		// Block 3
		if (BytesNumInFactoryMode3 > 0) {
			testmode = 0x50 | (bStat & 0x0F);
			if (writeReg(FT_ConstData.DEVICE_MODE_ADDR, testmode) > 0) {
				I2C_wBuffer[0] = FT_ConstData.RAWDATA_BEGIN_ADDR_5x26;
				I2C_wBuffer[1] = (char) BytesNumInFactoryMode3;
				jni_iic.IIC_Read(I2C_wBuffer, 1, temprawdata, BytesNumInFactoryMode3);
				for (int i = 0; i < BytesNumInFactoryMode3; i++) {
					rrawdata[BytesNumInFactoryMode0 * 3 + i] = temprawdata[i];
				}
			}
		}
		// An odd ByteNum leaves its last byte unused.
		for (int i = 0; i < (ByteNum >> 1); i++) {
			// Pairs are big-endian, so bytes 0x01 and 0x2C give 300, and 0xFF 0xEC give -20.
			RawData[i] = (rrawdata[i << 1] << 8) + rrawdata[(i << 1) + 1];
			// Values with bit 15 set are negative in two's complement, so subtracting 0x10000 maps
			// 0x8000..0xFFFF to -32768..-1.
			if ((RawData[i] & 0x8000) != 0) {
				RawData[i] = RawData[i] - 0x10000;
			}
		}
		// The result reflects only this restore, not the block reads. A non-negative write gives
		// 0, and a negative one is passed through.
		ReCode = jni_iic.WriteTPReg(FT_ConstData.DEVICE_MODE_ADDR, bStat);
		if (ReCode >= 0) {
			ReCode = 0;
		}
		return ReCode;
	}

	/**
	 * Reads one block of up to 40 bytes in chunks of at most 8, moving the register address and
	 * the destination offset forward by 8 each time. For example, 20 bytes are read as 8, 8, 4
	 * from the begin address plus 0, 8, 16. A failed chunk leaves its part of rrawdata as it was,
	 * and the method returns 0 regardless.
	 */
	private int FT5X26_ReadLineData_8Byte(char[] rrawdata, int StartAdr, int BytesNumInFactoryMode) {
		char[] I2C_wBuffer = new char[3];
		I2C_wBuffer[0] = FT_ConstData.RAWDATA_BEGIN_ADDR_5x26;
		char beginAddr=FT_ConstData.RAWDATA_BEGIN_ADDR_5x26;
		char[] data = new char[8];
		for (int i=0;i<5;i++){
			I2C_wBuffer[0]=beginAddr;
			int dataNum=(BytesNumInFactoryMode>=8)?8:BytesNumInFactoryMode;
			if (jni_iic.IIC_Read(I2C_wBuffer, 1, data, dataNum) > 0) {
				for(int j=0;j<dataNum;j++){
					rrawdata[StartAdr + i*8 + j] = data[j];
				}
			}
			// This can go zero or negative on the last chunk, which ends the loop.
			BytesNumInFactoryMode -= 8;
			beginAddr += 8;
			if (BytesNumInFactoryMode<=0){
				break;
			}
		}
		return 0;
	}

	/**
	 * Same block split and register 0 handling as FT5x26_ReadRawData, but each block goes through
	 * FT5X26_ReadLineData_8Byte.
	 */
	public int FT5x26_ReadRawData_8Byte(int LineNum, int ByteNum, int[] RawData) {
		int ReCode;
		int BytesNumInFactoryMode0, BytesNumInFactoryMode1, BytesNumInFactoryMode2, BytesNumInFactoryMode3;
		char[] I2C_wBuffer = new char[3];
		char[] rrawdata = new char[ByteNum];
		BytesNumInFactoryMode0 = BytesNumInFactoryMode1 = BytesNumInFactoryMode2 = BytesNumInFactoryMode3 = 0;
		if (ByteNum <= 40) {
			BytesNumInFactoryMode0 = ByteNum;
		} else if (ByteNum > 40 && ByteNum <= 80) {
			BytesNumInFactoryMode0 = 40;
			BytesNumInFactoryMode1 = ByteNum - 40;
		} else if (ByteNum > 80 && ByteNum <= 120) {
			BytesNumInFactoryMode0 = 40;
			BytesNumInFactoryMode1 = 40;
			BytesNumInFactoryMode2 = ByteNum - 80;
		} else if (ByteNum > 120) {
			BytesNumInFactoryMode0 = 40;
			BytesNumInFactoryMode1 = 40;
			BytesNumInFactoryMode2 = 40;
			BytesNumInFactoryMode3 = ByteNum - 120;
		}
		int bStat;
		int testmode;
		bStat = jni_iic.ReadTPReg(FT_ConstData.DEVICE_MODE_ADDR);
		// Write Line Num
		I2C_wBuffer[0] = FT_ConstData.READ_ROW_ADDR;
		I2C_wBuffer[1] = (char) LineNum;
		if (jni_iic.IIC_Write(I2C_wBuffer, 2) > 0) {
			// Read Block 0
			FT5X26_ReadLineData_8Byte(rrawdata, 0, BytesNumInFactoryMode0);
		}
		// Block 1
		if (BytesNumInFactoryMode1 > 0) {
			testmode = 0x30 | (bStat & 0x0F);
			if (writeReg(FT_ConstData.DEVICE_MODE_ADDR, testmode) > 0) {
				FT5X26_ReadLineData_8Byte(rrawdata, BytesNumInFactoryMode0, BytesNumInFactoryMode1);
			}
		}
		// Block 2
		if (BytesNumInFactoryMode2 > 0) {
			testmode = 0x40 | (bStat & 0x0F);
			if (writeReg(FT_ConstData.DEVICE_MODE_ADDR, testmode) > 0) {
				// Destination offsets here are running sums of the earlier block sizes, which
				// equal 40, 80 and 120 whenever those blocks exist.
				FT5X26_ReadLineData_8Byte(rrawdata, BytesNumInFactoryMode0 + BytesNumInFactoryMode1,
						BytesNumInFactoryMode2);
			}
		}
		// Block 3
		if (BytesNumInFactoryMode3 > 0) {
			testmode = 0x50 | (bStat & 0x0F);
			if (writeReg(FT_ConstData.DEVICE_MODE_ADDR, testmode) > 0) {
				FT5X26_ReadLineData_8Byte(rrawdata, BytesNumInFactoryMode0 + BytesNumInFactoryMode1
						+ BytesNumInFactoryMode2, BytesNumInFactoryMode3);
			}
		}

		// Same big-endian pairing and sign extension as FT5x26_ReadRawData.
		for (int i = 0; i < (ByteNum >> 1); i++) {
			RawData[i] = (rrawdata[i << 1] << 8) + rrawdata[(i << 1) + 1];
			if ((RawData[i] & 0x8000) != 0) {
				RawData[i] = RawData[i] - 0x10000;
			}
		}
		ReCode = jni_iic.WriteTPReg(FT_ConstData.DEVICE_MODE_ADDR, bStat);
		if (ReCode >= 0) {
			ReCode = 0;
		}
		return ReCode;
	}
}
