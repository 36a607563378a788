/*
 * Renders a stop between two travel sections of a route result. bind shows the departure time, or
 * the arrival time at the last point. It joins the incoming and outgoing line colours around a
 * ringed marker and sends taps on the point to the adapter's SpotListener. applyAlightingDoor then
 * sets the alighting-door icon; tapping it opens either a short popup tip or a DoorDetailsDialog.
 * Each holder registers one DoorDetailListener with RouteSearchResultLayout, so a shared
 * door-details switch can fade every bound icon in or out.
 */
package jp.co.draralor.walknavi.routesearch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

class PointViewHolder extends RecyclerView.ViewHolder {

	private Context mContext;
	private RouteBlockAdapter.SpotListener mListener;

	private TextView timeText;
	private View arriveLinePrimary;
	private View arriveLineSecondary;
	private View departLinePrimary;
	private View departLineSecondary;
	private View pointMark;
	private View pointMarkWrapper;
	private ImageView alightMark;
	private FrameLayout pointButton;
	private TextView pointNameText;
	/**
	 * Created and registered on the first applyAlightingDoor call and kept for the life of the
	 * holder, so rebinding never registers a second listener.
	 */
	private RouteSearchResultLayout.DoorDetailListener mDoorDetailListener;

	/**
	 * Resolves the child views once; mDoorDetailListener stays null until the first bind.
	 */
	private PointViewHolder(final Context context, View view, RouteBlockAdapter.SpotListener listener) {
		super(view);
		mContext = context;
		mListener = listener;
		timeText = (TextView) view.findViewById(R.id.time_text);
		arriveLinePrimary = view.findViewById(R.id.arrive_line_primary);
		arriveLineSecondary = view.findViewById(R.id.arrive_line_secondary);
		departLinePrimary = view.findViewById(R.id.depart_line_primary);
		departLineSecondary = view.findViewById(R.id.depart_line_secondary);
		pointMark = view.findViewById(R.id.point_mark);
		pointMarkWrapper = view.findViewById(R.id.point_mark_wrapper);
		alightMark = (ImageView) view.findViewById(R.id.alight_mark);
		pointButton = (FrameLayout) view.findViewById(R.id.point_button);
		pointNameText = (TextView) view.findViewById(R.id.point_name_text);
	}

	public static PointViewHolder create(final Context context, ViewGroup parent,
										 RouteBlockAdapter.SpotListener listener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.route_block_point, parent, false);
		return new PointViewHolder(context, view, listener);
	}

	void bind(final RouteBlock block) {
		// A block with no next block is the final point, so it shows its arrival time; every other
		// block shows its departure time. Estimated times are wrapped in the estimated-time
		// format, and a null time shows the no-timetable text.
		if (block.getNextBlock() == null) {
			if (block.getArriveTime() != null) {
				if (block.isArriveTimeEstimated()) {
					timeText.setText(mContext.getString(R.string.transit_route_estimated_time, block.getArriveTime()));
				} else {
					timeText.setText(block.getArriveTime());
				}
			} else {
				timeText.setText(mContext.getString(R.string.transit_route_no_timetable_split_lines));
			}
		} else {
			if (block.getDepartTime() != null) {
				if (block.isDepartTimeEstimated()) {
					timeText.setText(mContext.getString(R.string.transit_route_estimated_time, block.getDepartTime()));
				} else {
					timeText.setText(block.getDepartTime());
				}
			} else {
				timeText.setText(mContext.getString(R.string.transit_route_no_timetable_split_lines));
			}
		}
		// Both colour lists must hold at least two entries. The arriving stripes use the previous
		// section's colours, and the departing stripes use this block's.
		ArrayList<Integer> previousLineColors = block.getPreviousLineColors();
		arriveLinePrimary.setBackgroundColor(previousLineColors.get(0));
		arriveLineSecondary.setBackgroundColor(previousLineColors.get(1));
		ArrayList<Integer> lineColors = block.getLineColors();
		departLinePrimary.setBackgroundColor(lineColors.get(0));
		departLineSecondary.setBackgroundColor(lineColors.get(1));
		((GradientDrawable) pointMark.getBackground()).setColor(Color.WHITE);
		// mutate gives this view its own drawable state, so recolouring the ring leaves other
		// views that share the background unchanged. The ring takes the incoming colour at the
		// final point and the outgoing colour everywhere else.
		GradientDrawable gradientDrawable = (GradientDrawable) pointMarkWrapper.getBackground().mutate();
		if (block.getNextBlock() == null) {
			gradientDrawable.setColor(previousLineColors.get(0));
		} else {
			gradientDrawable.setColor(lineColors.get(0));
		}
		String pointName = block.getPointInfo().getName();
		pointNameText.setText(pointName);
		// Text size, padding and the arrow icon, sized 16 through ContextUtils, are reapplied on
		// every bind.
		pointNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		pointNameText.setCompoundDrawablePadding(8);
		pointNameText.setCompoundDrawables(null, null, ContextUtils.getDrawable(mContext, R.drawable.btn_spot_arrow, 16), null);
		pointButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A point row always sends -1 and false; the position is read at tap time.
				mListener.onSpotMenuClicked(getAdapterPosition(), -1, false);
			}
		});
		applyAlightingDoor(block);
	}

	/**
	 * Visibility follows the door-details preference and uses INVISIBLE, so the icon keeps its
	 * layout space. Flags 1, 2, 3 and 10 to 13 each pick an icon; any other value clears the
	 * image.
	 */
	private void applyAlightingDoor(final RouteBlock block) {
		final int alightingDirectionFlag = block.getAlightingDirectionFlag();
		if (!AppPrefFile.isTransitShowDoorDetails()) {
			alightMark.setVisibility(View.INVISIBLE);
		} else {
			alightMark.setVisibility(View.VISIBLE);
		}
		switch (alightingDirectionFlag) {
			case 1:
				alightMark.setImageResource(R.drawable.alight_right);
				break;
			case 2:
				alightMark.setImageResource(R.drawable.alight_left);
				break;
			case 3:
				alightMark.setImageResource(R.drawable.alight_both);
				break;
			case 10:
				alightMark.setImageResource(R.drawable.alight_details);
				break;
			case 11:
				alightMark.setImageResource(R.drawable.alight_details_right);
				break;
			case 12:
				alightMark.setImageResource(R.drawable.alight_details_left);
				break;
			case 13:
				alightMark.setImageResource(R.drawable.alight_details_both);
				break;
			default:
				alightMark.setImageDrawable(null);
				break;
		}
		// Flags of 10 or more open the details dialog; lower flags show a tip. Flags other than 1
		// to 3 produce an empty tip, which showAlightingDoorTip ignores.
		if (alightingDirectionFlag >= 10) {
			// NOTE: これらのフラグでは乗降ドア情報を持っているので詳細表示
			alightMark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAlightingDoorDetails(block);
				}
			});
		} else {
			// NOTE: 上記以外はチップ表示
			final String tipMessage = getAlightingDoorStringFrom(alightingDirectionFlag);
			alightMark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAlightingDoorTip(v, tipMessage);
				}
			});
		}
		if (mDoorDetailListener == null) {
			mDoorDetailListener = new RouteSearchResultLayout.DoorDetailListener() {
				@Override
				public void onToggleDoorDetails(boolean show) {
					toggleDoorDetails(show);
				}
			};
			RouteSearchResultLayout.addDoorDetailListener(mDoorDetailListener);
		}
	}

	private String getAlightingDoorStringFrom(int alightingDirection) {
		switch (alightingDirection) {
			case 1: return mContext.getString(R.string.alighting_right);
			case 2: return mContext.getString(R.string.alighting_left);
			case 3: return mContext.getString(R.string.alighting_both);
			default: return "";
		}
	}

	private void showAlightingDoorTip(View anchorView, String tipMessage) {
		// The content is measured with unspecified specs so its width is known before showing. The
		// x offset is 10dp minus half that width, centring the popup on a point 10dp right of the
		// anchor's left edge. For example, a 200px tip at 2x density gives 20 - 100 = -80px. The
		// popup sits 4dp below the anchor.
		if (!tipMessage.equals("")) {
			View contentView = AppCmm.getActivity().getLayoutInflater().inflate(R.layout.alight_door_tip, null);
			((TextView) contentView.findViewById(R.id.alight_door_text)).setText(tipMessage);
			PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background combined with outside-touchable lets a tap outside the popup dismiss
			// it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			contentView.measure(0, 0);
			popupWindow.showAsDropDown(anchorView,
					ContextUtils.getPixelsFromDp(mContext, 10) - contentView.getMeasuredWidth() / 2,
					ContextUtils.getPixelsFromDp(mContext, 4));
		}
	}

	private void showAlightingDoorDetails(RouteBlock block) {
		DoorDetailsDialog dialog = DoorDetailsDialog.newInstance(block);
		dialog.show(AppCmm.getActivity().getSupportFragmentManager(), "DoorDetailsDialog");
	}

	/**
	 * Fading in makes the icon visible at the start so the fade can be seen. Fading out hides it
	 * only at the end, leaving it INVISIBLE just as applyAlightingDoor does.
	 */
	private void toggleDoorDetails(boolean showDetails) {
		if (showDetails) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(alightMark, "alpha", 0f, 1f);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					alightMark.setVisibility(View.VISIBLE);
				}
			});
			animator.start();
		} else {
			ObjectAnimator animator = ObjectAnimator.ofFloat(alightMark, "alpha", 1f, 0f);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					alightMark.setVisibility(View.INVISIBLE);
				}
			});
			animator.start();
		}
	}

}
