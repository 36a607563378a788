/*
 * Handles uncaught exceptions by writing a crash report under PATH_BUG and then ending the
 * process. The constructor starts a background thread that passes the bug directory, prefix and
 * availDays to FileUtils.deleteOldFiles. On a crash, handleException starts a thread that appends
 * the stack trace and the Build fields to a file named by FileUtils.getDateTimeFileName and then
 * shows a toast. Meanwhile the crashing thread sleeps and then kills the process. The report
 * thread and the crashing thread share only the final fields and mContext.
 */
package jp.co.draralor.libs.log;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

import jp.co.draralor.libs.comm.FileUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Captured when the class first initializes. That happens before any instance exists, so this
     * holds the handler that was in place before this one and never this handler itself.
     */
    private static final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Context mContext = null;
    private String PATH_BUG = null;
    private String LOG_FILE_PREFIX = null;

    /**
     * Returns at once; the old-file cleanup runs on its own thread alongside the caller.
     */
    public CrashHandler(Context appContext, String logBugPath, String logFilePrefix, final int availDays) {
        mContext = appContext;

        PATH_BUG = logBugPath;
        LOG_FILE_PREFIX = logFilePrefix;

        // バグレポート削除処理
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteOldFiles(PATH_BUG, LOG_FILE_PREFIX, availDays);
            }
        });
        workThread.start();
    }

    /**
     * 未捕捉の例外ハンドラー
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // バグレポート出力
        if (!handleException(ex) && mDefaultHandler != null) {
            // 出力しない場合、システムデフォルトのハンドラに出力
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // Reached whenever the report thread was started, and also for a null exception when
            // there is no default handler. The report thread is not joined, so a write still
            // running after 3000 ms is cut off by the kill.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            //退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 例外ログを出力する
     *
     * @param ex 未捕捉の例外
     * @return true:ログ出力済み  false:未処理
     */
    private boolean handleException(final Throwable ex) {
        // Only a null exception counts as unhandled, which lets the default handler take it.
        if (ex == null) {
            return false;
        } else {
            // Runs on a fresh thread that prepares a Looper, because a Toast needs one on the
            // calling thread and the crashing thread's own loop cannot be relied on.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    String dateTimeFileName = FileUtils.getDateTimeFileName(PATH_BUG, LOG_FILE_PREFIX);

                    // バグ情報を逐次出力して保存
                    FileOutputStream fos = null;
                    try {
                        File file = new File(dateTimeFileName);
                        // Opened in append mode, so a report with an existing file name is added
                        // after the earlier content.
                        fos = new FileOutputStream(file, true);
                        fos.write(getErrorInfo(ex).getBytes());
                        fos.write(getMobileInfo().getBytes());
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When the write fails, the toast shows this placeholder instead of a
                        // path.
                        dateTimeFileName = "(report not saved)";
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    Toast.makeText(mContext, "Unexpected error.\n"+dateTimeFileName, Toast.LENGTH_LONG).show();
                    // loop() keeps this thread serving messages so the toast can display; it
                    // returns only if the Looper is quit, which nothing here does before the
                    // process is killed.
                    Looper.loop();
                }
            }.start();
            return true;
        }
    }

    /**
     * 例外情報を文字列で返す
     *
     * @param ex 例外
     * @return 例外情報
     */
    private String getErrorInfo(Throwable ex) {
        // Writes the full stack trace, including any causes, into an in-memory string.
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }

    /**
     * モバイル情報を文字列として取得する
     *
     * @return モバイル情報の文字列
     */
    private String getMobileInfo() {
        StringBuilder sb = new StringBuilder();

        try {
            // Reads every declared field of Build by reflection, as one name=value line each. An
            // exception from any field ends the loop and keeps the lines gathered so far.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String name = field.getName();
                // A null static value is written as "null".
                String value = String.valueOf(field.get(null));
                sb.append(name);
                sb.append("=");
                sb.append(value);
                sb.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
