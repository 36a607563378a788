/*
 * Shows a share menu dialog whose image buttons each close the dialog and report one SHARE_*
 * action code to a Listener. The caller must call setListener and the two screenshot setters
 * before the dialog is created, because onCreateDialog reads them only once. The screenshot
 * button's icon and clickability follow those two flags. A debug preference adds demo buttons that
 * start multi-language navigation directly, without going through the listener.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

/**
 * 共有用メニューを開くフラグメント。
 */
public class ShareMenuDialog extends DialogFragment {

    /**
     * When false, the screenshot button is shown disabled and reports nothing.
     */
    private boolean mScreenshotAvailable;
    /**
     * When false, the screenshot button shows a paid icon. That icon is replaced by the disabled
     * icon if screenshots are also unavailable.
     */
    private boolean mScreenshotActive;

    public void setScreenshotAvailable(boolean screenshotAvailable) {
        mScreenshotAvailable = screenshotAvailable;
    }

    public void setScreenshotActive(boolean screenshotActive) {
        mScreenshotActive = screenshotActive;
    }

    /**
     * Action codes passed to Listener.onShareActionSelected, one for each button.
     */
    public static final int SHARE_MAIL = 1;
    public static final int SHARE_CALENDAR = 2;
    public static final int SHARE_LINE = 3;
    public static final int SHARE_OTHER = 4;
    public static final int SHARE_FAVORITE = 5;
    public static final int SHARE_SCREENSHOT = 6;

    public interface Listener {
        void onShareActionSelected(int action);
    }

    private Listener mListener;
    private AlertDialog mDialog;

    public void setListener(@NonNull Listener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle saved) {
        // A dialog re-created by the system has no listener, so it closes.
        if (mListener == null) {
            // The plain dialog from super is returned only because a non-null Dialog is required.
            // Dismissing with state loss allowed lets this run even after the fragment's state has
            // been saved.
            dismissAllowingStateLoss();
            return super.onCreateDialog(saved);
        }
        LayoutInflater li = requireActivity().getLayoutInflater();
        mDialog = new AlertDialog.Builder(requireActivity()).create();
        mDialog.setTitle(R.string.share_menu_title);
        View v = li.inflate(R.layout.share_menu_content,
                (ViewGroup) mDialog.findViewById(jp.co.draralor.jid.R.id.contentPanel));

        ((ImageButton) v.findViewById(R.id.btn_share_menu_mail)).setOnClickListener(view -> {
            // Each handler dismisses the menu first and then notifies, so the menu is already
            // closing when the listener runs.
            mDialog.dismiss();
            mListener.onShareActionSelected(SHARE_MAIL);
        });

        ((ImageButton) v.findViewById(R.id.btn_share_menu_calendar)).setOnClickListener(view -> {
            mDialog.dismiss();
            mListener.onShareActionSelected(SHARE_CALENDAR);
        });

        ((ImageButton) v.findViewById(R.id.btn_share_menu_line)).setOnClickListener(view -> {
            mDialog.dismiss();
            mListener.onShareActionSelected(SHARE_LINE);
        });

        ((ImageButton) v.findViewById(R.id.btn_share_menu_other)).setOnClickListener(view -> {
            mDialog.dismiss();
            mListener.onShareActionSelected(SHARE_OTHER);
        });

        ((ImageButton) v.findViewById(R.id.btn_share_menu_favorite)).setOnClickListener(view -> {
            mDialog.dismiss();
            mListener.onShareActionSelected(SHARE_FAVORITE);
        });

        ImageButton btnScreenshot = v.findViewById(R.id.btn_share_menu_screenshot);
        // Icons are applied in order, paid when not active and then disabled when not available,
        // so the disabled icon wins when both flags are false.
        if (!mScreenshotActive) {
            btnScreenshot.setImageResource(R.drawable.btn_share_menu_screenshot_paid);
        }
        if (mScreenshotAvailable) {
            btnScreenshot.setOnClickListener(view -> {
                mDialog.dismiss();
                mListener.onShareActionSelected(SHARE_SCREENSHOT);
            });
        } else {
            btnScreenshot.setImageResource(R.drawable.btn_share_menu_screenshot_disabled);
            //noinspection ClickableViewAccessibility
            btnScreenshot.setClickable(false);
            btnScreenshot.setEnabled(false);
        }

        LinearLayout llMultiLangNavi = v.findViewById(R.id.share_menu_test_multilang_navi);
        // The demo row appears only when the debug preference DBG_MLANG_DEMO is set; otherwise it
        // is hidden.
        if (AppPrefFile.getDbg("DBG_MLANG_DEMO")) {
            llMultiLangNavi.setVisibility(View.VISIBLE);

            // Indexes 0 to 3 map to en, cn, tw and kr and their buttons. lang is a fresh local on
            // each pass, so each click handler keeps its own code.
            for (int i = 0; i < 4; i++) {
                String lang;
                int btnId;
                switch (i) {
                    case 0: {
                        lang = "en";
                        btnId = R.id.btn_share_menu_mlang_en;
                        break;
                    }
                    case 1: {
                        lang = "cn";
                        btnId = R.id.btn_share_menu_mlang_cn;
                        break;
                    }
                    case 2: {
                        lang = "tw";
                        btnId = R.id.btn_share_menu_mlang_tw;
                        break;
                    }
                    default: {
                        lang = "kr";
                        btnId = R.id.btn_share_menu_mlang_kr;
                        break;
                    }
                }
                ImageButton btn = v.findViewById(btnId);
                btn.setOnClickListener(view -> {
                    mDialog.dismiss();
                    // These demo buttons call AppCmm directly and never reach the listener.
                    AppCmm.showDemoMultiLangNavi(lang);
                });
            }
        } else {
            llMultiLangNavi.setVisibility(View.GONE);
        }

        // The content view is attached last, after every handler has been set on it.
        mDialog.setView(v);
        return mDialog;
    }
}
