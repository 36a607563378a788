/*
 * Parses a JSON content index into a ContentsIndex that holds every item plus the subset flagged
 * to show on start. fromJson walks the items array in order and adds each item to contents. When
 * an item's show_on_start flag is true, it also adds that item to popupContents, so both lists
 * share the same ContentItem instances.
 */
package jp.co.draralor.walknavi.contents

import org.json.JSONObject

class ContentsIndex(val lastUpdated: String) {
    var contents: ArrayList<ContentItem> = arrayListOf()
    var popupContents: ArrayList<ContentItem> = arrayListOf()

    class ContentItem(val id: String, val url: String, val description: String)

    companion object {
        // Key names used by fromJson. Their setters are private, so only this companion can change
        // them.
        var ITEMS = "items"
            private set
        var ID = "id"
            private set
        var URL = "url"
            private set
        var DESCRIPTION = "description"
            private set
        var SHOW_ON_START = "show_on_start"
            private set
        var LAST_UPDATED = "last_updated"
            private set

        @JvmStatic
        fun fromJson(json: String): ContentsIndex? {
            try {
                val jsonRoot = JSONObject(json)
                val jsonArr = jsonRoot.getJSONArray(ITEMS)
                val lastUpdated = jsonRoot.getString(LAST_UPDATED)
                val contentsIndex = ContentsIndex(lastUpdated)

                val size = jsonArr.length()
                for (i in 0 until size) {
                    val jsonObject = jsonArr.getJSONObject(i)
                    val id = jsonObject.getString(ID)
                    val url = jsonObject.getString(URL)
                    val description = jsonObject.getString(DESCRIPTION)
                    val showOnStart = jsonObject.getBoolean(SHOW_ON_START)
                    val item = ContentItem(id, url, description)
                    contentsIndex.contents.add(item)
                    if (showOnStart) {
                        contentsIndex.popupContents.add(item)
                    }
                }
                return contentsIndex
            } catch (e: Exception) {
                return null
            }
        }
    }
}
