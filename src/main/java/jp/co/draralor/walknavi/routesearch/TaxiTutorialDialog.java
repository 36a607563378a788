/*
 * Builds a tutorial alert dialog in a cyan alert theme from two inflated layouts, one used as the
 * custom title and one as the body, with a single OK button.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.draralor.walknavi.vmap.R;

public class TaxiTutorialDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customTitle = requireActivity().getLayoutInflater().inflate(R.layout.taxi_tutorial_dialog_title, null);
        View content = requireActivity().getLayoutInflater().inflate(R.layout.taxi_tutorial_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(),
                jp.co.draralor.suggest.R.style.ThemeAppCompatAlertDialogCyan);

        builder
                .setCustomTitle(customTitle)
                .setView(content)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null);

        return builder.create();
    }

}
