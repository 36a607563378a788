/*
 * Checks the in-app browser behind the DBG_BROWSER debug flag. The flow opens WebActivity for
 * result and loads a URL. It feeds page HTML through the registered page script interface,
 * searches the page for an address, and returns it with RESULT_OK. Main must then show a map tip
 * with that address. Robolectric's WebView loads nothing, so the test fires the load callbacks and
 * hands in the page source itself.
 */
package jp.co.draralor.walknavi.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

/** J37: an address written on a web page (debug flag DBG_BROWSER) is found and shown on the map. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Resets the stored debug flag so it cannot carry into later tests.
     */
    @After
    public void clearFlag() {
        AppPrefFile.setDbg(AppPrefFile.DBG_BROWSER, false);
    }

    @Test
    public void addressOnPageBecomesMapPoint() throws Exception {
        // The preference file is initialised first, so the flag is written where the app reads it
        // at launch.
        AppPrefFile.init(RuntimeEnvironment.getApplication(), "walknavi");
        AppPrefFile.setDbg(AppPrefFile.DBG_BROWSER, true);
        WalkNaviActivity main = AppStart.launch();
        main.findViewById(R.id.base_menu_browser).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WebActivity.class.getName(), opened.intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, opened.intent).setup().get();
        EditText address = web.findViewById(R.id.webNaviAddressEditText);
        address.setText("https://shop.example/access");
        // IME_ACTION_GO makes the address field start loading the typed URL.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        // the page engine's part: the page loads and hands its source to the page script interface
        WebView page = web.findViewById(R.id.webActivityWebView);
        // Fires the success callbacks that a real page load would run.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // Looks up the object the activity registered under "addedJs". Its type is not visible
        // here, so getSource is called by reflection.
        Object js = shadowOf(page).getJavascriptInterface("addedJs");
        js.getClass().getMethod("getSource", String.class).invoke(js,
                "<html><body><p>店舗：東京都千代田区丸の内1-1</p></body></html>");
        // Gives the app time to process the source it was handed.
        AppStart.idle(200);

        // (the footer shows once WebView reports progress 100, which Robolectric's WebView never does)
        web.findViewById(R.id.webActivityFooterSearchButton).performClick();
        // Polls up to 20 times with 500 ms of idle time each, 10 s in all, until the Go button
        // shows, which marks the end of the address search.
        for (int i = 0; i < 20 && web.findViewById(R.id.webActivityFooterGoButton).getVisibility() != android.view.View.VISIBLE; i++)
            AppStart.idle(500);
        // The page text "東京都千代田区丸の内1-1" must yield "東京都千代田区丸の内", the address without the trailing
        // "1-1".
        assertEquals("東京都千代田区丸の内", ((TextView) web.findViewById(R.id.webActivityFooterTextView)).getText().toString());
        web.findViewById(R.id.webActivityFooterGoButton).performClick();
        // Go must close the browser with RESULT_OK. The result intent read next carries the
        // address.
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // Hands the browser's result to main under the original request, as if WebActivity had
        // returned.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        // the point's tip on the map, shown once the map has moved the point into place
        android.view.View tip = null;
        // Polls up to 10 s of idle time for a showing dialog whose views contain the address.
        for (int i = 0; i < 20 && tip == null; i++) {
            AppStart.idle(500);
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && Ui.find(d.getWindow().getDecorView(), "東京都千代田区丸の内") != null)
                    tip = d.getWindow().getDecorView();
        }
        assertNotNull(tip);
    }
}
