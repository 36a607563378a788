/*
 * Holds the external content index and fetches it and banner images over HTTP from URL_ROOT.
 * loadContents downloads index.json on a background thread and rewrites the copy under CACHE_ROOT
 * only when its lastUpdated differs from the cached one. It then publishes the parsed index in
 * contentsIndex and reports through Callback. Both roots must be set before use.
 */
package jp.co.draralor.walknavi.contents

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.net.URL
import org.jetbrains.anko.doAsync
import org.json.JSONException

object ExtContentsRepository {
    private const val INDEX_FILE_NAME = "index.json"
    private const val BANNER_PATH = "banners"
    private const val BANNER_EXTENSION = ".png"
    private val TAG = ExtContentsRepository::class.java.simpleName
    @JvmField
    var URL_ROOT = ""
    @JvmField
    var CACHE_ROOT = ""

    @JvmField
    var contentsIndex: ContentsIndex? = null

    @JvmStatic
    fun loadContents(callback: Callback) {
        doAsync {
            // URL_ROOT is joined without a separator, so it has to end with one.
            val indexUrl = "$URL_ROOT$INDEX_FILE_NAME"
            try {
                val jsonStr = URL(indexUrl).readText()
                val json = ContentsIndex.fromJson(jsonStr)
                if (json == null) {
                    callback.onComplete(false)
                    return@doAsync
                }

                // ダウンロードした index.json と端末にあるファイルの lastUpdated を比較
                val path = "$CACHE_ROOT${File.separator}$INDEX_FILE_NAME"
                val jsonStrCache = loadFile(path)
                val jsonCache = ContentsIndex.fromJson(jsonStrCache)
                // A missing or unparsable cache makes the right side null, which counts as an
                // update unless the download's lastUpdated is null as well.
                val needToUpdate = json.lastUpdated != jsonCache?.lastUpdated
                // lastUpdated が異なる場合のみファイルを上書き
                if (needToUpdate) File(path).writeText(jsonStr)

                // ダウンロードした index.json を適用
                contentsIndex = json
                callback.onComplete(needToUpdate)
            } catch (e: JSONException) {
                Log.w(TAG, "Failed to parse JSON index: $indexUrl")
                callback.onComplete(false)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to check status: ${e.message}")
                callback.onComplete(false)
            }
        }
    }

    @JvmStatic
    fun hasData(): Boolean = contentsIndex != null

    interface Callback {
        /**
         * Called on a background thread; true only when the downloaded index differed from the
         * cached copy.
         */
        fun onComplete(contentUpdated: Boolean)
    }

    private fun loadFile(path: String): String {
        return try {
            File(path).readText()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load file: $path")
            ""
        }
    }

    /**
     * Blocking download of banners/<id>.png under URL_ROOT, so call it off the main thread. Any
     * failure, or data BitmapFactory can't decode, gives null.
     */
    fun loadImage(id: String): Bitmap? {
        return try {
            val url = "$URL_ROOT$BANNER_PATH/$id$BANNER_EXTENSION"
            val array = URL(url).readBytes()
            BitmapFactory.decodeByteArray(array, 0, array.size)
        } catch (e: Exception) { null }
    }
}
