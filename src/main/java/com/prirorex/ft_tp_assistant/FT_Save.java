/*
 * Formats int grids of touch panel data (pData, iTx rows by iRx columns) as space-separated
 * decimal text and writes them through a FileOutputStream that the caller opens and closes;
 * SaveFrameSum instead opens and closes its own stream. The grid writers differ only in row
 * layout: one row per line, all rows run together on one line, even rows only, or even rows then
 * odd rows on two lines. Each grid writer ends its block with \r\n\r\n and flushes. Every method
 * catches its own errors and logs them instead of throwing.
 */
package com.prirorex.ft_tp_assistant;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Provides functions that write touch panel data to a file.
 */
public class FT_Save {

	 /**
	  * Data type codes 0 and 1; DIFFER is written as RAWDATA + 1 so the two stay consecutive.
	  */
	 public static final int RAWDATA = 0;
	 public static final int DIFFER = RAWDATA + 1;
	
	/*
	 * Writes all rows one after another without line breaks.
	 */
	public void SaveAsSingle(FileOutputStream fout, int iTx, int iRx,
			int iFrame, int[][] pData){
		// Rows iStartT to iStartT+iTx-1 are written, so with 0 pData needs at least iTx rows of at
		// least iRx values each.
		int iStartT = 0;
		
		try {
				for (int i = iStartT; i < iStartT+iTx;i++) {
					String szOutText = "";
					for (int j = 0; j < iRx; j++) {
						// Each value is followed by one space and rows are joined with no break,
						// so rows {1,2} and {3,4} come out as the single line "1 2 3 4 ".
						szOutText += pData[i][j] + " ";
					}
					fout.write(szOutText.getBytes());
				}
			
			// Ends the single line and adds a blank line after the frame.
			fout.write(String.format("\r\n\r\n").getBytes());
			fout.flush();
			System.out.println("======FT_Save Save");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("FT_Save", "write file failed.");
		}
	}
	
	public void SaveRawAsSingle(FileOutputStream fout, int iTx, int iRx,
			int iFrame, int[][] pData){

		try {
				// only the even rows are written
				for (int i = 0; i < iTx;i+=2) {
					String szOutText = "";
					for (int j = 0; j < iRx; j++) {
						szOutText += pData[i][j] + " ";
					}
					fout.write(szOutText.getBytes());
				}
			
			fout.write(String.format("\r\n\r\n").getBytes());
			fout.flush();
			System.out.println("======FT_Save Save");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("FT_Save", "write file failed.");
		}
	}
	
	public void SaveAllAsSingle(FileOutputStream fout, int iTx, int iRx,
			int iFrame, int[][] pData){

		try {
				int i;
				// even rows first, then odd rows on a new line
				for (i = 0; i < iTx;i+=2) {
					String szOutText = "";
					for (int j = 0; j < iRx; j++) {
						szOutText += pData[i][j] + " ";
					}
					fout.write(szOutText.getBytes());
				}
				// Separates the even-row line from the odd-row line: with iTx = 4, line one holds
				// rows 0 and 2 and line two holds rows 1 and 3; with iTx = 1 the second line is
				// empty.
				fout.write(String.format("\r\n").getBytes());
				for (i = 1; i < iTx;i+=2) {
					String szOutText = "";
					for (int j = 0; j < iRx; j++) {
						szOutText += pData[i][j] + " ";
					}
					fout.write(szOutText.getBytes());
				}
			
			fout.write(String.format("\r\n\r\n").getBytes());
			fout.flush();
			System.out.println("======FT_Save Save");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("FT_Save", "write file failed.");
		}
	}
	
	private void Save(FileOutputStream fout, int iTx, int iRx, int iFrame, int[][] pData)
	{
		try {
			for (int i = 0; i < iTx;i++) {
				String szOutText = "";
				for (int j = 0; j < iRx; j++) {
					szOutText += pData[i][j] + " ";
				}
				// Each row ends in \r\n, giving one text line per row.
				fout.write((szOutText+"\r\n").getBytes());
			}
			fout.write(String.format("\r\n\r\n").getBytes());
			fout.flush();
			System.out.println("======FT_Save Save");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("FT_Save", "write file failed.");
		}
	}
	
	/**
	 * Writes the header line: the data type, then the Tx and Rx counts.
	 */
	public void SaveHead(FileOutputStream fout, int iDataType, int iTx, int iRx){
		try {
			// For data type 1 with 12 Tx and 20 Rx this writes "1 12 20".
			fout.write(String.format("%d %d %d\r\n", iDataType, iTx, iRx).getBytes());
			fout.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("FT_Save", "write file failed.");
		}
	}
	public void SaveData(FileOutputStream fout, int iTx, int iRx, int iFrame, int[][] pData){
		try {
				for (int i = 0; i < iTx;i++) {
					String szOutText = "";
					for (int j = 0; j < iRx; j++) {
						szOutText += pData[i][j] + " ";
					}
					// Same per-row layout as Save: iTx = 2 and iRx = 3 give two lines of three
					// values, then the block end.
					fout.write((szOutText+"\r\n").getBytes());
				}
			fout.write(String.format("\r\n\r\n").getBytes());
			fout.flush();
			System.out.println("======FT_IC default save");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("FT_RawData", "write file failed.");
		}
	}
	  
	public void SaveDiffer(FileOutputStream fout,int iTx, int iRx, int iFrame, int[][] pData){
		try {
			for (int i = 0; i < iTx;i++) {
				String szOutText = "";
				for (int j = 0; j < iRx; j++) {
					szOutText += pData[i][j] + " ";
				}
				fout.write((szOutText+"\r\n").getBytes());
			}
    
    	fout.write(String.format("\r\n\r\n").getBytes());
		fout.flush();	
			
			System.out.println("======FT_IC default save differ");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("SaveDiffer", "write file failed.");
		}
		}
	/**
	 * Appends one line to the file at strPath: the number of frames saved, then the Tx and Rx
	 * counts.
	 */
	public void SaveFrameSum(String strPath, int iFrameSum,int iTx, int iRx){
		try {
			// This stream is opened and closed here, independent of any fout the caller holds.
			FileOutputStream fout = new FileOutputStream(strPath, true);
			fout.write(String.format("%d %d %d\r\n", iFrameSum, iTx, iRx).getBytes());
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("FT_Save", "write file failed.");
		}
	}

	public void SaveTimeData(FileOutputStream fout,String strtime) {
		try {
			// Writes strtime as given, with no line break or flush; a null strtime also ends in
			// the catch below, since any Exception is caught.
			fout.write(strtime.getBytes());
			
		} catch (Exception e) {
			Log.d("FT_IC", "write file failed.");
		}
	}
}
