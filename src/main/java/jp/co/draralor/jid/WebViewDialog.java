/*
 * Shows a web page inside a dialog fragment and turns certain link schemes into app actions
 * instead of page loads. Callers set the URL, the title resource and the listener before the
 * dialog is shown. onCreateDialog builds a WebView with two clients: one sends every navigation
 * through handleUrl, and the other shows JavaScript confirm() prompts as native dialogs. handleUrl
 * maps the scheme to a RedirectScheme case, then dismisses the dialog, notifies the listener or
 * starts an outside activity. The URL and the title survive recreation through the saved-state
 * bundle, but the listener does not.
 */
package jp.co.draralor.jid;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class WebViewDialog extends DialogFragment {

    private static final String TAG = "WebViewDialog";
    private static final String SCHEME_WALKNAVI = "walknavi";
    private static final String SCHEME_DELETE_JID = "deletejid";
    private static final String SCHEME_CLOSE = "close";
    private static final String SCHEME_MAIL_TO = "mailto";
    private static final String SCHEME_TELEPHONE = "tel";
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE_ID = "title_id";

    /**
     * Internal case numbers for the recognised schemes; handleUrl first maps the scheme string to
     * one of these and then switches on it, with -1 meaning no match.
     */
    private interface RedirectScheme {
        int SCHEME_WALKNAVI = 0;
        int SCHEME_DELETE_JID = 1;
        int SCHEME_MAIL_TO = 2;
        int SCHEME_TELEPHONE = 3;
        int SCHEME_CLOSE = 4;
    }

    private String mUrl;
    private int mTitleId;
    private RedirectListener mListener;
    /**
     * Kept so handleUrl can dismiss the dialog; it is only set once onCreateDialog has run.
     */
    private AlertDialog mDialog;

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setTitle(int titleId) {
        mTitleId = titleId;
    }

    public void setRedirectListener(RedirectListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_URL, mUrl);
        outState.putInt(KEY_TITLE_ID, mTitleId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Values restored from the bundle replace whatever the setters held, so a recreated dialog
        // shows the same page and title as before.
        if (savedInstanceState != null) {
            mUrl = savedInstanceState.getString(KEY_URL);
            mTitleId = savedInstanceState.getInt(KEY_TITLE_ID);
        }
        final View view = View.inflate(requireActivity(), R.layout.account_web_view_dialog, null);
        ((TextView) view.findViewById(R.id.account_web_title)).setText(mTitleId);

        WebView webView = view.findViewById(R.id.account_web_view);
        webView.loadUrl(mUrl);
        webView.setFocusable(true);
        webView.requestFocus();

        // Java scriptのサポートを有効にする
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Without this client none of the custom schemes would reach handleUrl.
        webView.setWebViewClient(new WebViewClientExtended());
        webView.setWebChromeClient(new WebChromeClientExtended());

        mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatDialog)
                .setView(view).create();
        return mDialog;
    }

    private boolean handleUrl(String url) {
        if (mListener == null)
            return false;

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) return false;

        int schemeCase = -1;
        // Scheme strings are compared exactly, so any other value, including one with different
        // letter case, keeps schemeCase at -1 and reaches the default branch.
        switch (scheme) {
            case SCHEME_WALKNAVI:
                schemeCase = RedirectScheme.SCHEME_WALKNAVI;
                break;
            case SCHEME_DELETE_JID:
                schemeCase = RedirectScheme.SCHEME_DELETE_JID;
                break;
            case SCHEME_MAIL_TO:
                schemeCase = RedirectScheme.SCHEME_MAIL_TO;
                break;
            case SCHEME_TELEPHONE:
                schemeCase = RedirectScheme.SCHEME_TELEPHONE;
                break;
            case SCHEME_CLOSE:
                schemeCase = RedirectScheme.SCHEME_CLOSE;
                break;
        }

        switch (schemeCase) {
            case RedirectScheme.SCHEME_WALKNAVI:
            case RedirectScheme.SCHEME_DELETE_JID:
                // Dismissal comes before the callback, so the listener runs while the dialog is
                // already closing.
                mDialog.dismiss();
                mListener.onRedirectReceived(url);
                return true;
            case RedirectScheme.SCHEME_MAIL_TO:
                // mailto and tel links return true even when no app handles them, so the WebView
                // never tries to load these schemes itself.
                try {
                    startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity for " + scheme, e);
                }
                return true;
            case RedirectScheme.SCHEME_TELEPHONE:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity for " + scheme, e);
                }
                return true;
            case RedirectScheme.SCHEME_CLOSE:
                mDialog.dismiss();
                return true;
            default:
                break;
        }

        return false;
    }

    public interface RedirectListener {
        void onRedirectReceived(String url);
    }

    private class WebViewClientExtended extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload serves older platform versions and the WebResourceRequest
            // overload serves newer ones; both short-circuit, so the superclass is only asked when
            // handleUrl declines.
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
            // The prompt cannot be dismissed by back or by an outside touch, so the pending
            // JavaScript confirm() always ends with confirm or cancel; returning true tells the
            // WebView this client shows the dialog.
            new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
}
