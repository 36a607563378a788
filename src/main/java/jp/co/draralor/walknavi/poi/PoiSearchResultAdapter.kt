/*
 * Fills a RecyclerView list from the POI search results held by PoiLib, reading each row by
 * position instead of keeping its own list, so the count and contents follow PoiLib. Each bound
 * row gets a favorite star that adds or removes the point in FavoritesMgr and then saves settings,
 * an optional photo, the name, a rounded distance and a detail icon. Tapping a row or its detail
 * icon stores the position in selectedItem, which redraws every row, and then calls the listener.
 * Photos not yet held on the point are fetched by DownloadImageTask, whose instance is kept as the
 * ImageView tag so a recycled row ignores a stale result.
 */
package jp.co.draralor.walknavi.poi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.FavoriteInfo
import jp.co.draralor.common.utils.HttpReceiver
import jp.co.draralor.libs.poi.PoiLib
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr
import jp.co.draralor.walknavi.settings.AppPrefFile
import jp.co.draralor.walknavi.vmap.R

class PoiSearchResultAdapter(private val itemClickListener: ItemClickListener) : RecyclerView.Adapter<PoiSearchResultAdapter.PoiSearchResultViewHolder>() {
    /**
     * Read once when the adapter is built, so a later change in PoiLib's setting is not picked up
     * by this adapter.
     */
    private val showImage = PoiLib.isResultImageAvailable()
    
    /**
     * -1 means no row is selected; the setter redraws all rows so the old row loses its highlight
     * and the new one gains it.
     */
    var selectedItem = -1
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    
    interface ItemClickListener {
        fun onItemClicked(point: PointInfo)

        fun onItemDetailClicked(point: PointInfo)
    }


    class PoiSearchResultViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val favoriteImageView : ImageView = itemView.findViewById(R.id.poiFavoriteStar)
        val nameTextView: TextView = itemView.findViewById(R.id.poiNameTextView)
        val distanceTextView: TextView = itemView.findViewById(R.id.distanceTextView)
        val photoImageView: ImageView = itemView.findViewById(R.id.asearch_res_item_photo)
        val detailImageView: ImageView = itemView.findViewById(R.id.asearch_res_item_detail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiSearchResultViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.asearch_res_list_item,
            parent, false
        )
        return PoiSearchResultViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: PoiSearchResultViewHolder, position: Int) {
        // The `!!` throws if PoiLib has no result at this position, so its result count and
        // results must agree.
        val item = PoiLib.getSearchResult(position)!!
        val favInfo = FavoritesMgr.findFavoriteInfo(item.poiCode)
        // Captured by the star's click listener and flipped after each change, so repeated taps on
        // the same bound row alternate between remove and add.
        var isSaved : Boolean = favInfo != null
        holder.favoriteImageView.setImageResource(if (isSaved) R.drawable.cmn_btn_favorite_enable else R.drawable.cmn_btn_favorite_disable)
        holder.favoriteImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                synchronized(item) {
                    if (isSaved) {
                        FavoritesMgr.removeFavoriteInfo(item.poiCode)
                        AppPrefFile.saveSettings()
                        holder.favoriteImageView.setImageResource(R.drawable.cmn_btn_favorite_disable)
                        isSaved = if (isSaved) false else true
                    } else if (!FavoritesMgr.isFull()) {
                        val f = FavoriteInfo(
                            item.type,
                            item.latLon,
                            item.getName(),
                            item.address,
                            item.poiCode
                        )
                        f.poiCategoryCode = item.poiCategoryCode
                        FavoritesMgr.addFavoriteInfo(f)
                        AppPrefFile.saveSettings()
                        holder.favoriteImageView.setImageResource(R.drawable.cmn_btn_favorite_enable)
                        isSaved = if (isSaved) false else true
                    }
                }
            }
        })

        holder.photoImageView.visibility = if (showImage) View.VISIBLE else View.GONE
        if (showImage) {
            val image = item.image
            val imgUrl = item.imageUrl

            // Clearing the tag detaches any earlier download for this view, so that task fails its
            // tag check in onPostExecute and cannot overwrite this item's image.
            holder.photoImageView.tag = null
            when {
                image != null -> holder.photoImageView.setImageBitmap(image)
                imgUrl.isNullOrEmpty() -> holder.photoImageView.setImageResource(R.drawable.no_image)
                else -> {
                    holder.photoImageView.setImageResource(R.drawable.no_image)
                    // The running task is stored as the tag; only the task that is still the tag
                    // may set the image when it finishes.
                    holder.photoImageView.tag = DownloadImageTask(item, holder.photoImageView).apply { execute() }
                }
            }
        }

        holder.nameTextView.text = item.name
        // For example, a roundDistance of 120 shows as "約120m".
        holder.distanceTextView.text = "約" + item.roundDistance + "m"

        val detailImageRes = if(item.isReservable()) R.drawable.gurunavi_reservable else R.drawable.btn_info_b
        holder.detailImageView.setImageResource(detailImageRes)

        holder.detailImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The position captured at bind time is used; the selectedItem setter rebinds all
                // rows, refreshing these listeners.
                selectedItem = position
                itemClickListener.onItemDetailClicked(item)
            }
        })

        holder.itemView.isSelected = position == selectedItem

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selectedItem = position
                itemClickListener.onItemClicked(item)
            }
        })
    }

    override fun getItemCount(): Int {
        return PoiLib.getSearchResCount()
    }

    class DownloadImageTask(val point: PointInfo, imageView: ImageView) : AsyncTask<Void?, Void?, Bitmap?>() {
        /**
         * Held weakly so a pending download does not keep a discarded view alive; if it is gone,
         * onPostExecute skips the view.
         */
        private val imageViewRef: WeakReference<ImageView> =
            WeakReference<ImageView>(imageView)

        override fun doInBackground(vararg voids: Void?): Bitmap? {
            val url = point.imageUrl
            if (url.isNullOrEmpty()) {
                return null
            }

            // Any statusCode other than 0 counts as failure and yields null, which onPostExecute
            // shows as no_image.
            val recv = HttpReceiver.getBytes(url, "", 3000)
            if (recv.statusCode != 0) {
                return null
            }

            var image: Bitmap?

            try {
                // Bytes that cannot be decoded give a null bitmap, and any exception is also
                // turned into null.
                image = BitmapFactory.decodeByteArray(recv.bytesResult, 0, recv.bytesResult.size)
            } catch (e: Exception) {
                image = null
            }

            return image
        }

        override fun onPostExecute(result: Bitmap?) {
            // The bitmap is cached on the point, so later binds of this item show it without
            // downloading again, even when the row has since been rebound to another item.
            if (result != null) point.image = result
            val imageView = imageViewRef.get()
            // Identity check: the row may have been rebound and given a newer task or a null tag
            // since this download started.
            if (imageView != null && imageView.tag === this) {
                if (result != null) {
                    imageView.setImageBitmap(result)
                } else {
                    imageView.setImageResource(R.drawable.no_image)
                }
            }
        }
    }
}
