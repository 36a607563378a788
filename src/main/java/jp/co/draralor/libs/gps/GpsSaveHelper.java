/*
 * Writes location records as text lines to a log file in GPSLib.LOG_DIR, through a singleton with
 * a producer queue and a writer thread. init picks a date-time file name and deletes files older
 * than GPSLib.LOG_AVAIL_DAYS on a separate thread. start creates the queue and starts a GpsSave
 * thread. add enqueues records, and the thread takes at most one record every 500 ms and writes it
 * as a formatted line. getFiltName asks for a flush. stop ends the writer and updates the file
 * index. Records added before start are dropped because the queue does not exist yet.
 */
package jp.co.draralor.libs.gps;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.libs.comm.FileUtils;

public class GpsSaveHelper {

    private static final String GPS_FILE_PREFIX = "gps_";
	/**
	 * The pattern gives 19-character timestamps such as the ones at the start of each log line.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

	private Context mContext = null;
	
	/**
	 * Created by the first getInstance call; the Context given to later calls is ignored.
	 */
	private static GpsSaveHelper INSTANCE = null;

	//	GPSログのテキスト出力を停止するかどうか。
	private volatile boolean isStop = false;
	/**
	 * Set by getFiltName and cleared by the writer thread after it flushes.
	 */
	private volatile boolean doFlush= false;

	//	GPSデータをキューに追加すると、GPS書き込みスレッドが順次処理します
	private LinkedList<LocationInfo> mQueue = null;
	private static String logFileName;

	/**
	 * Counts every record ever added, not those still queued; it is only tested for being above
	 * zero.
	 */
	private int totalDataCnt = 0;
	
	private GpsSaveHelper(Context c){
		init(c);
	}
	
	protected static GpsSaveHelper getInstance(Context c){
		
		if(INSTANCE == null){
			INSTANCE = new GpsSaveHelper(c);
		}
		
		return INSTANCE;
	}
	
	/**
	 * テキストログ初期化
	 */
	private void init(Context c){
		mContext = c;

		//	ログファイルの作成
        logFileName = FileUtils.getDateTimeFileName(GPSLib.LOG_DIR, GPS_FILE_PREFIX);

		//	古いバックアップファイルを削除します。
		new Thread(new Runnable() {			
			@Override
			public void run() {
                FileUtils.deleteOldFiles(GPSLib.LOG_DIR, GPS_FILE_PREFIX, GPSLib.LOG_AVAIL_DAYS);
			}
		}).start();
	}

	/**
	 * Each call starts another writer on the same file name, and FileOutputStream opens that file
	 * without append, so earlier content is replaced.
	 */
	protected void start(){
		if(mQueue == null){
			mQueue = new LinkedList<LocationInfo>();
		}

		GpsSave t = new GpsSave(logFileName);
		t.start();
	}
		
	protected void stop(){
		// The writer sees the flag within about 500 ms, leaves its loop and closes the file.
		isStop = true;

        FileUtils.updateFileIndex(mContext, logFileName);
	}

	protected void add(LocationInfo info){
		// Before start the queue is null, so the record is dropped.
		if(mQueue != null){
			synchronized(mQueue){
				mQueue.offer(info);
				totalDataCnt ++;
			}
		}
	}

	/**
	 * Returns null until a record has been added; otherwise it requests a flush, which the writer
	 * performs on its next pass, within about 500 ms.
	 */
	protected String getFiltName(){
		if(totalDataCnt > 0){
			doFlush = true;
			return logFileName;
		}else{
			return null;
		}
	}

    private class GpsSave extends Thread{
		
		private FileOutputStream out = null;
		
		public GpsSave(String fName){
			File file = new File(fName);
			
			try {
				// If the file cannot be opened, out stays null and the thread still drains the
				// queue without writing.
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			try {
	    		while(!isStop){
	    			
	    			LocationInfo info;
	    			synchronized(mQueue){
	    				info = mQueue.poll();	//	キューから最初の値を取得して削除
	    			}
	    			if(info != null){
	        			if(out != null){
	        				LatLon latlon = info.getLatLng();
	            			String pos = (latlon == null) ? "- -" :
	        					String.format("%d %d", latlon.mslat(), latlon.mslon());
	            			
	            			String prov;
	            			int level = info.getGpsLevel();
	            			// The top byte of level is the provider code, and the lower three
	            			// bytes are printed as sat=a,b,c. Example: 0x01030507 gives "GPS
	            			// sat=3,5,7"; fake fixes are logged as GPS, and floor-map fixes as NW.
	            			switch(level >> 24){
	            			case LocationInfo.PROVIDER_GPS:		prov = "GPS";	break;
	            			case LocationInfo.PROVIDER_NW:		prov = "NW";	break;
	            			case LocationInfo.PROVIDER_FAKE:	prov = "GPS";	break;
	            			case LocationInfo.PROVIDER_FMAP:	prov = "NW";	break;
	            			// Unlisted codes print with a marker, e.g. PROVIDER_GOOGLE (3) prints
	            			// "?3".
	            			default:	prov = "?" + (level >> 24);	break;
	            			}
	            			// Line layout: timestamp, position as two integers from mslat and
	            			// mslon (or "- -"), provider, satellite bytes, then the satellite
	            			// status text.
	            			String line = String.format("%s %s %s sat=%d,%d,%d %s\n",
	            					getDate(info.getRecordTime()), pos, prov,  
	            					((level >> 16) & 0xff), ((level >> 8) & 0xff), (level & 0xff),
	            					info.getSatelliteStats()
	            					);
	            			out.write(line.getBytes());
	            		}
	    			}
	    			
		    		if(out != null && doFlush){
                        out.flush();
		    			doFlush = false;
		    		}
	    			
					// Only one record is written per 500 ms pass, so the queue drains at about two
					// records per second.
					try{Thread.sleep(500);}catch(InterruptedException e){}
				}
			} catch (IOException e) {
				// A write or flush error ends the loop; the finally block still closes the file.
				e.printStackTrace();
			} finally{
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out = null;
				}
			}
		}	//	run()
    }
    
	
	/**
	 *	yyyy-MM-dd HH:mm:ss形式の時刻を返します。
	 * @param millis	ミリ秒で表される時間（1970年1月1日からの現在までの絶対ミリ秒）
	 * @return	yyyy-MM-dd HH:mm:ss形式の時刻
	 */
	protected static String getDate(long millis){
		return DATE_FORMAT.format(new Date(millis));
	}
	
}
