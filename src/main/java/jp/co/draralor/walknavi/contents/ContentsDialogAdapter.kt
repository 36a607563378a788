/*
 * Binds content entries to dialog rows. Each banner image loads on a background thread through
 * ExtContentsRepository, and the row is filled in on the UI thread. Assigning data replaces the
 * whole list and rebinds every row, and the row's tag records which item it was last bound to.
 */
package jp.co.draralor.walknavi.contents

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.walknavi.vmap.R

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContentsDialogAdapter(
        contents: ArrayList<ContentsIndex.ContentItem>?,
        val listener: OnContentClickListener): RecyclerView.Adapter<ContentsViewHolder>()
{
    /**
     * A null list becomes an empty one, so size and index reads need no null checks.
     */
    var data: ArrayList<ContentsIndex.ContentItem> = contents ?: arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.ext_contents_dialog_item, parent, false)
        return ContentsViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContentsViewHolder, position: Int) {
        val item = data[position]
        holder.itemView.tag = item

        doAsync {
            val bitmap = ExtContentsRepository.loadImage(item.id)
            uiThread {
                // The row may have been rebound to another item while the image loaded.
                if (holder.itemView.tag !== item) return@uiThread
                // The click handler, the bitmap and the description are applied only after the
                // load finishes. A null bitmap leaves the image view as it was.
                holder.itemView.setOnClickListener {
                    listener.onItemClicked(item)
                }

                bitmap?.also {
                    holder.bannerImageView.setImageBitmap(it)
                }

                holder.bannerTextView.visibility = View.VISIBLE
                holder.bannerTextView.text = item.description
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
