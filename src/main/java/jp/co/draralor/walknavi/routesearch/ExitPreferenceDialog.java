/*
 * Asks whether a walking route should use station exits or a pin, and reports the choice through a
 * Listener that must be set with setListener before the dialog is shown. Each of the two content
 * buttons calls the listener with its constant, logs that constant as a string to Firebase
 * Analytics, then dismisses the dialog. Showing the dialog and cancelling it are logged as well.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.draralor.walknavi.vmap.R;

public class ExitPreferenceDialog extends DialogFragment {
    /**
     * USE_PIN and USE_EXITS are passed to onItemClicked. CANCELLED is only logged and never passed
     * to the listener.
     */
    public static final int USE_PIN = 1;
    private static final int USE_EXITS = 0;
    private static final int CANCELLED = -1;

    private Listener mListener;
    /**
     * Kept so the click handlers and onCancel can dismiss the dialog built here.
     */
    private AlertDialog mDialog;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A dialog re-created by the system has no listener, so it closes.
        if (mListener == null) {
            // The base dialog is returned so this method still returns a non-null Dialog while the
            // dismissal goes ahead.
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // タイトルを生成
        View titleView = View.inflate(getActivity(), R.layout.exit_preference_dialog_title, null);
        // 本文を生成
        View contentView = View.inflate(getActivity(), R.layout.exit_preference_dialog_content, null);

        contentView.findViewById(R.id.walk_route_use_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called first, then the choice is logged, then the dialog is
                // dismissed.
                mListener.onItemClicked(USE_EXITS);
                logWalkRouteExitPreference(String.valueOf(USE_EXITS));
                mDialog.dismiss();
            }
        });

        contentView.findViewById(R.id.walk_route_use_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClicked(USE_PIN);
                logWalkRouteExitPreference(String.valueOf(USE_PIN));
                mDialog.dismiss();
            }
        });

        mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                .setCustomTitle(titleView)
                .setView(contentView)
                .create();

        // ダイアログ表示時のイベントトラッキング
        FirebaseAnalytics.getInstance(requireActivity()).logEvent("show_exit_preference_dialog", null);

        return mDialog;
    }

    /**
     * onCancel runs for back presses or outside touches, not for the buttons, which call dismiss
     * directly. A button choice therefore never also logs -1.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        // ダイアログのキャンセル時のイベントトラッキング
        logWalkRouteExitPreference(String.valueOf(CANCELLED));
        mDialog.dismiss();
    }

    /**
     * Every path logs "select_exit_preference" with a "value" of "0", "1" or "-1".
     */
    private void logWalkRouteExitPreference(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        FirebaseAnalytics.getInstance(requireActivity()).logEvent("select_exit_preference", params);
    }

    public interface Listener {
        void onItemClicked(int position);
    }
}
