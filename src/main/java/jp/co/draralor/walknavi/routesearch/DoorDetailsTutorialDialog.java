/*
 * Shows a fixed tutorial dialog about door details, made from a custom title and content inflated
 * from layouts. Its OK button has a null listener, so pressing it only closes the dialog.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.draralor.walknavi.vmap.R;

public class DoorDetailsTutorialDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // タイトルを生成
        View titleView = requireActivity().getLayoutInflater().inflate(R.layout.door_details_tutorial_dialog_title, null);
        // 本文を生成
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.door_details_tutorial_dialog, null);

        // The theme comes from another package's R class, and the OK label from the map package's
        // strings.
        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatAlertDialogCyan)
                .setCustomTitle(titleView)
                .setView(contentView)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .create();
        return dialog;
    }
}
