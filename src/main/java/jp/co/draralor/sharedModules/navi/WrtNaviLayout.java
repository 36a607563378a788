/*
 * Builds and drives the walking-navigation screen. initNaviViews wires the views and listeners and
 * caches them in static fields, which the setters later update as guidance advances, so it must
 * run before any setter. The guide list lives in a bottom sheet whose expanded and collapsed
 * states move the map viewport's bottom edge. toggleNaviGuideList hides or restores that sheet,
 * saving the zoom and bottom margin on hide and reusing them on show.
 */
package jp.co.draralor.sharedModules.navi;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.libs.comm.TextSpeech;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModuleIF.NaviModuleIF;
import jp.co.draralor.sharedModules.ui.MapSheetBehaviorCompat;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.FirebaseManager;
import jp.co.draralor.walknavi.vmap.R;

public class WrtNaviLayout {
    private static int marginTop;
    private static int marginBottom;
    /**
     * -1 means the peek height has not been measured yet; because the field is static, the first
     * measurement is reused by every later initNaviViews call.
     */
    private static int NAVI_GUIDE_PEEK_HEIGHT = -1;
    /**
     * Kept in a static field so the demo button's visibility survives a rebuild of the views;
     * initNaviViews reapplies it.
     */
    private static boolean demoBtnVisible;
    private static int demoToggleClickCount;
    private static long demoToggleLastClickTime;

    private static int guideListHeight;

    private static LinearLayout layoutNaviGuideList;

    private static TextView naviDistance, naviInfo;
    private static ImageView naviCourseImage;

    private static ListView listNaviGuide;
    private static WrtAdapter adapterNaviGuide;

    private static float oldZoomLevel;
    public static boolean showWarning;

    public static void initNaviViews() {
        Activity activity = AppCmm.getActivity();
        layoutNaviGuideList = NaviModuleIF.findViewById(R.id.navi_guide);

        NaviModuleIF.setBackButtonOnClickListener(R.id.navi_back_button);
        // Converts 44 scaled pixels to device pixels; this is the top margin passed to
        // alignMapItems.
        marginTop = (int) (44 * activity.getResources().getDisplayMetrics().scaledDensity);

        // Five quick taps on the guide box toggle the demo button
        NaviModuleIF.findViewById(R.id.navi_guide_box_frame).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        final long now = SystemClock.elapsedRealtime();
                        // Taps more than 1000 ms apart restart the count. For example, taps at 0,
                        // 400, 800, 1200 and 1600 ms reach five and flip the button, while a 1100
                        // ms gap resets the count to 0 before the increment makes it 1.
                        if (now - demoToggleLastClickTime > 1000) {
                            demoToggleClickCount = 0;
                        }
                        demoToggleLastClickTime = now;
                        demoToggleClickCount++;
                        if (demoToggleClickCount >= 5) {
                            demoToggleClickCount = 0;
                            demoBtnVisible = !demoBtnVisible;
                            NaviModuleIF.findViewById(R.id.navi_start_demo).setVisibility(demoBtnVisible ? View.VISIBLE : View.GONE);
                        }
                    }
                });

        NaviModuleIF.findViewById(R.id.navi_start_demo).setVisibility(demoBtnVisible ? View.VISIBLE : View.GONE);

        ImageView imgViewDemo = NaviModuleIF.findViewById(R.id.navi_start_demo);
        imgViewDemo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isSim = NaviModuleIF.isNaviSimMode();

                // The icon is chosen from the mode before the switch. It therefore equals
                // getDemoImage of the negated new mode, matching the initial icon set below from
                // the negated current mode.
                imgViewDemo.setImageResource(WrtImage.getDemoImage(isSim));

                // Guidance is stopped before either view is shown, so the simulated and real
                // sessions never run together.
                WrtNavi.naviStop();

                if (!isSim) {
                    NaviModuleIF.cancelAutoCompassMapMode();
                    NaviModuleIF.showWalkNaviSimView();
                } else {
                    NaviModuleIF.showWalkNaviView();
                }

            }
        });
        imgViewDemo.setImageResource(WrtImage.getDemoImage(!NaviModuleIF.isNaviSimMode()));

        ImageView btnVoice = NaviModuleIF.findViewById(R.id.navi_btn_voice);
        btnVoice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turning the voice on is refused when text-to-speech is unavailable, but turning
                // it off is always allowed.
                if (!NaviModuleIF.isVoiceSoundOn() && !TextSpeech.enabled()) {
                    WrtNavi.showTTSErrorDialog();
                    return;
                }
                NaviModuleIF.setVoiceSound(!NaviModuleIF.isVoiceSoundOn());
                setVoiceSoundButton();
            }
        });
        setVoiceSoundButton();

        naviCourseImage = NaviModuleIF.findViewById(R.id.navi_course_img);
        naviDistance = NaviModuleIF.findViewById(R.id.navi_distance);
        naviInfo = NaviModuleIF.findViewById(R.id.navi_guide_info_text);

        // The sheet takes 40% of the screen height; for example, a 2000 px screen gives an 800 px
        // list.
        layoutNaviGuideList.getLayoutParams().height = (int) (NaviModuleIF.getScreenHeight() * 0.4);

        if (NAVI_GUIDE_PEEK_HEIGHT == -1) {
            View peek = NaviModuleIF.findViewById(R.id.navi_guide_info);
            // Measuring with zero specs, which are UNSPECIFIED, yields the header's natural
            // height, used as the collapsed peek height.
            peek.measure(0, 0);
            NAVI_GUIDE_PEEK_HEIGHT = peek.getMeasuredHeight();
        }
        BottomSheetBehavior<LinearLayout> bsb = BottomSheetBehavior.from(layoutNaviGuideList);
        bsb.setPeekHeight(NAVI_GUIDE_PEEK_HEIGHT);
        bsb.setHideable(false);
        bsb.setSkipCollapsed(false);
        bsb.setState(BottomSheetBehavior.STATE_EXPANDED); // Expand guide list by default
        final View mainLayer = NaviModuleIF.findViewById(R.id.baseMapMainLayer);
        // Keeps the map viewport clear of the sheet: expanded reserves the sheet's full height,
        // and collapsed reserves only the peek height.
        bsb.setBottomSheetCallback(new MapSheetBehaviorCompat(mainLayer, NAVI_GUIDE_PEEK_HEIGHT, 0,
                new MapSheetBehaviorCompat.Callback() {
                    public void onHidden() {
                    }

                    public void onExpanded() {
                        MapView.setViewport(0, layoutNaviGuideList.getHeight());
                    }

                    public void onFirstExpanded() {
                    }

                    public void onDragging() {
                    }

                    public void onCollapsed() {
                        MapView.setViewport(0, NAVI_GUIDE_PEEK_HEIGHT);
                    }
                }));
        // Posted so it runs after layout; called directly, getHeight would still return 0 and the
        // map items would be aligned against an empty sheet.
        AppCmm.postTaskAction(new Runnable() {
            public void run() {
                NaviModuleIF.alignMapItems(NaviModuleIF.isZoomDispOn(), marginTop, layoutNaviGuideList.getHeight());
            }
        });

        listNaviGuide = NaviModuleIF.findViewById(R.id.navi_guide_listview);

        adapterNaviGuide = new WrtAdapter(activity);
        listNaviGuide.setAdapter(adapterNaviGuide);

        ViewCompat.setNestedScrollingEnabled(listNaviGuide, true);

        listNaviGuide.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NaviModuleIF.cancelAutoCompassMapMode();
                int currentLink = WrtLib.getCurrentLink();
                // Remembered for getSelectedLinkNo. The adapter colours both the current link and
                // the tapped row, and the map then jumps to that point.
                selectedLinkNo = position;
                adapterNaviGuide.changeGuideListColors(currentLink, position);
                WrtNavi.showNaviPoint(position);
            }
        });

        final View warning = NaviModuleIF.findViewById(R.id.bus_stop_warning_frame);
        // Read only here, so setting showWarning takes effect on the next initNaviViews call. Both
        // showing and closing the warning are logged as analytics events.
        if (showWarning) {
            warning.setVisibility(View.VISIBLE);
            View ivWarningClose = NaviModuleIF.findViewById(R.id.warning_close_icon);
            ivWarningClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    warning.setVisibility(View.GONE);
                    FirebaseManager.logFAEvent(v.getContext(), "navigation_bus_stop_warning_close");
                }
            });
            FirebaseManager.logFAEvent(ivWarningClose.getContext(), "navigation_bus_stop_warning");
        }
    }

    private static final int LIST_HEIGHT_NORMAL = 0;
    private static final int LIST_HEIGHT_SMALL = 1;
    private static final int LIST_HEIGHT_ZERO = 2;
    private static int listHeightType;

    private static int listHeight;

    private static int selectedLinkNo;

    protected static int getSelectedLinkNo() {
        return selectedLinkNo;
    }

    private static boolean confirmTTS;

    protected static void setDemoBtnVisibility(boolean v) {
        demoBtnVisible = v;
    }


    private static void setVoiceSoundButton() {
        int id;
        // The icon shows "on" only when the setting and text-to-speech are both on, but muting
        // follows the setting alone.
        if (NaviModuleIF.isVoiceSoundOn() && TextSpeech.enabled()) {
            id = R.drawable.navi_btn_voice_on;
        } else {
            id = R.drawable.navi_btn_voice_off;
        }
        ImageView btnVoice = NaviModuleIF.findViewById(R.id.navi_btn_voice);
        btnVoice.setImageResource(id);
        TextSpeech.setMute(!NaviModuleIF.isVoiceSoundOn());
    }

    /**
     * Passing -1 as the selection highlights only the current section; the list then scrolls so
     * that row is visible.
     */
    public static void setNaviListSection(int no) {
        adapterNaviGuide.changeGuideListColors(no, -1);
        listNaviGuide.setSelection(no);
    }

    public static void setNaviDirImage(int resid) {
        naviCourseImage.setImageResource(resid);
    }

    public static void setNaviDistance(String str) {
        naviDistance.setText(str);
    }

    public static void setNaviInfo(String str) {
        naviInfo.setText(str);
    }

    /**
     * Derives remaining time and arrival clock time from a distance. The time estimate uses the
     * unrounded distance, and only the displayed distance is rounded. For example, an estimate of
     * 12 minutes at 14:50 shows an arrival of 15:02.
     */
    public static void setNaviInfo(int dist) {
        int time = WrtLib.calcEstimateTime(dist);
        dist = WrtLib.roundDistance(dist);

        // Formats the arrival time in 24-hour HH:mm.
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.JAPAN);
        long now = System.currentTimeMillis() + time * 60 * 1000;
        String strAt = fmt.format(new Date(now));

        int resId;
        int resId2;
        // Language codes other than the four listed, including Japanese, fall through to the
        // default strings.
        switch (WrtLib.getLang()) {
            case "en":
                resId = R.string.navi_remain_dist_time_en;
                resId2 = R.string.navi_time_arrival_en;
                break;
            case "cn":
                resId = R.string.navi_remain_dist_time_cn;
                resId2 = R.string.navi_time_arrival_cn;
                break;
            case "tw":
                resId = R.string.navi_remain_dist_time_tw;
                resId2 = R.string.navi_time_arrival_tw;
                break;
            case "kr":
                resId = R.string.navi_remain_dist_time_kr;
                resId2 = R.string.navi_time_arrival_kr;
                break;
            default:
                resId = R.string.navi_remain_dist_time;
                resId2 = R.string.navi_time_arrival;
                break;
        }

        // The formatted resource is parsed as HTML, so the string may carry markup that styles the
        // distance and time.
        Spanned html = Html.fromHtml(AppCmm.getString(resId, dist, time));
        naviInfo.setText(html);
        String textArrivalTime = AppCmm.getString(resId2, strAt);
        TextView tv = NaviModuleIF.findViewById(R.id.navi_guide_info_time);
        tv.setText(textArrivalTime);
    }   // setNaviInfo()

    public static void adapterNaviGuideNotifyDataSetChanged() {
        adapterNaviGuide.notifyDataSetChanged();
    }

    /**
     * Returns true when the list becomes visible and false when it is hidden.
     */
    public static boolean toggleNaviGuideList() {
        MapView mapView = NaviModuleIF.getMapView();
        LatLon center = mapView.getLatLngAtHomePosition();

        if (layoutNaviGuideList.getVisibility() == View.VISIBLE) {
            // Saves the zoom level and viewport margin before hiding; the else branch restores
            // them when the list is shown again.
            oldZoomLevel = mapView.getZoom();
            marginBottom = MapView.getViewportMarginBottom();
            // With the list gone, map items are aligned with no top or bottom margin.
            NaviModuleIF.alignMapItems(NaviModuleIF.isZoomDispOn(), 0, 0);
            // Recentres on the point that was at the home position before the margins changed, so
            // the map does not appear to jump.
            mapView.moveToPoi(center);
            // Takes the larger of the configured zoom-out level and the saved zoom. For example,
            // with a zoom-out level of 15, zoom 17 stays at 17 and zoom 13 becomes 15.
            mapView.setZoom(Math.max(NaviModuleIF.getNaviZoomOut(), oldZoomLevel));
            layoutNaviGuideList.setVisibility(View.GONE);
            return false;
        } else {
            // Restores the bottom margin saved when the list was hidden, then recentres and
            // restores the saved zoom.
            NaviModuleIF.alignMapItems(NaviModuleIF.isZoomDispOn(), 0, marginBottom);
            mapView.moveToPoi(center);
            mapView.setZoom(oldZoomLevel);
            layoutNaviGuideList.setVisibility(View.VISIBLE);
            return true;
        }
    }
}   // WrtNaviLayout class
