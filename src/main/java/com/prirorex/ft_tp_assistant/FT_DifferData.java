/*
 * Shows a live grid of touch-panel difference values and can record every frame to a file.
 * onCreate selects the IC, opens the device in factory mode, raises the screen timeout, opens the
 * output file or files, sizes the grid to the virtual channel counts, then starts a ReadThread
 * and, when auto-save is on, a SaveThread. ReadThread fills the shared m_DifferData array, queues
 * a copy of each frame in m_QueueBuf and posts UPDATE_DATA to the UI handler at a throttled rate.
 * SaveThread drains that queue into the file. Both threads stop through the volatile m_bRun flag,
 * which FT_Exit, onDestroy and the read-count limit clear.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import fts.jni.bridge.FT_ConstData;
import fts.jni.bridge.FT_Public;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FT_DifferData extends Activity {

    GVTable m_table = null;
    private Handler m_Handler = null;
    private int m_iTx = 15;
    private int m_iRx = 9;
    private long m_lTime1 = 0;
    private long m_lTime2 = 0;
    /**
     * Live frame buffer written by ReadThread and redrawn by the handler; InitDifferData sizes it
     * m_iTx by m_iRx, so it must exist before either thread starts.
     */
    private int[][] m_DifferData;
    /**
     * Count of frames read so far; volatile because ReadThread increments it while SaveThread
     * compares its own frame count against it to know when every queued frame is written.
     */
    private volatile long m_iReadTime = 0;

    private boolean m_bDevice = false;
    /**
     * True here means a save target exists: onCreate sets it back to true when it falls back to
     * the app's private files directory, and SaveThread writes only while it is true.
     */
    private boolean bIsSdcard = true;
    private boolean m_bAutoSave = true;

    private volatile boolean m_bRun = true;
    private File DifferFile = null;
    private FileOutputStream outputStream = null;
    /**
     * Owns the protocol link, the baseline frame and the optional single-frame output stream used
     * while saving.
     */
    private FT_IC m_ftIC = new FT_IC();
    private String m_strPath;
    private int m_iVolumeKey = 0;
    /**
     * Screen timeout in force before this screen changed it; -1 means it has not been read yet, so
     * onDestroy restores only a value that was actually captured.
     */
    private int m_iOldTimeout = -1;

    private String TAG = getClass().getName();

    /**
     * Hands frame copies from ReadThread to SaveThread so that writing to disk does not slow
     * reading; a concurrent queue lets both threads add and poll without extra locking.
     */
    Queue<DifferItem> m_QueueBuf = new ConcurrentLinkedQueue<DifferItem>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.raw_data);
        m_ftIC.SwitchIC(FT_Settings.m_iICType);
        m_bAutoSave = FT_Settings.m_bAutoSaveData;

        // Opens the device and switches it into factory mode; this also fixes the FT_IC channel
        // counts that getDiffer loops over.
        m_bDevice = m_ftIC.SwitchModeAndinitDev();
        if (false == m_bDevice) {
            Toast.makeText(getApplicationContext(), "open device failed!",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 30 minutes, so the screen stays on during a long capture.
        SetScreenTimeout(FT_ConstData.MAX_TIME_OUT);

        if (m_bAutoSave) {
            bIsSdcard = FT_OperateSDcard.SdcardTest();
            String filename;
            String singleFileName = "_differSingle.txt";
            // FT5x46, FT5436, FT8606 and FT3427 get a ".dif" file and keep the plain default
            // single-frame name; every other type gets date-stamped "_differ.txt" and
            // "_differSingle.txt" names.
            switch (FT_Settings.m_iICType) {
            case FT_ConstData.IC_FT5x46:
            case FT_ConstData.IC_FT5436:
            case FT_ConstData.IC_FT8606:
            case FT_ConstData.IC_FT3427:
                filename = FT_Public.getDateExt() + ".dif";
                break;
            default:
                String temp = FT_Public.getDateExt();
                filename = temp + "_differ.txt";
                singleFileName = temp + "_differSingle.txt";
                break;
            }

            if (bIsSdcard) {

                try {
                    File SDFile = Environment.getExternalStorageDirectory();
                    m_strPath = SDFile.getAbsolutePath() + File.separator
                            + filename;
                    DifferFile = new File(m_strPath);
                    if (!DifferFile.exists()) {
                        DifferFile.createNewFile();
                    }

                    // FileOutputStream(File) truncates, so an existing file with the same date
                    // stamp is overwritten, not appended to.
                    outputStream = new FileOutputStream(DifferFile);

                    // The single-frame stream is handed to FT_IC, which writes to it inside
                    // SaveDiffer; it is opened only on external storage.
                    if (FT_Settings.m_bSaveSingle) {

                        File tmpFile = new File(SDFile.getAbsolutePath()
                                + File.separator + singleFileName);
                        if (!tmpFile.exists()) {
                            tmpFile.createNewFile();
                        }

                        m_ftIC.m_SingleOutputStream = new FileOutputStream(
                                tmpFile);
                    }
                } catch (Exception e1) {
                    Toast.makeText(getApplicationContext(),
                            "create file failed", Toast.LENGTH_SHORT).show();
                }

            } else {
                // Setting this true lets SaveThread still record, into internal storage, when no
                // sdcard was found.
                bIsSdcard = true;
                try {
                    m_strPath = getApplicationContext().getFilesDir()
                            .getPath()
                            + File.separator + filename;
                    DifferFile = new File(m_strPath);
                    if (!DifferFile.exists()) {
                        DifferFile.createNewFile();
                    }
                    outputStream = new FileOutputStream(DifferFile);
                } catch (Exception e1) {
                    Toast.makeText(getApplicationContext(),
                            "create file failed. at package",
                            Toast.LENGTH_SHORT).show();
                }
                Toast.makeText(getApplicationContext(),
                        "sdcard isn't exist!", Toast.LENGTH_SHORT).show();
            }
        }

        // The grid and m_DifferData use the protocol's virtual channel counts, whereas FT_IC's own
        // loops use the counts fixed by SwitchModeAndinitDev.
        m_iTx = m_ftIC.getVirtualTxNum();
        m_iRx = m_ftIC.getVirtualRxNum();
        // Allocates FT_IC's baseline and current-frame buffers; ReadThread's GetBaseData fills the
        // baseline later, so this must come first.
        m_ftIC.InitRawData();
        DebugFunc.d_showLog(TAG, "m_iTx:" + m_iTx + "m_iRx:" + m_iRx);
        InitDifferData();

        m_table = new GVTable(this);
        m_table.gvSetTableRowCount(m_iTx);
        m_table.gvSetTableColumCount(m_iRx);
        m_table.SetGVLable("Differ");

        LinearLayout ly = (LinearLayout) findViewById(R.id.RawDataLinearLayout);
        switch (FT_Settings.m_iBackgroundColor) {
        case FT_ConstData.BGColor.WHITE:
            ly.setBackgroundColor(Color.WHITE);
            break;
        case FT_ConstData.BGColor.RED:
            ly.setBackgroundColor(Color.RED);
            break;
        case FT_ConstData.BGColor.GREEN:
            ly.setBackgroundColor(Color.GREEN);
            break;
        case FT_ConstData.BGColor.BLUE:
            ly.setBackgroundColor(Color.BLUE);
            break;
        case FT_ConstData.BGColor.NOISE:
            ly.setBackgroundResource(R.drawable.bg_noise_repeat);
            break;
        default:

            break;
        }

        ly.addView(m_table);
        m_table.LoadTable(m_DifferData);

        // Created on the UI thread, so messages that ReadThread posts through FT_MESSAGE are
        // handled on the UI thread, where the table may be redrawn.
        m_Handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case FT_ConstData.UPDATE_DATA:
                    m_table.LoadTable(m_DifferData);
                    DebugFunc
                            .d_showLog(TAG, "m_iReadTime:" + m_iReadTime);
                    break;
                case FT_ConstData.GET_DATA_ERROR:
                    Toast.makeText(getApplicationContext(), "GetDiffError",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }
        };

        new ReadThread().start();
        FT_ConstData.ft_sleep(100);

        if (m_bAutoSave) {
            new SaveThread().start();
        }
    }

    public void InitDifferData() {
        m_DifferData = new int[m_iTx][m_iRx];
        for (int i = 0; i < m_iTx; i++) {
            for (int j = 0; j < m_iRx; j++) {
                m_DifferData[i][j] = 0;
            }
        }
    }

    /**
     * A failed settings write is ignored and the capture continues with the current timeout. The
     * first call keeps the timeout it replaces, which onDestroy puts back.
     */
    public void SetScreenTimeout(int timeout) {
        try {
            if (m_iOldTimeout < 0) {
                m_iOldTimeout = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT, -1);
            }
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the capture: FT_Exit stops the threads and finishes the
        // activity, so there is no resume path.
        FT_Exit();

        if (m_bDevice) {
            m_ftIC.releaseDevice();
        }

    }

    protected void onDestroy() {
        super.onDestroy();

        // releaseDevice can run up to three times across pause, exit and destroy; each call only
        // retries switching the IC back to work mode.
        if (m_bDevice) {
            m_ftIC.releaseDevice();
        }
        m_bRun = false;
        if (m_iOldTimeout >= 0) {
            SetScreenTimeout(m_iOldTimeout);
        }
    }

    /**
     * Consumes every key by returning true. With the volume-key option off, either volume key
     * exits at once. With it on, up and down scroll the table (vertically or horizontally, per
     * m_bDirection), and the first two presses show a hint that a long press exits.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            // Tracking the key is what makes the system deliver onKeyLongPress for it.
            event.startTracking();

            if (!FT_Settings.m_bVolumeKey) {
                FT_Exit();
            } else {

                if (m_iVolumeKey < 2) {
                    Toast.makeText(this, "Long Keypress for exit!",
                            Toast.LENGTH_LONG).show();
                    // Capped at 2, so the hint toast appears only on the first two presses.
                    m_iVolumeKey++;

                }

                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (FT_Settings.m_bDirection) {
                        m_table.gvMoveUp();
                    } else {
                        m_table.gvMoveLeft();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (FT_Settings.m_bDirection) {
                        m_table.gvMoveDown();
                    } else {
                        m_table.gvMoveRight();
                    }
                }

            }

        }
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            FT_Exit();

        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Clears m_bRun, then waits one second so ReadThread can leave its loop before the IC is
     * switched back to work mode and the activity finishes.
     */
    private void FT_Exit() {
        m_bRun = false;
        FT_ConstData.ft_sleep(1000);

        m_ftIC.releaseDevice();
        finish();
    }

    /**
     * Called from ReadThread; m_Handler must already exist, which holds because onCreate creates
     * it before starting the thread.
     */
    public void FT_MESSAGE(int iMsg) {
        Message msg = new Message();
        msg.what = iMsg;

        m_Handler.sendMessage(msg);
    }

    /**
     * Stores one baseline frame first, then reads difference frames in a loop until m_bRun is
     * cleared.
     */
    public class ReadThread extends Thread {
        public void run() {

            m_ftIC.GetBaseData();
            m_lTime1 = System.currentTimeMillis();
            while (m_bRun) {
                // Overwrites the shared live buffer in place; the handler redraws from this same
                // array.
                m_ftIC.getDiffer(m_DifferData);

                // A copy is queued because m_DifferData is overwritten on the next pass.
                m_QueueBuf.add(new DifferItem(m_DifferData, m_iTx,
                        m_iRx));

                // Redraws are throttled: with m_bInvalidateFPS the table refreshes at most once
                // per 200 ms, with a 20 ms pause after each refresh; otherwise at most once per 50
                // ms. For example, with reads every 30 ms under the 50 ms rule, a redraw is posted
                // on every second read, at 60 ms elapsed.
                if (FT_Settings.m_bInvalidateFPS) {

                    m_lTime2 = System.currentTimeMillis();
                    DebugFunc.d_showLog(
                            TAG,
                            m_iReadTime + "=" + (m_lTime2 - m_lTime1));

                    if (m_lTime2 - m_lTime1 > 200) {
                        FT_MESSAGE(FT_ConstData.UPDATE_DATA);
                        m_lTime1 = m_lTime2;
                        FT_ConstData.ft_sleep(20);
                    }

                } else {

                    m_lTime2 = System.currentTimeMillis();
                    if (m_lTime2 - m_lTime1 > 50) {
                        FT_MESSAGE(FT_ConstData.UPDATE_DATA);
                        m_lTime1 = m_lTime2;
                    }

                }

                m_iReadTime++;
                // A positive m_iReadTime setting caps the capture: with 100, the loop stops right
                // after the 100th frame is read and the activity finishes; zero or less means
                // reading goes on until exit.
                if (FT_Settings.m_iReadTime > 0
                        && m_iReadTime >= FT_Settings.m_iReadTime) {
                    m_lTime2 = System.currentTimeMillis();
                    m_bRun = false;
                    DebugFunc.d_showLog(
                            TAG,
                            m_iReadTime + "=" + (m_lTime2 - m_lTime1));
                    finish();
                }

            }
        }
    }

    /**
     * Holds a copy of one frame, ItemTx by ItemRx values, so later reads into the source array do
     * not change a queued frame.
     */
    class DifferItem {
        public int[][] m_data = null;

        public DifferItem(int[][] data1, int ItemTx, int ItemRx) {
            m_data = new int[ItemTx][ItemRx];
            for (int i = 0; i < ItemTx; i++)
                for (int j = 0; j < ItemRx; j++) {
                    m_data[i][j] = data1[i][j];
                }
        }
    }

    /**
     * Writes a header for some IC types, then repeatedly drains the queue, writing each frame with
     * a running frame index and sleeping 10 ms between passes.
     */
    public class SaveThread extends Thread {
        public void run() {
            int iFrame = 0;

            // Only FT5x46 and FT8606 get a header here and a frame total at the end.
            if (bIsSdcard
                    && (FT_ConstData.IC_FT5x46 == FT_Settings.m_iICType || FT_ConstData.IC_FT8606 == FT_Settings.m_iICType)) {
                m_ftIC.SaveHead(outputStream, FT_Save.DIFFER);
            }

            while (bIsSdcard) {
                try {
                    while (!m_QueueBuf.isEmpty()) {
                        synchronized (m_QueueBuf) {
                            DifferItem differ_Item = m_QueueBuf.poll();
                            m_ftIC.SaveDiffer(outputStream, m_iTx, m_iRx,
                                    iFrame, differ_Item.m_data);
                            // Logs the first five values of row 0, so it expects at least five
                            // receive channels.
                            Log.i("Differ Data:",
                                    String.format(
                                            "=== Thread%d : %d, %d, %d, %d, %d ===",
                                            iFrame, differ_Item.m_data[0][0],
                                            differ_Item.m_data[0][1],
                                            differ_Item.m_data[0][2],
                                            differ_Item.m_data[0][3],
                                            differ_Item.m_data[0][4]));
                            iFrame++;
                        }
                    }
                    FT_ConstData.ft_sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stops only after reading has ended and every read frame has been written: with
                // 100 frames read, the loop keeps draining until iFrame reaches 100.
                if (!m_bRun && iFrame >= m_iReadTime) {
                    break;
                }
            }

            // Every frame is written, so the streams are closed before the frame count is added.
            try {
                outputStream.close();
                if (m_ftIC.m_SingleOutputStream != null) {
                    m_ftIC.m_SingleOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bIsSdcard
                    && (FT_ConstData.IC_FT5x46 == FT_Settings.m_iICType || FT_ConstData.IC_FT8606 == FT_Settings.m_iICType)) {
                m_ftIC.SaveFrameSum(m_strPath, iFrame);
            }
        }
    }

}
