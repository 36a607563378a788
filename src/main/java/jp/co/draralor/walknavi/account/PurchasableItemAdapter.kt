/*
 * Shows purchasable items in a RecyclerView, one row per item with a title, a description and a
 * price button, and reports button taps to a single listener. Callers replace the whole list
 * through update, which rebinds every row. Each bound button carries its item in its tag, and the
 * click handler reads the item back from that tag rather than from the row position.
 */
package jp.co.draralor.walknavi.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.jid.PurchasableItem
import jp.co.draralor.walknavi.vmap.R

class PurchasableItemAdapter: RecyclerView.Adapter<PurchasableItemAdapter.ProductViewHolder>() {
    /**
     * Null until the first update. Until then getItemCount reports 0, so onBindViewHolder, which
     * reads this with !!, is not reached while it is null.
     */
    private var adapterData: ArrayList<PurchasableItem>? = null
    private var mListener: ProductClickedListener? = null

    interface ProductClickedListener {
        fun onProductClicked(item: PurchasableItem)
    }

    fun setListener(listener: ProductClickedListener?) {
        mListener = listener
    }

    fun update(data: ArrayList<PurchasableItem>?) {
        adapterData = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ProductViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.account_ticket_item, parent, false)
        return ProductViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val item = adapterData!![position]
        // Removes the first space followed by a parenthesised suffix. Because .+ is greedy, "Pass
        // (A) (B)" becomes "Pass".
        val suffixRegex = Regex(" \\(.+\\)")
        holder.titleTextView.text = suffixRegex.replaceFirst(item.playStoreTitle, "")
        holder.descriptionTextView.text = item.playStoreDescription
        holder.purchaseButton.text = item.playStorePrice
        holder.purchaseButton.tag = item
        holder.purchaseButton.setOnClickListener {
            mListener?.onProductClicked(it.tag as PurchasableItem)
        }
    }

    override fun getItemCount(): Int {
        return adapterData?.size ?: 0
    }

    inner class ProductViewHolder: RecyclerView.ViewHolder {
        val titleTextView: TextView
        val descriptionTextView: TextView
        val purchaseButton: Button

        constructor(itemView: View) : super(itemView) {
            titleTextView = itemView.findViewById(R.id.product_title)
            descriptionTextView = itemView.findViewById(R.id.product_description)
            purchaseButton = itemView.findViewById(R.id.product_purchase)
        }
    }
}
