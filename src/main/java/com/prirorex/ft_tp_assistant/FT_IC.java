/*
 * Wraps a touch-controller protocol object chosen by IC type and adds retry loops, channel
 * bookkeeping and difference computation on top of it. SwitchIC must run first, because most other
 * methods call through m_Protocol. SwitchModeAndinitDev then opens the device, enters work and
 * then factory mode, and fixes m_iTx and m_iRx. InitRawData sizes the baseline and current-frame
 * buffers from those counts, GetBaseData fills the baseline, and getDiffer compares each new raw
 * frame against it. Save calls pass to FT_Save, with m_SingleOutputStream as an optional second
 * output that the caller sets.
 */
package com.prirorex.ft_tp_assistant;

import fts.jni.bridge.FT_ConstData;
import fts.jni.bridge.FT_Protocol;
import fts.jni.bridge.FT_Protocol_FT5x26;
import fts.jni.bridge.FT_Protocol_MCap;

import java.io.FileOutputStream;

public class FT_IC {

    public int m_iTx = 0;
    public int m_iRx = 0;
    /**
     * Baseline frame captured by GetBaseData; getDiffer measures every later frame against it.
     */
    public int[][] m_RawData;
    /**
     * Scratch buffer for the newest raw frame read inside getDiffer, not a difference array.
     */
    public int[][] m_Differ;
    protected int m_iKeyNum = 0;

    public FT_Protocol m_Protocol = null;
    public FT_Save m_Save = new FT_Save();
    /**
     * Optional second output: when it is set and m_bSaveSingle is on, SaveDiffer also writes each
     * frame here, and SaveData writes here instead of to its stream argument.
     */
    public FileOutputStream m_SingleOutputStream = null;

    private String TAG = getClass().getName();

    public void SwitchIC(int iICType) {
        switch (iICType) {
        // FT5x26 uses its own protocol, and all other types use the MCap protocol.
        case FT_ConstData.IC_FT5x26:
            m_Protocol = new FT_Protocol_FT5x26();
            break;
        default:
            m_Protocol = new FT_Protocol_MCap();
            break;
        }
        // Both settings are applied on every switch, so the new protocol object starts with the
        // current I2C read/write byte and IC type.
        m_Protocol.SetI2CRWByte(FT_Settings.m_iIICRWByte);
        m_Protocol.SetICType(iICType);
    }

    /**
     * Opens the device and enters work mode only; unlike SwitchModeAndinitDev, it neither enters
     * factory mode nor reads channel counts.
     */
    public boolean SwitchWorkModeAndinitDev() {

        boolean bResult = false;
        m_Protocol.setI2CInterface(FT_Settings.m_iIICInterface);
        m_Protocol.setI2CIndex(FT_Settings.m_iIICIndex);
        if (m_Protocol.openDevice()) {

            if (0 != m_Protocol.enterWork()) {
                DebugFunc.d_showLog(TAG, "FT IC Not Enter Work Mode");
            } else {
                bResult = true;
            }
        }
        return bResult;
    }

    public boolean SwitchModeAndinitDev() {
        boolean bResult = false;
        m_Protocol.setI2CInterface(FT_Settings.m_iIICInterface);
        m_Protocol.setI2CIndex(FT_Settings.m_iIICIndex);
        if (m_Protocol.openDevice()) {

            // Factory mode is tried only after work mode succeeds; if either step returns nonzero,
            // the counts stay unchanged and false is returned.
            if (0 != m_Protocol.enterWork()) 
            	DebugFunc.d_showLog(TAG, "FT IC Not Enter Work Mode");
            else if(0 != m_Protocol.enterFactory()) 
                DebugFunc.d_showLog(TAG, "FT IC Not Enter Factory Mode");
            else {
       
                m_iTx = m_Protocol.GetTxNum();
                m_iRx = m_Protocol.GetRxNum();

                DebugFunc.d_showLog(TAG, "m_iTx=" + m_iTx + ",m_iRx2=" + m_iRx);

                m_iKeyNum = m_Protocol.GetKeyNum();
                // Configured custom counts replace the ones read from the IC; a 20 by 12 override,
                // for example, sets the size of every later buffer and loop in this class.
                if (FT_Settings.m_bCustomChannel) {
                    m_iTx = FT_Settings.m_iCustomTx;
                    m_iRx = FT_Settings.m_iCustomRx;
                }
                bResult = true;

            }
        }
        return bResult;
    }

    public void releaseDevice() {
        /**
         * before close device, switch back to work mode, retrying up to
         * MaxCount times
         **/
        int MaxCount = 6;
        int ReCode = -1;
        for (int i = 0; i < MaxCount; i++) {
            // The 200 ms pause comes before each attempt, so six failures take about 1.2 seconds.
            FT_ConstData.ft_sleep(200);

            ReCode = m_Protocol.EnterWork();
            if (ReCode == 0) {
                break;
            }
        }

    }

    /**
     * Tries up to six times, 20 ms apart, and tells the caller nothing when every attempt fails.
     */
    public void enterWork() {
        int MaxCount = 6;
        int ReCode = -1;
        for (int i = 0; i < MaxCount; i++) {
            FT_ConstData.ft_sleep(20);
            ReCode = m_Protocol.EnterWork();
            if (ReCode == 0) {
                DebugFunc.i_showLog("5x26", "ft ic enter work!");
                break;
            }
        }
    }

    public void enterFactory() {
        int MaxCount = 6;
        int ReCode = -1;
        for (int i = 0; i < MaxCount; i++) {
            FT_ConstData.ft_sleep(20);
            ReCode = m_Protocol.enterFactory();
            if (ReCode == 0) {
                DebugFunc.i_showLog("5x26", "ft ic enter Factory Mode");
                break;
            }
        }
    }

    public int getTxNum() {
        return m_iTx;
    }

    public int getRxNum() {
        return m_iRx;
    }

    public int getVirtualTxNum() {
        return m_Protocol.GetVirtualTxNum();
    }

    public int getVirtualRxNum() {
        return m_Protocol.GetVirtualRxNum();

    }

    public int autoClb() {
        return m_Protocol.autoClb();

    }

    public int storeClbInfo() {
        return m_Protocol.storeClbInfo();

    }

    public int getKeyNum() {
        return m_iKeyNum;

    }

    public void InitRawData() {
        m_Differ = new int[m_iTx][m_iRx];
        m_RawData = new int[m_iTx][m_iRx];
        for (int i = 0; i < m_iTx; i++) {
            for (int j = 0; j < m_iRx; j++) {
                m_Differ[i][j] = 0;
                m_RawData[i][j] = 0;
            }
        }
    }

    public int startScan(int Freq) {
        return m_Protocol.startScan(Freq);
    }

    public int getVirtualRawdata(int[][] rawdata) {
        return m_Protocol.GetRawData(rawdata);
    }

    /**
     * Ignores the protocol's return value and always returns true, whereas getVirtualRawdata
     * passes that value through.
     */
    public boolean getRawdata(int[][] rawdata) {
        m_Protocol.GetRawData(rawdata);
        return true;
    }
    
    public void getVirtualDiffer(int[][] diffdata) {
        m_Protocol.GetDiffer(diffdata);
    }

    /**
     * DiffData must have at least m_iTx rows of m_iRx entries. Each cell is the absolute distance
     * from the baseline, so the sign is lost: with a baseline of 3000, readings of 2950 and 3050
     * both give 50. GetBaseData must run first, or the baseline still holds the zeros from
     * InitRawData and raw values come back unchanged.
     */
    public void getDiffer(int[][] DiffData) {

        m_Protocol.GetRawData(m_Differ);

        for (int i = 0; i < m_iTx; i++) {
            for (int j = 0; j < m_iRx; j++) {
                DiffData[i][j] = (Math.abs(m_Differ[i][j] - m_RawData[i][j]));
            }
        }
    }

    /**
     * Same computation as the int version, stored as float.
     */
    public void getDiffer(float[][] DiffData) {
        m_Protocol.GetRawData(m_Differ);
        for (int i = 0; i < m_iTx; i++) {
            for (int j = 0; j < m_iRx; j++) {
                DiffData[i][j] = (Math.abs(m_Differ[i][j] - m_RawData[i][j]));
            }
        }
    }

    public void GetBaseData() {
        m_Protocol.GetRawData(m_RawData);
    }

    public int getVirtualCB(int[][] cbBuf) {
        return m_Protocol.GetCiCb(cbBuf);

    }

    public int getVirtualClb(int col) {
        return m_Protocol.getOffsetCol(col);

    }

    /**
     * The header uses the protocol's virtual channel counts, while SaveFrameSum uses this object's
     * m_iTx and m_iRx.
     */
    public void SaveHead(FileOutputStream outputStream, int iDataType) {
        m_Save.SaveHead(outputStream, iDataType, getVirtualTxNum(),
                getVirtualRxNum());
    }

    /**
     * When a single-frame stream is set and enabled, data goes only to that stream and
     * outputStream is not written.
     */
    public void SaveData(FileOutputStream outputStream, int tx, int rx,
            int iFrame, int[][] dataBuf) {

        if (null != m_SingleOutputStream && FT_Settings.m_bSaveSingle) {
            m_Save.SaveAllAsSingle(m_SingleOutputStream, tx, rx, iFrame,
                    dataBuf);
        } else {
            m_Save.SaveData(outputStream, tx, rx, iFrame, dataBuf);
        }

    }

    public void SaveDiffer(FileOutputStream outputStream, int tx, int rx,
            int iFrame, int[][] dataBuf) {
        m_Save.SaveDiffer(outputStream, tx, rx, iFrame, dataBuf);
        if (null != m_SingleOutputStream && FT_Settings.m_bSaveSingle) {
            m_Save.SaveAsSingle(m_SingleOutputStream, tx, rx, iFrame, dataBuf);
        }
    }

    public void SaveFrameSum(String strPath, int iFrameSum) {
        m_Save.SaveFrameSum(strPath, iFrameSum, getTxNum(), getRxNum());
    }

    public void SaveTimeData(FileOutputStream outputStream, String strtime) {
        m_Save.SaveTimeData(outputStream, strtime);

    }

    public boolean ScanNoiseCalc(int start_freq, int end_freq, int scan_num,
            int[] NoiseData) {

        return m_Protocol.ScanNoise_MCAP(start_freq, end_freq, scan_num,
                NoiseData);
    }

    public int AutoFrequenceModulate(int iThr, int iStep, int kAddr, int iScWater) {
        return m_Protocol.AutoFrequenceModulate(iThr, iStep, kAddr, iScWater);

    }

    public boolean ScanNoise_SCAP(int iStartk1, int iStartk2, int iK1Length,
            int iK2Length, int iFrameNum, int[][] result_data) {

        return m_Protocol.ScanNoise_SCAP(iStartk1, iStartk2, iK1Length,
                iK2Length, iFrameNum, result_data);
    }
    
    /**
     * Returns false while SwitchIC has not yet set a protocol, and otherwise asks the protocol.
     */
    public boolean IsSupportDifferfromFW(){
    	if(m_Protocol != null)
    		return m_Protocol.IsSupportDifferfromFW();
    	else
    		return false;
    	
    }
}
