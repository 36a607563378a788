/*
 * Backs the guidance list with one row per route link from WrtLib, rendering each link's HTML
 * guide text with inline direction icons and per-row text and background colours. The constructor
 * builds the rows once, appending the destination label to the last one, and starts every row in
 * the future colours. Ticking a row's checkbox asks WrtLib to advance to the next link, then moves
 * the map, stops voice guidance and rolls the list through WrtNavi. The shared maxChecked value,
 * set either by a tick or by changeGuideListColors, disables the checkboxes of every earlier row
 * on the next redraw.
 */
package jp.co.draralor.sharedModules.navi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.libs.wrt.WrtLinkInfo;
import jp.co.draralor.sharedModuleIF.NaviModuleIF;
import jp.co.draralor.walknavi.vmap.R;

/*******************************************************************************
 * for W-ROUTE 案内ガイド布置
 ******************************************************************************/
public class WrtAdapter extends BaseAdapter {
    private LayoutInflater inflater;                //布置
    /**
     * Each row map holds "guide" (HTML text) plus "textcolor" and "backgroundcolor" (boxed ints),
     * all read back by getView.
     */
    private ArrayList<HashMap<String, Object>> datalist;    //ガイド文
    private List<WrtLinkInfo> linkList;        // WROUTE案内量
    /**
     * Index of the latest checked or present row; it is -1 until the first tick or colour update,
     * so at first no checkbox is disabled.
     */
    private int maxChecked;                        //チェック pos
    /**
     * Node index used for the check decision; it is refreshed from WrtLib.getCurrentNode on each
     * checkbox change.
     */
    private int checkedNode;                        //ノードチェック順
    /**
     * One flag per row, sized from getCount in the constructor, so it relies on the row count not
     * changing afterwards.
     */
    private boolean[] hasChecked;    // チェックが付いているか
    private Html.ImageGetter imageGetter;    //テキスト進行方向画像
    private final boolean useNaviImage = false;    // 案内イメージ表示フラグ(true:有効, false:無効)
    /**
     * Static, so one log id is shared by all adapter instances; it tags the debug line written
     * when a tick is rejected.
     */
    private static int logId;

    // Constructor
    public WrtAdapter(final Context context) {
        this.inflater = LayoutInflater.from(context);
        this.datalist = new ArrayList<HashMap<String, Object>>();
        /** WROUTE インタフェース */
        this.linkList = WrtLib.getLinkList();
        HashMap<String, Object> listItem = null;
        for (int i = 0; i < this.linkList.size(); i++) {
            listItem = new HashMap<String, Object>();
            String guideText = this.linkList.get(i).getGuideText(useNaviImage);
            /**目的地時の処置*/
            if (i == this.linkList.size() - 1) {
                /** WROUTE インタフェース */
                PointInfo pi = WrtLib.getToPoint();
                String destName = pi.getName();
                String destAddr = pi.getAddress();
                String exitName = pi.getExitName();
                String exitCourseStr = pi.getExitCourseStr();
                String str = guideText;

                // 目的地名称設定
                String wroutelang = WrtLib.getLang();
                // getLang must not return null, because a switch on a null String throws; unknown
                // codes get the same label as cn and tw.
                switch (wroutelang) {
                    case "en": //ROUTE語言：en
                        str += "Destination:";
                        break;
                    case "cn": //ROUTE語言：cn
                    case "tw": //ROUTE語言：tw
                        str += "目的地：";
                        break;
                    case "kr": //ROUTE語言：kr
                        str += "목적지：";
                        break;
                    default:
                        str += "目的地：";
                        break;
                }

                // With an exit name the label reads name【exit】 plus an optional " [course]";
                // otherwise the address, if non-empty, follows the name on a new HTML line.
                if (exitName != null) {
                    str += (destName + "【" + exitName + "】");
                    if (exitCourseStr != null && !exitCourseStr.equals("")) {
                        str += String.format(" [%s]", exitCourseStr);
                    }
                } else {
                    str += destName;
                    if (destAddr != null && !destAddr.equals("")) {
                        str += "<br>" + destAddr;
                    }
                }

                guideText = str;
            }

            // 末尾の改行タグを削除
            if (guideText.endsWith("<br>"))
                guideText = guideText.substring(0, (guideText.length() - 4));
            listItem.put("guide", guideText);
            /** 設定パラメータインターフェイス */
            listItem.put("textcolor", Integer.valueOf(NaviModuleIF
                    .getGuideTxColorFuture()));
            listItem.put("backgroundcolor", Integer.valueOf(NaviModuleIF
                    .getGuideBgColorFuture()));
            this.datalist.add(listItem);
        }

        // チェック状態
        this.hasChecked = new boolean[getCount()];
        this.maxChecked = -1;
        this.checkedNode = 0;

        //テキスト進行方向画像
        imageGetter = registerTextImages(context);
    }

    public static void setLogId(final int logId) {
        WrtAdapter.logId = logId;
    }

    /**
     * 案内ガイドリストテキスト内容　イメージ登録
     *
     * @param context the context
     * @return the html. image getter
     */
    private Html.ImageGetter registerTextImages(final Context context) {
        // Html.fromHtml calls this for each img tag with its source string, which WrtImage maps to
        // a drawable fetched through ContextUtils with sizes 144 and 72.
        return new Html.ImageGetter() {
            public Drawable getDrawable(final String textDir) {
                int imageID = WrtImage.getTextDirImageId(textDir);
                return ContextUtils.getDrawable(context, imageID, 144, 72);
            }
        };
    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public Object getItem(final int position) {
        return datalist.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Row ids are simply the positions.
        return position;
    }

    /**
     * View holder kept as the row view's tag so that recycled rows skip the findViewById lookups.
     */
    public final class ListItemView {
        public ImageView imageView;
        public TextView textView;
        public CheckBox checkBox;
    }

    //****************************************************************
    //案内ガイドリスト CheckBox列 設定
    //****************************************************************//
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = null;
        ListItemView listItemView = null;
        if (convertView == null) {
            listItemView = new ListItemView();
            view = inflater.inflate(R.layout.navi_guidelist_item, null);
            listItemView.imageView = (ImageView) view.findViewById(R.id.navi_listitem_course_image);
            listItemView.textView = (TextView) view.findViewById(R.id.navi_listitem_text);
            listItemView.checkBox = (CheckBox) view.findViewById(R.id.navi_listitem_checkbox);
            view.setTag(listItemView);
        } else {
            view = convertView;
            listItemView = (ListItemView) convertView.getTag();
        }

        //リストの各案内ガイド　Text内容
        final TextView tv = listItemView.textView;
        // Concatenating with "" turns the stored Object into its string form.
        final String s = "" + datalist.get(position).get("guide");
        tv.setText(Html.fromHtml(s, imageGetter, null));
        tv.setTextColor(((Integer) datalist.get(position).get("textcolor")).intValue());

        //案内ガイドリスト Checkbox Listenner
        listItemView.checkBox.setOnCheckedChangeListener(null);
        // チェックするかどうか改めて判断する
        if (hasChecked[position]) {
            // The listener was cleared just before, so restoring a recycled row's checked state
            // here does not fire the previous row's listener and advance the route.
            listItemView.checkBox.setChecked(true);
        } else {
            listItemView.checkBox.setChecked(false);
        }
        //チェック可能/可能不可を設定する
        if (position < maxChecked) {
            // Rows before maxChecked are locked so a passed guide cannot be ticked again; the row
            // at maxChecked itself stays enabled.
            listItemView.checkBox.setEnabled(false);
        } else {
            listItemView.checkBox.setEnabled(true);
        }
        //チェック状態変更
        listItemView.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // lastNode is the final node of this row's link; the tick is refused once the
                // current node has reached or passed it.
                int lastNode = linkList.get(position).getLastNodeIndex();
                checkedNode = WrtLib.getCurrentNode();
                //現在位置が最後のノードに来た場合チェックしない
                if (checkedNode >= lastNode) {
                    LogEx.putDebugF(logId, "navi_checkchanged: " + checkedNode + " reject!");
                    // Redrawing resets the checkbox from hasChecked, which undoes the user's
                    // toggle on a rejected tick.
                    notifyDataSetChanged();
                    return;
                }
                // チェック状態を変更する
                checkChanged(position, lastNode);
                /** WROUTE インタフェース */
                if (WrtLib.forwardLink(position + 1)) {
                    //ネクストガイド表示節点指示
                    WrtNavi.updateMapView(WrtLib.getNodeInfo(lastNode)
                            .getLatLng(), true);
                    //音声案内停止
                    WrtLib.stopSpeakGuide();
                    //下回転ガイドリスト
                    WrtNavi.rollListView();
                }

            }
        });
        // The background colour goes on the whole row view, while the text colour goes only on the
        // text view.
        view.setBackgroundColor(((Integer) datalist.get(position).get("backgroundcolor")).intValue());
        return view;
    }

    // チェック状態変更
    protected void checkChanged(final int position, final int lastNode) {
        // Toggles rather than sets, so a second change on the same row clears its flag; recording
        // position in maxChecked disables every earlier row on the redraw.
        hasChecked[position] = !hasChecked[position];
        checkedNode = lastNode;
        maxChecked = position;
        notifyDataSetChanged();
    }

    /***************************************************************************
     * ガイド一覧の背景色、文字色を変更する<br>
     **************************************************************************/
    public void changeGuideListColors(final int inChecked, final int itemId) {
        // Per-row precedence is selected item first, then passed, present and future. For
        // inChecked 2 and itemId 4: rows 0 and 1 are passed, 2 is present, 3 is future, 4 is
        // selected and 5 onward are future.
        for (int i = 0; i < datalist.size(); i++) {
            int txcolor;
            int bgcolor;
            if (i == itemId) {
                // selected guide
                txcolor = NaviModuleIF.getGuideTxColorSelected();
                bgcolor = NaviModuleIF.getGuideBgColorSelected();
            } else if (i < inChecked) {
                // passed guide
                txcolor = NaviModuleIF.getGuideTxColorPassed();
                bgcolor = NaviModuleIF.getGuideBgColorPassed();
            } else if (i == inChecked) {
                // present guide
                txcolor = NaviModuleIF.getGuideTxColorPresent();
                bgcolor = NaviModuleIF.getGuideBgColorPresent();
            } else {
                // future guide
                txcolor = NaviModuleIF.getGuideTxColorFuture();
                bgcolor = NaviModuleIF.getGuideBgColorFuture();
            }
            datalist.get(i).put("textcolor", Integer.valueOf(txcolor));
            datalist.get(i).put("backgroundcolor", Integer.valueOf(bgcolor));
        }
        // Keeps checkbox locking in step with the colours, so rows before inChecked become
        // disabled.
        maxChecked = inChecked;
        notifyDataSetChanged();
    }


    /***************************************************************************
     * 既にチェックされている項目
     **************************************************************************/
    public int getMaxchecked() {
        // -1 means no row has been checked or marked present yet.
        return maxChecked;
    }
}
