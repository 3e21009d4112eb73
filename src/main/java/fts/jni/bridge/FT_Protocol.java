package fts.jni.bridge;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prirorex.ft_tp_assistant.DebugFunc;

/**
 * Base protocol. Hardware access goes through m_Port, and most data methods are placeholders
 * returning -1, 0 or false for subclasses to override.
 */
public class FT_Protocol {
	protected int m_iI2CRWByte = FT_ConstData.I2C_RW_Byte_8;
	protected int m_iICType = FT_ConstData.IC_FT5x46;
	protected boolean m_bMCRawAuto = false;
	protected int m_iMCRawDiscard = 20;
	protected int m_iMCRawTarget = 90;
	protected int m_iDifferGian = 64;
	protected boolean m_bSpecialRawdata = false;
	protected boolean m_bOriRaw = false;
	
	public static final int FT5X36_PROOF_ON = 0x00;
	public static final int FT5X36_PROOF_OFF = 0x01;
	public static final int FT5X46_PROOF_ON = 0x01;
	public static final int FT5X46_PROOF_OFF = 0x00;
	
	public static final int FINAL_RAWLEN_8=8;
	public static final int RAWMODE = 0x00;
	public static final int DIFFMODE = 0x01;
	
	/**
	 * Column offset registers start here, so column 3 lives at 214 + 3 = 217.
	 */
	public static final int MTK_ADDR_COL_OFFSET0_5336 = 214;
	
	public static final int DIFF_BASE_FRAME_NUM = 8;
	
    /**
     * Protocol Interface
     */
    public FT_Port m_Port;// default is IIC
/**
 *  @param Handler params:(int what, int arg1, int arg2)
 *  
 *  @SendMessage(int arg1, int arg2)
 *  		--->>handler.arg1: the procotol state value 0 success 1 device loss ...
 *  		--->>handler.arg2: main process	 current progressing value.
 *  
 *  @SendMessage(int what, int arg1, int arg2)
 *			--->>handler.what: the data type, CB RAW...
 *			--->>handler.arg1: the process value, for rawdata get process, this means the data buffer index
 *			--->>handler.arg2: the value to be set for the data[][]
 * */
    public Handler m_Handler = null;//load UI handler
    protected int m_Freq = 0;//rawdata freq value
    protected int m_iTxNum = 0;//Txnum
    protected int m_iRxNum = 0;//Rxnum

	public static enum DATA_TYPE {
		RAWDATA, DIFFER, NOISE, CB, DEFAULT
	}

	public static enum PROOF_WATER {
		OFF, ON
	}
    
	public FT_Protocol() {
        m_Port = new FT_Port_IIC();//init default IIC communication;
		m_iTxNum = 0;
		m_iRxNum = 0;
        m_Freq = 0;
	}

	public void setI2CIndex(int iIndex)
	{
		m_Port.setI2CIndex(iIndex);
	}
	
	/**
	 * Passing 0 replaces m_Port with a new FT_Port_PROC, and the old port is not closed. Other
	 * values go to the current port and never switch back to IIC. Call this before openDevice.
	 */
	public void setI2CInterface(int iInterface)
	{
		if (iInterface == 0) {
			Log.i("bridge","new FT_Port_PROC");
			m_Port = new FT_Port_PROC();
		} else {
			m_Port.setI2CInterface(iInterface);
		}
	}
	
	public void setSlaveAddr(int slaveaddr) {
		m_Port.setSlaveAddr(slaveaddr);
	}

	public boolean openDevice()
	{
		return m_Port.openDevice();
	}

	public void closeDevice()
	{
		m_Port.closeDevice();
	}

	public int readReg(int RegAddr)
	{
		return m_Port.readReg(RegAddr);
	}
	
	/**
	 * 
	 * write a value to a register
	 *  @param RegAddr the address of register
	 * @param RegData 
	 * */
	public int writeReg(int RegAddr, int RegData)
	{
		return m_Port.writeReg(RegAddr, RegData);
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
	public int readIIC(char [] writebuf, int writebytelen, char [] readbuf, int readbytelen)
	{
		return m_Port.readIIC(writebuf, writebytelen, readbuf, readbytelen);
	}
	
	/**
	 * write bytes to TP
	 * @param I2C_wBuffer - the data buf to be write
	 * @param iLen - length
	 * @return 0 success,else non-0;
	 */
	public int writeIIC(char [] I2C_wBuffer, int iLen)
	{
		return m_Port.writeIIC(I2C_wBuffer, iLen);
	}
	/**
	 * 
	 * reset the tp
	 * */
    public int resetTP()
    {
    	return m_Port.resetTP();
    }

	public int setOffsetCol(int ColNo, int Offset)
	{
		return m_Port.writeReg(ColNo + MTK_ADDR_COL_OFFSET0_5336,  Offset);
	}
	
	/**
	 *  @param ColNo col index
	 *  @param pOffset offset value
	 * */
	public int getOffsetCol(int ColNo, int[] pOffset)
	{
		// Always returns OK. A failed read shows up only in pOffset[0] (-1 on the PROC port).
		// pOffset needs at least one element.
		pOffset[0] = readReg(ColNo + MTK_ADDR_COL_OFFSET0_5336);
		return FT_ConstData.ERROR_CODE_OK;
	}
	
	/**
	 * empty func be extended
	 * that is implement by sub class
	 * */
	public int getOffsetCol(int ColNo)
	{
		return 0;
	}
	
	/**
	 * empty func be extended
	 * that is implement by sub class
	 * @param Freq param
	 * @param LineNum row or col num
	 * @param ByteNum byte num
	 * @param RawData buf
	 * */	
	public int ReadRawData(int Freq, int LineNum, int ByteNum, int [] RawData)
	{
		return -1;
	}
	
	/** 
	 * empty func be extended
	 * @param RawData buf
	 * */
	public int GetRawData(int [][] RawData)
	{
		return -1;
	}
	
	/**
	 * empty func be extended, that is implement by sub class
	 * @param RawData buf
	 * */
	public int GetRawData(int [] RawData)
	{
		return -1;
	} 
	 
	public boolean GetDiffer(int [][] Differ)
	{
		return false;
	}

	public void GetBaseData(int DiscardNum) {
	}
	/**
	 * read the run state
	 * 
	*/
	public int getRunState()
	{
		int RunState = FT_ConstData.STATE_WORK;//1 is work mode
		int RegVal = m_Port.readReg(FT_ConstData.FT_ADDR_RUN_STATE_CTRL);
		if (RegVal < 0)
		{
			// a failed read is returned as it stands
			RunState = RegVal;
		}
		else if (RegVal != 0xFF)
        {
        	RunState = FT_ConstData.STATE_FACTORY;//3 is factory mode
            Log.d("Comm_IIC", "Run state is factory");
        }
        else
        {
            RunState = m_Port.readReg(FT_ConstData.FT_ADDR_RUN_STATE_CTRL);
            if (RunState >= 0 && RunState != 0xFF)
            {
            	RunState = FT_ConstData.STATE_WORK;
                Log.d("Comm_IIC", "Run state is work");
            }
        }
        return RunState;
	}
	/**
	 * The mode sits in bits 4..6 of register 0x00; for example 0x40 >> 4 & 0x07 = 4 (factory), and
	 * 0x00 gives 0 (work). Writes 0 and reads back to confirm. A negative write result is returned
	 * as it stands.
	 */
	public int enterWork()
	{
		int ReCode=FT_ConstData.ERROR_CODE_COMM_ERROR;
		int RunState = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);		
		if(RunState>=0)
		{
			if(((RunState>>4)&0x07)==FT_ConstData.WORKMODE)
			{
				ReCode=FT_ConstData.ERROR_CODE_OK;
			}
			else
			{
				ReCode=m_Port.writeReg(FT_ConstData.DEVICE_MODE_ADDR, FT_ConstData.WORKMODE);
				if(ReCode>=0)
				{
					RunState = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);	
					if(RunState>=0)
					{
						if(((RunState>>4)&0x07)==FT_ConstData.WORKMODE)
							ReCode=FT_ConstData.ERROR_CODE_OK;
						else
							ReCode=FT_ConstData.ERROR_CODE_COMM_ERROR;
					}
				}
			}
		}
		return ReCode;
	}
	/**
	 * Writes 0x04 << 4 = 0x40, so the mode field reads back as 4. Same read-check-write-verify
	 * order as enterWork.
	 */
	public int enterFactory()
	{
		int ReCode=FT_ConstData.ERROR_CODE_COMM_ERROR;
		int RunState = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);
		if(RunState>=0)
		{
			if(((RunState>>4)&0x07)==0x04)
			{
				ReCode=FT_ConstData.ERROR_CODE_OK;
			}
			else
			{
				ReCode=m_Port.writeReg(FT_ConstData.DEVICE_MODE_ADDR, 0x04<<4);//factory mode
				if(ReCode>=0)
				{
					RunState = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);	
					if(RunState>=0)
					{
						if(((RunState>>4)&0x07)==0x04)
							ReCode=FT_ConstData.ERROR_CODE_OK;
						else
							ReCode=FT_ConstData.ERROR_CODE_COMM_ERROR;
					}
				}
			}
		}
		DebugFunc.i_showLog("5422","Enter Factory="+ReCode);
		return ReCode;
	}
	/**
	 * Writes 0x04 to register 0xA0. Only a port result of exactly 1 counts as success; any other
	 * result maps to ERROR_CODE_IIC_WRITE_ERROR.
	 */
	public int autoClb()
	{
		int ReCode=m_Port.writeReg(FT_ConstData.AUTOCLB, 0x04);
		if(ReCode==1)
		{
			ReCode=FT_ConstData.ERROR_CODE_OK;	
		}
		else
		{
			ReCode=FT_ConstData.ERROR_CODE_IIC_WRITE_ERROR;
		}
		return ReCode;
	}
	/**
	 * Writes 0x05 to register 0xA0, with the same rule that only a port result of exactly 1 is
	 * success.
	 */
	public int storeClbInfo()
	{
		int ReCode=m_Port.writeReg(FT_ConstData.AUTOCLB, 0x05);
		if(ReCode==1)
		{
			ReCode=FT_ConstData.ERROR_CODE_OK;	
		}
		else
		{
			ReCode=FT_ConstData.ERROR_CODE_IIC_WRITE_ERROR;
		}
		return ReCode;

	}
	/**
	 * start rawdata scan
	 *@param Freq scan frequency, 0 is rejected as invalid
	 * */
	public int startScan(int Freq)
	{
		int recode=0;
		if(Freq==0)
		{
			recode = FT_ConstData.ERROR_CODE_INVALID_PARAM;
		}
		else
		{
			recode=FT_ConstData.ERROR_CODE_COMM_ERROR;
			int times = 0;
			int MaxTimes = 80;
			int RegVal = m_Port.readReg(FT_ConstData.DEVICE_MODE_ADDR);
			if (RegVal >=0)
			{
				recode=writeReg(FT_ConstData.FT_ADDR_START_SCAN, 0x01);				
				// poll until the scan register is cleared, a read fails or the retries run out
				if (recode >=0)
				{
					// Polls every 400 / 50 = 8 ms, at most 80 times, so about 640 ms plus read
					// time. A timeout returns FREQ_NUM_ERROR (5), a failed read COMM_ERROR (12).
					do
					{
						if (times++ >= MaxTimes)
							break;
						FT_ConstData.ft_sleep(FT_ConstData.READ_SPACE_TIME/50);
						RegVal = m_Port.readReg(FT_ConstData.FT_ADDR_START_SCAN);
					}
					while(RegVal >= 0 && RegVal != 0);
					if (times >= MaxTimes)
					{
						recode = FT_ConstData.FREQ_NUM_ERROR;
					}
					else if (RegVal < 0)
					{
						recode = FT_ConstData.ERROR_CODE_COMM_ERROR;
					}
					else
					{
						recode = 0;
					}
				}
			}
		}
		return recode;
	}

	/**
	 * func be used to set or get driver volatage
	 * just be extended 
	 * @param Vol input
	 * */
	public int SetDriverVol(int Vol)
	{
		return -1;
	}
	public int GetDriverVol()
	{
		return -1;
	}
	
	/**
	 * get Txnum
	 * */
	public int getVirtualTxNum()
	{
		return m_iTxNum;
	}
	/**
	 * get rxnum
	 * */
	public int getVirtualRxNum()
	{
		// 0 unless a subclass sets it.
		return m_iRxNum;
	}
	/**
	 * get txnum
	 * */
	public int getTxNum()
	{
		return 0;
	}
	/**
	 * get rxnum
	 * */
	public int getRxNum()
	{
		return 0;
	}
	
	public int getKeyNum()
	{
		return 0;
	}

	/**
	 * ci parameter
	 * */
	public int GetCiCb(int[]cicb_buff){
		
		return 0;
	}
	
	/**
	 * cb
	 * */
	public int GetCiCb(int[][]cicb_buff){
		
		return 0;
	}
	
	protected int getRawDataSCap(int [][] RawData)
	{
		return -1;
	}
	public int SetDiffMode(boolean bDiff)
	{
		return -1;
	}
	
	public int SetPannel(boolean bTwoColumn)
	{
		return -1;
	}
	
	public void SetI2CRWByte(int i2cRWByte) {
		m_iI2CRWByte = i2cRWByte;
	}

	public void SetICType(int icType) {
		m_iICType = icType;
	}

	public void SetMCRawAuto(boolean bMCRawAuto, int iDiscardNum,
			int iMCRawTarget, int iDifferGian) {
		m_bMCRawAuto = bMCRawAuto;
		m_iMCRawDiscard = iDiscardNum;
		m_iMCRawTarget = iMCRawTarget;
		m_iDifferGian = iDifferGian;
	}

	public void SetSpecialMode(boolean bSpecial) {
		m_bSpecialRawdata = bSpecial;
	}

	public void SetOriRawData(boolean bOri) {
		m_bOriRaw = bOri;
	}
	
	public int AutoFrequenceModulate(int iThr, int iStep, int kAddr, int iScWater)
	{
		return -2;//not support
	}

	public boolean ScanNoise_MCAP(int start_freq, int end_freq, int scan_num,
			int NoiseData[]) {
		return false;
	}

	public boolean ScanNoise_SCAP(int iStartK1, int iStartK2, int iK1Length, int iK2Length, int iFrameNum, int[][] result_data)
	{
		return false;
	}
	//get adc data
	
	public int WeakShort_GetAdcData(int AllAdcDataLen, int [] pRevBuffer)
	{
		return -1;
	}

	/**
	 * send message to main UI handler
	 * @param arg1 state: success error warning interrupt start-scanning and so on
	 * @param arg2 process value 0 to 100, current progressing value.
	 * */
	protected void SendMessage(int arg1, int arg2)
	{
		// Does nothing when m_Handler is null. what stays 0 here, which tells the handler this is
		// a state/progress message and not data.
		if(null != m_Handler)
		{
			Message message = new Message();
			message.arg1 = arg1;//progress byte index, or progress state
			message.arg2 = arg2;//progress percent, 0 to 100
			m_Handler.sendMessage(message);
		}
	}

	/**
	 * send message to main UI handler
	 * @param what data type
	 * @param arg1 current progressing value.
	 * @param arg2 the raw data value
	 * 
	 * */
	protected void SendMessage(int what, int arg1, int arg2)
	{
		// A new Message is built for each call, because a Message must not be reused once it has
		// been sent.
		if(null != m_Handler)
		{
			Message message = new Message();
			message.arg1 = arg1;//row value//progress byte index, or progress state
			message.arg2 = arg2;
			message.what = what;//rawdata array code
			m_Handler.sendMessage(message);
		}
	}

	/**
	 * The deprecated wrappers delegate to the lower-case methods, so overriding those changes both
	 * names.
	 */
	@Deprecated
	public int GetKeyNum(){
		return getKeyNum();
	}
	@Deprecated
	public int GetVirtualTxNum(){
		
		return getVirtualTxNum();
	}
	@Deprecated
	public int GetVirtualRxNum(){
		
		return getVirtualRxNum();
	}
	@Deprecated
	public int GetTxNum(){
		
		return getTxNum();
	}
	@Deprecated
	public int GetRxNum(){
		
		return getRxNum();
	}
	@Deprecated
	public int EnterFactory(){
		
		return enterFactory();
	}
	@Deprecated
	public int EnterWork(){
		
		return enterWork();
	}
	
	@Deprecated
	public int GetRunState(){
		return getRunState();
	}
	
	/**
	 * Does nothing; the calibration register write is in autoClb.
	 */
	public  void AutoCLB() {
		
	}
	
	public boolean IsSupportDifferfromFW()
	{
		return false;
	}
}
