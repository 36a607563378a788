/*
 * Shows a web page inside a dialog, with a title taken from a string resource. Call setUrl and
 * setTitle before the dialog is created. Both values are saved in instance state and restored when
 * the fragment is recreated, but the listener is not. A WebViewClient sends every navigation
 * through handleUrl. Custom schemes there either close the dialog, pass the URL to the listener,
 * or open a mail or phone app. A WebChromeClient turns JavaScript confirm() calls into native
 * dialogs.
 */
package jp.co.draralor.walknavi.account;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.draralor.walknavi.vmap.R;

public class WebViewDialog extends DialogFragment {

    private static final String TAG = "WebViewDialog";
    /**
     * These names are compared exactly, case-sensitively, with Uri.getScheme() in handleUrl's
     * switch.
     */
    private static final String SCHEME_CLOSE = "close";
    private static final String SCHEME_DELETE_JID = "deletejid";
    private static final String SCHEME_WALKNAVI = "walknavi";
    private static final String SCHEME_MAIL_TO = "mailto";
    private static final String SCHEME_TELEPHONE = "tel";
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE_ID = "title_id";

    private AlertDialog mDialog;
    private String mUrl;
    private int mTitleId;
    /**
     * Not saved in instance state. After the fragment is recreated it stays null until it is set
     * again, and until then handleUrl intercepts nothing.
     */
    private RedirectListener mListener;

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setTitle(int id) {
        mTitleId = id;
    }

    public void setRedirectListener(RedirectListener listener) {
        mListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_URL, mUrl);
        outState.putInt(KEY_TITLE_ID, mTitleId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Values restored from the saved state replace whatever the setters stored, which keeps
        // the page and title across recreation.
        if (null != savedInstanceState) {
            mUrl = savedInstanceState.getString(KEY_URL);
            mTitleId = savedInstanceState.getInt(KEY_TITLE_ID);
        }
        View view = View.inflate(requireActivity(), R.layout.account_web_view_dialog, null);
        ((TextView) view.findViewById(R.id.account_web_title)).setText(mTitleId);

        WebView webView = (WebView) view.findViewById(R.id.account_web_view);
        webView.loadUrl(mUrl);
        webView.setFocusable(true);
        webView.requestFocus();
        // JavaScript is enabled so pages can run scripts. Their confirm() calls go to
        // WebChromeClientExtended.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClientExtended());
        webView.setWebChromeClient(new WebChromeClientExtended());

        mDialog = new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setView(view)
                .create();
        return mDialog;
    }

    /**
     * Returns true when the URL has been dealt with here, so the WebView does not load it. If
     * there is no listener, or the URL has no scheme (for example "page.html"), it returns false
     * and the WebView loads the URL normally. For example, "close:x" only dismisses the dialog,
     * while "walknavi:..." dismisses it and then passes the whole string to the listener.
     */
    private boolean handleUrl(String urlString) {
        Log.i(TAG, "handleUrl: " + urlString);
        if (null == mListener) {
            return false;
        }
        Uri uri = Uri.parse(urlString);
        String scheme = uri.getScheme();
        if (null == scheme) {
            return false;
        }
        switch (scheme) {
            case SCHEME_DELETE_JID:
            case SCHEME_WALKNAVI: {
                // The dialog is dismissed before the listener runs, so whatever the listener opens
                // appears without this dialog on top.
                mDialog.dismiss();
                mListener.onRedirectReceived(urlString);
                return true;
            }
            case SCHEME_CLOSE: {
                mDialog.dismiss();
                return true;
            }
            case SCHEME_MAIL_TO: {
                // If no app can handle the link, the failure is only logged. It still returns
                // true, so the WebView does not try to load a mailto URL itself.
                try {
                    startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity for " + scheme, e);
                }
                return true;
            }
            case SCHEME_TELEPHONE: {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity for " + scheme, e);
                }
                return true;
            }
            // Ordinary schemes such as http and https return false, so the WebView follows them.
            default: {
                return false;
            }
        }
    }

    private class WebViewClientExtended extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older Android versions use this String overload, and API 24 and later use the
            // WebResourceRequest overload below. Both send the URL through handleUrl and otherwise
            // defer to the default behaviour.
            return handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
        }
    }

    private class WebChromeClientExtended extends WebChromeClient {

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView that the page's confirm() is handled here. The
            // dialog cannot be cancelled, so the user must pick OK or Cancel, which in turn calls
            // confirm() or cancel() and unblocks the script.
            new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                    .setMessage(message)
                    .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(jp.co.draralor.map.R.string.cmn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return true;
        }
    }

    /**
     * Receives the full URL string for the deletejid and walknavi schemes, after the dialog has
     * been dismissed.
     */
    public interface RedirectListener {

        void onRedirectReceived(String url);
    }
}
