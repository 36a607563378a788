/*
 * Hosts an in-app browser from which the user picks an address found on a web page, and returns
 * that address to the activity that launched it. onCreate reads endpoints, the start URL and the
 * user location from the launching intent, then wires a WebView whose callbacks record history
 * and, once a page has fully loaded, pull its HTML into inputParams.src through the "addedJs"
 * bridge. Tapping the footer search button starts a worker thread that sends the page URL and its
 * Base64 source to the find-address endpoint. The parsed candidates are handed to the UI thread
 * through mHandler, and the footer's visibility also serves as the "page still loading" state. The
 * Go button returns the chosen candidate as result extras and finishes.
 */
package jp.co.draralor.walknavi.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.legacy.widget.Space;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.HttpReceiver.ResultText;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.AppUtils;
import jp.co.draralor.libs.comm.FileUtils;
import jp.co.draralor.walknavi.vmap.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebActivity extends Activity {

    /**
     * Holds this activity for the anonymous listeners below, where "this" would refer to the
     * listener instead.
     */
    private Activity mActivity = this;

    private WebView webView;
    private ImageButton webNaviBackButton;
    private ImageButton webNaviForwardButton;
    private ImageButton webNaviRefresh;
    private EditText webNaviAddress;
    private ProgressBar webProgressBar;

    /**
     * Loaded when no start URL is given; onPageFinished then writes the saved history page into
     * it.
     */
    private final String URL_blankPage = "about:blank";
    private String URL_findAddr = "";
    /**
     * Prefix to which typed search text is appended; onPageStarted strips it again so the address
     * bar shows only the query.
     */
    private String URL_webSearch = "";
    /**
     * Most recently started search thread; postAddrSearchResult compares against it so results
     * from an older, replaced thread are dropped.
     */
    private Thread threadFindAddr = null;
    /**
     * Set by the cancel button and reset before each new search; checked on the worker before
     * parsing and again on the UI thread before applying results.
     */
    private boolean threadFindAddrStopping = false;
    /**
     * Bound to the thread that constructs the activity, so the runnables posted from the search
     * thread run where views may be touched.
     */
    private final Handler mHandler = new Handler();
    private WebHistoryMgr webHistoryMgr = null;
    /**
     * Request inputs for the address search: url starts as the start URL and is overwritten with
     * each fully loaded page, and src is filled asynchronously by the JavaScript bridge.
     */
    private class InputParams {
        public String url;
        public String appVer;
        public String strg;
        public String src;
        public LatLon userLoc;
    }
    private InputParams inputParams = new InputParams();
    /**
     * Directory where outputDebugFile writes one text file per search.
     */
    private String logDir = null;

    // footer
    private LinearLayout webNaviFooterLayout;
    private TextView webNaviFooterTextView;
    private ImageButton webNaviFooterSearchButton;
    private ImageButton webNaviFooterPreviousButton;
    private ImageButton webNaviFooterNextButton;
    private ImageButton webNaviFooterGoButton;
    private ProgressBar webNaviFooterProgessBar;
    private Space webNaviFooterSpace;
    private ImageButton webNaviFooterCancelButton;

    // address info
    private class AddrInfo {
        public int id;
        public String addrCode;
        public String addrName;
        public LatLon addrLoc;
        public int addrFlag;
    }

    /**
     * Index into addrList of the shown candidate; showSearchResult clamps it to the list bounds.
     */
    private int addrIdx = 0;
    private List<AddrInfo> addrList = new ArrayList<AddrInfo>();
    /**
     * Name of the page-side function from the response's "func" field, called with the candidate
     * id on every move.
     */
    private String jsFuncName = "";

    /**
     * States accepted by showSearchResult; the footer layout is visible in every state except
     * ADDR_HIDDEN.
     */
    private final int ADDR_HIDDEN = 1;
    private final int ADDR_GUIDE_MSG = 2;
    private final int ADDR_SEARCHING = 3;
    private final int ADDR_SEARCH_RESULT = 4;

    private String tagLog = "";
    private boolean outputLog = false;
    /**
     * Overwritten in onCreate from the extras; when true each search writes a debug file.
     */
    private boolean outputDetailLog = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry these extras, and "startUrl" must be non-null because it
        // is compared with equals further down.
        Bundle extras = this.getIntent().getExtras();
        URL_findAddr = extras.getString("findAddrApi");
        URL_webSearch = extras.getString("webSearchApi");
        inputParams.url = extras.getString("startUrl");
        inputParams.appVer = extras.getString("appVer");
        inputParams.strg = extras.getString("strg");
        // Missing userLat or userLon default to 0; the values go out unchanged as the lat and lon
        // request parameters.
        inputParams.userLoc = new LatLon(extras.getInt("userLat", 0), extras.getInt("userLon", 0));

        // application data
        logDir = extras.getString("logDir");
        tagLog = extras.getString("logTag");
        outputLog = extras.getBoolean("logDebug");
        outputDetailLog = extras.getBoolean("logDetail");
        String histDir = extras.getString("histDir");
        // Must exist before any page loads, because the WebView callbacks add to it from the first
        // navigation.
        webHistoryMgr = new WebHistoryMgr(mActivity, histDir);

        this.setContentView(R.layout.webbrowser);

        putLogF("WebActivity.onCreate: url=%s", inputParams.url);

        webView = findViewById(R.id.webActivityWebView);
        webNaviBackButton = findViewById(R.id.webNaviBackImageButton);
        webNaviForwardButton = findViewById(R.id.webNaviForwardImageButton);
        webNaviRefresh = findViewById(R.id.webNaviRefreshImageButton);
        webNaviAddress = findViewById(R.id.webNaviAddressEditText);
        webProgressBar = findViewById(R.id.webActivityProgressBar);

        webNaviFooterLayout = findViewById(R.id.webActivityFooter);
        webNaviFooterTextView = findViewById(R.id.webActivityFooterTextView);
        webNaviFooterSearchButton = findViewById(R.id.webActivityFooterSearchButton);
        webNaviFooterPreviousButton = findViewById(R.id.webActivityFooterPreviousButton);
        webNaviFooterNextButton = findViewById(R.id.webActivityFooterNextButton);
        webNaviFooterGoButton = findViewById(R.id.webActivityFooterGoButton);
        webNaviFooterProgessBar = findViewById(R.id.webActivityFooterProgressBar);
        webNaviFooterSpace = findViewById(R.id.webActivityFooterSpace);
        webNaviFooterCancelButton = findViewById(R.id.webActivityFooterCancelButton);

        // WebView
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        // Exposed to page script as window.addedJs; getSource is how the loaded page's HTML
        // reaches inputParams.src.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void getSource(String html){
                inputParams.src = html;
            }
            @JavascriptInterface
            public void clearHistory() {
                webHistoryMgr.clear();
            }
        }, "addedJs");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                putLogF("onPageStarted url=%s title=%s", url, view.getTitle());
                webProgressBar.setVisibility(View.VISIBLE);
                // The title is not known yet at start, so the URL is stored as its own title;
                // later add calls record the real title.
                webHistoryMgr.add(url, url);

                // Worked example: with prefix P and url P + "tokyo%20tower&page=2", the substring
                // is "tokyo%20tower&page=2", the first "&" onward is cut, and decoding leaves
                // "tokyo tower".
                String editUrl = url;
                if (editUrl.startsWith(URL_webSearch)) {
                    editUrl = Uri.decode(editUrl.substring(URL_webSearch.length()).replaceFirst("&.*$", ""));
                }
                webNaviAddress.setText(editUrl);
                // Hiding the footer marks the new page as loading, which isLoadingPage reports to
                // the finish and progress callbacks.
                showSearchResult(ADDR_HIDDEN, 0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                putLogF("onPageFinished url=%s title=%s", url, view.getTitle());
                // Finish callbacks can arrive before the page is complete, so the page is acted on
                // only at full progress.
                if (webView.getProgress() == 100) {
                    webProgressBar.setVisibility(View.GONE);
                    if (url.equals(URL_blankPage)) {
                        webNaviAddress.setText("");
                        showSearchResult(ADDR_HIDDEN, 0);
                        // The history HTML is Base64-encoded, written over the blank page, and
                        // then printHistory() is called in that document.
                        String enc = getBase64Src(webHistoryMgr.getHTML());
                        String script = "printHistory();";
                        replaceDocSource(enc, script);
                    } else if (isLoadingPage()) {
                        // screen get source
                        inputParams.url = url;
                        // The source arrives later through the bridge, so inputParams.src holds
                        // the previous page's HTML until getSource runs.
                        String script = "javascript:";
                        script += "window.addedJs.getSource(document.documentElement.outerHTML);";
                        view.loadUrl(script);
                        showSearchResult(ADDR_GUIDE_MSG, 0);
                        webHistoryMgr.add(url, view.getTitle());
                    }
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                putLogF("onProgressChanged %s", String.valueOf(progress));
                webProgressBar.setProgress(progress);
                String url = view.getUrl();
                // Keeps the history entry's title current while the page loads; the blank page and
                // already-loaded pages are skipped.
                if (url != null && !url.equals(URL_blankPage) && isLoadingPage()) {
                    webHistoryMgr.add(url, view.getTitle());
                }
            }
        });
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webNaviBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        webNaviForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        webNaviRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        webNaviAddress.setText(webView.getUrl());
        webNaviAddress.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String newUrl = v.getText().toString();
                // getValidUrl turns free text into either a URL or a web-search query.
                webView.loadUrl(getValidUrl(newUrl));

                v.clearFocus();
                AppUtils.hideSoftInput(mActivity, v);
                return true;
            }
        });
        webNaviAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AppUtils.hideSoftInput(mActivity, v);
                }
            }
        });

        // 住所検索（スライディングフッター）
        webNaviFooterSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the searching state first disables the search button, so a second
                // tap cannot start another thread while this one runs.
                showSearchResult(ADDR_SEARCHING, 0);
                // 住所検索API呼び出し
                startAddrSearcherThread();
            }
        });

        // 住所検索キャンセル（スライディングフッター）
        webNaviFooterCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The running request is not interrupted; the flag only causes its result to be
                // discarded when it finishes.
                stopAddrSearcherThread();
            }
        });

        // 住所ナビ(戻る)
        webNaviFooterPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchResult(ADDR_SEARCH_RESULT, -1);
            }
        });

        // 住所ナビ(進む)
        webNaviFooterNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchResult(ADDR_SEARCH_RESULT, 1);
            }
        });

        // 選択住所で決定
        webNaviFooterGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // addrIdx is valid here because the Go button is shown only when addrList is
                // non-empty.
                AddrInfo data = addrList.get(addrIdx);
                intent.putExtra("addrName", data.addrName);
                intent.putExtra("addrCode", data.addrCode);
                intent.putExtra("addrFlag", data.addrFlag);
                intent.putExtra("addrLat", data.addrLoc.mslat());
                intent.putExtra("addrLon", data.addrLoc.mslon());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        showSearchResult(ADDR_HIDDEN, 0);

        if (!inputParams.url.equals("")) {
            webView.loadUrl(inputParams.url);
        } else {
            webView.loadUrl(URL_blankPage);
            // Posted so focus and the soft keyboard are requested after the layout has been set
            // up.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    webNaviAddress.requestFocus();
                    AppUtils.showSoftInput(mActivity, webNaviAddress);
                }
            });
        }
    }

    /**
     * The footer is hidden from onPageStarted until the first complete finish, so GONE means the
     * current page is still loading.
     */
    private boolean isLoadingPage() {
        return webNaviFooterLayout.getVisibility() == View.GONE;
    }

    private void startAddrSearcherThread() {
        // Both the HTTP call and the JSON parsing run on this worker; only the list swap and view
        // updates are posted to the UI thread.
        threadFindAddr = new Thread(new Runnable() {
            @Override
            public void run() {
                ResultText resApi = requestToAddrSeacher();
                putLogF("status=%s res=\"%s\"", resApi.statusCode, resApi.stringResult);
                if (!threadFindAddrStopping) {
                    setAddrSearchResult(resApi);
                }
            }
        });
        // Cleared before start so a cancel from an earlier search cannot suppress this one.
        threadFindAddrStopping = false;
        threadFindAddr.start();
    }

    private void stopAddrSearcherThread() {
        // The footer goes straight back to the guide message, so the user can search again before
        // the abandoned request ends.
        threadFindAddrStopping = true;
        showSearchResult(ADDR_GUIDE_MSG, 0);
    }

    /**
     * Relies on inputParams.src having been delivered by the bridge, since getBase64Src
     * dereferences it.
     */
    private ResultText requestToAddrSeacher() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("apv", "1");
        headers.put("clitype", "app-wnavi-" + inputParams.appVer);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cs", "utf8");
        params.put("fmt", "json");
        params.put("url", inputParams.url);
        // The page HTML is sent Base64-encoded so arbitrary markup travels as a plain parameter
        // value.
        params.put("src", getBase64Src(inputParams.src));
        params.put("geosys", "jpy");
        params.put("lat", "" + inputParams.userLoc.mslat());
        params.put("lon", "" + inputParams.userLoc.mslon());
        params.put("strg", inputParams.strg);

        putLogF("requesting: %s", URL_findAddr);
        ResultText res = HttpReceiver.getText(URL_findAddr, headers, params, "UTF-8", 20000);

        if (outputDetailLog) {
            outputDebugFile(params, res);
        }
        return res;
    }

    /**
     * Every path posts exactly one result, empty on a non-zero status or any parse error, so the
     * footer always leaves the searching state; returns the candidate count or -1.
     */
    private int setAddrSearchResult(ResultText resApi) {
        final Thread searchThread = Thread.currentThread();
        final List<AddrInfo> resList = new ArrayList<AddrInfo>();
        try {
            // A status of 0 is treated as success; anything else is reported as no addresses.
            if (resApi.statusCode != 0) {
                postAddrSearchResult(searchThread, new ArrayList<AddrInfo>(), "", "");
                return -1;
            }
            // 住所リスト
            JSONObject resJson = new JSONObject(resApi.stringResult);
            putLogF("res=%s", resJson.toString());
            JSONObject resObj = resJson.getJSONObject("result");
            final String msrc = resObj.getString("msrc");
            final String funcName = resObj.getString("func");
            putLogF("jsFuncName: %s", funcName);

            JSONArray ary = resObj.getJSONArray("addrlist");
            for (int i = 0; i < ary.length(); i++) {
                JSONObject obj = ary.getJSONObject(i);
                // An entry missing a field or holding a wrong type is skipped alone, leaving the
                // rest of the list intact.
                try {
                    AddrInfo data = new AddrInfo();
                    data.id = obj.getInt("id");
                    // Full-width vertical bars are removed from the display name.
                    data.addrName = obj.getString("addr").replace("｜","");
                    data.addrCode = obj.getString("addrcd");
                    data.addrFlag = obj.getInt("addrflg");
                    data.addrLoc = new LatLon(obj.getInt("lat"), obj.getInt("lon"));
                    resList.add(data);
                } catch (Exception e) {
                    // ignore
                }
            }
            for (int i = 0; i < resList.size(); i++) {
                AddrInfo data = resList.get(i);
                putLogF("%d: id=%d name=%s cd=%s flg=%d lat=%d lon=%d",
                        i, data.id, data.addrName, data.addrCode, data.addrFlag, data.addrLoc.mslat(), data.addrLoc.mslon());
            }
            postAddrSearchResult(searchThread, resList, msrc, funcName);
        } catch (Exception e) {
            Log.e(tagLog, e.toString());
            postAddrSearchResult(searchThread, new ArrayList<AddrInfo>(), "", "");
            return -1;
        }
        return resList.size();
    }

    /**
     * Runs on the UI thread; a result is dropped if the search was cancelled or if a newer thread
     * has replaced threadFindAddr.
     */
    private void postAddrSearchResult(final Thread searchThread, final List<AddrInfo> resList, final String msrc, final String funcName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (threadFindAddrStopping || threadFindAddr != searchThread) {
                    return;
                }
                addrList.clear();
                addrList.addAll(resList);
                addrIdx = 0;
                jsFuncName = funcName;
                if (addrList.size() > 0) {
                    // The returned markup replaces the page only when there are candidates;
                    // replaceDocSource Base64-decodes it, so msrc is expected in that form.
                    replaceDocSource(msrc, "");
                }
                // Restores the footer text and hides the progress bar and cancel button before the
                // result is shown.
                showProgress(false);
                showSearchResult(ADDR_SEARCH_RESULT, 0);
            }
        });
    }

    /**
     * enc holds Base64 of UTF-8 bytes: atob yields one character per byte, and escape followed by
     * decodeURIComponent turns those bytes back into the original characters before
     * document.write. The Base64 alphabet contains no quotes, so enc can sit inside the string
     * literal.
     */
    private void replaceDocSource(String enc, String addedScript) {
        String script = "javascript:";
        script += "var enc=\"" + enc + "\";";
        script += "document.write(decodeURIComponent(escape(window.atob(enc))));";
        script += addedScript;
        webView.loadUrl(script);
    }

    private String getValidUrl(String url) {
        if (!URLUtil.isValidUrl(url)) {
            String query = URL_webSearch + url;
            if (!url.contains(".")) {
                url = query;
            } else {
                url = "http://" + url;
                if (!URLUtil.isValidUrl(url)) {
                    url = query;
                }
            }
        }
        return url;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: it navigates back through the page history and asks for
        // confirmation only when no history is left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    showExitConfirm();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitConfirm(){
        AlertDialog.Builder dlLoad = new AlertDialog.Builder(mActivity, jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog);
        dlLoad.setIcon(android.R.drawable.ic_dialog_info);
        dlLoad.setTitle(jp.co.draralor.map.R.string.cmn_confirm);
        dlLoad.setMessage(R.string.msg_exit_webbrowser);
        dlLoad.setPositiveButton(jp.co.draralor.map.R.string.cmn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                finish();
            }
        });
        dlLoad.setNegativeButton(jp.co.draralor.map.R.string.cmn_no, null);
        dlLoad.show();
    }

    /**
     * true shows the spinner and cancel button in place of the footer text, and false restores the
     * text.
     */
    private void showProgress(boolean bSwitch) {
        if (bSwitch) {
            webNaviFooterTextView.setVisibility(View.GONE);
            webNaviFooterProgessBar.setVisibility(View.VISIBLE);
            webNaviFooterSpace.setVisibility(View.VISIBLE);
            webNaviFooterCancelButton.setVisibility(View.VISIBLE);
        } else {
            webNaviFooterTextView.setVisibility(View.VISIBLE);
            webNaviFooterProgessBar.setVisibility(View.GONE);
            webNaviFooterSpace.setVisibility(View.GONE);
            webNaviFooterCancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * For ADDR_SEARCH_RESULT, idx is a step relative to addrIdx rather than an absolute index; the
     * other states ignore it.
     */
    private void showSearchResult(int info, int idx) {
        switch (info) {
        case ADDR_SEARCH_RESULT:
            webNaviFooterLayout.setVisibility(View.VISIBLE);
            webNaviFooterSearchButton.setVisibility(View.GONE);
            if (addrList.size() > 0) {
                // 住所案内
                addrIdx += idx;
                // Worked example: with 3 candidates and addrIdx 2, a step of +1 gives 3, which is
                // clamped back to 2.
                if (addrIdx < 0) addrIdx = 0;
                if (addrIdx >= addrList.size()) addrIdx = addrList.size() - 1;

                AddrInfo data = addrList.get(addrIdx);
                webNaviFooterTextView.setText(data.addrName);
                // The arrows show only where a move is possible: none for a single candidate, Next
                // alone at the first, Previous alone at the last.
                if (addrList.size() == 1) {
                    webNaviFooterPreviousButton.setVisibility(View.GONE);
                    webNaviFooterNextButton.setVisibility(View.GONE);
                } else if (addrIdx == 0) {
                    webNaviFooterPreviousButton.setVisibility(View.GONE);
                    webNaviFooterNextButton.setVisibility(View.VISIBLE);
                } else if (addrIdx == addrList.size() - 1) {
                    webNaviFooterPreviousButton.setVisibility(View.VISIBLE);
                    webNaviFooterNextButton.setVisibility(View.INVISIBLE);
                } else {
                    webNaviFooterPreviousButton.setVisibility(View.VISIBLE);
                    webNaviFooterNextButton.setVisibility(View.VISIBLE);
                }
                webNaviFooterGoButton.setVisibility(View.VISIBLE);
                webNaviFooterCancelButton.setVisibility(View.GONE);

                // For instance, with jsFuncName "mark" and id 7 this loads "javascript:mark(7);"
                // in the page.
                String script = "javascript:";
                script += jsFuncName;
                script += "(" + data.id + ");";
                putLogF("jump: %s", script);
                webView.loadUrl(script);
            } else {
                // 住所なし
                webNaviFooterTextView.setText(R.string.msg_address_not_found);
                webNaviFooterCancelButton.setVisibility(View.VISIBLE);
            }
            break;
        case ADDR_GUIDE_MSG:
        case ADDR_SEARCHING:
            // Entering the guide or searching state discards any previous candidates.
            addrIdx = 0;
            addrList.clear();
            webNaviFooterLayout.setVisibility(View.VISIBLE);
            webNaviFooterSearchButton.setVisibility(View.VISIBLE);
            if (info == ADDR_GUIDE_MSG) {
                webNaviFooterSearchButton.setEnabled(true);
                webNaviFooterCancelButton.setVisibility(View.GONE);
                webNaviFooterTextView.setText(R.string.msg_search_address);
            } else {
                webNaviFooterSearchButton.setEnabled(false);
                webNaviFooterCancelButton.setVisibility(View.VISIBLE);
                webNaviFooterTextView.setText(R.string.msg_searching_address);
            }
            webNaviFooterPreviousButton.setVisibility(View.GONE);
            webNaviFooterNextButton.setVisibility(View.GONE);
            webNaviFooterGoButton.setVisibility(View.GONE);
            break;
        case ADDR_HIDDEN:
            // Only the layout is hidden and the candidate list is kept; the hidden footer is what
            // isLoadingPage reads.
            webNaviFooterLayout.setVisibility(View.GONE);
            break;
        }
    }

    private String getBase64Src(String src) {
        // NO_WRAP keeps the output on one line, as a JavaScript string literal and a request
        // parameter both need.
        return TextUtils.bytesToString(Base64.encode(src.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Logs only when enabled; a format/argument mismatch is logged as an error rather than thrown.
     */
    private void putLogF(String format, Object... obj) {
        if (outputLog) {
            try {
                Log.d(tagLog, String.format(format, obj));
            } catch(Exception e) {
                Log.e(tagLog, "LOG_FORMAT_ERROR(d): " + format);
            }
        }
    }

    /**
     * Runs on the search thread and writes the page URL, the source, its encoding, the parameters
     * and the response to a date-time-named file in logDir.
     */
    private void outputDebugFile(HashMap<String, String> params, ResultText res) {
        String data = "";
        data += "url=" + inputParams.url;
        data += "\nsrc=" + inputParams.src;
        data += "\nenc=" + getBase64Src(inputParams.src);
        data += "\n----------------------------------------------------------------\n";
        data += params.toString();
        data += "\n----------------------------------------------------------------\n";
        data += "status=" + res.statusCode;
        data += "\nresponse=" + res.stringResult;
        String filename = FileUtils.getDateTimeFileName(logDir, "web_", ".txt");
        FileUtils.writeData(filename, data.getBytes());
    }
}
