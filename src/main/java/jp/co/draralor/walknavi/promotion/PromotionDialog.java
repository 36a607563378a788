/*
 * Shows a full-screen dialog listing a promotion's benefit items, either as a picker where the
 * user spends a limited number of presents or as a read-only detail list. setPromotionData and
 * setPickerDialog must be called before the dialog is shown, because onCreateDialog reads the
 * lists and counts they fill in. setPromotionData works out the remaining present count and builds
 * two parallel lists of decoded icons and item data, which the inner adapter turns into rows.
 * Tapping a row opens PromotionItemDialog. In picker mode, a listener on that dialog records the
 * choice through AccountPreferences, lowers the shared remainingPresents and refreshes the rows
 * and the count label.
 */
package jp.co.draralor.walknavi.promotion;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.comm.FileUtils;
import jp.co.draralor.walknavi.AppStat;
import jp.co.draralor.walknavi.account.AccountActivity;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.routesearch.RouteSearchResultLayout;
import jp.co.draralor.walknavi.settings.AppSetting;
import jp.co.draralor.walknavi.vmap.R;

/**
 * プロモーションアイテム一覧ダイアログ
 */
public class PromotionDialog extends DialogFragment {
    private static final String TAG = "PromotionDialog";

    private PrDef promotionData;
    /**
     * Parallel to promotionItemsData: index i holds the icon for item i, or null when there is
     * none, and the adapter relies on both lists having the same length.
     */
    private ArrayList<Bitmap> promotionItemIcons;
    private ArrayList<PrItemData> promotionItemsData;
    private boolean isPickerDialog;
    /**
     * Computed once in setPromotionData and lowered only after a successful pick; zero and
     * negative values both mean no presents are left.
     */
    private int remainingPresents;
    /**
     * Built at the end of onCreateDialog and closed by the back and plan-details buttons, which
     * can only be clicked after it exists.
     */
    private AlertDialog mDialog;
    /**
     * Assigned only in picker mode; the pick listener that updates it can only be attached in
     * picker mode.
     */
    private TextView presentCountTextView;

    /*
     * コンストラクタ
     */
    public PromotionDialog() {
    }

    /**
     * プロモーションデータのセット
     *
     * @param promotionData プロモーションデータ
     */
    public void setPromotionData(PrDef promotionData) {
        this.promotionData = promotionData;
        // Example: a promotion allowing 3 presents with 1 feature already activated leaves 2 to
        // choose.
        this.remainingPresents = this.promotionData.getMaxPresent() - AccountPreferences.getActivatedFeatures();
        this.promotionItemIcons = new ArrayList<>();
        this.promotionItemsData = new ArrayList<>();
        for (PrItemData prItemData: promotionData.getItems()) {
            // 一覧に表示しない特典
            if (prItemData.getItemKey() == 100
                    || prItemData.getItemKey() == 4) {
                // A skipped item adds nothing to either list, so the icon and item indexes stay
                // aligned.
                continue;
            }
            // Every path below adds exactly one entry, a bitmap or a null placeholder, so
            // positions keep matching the item list; BitmapFactory also yields null for bytes it
            // cannot decode.
            if (prItemData.getIconAbsoluteFileName() != null) {
                Log.i(TAG, "Attempt to load: " + prItemData.getIconAbsoluteFileName());
                byte[] buffer = FileUtils.readData(prItemData.getIconAbsoluteFileName());
                if (buffer != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    this.promotionItemIcons.add(bitmap);
                } else {
                    this.promotionItemIcons.add(null);
                }
            } else {
                this.promotionItemIcons.add(null);
            }
            this.promotionItemsData.add(prItemData);
        }
    }

    /**
     * ダイアログの種類
     *
     * @param isPickerDialog 特典機能選択ダイアログならtrue、プロモーション詳細表示ダイアログであればfalse
     */
    public void setPickerDialog(boolean isPickerDialog) {
        this.isPickerDialog = isPickerDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog re-created by the system has no promotion, so it closes.
        if (promotionData == null) {
            dismissAllowingStateLoss();
            // Returning the base dialog still meets the non-null contract while the dismissal
            // takes effect.
            return super.onCreateDialog(savedInstanceState);
        }
        View view = View.inflate(requireActivity(), R.layout.promotion_dialog_content, null);

        // 戻るボタンの処理
        ImageButton backButton = view.findViewById(R.id.promotion_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        // title, period
        TextView titleTextView = view.findViewById(R.id.promotion_title);
        TextView periodTextView = view.findViewById(R.id.promotion_period);
        // The start and end times fill the two arguments of the promotion_period string resource.
        String period = getString(R.string.promotion_period,
                promotionData.getTmStart(), promotionData.getTmEnd());
        periodTextView.setText(period);

        // ダイアログの種類によって切り替え
        if (isPickerDialog) {
            titleTextView.setText(promotionData.getPrName());
            presentCountTextView = view.findViewById(R.id.promotion_present_count);
            // Zero or negative counts both show the already-chosen message instead of a number.
            if (remainingPresents > 0) {
                presentCountTextView.setText(getString(R.string.promotion_present_count, remainingPresents));
            } else {
                presentCountTextView.setText("すでに選び済み");
            }
        } else {
            // Detail mode uses a fixed title and hides the details text and the plan banner, which
            // only make sense when picking.
            titleTextView.setText(getString(R.string.product_details));
            View detailsTextView = view.findViewById(R.id.promotion_details);
            detailsTextView.setVisibility(View.GONE);
            View banner = view.findViewById(R.id.plus_mode_banner);
            banner.setVisibility(View.GONE);
        }

        // リストビューにIconとItemの間で紐づいたデータを追加
        RecyclerView recyclerView = view.findViewById(R.id.promotion_recycler_view);
        // The adapter keeps references to these two lists, so it always reads what
        // setPromotionData built.
        PromotionAdapter adapter = new PromotionAdapter(promotionItemIcons, promotionItemsData);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(false);

        // プラン詳細ボタン
        Button button = view.findViewById(R.id.promotion_plan_details);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this list before opening the account screen so it is not left behind it.
                mDialog.dismiss();
                startActivity(new Intent(requireActivity(), AccountActivity.class));
            }
        });

        // ダイアログの作成
        mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen)
                .setView(view)
                .create();

        return mDialog;
    }

    /**
     * プロモーションアイテム追加通知
     *
     * @param title プロモーションアイテムのタイトル
     */
    private void showItemAddedDialog(String title) {
        // Uses a dialog style and OK text from other modules' resource classes; the OK button has
        // no listener and only closes the notice.
        new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("プレゼントキャンペーン")
                .setMessage(title + "を追加しました。")
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .show();
    }

    /**
     * プロモーションアイテム追加失敗メッセージ
     *
     * @param title プロモーションアイテムのタイトル
     */
    private void showAddItemErrorDialog(String title) {
        new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("プレゼントキャンペーン")
                .setMessage(title + "を追加できませんでした。")
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .show();
    }

    /**
     * プロモーションアイテム用アダプターのクラス
     */
    private class PromotionAdapter extends RecyclerView.Adapter<PromotionAdapter.PromotionViewHolder> {

        /**
         * Caches the row's three views so binding does not repeat the lookups.
         */
        class PromotionViewHolder extends RecyclerView.ViewHolder {
            private ImageView iconImageView;
            private TextView titleTextView;
            private TextView descriptionTextView;
            PromotionViewHolder(View view) {
                super(view);
                iconImageView = view.findViewById(R.id.promotion_item_icon);
                titleTextView = view.findViewById(R.id.promotion_item_title);
                descriptionTextView = view.findViewById(R.id.promotion_item_description);
            }
        }

        private ArrayList<Bitmap> mIcons;
        private ArrayList<PrItemData> mItems;

        PromotionAdapter(ArrayList<Bitmap> icons, ArrayList<PrItemData> items) {
            mIcons = icons;
            mItems = items;
        }

        @NonNull
        @Override
        public PromotionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.promotion_item, parent, false);
            return new PromotionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull PromotionViewHolder rowHolder, int pos) {
            // Position pos indexes both parallel lists. The item is also stored as the row's tag,
            // so click handlers read it from the clicked view rather than from a captured
            // position.
            final PrItemData item = mItems.get(pos);
            Bitmap icon = mIcons.get(pos);
            rowHolder.iconImageView.setImageBitmap(icon);
            rowHolder.titleTextView.setText(item.getTitle());
            rowHolder.descriptionTextView.setText(item.getDescription());
            rowHolder.itemView.setTag(item);

            if (isPickerDialog) {
                // In picker mode, an item already activated shows as selected and disabled. When
                // no presents remain, every other row is disabled. Otherwise the row is enabled
                // and clickable. Listeners are cleared in the disabled cases because a recycled
                // holder may still carry one from an earlier bind.
                if (AccountPreferences.isFeatureActivated(item.getItemKey())) {
                    rowHolder.itemView.setSelected(true);
                    rowHolder.itemView.setEnabled(false);
                    rowHolder.itemView.setOnClickListener(null);
                } else if (remainingPresents <= 0) {
                    rowHolder.itemView.setSelected(false);
                    rowHolder.itemView.setEnabled(false);
                    rowHolder.itemView.setOnClickListener(null);
                } else {
                    rowHolder.itemView.setSelected(false);
                    rowHolder.itemView.setEnabled(true);

                    rowHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PrItemData item = (PrItemData) view.getTag();
                            PromotionItemDialog dialog = new PromotionItemDialog();
                            dialog.setPromotionItem(item);
                            dialog.setOnItemSelectedListener(new PromotionItemDialog.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(PrItemData item) {
                                    // Only a successful add spends a present. Example: with 2
                                    // remaining, a pick leaves 1 and the label shows the count;
                                    // the next pick leaves 0, notifyDataSetChanged rebinds every
                                    // unpicked row as disabled, and the label switches to the
                                    // already-chosen text.
                                    if (AccountPreferences.addPromotionItem(requireActivity().getApplicationContext(), item)) {
                                        remainingPresents--;
                                        notifyDataSetChanged();
                                        if (remainingPresents <= 0) {
                                            presentCountTextView.setText("すでに選び済み");
                                        } else {
                                            presentCountTextView.
                                                    setText(getString(R.string.promotion_present_count, remainingPresents));
                                        }
                                        showItemAddedDialog(item.getTitle());
                                        // After a pick the app's promotion settings are refreshed,
                                        // and when the view mode is 6 the route search result
                                        // views are rebuilt as well.
                                        AppSetting.updatePromotionDetails();
                                        if (AppStat.getViewMode() == 6) {
                                            RouteSearchResultLayout.initViews();
                                        }
                                    } else {
                                        // A failed add leaves remainingPresents and the rows
                                        // unchanged.
                                        showAddItemErrorDialog(item.getTitle());
                                    }
                                }
                            });
                            dialog.show(requireFragmentManager(), "PromotionItemDialog");
                        }
                    });
                }
            } else {
                // In detail mode no selection listener is set, so the item dialog shows only its
                // close button.
                rowHolder.itemView.setSelected(false);
                rowHolder.itemView.setEnabled(true);
                rowHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PrItemData item = (PrItemData) view.getTag();
                        PromotionItemDialog dialog = new PromotionItemDialog();
                        dialog.setPromotionItem(item);
                        dialog.show(requireFragmentManager(), "PromotionItemDialog");
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The item list sets the row count; the icon list has the same length because
            // setPromotionData fills both together.
            return mItems.size();
        }
    }
}
