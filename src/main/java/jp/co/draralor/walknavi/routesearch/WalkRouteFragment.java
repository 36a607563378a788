/*
 * Shows a summary of the current walking route (start and end times, required minutes, distance)
 * and lets the user start navigation, step the route pager, or share the route. Every route figure
 * is read from the static state held by WrtLib and Search, and the time window is worked out the
 * same way in three places: onCreateView, shareCalendar and getRouteShareableStrings. The share
 * button opens a ShareMenuDialog with this fragment as its listener, and the chosen action comes
 * back through onShareActionSelected. Each share path starts a new thread, and all of them build
 * their text through getRouteShareableStrings, which also calls the URL shortener.
 */
package jp.co.draralor.walknavi.routesearch;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.comm.ShareAppUtils;
import jp.co.draralor.libs.comm.UrlShortener;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.ui.TextFactory;
import jp.co.draralor.walknavi.vmap.R;

public class WalkRouteFragment extends Fragment implements ShareMenuDialog.Listener {
    private static final String TAG = "WalkRouteFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("StringFormatMatches")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_walk_route, container, false);

        TextView datetimeView = rootView.findViewById(R.id.route_search_result_summary_block_datetime);
        TextView fareView = rootView.findViewById(R.id.route_search_result_summary_block_fare);

        // The distance is rounded first and the minutes are estimated from the rounded value, so
        // the distance shown and the time shown come from the same number.
        int totalDistance = WrtLib.roundDistance(WrtLib.getTotalDistance());
        int requiredTime = WrtLib.calcEstimateTime(totalDistance);

        // Both ends start as clones of the stored search time, so adding minutes below leaves the
        // shared Search calendar unchanged.
        Calendar datetimeStart = (Calendar) Search.getDatetime().clone();
        Calendar datetimeEnd = (Calendar) Search.getDatetime().clone();
        // Type 0 treats the stored time as the departure. With 10:00 stored and 25 minutes, the
        // window is 10:00–10:25. Any other type treats it as the arrival, giving 09:35–10:00.
        if (Search.getDatetimeType() == 0) {
            datetimeEnd.add(Calendar.MINUTE, requiredTime);
        } else {
            datetimeStart.add(Calendar.MINUTE, -1 * requiredTime);
        }

        // The format string receives the two Calendar objects, and the required time is appended
        // after it in brackets.
        datetimeView.setText(getString(R.string.datetime_full_summary_same_day, datetimeStart, datetimeEnd) + TextFactory.createRequiredTimeWithBrackets(requireActivity(), requiredTime, null));
        fareView.setText(getString(R.string.distance_summary, totalDistance));

        rootView.findViewById(R.id.route_map_bottom_frame).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_map_start_navi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCmm.postShowView(2);
            }
        });
        ImageView btnPrev = rootView.findViewById(R.id.btn_previous_route);
        ImageView btnNext = rootView.findViewById(R.id.btn_next_route);
        // The previous and next buttons move the result pager by one page in each direction.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteSearchResultLayout.movePagerBy(-1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteSearchResultLayout.movePagerBy(1);
            }
        });

        ImageView btnShare = rootView.findViewById(R.id.btn_share);
        btnShare.setVisibility(View.VISIBLE);
        btnShare.setClickable(true);
        // The share dialog is created fresh on each tap. Registering this fragment as its listener
        // is what routes the user's choice to onShareActionSelected.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareMenuDialog shareMenuDialog = new ShareMenuDialog();
                shareMenuDialog.setListener(WalkRouteFragment.this);
                shareMenuDialog.show(requireFragmentManager(), "ShareMenuDialog");
            }
        });

        return rootView;
    }

    /**
     * Actions 1 to 5 each map to one share or save path. Any other value is only logged and
     * nothing else happens.
     */
    @Override
    public void onShareActionSelected(int action) {
        Log.i(TAG, "Received share action: " + action);
        switch (action) {
            case 1:
                // メール
                shareMail();
                break;
            case 2:
                // Googleカレンダー
                shareCalendar();
                break;
            case 3:
                // LINE
                shareLine();
                break;
            case 4:
                // その他
                shareOther();
                break;
            case 5:
                // お気に入り登録
                saveFavoriteRoute(RouteSearchResultLayout.getPosition());
                break;
        }
    }

    /**
     * The favorite is keyed by the from and to points of the current route search plus the pager
     * position of the route on screen. The confirm message reflects the boolean that setFavFlag
     * returns.
     */
    private void saveFavoriteRoute(int position) {
        if (RouteDataMgr.setFavFlag(Search.getRouteSearch().getFromPoint(), Search.getRouteSearch().getToPoint(), true, position)) {
            // 登録成功
            AppCmm.showConfirmDialog("お気に入りに登録しました。");
        } else {
            // 登録失敗
            AppCmm.showConfirmDialog("お気に入りに登録できませんでした。");
        }
    }

    /**
     * The work runs on a new thread rather than the calling thread, because building the strings
     * includes the URL shortener call.
     */
    private void shareMail() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Run this code using background thread
                String[] shareableStrings = getRouteShareableStrings();
                // Index 0 of the returned array is the title and index 1 is the body, matching the
                // order returned by getRouteShareableStrings.
                String subject = shareableStrings[0];
                String message = shareableStrings[1];
                ShareAppUtils.showShareMailAppSelector(AppCmm.getContext(), subject, message, "");
            }
        });
        thread.start();
    }

    private void shareCalendar() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Run this code using background thread
                String[] shareableStrings = getRouteShareableStrings();
                String subject = shareableStrings[0];
                String message = shareableStrings[1];
                // The window is recomputed with the same rules as onCreateView, so the calendar
                // event spans exactly the route's start and end times.
                int totalDistance = WrtLib.roundDistance(WrtLib.getTotalDistance());
                int requiredTime = WrtLib.calcEstimateTime(totalDistance);

                Calendar datetimeStart = (Calendar) Search.getDatetime().clone();
                Calendar datetimeEnd = (Calendar) Search.getDatetime().clone();
                if (Search.getDatetimeType() == 0) {
                    datetimeEnd.add(Calendar.MINUTE, requiredTime);
                } else {
                    datetimeStart.add(Calendar.MINUTE, -1 * requiredTime);
                }

                long startTime = datetimeStart.getTimeInMillis();
                long endTime = datetimeEnd.getTimeInMillis();
                int status = ShareAppUtils.shareCalendar(AppCmm.getContext(), subject, message, startTime, endTime);
                // A status of -1 means the calendar app could not be used. An OK/Cancel dialog
                // then offers its store page; only the positive button has a listener, and Cancel
                // does nothing.
                if (status == -1) {
                    // Googleカレンダーが使えない場合は、メッセージ表示する。
                    AppCmm.showOkCancelDialog(AppCmm.getString(R.string.msg_calendar_not_available), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShareAppUtils.showAppInMarket(AppCmm.getContext(), "market://details?id=com.google.android.calendar");
                        }
                    }, null);
                }
            }
        });
        thread.start();
    }


    private void shareLine() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The messaging share sends only the body and ignores the title.
                String[] strings = getRouteShareableStrings();
                String message = strings[1];
                // As with the calendar, a status of -1 leads to a dialog whose positive button
                // opens the app's store page.
                int status = ShareAppUtils.shareLine(AppCmm.getContext(), message);
                if(status == -1) {
                    // 未インストール
                    AppCmm.showOkCancelDialog(AppCmm.getString(R.string.msg_line_not_available), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShareAppUtils.showAppInMarket(AppCmm.getContext(), "market://details?id=jp.naver.line.android");
                        }
                    }, null);
                }
            }
        });
        thread.start();
    }

    private void shareOther() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Run this code using background thread
                String[] shareableStrings = getRouteShareableStrings();
                String title = shareableStrings[0];
                String message = shareableStrings[1];
                // A result of -1 means no app accepted the share, and a plain message is shown
                // instead.
                if (ShareAppUtils.shareSelector(AppCmm.getContext(), title, message) == -1) {
                    // 対応するアプリがない場合はメッセージ表示
                    AppCmm.showConfirmDialog(AppCmm.getString(R.string.sharemap_msg_app_client_not_found), null);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns {title, body}. The title joins the app name, the from→to summary and the time
     * window. The body lists, one per line: from→to, the window with the required time, a dashed
     * line, the navigation text, the app name, and finally a shortened launch URL. Place names
     * come from WrtLib, while the URL coordinates and names come from Search.
     */
    private String[] getRouteShareableStrings() {
        // アプリ名
        String appName = getString(jp.co.draralor.map.R.string.app_name);
        String strDashLine = getString(R.string.dash_line);

        // 出発地目的地 (出発地→目的地)
        String strFromTo = getString(R.string.route_summary, WrtLib.getFromPoint().getName(), WrtLib.getToPoint().getName());

        // 所要時間と出発,到着時間
        int iTime = WrtLib.calcEstimateTime(WrtLib.roundDistance(WrtLib.getTotalDistance()));
        // The start and end times use the same departure/arrival rule as onCreateView.
        Calendar datetimeStart = (Calendar) Search.getDatetime().clone();
        Calendar datetimeEnd = (Calendar) Search.getDatetime().clone();
        if (Search.getDatetimeType() == 0) {
            datetimeEnd.add(Calendar.MINUTE, iTime);
        } else {
            datetimeStart.add(Calendar.MINUTE, -1 * iTime);
        }
        String dateTime = getString(R.string.datetime_full_summary_same_day, datetimeStart, datetimeEnd);

        // メールタイトル
        String mailTitle = String.format("%s %s %s", appName, strFromTo, dateTime);
        // メール本文
        String mailBody = "";
        // 出発地→目的地\n
        mailBody += String.format("%s\n%s (%s)", strFromTo, dateTime, TextFactory.createRequiredTime(requireActivity(), iTime, null));
        mailBody += "\n";

        // 区切り線\n
        mailBody += strDashLine;
        mailBody += "\n";

        // ナビ文\n
        mailBody += WrtLib.getNaviText();
        mailBody += "\n";
        // アプリ名\n
        mailBody += appName;
        mailBody += "\n";

        // URLを付加

        StringBuilder sb = new StringBuilder("");
        // バージョン情報 アプリ(app=)とAPIのバージョン(apv=)
        sb.append("app=walknavi");
        // The query names the app, the API version and the walk-route command, followed by both
        // endpoints. Coordinates use toMillisecondString, and names are percent-encoded with
        // Uri.encode so spaces or '&' cannot break the query.
        sb.append("&apv=2");

        // コマンドの設定 (cmd=)
        sb.append("&cmd=walkroute");

        // 出発地座標情報(座標形式:WGS)　(startpos=)
        PointInfo fromPointInfo = Search.getFromPoint();
        sb.append("&startpos=").append(fromPointInfo.getLatLon().toMillisecondString());

        // 目的地座標情報(座標形式:WGS)　(endpos=)
        PointInfo toPointInfo = Search.getToPoint();
        sb.append("&endpos=").append(toPointInfo.getLatLon().toMillisecondString());

        // 出発地名　(startname=)
        sb.append("&startname=").append(Uri.encode(fromPointInfo.getName()));

        // 目的地名　(endname=)
        sb.append("&endname=").append(Uri.encode(toPointInfo.getName()));

        // 全体のURLを作成する
        String url = Cfg.URL_LAUNCH_APP + sb.toString();

        // 短縮URLを使う場合
        String shortUrl = UrlShortener.getShortenUrl(url);
        // Any line breaks in the shortener's result are removed, so the URL ends the body as a
        // single line.
        shortUrl = shortUrl.replace("\n","");
        mailBody += shortUrl;

        // return subject and message data strings
        return new String[] {mailTitle, mailBody};
    }
}
