/*
 * Renders one travel section of a route-search result as a list row. bind reads a RouteBlock and
 * fills in the time or stop-count area, the two-colour route line, and either the name with
 * platform and fare lines or a walking description. It also sets the booking banners and at most
 * one group of special action buttons. Every click is passed to the adapter's PathListener with
 * the holder's adapter position, read at the moment of the tap. Rows are recycled, so bind sets
 * visibility in both arms of each choice and no state from the previous block shows through.
 * Holders are built only through the create factory, because the constructor is private.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;

import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.ui.DashedLineView;
import jp.co.draralor.walknavi.ui.TextFactory;
import jp.co.draralor.walknavi.vmap.R;

class PathViewHolder extends RecyclerView.ViewHolder {

	private Context mContext;
	private RouteBlockAdapter.PathListener mListener;
	/**
	 * Read once when the holder is built. When true, createWalkPathString swaps the depart and
	 * arrive wording for walking sections that sit next to an "F" block.
	 */
	private boolean extendWalkPathForBusGroup =
		FirebaseRemoteConfig.getInstance().getBoolean("UNITED_NAME_EXTEND_WALK_PATH_FLG");

	// 共通ビュー
	private FrameLayout stopsBetweenButton;
	private LinearLayout stopsBetweenFrame;
	private TextView stopsBetweenCount;
	private TextView stopsBetweenTime;
	private TextView pathTimeText;
	private View pathLinePrimary;
	private View pathLineSecondary;
	private DashedLineView pathLineSecondaryDashed;
	private ImageView walkIcon;
	private TextView pathMainText;
	private TextView pathSubText;
	// 予約
	private View reserveJALTickets;
	private View reserveANATickets;
	private View reserveKintetsuExpress;
	private View reserveKyushuShinkansen;
	private View reserveDraralorTravel;
	private View reserveDraralorLCC;
	private View reserveDraralorBus;
	private TextView reserveDraralorBusSeats;
	// 規格化された特殊行動ボタン
	private ImageView walkButton;
	private ImageView busLocationButton;
	private ImageView busLocationPaidButton;
	private ImageView boardingPositionButton;

	/**
	 * Resolves every child view once, so bind only has to update them.
	 */
	private PathViewHolder(final Context context, View view, RouteBlockAdapter.PathListener listener) {
		super(view);
		mContext = context;
		mListener = listener;
		stopsBetweenButton = (FrameLayout) view.findViewById(R.id.stops_between_button);
		stopsBetweenFrame = (LinearLayout) view.findViewById(R.id.stops_between_frame);
		stopsBetweenCount = (TextView) view.findViewById(R.id.stops_between_count_text);
		stopsBetweenTime = (TextView) view.findViewById(R.id.stops_between_time_text);
		pathTimeText = (TextView) view.findViewById(R.id.path_time_text);
		pathLinePrimary = view.findViewById(R.id.path_line_primary);
		pathLineSecondary = view.findViewById(R.id.path_line_secondary);
		pathLineSecondaryDashed = (DashedLineView) view.findViewById(R.id.path_line_secondary_dashed);
		walkIcon = (ImageView) view.findViewById(R.id.walk_route_icon);
		pathMainText = (TextView) view.findViewById(R.id.path_main_text);
		pathSubText = (TextView) view.findViewById(R.id.path_sub_text);
		reserveJALTickets = view.findViewById(R.id.reserve_jal_tickets);
		reserveANATickets = view.findViewById(R.id.reserve_ana_tickets);
		reserveKintetsuExpress = view.findViewById(R.id.reserve_kintetsu_express);
		reserveKyushuShinkansen = view.findViewById(R.id.reserve_kyushu_shinkansen);
		reserveDraralorTravel = view.findViewById(R.id.reserve_draralor_jtravel);
		reserveDraralorLCC = view.findViewById(R.id.reserve_draralor_lcc);
		reserveDraralorBus = view.findViewById(R.id.reserve_draralor_bus);
		reserveDraralorBusSeats = (TextView) view.findViewById(R.id.reserve_draralor_bus_seats);
		walkButton = (ImageView) view.findViewById(R.id.route_search_btn_walk_route);
		busLocationButton = (ImageView) view.findViewById(R.id.btn_bus_location);
		busLocationPaidButton = (ImageView) view.findViewById(R.id.btn_bus_location_paid);
		boardingPositionButton = (ImageView) view.findViewById(R.id.btn_boarding_position_paid);

		// 予約バナーの文言はHTMLとして設定
		TextView jalText = (TextView) view.findViewById(R.id.reserve_jal_text);
		TextView anaText = (TextView) view.findViewById(R.id.reserve_ana_text);
		jalText.setText(Html.fromHtml(mContext.getString(R.string.reservation_banner_jal)));
		anaText.setText(Html.fromHtml(mContext.getString(R.string.reservation_banner_ana)));

		// リスナーは状態に依って変化する処理が無いので生成時に設定
		View.OnClickListener onReservationClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked banner's tag is passed as the reservation kind, so one listener
				// serves all seven banners.
				mListener.onReservationClicked(getAdapterPosition(), (String) v.getTag());
			}
		};
		reserveJALTickets.setOnClickListener(onReservationClick);
		reserveANATickets.setOnClickListener(onReservationClick);
		reserveKintetsuExpress.setOnClickListener(onReservationClick);
		reserveKyushuShinkansen.setOnClickListener(onReservationClick);
		reserveDraralorTravel.setOnClickListener(onReservationClick);
		reserveDraralorLCC.setOnClickListener(onReservationClick);
		reserveDraralorBus.setOnClickListener(onReservationClick);
	}

	public static PathViewHolder create(final Context context, ViewGroup parent,
										RouteBlockAdapter.PathListener listener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without attaching to parent, because RecyclerView adds the row itself.
		View view = inflater.inflate(R.layout.route_block_path, parent, false);
		return new PathViewHolder(context, view, listener);
	}

	/**
	 * hideReservation suppresses every booking banner. forCombinedTicket only matters for blocks
	 * that are neither "E" nor an "F" block with bus location; there it can show the
	 * boarding-position promotion. The block's colour list must hold at least two entries, and its
	 * line type must be non-null.
	 */
	void bind(final RouteBlock block, boolean hideReservation, boolean forCombinedTicket) {
		if (block.getStops() != null) {
			// The placeholder receives the stop count plus one, e.g. a getStopsCount() of 3
			// renders with 4.
			String text = mContext.getString(R.string.transit_route_label_stops_count_placeholder, block.getStopsCount() + 1);
			stopsBetweenCount.setText(text);
			// The time goes in the stop-count frame when stops exist and in pathTimeText
			// otherwise. A negative time or a non-stop direct block shows no time in either place.
			if (block.getPathTime() >= 0 && !block.isNonStopDirect()) {
				stopsBetweenTime.setText(createTransitTimeString(block));
				stopsBetweenTime.setVisibility(View.VISIBLE);
			} else {
				stopsBetweenTime.setVisibility(View.GONE);
			}
			// A fresh listener is attached on each bind; the position it reports is resolved at
			// tap time.
			stopsBetweenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onStopsBetweenClicked(getAdapterPosition());
				}
			});
			stopsBetweenFrame.setVisibility(View.VISIBLE);
			pathTimeText.setVisibility(View.GONE);
		} else {
			stopsBetweenFrame.setVisibility(View.GONE);
			if (block.getPathTime() >= 0 && !block.isNonStopDirect()) {
				pathTimeText.setText(createTransitTimeString(block));
				pathTimeText.setVisibility(View.VISIBLE);
			} else {
				pathTimeText.setVisibility(View.GONE);
			}
		}
		ArrayList<Integer> lineColors = block.getLineColors();
		// Index 0 colours the primary stripe and index 1 the secondary one. The secondary stripe
		// is drawn either solid or as a dashed view with dash length 30, and whichever view is
		// unused is hidden.
		pathLinePrimary.setBackgroundColor(lineColors.get(0));
		if (block.isLineDashed()) {
			pathLineSecondaryDashed.setDashLength(30);
			pathLineSecondaryDashed.setLineColor(lineColors.get(1));
			pathLineSecondary.setVisibility(View.GONE);
			pathLineSecondaryDashed.setVisibility(View.VISIBLE);
		} else {
			pathLineSecondary.setBackgroundColor(lineColors.get(1));
			pathLineSecondary.setVisibility(View.VISIBLE);
			pathLineSecondaryDashed.setVisibility(View.GONE);
		}
		// "E" blocks show the walk icon and a walking description in place of the name and fares,
		// and all seven booking banners are hidden.
		if (block.getLineType().equals("E")) {
			walkIcon.setVisibility(View.VISIBLE);
			pathMainText.setVisibility(View.GONE);
			pathSubText.setText(createWalkPathString(block));
			pathSubText.setVisibility(View.VISIBLE);
			reserveJALTickets.setVisibility(View.GONE);
			reserveANATickets.setVisibility(View.GONE);
			reserveKintetsuExpress.setVisibility(View.GONE);
			reserveKyushuShinkansen.setVisibility(View.GONE);
			reserveDraralorTravel.setVisibility(View.GONE);
			reserveDraralorLCC.setVisibility(View.GONE);
			reserveDraralorBus.setVisibility(View.GONE);
		} else {
			walkIcon.setVisibility(View.GONE);
			pathMainText.setText(block.getName());
			pathMainText.setVisibility(View.VISIBLE);
			// 下部テキスト
			ArrayList<String> values = new ArrayList<>();
			if (block.getPathPlatform() != null) {
				String platform = block.getPathPlatform();
				// 乗車位置
				if (block.getBoardingPosition() != null && (AccountPreferences.isValidPaidUser() || AccountPreferences.isBoardingPositionActive())) {
					platform += "（乗車：" + block.getBoardingPosition() + "）";
				}
				values.add(platform);
			}
			// The fare source follows the IC-fare setting: IC fare and IC charge when it is on,
			// regular fare and charge otherwise. Any null part is skipped.
			if (AppPrefFile.isTransitShowIcFare()) {
				if (block.isUsingCommuterTicket()) {
					values.add("定期券利用"); // 運賃表示設定がICでも定期券なら優先
				} else {
					if (block.getPathIcFare() != null) {
						values.add(block.getPathIcFare());
					}
					if (block.getPathIcCharge() != null) {
						values.add(block.getPathIcCharge());
					}
				}
			} else {
				if (block.getPathFare() != null) {
					values.add(block.getPathFare());
				}
				if (block.getPathCharge() != null) {
					values.add(block.getPathCharge());
				}
			}
			// Collected parts are joined one per line, e.g. a platform and a fare give two lines.
			// With no parts the sub text is hidden.
			if (values.size() > 0) {
				pathSubText.setText(TextUtils.join("\n", values));
				pathSubText.setVisibility(View.VISIBLE);
			} else {
				pathSubText.setVisibility(View.GONE);
			}
			// Each banner shows only when reservations are not hidden and the block carries that
			// banner's parameters.
			reserveJALTickets.setVisibility(!hideReservation && block.hasJALParams() ? View.VISIBLE : View.GONE);
			reserveANATickets.setVisibility(!hideReservation && block.hasANAParams() ? View.VISIBLE : View.GONE);
			reserveKintetsuExpress.setVisibility(!hideReservation && block.hasKintetsuExpressParams() ? View.VISIBLE : View.GONE);
			reserveKyushuShinkansen.setVisibility(!hideReservation && block.hasKyushuShinkansenParams() ? View.VISIBLE : View.GONE);
			reserveDraralorTravel.setVisibility(!hideReservation && block.hasDraralorTravelParams() ? View.VISIBLE : View.GONE);
			reserveDraralorLCC.setVisibility(!hideReservation && block.hasDraralorLCCParams() ? View.VISIBLE : View.GONE);
			reserveDraralorBus.setVisibility(!hideReservation && block.hasDraralorBusParams() ? View.VISIBLE : View.GONE);
			// The seat text is rewritten only while the bus banner is shown.
			if (!hideReservation && block.hasDraralorBusParams()) {
				String markerText = createRemainingSeatsSymbol(block.getDraralorBusRemainingSeats());
				String text = mContext.getString(R.string.reservation_banner_busbook_seats, markerText);
				reserveDraralorBusSeats.setText(text);
			}
		}
		// 規格化された特殊行動ボタン
		String lineType = block.getLineType();
		// The checks run in order: an "F" block with bus location first, then "E", then the
		// combined-ticket promotion, then the fallback. Each branch sets the visibility of all
		// four special buttons.
		if (lineType.equals("F") && block.hasBusLocation()) {
			/* バスロケ有効時: バスロケボタンの対応をする */
			busLocationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onBusLocationClicked(getAdapterPosition(), false);
				}
			});
			busLocationPaidButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onBusLocationPromotionClicked();
				}
			});
			// 有料会員またはバスロケ有効時は通常ボタン、それ以外は案内ボタン
			if (AccountPreferences.isValidPaidUser() || AccountPreferences.isBusLocationActive()) {
				busLocationButton.setVisibility(View.VISIBLE);
				busLocationPaidButton.setVisibility(View.GONE);
			} else {
				busLocationButton.setVisibility(View.GONE);
				busLocationPaidButton.setVisibility(View.VISIBLE);
			}
			walkButton.setVisibility(View.GONE);
			boardingPositionButton.setVisibility(View.GONE);
		} else if (lineType.equals("E")) {
			/* 徒歩区間: 徒歩ルートボタンの対応をする */
			walkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onWalkRouteClicked(getAdapterPosition());
				}
			});
			walkButton.setVisibility(View.VISIBLE);
			// 他のボタンは徒歩区間では無効化
			busLocationButton.setVisibility(View.GONE);
			busLocationPaidButton.setVisibility(View.GONE);
			boardingPositionButton.setVisibility(View.GONE);
		} else if (forCombinedTicket && !AccountPreferences.isValidPaidUser() && !AccountPreferences.isBoardingPositionActive()) {
			/* 乗車位置が未開放の場合は案内ボタンを表示する */
			walkButton.setVisibility(View.GONE);
			busLocationButton.setVisibility(View.GONE);
			busLocationPaidButton.setVisibility(View.GONE);
			boardingPositionButton.setVisibility(View.VISIBLE);
			boardingPositionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onBoardingPromotionClicked();
				}
			});
		} else {
			/* 上記以外: 特殊ボタンは全て無効化 */
			walkButton.setVisibility(View.GONE);
			busLocationButton.setVisibility(View.GONE);
			busLocationPaidButton.setVisibility(View.GONE);
			boardingPositionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Formats the path time through TextFactory.createRequiredTime with a newline as separator.
	 * Only "E" blocks get the prefix.
	 */
	private String createTransitTimeString(RouteBlock block) {
		String estimated = "";
		if (block.getLineType().equals("E")) {
			// 徒歩区間は目安の時間
			estimated = "約";
		}
		String time = TextFactory.createRequiredTime(mContext, block.getPathTime(), "\n");
		return estimated + time;
	}

	/**
	 * Builds an optional exit-point line followed by a distance line. Block index 1 looks two
	 * blocks ahead; any other index looks two blocks back, past the adjacent block. Normally index
	 * 1 uses the depart-point string and the others use the arrive-point string. When
	 * extendWalkPathForBusGroup is on and the block looked at has type "F", the two strings swap.
	 */
	private String createWalkPathString(RouteBlock block) {
		String text = "";
		if (block.getExitPoint() != null) {
			String pointName = block.getExitPoint().getExitName();
			if (block.getBlockIndex() == 1) {
				// 出発側の徒歩区間: 次の乗車区間がバスなら到着地点として表示
				RouteBlock node = block.getNextBlock().getNextBlock();
				boolean isBusFirst = false;
				if (node != null) {
					isBusFirst = node.getLineType().equals("F");
				}
				if (extendWalkPathForBusGroup && isBusFirst) {
					text = mContext.getString(R.string.walk_route_to_arrive_point, pointName) + "\n";
				} else {
					text = mContext.getString(R.string.walk_route_to_depart_point, pointName) + "\n";
				}
			} else {
				RouteBlock node = block.getPreviousBlock().getPreviousBlock();
				boolean isBusLast = false;
				if (node != null) {
					isBusLast = node.getLineType().equals("F");
				}
				if (extendWalkPathForBusGroup && isBusLast) {
					text = mContext.getString(R.string.walk_route_to_depart_point, pointName) + "\n";
				} else {
					text = mContext.getString(R.string.walk_route_to_arrive_point, pointName) + "\n";
				}
			}
		}
		// Distances of 1000 metres or more are shown in km as a double, e.g. 1500 gives 1.5.
		// Distances from 1 to 999 use the metre string, e.g. 800. Zero or a negative value falls
		// back to the plain walk label.
		int meters = block.getPathDistance();
		if (meters >= 1000) {
			text += mContext.getString(R.string.walk_route_distance_km, (double) meters / 1000);
		} else if (meters > 0) {
			text += mContext.getString(R.string.walk_route_distance_m, meters);
		} else {
			text += mContext.getString(R.string.walk_route);
		}
		return text;
	}

	/**
	 * Maps a seat count to the bus banner symbol: 12 gives 〇, 3 gives △, and 0 or any negative
	 * count gives ✕.
	 */
	private String createRemainingSeatsSymbol(int remainingSeats) {
		if (remainingSeats >= 10) {
			// 10以上: 空席
			return "〇";
		} else if (remainingSeats >= 1) {
			// 1以上: 混み合っている
			return "△";
		} else {
			// 0以下: 満席
			return "✕";
		}
	}

}
