/*
 * Shows one promotion item in a dialog: its icon, title, description and a detail image, with a
 * close button. A choose button is added only when a selection listener has been set. Callers call
 * setPromotionItem, optionally setOnItemSelectedListener, and then show. The choose button passes
 * the item to the listener and logs a select-content analytics event carrying the item title.
 */
package jp.co.draralor.walknavi.promotion;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.draralor.libs.comm.FileUtils;
import jp.co.draralor.walknavi.vmap.R;

/**
 * プロモーションアイテムの説明を表示するDialog
 */
public class PromotionItemDialog extends DialogFragment {
    private static final String TAG = "PromotionItemDialog";

    /**
     * These fields are set only by the setters before show and are not saved with the fragment, so
     * a system re-creation finds them null.
     */
    private PrItemData mItem;
    private AlertDialog mDialog;
    private OnItemSelectedListener mListener;

    /*
     * コンストラクタ
     */
    public PromotionItemDialog() {}

    /**
     * プロモーションアイテムが選択されたときのコールバック
     */
    public interface OnItemSelectedListener {
        /**
         * Receives the same item object that was passed to setPromotionItem.
         */
        void onItemSelected(PrItemData item);
    }

    /**
     * プロモーションアイテムのセット
     *
     * @param item プロモーションアイテム
     */
    public void setPromotionItem(PrItemData item) {
        mItem = item;
    }

    /**
     * アイテム選択コールバックの設定メソッド
     *
     * @param listener インターフェイス
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog re-created by the system has no item, so it closes.
        if (mItem == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        View view = View.inflate(requireActivity(), R.layout.promotion_item_dialog_content, null);

        // アイコンイメージの設定
        Log.i(TAG, "Attempt to load: " + mItem.getIconAbsoluteFileName());
        // The icon and the detail image are each left unset when the file name is null or the file
        // cannot be read.
        if (mItem.getIconAbsoluteFileName() != null) {
            byte[] buffer = FileUtils.readData(mItem.getIconAbsoluteFileName());
            if (buffer != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                ImageView iconImageView = view.findViewById(R.id.promotion_item_icon);
                iconImageView.setImageBitmap(bitmap);
            }
        }

        // タイトルと説明文の設定
        TextView titleTextView = view.findViewById(R.id.promotion_item_title);
        TextView descriptionTextView = view.findViewById(R.id.promotion_item_description);
        titleTextView.setText(mItem.getTitle());
        descriptionTextView.setText(mItem.getDescription());

        // 詳細説明のテキストイメージの設定
        Log.i(TAG, "Attempt to load: " + mItem.getDetailAbsoluteFileName());
        if (mItem.getDetailAbsoluteFileName() != null) {
            byte[] buffer = FileUtils.readData(mItem.getDetailAbsoluteFileName());
            if (buffer != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                ImageView detailImageView = view.findViewById(R.id.promotion_item_detail);
                detailImageView.setImageBitmap(bitmap);
            }
        }

        // ダイアログの構成
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                .setView(view)
                .setNegativeButton(jp.co.draralor.map.R.string.cmn_close, null);

        // Without a listener only the close button is offered, which is how the read-only list
        // opens this dialog.
        if (mListener != null) {
            builder.setPositiveButton(jp.co.draralor.map.R.string.cmn_choose_this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The listener runs first and the analytics event is logged afterwards; the
                    // dialog button closes the dialog in either case.
                    mListener.onItemSelected(mItem);
                    Bundle bundle = new Bundle();
                    // The content type is fixed to promotion_item, and a custom
                    // promotion_item_name parameter carries the item's title.
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promotion_item");
                    bundle.putString("promotion_item_name", mItem.getTitle());
                    FirebaseAnalytics.getInstance(requireActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            });
        }

        mDialog = builder.create();
        return mDialog;
    }
}
