package com.prirorex.ft_tp_assistant;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FT_OperateSDcard {

	public static boolean SdcardTest(){ //check sdcard exists or not.
		boolean result = false;
		String sDStateString = Environment.getExternalStorageState();
		// Returns true only for storage mounted read-write; a read-only mount returns false.
		if(sDStateString.equals(Environment.MEDIA_MOUNTED)){
			result = true;
		}
		else if(sDStateString.endsWith(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			
		}
		return result;
	}
	
	public static boolean SDCardSizeTest(){
		//check sdcard memory, true if less than 1 MB is available
		boolean bIsAvailaSize = false;
		String sDStateString = Environment.getExternalStorageState();
		
		if(sDStateString.equals(Environment.MEDIA_MOUNTED)){
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			//get blocksize
			long nBlocSize = statfs.getBlockSize(); 
			//get available block size.
			long nAvailaBlock = statfs.getAvailableBlocks();
			
			// Counts whole megabytes, truncated. For example, 200 free blocks of 4096 bytes are
			// 819,200 bytes, which is 0 MB, so the result is true.
			if(((nBlocSize*nAvailaBlock)/1024/1024)<1){
				bIsAvailaSize = true;
			}
		}
		return bIsAvailaSize;
	}

}
