/*
 * Binds one interchange row of a route list: arrival and departure times, line colours on both
 * sides, a point mark, clickable arrival and departure name buttons, and an alighting-door icon.
 * bind fills every view from a RouteBlock. applyAlightingDoor then picks the icon from the
 * direction flag and wires it to either a popup tip or DoorDetailsDialog. It also registers this
 * holder once with RouteSearchResultLayout, so a global show or hide toggle fades the icon.
 * Name-button clicks go to the adapter's SpotListener with the adapter position read at click
 * time.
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

class InterchangeViewHolder extends RecyclerView.ViewHolder {
    /**
     * Used for strings, drawables and dp-to-pixel conversion.
     */
    private Context mContext;

    /*		乗り換えブロック表示項目		*/
    private TextView arriveTimeText;		// 到着時刻
    private TextView departTimeText;		// 出発時刻
    private View arriveLinePrimary;			// 到着路線色（主）
    private View arriveLineSecondary;		// 到着路線色
    private View departLinePrimary;			// 出発路線色（主）
    private View departLineSecondary;		// 出発路線色
    private View pointMark;					// 乗降車アイコン（外縁に色付き）
    private View pointMarkWrapper;			// 乗降車アイコン（ラッパー・色付き）
    private ImageView alightMark;			// 降車位置アイコン
    private FrameLayout arrivePointButton;	// 到着地点ボタン
    private TextView arrivePointNameText;	// 到着地名
    private FrameLayout departPointButton;	// 出発地点ボタン
    private TextView departPointNameText;	// 出発地名
    private View pointButtonSpace;	// 地点ボタン間のスペース
    /**
     * Created on the first applyAlightingDoor call and registered only then. Later rebinds of this
     * holder reuse it, so one holder is never registered twice.
     */
    private RouteSearchResultLayout.DoorDetailListener mDoorDetailListener;

    // Adapterからイベント通知を受け取るリスナー
    private RouteBlockAdapter.SpotListener mListener;

    /**
     * Private; instances come from create, which inflates the row layout.
     */
    private InterchangeViewHolder(Context context, View itemView,
                                  RouteBlockAdapter.SpotListener listener) {
        super(itemView);

        mContext = context;
        mListener = listener;

        /*	乗り換えブロック表示項目取得	*/
        arriveTimeText = itemView.findViewById(R.id.arrive_time_text);
        departTimeText = itemView.findViewById(R.id.depart_time_text);
        arriveLinePrimary = itemView.findViewById(R.id.arrive_line_primary);
        arriveLineSecondary = itemView.findViewById(R.id.arrive_line_secondary);
        departLinePrimary = itemView.findViewById(R.id.depart_line_primary);
        departLineSecondary = itemView.findViewById(R.id.depart_line_secondary);
        pointMark = itemView.findViewById(R.id.point_mark);
        pointMarkWrapper = itemView.findViewById(R.id.point_mark_wrapper);
        alightMark = itemView.findViewById(R.id.alight_mark);
        arrivePointButton = itemView.findViewById(R.id.arrive_point_button);
        arrivePointNameText = itemView.findViewById(R.id.arrive_point_name_text);
        departPointButton = itemView.findViewById(R.id.depart_point_button);
        departPointNameText = itemView.findViewById(R.id.depart_point_name_text);
        pointButtonSpace = itemView.findViewById(R.id.point_button_space);
    }

    public static InterchangeViewHolder create(Context context, ViewGroup parent,
                                               RouteBlockAdapter.SpotListener listener) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.route_block_interchange, parent, false);
        return new InterchangeViewHolder(context, view, listener);
    }

    /**
     * 乗り換えブロックの表示を定義
     */
    void bind(RouteBlock block) {
        /*		到着時刻表示		*/
        if (block.getArriveTime() != null) {
            // An estimated time is wrapped in the transit_route_estimated_time format instead of
            // being shown raw.
            if (block.isArriveTimeEstimated()) {
                // 推定時刻として表示
                arriveTimeText.setText(AppCmm.getString(R.string.transit_route_estimated_time, block.getArriveTime()));
            } else {
                arriveTimeText.setText(block.getArriveTime());
            }
        } else {
            // A null arrival time shows the no-timetable text.
            arriveTimeText.setText(AppCmm.getString(R.string.transit_route_no_timetable_split_lines));
        }

        /*		出発時刻表示		*/
        if (block.getDepartTime() != null) {
            if (block.isDepartTimeEstimated()) {
                // 推定時刻として表示
                departTimeText.setText(AppCmm.getString(R.string.transit_route_estimated_time, block.getDepartTime()));
            } else {
                departTimeText.setText(block.getDepartTime());
            }
        } else {
            departTimeText.setText(AppCmm.getString(R.string.transit_route_no_timetable_split_lines));
        }

        // Indices 0 and 1 of both lists are read, so each list must hold at least two colours.
        ArrayList<Integer> lineColors = block.getLineColors();
        ArrayList<Integer> previousLineColors = block.getPreviousLineColors();

        /*		到着路線色表示		*/
        arriveLinePrimary.setBackgroundColor(previousLineColors.get(0));		// （主）
        arriveLineSecondary.setBackgroundColor(previousLineColors.get(1));		// （副）

        /*		出発路線色表示		*/
        departLinePrimary.setBackgroundColor(lineColors.get(0));	// （主）
        departLineSecondary.setBackgroundColor(lineColors.get(1));	// （副）

        // 乗降車アイコンの設定
        ((GradientDrawable) pointMark.getBackground()).setColor(Color.WHITE);	// 白色
        // mutate() gives this view its own drawable state, so the colour set here does not change
        // other rows that share the same background.
        GradientDrawable pointMarkWrapperDrawable = (GradientDrawable) pointMarkWrapper.getBackground().mutate();
        // A block with no next block takes the arriving line's main colour; any other block takes
        // the departing line's main colour.
        if (block.getNextBlock() == null) {
            pointMarkWrapperDrawable.setColor(previousLineColors.get(0));
        } else {
            pointMarkWrapperDrawable.setColor(lineColors.get(0));
        }

        /*		到着地点表示		*/
        if (block.getPreviousPointInfo() != null) {
            String arrivePointName = block.getPreviousPointInfo().getName();
            arrivePointNameText.setText(arrivePointName);
        } else {
            // Cleared so a recycled row does not keep an earlier name.
            arrivePointNameText.setText("");
        }
        // 18sp text. setCompoundDrawablePadding takes pixels, so 8 means 8px.
        arrivePointNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        arrivePointNameText.setCompoundDrawablePadding(8);
        arrivePointNameText.setCompoundDrawables(
                null,
                null,
                ContextUtils.getDrawable(mContext, R.drawable.btn_spot_arrow, 16),
                null);
        // Listeners are replaced on each bind. The final argument is true for the arrival button
        // and false for the departure button.
        arrivePointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onSpotMenuClicked(getAdapterPosition(), -1, true);
            }
        });

        /*		出発地点表示		*/
        String departPointName = block.getPointInfo().getName();
        departPointNameText.setText(departPointName);
        departPointNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        departPointNameText.setCompoundDrawablePadding(8);
        departPointNameText.setCompoundDrawables(
                null,
                null,
                ContextUtils.getDrawable(mContext, R.drawable.btn_spot_arrow, 16),
                null);
        departPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onSpotMenuClicked(getAdapterPosition(), -1, false);
            }
        });

        /*		到着・出発地点名の表示有無		*/
        if (!block.isSameInterchangeName()) {
            arrivePointButton.setVisibility(View.VISIBLE);		// 表示
            pointButtonSpace.setVisibility(View.VISIBLE);
        } else {
            arrivePointButton.setVisibility(View.GONE);			// 非表示
            pointButtonSpace.setVisibility(View.GONE);
        }

        applyAlightingDoor(block);
    }

    /*
    *   路線識別色下部の降車位置アイコン表示定義
     */
    private void applyAlightingDoor(final RouteBlock block) {
        // Values 1, 2 and 3 mean right, left and both. Adding 10 marks that door details exist,
        // with 10 alone meaning the direction is unknown.
        final int directionFlag = block.getAlightingDirectionFlag();

        // 下車位置機能が有効のときのみ、描画領域を確保
        if (!AppPrefFile.isTransitShowDoorDetails()) {
            // INVISIBLE, unlike GONE, keeps the icon's space in the layout, and toggleDoorDetails
            // can fade it in later.
            alightMark.setVisibility(View.INVISIBLE);
        } else {
            alightMark.setVisibility(View.VISIBLE);
        }

        // 右・左・両開きか、詳細を表示するマークを描画
        // ただし、機能が有効のときのみ表示
        switch (directionFlag) {
            case 10:    // 方向不明かつ、扉情報ありの場合
                alightMark.setImageResource(R.drawable.alight_details);
                break;
            case 11:    // 右側かつ、扉情報ありの場合
                alightMark.setImageResource(R.drawable.alight_details_right);
                break;
            case 12:    // 左側かつ、扉情報ありの場合
                alightMark.setImageResource(R.drawable.alight_details_left);
                break;
            case 13:    // 両側かつ、扉情報ありの場合
                alightMark.setImageResource(R.drawable.alight_details_both);
                break;
            case 3:     // 左右共通
                alightMark.setImageResource(R.drawable.alight_both);
                break;
            case 2:     // 左側
                alightMark.setImageResource(R.drawable.alight_left);
                break;
            case 1:     // 右側
                alightMark.setImageResource(R.drawable.alight_right);
                break;
            default:    // 選択できない不明な場合は表示しない
                // Clears any image left from an earlier bind of this recycled row.
                alightMark.setImageDrawable(null);
                break;
        }

        // For example, 12 opens the dialog and 2 shows the left-side tip. A flag of 0 gives an
        // empty tip, so showAlightingDoorTip does nothing.
        if (directionFlag >= 10) {  // 扉情報があるときは、ダイアログを表示
            alightMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlightingDoorDetails(block);
                }
            });
        } else {    // 扉情報がない場合は、Tipを表示
            final String tipMessage = getAlightingDoorStringFrom(directionFlag);
            alightMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlightingDoorTip(view, tipMessage);
                }
            });
        }

        // 下車位置表示切替時のイベント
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

    /**
     * フラグから「下車位置」Tipsの文字列を作成
     */
    private String getAlightingDoorStringFrom(int directionFlag) {
        // Uses the same string mapping as createDirectionDetail for flags below 10.
        switch (directionFlag) {
            case 1:
                return mContext.getString(R.string.alighting_right);
            case 2:
                return mContext.getString(R.string.alighting_left);
            case 3:
                return mContext.getString(R.string.alighting_both);
            default:
                return "";
        }
    }

    /**
     * ドア位置Tipsを表示
     */
    private void showAlightingDoorTip(View parent, String message) {
        // An empty message shows no popup.
        if (!message.equals("")) {
            // PopupWindowを定義し、メッセージを表示
            View content = AppCmm.getActivity()
                    .getLayoutInflater().inflate(R.layout.alight_door_tip, null);
            TextView messageText = content.findViewById(R.id.alight_door_text);
            messageText.setText(message);

            PopupWindow window = new PopupWindow(
                    content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new BitmapDrawable());
            // The popup closes on a touch outside it.
            window.setOutsideTouchable(true);

            // PopupWindowのサイズを本体に合わせる測定と、表示位置を調整
            content.measure(0, 0);
            window.showAsDropDown(parent,
                    ContextUtils.getPixelsFromDp(mContext, 10) - (content.getMeasuredWidth() / 2),
                    ContextUtils.getPixelsFromDp(mContext, 4));
        }
    }

    /**
     * ドア位置のダイアログを表示
     */
    private void showAlightingDoorDetails(RouteBlock block) {
        // Uses the fragment manager of the activity from AppCmm, not mContext.
        DoorDetailsDialog.newInstance(block).show(AppCmm.getActivity().getSupportFragmentManager(), "DoorDetailsDialog");
    }

    /**
     * 下車位置表示切替時のmarkアニメーション
     */
    private void toggleDoorDetails(boolean show) {
        // The fade-in sets VISIBLE when it starts, because an alpha change alone does not reveal
        // an INVISIBLE view. The fade-out sets INVISIBLE when it ends, after which the icon no
        // longer receives clicks. Both animations begin from a fixed alpha, not the current one.
        if (show) {
            // アニメーション（フェードイン）
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(alightMark, "alpha", 0.0f, 1.0f);
            fadeIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    alightMark.setVisibility(View.VISIBLE);
                }
            });
            fadeIn.start();
        } else {
            // アニメーション（フェードアウト）
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(alightMark, "alpha", 1.0f, 0.0f);
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    alightMark.setVisibility(View.INVISIBLE);
                }
            });
            fadeOut.start();
        }
    }
}
