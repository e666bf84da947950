/*
 * Catches uncaught exceptions for the whole process and logs them to a file. The first call to
 * instance() constructs the object, which installs it as the default handler and keeps the handler
 * it replaced. On a crash it prints the stack trace and gathers device info through DeviceUtils.
 * It then writes the trace, each cause and that info to a timestamped file under the app path's
 * crash folder. Finally it finishes a remembered activity if one is still alive, and otherwise
 * kills the process.
 */
package com.zalretro.bms.util;

import android.app.Activity;
import android.app.Application;
import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Created on the first instance() call and reused by every later call.
     */
    private static CrashHandler INSTANCE;
    /**
     * Gives year-month-day-hour-minute-second joined by hyphens, so the text can go into a file
     * name without colons.
     */
    private SimpleDateFormat format;
    /**
     * Read in the constructor before this object replaces it, so it holds the earlier handler
     * rather than this one; used only when handleException returns false.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Application mApplication;
    /**
     * Held weakly so a destroyed activity can be collected; a cleared referent falls through to
     * killing the process.
     */
    private WeakReference<Activity> mResumeAct;

    public interface OnCrashMsgCallback {
        void crashMsgCallback(String strLogFilePath);
    }

    /**
     * The read of the old default must come before the set, or mDefaultHandler would point back at
     * this object and delegation would recurse.
     */
    private CrashHandler() {
        format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Each call overwrites the stored Application, so the most recent caller's instance is used
     * for paths and device info.
     */
    public static CrashHandler instance(Application application) {
        if (INSTANCE == null)
            INSTANCE = new CrashHandler();
        INSTANCE.mApplication = application;
        return INSTANCE;
    }

    /**
     * handleException returns false only for a null throwable, so for any real crash the earlier
     * handler is never called.
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!this.handleException(ex) && this.mDefaultHandler != null) {
            this.mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    public void onActivityResume(Activity resumedActivity) {
    }

    /**
     * The log is written before finish() or killProcess, so the file exists even when the process
     * ends right after.
     */
    private boolean handleException(Throwable ex) {
        if (ex != null) {
            ex.printStackTrace();
            this.collectException(ex);
            if (this.mResumeAct != null) {
                Activity act = this.mResumeAct.get();
                if (act != null) {
                    act.finish();
                    return true;
                }
            }

            // no live activity to finish, so end the process
            Process.killProcess(Process.myPid());
            return true;
        } else {
            return false;
        }
    }

    private void collectException(Throwable ex) {
        // The map may be null; saveCrashInfo2File then writes only the traces and time.
        Map<String, String> infos = DeviceUtils.collectDeviceInfo(this.mApplication);
        this.saveCrashInfo2File(ex, infos);
    }

    /**
     * Yields the app path plus "/crash/", or null when SdcardUtil has none, which makes
     * saveCrashInfo2File skip writing.
     */
    private String getLogPath() {
        String strLogPath = SdcardUtil.getAppPath(this.mApplication);
        if (strLogPath != null) {
            strLogPath = strLogPath + "/crash/";
        }

        return strLogPath;
    }

    /**
     * Returns only the bare file name on success, and null when no path exists or opening or
     * writing fails.
     */
    private String saveCrashInfo2File(Throwable ex, Map<String, String> infos) {
        StringBuffer sb = new StringBuffer();

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);

        // Walks getCause until null, printing each cause's full trace after the top-level one.
        for(Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
            cause.printStackTrace(printWriter);
        }

        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        if(infos!=null){
            Iterator iterator = infos.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry entry = (Entry)iterator.next();
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                // Each device entry is written as key=value with a CRLF line end.
                sb.append(key + "=" + value + "\r\n");
            }

        }

        String time = this.format.format(new Date());
        sb.append("崩溃时间:" + time);
        // The millisecond counter keeps two crashes within the same second from getting the same
        // name.
        String fileName = "crash-" + time + "-" + System.currentTimeMillis() + ".log";
        String path = this.getLogPath();
        if (path != null) {
            try {
                File dir = new File(path);
                // If mkdirs fails, opening the stream throws FileNotFoundException, which is
                // caught below and yields null.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
                // getBytes() with no argument encodes with the platform default charset.
                fos.write(sb.toString().getBytes());
                fos.close();
                return fileName;
            } catch (FileNotFoundException notFoundException) {
                notFoundException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Joins the lines with CRLF whatever the file used; returns null for a null or missing file,
     * empty content, or any read exception.
     */
    public String readFileByLines(File file) {
        if (file != null && file.exists()) {
            BufferedReader reader = null;

            try {
                StringBuffer sb = new StringBuffer();
                reader = new BufferedReader(new FileReader(file));

                String tempString;
                while((tempString = reader.readLine()) != null) {
                    sb.append(tempString);
                    sb.append("\r\n");
                }


                reader.close();

                String readString = sb.toString();
                return !TextUtils.isEmpty(readString) ? readString : null;
            } catch (Exception readException) {
                readException.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeException) {
                    }
                }

            }

            return null;
        } else {
            return null;
        }
    }
}
