/*
 * Callback through which content lists report the item a user tapped.
 */
package jp.co.draralor.walknavi.contents

interface OnContentClickListener {
    fun onItemClicked(item: ContentsIndex.ContentItem)
}
