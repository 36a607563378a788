/*
 * A list adapter over the POI search results held by PoiLib. The count and the items are read
 * straight from PoiLib, so the list shows whatever the last search stored there. getView reuses
 * rows through ViewHolder and highlights the selected index. Each row shows the name, the
 * formatted distance and a favourite star that adds or removes the point in FavoritesMgr and saves
 * settings on each change. When photos are enabled, the image is downloaded on a background thread
 * and cached on the PointInfo. PoiSpotResLayout creates the adapter and sets its selection.
 */
package jp.co.draralor.walknavi.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.FavoriteInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

public class PoiSpotResAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * -1 matches no position, so no row is highlighted until a selection is set.
	 */
	private int selectItem = -1;
	private boolean flagShowImage = false;
	
	public PoiSpotResAdapter(Context context, boolean showImage) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		flagShowImage = showImage;
	}
	
	/**
	 * Only stores the index. Rows pick up the highlight on the next redraw, which
	 * PoiSpotResLayout.setSelectedItem posts.
	 */
	public void setSelectedItem(int index) {
		selectItem = index;
	}
	
	public int getCount() {
		return PoiLib.getSearchResCount();
	}

	public Object getItem(int position) {
		return PoiLib.getSearchResult(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Besides the cached child views, the holder keeps the FavoriteInfo of the bound point, so the
	 * star click can remove it by poiCode.
	 */
	public final class ViewHolder {
        public TextView poiNameTextView;
        public ImageView poiFavoriteStar;
        public TextView distanceTextView;
        public ImageView btnDetail;
        public FavoriteInfo favoriteInfo;
        public ImageView poiPhoto;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// A row layout is inflated only when no recycled view is passed in. Otherwise the holder
		// is taken from the view's tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.asearch_res_list_item, null);
			holder = new ViewHolder();
			holder.poiNameTextView = (TextView) convertView.findViewById(R.id.poiNameTextView);
			holder.poiFavoriteStar = (ImageView) convertView.findViewById(R.id.poiFavoriteStar);
			holder.distanceTextView = (TextView) convertView.findViewById(R.id.distanceTextView);
			holder.btnDetail = (ImageView) convertView.findViewById(R.id.asearch_res_item_detail);
			holder.poiPhoto = (ImageView) convertView.findViewById(R.id.asearch_res_item_photo);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The background is set on every bind because a recycled row may still carry another row's
		// highlight.
		if (position == selectItem )
			convertView.setBackgroundColor(AppCmm.getActivity().getResources().getColor(jp.co.draralor.suggest.R.color.light_cyan));
		else
			convertView.setBackgroundColor(Color.WHITE);

		final PointInfo point = PoiLib.getSearchResult(position);

		holder.poiNameTextView.setText(point.getName());
		String strDistance = String.format(AppCmm.getString(R.string.asearch_distance_text), point.getRoundDistance());
		holder.distanceTextView.setText(strDistance);
		//お気に入り
		holder.poiFavoriteStar.setTag(0);
		// On the star, tag 1 means favourite and 0 means not. The tag is reset on every bind, and
		// the click listener reads it to decide between add and remove.
		holder.favoriteInfo = FavoritesMgr.findFavoriteInfo(point.getPoiCode());
		if (holder.favoriteInfo != null) 
			holder.poiFavoriteStar.setTag(1);
		holder.poiFavoriteStar.setImageResource(holder.poiFavoriteStar.getTag().equals(1) ? R.drawable.cmn_btn_favorite_enable : R.drawable.cmn_btn_favorite_disable);

		//画像
		if (! flagShowImage) {
			holder.poiPhoto.setVisibility(View.GONE);
		} else {
			holder.poiPhoto.setVisibility(View.VISIBLE);
			// The photo view is tagged with its point. The async result is applied only if the
			// view still shows that same point after recycling.
			holder.poiPhoto.setTag(point);
			final String imageURL = point.getImageUrl();
			// A cached bitmap is shown at once. Otherwise the view is cleared first, so a recycled
			// row does not keep an old photo. A null or empty URL shows no_image instead.
			if (point.getImage() == null) {
				holder.poiPhoto.setImageDrawable(null);
				if (imageURL != null && !imageURL.equals("")) {
					// The Handler is created on the thread running getView, so the decoded bitmap
					// is posted back to that thread.
					final Handler handler = new Handler();
					new Thread(new Runnable() {
						public void run() {
							// Decoding is tried only when statusCode is 0. Exceptions while
							// decoding are caught and dropped, so the photo stays blank.
							HttpReceiver.ResultBytes resultBytes = HttpReceiver.getBytes(imageURL, "", 3000);
							if (resultBytes.statusCode == 0) {
								try {
									final Bitmap img = BitmapFactory.decodeByteArray(resultBytes.bytesResult, 0, resultBytes.bytesResult.length);
									// Caching the bitmap on the point lets later binds skip the
									// download.
									point.setImage(img);
									handler.post(new Runnable() {
										public void run() {
											// The tag is compared by reference with the captured
											// point.
											if (holder.poiPhoto.getTag() == point)
												holder.poiPhoto.setImageBitmap(img);
										}
									});
								} catch (Exception e) {
								}
							}
						}
					}).start();
				} else {
					holder.poiPhoto.setImageResource(R.drawable.no_image);
				}
			} else {
				holder.poiPhoto.setImageBitmap(point.getImage());
			}
		}

		// The listener is replaced on every bind, so it always acts on the current point and
		// holder.
		holder.poiFavoriteStar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tag 1 removes the favourite. Otherwise the point is added only while
				// FavoritesMgr is not full; when it is full, a click changes nothing. Settings are
				// saved after each change.
				if (v.getTag().equals(1)) {
					holder.poiFavoriteStar.setImageResource(R.drawable.cmn_btn_favorite_disable);
					FavoritesMgr.removeFavoriteInfo(holder.favoriteInfo.poiCode);
					holder.favoriteInfo = null;
					AppPrefFile.saveSettings();
					v.setTag(0);
				}
				else if (! FavoritesMgr.isFull()) {
					holder.poiFavoriteStar.setImageResource(R.drawable.cmn_btn_favorite_enable);
					FavoriteInfo fav = new FavoriteInfo(point.getType(), point.getLatLon(), point.getName(), point.getAddress(), point.getPoiCode());
					fav.poiCategoryCode = point.getPoiCategoryCode();
					FavoritesMgr.addFavoriteInfo(fav);
					holder.favoriteInfo = fav;
					AppPrefFile.saveSettings();
					v.setTag(1);
				}
			}
		});

		// The final position captured here selects the row and opens its details.
		holder.btnDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PoiSpotResLayout.showDetail(position);
			}
		});

		return convertView;
	}
}
