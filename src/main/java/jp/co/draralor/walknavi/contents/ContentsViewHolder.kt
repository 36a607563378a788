/*
 * Holds the banner image and description views of a content row, looked up once per holder. The !!
 * makes a layout that lacks either id fail at construction.
 */
package jp.co.draralor.walknavi.contents

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.walknavi.vmap.R

class ContentsViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val bannerImageView: ImageView = itemView.findViewById<ImageView>(R.id.contents_banner_image)!!
    val bannerTextView: TextView = itemView.findViewById<TextView>(R.id.contents_banner_description)!!
}
