/*
 * Binds popup content entries to rows. A click reports the item to the listener, and the banner
 * loads from ExtContentsRepository in the background. Unlike the dialog adapter, data is fixed at
 * construction and the click handler is attached as soon as the row is bound.
 */
package jp.co.draralor.walknavi.contents

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.walknavi.vmap.R

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContentsPopupAdapter(contents: ArrayList<ContentsIndex.ContentItem>?, val listener: OnContentClickListener): RecyclerView.Adapter<ContentsViewHolder>() {
    /**
     * A null list becomes an empty one, and nothing here notifies the adapter of later changes.
     */
    val data: ArrayList<ContentsIndex.ContentItem> = contents ?: arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.ext_contents_popup_item, parent, false)
        return ContentsViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContentsViewHolder, position: Int) {
        val item = data[position]

        holder.itemView.setOnClickListener {
            listener.onItemClicked(item)
        }

        // The image loads off the main thread. The bitmap is then applied on the UI thread
        // if the holder still shows this position.
        doAsync {
            val bitmap = ExtContentsRepository.loadImage(item.id)
            uiThread {
                // adapterPosition changes once the holder is reused for another row or removed,
                // and in that case the bitmap is dropped.
                if (holder.adapterPosition != position) return@uiThread

                bitmap?.also {
                    holder.bannerImageView.setImageBitmap(it)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
