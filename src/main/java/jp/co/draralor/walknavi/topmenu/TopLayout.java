/*
 * Builds and drives the top menu of the map screen. It covers the departure and arrival labels,
 * the switch between the plain name-search bar and the departure/arrival entry layer, route
 * search, date-time settings and the center cross. Route endpoints live in Search, and
 * drawFromToInfo re-reads them to redraw map marks, label texts, pin icons and the center image
 * whenever they change. The static locHome field carries a map position from notifyHomeLocation or
 * notifyFromToUpdated until initViews moves the map there, or until a pin animation or pin-area
 * tap clears it. All state is static, so initViews must run before the listeners or notify methods
 * touch views.
 */
package jp.co.draralor.walknavi.topmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.SpeechInput;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.suggest.SuggestDialog;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStat;
import jp.co.draralor.walknavi.BaseLayout;
import jp.co.draralor.walknavi.routesearch.DatetimeDialog;
import jp.co.draralor.walknavi.routesearch.RouteSearchSettingsDialog;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.ui.TextFactory;
import jp.co.draralor.walknavi.user.UserSupportManager;
import jp.co.draralor.walknavi.vmap.R;

public class TopLayout {
	private static int logId;
	/**
	 * Kept so exchangeFromTo can end a swap still in progress before starting a new one; it is
	 * replaced with a fresh set on each swap.
	 */
	private static AnimatorSet switchAnimatorSet = new AnimatorSet();
	private static LatLon locHome = null; // 地図画面の復帰位置

	/**
	 * These sizes feed ContextUtils.getDrawable for label icons and getPixelsFromDp for the flying
	 * pin.
	 */
	private static int frtoLabelWidth  = 30; // 出発/到着ラベルサイズ
	private static int frtoLabelHeight = 30;
	private static int frtoPinWidth    = 28; // フロートピンサイズ
	private static int frtoPinHeight   = 35;

	/**
	 * ログIdを設定します。
	 *
	 * @param logId ログId
	 */
	public static void setLogId(int logId) {
		TopLayout.logId = logId;
	}

	/**
	 * トップレイアウトの初期化処理です。
	 */
	public static void initViews() {
		// The three labels are looked up again on each call rather than cached, so every method
		// works on whatever views the layout currently holds.
		TextView fromText = (TextView) AppCmm.findViewById(R.id.fromTextView);
		TextView toText = (TextView) AppCmm.findViewById(R.id.toTextView);
		TextView toText2 = (TextView) AppCmm.findViewById(R.id.toTextView2);
		Context context = fromText.getContext();

		MapView mapView = AppCmm.getMapView();

		// 出発地ボタン
		fromText.setOnTouchListener(getFromToOnTouchListener(true));

		// 到着地ボタン
		toText.setOnTouchListener(getFromToOnTouchListener(false));

		// 目的地を設定ボタン(目的地未設定時)
		toText2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] excludeCategories = ThemeManager.getTheme(AppPrefFile.getAppTheme()).getSuggestItems();
				SuggestDialog.show(AppCmm.getActivity().getSupportFragmentManager(),
						Search.getToPoint(), 1, excludeCategories);
			}
		});
		// 目的地を設定ボタンのテーマ色変更
		toText2.setTextColor(ContextCompat.getColor(context, ThemeManager.getTheme(AppPrefFile.getAppTheme()).get("COLOR_ACCENT")));
		toText2.setCompoundDrawables(ContextUtils.getDrawable(context,
				ThemeManager.getTheme(AppPrefFile.getAppTheme()).get("ICON_TOP_SEARCH"), frtoLabelWidth), null, null, null);

		// 音声認識ボタン
		View speechButton = AppCmm.findViewById(R.id.speechInput);
		// The speech button is shown only when the DBG_SPEECH_INP preference flag is on; otherwise
		// it takes no space (GONE).
		speechButton.setVisibility(AppPrefFile.getDbg("DBG_SPEECH_INP") ? View.VISIBLE : View.GONE);
		speechButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SpeechInput.start(AppCmm.getActivity(), 2, "");
			}
		});

		// 出発地/到着地かんたん指定ボタン
		boolean fromToLayerVisible = Search.getFromPoint() != null || Search.getToPoint() != null;
		showFromToLayer(fromToLayerVisible);

		// 「出発地／到着地をかんたん指定」ボタン
		View.OnClickListener showFromToButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFromToLayer(true);
			}
		};
		AppCmm.findViewById(R.id.btnShowFrTo).setOnClickListener(showFromToButtonListener);

		// 戻るボタン
		View.OnClickListener hideFromToButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFromToLayer(false);
			}
		};
		AppCmm.findViewById(R.id.btnHideFrTo).setOnClickListener(hideFromToButtonListener);

		// 出発地、到着地ラベルの表示
		drawFromToInfo();

		// 出発地、到着地の切り替え
		View.OnClickListener switchButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exchangeFromTo();
			}
		};
		AppCmm.findViewById(R.id.switchButton).setOnClickListener(switchButtonListener);

		// 検索ボタン
		View.OnClickListener searchRouteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Parameters are collected and the route number reset to 1 before run(), so each
				// search starts from the first route.
				Search.setSearchParams();
				Search.setRouteNumber(1);
				Search.run();
				FirebaseAnalytics.getInstance(AppCmm.getActivity()).logEvent("begin_search", null);
				UserSupportManager.addSearchCount(AppCmm.getContext());
			}
		};
		AppCmm.findViewById(R.id.searchRouteButton).setOnClickListener(searchRouteListener);

		// 時刻設定ボタン
		View.OnClickListener routeTimeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while CommModuleIF reports busy, so the dialog cannot open
				// during an operation in progress.
				if (CommModuleIF.isBusy()) {
					return;
				}
				DatetimeDialog dialog = new DatetimeDialog();
				if (Search.getDatetime() != null) {
					// Only year, month, day, hour and minute are copied into a fresh Calendar, so
					// the dialog works on a copy rather than the Calendar held by Search.
					Calendar temp = Calendar.getInstance();
					Calendar searchDatetime = Search.getDatetime();
					temp.set(searchDatetime.get(Calendar.YEAR), searchDatetime.get(Calendar.MONTH),
							searchDatetime.get(Calendar.DAY_OF_MONTH), searchDatetime.get(Calendar.HOUR_OF_DAY),
							searchDatetime.get(Calendar.MINUTE));
					dialog.setDatetime(temp);
				}
				dialog.setListener(new DatetimeDialog.Listener() {
					@Override
					public void onDatetimeSet(Calendar calendar, int searchType) {
						Search.setDatetime(calendar);
						Search.setDatetimeType(searchType);
						TextView timeZoneText = (TextView) AppCmm.findViewById(R.id.route_datetime_text);
						// The label is looked up again when the user confirms, because the dialog
						// may finish after the layout has changed; a missing view is skipped.
						if (timeZoneText != null) {
							timeZoneText.setText(createDatetimeString(calendar, searchType));
						}
					}
				});
				dialog.show(AppCmm.getActivity().getSupportFragmentManager(), "DatetimeDialog");
			}
		};
		AppCmm.findViewById(R.id.routeTimeSettings).setOnClickListener(routeTimeListener);

		// その他リスト
		View.OnClickListener routeOtherListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RouteSearchSettingsDialog().show(AppCmm.getActivity().getSupportFragmentManager(),
						"RouteSearchSettingsDialog");
			}
		};
		AppCmm.findViewById(R.id.routeOtherSettings).setOnClickListener(routeOtherListener);

		// 中心十字線表示
		int visibility = AppPrefFile.isCenterCrossOn() ? View.VISIBLE : View.INVISIBLE;
		AppCmm.findViewById(R.id.centerCross).setVisibility(visibility);
		// Point info and any route on the map are cleared each time the top menu is built.
		mapView.clearPointInfo();
		mapView.clearRoute();

		// 地図画面の位置復帰
		if (locHome != null) {
			// The move is posted rather than run at once, and locHome is nulled only after moving,
			// so a later notifyHomeLocation can register a new position.
			AppCmm.postTaskAction(new Runnable() {
				@Override
				public void run() {
					AppCmm.getMapView().moveTo(locHome);
					locHome = null;
				}
			});
		}
	}

	/**
	 *  ホーム画面の位置を通知する
	 *
	 * @param latLon 位置
	 */
	public static void notifyHomeLocation(LatLon latLon) {
		// 登録しようとする現在地の登録が済んでなければ登録する
		if (locHome == null) {
			locHome = latLon;
		}
	}

	/**
	 * 出発地もしくは到着地が更新されたことを通知する
	 *
	 * @param latLon 位置
	 */
	public static void notifyFromToUpdated(LatLon latLon) {
		// The position is stored even when not in view mode 1, so it still takes effect at the
		// next initViews; the redraw itself happens only in mode 1.
		locHome = latLon;
		if (AppStat.getViewMode() != 1) {
			return;
		}
		drawFromToInfo();
		boolean fromToLayerVisible = Search.getFromPoint() != null || Search.getToPoint() != null;
		showFromToLayer(fromToLayerVisible);
	}

	/**
	 * センタークロス表示
	 *
	 * @param flag true=表示する
	 *             false=表示しない
	 */
	public static void notifyCenterCrossVisible(boolean flag) {
		// Outside view mode 1 the request is dropped, and the visibility is not stored here.
		// Inside it, the work is posted and any exception is logged rather than thrown.
		if (AppStat.getViewMode() == 1) {
			AppCmm.postTaskAction(new Runnable() {
				@Override
				public void run() {
					try {
						int visibility = flag ? View.VISIBLE : View.GONE;
						AppCmm.findViewById(R.id.centerCross).setVisibility(visibility);
						drawFromToInfo();
					} catch (Exception e) {
						LogEx.putAppErrorLogF("notifyCenterCrossVisible : " + e.toString());
					}
				}
			});
		}
	}

	/**
	 * 出発地、または、到着地のラベルにアイコンをセットします
	 *
	 * @param context App Activity の Context
	 * @param textView	アイコンをセットする TextView
	 * @param selected	true=ピン画像、false=空のピン画像
	 */
	private static void setImageInFromToText(Context context, TextView textView, boolean selected) {
		// The view id picks start or goal art, and selected picks the filled pin or the empty one.
		// The size is 70% of the pin constants: (int)(28 * 0.7f) = 19 wide and (int)(35 * 0.7f) =
		// 24 high.
		textView.setCompoundDrawables(ContextUtils.getDrawable(context,
				(textView.getId() == R.id.fromTextView) ? (selected ? R.drawable.mappoint_style01_start_1 : R.drawable.mappoint_style01_empty_start_1) :
						(selected ? R.drawable.mappoint_style01_goal_1 : R.drawable.mappoint_style01_empty_goal_1),
				(int)(frtoPinWidth * 0.7f), (int)(frtoPinHeight * 0.7f)), null, null, null);
		textView.setCompoundDrawablePadding(10);
	}

	/**
	 * 出発地・到着地ボタンにリスナーを設定する
	 *
	 * @param isFrom true=出発地のボタン false=到着地のボタン
	 */
	private static View.OnTouchListener getFromToOnTouchListener(final boolean isFrom) {
		// Only ACTION_DOWN is handled and consumed; other actions return false, so a single press
		// triggers at most one action.
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN 時のみ処理する
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					TextView fromText = (TextView) AppCmm.findViewById(R.id.fromTextView);
					// The split uses the departure label's width for both labels. For example,
					// with a 500-wide label, a touch at x = 101 opens the suggest dialog, while x
					// = 100 or less counts as the pin-icon area.
					if ((int)(event.getX()) > fromText.getWidth() * 0.2f) {
						if (isFrom) {
							// 出発地の切り替え
							int[] excludeCategories = ThemeManager.getTheme(AppPrefFile.getAppTheme()).getSuggestItems();
							SuggestDialog.show(AppCmm.getActivity().getSupportFragmentManager(),
									Search.getFromPoint(), 2, excludeCategories);
						} else {
							// 到着地の切り替え
							int[] excludeCategories = ThemeManager.getTheme(AppPrefFile.getAppTheme()).getSuggestItems();
							SuggestDialog.show(AppCmm.getActivity().getSupportFragmentManager(),
									Search.getToPoint(), 3, excludeCategories);
						}
					} else {
						// ラベルボタン以外（＝pinマークボタン領域）エリアを押したら地図画面をそこに位置復帰
						// ただしアニメーション時は無視（重なって混乱するため）
						LatLon latLon;
						if (isFrom) {
							latLon = Search.getFromLatLon();
						} else {
							latLon = Search.getToLatLon();
						}
						// If the endpoint is set, the map simply recenters on it, after cancelling
						// auto-compass mode 2 so the move is not overridden.
						if (latLon != null) {
							if (AppPrefFile.getAutoCompassMode() == 2) {
								AppCmm.cancelAutoCompassMapMode();
							}
							AppCmm.getMapView().moveTo(latLon);
						} else {
							// If the endpoint is unset, the fly-in animation starts unless one is
							// already running, and locHome is dropped so a pending home return
							// cannot pull the map away.
							if (!CommModuleIF.isAnimationBusy()) {
								startFromToAnimateSetting(isFrom);
								locHome = null;
							}
						}
					}
					return true;
				}

				return false;
			}
		};
	}

	/**
	 * 出発地と到着地の切り替え
	 */
	private static void exchangeFromTo() {
		final TextView fromText = (TextView) AppCmm.findViewById(R.id.fromTextView);
		final TextView toText = (TextView) AppCmm.findViewById(R.id.toTextView);
		final String fromName = fromText.getText().toString();
		final String toName = toText.getText().toString();
		// Ending a running set fires its end listener at once, which commits that earlier swap
		// before the new one is set up.
		if (switchAnimatorSet.isRunning()) {
			switchAnimatorSet.end();
		}
		// Equal texts, including both empty, skip the animation, so nothing is swapped.
		if (fromName.equals(toName)) {
			return;
		}
		// Both views slide to each other's Y position; the end listener then swaps the texts and
		// restores the original Y values. The views stay in place with exchanged contents, and
		// Search.switchPoints plus drawFromToInfo bring data and map marks into line.
		final float fromY = fromText.getY();
		final float toY = toText.getY();
		ObjectAnimator animFrom = ObjectAnimator.ofFloat(fromText, "y", toY);
		animFrom.setInterpolator(new AnticipateInterpolator());
		animFrom.setDuration(250);
		ObjectAnimator animTo = ObjectAnimator.ofFloat(toText, "y", fromY);
		animTo.setInterpolator(new AnticipateInterpolator());
		animTo.setDuration(250);
		animTo.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				fromText.setText(toName);
				toText.setText(fromName);
				fromText.setY(fromY);
				toText.setY(toY);
				Search.switchPoints();
				drawFromToInfo();
			}
		});
		switchAnimatorSet = new AnimatorSet();
		switchAnimatorSet.playTogether(animFrom, animTo);
		switchAnimatorSet.start();
	}

	/**
	 * 出発地/到着地入力レイヤー切り替え
	 *
	 * @param flag true=出発地/到着地入力 false=通常
	 */
	private static void showFromToLayer(boolean flag) {
		// Both branches set the three menu views' visibility and pass a menu height to
		// BaseLayout.alignMapItems: 138 dp with the entry layer and 48 dp without. The label
		// height is 56 dp in both cases.
		Context context = AppCmm.findViewById(R.id.topMenuByName).getContext();
		int height = 0;
		int labelheight = 0;
		if (flag) {	// 出発地/到着地入力時
			AppCmm.findViewById(R.id.topMenuByName).setVisibility(View.GONE);
			AppCmm.findViewById(R.id.topMenuFrTo).setVisibility(View.VISIBLE);
			AppCmm.findViewById(R.id.topMenuRouteSettings).setVisibility(View.VISIBLE);
			height = ContextUtils.getPixelsFromDp(context, 138);
			labelheight = ContextUtils.getPixelsFromDp(context, 56);
		} else {	// 通常
			AppCmm.findViewById(R.id.topMenuByName).setVisibility(View.VISIBLE);
			AppCmm.findViewById(R.id.topMenuFrTo).setVisibility(View.GONE);
			AppCmm.findViewById(R.id.topMenuRouteSettings).setVisibility(View.GONE);
			height = ContextUtils.getPixelsFromDp(context, 48);
			labelheight = ContextUtils.getPixelsFromDp(context, 56);
		}
		BaseLayout.alignMapItems(AppPrefFile.isZoomDispOn(), height, labelheight);
		// After realigning, the home position is re-centered and any POI popup is dismissed.
		MapView.setHomePositionToCenter();
		AppCmm.dismissPoiPopup(false);
	}

	/**
	 * 出発地、到着地マーク、ラベルをセットする
	 */
	private static void drawFromToInfo() {
		TextView fromText = (TextView) AppCmm.findViewById(R.id.fromTextView);
		TextView toText = (TextView) AppCmm.findViewById(R.id.toTextView);
		TextView toText2 = (TextView) AppCmm.findViewById(R.id.toTextView2);
		Context context = fromText.getContext();
		MapView mapView = AppCmm.getMapView();
		PointInfo pFrom = Search.getFromPoint();
		PointInfo pTo = Search.getToPoint();
		int idCenterImage;
		// Each of the four endpoint combinations draws or clears both map marks and both label
		// texts. Only the both-set case requests a render here, and only the departure-only case
		// uses the _g center image; the other cases use _r.
		if (pFrom != null && pTo != null) {	// 出発地、到着地あり
			mapView.drawFromPoint(pFrom.getLatLon(), false);
			mapView.drawToPoint(pTo.getLatLon(), false);
			mapView.requestRender();
			fromText.setText(pFrom.getName());
			toText.setText(pTo.getName());
			idCenterImage = R.drawable.mapitem_style01_middlecircle;
		} else if (pFrom != null) {	// 出発地あり
			mapView.drawFromPoint(pFrom.getLatLon(), false);
			mapView.clearTo();
			fromText.setText(pFrom.getName());
			toText.setText("");
			idCenterImage = R.drawable.mapitem_style01_middlecircle_g;
		} else if (pTo != null) {	// 到着地あり
			mapView.drawToPoint(pTo.getLatLon(), false);
			mapView.clearFrom();
			fromText.setText("");
			toText.setText(pTo.getName());
			idCenterImage = R.drawable.mapitem_style01_middlecircle_r;
		} else {	// 出発地、到着地未設定
			mapView.clearFrom();
			mapView.clearTo();
			fromText.setText("");
			toText.setText("");
			idCenterImage = R.drawable.mapitem_style01_middlecircle_r;
		}
		// かんたん指定ボタン
		toText2.setText(toText.getText());
		/* ポイント画像を指定  未設定→ピン画像、設定済み→empty_start/goal */
		setImageInFromToText(context, fromText, pFrom == null);
		setImageInFromToText(context, toText, pTo == null);
		// 中心十字マーク画像
		((ImageView) AppCmm.findViewById(R.id.centerImageView)).setImageResource(idCenterImage);
	}

	/**
	 * 出発地/到着地入力時のアニメーション
	 *
	 * @param from  true=出発地アニメーション false=到着地アニメーション
	 */
	private static void startFromToAnimateSetting(final boolean from){
		TextView fromTextView = (TextView) AppCmm.findViewById(R.id.fromTextView);
		TextView toTextView = (TextView) AppCmm.findViewById(R.id.toTextView);
		Context context = fromTextView.getContext();
		// The busy flag is set first, so pin-area taps ignore repeats during the 800 ms flight.
		// Every exit path clears it: the missing-layer return and onAnimationEnd.
		CommModuleIF.setAnimationBusyFlag(true);
		// アニメーション設定
		final int width = ContextUtils.getPixelsFromDp(context, frtoPinWidth);
		final int height = ContextUtils.getPixelsFromDp(context, frtoPinHeight);
		TextView textView;
		int pinId;
		if (from) {
			textView = fromTextView;
			pinId = R.drawable.mappoint_style01_start_1;
		} else {
			textView = toTextView;
			pinId = R.drawable.mappoint_style01_goal_1;
		}
		// The label shows the empty pin while the full pin flies out of it.
		setImageInFromToText(context, textView, false);
		final int[] screenPos = new int[2];
		// The pin starts at the label's window position, placed via margins inside
		// animation_layer.
		textView.getLocationInWindow(screenPos); // ウィンドウ内の位置を取得
		final int x = screenPos[0];
		final int y = screenPos[1];
		ImageView markPin = new ImageView(AppCmm.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		lp.width = width;
		lp.height = height;
		markPin.setLayoutParams(lp);
		markPin.setImageResource(pinId);
		final LinearLayout animationLayer = (LinearLayout) AppCmm.findViewById(R.id.animation_layer);
		if (animationLayer == null) {
			CommModuleIF.setAnimationBusyFlag(false);
			return;
		}
		animationLayer.addView(markPin);
		// The offsets land the pin's bottom center on the map home position. For example, homeposX
		// 540, x 40 and width 84 give 540 - 40 - 42 = 458; height is subtracted whole, so the
		// pin's tip touches the point.
		float x1 = MapView.getHomeposX() - x - width / 2;
		float y1 = MapView.getHomeposY() - y - height;
		TranslateAnimation moving = new TranslateAnimation(0, x1, 0, y1);
		// Fill-after keeps the pin at its target until onAnimationEnd removes every child of the
		// layer.
		moving.setFillAfter(true);
		moving.setDuration(800);
		moving.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				if(animationLayer.getChildCount()>0){
					animationLayer.removeAllViews();
				}
				CommModuleIF.setAnimationBusyFlag(false);
				// The type code passed to searchFromToPoiName differs for departure and arrival;
				// the name lookup runs at the home-position coordinate reached by the pin.
				int type = from ? 70 : 84;
				AppCmm.searchFromToPoiName(AppCmm.getLatLngAtHomePosition(), type);
				locHome = null;
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
		markPin.startAnimation(moving);
	}

	/**
	 * 日時文字列を作成する
	 *
	 * @param calendar	時刻
	 * @param searchType 検索種別
	 * @return  日時文字列
	 */
	private static String createDatetimeString(Calendar calendar, int searchType) {
		// The Calendar is compared to the current time at minute precision. For example, 10:15:42
		// now and 10:15:07 selected both become 10:15:00 and compare equal.
		Calendar now = Calendar.getInstance();
		// This changes the caller's calendar: its seconds and milliseconds become 0. The "depart now"
		// text is used only when searchType is 0 and the times compare equal.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		if (calendar.compareTo(now) == 0 && searchType == 0) {
			return AppCmm.getString(R.string.route_datetime_depart_now);
		}
		// Every other case, including a later time or a nonzero searchType, is formatted by
		// TextFactory.
		return TextFactory.createSearchDatetime(AppCmm.getActivity(), calendar, searchType);
	}
}
