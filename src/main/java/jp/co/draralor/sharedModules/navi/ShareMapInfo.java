package jp.co.draralor.sharedModules.navi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.draralor.libs.comm.AppUtils;
import jp.co.draralor.libs.comm.ShareAppUtils;
import jp.co.draralor.libs.gps.GPSLib;
import jp.co.draralor.libs.log.LogcatHelper;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.sharedModuleIF.NaviModuleIF;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.vmap.R;

public class ShareMapInfo {

    public static void shareRouteMap() {

        // Both file names are null here, so createAttachedFileArray returns null and the route
        // share carries no attachment.
        final String[] attachedFiles = createAttachedFileArray(true, null, null);

        // 情報共有アプリ一覧を選択するダイアログを表示する
        final String subject = AppCmm.getString(R.string.sharemap_subj);
        String msg = WrtLib.getNaviText() + "\n"; // 前半

        msg += AppCmm.getString(jp.co.draralor.map.R.string.app_name) + " " + AppUtils.getAppVersionName(AppCmm.getActivity()) + "\n";
        msg += AppCmm.getString(R.string.sharemap_copyright) + "\n";

        showShareAppSelector(null, null, null, subject, msg, attachedFiles);
    }

    public static void sendDebugMail(final boolean attachMapImage) {

        final Activity activity = AppCmm.getActivity();
        // This single text field is the whole dialog content; its text is read only when the send
        // button fires.
        final EditText editText = new EditText(activity);

        String toEmailAddress = NaviModuleIF.getToEmailAddress(); // デバッグメール送信先アドレス
        editText.setText(toEmailAddress); // 既存の送信先アドレスを設定
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); // mailアドレス入力を想定して入力欄を設定

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_email);
        builder.setView(editText);
        builder.setTitle(R.string.sharemap_dbg_cap_toaddr_dlg);

        // 送信ボタン クリックイベント
        builder.setPositiveButton(R.string.sharemap_dbg_btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Attachments are gathered inside the click handler, so the log file names are the
                // ones current at send time, not at dialog creation.
                final String[] attachedFiles = createAttachedFileArray(attachMapImage, LogcatHelper.getInstance(activity).getFileName(),
                        GPSLib.getSaveLogFileName(activity));

                // ダイアログにセットされたアドレスと件名、文面で情報共有アプリ一覧を選択するダイアログを表示する
                String toAddress = editText.getText().toString(); // ここで送信先アドレスを取得
                // The address is saved before sending, so it is remembered even if no share client
                // is found.
                NaviModuleIF.setToEmailAddress(toAddress); // 今回入力された送信先アドレスを保存しておく
                // The address goes out as a one-element recipient array; cc and bcc stay null.
                final String[] toAry = {toAddress};
                activity.getResources();
                final String subject = AppCmm.getString(R.string.sharemap_dbg_subj);
                String msg = AppCmm.getString(R.string.sharemap_dbg_headline) + "\n";

                msg += WrtLib.getNaviTextForDebug() + "\n";
                msg += WrtLib.getUrl() + "\n";
                msg += WrtLib.getUserLocHistText() + "\n";

                msg += AppCmm.getString(jp.co.draralor.map.R.string.app_name) + " " + AppUtils.getAppVersionName(activity) + "\n";
                msg += AppCmm.getString(R.string.sharemap_copyright) + "\n";

                showShareAppSelector(toAry, null, null, subject, msg, attachedFiles);
            }
        });

        // キャンセル
        builder.setNegativeButton(R.string.sharemap_dbg_btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only dismisses the dialog; nothing is saved and no attachment or message
                // is built.
                dialog.cancel();
            }
        });

        builder.show(); // ここでダイアログ表示
    }

    /**
     * Packs the non-null log file names, logcat first and then the GPS log, into an array of
     * exactly that size, and returns null when neither is given. For example, logcat "a.log" with
     * a null GPS name gives a count of 1 and the result ["a.log"].
     */
    private static String[] createAttachedFileArray(final boolean attachMapImage, final String logcatFileName, final String gpsLogFileName) {

        String[] tempAttachedFiles = new String[3];
        int attachedFileCount = 0;

        if (logcatFileName != null) {
            tempAttachedFiles[attachedFileCount++] = logcatFileName; // 添付用ファイルをセット
        }

        if (gpsLogFileName != null) {
            tempAttachedFiles[attachedFileCount++] = gpsLogFileName; // 添付用ファイルをセット
        }

        // Stays null when nothing was collected, so callers pass null rather than an empty array.
        String[] attachedFiles = null;

        if (attachedFileCount > 0) {
            attachedFiles = new String[attachedFileCount];
            System.arraycopy(tempAttachedFiles, 0, attachedFiles, 0, attachedFileCount);
        }

        return attachedFiles;
    }

    /***************************************************************************
     * データ送信用ダイアログ表示
     **************************************************************************/
    private static void showShareAppSelector(final String[] toAry, final String[] ccAry, final String[] bccAry, final String subject, final String msg,
                                             final String attachedPathAry[]) {
        // A result of -1 from ShareAppUtils is taken to mean that no client app can handle the
        // share; for any other value this method does nothing more.
        if (ShareAppUtils.showShareAppSelector(AppCmm.getContext(), toAry, ccAry, bccAry, subject,
                msg, attachedPathAry) == -1) {
            String errorMsg = AppCmm.getString(R.string.sharemap_msg_app_client_not_found);
            Toast.makeText(AppCmm.getActivity(), errorMsg, Toast.LENGTH_LONG).show();
        }
    }

}
