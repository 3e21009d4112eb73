/*
 * Holds shared constants for the touch-panel bridge: status codes with their message table, IC and
 * mode identifiers, register addresses and timing values, plus one mutable 80 by 80 noise table.
 * The static initializer fills that table with 1.0f when the class loads. ft_sleep gives callers a
 * sleep that never throws. FT_Protocol takes its mode, register and status constants from here.
 */
package fts.jni.bridge;

public class FT_ConstData
{
	/**
	 * Mutable, shared by every user of the class, and indexed [tx][rx], so it has 80 x 80 = 6400
	 * cells. It must be declared above the static block, because static initializers run in text
	 * order and InitNoiseData would otherwise see a null array; the size constants are
	 * compile-time constants, so their later declaration does not matter.
	 */
	public static float[][] NoiseData = new float[FT_ConstData.TX_NUM_MAX][FT_ConstData.RX_NUM_MAX];

	static {
		// Runs once when the class loads; later calls to InitNoiseData set every cell back to
		// 1.0f.
		InitNoiseData();
	}
	
	/**
	 * Message for each status code, indexed by the ERROR_CODE_* value:
	 * ERROR_CODE_WAIT_WRITE_TIMEOUT (10) gives "Wait Write Timeout!". The 16 entries cover codes 0
	 * to 15; any other code, a negative port result included, throws
	 * ArrayIndexOutOfBoundsException when used as an index.
	 */
	public static final String[] ErrorCode = {
		"Comm OK.", //0
		"Checksum Error!", //1
		"Invalid Command!", //2
		"Invalid Parameter!", //3
		"IIC Write Error!", //4
		"IIC Read Error!", //5
		"Write USB Error!", //6
		"Wait Response Timeout!", //7
		"Return Packet Error!", //8
		"No Device!",//9
		"Wait Write Timeout!", //10
		"Read USB Error!", //11
		"Comm Error!", //12
		"Allocate Buffer Error!", //13
		"Device Opened!", //14
		"Device Closed!", //15
		};
	public interface BGColor {
		int BLACK = 0;
		int WHITE = 1;
		int RED = 2;
		int GREEN = 3;
		int BLUE = 4;
		int NOISE = 5;
	}
	public static final int I2C_RW_Byte_Inf=0x86;
	public static final int I2C_RW_Byte_8=0x08;
	public static final int IC_FT5x02 = 0;
	public static final int IC_FT5x06 = 1;
	public static final int IC_FT5606 = 2;
	public static final int IC_FT5x16 = 3;
	public static final int IC_FT6x06 = 4;
	public static final int IC_FT5x36 = 5;
	public static final int IC_FT5x26 = 6;
	public static final int IC_FT6x36 = 7;
	public static final int IC_FT5x46 = 8; 
	public static final int IC_FT7x26 = 9;
	public static final int IC_FT5822 = 10; 	
	public static final int IC_FT5436 = 11; 
	public static final int IC_FT5x12 = 12;
	public static final int IC_FT8606 = 13;
	public static final int IC_FT3427 = 14;
	public static final int IC_FT6416 = 15;
	public static final int FT5606_TEST_MODE_RX = 20;
	public static final int FT5926_TEST_MODE_RX = 20;
	public static final int FT5x26_TEST_MODE_RX = 20;
	public static final int REG_RAWDATA_ADDR_FT6336 = 0x34;
	public static final int REG_RAWDATA_START_FT6336 = 0x35;
	
	public static final int REG_RX_18Byte_6206 = 10;
	public static final int REG_VK_18Byte_6206 = 11;
	
	public static final int REG_RX_STD = 0x04;
	public static final int NORMAL_MODE = 0x00;
    public static final int TEST_MODE = 0x04;
    public static final int TEST_MODE2 = 0x05;
    /**
     * normal mode
     */
    public static final int WORKMODE = 0; 
    /**
     * work state
     */
    public static final int STATE_WORK = 1;
    /**
     * ft5x0x factory mode 0
     */
    public static final int FACTORY_MODE0_5x26 = 2;
    /**
     * ft5x0x factory mode 1
     */
    public static final int FACTORY_MODE1_5x26 = 3;
    /**
     * ft5x0x factory mode 2
     */
    public static final int FACTORY_MODE2_5x26 = 4;
    /**
     * ft5x0x factory mode 3
     */
    public static final int FACTORY_MODE3_5x26 = 5;
    /**
     * pen mode 
     */
    public static final int PEN_MODE_5x26 = 1;
    /**
     * handpen test mode
     */
    public static final int HAND_PEN_MODE_5x26 = 6;
    public static final int FACTORYMODE_5x26 = 32;
    /**
     * ft5606 factory mode
     */
    public static final int FT5606_FACTORY_MODE0 = 4;
    public static final int FT5606_FACTORY_MODE1 = 6; 
    public static final int FT5606_FACTORY_MODE2 = 7; 
    public static final int FT5606_FACTORY_MODE3 = 3;
    /**
     * factory mode
     */
    public static final int STATE_FACTORY = 3;
    public static final int SYSTEM_INFO_MODE = 1;

	public static final int GET_DATA_ERROR = 1;
	public static final int SCAN_OVER_TIME = 3;
	public static final int SDCARD_FULL = 2;
	public static final int UPDATE_DATA = 0;
	public static final int ROW_NUM_IN_TEST_MODE_1 = 0x28;// 40
	public static final int COL_NUM_IN_TEST_MODE_1 = 0x1E;// 30

	/**
	 * FT_Protocol writes 0x04 to this register in autoClb and 0x05 in storeClbInfo.
	 */
	public static final int AUTOCLB = 0xa0;
    /**
     * FT_Protocol.startScan sleeps READ_SPACE_TIME / 50 = 8 ms between polls of
     * FT_ADDR_START_SCAN.
     */
    public static final int READ_SPACE_TIME = 400;
    public static final int MAX_TIME_OUT = 1800000;//30*60*1000
    /**
     * Together with TX_NUM_MAX these bound NoiseData, so indexes into it must stay below 80.
     */
    public static final int RX_NUM_MAX = 80;
    public static final int TX_NUM_MAX = 80;
    public static final int FREQ_DONE = 0x04;
    public static final int ADDR_STATE_SWITCH = 0x3c;		
	public static final int READ_ROW_ADDR = 0x01;

	public static final int REG_SFR_CHANNEL_CI_START_6206 = 17;
	
	public static final int REG_TX_STD = 0x03;

	/**
	 * FT_Protocol.startScan returns this when the scan register is still nonzero after 80 polls.
	 */
	public static final int FREQ_NUM_ERROR = 0x05;
	public static final int ADDR_COL_OFFSET0_5926	=0x58;
	
	public static final int	 RAWDATA_BEGIN_ADDR		=	16;
	public static final int RAWDATA_BEGIN_ADDR_5x26		=	8;
	public static final int FLAG_REG_WRITE=			0x00;
    public static final int FLAG_REG_READ    =		0x40;
    public static final int FLAG_REG	=			0xFC;
    public static final int FLAG_DATA	=			0xF5;
    public static final int FLAG_CAL_REG	=		0xF3;

	/**
	 * The device mode sits in bits 4 to 6 of this register. enterWork expects 0 there, while
	 * enterFactory writes 0x04 << 4 = 0x40 and reads back once to check for 4.
	 */
	public static final int DEVICE_MODE_ADDR =			0x00;
	public static final int E2_ERROR =			        0x06;
	
	public	final static	int	TOUCH_DATA_ADDR	=	0x03;
	public final static	int	TOUCH_POINTS_AND_GESTID_ADDR	=	0x01;
	public final static	int	RAWDATA_AddrH		=	0x2C;
	public final static	int	RAWDATA_AddrL		=	0x2D;
	
	public final static int REG_ADDR_K1 = 0x40;
	public final static int REG_ADDR_K2 = 0x41;
	public final static int REG_ADDR_WATER = 0x44;
	
	public final static int DEBUG_WRITE_CMD         = 0xf0;
	public final static int DEBUG_INFO_ADDR			= 0xff;
	public final static int DEBUG_LENGTH_ADDR		= 0xfd;
	
	public final static int MAX_6336_CHANNEL		=	64;
	public final static int MAX_6206_CHANNEL		=	64;
	public final static int MAX_CHANNEL		=	0xFF;
	
	/**
	 * startScan writes 0x01 here and treats a read-back of 0 as a finished scan.
	 */
	public final static int FT_ADDR_START_SCAN = 0x08;
	/**
	 * getRunState passes a negative read through and maps any value other than 0xFF to
	 * STATE_FACTORY. On 0xFF it reads a second time: only a non-negative value other than 0xFF
	 * gives STATE_WORK, and anything else is returned as read.
	 */
	public final static int FT_ADDR_RUN_STATE_CTRL = 0x01;
	
	public final static int ERROR_CODE_OK				= 0;	 /*! Operation successfully */
	public final static int ERROR_CODE_CHECKSUM_ERROR	= 1;	 /*! Data Checksum Error*/
	public final static int ERROR_CODE_INVALID_COMMAND	= 2;	 /*! Invalid Command Received */
	public final static int ERROR_CODE_INVALID_PARAM	= 3;	 /*! Invalid Parameter for the Command */
	public final static int ERROR_CODE_IIC_WRITE_ERROR	= 4;	 /*! USB Write IIC Error */
	public final static int ERROR_CODE_IIC_READ_ERROR	= 5;	 /*! USB Read IIC Error */
	public final static int ERROR_CODE_WRITE_USB_ERROR	= 6;	 /*! Write USB Error */
	public final static int ERROR_CODE_WAIT_RESPONSE_TIMEOUT = 7;/*! Wait USB Respond Timeout */
	public final static int ERROR_CODE_PACKET_RE_ERROR	= 8;	 /*! Respond Packet Error */
	public final static int ERROR_CODE_NO_DEVICE		= 9;	 /*! Can't find device */
	public final static int ERROR_CODE_WAIT_WRITE_TIMEOUT	= 10;/*! Wait USB Write Timeout */	
	public final static int ERROR_CODE_READ_USB_ERROR	= 11;/*! USB read response data error */
	public final static int ERROR_CODE_COMM_ERROR		= 12;/*! Communication error */
	public final static int ERROR_CODE_ALLOCATE_BUFFER_ERROR = 13;/*! alloc memory buffer error */
	public final static int ERROR_CODE_DEVICE_OPENED	= 14;/*! USB device is opened */
	public final static int ERROR_CODE_DEVICE_CLOSED	= 15;/*! USB device is closed */
    public static String TAG = "FT_ConstData Class";
    /**
     * Any exception is swallowed. An interrupted sleep just returns early, with the thread's
     * interrupt status cleared by Thread.sleep, and a negative sleepms makes Thread.sleep throw
     * IllegalArgumentException, so the call returns at once.
     */
    public static void ft_sleep(int sleepms)
    {
    	try { 
    		Thread.sleep(sleepms); 
    	} catch (Exception e) { 
    	}    
    }
    
    /**
     * Overwrites the existing array in place rather than reallocating it, so references held
     * elsewhere see the reset values.
     */
    public static void InitNoiseData()
    {
    	int i, j;
    	for(i = 0; i < TX_NUM_MAX;  i++)
    	{
    		for(j = 0; j < RX_NUM_MAX; j++)
    		{
    			NoiseData[i][j] = 1.0f;
    		}
    	}
    }
}
