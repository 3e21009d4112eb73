/*
 * Flashes a firmware image file to a touch controller over the m_Protocol I2C link and reports
 * progress and status through strMark and mHandler messages. Upgrade drives the sequence: it reads
 * the file into pbt_buf, then calls ResetAndReadID, EraseApp, the packet write loop,
 * RdAndVerifyCheckSum and ResetTouch in that order, stopping at the first step that returns false.
 * pbt_buf must be filled before ResetAndReadID runs, because that method checks the image length
 * and its bytes against the chip ID it reads. The XOR checksum built while writing is passed to
 * RdAndVerifyCheckSum to compare with the value the chip reports.
 */
package com.prirorex.tp.upgrade;

import com.prirorex.ft_tp_assistant.DebugFunc;

import java.io.File;
import java.io.FileInputStream;

public class FT_Upgrade_FT5x26 extends FT_Upgrade_Base {
	/**
	 * Logging tag taken from the runtime class name.
	 */
	private String TAG = getClass().getName();

	/**
	 * Sets the inherited fields to this chip's values; UpgradeID1 and UpgradeID2 are the two ID
	 * bytes ResetAndReadID accepts for the 48K image.
	 */
	public FT_Upgrade_FT5x26() {
		b6208 = false;	
		delay_aa = 50;
		delay_55 = 30;
		delay_ReadID = 1;
		UpgradeID1 = 0x79;
		UpgradeID2 = 0x15;
	}

	/**
	 * Sends the three bytes 0xeb 0xaa 0x09 and reads three back. It succeeds only when the reply
	 * is 0xeb 0xaa 0x08. Any other reply returns false.
	 */
	private boolean Switch_HIDToI2C() {
		char[] auc_i2c_write_buf = new char[10];
		int required_size = 3;
		char[] reg_val = new char[4];
		auc_i2c_write_buf[0] = 0xeb;
		auc_i2c_write_buf[1] = 0xaa;
		auc_i2c_write_buf[2] = 0x09;
		m_Protocol.readIIC(auc_i2c_write_buf, 3, reg_val, required_size);
		if (reg_val[0] != 0xeb || reg_val[1] != 0xaa || reg_val[2] != 0x08) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Retries the reset, switch and ID read up to 20 times and returns true only when a known ID
	 * arrives with a matching image. An I2C write or read failure ends the method at once, with no
	 * retry. Only a failed switch or an unknown ID moves on to the next pass.
	 */
	private boolean ResetAndReadID(int dw_lenth) {

		char[] auc_i2c_write_buf = new char[10];
		int i_ret, i, loop = 20;
		char[] reg_val = new char[4];

		for (i = 0; i < loop; i++) {//循环步骤：1、发0xaa；2、发0x55，3、0xEB AA 09，读0xEB AA 08,读ID号。
			DebugFunc.d_showLog(TAG, "step 2:reset CTPM!");
			strMark = "reset CTPM";
			mHandler.sendEmptyMessage(UPDATE_MARK);
			
			// Register 0xfc is written 0xaa and then 0x55, with sleeps after each, before the raw
			// 0x55 and 0xaa bytes are sent.
			auc_i2c_write_buf[0] = 0xfc;
			auc_i2c_write_buf[1] = 0xaa;
			i_ret = m_Protocol.writeReg(auc_i2c_write_buf[0], auc_i2c_write_buf[1]);
			if (i_ret < 0) {
				strMark = "failed writing 0xaa to register 0xfc!";
				DebugFunc.d_showLog(TAG, strMark);
				mHandler.sendEmptyMessage(ENABLE_START);
				return false;
			}
			FT_Sleep(100);
			auc_i2c_write_buf[0] = 0xfc;
			auc_i2c_write_buf[1] = 0x55;
			i_ret = m_Protocol.writeReg(auc_i2c_write_buf[0], auc_i2c_write_buf[1]);
			if (i_ret < 0) {
				strMark = "failed writing 55 to register 0xfc!";
				DebugFunc.d_showLog(TAG, strMark);
				mHandler.sendEmptyMessage(ENABLE_START);
				return false;
			}
			FT_Sleep(50);
			auc_i2c_write_buf[0] = 0x55;
			i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
			if (i_ret < 0) {
				strMark = "failed writing 0x55 in ResetAndReadID";
				DebugFunc.d_showLog(TAG, strMark);
				mHandler.sendEmptyMessage(ENABLE_START);
				return false;
			}
			auc_i2c_write_buf[0] = 0xaa;
			i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
			if (i_ret < 0) {
				strMark = "failed writing 0xaa in ResetAndReadID";
				DebugFunc.d_showLog(TAG, strMark);
				mHandler.sendEmptyMessage(ENABLE_START);
				return false;
			}
			FT_Sleep(50);

			// A failed switch skips the ID read for this pass but still counts toward the 20
			// tries.
			if (!this.Switch_HIDToI2C()) {
				continue;
			}

			DebugFunc.d_showLog(TAG, "Step 3:check READ-ID");
			strMark = "check READ-ID";
			mHandler.sendEmptyMessage(UPDATE_MARK);
			auc_i2c_write_buf[0] = 0x90;
			auc_i2c_write_buf[1] = auc_i2c_write_buf[2] = auc_i2c_write_buf[3] = 0x00;
			reg_val[0] = reg_val[1] = 0x00;
			// The command is 0x90 followed by three zero bytes, and the two ID bytes come back in
			// reg_val[0] and reg_val[1].
			i_ret = m_Protocol.readIIC(auc_i2c_write_buf, 4, reg_val, 2);
			if (i_ret < 0) {
				strMark = "Read ChipId Transmit Error";
				DebugFunc.d_showLog(TAG, strMark);
				mHandler.sendEmptyMessage(ENABLE_START);
				return false;
			}

			if (UpgradeID1 == reg_val[0] && UpgradeID2 == reg_val[1]) {
				// 48 * 1024 = 49152. The length is checked before the signature, so indexes 0xbff0
				// (49136) and 0xbff1 (49137) are known to lie inside pbt_buf.
				if (dw_lenth != 48 * 1024) {
					strMark = "The Firmeware Legnth is not 48K";
					DebugFunc.d_showLog(TAG, strMark);
					mHandler.sendEmptyMessage(UPDATE_MARK);
					bstart = true;
					mHandler.sendEmptyMessage(ENABLE_START);
					return false;
				}
				// The image must carry the two ID bytes in swapped order, 0x15 then 0x79, at these
				// offsets.
				if (this.pbt_buf[0xbff0] != 0x15 || this.pbt_buf[0xbff1] != 0x79 ) {
					strMark = "pbt_buf[0xbff0]!= 0x15 or pbt_buf[0xbff1]!= 0x79";
					DebugFunc.d_showLog(TAG, strMark);
					mHandler.sendEmptyMessage(UPDATE_MARK);
					bstart = true;
					mHandler.sendEmptyMessage(ENABLE_START);
					return false;
				}
				strMark = "CTPM ID right!ID1=0x" + Integer.toHexString(reg_val[0])
						+ " ID2=0x" + Integer.toHexString(reg_val[1]);
				DebugFunc.d_showLog(TAG, strMark);
				mHandler.sendEmptyMessage(UPDATE_MARK);
				break;
			} else if (UpgradeID1 == reg_val[0] && 0x10 == reg_val[1]) {
				if (dw_lenth != 42 * 1024) {
					strMark = "The firmware length is not 42K";
					DebugFunc.d_showLog(TAG, strMark);
					mHandler.sendEmptyMessage(UPDATE_MARK);
					bstart = true;
					mHandler.sendEmptyMessage(ENABLE_START);
					return false;
				}
				strMark = "CTPM ID right!ID1=0x" + Integer.toHexString(reg_val[0])
						+ " ID2=0x" + Integer.toHexString(0x10);
				DebugFunc.d_showLog(TAG, strMark);
				mHandler.sendEmptyMessage(UPDATE_MARK);
				break;
			} else {
				String strinfo = "CTPM ID error!ID1=0x"
						+ Integer.toHexString(reg_val[0]) + " ID2=0x"
						+ Integer.toHexString(reg_val[1]);
				DebugFunc.d_showLog(TAG, strinfo);
			}

		}

		// i equals loop only when all 20 passes ended without a break.
		if (loop == i) {
			DebugFunc.d_showLog(TAG, "upgrade loop is more than 20");
			mHandler.sendEmptyMessage(UPDATE_MARK);
			bstart = true;
			mHandler.sendEmptyMessage(ENABLE_START);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sends the one-byte commands 0x06, 0x06, 0x61 and 0x04, each followed by a sleep. The 3000 ms
	 * wait after 0x61 is the longest. The progress bar is then reset with a maximum of 50.
	 */
	public boolean EraseApp() {
		int i_ret;
		char[] auc_i2c_write_buf = new char[10];
		DebugFunc.d_showLog(TAG, "Step 4:erase app start");
		strMark = "erase app...";
		mHandler.sendEmptyMessage(UPDATE_MARK);
		auc_i2c_write_buf[0] = 0x06;
		i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
		if (i_ret < 0) {
			strMark = "failed to write 0x06 in EraseApp";
			DebugFunc.d_showLog(TAG, strMark);
			return false;
		}
		FT_Sleep(100);

		auc_i2c_write_buf[0] = 0x06;
		i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
		if (i_ret < 0) {
			strMark = "failed to write 0x06 in EraseApp";
			DebugFunc.d_showLog(TAG, strMark);
			return false;
		}
		FT_Sleep(100);

		auc_i2c_write_buf[0] = 0x61;
		i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
		if (i_ret < 0) {
			strMark = "failed to write 0x61 in EraseApp";
			DebugFunc.d_showLog(TAG, strMark);
			return false;
		}
		FT_Sleep(3000);

		auc_i2c_write_buf[0] = 0x04;
		i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
		if (i_ret < 0) {
			strMark = "failed to write 0x04 in EraseApp";
			DebugFunc.d_showLog(TAG, strMark);
			return false;
		}

		FT_Sleep(100);
		progressmax = 50;
		mHandler.sendEmptyMessage(RESET_PROGRESS);

		DebugFunc.d_showLog(TAG, "step 4:erase end!");
		return true;
	}

	/**
	 * Sends 0xcc, reads one byte and compares it with bt_ecc, the XOR of every payload byte that
	 * Upgrade wrote.
	 */
	public boolean RdAndVerifyCheckSum(char bt_ecc) {

		char[] auc_i2c_write_buf = new char[10];
		char[] reg_val = new char[4];
		int i_ret;

		strMark = "read out checksum";
		mHandler.sendEmptyMessage(UPDATE_MARK);
		auc_i2c_write_buf[0] = 0xcc;
		// Checksum
		i_ret = m_Protocol.readIIC(auc_i2c_write_buf, 1, reg_val, 1);
		if (i_ret < 0) {
			strMark = "Read checksum Error";
			DebugFunc.d_showLog(TAG, strMark);
			return false;
		}

		String strinfo = "step 5: ecc read 0x"
				+ Integer.toHexString(reg_val[0]) + ", new firmware "
				+ Integer.toHexString(bt_ecc);
		DebugFunc.d_showLog(TAG, strinfo);
		if (reg_val[0] != bt_ecc) {
			DebugFunc.d_showLog(TAG, "reg_val[0]!=bt_ecc");
			strMark = "checksum error";
			mHandler.sendEmptyMessage(UPDATE_MARK);
			bstart = true;
			mHandler.sendEmptyMessage(ENABLE_START);
			return false;
		}

		return true;
	}

	/**
	 * Sends 0x07 and then 0x04, and waits 3000 ms before the mode write.
	 */
	public boolean ResetTouch() {
		char[] auc_i2c_write_buf = new char[10];
		int i_ret;

		strMark = "reset the new FW";
		mHandler.sendEmptyMessage(UPDATE_MARK);
		auc_i2c_write_buf[0] = 0x07;
		// reset the new FW
		i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
		if (i_ret < 0) {
			strMark = "failed to send command in ResetTouch";
			DebugFunc.d_showLog(TAG, strMark);
			return false;
		} else {
			auc_i2c_write_buf[0] = 0x04;
			i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
			if (i_ret < 0) {
				strMark = "failed to send 0x04 in ResetTouch";
				DebugFunc.d_showLog(TAG, strMark);
				return false;
			}
			FT_Sleep(3000);

			auc_i2c_write_buf[0] = 0x00;
			auc_i2c_write_buf[1] = 0x00;// Switch to normal operation mode
			i_ret = m_Protocol.writeReg(auc_i2c_write_buf[0], auc_i2c_write_buf[1]);
			if (i_ret < 0) {
				strMark = "failed to switch to work mode";
				DebugFunc.d_showLog(TAG, strMark);
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public void Upgrade() {

			int i, j, temp;
			boolean i_ret;
			char bt_ecc;
			int packet_number;
			int FW_length;
			int packet_buf_length;
			char reg_val[] = new char[4];
			char cmd_buf[] = new char[4];
			reg_val[3] = reg_val[2] = reg_val[1] = reg_val[0] = 0x00;
			cmd_buf[3] = cmd_buf[2] = cmd_buf[1] = cmd_buf[0] = 0x00;
			// Each I2C transfer carries a 6-byte header, so the payload is m_iI2CRWByte - 6. For
			// example, 256 gives 250 payload bytes and a 256-entry packet_buf.
			FTS_PACKET_LENGTH = m_iI2CRWByte - 6;
			char[] packet_buf = new char[FTS_PACKET_LENGTH + 6];
			long FileSize = 0;// 获取升级文件长度


			File upgradefile = new File(m_FilePath);
			boolean bgetfile = false;
			try (FileInputStream fis = new FileInputStream(upgradefile)) {
				FileSize = fis.available();
				pbt_buf=new char[(int)FileSize];
				byte[] pbt_buf2=new byte[(int)FileSize];
				fis.read(pbt_buf2);
				
				// Masking with 0xFF maps signed bytes to 0..255, so the comparisons against
				// constants such as 0x15 and 0x79 work on negative byte values.
				for(i=0;i<FileSize;i++){
					pbt_buf[i]=(char) (pbt_buf2[i]&0xFF);
				}

				bgetfile = true;
			} catch (Exception e) {
				DebugFunc.d_showLog(TAG, "open file faileed!");
			}
			
			if (bgetfile == false) {
				strMark = "open file failed!";
				mHandler.sendEmptyMessage(UPDATE_MARK);
				bstart = true;
				mHandler.sendEmptyMessage(ENABLE_START);
				return;
			}
			
			
			FW_length=pbt_buf.length;
			
			DebugFunc.d_showLog(TAG, "Firmware Length:" + FW_length);
			DebugFunc.d_showLog(TAG, "Firmware m_iI2CRWByte:" + m_iI2CRWByte);
			DebugFunc.d_showLog(TAG, "FTS_PACKET_LENGTH:" + FTS_PACKET_LENGTH);
			DebugFunc.d_showLog(TAG, "FTS_COMMAND_LENGTH:6");

			DebugFunc.d_showLog(TAG, "step 1: Switch Protocol");
			i_ret = this.Switch_HIDToI2C();

			// Must run after the file load, since it validates pbt_buf against the chip ID.
			i_ret = this.ResetAndReadID(FW_length);
			if (i_ret == false) {
				DebugFunc.d_showLog(TAG, "failed to Read Chip Id");
				return;
			}

			i_ret = EraseApp();
			if (i_ret == false) {
				DebugFunc.d_showLog(TAG, "failed to erase app ");
				return;
			}

			strMark = "write firmware(FW) to ctpm flash...";
			mHandler.sendEmptyMessage(UPDATE_MARK);

			// Header layout: 0xBF, 0x00, then the flash offset in bytes 2 and 3, then the payload
			// length in bytes 4 and 5. Each pair is written as value >> 8 followed by the value
			// itself.
			packet_buf[0] = 0xBF;
			packet_buf[1] = 0x00;

			DebugFunc.d_showLog(TAG, "Step 5:write firmware(FW) to ctpm flash!");

			bt_ecc = 0;
			// Full packets only. For example, 49152 bytes with 250-byte packets gives 196 packets,
			// and the remaining 152 bytes go in the tail packet below.
			packet_number = (FW_length) / FTS_PACKET_LENGTH;
			packet_buf_length = FTS_PACKET_LENGTH;

			// Only full packets advance the progress bar, so the tail packet adds no step.
			progressmax = packet_number;

			mHandler.sendEmptyMessage(RESET_PROGRESS);
			for (j = 0; j < packet_number; j++) {

				temp = j * FTS_PACKET_LENGTH;
				packet_buf[2] = (char) (temp >> 8);
				packet_buf[3] = (char) temp;
				temp = FTS_PACKET_LENGTH;
				packet_buf[4] = (char) (temp >> 8);
				packet_buf[5] = (char) temp;

				for (i = 0; i < FTS_PACKET_LENGTH; i++) {
					packet_buf[6 + i] = pbt_buf[j * FTS_PACKET_LENGTH + i];
					// XOR keeps bt_ecc within 0..255, because every payload char is in that range.
					bt_ecc ^= packet_buf[6 + i];
				}

				m_Protocol.writeIIC(packet_buf, packet_buf_length + 6);
				FT_Sleep(22);

				mHandler.sendEmptyMessage(UPDATE_PROGRESS);
				// Logs each time the offset lands on a multiple of 1024; with 256-byte packets
				// that is every fourth packet.
				if ((FTS_PACKET_LENGTH * j) % 1024 == 0) {
					String strinfo = "upgrade the " + (FTS_PACKET_LENGTH * j)
							+ " th byte";
					DebugFunc.d_showLog(TAG, strinfo);
				}
			}
			// Tail packet. With the 250-byte example, the offset is 196 * 250 = 49000 (49000 >> 8
			// = 0xBF) and the length is 152.
			if ((FW_length) % FTS_PACKET_LENGTH > 0) {
				temp = (packet_number) * FTS_PACKET_LENGTH;
				packet_buf[2] = (char) (temp >> 8);
				packet_buf[3] = (char) temp;

				temp = (FW_length) % FTS_PACKET_LENGTH;
				packet_buf[4] = (char) (temp >> 8);
				packet_buf[5] = (char) temp;

				for (i = 0; i < temp; i++) {
					packet_buf[6 + i] = pbt_buf[(packet_number)
							* FTS_PACKET_LENGTH + i];
					bt_ecc ^= packet_buf[6 + i];
				}

				m_Protocol.writeIIC(packet_buf, temp + 6);
				FT_Sleep(22);
			}

			i_ret = RdAndVerifyCheckSum(bt_ecc);
			if (i_ret == false) {
				mHandler.sendEmptyMessage(UPDATE_MARK);
				return;
			}

			FT_Sleep(5);
			i_ret = ResetTouch();
			if (i_ret == false) {
				mHandler.sendEmptyMessage(UPDATE_MARK);
				return;
			}
			// Firmware version and vendor ID are read only after the reset has brought the new
			// firmware up in work mode.
			fwver = m_Protocol.readReg(FWVer_Reg);
			tpvid = m_Protocol.readReg(TPVID_Reg);
			DebugFunc.d_showLog(TAG, "upgrade successful");

			strMark = "upgrade successful! FW Ver:" + Integer.toHexString(fwver);
			DebugFunc.d_showLog(TAG, strMark);
			mHandler.sendEmptyMessage(UPDATE_MARK);
			bstart = true;
			mHandler.sendEmptyMessage(CURR_FWVER);
			mHandler.sendEmptyMessage(ENABLE_START);
			mHandler.sendEmptyMessage(RESET_PROGRESS);
			
	}
}
