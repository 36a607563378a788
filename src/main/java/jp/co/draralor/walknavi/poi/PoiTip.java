/*
 * Shows a small popup at a tapped map point that lets the user use that point as the departure,
 * arrival or custom point, or remove an already set point. The constructor builds two reusable
 * dialogs and a details dialog. init picks one of them, wires its buttons, sets the name and
 * positions it, and show must follow. Button taps go to setDepartPoint, setArrivePoint or
 * setCustomPoint. Depending on app state, these ask to re-search the route, return a URL and
 * finish the activity, or set the point and start a search. curPointInfo, lastPointInfo and
 * lastFrToSelected are shared across calls, and two background tasks coordinate through the busy
 * flag in CommModuleIF.
 */
package jp.co.draralor.walknavi.poi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStat;
import jp.co.draralor.walknavi.Invoke;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.vmap.R;

/**
 * 出発・到着地点選択（POI指定）ﾀﾞｲｱﾛｸﾞ
 */
public class PoiTip {

	// ﾀﾞｲｱﾛｸﾞｽﾀｲﾙ
	public final static int STYLE_SET_FRTO = 1;
	public final static int STYLE_SET_FROM = 2;
	public final static int STYLE_SET_TO = 3;
	/**
	 * STYLE_SET_INFO is the only style that uses the separate delete dialog; every other style
	 * shares the from/to dialog.
	 */
	public final static int STYLE_SET_INFO = 4;
	public final static int STYLE_SET_CUSTOM = 5;
	
	// ﾀﾞｲｱﾛｸﾞのｻｲｽﾞ
	private final static int dlgLayoutWidth = 200;
	/**
	 * These sizes are scaled to pixels by getWindowWidth and getWindowHeight; for example, 200 at
	 * scaledDensity 2.0 gives 400 px.
	 */
	private final static int dlgLayoutHeight = 90;
	/**
	 * This is subtracted from the screen width to cap the name text; for example, 1080 px wide at
	 * density 3.0 gives 1080 - 420 = 660 px.
	 */
	private final static int textMaxWidth = 140;	// 名称表示領域の最大幅

	/**
	 * Points to whichever dialog init chose last; it stays null until the first init, so show,
	 * isShowing and dismiss do nothing before then.
	 */
	private Dialog dlgActive = null;
	private Dialog dlgFrTo = null;
	private Dialog dlgInfo = null;
	private PoiDetailsDialog dlgPoiDetail = null;
	/**
	 * Replaced by the fetched details when GetPoiDetailsTask succeeds, while lastPointInfo keeps
	 * the point passed to init until setName clears it.
	 */
	private PointInfo curPointInfo = null;
	private PointInfo lastPointInfo = null;
	/**
	 * init does not reset this value, so a 'F' or 'T' from an earlier selection survives into
	 * later calls to setName.
	 */
	private int lastFrToSelected = 0;	// 出発地/目的地の選択：0=未選択, 70='F'(出発地), 84='T'(目的地), 45='-'(名称設定)
	/**
	 * This listener is one-shot: it is cleared right after onPointSelected fires, so callers must
	 * set it again for each use.
	 */
	private Listener mListener = null;

	/**
	 * コンストラクタ
	 */
	public PoiTip()
	{
		// 出発地・目的地選択ﾀﾞｲｱﾛｸﾞ
		dlgFrTo = createDialog(R.layout.poi_tip_frto);

		// 施設情報表示ﾀﾞｲｱﾛｸﾞ
		dlgInfo = createDialog(R.layout.poi_tip_info);

		// 施設詳細情報ﾀﾞｲｱﾛｸﾞ
		dlgPoiDetail = new PoiDetailsDialog(AppCmm.getActivity(), new PoiDetailsDialog.Listener() {

			@Override
			public void onActionSelected(int action) {
				// Action codes 1, 2 and 3 reuse the same handlers as the popup buttons; any other
				// value is ignored.
				switch (action)
				{
				case 1:
					setDepartPoint();
					break;
				case 2:
					setArrivePoint();
					break;
				case 3:
					setCustomPoint();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * ﾀﾞｲｱﾛｸﾞコントロールの生成
	 * @param layoutId 画面デザインのレイアウトID
	 * @return Dilaogｲﾝｽﾀﾝｽ
	 */
	private Dialog createDialog(int layoutId)
	{
		// ﾀﾞｲｱﾛｸﾞ生成
		Dialog result = new Dialog(AppCmm.getActivity(), jp.co.draralor.suggest.R.style.tip_dialog);

		// 画面ﾚｲｱｳﾄ設定
		result.setContentView(layoutId);

		// ﾀﾞｲｱﾛｸﾞの外側を透過させる
		result.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		// ﾀﾞｲｱﾛｸﾞの範囲外をﾀｯﾁしたらﾀﾞｲｱﾛｸﾞを閉じる
		result.setCanceledOnTouchOutside(true);

		// 施設名称表示領域の最大幅を変更
		DisplayMetrics dm = AppCmm.getContext().getResources().getDisplayMetrics();
		// Both name fields get the same cap even though init always hides the second one.
		TextView text1 = (TextView)result.findViewById(R.id.poi_tip_name1);
		text1.setMaxWidth(dm.widthPixels - (int)(textMaxWidth * dm.density));
		TextView text2 = (TextView)result.findViewById(R.id.poi_tip_name2);
		text2.setMaxWidth(dm.widthPixels - (int)(textMaxWidth * dm.density));

		return result;
	}
	
	/**
	 * ﾀﾞｲｱﾛｸﾞ幅（px）の取得
	 * @return ﾀﾞｲｱﾛｸﾞの幅（px）
	 */
	public static int getWindowWidth() 
	{
		DisplayMetrics dm = AppCmm.getContext().getResources().getDisplayMetrics();
		// init uses this width both as the window width and to centre the popup on the tap point.
		return (int)(dlgLayoutWidth * dm.scaledDensity);
	}
	
	/**
	 * ﾀﾞｲｱﾛｸﾞの高さ（px）の取得
	 * @return ﾀﾞｲｱﾛｸﾞの高さ（px）
	 */
	public static int getWindowHeight()
	{
		DisplayMetrics dm = AppCmm.getContext().getResources().getDisplayMetrics();
		return (int)(dlgLayoutHeight * dm.scaledDensity);
	}

	/**
	 * 初期化処理
	 *  - Viewの使いまわし用
	 * @param x ﾀｯﾁした地点のx座標
	 * @param y ﾀｯﾁした地点のy座標
	 * @param info 地点ﾃﾞｰﾀ
	 * @param dlgStyle ﾀﾞｲｱﾛｸﾞのｽﾀｲﾙ
	 */
	public
	void init(float x, float y, final PointInfo info, final int dlgStyle)
	{
		// Any value other than STYLE_SET_INFO, including unknown ones, falls into default and uses
		// the from/to dialog.
		switch (dlgStyle) {
		case STYLE_SET_FRTO:
		case STYLE_SET_FROM:
		case STYLE_SET_TO:
		case STYLE_SET_CUSTOM:
		default:
			{
				// ﾀﾞｲｱﾛｸﾞ選択
				dlgActive = dlgFrTo;
				// The STYLE_SET_INFO branch leaves both fields unchanged, so they keep the point
				// from the previous from/to popup.
				lastPointInfo = info;
				curPointInfo = info;
				// Details are fetched only for type 5 points with a code; the task captures
				// curPointInfo as set on the line above.
				if ( (info.hasPoiCode()) && (info.getType() == 5) ) {
					// 施設コードを持っている場合は詳細情報を取得する
					new GetPoiDetailsTask().execute(info.getPoiCode());
				}
				
				// ｲﾍﾞﾝﾄ設定
				// 「到着地」ﾎﾞﾀﾝ
				View toBtn = dlgActive.findViewById(R.id.poi_tip_to);
				// Listeners are reassigned on every init because the dialog object is reused; each
				// handler closes the popup before acting.
				toBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlgActive.dismiss();
						setArrivePoint();
					}
				});
				// 「出発地」ﾎﾞﾀﾝ
				View frBtn = dlgActive.findViewById(R.id.poi_tip_fr);
				frBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlgActive.dismiss();
						setDepartPoint();
					}
				});
				// カスタムアクション用ﾎﾞﾀﾝ
				View cusBtn = dlgActive.findViewById(R.id.poi_tip_custom);
				cusBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlgActive.dismiss();
						setCustomPoint();
					}
				});

				// 「詳細」ﾎﾞﾀﾝ
				View detBtn = dlgActive.findViewById(R.id.poi_tip_detail);
				// The details button appears only for type 5 points that already carry details;
				// otherwise it is removed from the layout.
				if ( (info.getType() == 5) && (info.hasDetails()) ) {
					// 詳細情報を持っている場合にのみ「詳細」ﾎﾞﾀﾝを有効にする
					detBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A registered listener takes over showing details; without one, the
							// built-in details dialog opens with this style as its view type.
							if (mListener != null) {
								mListener.onShowDetails(curPointInfo);
							} else {
								showDetail(dlgStyle);
							}
						}
					});
					detBtn.setVisibility(View.VISIBLE);
				} else {
					detBtn.setVisibility(View.GONE);
				}
				
				// ﾀﾞｲｱﾛｸﾞのｽﾀｲﾙに応じてﾚｲｱｳﾄを修正
				AppStat.getViewMode();
				// updateLayout chooses which of the fr, to and custom buttons are shown for this
				// style.
				updateLayout(dlgStyle);
			}
			break;
		case STYLE_SET_INFO:
			{
				// ﾀﾞｲｱﾛｸﾞ選択
				dlgActive = dlgInfo;
				
				// ｲﾍﾞﾝﾄ設定
				// ｺﾞﾐ箱ﾏｰｸ
				View trush = dlgActive.findViewById(R.id.poi_tip_trush);
				trush.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlgActive.dismiss();
						// An index of 70 ('F') clears the departure point; any other index clears
						// the arrival point.
						AppCmm.setFromToPoiInfo(info.getIndex() == 70, null, false, false);
					}
				});
			}
			break;
		}
		
		// 施設名称の設定
		String placeName;
		// Type 4 takes the bus stop name; any type other than 5, 2 or 4 sets '-' so that a later
		// setName renames the point instead of setting it as from or to.
		if (info.getType() == 5) {
			placeName = info.getName();
		}
		else if (info.getType() == 2) {
			placeName = info.getName();
		} else if (info.getType() == 4) {
			placeName = info.getBusStopName();
		} else {
			// 地点情報無し
			placeName = info.getName();
			lastFrToSelected = '-';	// 名称設定で地点の名称を変更する
		}
		// The first name field shows the name and the second is always hidden.
		TextView text1 = (TextView)dlgActive.findViewById(R.id.poi_tip_name1);
		text1.setText(placeName);
		TextView text2 = (TextView)dlgActive.findViewById(R.id.poi_tip_name2);
		text2.setVisibility(View.GONE);
		// ﾀﾞｲｱﾛｸﾞの表示位置の設定
		WindowManager.LayoutParams params = dlgActive.getWindow().getAttributes();
		// With bottom-left gravity, x is measured from the left and y from the bottom. For
		// example, a tap at x=500 with width 400 gives x=300; on a 1920 px screen, a tap at y=1000
		// gives 920, so the bottom edge sits at the tap.
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		params.width = getWindowWidth();
		params.x = (int)x - params.width / 2;
		params.y = (int)(AppCmm.getScreenHeight() - y);
		dlgActive.getWindow().setAttributes(params);
		// ﾀﾞｲｱﾛｸﾞ設定
		dlgActive.getWindow().setFlags(
				WindowManager.LayoutParams. FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams. FLAG_NOT_FOCUSABLE);
	}
	
	/**
	 * POI吹き出しの移動
	 * @param offsetY 吹き出しの中心-ﾋﾟﾝまでの距離
	 */
	public void reinit(int offsetY)
	{
		// This recomputes the screen position of curPointInfo and raises the popup by offsetY+5
		// px. It always uses STYLE_SET_FRTO and reruns init, which also resets lastPointInfo and
		// may start another details fetch.
		float[] pos = AppCmm.getMapView().getScreenPosition(curPointInfo.getLatLon());
		init((int)pos[0], (int)pos[1] - (offsetY + 5), curPointInfo, STYLE_SET_FRTO);
	}

	/**
	 * ﾀﾞｲｱﾛｸﾞのﾚｲｱｳﾄを修正
	 * @param dlgStyle ﾀﾞｲｱﾛｸﾞのｽﾀｲﾙ
	 */
	private void updateLayout(int dlgStyle)
	{
		View fr = dlgActive.findViewById(R.id.poi_tip_fr);
		View to = dlgActive.findViewById(R.id.poi_tip_to);
		View custom = dlgActive.findViewById(R.id.poi_tip_custom);
		// Styles without a case here, such as STYLE_SET_INFO, leave the buttons as they were.
		switch (dlgStyle) {
		case STYLE_SET_FRTO:
			fr.setVisibility(View.VISIBLE);
			to.setVisibility(View.VISIBLE);
			custom.setVisibility(View.GONE);
			break;
		case STYLE_SET_FROM:
			fr.setVisibility(View.VISIBLE);
			to.setVisibility(View.GONE);
			custom.setVisibility(View.GONE);
			break;
		case STYLE_SET_TO:
			fr.setVisibility(View.GONE);
			to.setVisibility(View.VISIBLE);
			custom.setVisibility(View.GONE);
			break;
		case STYLE_SET_CUSTOM:
			fr.setVisibility(View.GONE);
			to.setVisibility(View.GONE);
			custom.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 目的地を設定する
	 */
	private void setArrivePoint()
	{
		// In route display, the user is asked to confirm a re-search. In spot selection mode, a
		// "to" URL is returned and the activity closes. Otherwise 'T' is recorded, the old map
		// point is cleared and a search starts with this arrival point.
		if (AppStat.isRouteSearchMode()) {
			// ﾙｰﾄ表示中は再検索が必要か確認する
			showUpdateRouteDialog(false);	// 到着地
			
		} else if (AppStat.getSpotSelectType() > 0) {
			// ﾙｰﾄ検索の始点or終点を設定する
			Invoke.appendReturnURL(curPointInfo.toInvokeURLString("to"));
			AppCmm.getActivity().finish();
		} else {
			lastFrToSelected = 'T';	// 目的地
			// 前回の情報を削除
			AppCmm.getMapView().clearPointInfo();
			// ﾙｰﾄ検索実行
			AppCmm.setFromToPoiInfo(false, curPointInfo, true, true);
			AppCmm.setPinShowing(false);
			AppCmm.postShowView( 1 );
			// The listener is notified only on the plain search path; the confirmation path
			// notifies it after Yes.
			if (mListener != null) {
				mListener.onPointSelected(curPointInfo);
				mListener = null;
			}
		}
	}
	
	/**
	 * 出発地を設定する
	 */
	private void setDepartPoint()
	{
		// This mirrors setArrivePoint with "fr", 'F' and the departure side.
		if (AppStat.isRouteSearchMode()) {
			// ﾙｰﾄ表示中は再検索が必要か確認する
			showUpdateRouteDialog(true);	// 出発地
			
		} else if (AppStat.getSpotSelectType() > 0) {
			// ﾙｰﾄ検索の始点or終点を設定する
			Invoke.appendReturnURL(curPointInfo.toInvokeURLString("fr"));
			AppCmm.getActivity().finish();
		} else {
			lastFrToSelected = 'F';	// 出発地
			// 前回の情報を削除
			AppCmm.getMapView().clearPointInfo();
			// ﾙｰﾄ検索実行
			AppCmm.setFromToPoiInfo(true, curPointInfo, true, true);
			AppCmm.setPinShowing(false);
			AppCmm.postShowView( 1 );
			if (mListener != null) {
				mListener.onPointSelected(curPointInfo);
				mListener = null;
			}
		}
	}
	
	/**
	 * カスタムポイント選択
	 */
	private void setCustomPoint()
	{
		// Outside spot selection mode, the custom action does nothing.
		if (AppStat.getSpotSelectType() > 0) {
			// ﾙｰﾄ検索の始点or終点を設定する
			Invoke.appendReturnURL(curPointInfo.toInvokeURLString("x"));
			AppCmm.getActivity().finish();
		}
	}

	/**
	 * ダイアログの表示
	 */
	public void show()
	{
		// Call init before this; before the first init there is no dialog to show.
		if (dlgActive != null) {
			dlgActive.show();
		}
	}

	/**
	 * ﾀﾞｲｱﾛｸﾞの表示状態を取得する
	 * @return true:表示中, false:非表示中
	 */
	public boolean isShowing()
	{
		if ((dlgActive != null) && (dlgActive.isShowing())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * ダイアログを非表示にする
	 * @param isCancel true:非表示に伴い地点選択情報も消去する、false:消去しない
	 */
	public void dismiss(boolean isCancel)
	{
		// Passing false installs a null listener. This drops an earlier cancel listener, so a
		// reused dialog closed by a button does not clear the map point.
		if (dlgActive != null) {
			DialogInterface.OnDismissListener dismissListener = null;
			if (isCancel) {
				dismissListener = new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						AppCmm.getMapView().clearPointInfo();
					}
				};
			}
			dlgActive.setOnDismissListener(dismissListener);
			dlgActive.dismiss();
		}
	}
	
	/**
	 * 前回の地点情報を取得する
	 * @return 前回の地点情報
	 */
	public PointInfo getLastPointInfo()
	{
		return lastPointInfo;
	}

	/**
	 * 施設詳細を表示する
	 *  @param viewType 表示元のview type
	 */
	public void showDetail(int viewType)
	{
		// 地点選択ﾀﾞｲｱﾛｸﾞを非表示にする
		if (dlgActive != null) {
			// The popup is closed before the details dialog opens, so the two are never shown
			// together.
			dlgActive.dismiss();
		}
		if (dlgPoiDetail != null) {
			dlgPoiDetail.setViewType(viewType);
			dlgPoiDetail.show(curPointInfo);
		}
	}
	
	/**
	 * 名称の設定
	 * @param name 指定された名称
	 */
	public void setName(String name) {
		// This does nothing once lastPointInfo is null. '-' renames the point in place as type 6
		// and updates the label. Otherwise it sets a copy carrying the new name as the departure
		// point for 'F' and as the arrival point for any other value, including 0, then clears
		// lastPointInfo so later calls do nothing.
		if (lastPointInfo != null) {
			if (lastFrToSelected == '-') {
				lastPointInfo.setTypeAndName(6, name);
				TextView text1 = (TextView)dlgActive.findViewById(R.id.poi_tip_name1);
				text1.setText(name);
			}
			else {
				PointInfo info = new PointInfo(name, lastPointInfo.getType(), lastPointInfo.getLatLon(), 0);
				AppCmm.setFromToPoiInfo(lastFrToSelected == 'F', info, false, true);
				lastPointInfo = null;
			}
		}
	}
	
	/**
	 * ﾙｰﾄ検索のやり直しが必要か確認する
	 * @param isStart true:出発地を設定する, false:到着地を設定する
	 */
	private void showUpdateRouteDialog(final boolean isStart)
	{
		// 前回の出発地・目的地の名称を取得し、更新する方を置き換える
		String fromStr = Search.getRouteSearch().getFromPoint().getName();
		// The message shows the current route, with the side being changed replaced by the name of
		// curPointInfo.
		String toStr = Search.getRouteSearch().getToPoint().getName();
		if (isStart) {
			fromStr = curPointInfo.getName();
		}
		else {
			toStr = curPointInfo.getName();
		}
		String manyStr = AppCmm.getString(R.string.route_summary_split_lines, fromStr, toStr)
				+ "\n\n" + AppCmm.getString(R.string.route_research_confirm)
				+ "\n\n" + AppCmm.getString(R.string.route_research_confirm_hint);

        // Yes updates the point without an immediate search, notifies the listener once and runs
        // the re-search task; No only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(AppCmm.getActivity(), jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog)
                .setTitle(R.string.route_research_title)
                .setMessage(manyStr)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_yes, new DialogInterface.OnClickListener( )
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // 地点情報の変更
                        AppCmm.setFromToPoiInfo(isStart, curPointInfo, false, true);
                        if (mListener != null) {
                            mListener.onPointSelected(curPointInfo);
                            mListener = null;
                        }

                        // ﾙｰﾄ再検索
                        new UpdateRouteSearchTask().execute();
                    }
                })
                .setNegativeButton(jp.co.draralor.map.R.string.cmn_no, null)
                .create( );
        dialog.show();
	}
	
	/**
	 * ﾙｰﾄ検索のやり直しを実行する
	 */
	private class UpdateRouteSearchTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * This is true only for the task that raised the busy flag, so only that task lowers it.
		 */
		private boolean mOwnsBusy = false;

		@Override
		protected Integer doInBackground(Void... params) {
			// When busy, this returns null, which onPostExecute reports as a failed search.
			if (CommModuleIF.isBusy()) return null;
			CommModuleIF.setThreadBusyFlag(true);
			mOwnsBusy = true;
			// ﾙｰﾄ再検索
			return Search.research();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mOwnsBusy) CommModuleIF.setThreadBusyFlag(false);

			// Only a result of 0 counts as success; null or any other value shows the failure
			// message.
			if (result != null && result.intValue() == 0) {
				// 前回の情報を削除
				AppCmm.getMapView().clearPointInfo();
				AppCmm.setPinShowing(false);
				AppCmm.postShowView(6);
			} else {
				StatusMsg.putFlushMessage(R.string.msg_transit_search_failed);
				AppCmm.postShowView( 1 );
			}
		}
	}
	
	/**
	 * 施設コードから施設情報を取得する
	 */
	private class GetPoiDetailsTask extends AsyncTask<String, Void, PointInfo> {

		private boolean mOwnsBusy = false;
		/**
		 * This captures the point current when the task was created, so the result can be checked
		 * against it later.
		 */
		private final PointInfo mTarget = curPointInfo;

		@Override
		protected PointInfo doInBackground(String... params) {
			if (CommModuleIF.isBusy()) return null;
			CommModuleIF.setThreadBusyFlag(true);
			mOwnsBusy = true;
			// 施設情報取得
			return PoiLib.getSpotDetails(params[0]);
		}

		@Override
		protected void onPostExecute(PointInfo result) {
			if (mOwnsBusy) CommModuleIF.setThreadBusyFlag(false);

			// The result is discarded if the fetch failed, was skipped as busy, or init has since
			// moved to another point.
			if (result != null && curPointInfo == mTarget) {
				// 取得した施設情報を保持する
				curPointInfo = result;
				// 「詳細」ﾎﾞﾀﾝを有効にする
				ImageView infoLink = (ImageView)dlgActive.findViewById(R.id.poi_tip_detail);
				if (infoLink != null) {
					infoLink.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public
	static int getStyleFromSelectType(int selectType)
	{
		// Select types 1 to 4 map to from/to styles; any other value gives STYLE_SET_INFO, which
		// shows the delete dialog.
		switch (selectType)
		{
		case 1:	return STYLE_SET_FROM;
		case 2:	return STYLE_SET_TO;
		case 3:	return STYLE_SET_FRTO;
		case 4:	return STYLE_SET_CUSTOM;
		}
		return STYLE_SET_INFO;
	}

	public
	void setListener(Listener listener)
	{
		mListener = listener;
	}

	public
	interface Listener {
		/**
		 * Called after a point is set as departure or arrival, except on the spot selection path,
		 * which finishes the activity instead.
		 */
		void onPointSelected(PointInfo point);

		/**
		 * Called from the details button instead of opening the built-in details dialog.
		 */
		void onShowDetails(PointInfo point);
	}
}
