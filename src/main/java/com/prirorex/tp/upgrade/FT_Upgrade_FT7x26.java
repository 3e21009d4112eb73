/*
 * Flashes a firmware file onto a touch controller over I2C and reports each stage to the UI
 * through mHandler. Upgrade reads the whole file into pbt_buf and retries reset plus upgrade-mode
 * entry until the chip's two ID bytes match UpgradeID1 and UpgradeID2. It then erases, writes the
 * image in offset-tagged packets while XOR-ing every byte, and compares that value with the one
 * the chip reports. Each status change sets strMark before sending UPDATE_MARK, and every exit
 * sets bstart and sends ENABLE_START.
 */
package com.prirorex.tp.upgrade;

import com.prirorex.ft_tp_assistant.DebugFunc;

import java.io.File;
import java.io.FileInputStream;

public class FT_Upgrade_FT7x26 extends FT_Upgrade_Base
{
	
	private String TAG = this.getClass().getName();
	/**
	 * UpgradeID1 and UpgradeID2 are the two bytes the ID check in Upgrade must read back, and
	 * delay_ReadID is the pause taken just after the 0x55 and 0xaa writes.
	 */
	public FT_Upgrade_FT7x26(){
		b6208 = false;
		delay_aa = 50;	
		delay_55 = 30;		
		delay_ReadID = 1;
		UpgradeID1 = 0x79;
		UpgradeID2 = 0x16;
		
		m_bAutoCLB = false;			
	}

	
	@Override
	public void Upgrade()
	{
		
		// Each packet starts with a six-byte header (command, a zero byte, two offset bytes, two
		// length bytes), so the payload is the transfer size minus six; with m_iI2CRWByte of 256 a
		// packet carries 250 firmware bytes.
		FTS_PACKET_LENGTH = m_iI2CRWByte-6;		
			
		char[] 	reg_val     = new char[4];	
				  reg_val[3] = 0x00; reg_val[2] = 0x00; reg_val[1] = 0x00; reg_val[0] = 0x00;
		char[] 	reg_idval     = new char[4];
				 reg_idval[3] = 0x00; reg_idval[2] = 0x00; reg_idval[1] = 0x00; reg_idval[0] = 0x00;
		char[] 	packet_buf  = new char[FTS_PACKET_LENGTH + 6];
		char[] 	auc_i2c_write_buf = new char[10];			
		char   	bt_ecc;
		int     lenght = 0;
		int		temp = 0;
		int     i_ret = 0;
				
		File upgradefile = new File(m_FilePath);
		int     i=0, packet_number, fw_size, j;
		
		try (FileInputStream fis = new FileInputStream(upgradefile)) {
			// The size comes from available() and is filled by one read call; the mask below turns
			// signed bytes into 0..255, so byte -1 becomes 0xff.
			fw_size = fis.available();
			
			
			pbt_buf = new char[fw_size];
			byte[] pbt_buf1 = new byte[fw_size];
				
			fis.read(pbt_buf1);
			for(int k = 0; k < fw_size;k++)
			{
				pbt_buf[k] = (char)(pbt_buf1[k] & 0x00ff);
			}
		

		} catch (Exception e)
		{
			// A read failure returns before anything is sent to the chip, and Start is enabled again.
			DebugFunc.d_showLog(TAG, "open file faileed!"); 			
			strMark = "open file failed!";
			mHandler.sendEmptyMessage(UPDATE_MARK);
			bstart = true;
			mHandler.sendEmptyMessage(ENABLE_START);
			return;
		}
			
		/*Step 1:Reset  CTPM*/
		/*write 0xaa to register 0xfc*/					
		for(i = 0 ; i<20 ; i++)
		{
			// Each pass is one attempt: a failed ID read skips to the next pass and a matching ID
			// breaks out, so i reaches 20 only when all twenty attempts failed.
			DebugFunc.d_showLog(TAG, "step 1:reset CTPM!");
			strMark = "reset CTPM";
			mHandler.sendEmptyMessage(UPDATE_MARK); 
					
			auc_i2c_write_buf[0] = 0xfc;
			auc_i2c_write_buf[1] = 0xaa;
			i_ret = m_Protocol.writeReg(auc_i2c_write_buf[0], auc_i2c_write_buf[1]);
			if (i_ret<0) {  DebugFunc.d_showLog(TAG, "failed writing 0xaa to register 0xfc!");  }
					
			FT_Sleep(100);
					
			/*write 0x55 to register 0xfc*/
			auc_i2c_write_buf[0] = 0xfc;
			auc_i2c_write_buf[1] = 0x55;
			i_ret = m_Protocol.writeReg(auc_i2c_write_buf[0], auc_i2c_write_buf[1]);
			if (i_ret<0) {  DebugFunc.d_showLog(TAG, "failed writing 0x55 to register 0xfc!");  }
					
			FT_Sleep(10);
		
			auc_i2c_write_buf[0] = 0xeb;	
			auc_i2c_write_buf[1] = 0xaa;
			auc_i2c_write_buf[2] = 0x09;
			// This reply lands in reg_val, whose first two bytes are cleared again before the ID
			// read, so it cannot pass the ID check.
			i_ret = m_Protocol.readIIC(auc_i2c_write_buf, 3, reg_val, 3);
			 
		
			strMark = "Enter upgrade mode";
			mHandler.sendEmptyMessage(UPDATE_MARK); 					  
				
			DebugFunc.d_showLog(TAG, "Step 2:Enter upgrade mode!");
				
			auc_i2c_write_buf[0] = 0x55;	
			i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
	
			auc_i2c_write_buf[0] = 0xaa;	
			i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);
			if (i_ret<0) {  DebugFunc.d_showLog(TAG, "failed writing 0x55&0xaa!");  }
				
			FT_Sleep(delay_ReadID);	
			
			DebugFunc.d_showLog(TAG, "Step 2:check READ-ID");
			strMark = "check READ-ID";
			mHandler.sendEmptyMessage(UPDATE_MARK);
			
			FT_Sleep(3500);					

			auc_i2c_write_buf[0] = 0x90;	
			auc_i2c_write_buf[1] = 0x00;	
			auc_i2c_write_buf[2] = 0x00;	
			auc_i2c_write_buf[3] = 0x00;
			reg_val[0] = 0; reg_val[1] = 0;
			i_ret = m_Protocol.readIIC(auc_i2c_write_buf, 4, reg_val, 2);
			if (i_ret<0) { 
							
				DebugFunc.d_showLog(TAG, "read id failed!"); 
				continue;  
			}
		
			if( UpgradeID1 == reg_val[0] && UpgradeID2 == reg_val[1] )
			{
				DebugFunc.d_showLog(TAG, "Step 3: CTPM ID is right i=" + i);
				strMark = "CTPM ID right!ID1=0x" + Integer.toHexString(reg_val[0]) + " ID2=0x" +Integer.toHexString(reg_val[1]);
				mHandler.sendEmptyMessage(UPDATE_MARK);
				break;
			}
			else
			{
				String strinfo = "CTPM ID error!ID1=0x" + Integer.toHexString(reg_val[0]) + " ID2=0x" + Integer.toHexString(reg_val[1]);
				DebugFunc.d_showLog(TAG, strinfo); 
			}

		}//for
		
		FT_Sleep(100);				
		// i is tested here before it is reused as a byte index in the write loops.
		if(20 == i)
		{
			strMark = "loop is more than 20";
			mHandler.sendEmptyMessage(UPDATE_MARK);
			bstart = true;
			mHandler.sendEmptyMessage(ENABLE_START);
			return;
		}
		
		DebugFunc.d_showLog(TAG, "Step 3:erase app");
		strMark = "erase app...";
		mHandler.sendEmptyMessage(UPDATE_MARK);
		auc_i2c_write_buf[0] = 0x61;
		i_ret = m_Protocol.writeIIC(auc_i2c_write_buf, 1);					
		FT_Sleep(3000);
		progressmax = 50;
		mHandler.sendEmptyMessage(RESET_PROGRESS);

		DebugFunc.d_showLog(TAG, "step 3:erase end!");
		
		/*write firmware to ctpm flash*/
		
		strMark = "write firmware(FW) to ctpm flash...";
		mHandler.sendEmptyMessage(UPDATE_MARK);
				
		DebugFunc.d_showLog(TAG, "Step 4:write firmware(FW) to ctpm flash!");	
		
		bt_ecc = 0;
		// Integer division counts full packets; with a 250-byte payload and fw_size 1010 this
		// sends four packets at offsets 0, 250, 500 and 750, and the tail block below sends the
		// last 10 bytes at offset 1000.
		packet_number = fw_size / FTS_PACKET_LENGTH;
		packet_buf[0] = 0xbf;
		packet_buf[1] = 0x00;		
		progressmax = packet_number;		
		mHandler.sendEmptyMessage(RESET_PROGRESS);
		
		for (j=0;j<packet_number;j++)
		{
			temp = j * FTS_PACKET_LENGTH;
			// The offset is split into a high and a low part in header bytes 2 and 3, and the
			// length the same way in bytes 4 and 5.
			packet_buf[2] = (char) (temp>>8);
			packet_buf[3] = (char) temp;
			lenght = FTS_PACKET_LENGTH;
			packet_buf[4] = (char) (lenght>>8);
			packet_buf[5] = (char) lenght;
			
			for (i=0;i<FTS_PACKET_LENGTH;i++)
			{
				packet_buf[6+i] = pbt_buf[j*FTS_PACKET_LENGTH + i]; 
				// bt_ecc is the XOR of every firmware byte sent, across all packets including the
				// tail.
				bt_ecc ^= packet_buf[6+i];
			}	
				
			m_Protocol.writeIIC(packet_buf, FTS_PACKET_LENGTH+6);							
			FT_Sleep(22);
			
			mHandler.sendEmptyMessage(UPDATE_PROGRESS);
			
			if( FTS_PACKET_LENGTH * j % 1024 == 0 )
			{
				String strinfo = "upgrade the " + FTS_PACKET_LENGTH * j + " th byte";
				DebugFunc.d_showLog(TAG, strinfo);
			}
		}

		
		if (fw_size%FTS_PACKET_LENGTH>0)
		{
			temp = packet_number * FTS_PACKET_LENGTH;
			packet_buf[2] = (char) (temp>>8);
			packet_buf[3] = (char) temp;
			temp = fw_size % FTS_PACKET_LENGTH;
			packet_buf[4] = (char) (temp>>8);
			packet_buf[5] = (char) temp;

			for (i=0;i<temp;i++)
			{
				packet_buf[6+i] = pbt_buf[packet_number*FTS_PACKET_LENGTH + i];  
				bt_ecc ^= packet_buf[6+i];
			}
				

			m_Protocol.writeIIC(packet_buf,  temp+6);									
			FT_Sleep(22);
				
		}
	
		strMark = "read out checksum";
		mHandler.sendEmptyMessage(UPDATE_MARK);
			
		auc_i2c_write_buf[0] = 0xcc;
		m_Protocol.readIIC(auc_i2c_write_buf, 1, reg_val, 1);
		String strinfo = "step 5: ecc read 0x" + Integer.toHexString(reg_val[0]) + ", new firmware "+ Integer.toHexString(bt_ecc);
		DebugFunc.d_showLog(TAG, strinfo); 
			
		// A mismatch returns before the 0x07 command, so the new firmware is not started.
		if (reg_val[0] != bt_ecc)
		{
			DebugFunc.d_showLog(TAG, "reg_val[0]!=bt_ecc");
				
			strMark = "checksum error";
			mHandler.sendEmptyMessage(UPDATE_MARK);
			bstart = true;
			mHandler.sendEmptyMessage(ENABLE_START);			 
			return;
		}
			
		FT_Sleep(5);
		/*********Step 6: start app***********************/
		DebugFunc.d_showLog(TAG, "Step 6: reset the new FW");
		strMark = "reset the new FW";
		mHandler.sendEmptyMessage(UPDATE_MARK);

		auc_i2c_write_buf[0] = 0x07;
		m_Protocol.writeIIC(auc_i2c_write_buf, 1);
		FT_Sleep(5000);	/* make sure CTP startup normally */
		
		// Version and vendor values are read only after the five-second wait, and CURR_FWVER is
		// sent after fwver is set.
		fwver = m_Protocol.readReg(FWVer_Reg);
		tpvid = m_Protocol.readReg(TPVID_Reg);
		
		DebugFunc.d_showLog(TAG, "upgrade successful");
		strMark = "upgrade successful! FW Ver:" + Integer.toHexString(fwver);
		mHandler.sendEmptyMessage(UPDATE_MARK);
		
		bstart = true;
		mHandler.sendEmptyMessage(CURR_FWVER);
		mHandler.sendEmptyMessage(ENABLE_START);	
		mHandler.sendEmptyMessage(RESET_PROGRESS);
	
	}

}
