/*
 * Builds the list rows for the origin and destination input suggestions, styling each row by its
 * SuggestRow data type. Normal place rows get one of two controls, picked by the layout type given
 * to setLayoutType: a favorite star toggle, or a delete button that asks for confirmation first.
 * Header rows become gray, untouchable separators. All other rows are disabled and may show an
 * edit button that opens favorite editing. Star toggles and deletions go through static
 * SuggestList methods; after a delete, the adapter calls notifyDataSetChanged so the list redraws.
 */
package jp.co.draralor.sharedModules.suggest;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import jp.co.draralor.sharedModuleIF.SuggestModuleIF;
import jp.co.draralor.suggest.R;
import jp.co.draralor.walknavi.AppCmm;

/**
 * 経路検索画面の、出発地・目的地 入力補助
 * 　行データ
 */
public class SuggestArrayAdapter extends ArrayAdapter<SuggestRow> {

    /**
     * Taken once from the context in the constructor and reused by getView for every row.
     */
    private LayoutInflater layoutInflater = null;		//レイアウト化オブジェクト

    //セルの高さ
    private final int ITEM_HEIGHT_NORMAL = 50;
    /**
     * Both heights are multiplied by the display's scaledDensity in getView, so row height follows
     * the user's font scale as well as screen density.
     */
    private final int ITEM_HEIGHT_HEADER = 30;

    /**
     * Normal rows show the star toggle only when layoutType equals LAYOUT_LEFT_STAR; any other
     * value, including LAYOUT_RIGHT_TRUSH, shows the delete button instead.
     */
    public final int LAYOUT_LEFT_STAR = 1;
    public final int LAYOUT_RIGHT_TRUSH = 2;

    private int layoutType = LAYOUT_LEFT_STAR;

    public SuggestArrayAdapter(Context context, int id , List<SuggestRow> list){
        super(context, id, list);

        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The value is not checked, and rows already drawn keep their old controls until the list
     * redraws them.
     */
    public void setLayoutType(int value) {
        layoutType = value;
    }

    /**
     * 表示データを取得
     */
    public View getView(final int position, View convertView, ViewGroup parent){
        final SuggestRow item = getItem(position);
        final int poiType;

        // A fresh row view is inflated on every call and the recycled convertView is ignored, so
        // listeners, visibility and enabled state set for one row never carry over to another.
        convertView = layoutInflater.inflate(R.layout.suggest_row, null);

        final int dataType = item.getDataType();

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        LinearLayout imgBaseView = (LinearLayout)convertView.findViewById(R.id.suggest_img_base_view);

        TextView rowTextLabel = (TextView)convertView.findViewById(R.id.suggest_row_text_label);
        TextView rowAddrLabel = (TextView)convertView.findViewById(R.id.suggest_row_addr_label);
        rowTextLabel.setText(item.getText());

        LinearLayout layoutText = (LinearLayout)convertView.findViewById(R.id.suggest_row_layout_text);
        // The text area's own layout params are changed and set back, so its height matches the
        // row type chosen below.
        LinearLayout.LayoutParams lp02 = (LinearLayout.LayoutParams)layoutText.getLayoutParams();

        ImageView iconImg = (ImageView)convertView.findViewById(R.id.suggest_row_icon_img);

        final ImageButton imgBtnStar = (ImageButton)convertView.findViewById(R.id.suggest_star_btn);
        final ImageButton deleteEditBtn = (ImageButton)convertView.findViewById(R.id.suggest_fav_delete_edit);

        if(dataType == SuggestRow.ITEM_NORMAL_POI) {			//行データ
            // For example, a scaledDensity of 2.0 gives 2.0 × 50 = 100 px here, and 2.0 × 30 = 60
            // px for a header row.
            lp02.height = (int)(metrics.scaledDensity * ITEM_HEIGHT_NORMAL);
            layoutText.setLayoutParams(lp02);
            rowTextLabel.setTextSize(16.0f);
            convertView.setBackgroundResource(jp.co.draralor.walknavi.vmap.R.color.suggest_list_item);
            rowTextLabel.setTextColor(Color.BLACK);

            // Only normal rows have their list position stored in this tag.
            imgBaseView.setTag(position);

            if(layoutType == LAYOUT_LEFT_STAR) {
                imgBtnStar.setImageResource(item.getStartFlg()
                        ? jp.co.draralor.walknavi.vmap.R.drawable.cmn_btn_favorite_enable
                        : jp.co.draralor.walknavi.vmap.R.drawable.cmn_btn_favorite_disable);
                imgBtnStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new flag is the opposite of the item's current one.
                        // SuggestList.favoriteItemSet decides whether the change goes through, and
                        // the item, icon and tag are updated only when it returns true; if it is
                        // refused, the star stays as it was.
                        boolean flgNew = !item.getStartFlg();
                        if (SuggestList.favoriteItemSet(position, flgNew)) {
                            //項目に表示値を設定
                            item.setStartFlg(flgNew);
                            imgBtnStar.setImageResource(flgNew ?
                                    jp.co.draralor.walknavi.vmap.R.drawable.cmn_btn_favorite_enable
                                    : jp.co.draralor.walknavi.vmap.R.drawable.cmn_btn_favorite_disable);
                            // The clicked star's tag now holds the favorite flag that was just
                            // applied.
                            v.setTag(flgNew);
                        }
                    }
                });
                deleteEditBtn.setVisibility(View.GONE);
            } else {
                imgBtnStar.setVisibility(View.GONE);
                deleteEditBtn.setImageResource(R.drawable.cmn_btn_favorite_delete);
                deleteEditBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 確認ダイアログ
                        AlertDialog.Builder aBuilder = new AlertDialog.Builder(AppCmm.getActivity(),
                                R.style.suggest_ThemeAppCompatAlertDialog);

                        // The row's display text is put into the confirmation message format.
                        String simpleData = item.getText();
                        // アラートダイアログのメッセージを設定します
                        aBuilder.setMessage(String.format(AppCmm.getString(jp.co.draralor.map.R.string.cmn_msg_favorite_delete), simpleData))
                                .setPositiveButton(jp.co.draralor.map.R.string.cmn_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The position was captured when the row was bound.
                                                // After the row is removed through SuggestList,
                                                // notifyDataSetChanged redraws every row, so the
                                                // rows below it bind again with their new positions.
                                                SuggestList.removeListRow(position);
                                                notifyDataSetChanged();
                                            }
                                        })
                                .setNegativeButton(jp.co.draralor.map.R.string.cmn_no,
                                        new DialogInterface.OnClickListener() {
                                            // Choosing No only closes the dialog and leaves the
                                            // list unchanged.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                        // AlertDialogの作成と表示
                        aBuilder.create();
                        aBuilder.show();
                    }
                });
            }
        } else if(dataType == SuggestRow.ITEM_HEADER) {	//区切り行
            rowTextLabel.setTextSize(18.0f);
            lp02.height = (int) (metrics.scaledDensity * ITEM_HEIGHT_HEADER);
            layoutText.setLayoutParams(lp02);
            convertView.setBackgroundColor(Color.GRAY);
            rowTextLabel.setTextColor(Color.WHITE);
            imgBtnStar.setVisibility(View.GONE);
            deleteEditBtn.setVisibility(View.GONE);
            // Header rows are disabled so they cannot be touched or selected.
            convertView.setEnabled(false);			// タッチ無効
            rowTextLabel.setEnabled(false);
        } else {
            rowTextLabel.setTextSize(16.0f);
            lp02.height = (int)(metrics.scaledDensity * ITEM_HEIGHT_NORMAL);
            layoutText.setLayoutParams(lp02);
            convertView.setBackgroundColor(Color.WHITE);
            rowTextLabel.setTextColor(Color.BLACK);
            imgBtnStar.setVisibility(View.GONE);

            // Rows of any type other than header or normal must carry route data with a from-point
            // here; header and normal rows never read it.
            poiType = item.getRouteData().frPoi.getType();
            // The edit button shows in any layout other than LAYOUT_LEFT_STAR, and also whenever
            // poiType is 8 or 9. Because poiType is final, the click listener can pass it on.
            if (layoutType == LAYOUT_RIGHT_TRUSH || poiType == 8 || poiType == 9) {
                deleteEditBtn.setImageResource(R.drawable.cmn_btn_favorite_edit);
                deleteEditBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // お気に入り編集登録画面呼び出し
                        SuggestModuleIF.startEditFavRegPoi(poiType);
                    }
                });
            } else
                deleteEditBtn.setVisibility(View.GONE);
            // Like headers, these rows are disabled, so only the edit button responds to touch.
            convertView.setEnabled(false);			// タッチ無効
            rowTextLabel.setEnabled(false);
        }

        // The icon value is used as a drawable resource id, so 0 (the SuggestRow default) or a
        // negative value hides the icon.
        if(item.getImgKindIcon() > 0) {
            iconImg.setImageResource(item.getImgKindIcon());
            iconImg.setVisibility(View.VISIBLE);
        } else {
            iconImg.setVisibility(View.GONE);
        }

        //住所がNULL以外なら、住所をセットする
        if(item.getAddr() != null && !item.getAddr().equals("")) {
            rowAddrLabel.setVisibility(View.VISIBLE);
            rowAddrLabel.setText(item.getAddr());
        } else {
            // An empty address is hidden just like a null one, so the row keeps only its single
            // text line.
            rowAddrLabel.setVisibility(View.GONE);
        }

        return(convertView);
    }

}
