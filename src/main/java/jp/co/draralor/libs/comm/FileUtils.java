/*
 * File helpers for logging: timestamped file names, picking and creating a data directory,
 * deleting old files by prefix and age, copying and removing trees, reading and writing whole
 * files, and asking the media scanner to index files. logId, set through setLogId, is passed to
 * every LogEx call here. mc holds the connection from the latest mediaScanExecute call.
 */
package jp.co.draralor.libs.comm;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.draralor.common.utils.LogEx;

public class FileUtils {

    private final static SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);

    private static int logId;

	/**
	 * ログ出力のlogIdセット.
	 * @param id
	 */
	public static void setLogId(int id) {
		logId = id;
	}

	private static MediaScannerConnection mc;

	/**
     * ファイルをメディアスキャンでインデックス化
     * 
     * @param context このmedia scanの呼び出し元
     * @param filePath ファイルパス
     */
    public static void updateFileIndex(Context context, final String filePath) {
		LogEx.putLogF(logId, "updateFileIndex : %s", filePath);
		// Static scan call with no connection to manage; each file is reported with MIME type
		// text/log, and the listener only logs the finished path.
		MediaScannerConnection.scanFile(context
				, new String[] {filePath}
				, new String[] {"text/log"}
				, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						LogEx.putLogF(logId, "updateFileIndex onScanCompleted %s", path);
					}
				}
		);
	}

	/**
	 * メディアスキャナに認識させる
	  */
	public static void mediaScanExecute(Context context, final String FileName)
	{
		LogEx.putLogF(logId, "mediaScanExecute started %s", FileName);

		// A one-element array lets the anonymous client reach the connection that is being created
		// in the same statement.
		final MediaScannerConnection[] conn = new MediaScannerConnection[1];
		mc = conn[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient(){
			@Override public void onMediaScannerConnected(){
				// Scanning can start only once the service has connected, and the connection is
				// closed when that scan reports completion.
				conn[0].scanFile(FileName, "text/log");
				LogEx.putLogF(logId, "mediaScanExecute connected %s", FileName);
			}
			@Override public void onScanCompleted(String path,  Uri uri){
				conn[0].disconnect();
				LogEx.putLogF(logId, "mediaScanExecute completed %s", FileName);
			}
		});
		conn[0].connect();
		// connect() returns before scanning, so this logs when the request is made, not when the
		// scan ends.
		LogEx.putLogF(logId, "mediaScanExecute ended %s", FileName);
	}

	/**
	 * xx日以上前のファイルを削除
	 * 
	 * @param path 検索パス
	 * @param prifex プレフィックス
	 * @param days 日付数
	 */
	public static void deleteOldFiles(String path, String prifex, int days) {
        File fs = new File(path);
        // Times are in whole seconds, and integer division floors the age to whole days.
        long cTime = System.currentTimeMillis() / 1000;
        if (fs.exists() && fs.isDirectory()) {
            for (File f : fs.listFiles()) {
                if (f.getName().startsWith(prifex)) {
                    long fTime = f.lastModified() / 1000;
                    long diff = cTime - fTime;
                    diff = diff / 60 / 60 / 24; // 1日=(60 sec * 60 min * 24 hour) 
                    // With days 7, a file aged 7 days 23 hours floors to 7 and is kept; at 8 days
                    // it is deleted.
                    if (diff > days) { // 指定日数 以上経過で削除
                        f.delete();
                    }
                }                
            }
        }
    }

	/**
	 * ファイル名生成 yyyymmdd_hhmmss.txt
	 * 
	 * @param path 作成するパス
	 * @param sub  時間の前に付加するプレフィックス
	 * @return
	 */
	public static String getDateTimeFileName(String path, String sub) {
	    return getDateTimeFileName(path, sub, ".txt");
	}

	public static String getDateTimeFileName(String path, String sub, String post_tag) {
        Date date = new Date(System.currentTimeMillis());
        // Joins path, separator, sub, a yyyyMMdd_HHmmss timestamp and post_tag, which is ".txt"
        // for the two-argument overload.
        return path + File.separator + sub + FILE_NAME_FORMAT.format(date) + post_tag;
    }
	/**
	 * SDカードが無いときに代替(笑)の保存先
	 * 
	 * @param sub
	 * @return
	 */
	public static String getDataDir(Context context, String sub) {
		String path = "";
		// Uses the external storage root when it is mounted, otherwise the app's internal files
		// directory; the sub directory is then created if missing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        //SDカード読み込みOK
		    path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else {
	        //SDカード読み込みNG
		    path = context.getFilesDir().getAbsolutePath();
		}
		// make directory
		path += File.separator + sub;
		File d = new File(path);
		if (!d.exists()) {
		    d.mkdirs();
		}
		return path;
	}

	/**
	 * ディレクトリ作成
	 * 
	 * @param path 作成するパス
	 * @return 成功かどうか
	 */
	public static boolean makeDirs(String path) {
	    // An existing path counts as success; otherwise the result is that of mkdirs.
	    boolean result = true;
	    
	    File dirs = new File(path);
	    if (!dirs.exists()){
	        result = dirs.mkdirs();
	    }
	    
	    return result;
	}
	
	/**
	 * 必要であればディレクトリ作成.
	 * @return 作成したかどうか
	 */
	public static boolean makeNecessaryDirectories(File file) {
    	// Returns false when the file already exists, because nothing needed creating.
    	boolean ret = false;
        if (!file.exists()) {           
            // 存在しない
            if (file.isDirectory()) {
            	ret = file.mkdirs();
            } else {
            	ret = file.getParentFile().mkdirs();
            }
        }
        return ret;
	}

	/**
	 * ファイルのコピー
	 * 
	 * @param src ファイルパス1
	 * @param dst ファイルパス2
	 * @throws IOException
	 */
	public static void copy(File src, File dst) throws IOException {

		if (src.isDirectory()) {
			if (!dst.exists()) {
				dst.mkdir();
			}
			String[] files = src.list();
			// Children are copied recursively. Directories are created one level at a time with
			// mkdir, so dst's parent must already exist.
			for (int index = 0; index < src.listFiles().length; index++) {
				copy(new File(src, files[index]), new File(dst, files[index]));
			}
		}else {
			// try-with-resources closes both streams even if reading or writing throws. Data moves
			// in 1024-byte chunks until read returns -1.
			try (InputStream in = new FileInputStream(src);
			     OutputStream out = new FileOutputStream(dst)) {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
    }

	/**
	 * ファイルの削除
	 * 
	 * @param file
	 * @throws IOException
	 */
	public static void remove(File file) throws IOException {
	    if (file.exists()) {
	        if (file.isDirectory()) {
	            String[] list =file.list();
	            // Children go first because File.delete cannot remove a non-empty directory;
	            // failed deletions are not reported.
	            for (String filename : list) {
	                File entry = new File(file, filename);
	                remove(entry);
	            }
	            file.delete();
	        } else {
	        	file.delete();
	        }
	    }
	}

    /**
     * 指定したファイル名でデータを書き込み.
     *
     * @param fileName ファイル名
     * @param data データ
     * @return 成功
     */
    public static boolean writeData(String fileName, byte[] data) {
        boolean ret = false;
        try {
            FileOutputStream fos = new FileOutputStream(fileName);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            // Reached only when both write and close succeed; any IOException leaves false.
            ret = true;
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * 指定したファイル名のデータを読み込み.
     *
     * @param fileName ファイル名
     * @return データ
     */
    public static byte[] readData(String fileName) {
        byte[] rBuffer = null;
        try {
            FileInputStream fis = new FileInputStream(fileName);
            try {
                // The buffer is sized from available() and filled by a single read; a missing or
                // unreadable file returns null.
                rBuffer = new byte[fis.available()];
                fis.read(rBuffer);
            } finally {
                fis.close();
            }
        } catch (IOException e) {
        }
        return rBuffer;
    }
}
