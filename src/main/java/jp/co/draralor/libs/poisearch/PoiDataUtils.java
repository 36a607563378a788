/*
 * Manages the on-device POI data files and their updates. init sets the root and data directories
 * and, when the stored definition file is missing or not valid against the bundled resource,
 * rewrites the definition and charfluc files and unzips the bundled POI data. Updating runs in
 * stages tracked by the static updateStatus: updateData fetches a new definition asynchronously,
 * receiveUpdatedFiles asks the native library which files changed, downloads them with a ".new"
 * suffix, saves the definition as poifiles.new and sets status 2, and loadUpdates applies them
 * only after that. loadPreviousUpdates applies a poifiles.new left over from an earlier run. All
 * state is static and every path is built from dataRootDir, so init must run before the other
 * methods.
 */
package jp.co.draralor.libs.poisearch;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.RawRSUtils;
import jp.co.draralor.libs.comm.ZipUtils;
import jp.co.draralor.libs.httprecv.AsyncGet;
import jp.co.draralor.libs.httprecv.HttpThreadRecv;

public class PoiDataUtils {
    /**
     * Tag passed to every LogEx call in this class; set it before init so early logs carry it.
     */
    private static int logId = 0;
    public static void setLogId(int _logId) {
        logId = _logId;
    }

    private static final boolean DebugUpdate = false;

    /**
     * Names starting RS_ are bundled resource names and FN_ names are files in dataRootDir;
     * poifiles.new is written by the download callback and deleted by loadUpdates or
     * loadPreviousUpdates.
     */
    private static final String // 本ファイルとリソースの名前
            RS_poiCharFluc = "charfluc"  // RS:charfluc
            , FN_CharFlucDat = "charfluc.txt"   // ファイル名:文字ゆれ
            , RS_poiDataDef = "poifiles"  // RS:poifiles
            , FN_poiDataDef = "poifiles.def"    // ディレクトリにある定義ファイル
            , FN_poiDataDefNew = "poifiles.new" // 読み込み済で未有効化の更新定義ファイル
            , RS_poiDataZip = "poidata";  // RS:poidata

    private static String dataRootDir;
    private static String dataDir;

    /**
     * Always returns 0; the directory is rebuilt only when checkPOIDataDir returns false, so
     * existing valid data is kept as is.
     */
    public static int init(Context context, String _dataRootDir) {
        dataRootDir = _dataRootDir;
        dataDir = dataRootDir + File.separator + "data";

        // 本ファイルがあるかどうかチェック
        if (!checkPOIDataDir(context))
            initDataDir(context);

        return 0;
    }

    // 更新状態:1=更新準備中(ダウンロード中) 2=更新準備完了(ダウンロード完了)
    // 100=ロード済 -1=エラー
    private static int updateStatus = 0;
    public static int getUpdateStatus() {
        return updateStatus;
    }
    private static byte[] updatingDataDef = null;   // 更新中の定義
    /**
     * Returns 0 if updateStatus is still 1 when this method returns and -1 if start threw or the
     * error callback already ran; the files arrive later, so callers poll getUpdateStatus for 2 or
     * -1.
     */
    public static int updateData(String url) {
        // 最新の定義ファイルをダウンロード
        LogEx.putLogF(logId, "updateData start : url=%s", url);

        updateStatus = 1;

        final AsyncGet.AsyncCallback callback = new AsyncGet.AsyncCallback() {
            @Override
            public void onReceiveCompleted(final String buildVersion, final String name, final byte[] response) {
                LogEx.putLogF(logId, "recv done name=%s size=%d", name, response.length);
                // The buildVersion string becomes the base URL that receiveUpdatedFiles appends
                // the definition version to.
                receiveUpdatedFiles(buildVersion, response);
            }

            @Override
            public void onError(int status, final String msg, String buildVersion, final String name) {
                // 404 : not_found
                LogEx.putLogF(logId, "recv error status=%d msg=%s", status, msg);
                // Both branches set the same -1 status; only the logged message differs.
                if (status == 404) {
                    LogEx.putErrorLogF(logId, "recv error file_not_found %s", name);
                    updateStatus = -1;
                } else {
                    LogEx.putErrorLogF(logId, "recv error [%d] %s", status, name);
                    updateStatus = -1;
                }
            }
        };
        final AsyncGet agp = new AsyncGet(callback, url, FN_poiDataDef);

        try {
            agp.start();
        } catch (final Exception e) {
            updateStatus = -1;
        }

        return ((updateStatus == 1)? 0: -1);
    }
    /**
     * The native call fills a 64 KiB buffer with fixed 64-byte records: record 0 holds the
     * definition version and records 1 to cnt hold the changed file names, so the buffer has room
     * for 1024 records.
     */
    private static void receiveUpdatedFiles(String url, byte[] updatingDataDef) {
        LogEx.putLogF(logId, "check updates : url=%s defsize=%d", url, updatingDataDef.length);
        // 更新ファイル名を取得 JNIで
        final byte[] updatedFileNames = new byte[64*1024];
        final int cnt = PoiSearchJNILib.getUpdatedFileNames(updatingDataDef, 64, updatedFileNames);

        LogEx.putLogF(logId, "updated files=%d", cnt);

        // 一つも無かったら終了
        if (cnt <= 0)
            return;

        // 定義名取得（先頭は定義バージョン、続いてファイル名）
        String[] fnInfos = new String[cnt];
        String defVersion = "";
        int ofs = 0;
        // n runs to cnt inclusive because slot 0 is the version; with cnt=2 it reads offsets 0, 64
        // and 128, keeps the first as defVersion and fills fnInfos[0] and fnInfos[1].
        for (int n = 0; n <= cnt; n++) {
            final String fn = TextUtils.bytesToString(Arrays.copyOfRange(updatedFileNames, ofs, ofs + 64));
            if (n == 0)
                defVersion = fn;
            else
                fnInfos[n - 1] = fn;

            ofs += 64;
        }

        // The download base becomes the incoming URL followed by the version directory and a
        // slash.
        url += defVersion + "/";
        // Kept in the static field so the completion callback below can write it out; the
        // parameter has the same name, hence the class-qualified assignment.
        PoiDataUtils.updatingDataDef = updatingDataDef;

        // 更新データをdirOutに.new付でダウンロード
        final String dirOut = dataDir;
        LogEx.putLogF(logId, "start updates : url=%s out=%s", url, dirOut);

        // Errors are only logged here and updateStatus is not changed by this callback.
        HttpThreadRecv.Callback callback = new HttpThreadRecv.Callback() {
            public void onError(int err,
                                final String dirOutFinal, final String fnNeedFinal) {
                switch(err) {
                    case -90: // outputfile
                        LogEx.putErrorLogF(logId, "recv error output_file file=%s dirOut=%s", fnNeedFinal, dirOutFinal);
                        break;
                    case -2: // not_found
                        LogEx.putErrorLogF(logId, "recv error not_found file=%s", fnNeedFinal);
                        break;
                    case -1: // async_get_start
                        LogEx.putErrorLogF(logId, "recv error async_get_start file=%s", fnNeedFinal);
                        break;
                }
            }

            // The definition is saved as poifiles.new so loadPreviousUpdates can apply these files
            // on a later start; status becomes 2 even when the write fails.
            public void onReceiveCompleted(int fileCnt) {
                LogEx.putLogF(logId, "recv updated files done err=%d", fileCnt);

                // 定義を保存
                String fpath = dataRootDir + File.separator + FN_poiDataDefNew;
                try {
                    FileOutputStream os = new FileOutputStream(fpath);
                    os.write(PoiDataUtils.updatingDataDef);
                    os.close();
                } catch(Exception e){
                    LogEx.putErrorLogF(logId, "file write error : %s", fpath);
                }

                // 更新準備完了
                updateStatus = 2;
            }
        };
        // Each name in fnInfos is fetched from the versioned URL into dataDir with ".new"
        // appended.
        HttpThreadRecv updater = new HttpThreadRecv(url, fnInfos, dirOut, ".new", callback);
        updater.start();
    }

    // 更新データを有効化
    public static boolean loadUpdates() {
        // Anything but status 2 returns false; setting 100 before the native call makes a second
        // call return false as well.
        if (updateStatus != 2)
            return false;

        updateStatus = 100;

        long ofs = System.currentTimeMillis();
        // The native return value is ignored here, unlike in loadPreviousUpdates.
        PoiSearchJNILib.loadUpdatedFiles();
        long lap = System.currentTimeMillis();

        // .new ファイルを削除
        new File(dataRootDir + File.separator + FN_poiDataDefNew).delete();

        LogEx.putLogF(logId, "reload updated data : %.3f sec", (lap - ofs) / 1000.f); // 時間のかかる重い処理の動作確認

        return true;
    }
    /**
     * Returns -1 when there is no poifiles.new or reading or loading throws, otherwise the count
     * from loadUpdatedFiles.
     */
    public static int loadPreviousUpdates() {
        int cnt = -1;
        File fh = new File(dataRootDir + File.separator + FN_poiDataDefNew);
        if (fh.exists()) {
            LogEx.putLogF(logId, "loading previous updated files");

            try {
                // 定義ファイルを読み込み
                FileInputStream f = new FileInputStream(fh);
                byte[] data = new byte[f.available()];
                f.read(data);
                f.close();
                // The file is deleted before loading, so a load that throws is not retried on the
                // next start.
                fh.delete();

                // No name buffer is passed here; the definition is handed to the native side
                // before loadUpdatedFiles, in the same order as the download path.
                PoiSearchJNILib.getUpdatedFileNames(data, 0, null);
                cnt = PoiSearchJNILib.loadUpdatedFiles();
            } catch (Exception e) {
                LogEx.putErrorLogF(logId, "loading error. %s", fh.getAbsolutePath());
            }
        }
        return cnt;
    }

    /**
     * 本ファイル作成
     */
    private static void initDataDir(Context context) {
        // File count and total size are tracked only for the log line; a write that returns 0 or
        // less is not counted.
        long ofs = System.currentTimeMillis();

        int allFsiz = 0, nFiles = 0;

        // ディレクトリ作成
        File fh = new File(dataDir);
        // mkdirs also creates dataRootDir, which must exist before the definition file is written
        // into it.
        if (!fh.exists())
            fh.mkdirs();

        // 本ファイルを作成
        int siz = RawRSUtils.writeToFile(context, RS_poiDataDef
                , dataRootDir + File.separator + FN_poiDataDef);
        if (siz > 0) {
            ++nFiles;
            allFsiz += siz;
        }

        // このタイミングでいっしょに
        siz = RawRSUtils.writeToFile(context, RS_poiCharFluc
                , dataRootDir + File.separator + FN_CharFlucDat);
        if (siz > 0) {
            ++nFiles;
            allFsiz += siz;
        }

        // POIデータを展開
        try {
            // A missing zip resource gives a null stream and skips extraction; any exception is
            // printed and the files written so far stay.
            InputStream zis = RawRSUtils.getStream(context, RS_poiDataZip);
            if (zis != null) {
                // decode returns the extracted file count in info[0] and the total bytes in
                // info[1].
                int[] info = ZipUtils.decode(zis, dataDir);
                zis.close();

                nFiles += info[0];
                allFsiz += info[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long lap = System.currentTimeMillis();

        LogEx.putLogF(logId, "initDataDir(unzip-RS) fileCnt=%d totalSize=%,d time=%.3f"
                , nFiles, allFsiz, (lap - ofs) / 1000.0f);
    }

    /**
     * ディレクトリをチェックし、resourceより新しいか判定
     *
     * @param context
     * @return 真=新しい データ無し=偽
     */
    private static boolean checkPOIDataDir(final Context context) {
        // No stored definition returns false so init rebuilds; no resource definition keeps the
        // stored data; otherwise the keys must match and the stored time must not be older.
        // Example: dir 0x12:100 against resource 0x12:90 is valid, while dir 0x13:200 against
        // 0x12:90 is outdated despite the later time.
        int[] tmDir = getPoiDataDefTime();
        int[] tmRSE = getResourcePoiDataDefTime(context);

        boolean ret = false;
        if (tmDir == null) {
            ret = false;
            LogEx.putLogF(logId, "checkdir No data ret=NG");
        } else if (tmRSE == null) {
            ret = true;
            LogEx.putLogF(logId, "checkdir No resource data ret=OK");
        } else {
            // 本ファイルの比較 同一キーで時刻がリソース以上なら有効データ
            if (tmDir[0] == tmRSE[0] && tmDir[1] >= tmRSE[1])
                ret = true;

            LogEx.putLogF(logId, "checkdir dir=%X:%d rse=%X:%d ret=%s"
                    , tmDir[0], tmDir[1], tmRSE[0], tmRSE[1], (ret ? "OK" : "Outdated"));
        }

        return ret;
    }
    /**
     * Returns null when the file can't be opened or its header can't be read.
     */
    protected static int[] getPoiDataDefTime() {
        int[] ret = null;

        try {
            FileInputStream is
                    = new FileInputStream(dataRootDir + File.separator + FN_poiDataDef);
            ret = readPoiDataDefTime(is);
            is.close();
        } catch (Exception e) {}

        return ret;
    }

    /**
     * Returns null when the resource stream can't be opened or read.
     */
    protected static int[] getResourcePoiDataDefTime(final Context context) {
        int[] ret = null;

        try {
            InputStream is = RawRSUtils.getStream(context, RS_poiDataDef);
            ret = readPoiDataDefTime(is);
            is.close();
        } catch (Exception e) {}

        return ret;
    }

    /**
     * Header layout: a 2-byte big-endian key, one skipped byte, then a 4-byte little-endian time
     * starting at offset POI_DATE_OFS. Example: bytes 01 02 give key 258 and time bytes 10 00 00
     * 00 give 16; a last time byte of 0x80 or more makes the int negative.
     */
    private static int[] readPoiDataDefTime(InputStream is) {
        int[] ret = new int[2]; // [0]=キー [1]=時刻
        // The buffer is reused for each field, so it only has to hold the longest read, here 4
        // bytes.
        byte[] pt = new byte[Math.max(PoiSearchJNILib.POI_DATE_OFS, PoiSearchJNILib.POI_DATE_SIZE)];

        try {
            BufferedInputStream bs = new BufferedInputStream(is);
            bs.read(pt, 0, PoiSearchJNILib.POI_KEY_SIZE);
            ret[0] = (pt[0] & 0xff) * 256 + (pt[1] & 0xff);
            bs.read(pt, 0, 1);
            bs.read(pt, 0, PoiSearchJNILib.POI_DATE_SIZE);
            ret[1] = (pt[0] & 0xff) + ((pt[1] & 0xff) * 256)
                    + ((pt[2] & 0xff) * 65536) + ((pt[3] & 0xff) * 16777216);
            // Closing the buffered stream also closes the stream the caller passed in.
            bs.close();
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }
}
