/*
 * Captures this process's logcat output into a dated file. setEnv must run first: it sets the
 * directory, tag key and retention, and fixes the file name. getInstance creates one shared
 * instance, whose constructor starts a thread that deletes old "log_" files. start() runs a
 * LogDumper thread that executes the command in cmds, keeps lines containing the pid, stamps each
 * with the time and writes it out, and sets isError when a W or E line for tagLogKey appears.
 * stop() closes the file and drops the dumper, and getFileName flushes it before returning the
 * name.
 */
package jp.co.draralor.libs.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.draralor.libs.comm.FileUtils;

public class LogcatHelper {

    /**
     * Static and null until setEnv is called.
     */
    private static String mLogDir;
    private static String mLogFileName;
    private static final String LOG_FILE_PREFIX = "log_";
    /**
     * Only used through getDate, which is called only from the LogDumper thread.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
    private static LogcatHelper INSTANCE = null;
    /**
     * Applies when setEnv has not been called before the instance's cleanup thread reads it.
     */
    private static int LOG_AVAIL_DAYS = 7;
    private static String tagLogKey = ""; // ログエラーを検出するキータグ

    private LogDumper mLogDumper = null;
    private int mPId;
    /**
     * The dumper only ever sets this to true, and it skips the prefix check once the flag is set.
     */
    private boolean isError = false; // ログファイルにERROR/WARN情報があるかどうか

    private Context mContext = null;

    /**
     * The file name is computed here, so every later start() writes to this same name until setEnv
     * runs again.
     */
    public static void setEnv(String appTagLogKey, String logDir, int availDays) {
        tagLogKey = appTagLogKey;
        mLogDir = logDir;
        mLogFileName = FileUtils.getDateTimeFileName(mLogDir, LOG_FILE_PREFIX);
        LOG_AVAIL_DAYS = availDays;
    }

    /**
     * シングルトンインスタンスを取得する
     */
    public static LogcatHelper getInstance(Context context) {
        // Not synchronized. Later calls return the first instance and ignore their context
        // argument.
        if (INSTANCE == null)
            INSTANCE = new LogcatHelper(context);
        return INSTANCE;
    }

    private LogcatHelper(Context context) {
        mContext = context;
        mPId = android.os.Process.myPid();

        // 過去のログ削除
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteOldFiles(mLogDir, LOG_FILE_PREFIX, LOG_AVAIL_DAYS);
            }
        });
        workThread.start();
    }

    /**
     * After stop() the dumper is null, so a new one is built that reopens mLogFileName without
     * append and truncates it. Calling start twice without stop restarts the same Thread; the
     * resulting IllegalThreadStateException is swallowed.
     */
    public void start() {
        try {
            if (mLogDumper == null)
                mLogDumper = new LogDumper(String.valueOf(mPId), mLogFileName);
            mLogDumper.start();
        } catch (Exception e) {
        }
    }

    /**
     * This only sets the flag and closes the file. The dumper thread ends after its blocked
     * readLine returns the next line.
     */
    public void stop() {
        try {
            if (mLogDumper != null) {
                mLogDumper.stopLogs();
                mLogDumper = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The flush makes buffered lines reach the file before the caller reads it. The result is null
     * when no dumper is active.
     */
    public String getFileName() {
        if (mLogDumper != null) {
            mLogDumper.flushLog();
            return mLogFileName;
        }
        return null;
    }

    private String getDate() {
        Date date = new Date(System.currentTimeMillis());
        return DATE_FORMAT.format(date);

    }

    private class LogDumper extends Thread {

        private Process logcatProc;
        private BufferedReader mReader = null;
        private boolean mRunning = true;
        String cmds = null;
        private String mPID;
        private FileOutputStream out = null;

        /**
         * The parameter named dir receives the log file path. If opening it fails, out stays null
         * and run() writes nothing, and logFilePath keeps its old value.
         */
        public LogDumper(String pid, String dir) {
            mPID = pid;

            File file = new File(dir);
            try {
                out = new FileOutputStream(file);
                logFilePath = file.getPath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // システムログなどの他からアクセスできるようメディアスキャン実行
            FileUtils.mediaScanExecute(mContext, mLogFileName);

            // The pid is quoted in parentheses, matching the pid check that run() makes on each
            // line.
            cmds = "logcat *:e *:w *:i *:d | grep \"(" + mPID + ")\"";
        }

        public void stopLogs() {
            mRunning = false;
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (IOException e) {
            }

            // システムログなどの他からアクセスできるようメディアスキャン実行
            FileUtils.mediaScanExecute(mContext, mLogFileName);
        }

        public void flushLog() {
            try {
                if (out != null) {
                    out.flush();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            try {
                logcatProc = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
                String line = null;
                // mRunning is checked before each read and again after it, so a stop during a
                // blocking read drops that line.
                while (mRunning && (line = mReader.readLine()) != null) {
                    if (!mRunning) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // Lines without the pid are skipped, so only this process's entries are kept.
                    if (out != null && line.contains(mPID)) {
                        if (!isError()) {
                            // With tagLogKey "MyApp", a line starting "W/MyApp" or "E/MyApp" sets
                            // the flag.
                            if (line.startsWith("W/" + tagLogKey) || line.startsWith("E/" + tagLogKey))
                                setError(true);
                        }
                        StringBuilder sb = new StringBuilder();
                        // Each line is written as the time in the "yyyy-MM-dd HH:mm:ss" format,
                        // then two spaces, then the logcat line.
                        sb.append(getDate()).append("  ").append(line).append("\n");
                        out.write(sb.toString().getBytes());
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally {
                // Destroying the process keeps logcat from running on after the dumper ends,
                // whether the loop stopped normally or on an IOException.
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    out = null;
                }
            }
        }

    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    /**
     * An empty string until a LogDumper opens its file successfully.
     */
    private String logFilePath = "";

    public String getLogFilePath() {
        return logFilePath;
    }
}
