/*
 * Bridges Android code and the native map engine it inherits from VMapJNILib, holding shared
 * static settings (server URLs, zoom range, log IDs, a 200-entry color table) that any instance or
 * caller can change. The static loaders read the map config and map definition into direct
 * ByteBuffers and pass them on, then refresh the color table and the character set used to decode
 * label text. The constructor sends zoom limits and screen data to the engine, measures the POI
 * pin image and starts a SendThread. getMapTiles serves each requested tile from the disk cache or
 * queues it on that thread, and createStringImages turns packed label data into bitmaps handed to
 * setTexture. destroy stops the thread and drops the callback.
 */
package jp.co.draralor.libs.vmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.vmap.cache.DiskCacheMgr;
import jp.co.draralor.libs.vmap.recvdata.SendThread;

/**
 * 地図APIインターフェースクラス
 */
public class VMapLib extends VMapJNILib {
    /**
     * Callback given to the constructor; mapDataLoaded forwards to it, and destroy sets it to
     * null.
     */
    private Callback _callback = null;

    private static final int mapColorIndexSize = 200;
    /**
     * One row per color index in R, G, B, A order; updateColorIndex fills it and getIntColor reads
     * it.
     */
    public static short mapColorRGBA[][] = new short[mapColorIndexSize][4];

    // キャッシュ設定
    public static final int CACHE_AVAIL_DAYS = 365;
    public static final String DISK_CACHE_FOLDER = "mapdata";
    public static final int DISK_CACHE_SIZE = 524288000;
    public static final String MAPDEF_CACHE_NAME = "mapdata.def";
    public static final String MAPDEF_DISK_CACHE_PATH = "mapdef";
    public static final boolean USE_SD_CARD = false;

    public static int angleRotateX;

    // ログID
    public static int logIdRender;
    public static int logIdRecv;
    public static int logIdCache;

    /**
     * コールバックインターフェース
     */
    public interface Callback {
        /**
         * 地図データ読み込み完了コールバック
         */
        void mapDataLoaded();
    }

    /**
     * 地図サーバーURL設定
     * @param mapDef 地図定義urlまでのURL(http://HOST/)
     * @param timeout サーバータイムアウト(ミリ秒)
     */
    public static void setEnv(String mapDef, int timeout){
        // Plain concatenation, so mapDef must end with a path separator; a base B gives B +
        // "mapdata.def" and the tile template B + "%d/%d/%d.bin".
        VMapLib.URL_MAPDATA_DEF = mapDef + MAPDEF_CACHE_NAME;
        VMapLib.URL_MAPDATA = mapDef + "%d/%d/%d.bin";
        VMapLib.MAPSV_TIMEOUT = timeout;
    }

    /**
     * ログID設定
     * @param render 描画関連
     * @param recv 地図転送関連
     * @param cache キャッシュ
     */
    public static void setLogIds(int render, int recv, int cache){
        logIdRender = render;
        logIdRecv = recv;
        logIdCache = cache;
    }

    private DisplayMetrics displayMetrics = null;

    private static final float BASE_DISPLAY_SCALED = 3.0f;

    private SendThread mSendthread;

	/**
	 * コンストラクタ
	 * @param callback
	 * @param screenWidth
	 * @param screenHeight
	 * @param deviceScale
	 * @param context
	 * @param resourceIdPoiAnchor ピンアンカーの画像のリソースID
	 */
	public VMapLib(final Callback callback, int screenWidth, int screenHeight, final float deviceScale, Context context, int resourceIdPoiAnchor) {

		_callback = callback;
        // logIdRender holds whatever setLogIds last set, so setLogIds has to run before
        // construction to route this line.
        LogEx.putLogF(logIdRender, "init:"+screenWidth+","+screenHeight+","+deviceScale);
        initLib(this, screenWidth, screenHeight, deviceScale);

        // Normal and navigation modes get the same range, sent as whole part plus hundredths;
        // changeMinMaxZoom resends all four.
        setLibConfigFloat(VMAP_MIN_ZOOM, ZOOM_MIN);
        setLibConfigFloat(VMAP_MAX_ZOOM, ZOOM_MAX);
        setLibConfigFloat(VMAP_MIN_NAVI_ZOOM, ZOOM_MIN);
        setLibConfigFloat(VMAP_MAX_NAVI_ZOOM, ZOOM_MAX);

        setLibConfigFloat(9006, 16.0f);
        setLibConfigFloat(9007, 16.0f);

        // 1.2f is sent as (1, 20) by setLibConfigFloat.
        setLibConfigFloat(9008, 1.2f);//スキップのしきい値

        // Must be set before getPointIconSize, which multiplies by displayMetrics.density.
        displayMetrics = context.getResources().getDisplayMetrics();

        getPointIconSize(context, resourceIdPoiAnchor);

        // 接続スレッド作成・起動
        if(mSendthread==null) {
            // This thread takes the "z_x_y" paths queued by getMapTiles; destroy stops it.
            mSendthread = new SendThread(this);
            mSendthread.start();
        }
    }

    /**
     * 地図設定データ読み込み
     * @param texRatio
     * @param data
     * @return
     */
    public static int loadMapDef(int texRatio, ByteBuffer data) {
        // data.limit() is passed as the byte count, so the limit must mark the end of valid data.
        int ret = VMapJNILib.loadMapDef(texRatio, data, data.limit());
        // 文字コード変換情報の取得
        int cs = getCharSet();
        // If the engine reports neither constant, charSetName keeps its earlier value, which
        // createStringImage uses for text without a BOM.
        if (cs == VMAP_CHARSET_SJIS) charSetName = "Shift-JIS";
        if (cs == VMAP_CHARSET_UTF8) charSetName = "UTF-8";
        return ret;
    }

    private static final int MAP_DATA_VER = 6;//マップデータのバージョン(マップサーバー側で変更時設定)

    // ズーム基準値
    public static float ZOOM_MIN = 14.0f;
    public static float ZOOM_MAX = 19.0f;
    public static float ZOOM_BORDER_MS = 16f;

    // タイムアウト時間
    public static int MAPSV_TIMEOUT = 3000;

    // 地図データURL
    public static String URL_MAPDATA = "";
    public static String URL_MAPDATA_DEF = "";

    /**
     * マップコンフィグ設定
     * @param context
     * @param resourceIdMapConfig リソースID
     * @param textureSize マップテクスチャサイズ
     */
    public static void loadMapConfig(Context context, int resourceIdMapConfig, String cfgLoadPath, int textureSize) {
        ByteBuffer data = readMapConfigData(context, resourceIdMapConfig, cfgLoadPath);
        // On a read failure nothing is loaded, the texture size is not sent and the color table
        // keeps its old values.
        if (data != null) {
            loadMapConfig(data, data.limit());

            setLibConfig(9001, textureSize, 0);
            // Runs after loadMapConfig so the table picks up colors from the new config.
            updateColorIndex();
        }
    }

    /**
     * マップコンフィグデータを取得
     * @param context
     * @param resourceIdMapConfig
     * @return マップコンフィグデータをバイトバッファで返す
     */
    private static ByteBuffer readMapConfigData(Context context, int resourceIdMapConfig, String cfgLoadPath) {
        // One read of at most 1 MiB into this array; size is then replaced by the byte count
        // actually read.
        int size = 1024*1024;
        byte[] data = new byte[size];

        try {
            InputStream in = null;

            // A map_config.txt in cfgLoadPath takes precedence; the raw resource is used only when
            // no such file exists.
            if(cfgLoadPath!=null){
                String path = cfgLoadPath+ File.separator+"map_config.txt";
                File file = new File(path);
                if (file.exists()) {
                    LogEx.putLogF(logIdRender, "loading mapconfig from %s", path);
                    in = new FileInputStream(file);
                }
            }
            if(in==null) {
                LogEx.putLogF(logIdRender, "loading mapconfig from resource");
                in = context.getResources().openRawResource(resourceIdMapConfig);
            }
            size = in.read(data, 0, size);
            in.close();
            // read returns -1 on an empty stream, which yields null here.
            if (size < 0) return null;

            // Capacity and limit both equal the bytes read, which is the length loadMapConfig
            // receives.
            ByteBuffer config = ByteBuffer.allocateDirect(size);
            config.put(data, 0, size);
            return config;

        }catch(IOException e){
            LogEx.putLogF(logIdRender, "mapconfig load error: " + e.getMessage());
        }
        return null;
    }

    /**
     * 小数の設定値を整数部と小数部(1/100単位)に分けて設定
     */
    private static void setLibConfigFloat(int key, float value){
        // The cast truncates toward zero: 14.5 gives i=14, r=50; 16.0 gives (16, 0).
        int i = (int) value;
        int r = (int)((value-i) *100);
        setLibConfig(key, i, r);
    }

    private final float POI_ICON_WIDTH_R = 0.546875f;

    private final float POI_ICON_HEIGHT_R = 0.546875f;

    private float poiIconWidth = 0;
    private float poiIconHeight= 0;

    /**
     * inJustDecodeBounds reads only the image size without allocating pixels. A 64 px wide image
     * at density 3.0 gives 64 × 0.546875 × 3.0 / 2 = 52.5 for poiIconWidth, used as the hit size
     * in getIconId.
     */
    private void getPointIconSize(Context context, int resourceId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceId, opt);

        poiIconWidth = opt.outWidth * POI_ICON_WIDTH_R * displayMetrics.density / 2;
        poiIconHeight = opt. outHeight * POI_ICON_HEIGHT_R * displayMetrics.density / 2;

    }

    /**
     * 取得した地図タイルデータの読み込み
     * @param ix タイルX座標
     * @param iy タイルY座標
     * @param z ズーム値
     * @param type 地図のタイプ
     * @param data 地図データのByte配列
     */
    public static boolean loadMapData(int ix, int iy, int z, int type, byte[] data) {
        boolean result = false;
        // Non-empty data is copied into a direct buffer; null or empty data reaches the native
        // overload as a null buffer with length 0.
        if(data != null && data.length > 0){
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
            buffer.put(data);
            result = loadMapData(ix, iy, z, type, null, buffer, buffer.limit());
            buffer.clear();
        }else{
            result = loadMapData(ix, iy, z, type, null, null, 0);
        }
        return result;
    }

    /**
     * 地図データ読み込み完了チェック＆コールバック
     */
    public void mapDataLoaded() {
        _callback.mapDataLoaded();
    }

    public static final boolean CACHE_ENABLED = true;

    /**
     * メモリ解放
     */
    public void destroy() {
        if(mSendthread!=null) mSendthread.setStop();
        _callback = null;
    }

    /******************************************************
     * 地図タイル画像取得要求
     ******************************************************/
    public void getMapTiles(int[] params)
    {
        // reset is called before this batch is queued.
        mSendthread.reset();
        LogEx.putLogF(logIdRecv, "callbacked getMapTile "+(params.length/3));
        String keys = "";
        // params is a flat list of (z, x, y) triples: [15, 100, 200] is one tile with key
        // "15_100_200". A trailing partial triple throws ArrayIndexOutOfBoundsException at
        // params[i + 1] or params[i + 2].
        for(int i = 0; i < params.length; i += 3){
            int z = params[i];
            int x = params[i + 1];
            int y = params[i + 2];
            keys += z+"_"+x+"_"+y+",";
            boolean request = true;

            if(CACHE_ENABLED) {
                // On a cache hit the bytes are loaded at once with type 2 and no request is
                // queued.
                byte[] data = DiskCacheMgr.getMapCache(z, x, y);
                if(data!=null){
                    loadMapData(z, x, y, 2, data);
                    request = false;
                }
            }

            if(request) {
                String path = z + "_" + x + "_" + y;
                mSendthread.add(path);
                LogEx.putVerboseLogF(logIdRecv, "added queque : "+path);
            }
        }
        LogEx.putLogF(logIdRecv, "### callbacked getMapTile "+keys);
    }

    /**
     * 文字画像の作成
     * @param cnt
     * @param fontInfos
     * @param frontPos
     * @param textStrs
     * @param ix
     * @param iy
     * @param z
     */
    public void createStringImages(int cnt, short[] fontInfos, float[] frontPos,
                                               byte[] textStrs, int ix, int iy, int z) {
        LogEx.putVerboseLogF(logIdRecv, "createStringImages %d %d %d cnt=%d", ix, iy, z, cnt);

        int strPos = 0;
        short fontTexFlag;
        float textSize;
        // 文字数分、書き込みループ
        for (int i = 0; i < cnt; i++) {
            // frontPos holds one text size per entry, indexed like fontInfos.
            textSize= frontPos[i];// フォントの大きさ

            // フォントに関する情報をcreateStrImage()へ渡すための配列
            short[] fontInfo = new short[7];
            // Each entry takes 9 shorts: texture flag, byte length, then seven color values; entry
            // 2 starts at 18.
            int fontInfoPos = i * 9;
            fontTexFlag = fontInfos[fontInfoPos++];	// フォントテクスチャを使用するか？
            short fontDataLen = fontInfos[fontInfoPos++];
            fontInfo[0] = fontInfos[fontInfoPos++];	// フォントの色(R)
            fontInfo[1] = fontInfos[fontInfoPos++];	// フォントの色(G)
            fontInfo[2] = fontInfos[fontInfoPos++];	// フォントの色(B)
            fontInfo[3] = fontInfos[fontInfoPos++];	// フォントの色(アルファ値)
            fontInfo[4] = fontInfos[fontInfoPos++];	// フォントの縁取りの色(R)
            fontInfo[5] = fontInfos[fontInfoPos++];	// フォントの縁取りの色(G)
            fontInfo[6] = fontInfos[fontInfoPos++];	// フォントの縁取りの色(B)
            // 文字列情報
            byte textStr[] = Arrays.copyOfRange(textStrs, strPos, strPos + fontDataLen);
            strPos += fontDataLen;
            // 画像作成
            createStringImage(textStr, fontInfo, textSize * (displayMetrics.scaledDensity /BASE_DISPLAY_SCALED),
                    ix, iy, z, fontTexFlag);
        }
    }

    /**
     * 文字列画像作成
     * @param textStr
     * @param fontInfo
     * @param textSize
     * @param ix
     * @param iy
     * @param z
     * @param fontTexFlag
     */
    private void createStringImage(byte[] textStr, short[] fontInfo, float textSize,
                                   int ix, int iy, int z, int fontTexFlag) {

        // 戻り値表示
        int[] screenPosition	= new int[2];// 画像上の位置(width, height)
        // These arrays are handed to SubFunc.createStrImage and then on to setTexture.
        int[] texturePos		= new int[2];// テクスチャ上の位置(width, height)
        int[] textureSize		= new int[2];// テクスチャの大きさ(width, height)
        Bitmap bmp = null;
        // 文字情報取得(先頭にUTF-8のBOMがあればUTF-8として扱う)
        boolean isUTF8 = false;
        if(textStr.length >= 3) {
            // A leading UTF-8 BOM overrides charSetName, and its three bytes are removed before
            // decoding.
            if (textStr[0] == (byte)0xef && textStr[1] == (byte)0xbb && textStr[2] == (byte)0xbf) {
                isUTF8 = true;
            }
        }
        String str;
        if(isUTF8) {
            str = TextUtils.bytesToString(Arrays.copyOfRange(textStr, 3, textStr.length), "UTF-8");
        } else {
            str = TextUtils.bytesToString(textStr, charSetName);
        }
        // Each line is passed separately; String.split drops trailing empty strings, so trailing
        // newlines add no lines.
        String[] lines = str.split("\n");
        // 文字画像作成
        bmp = SubFunc.createStrImage(lines, fontInfo, textSize,
                screenPosition, texturePos, textureSize);
        setTexture(ix, iy, z, fontTexFlag, screenPosition, texturePos, textureSize, bmp);
        // The bitmap is recycled right after setTexture and must not be used again.
        bmp.recycle();
        bmp = null;
    }

    public static int getIntColor(short index){
        // Indexes of 200 or more fall back to entry 0; a negative index throws.
        if (index >= mapColorRGBA.length) index = 0;
        // Rows are stored R, G, B, A, so alpha is moved to the front for Color.argb.
        return Color.argb(mapColorRGBA[index][3], mapColorRGBA[index][0], mapColorRGBA[index][1], mapColorRGBA[index][2]);
    }

    /**
     * 地図のセットされたインデックスカラー配列を取得
     */
    public static void updateColorIndex(){
        // The engine fills 800 ints, four per index, and each is narrowed to short.
        int[] cf = new int[mapColorIndexSize*4];
        getMapColorIndex(cf);
        for(int i = 0; i < mapColorIndexSize;i++){
            mapColorRGBA[i][0] = (short)cf[i * 4];
            mapColorRGBA[i][1] = (short)cf[i * 4 + 1];
            mapColorRGBA[i][2] = (short)cf[i * 4 + 2];
            mapColorRGBA[i][3] = (short)cf[i * 4 + 3];
        }
    }

    /**
     * 座標からアイコンIDを取得
     * @param x
     * @param y
     * @return アイコンID
     */
    public int getIconId(float x, float y){
        return VMapJNILib.getIconId(x, y, poiIconWidth);
    }

    public int getIconHeight(){ return (int)poiIconHeight; }

    /**
     * Updates the static fields first so later readers of ZOOM_MIN and ZOOM_MAX agree with the
     * engine.
     */
    public static void changeMinMaxZoom(float min, float max){
        VMapLib.ZOOM_MIN = min;
        VMapLib.ZOOM_MAX = max;
        setLibConfigFloat(VMAP_MIN_ZOOM, VMapLib.ZOOM_MIN);
        setLibConfigFloat(VMAP_MAX_ZOOM, VMapLib.ZOOM_MAX);
        setLibConfigFloat(VMAP_MIN_NAVI_ZOOM, VMapLib.ZOOM_MIN);
        setLibConfigFloat(VMAP_MAX_NAVI_ZOOM, VMapLib.ZOOM_MAX);
    }

}
