package jp.co.draralor.walknavi.routesearch;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.jid.Account;
import jp.co.draralor.jid.JIDManager;
import jp.co.draralor.jid.PaymentStatus;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.suggest.SuggestDialog;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.vmap.R;

/** Test helper: a transit route result reached from the main screen, and its rows. */
public final class TransitRoutes {

    private TransitRoutes() {
    }

    /** A station as the suggest list offers it (local station search). */
    public static PointInfo station(String name) {
        PoiSearchLib lib = AppCmm.getPoiSearchLib();
        LatLon here = AppCmm.getUserLatLon();
        return lib.searchByNames(false, name, lib.estimateAreaCode(here), here, new int[] {5, 0, 0})[0][0];
    }

    /** A spot as the suggest list offers it (suggest server). */
    public static PointInfo spot(String name) {
        PoiSearchLib lib = AppCmm.getPoiSearchLib();
        LatLon here = AppCmm.getUserLatLon();
        return lib.searchByNames(true, name, lib.estimateAreaCode(here), here, new int[] {0, 0, 5})[2][0];
    }

    /**
     * Test-only paid user: a paid account written through the app's own account store, then the
     * app's own after-login step. Call logOut() after the test.
     */
    public static void logInPaid() {
        JIDManager jid = JIDManager.getInstance(RuntimeEnvironment.getApplication());
        jid.relogin(new Account(jid.getConfiguration().getEnvironment(), "test@example.com", "TESTEID1", jid.getDeviceId(), true,
                new PaymentStatus(false, false, System.currentTimeMillis() + 86400000L)));
        AppCmm.handleLogin();
    }

    public static void logOut() {
        JIDManager.getInstance(RuntimeEnvironment.getApplication()).logout();
    }

    public static TransitRouteFragment search(WalkNaviActivity main, String from, String to) {
        return search(main, station(from), station(to));
    }

    /** Picks start and destination as the suggest dialog does, presses search, returns the first route's page. */
    public static TransitRouteFragment search(WalkNaviActivity main, PointInfo from, PointInfo to) {
        main.onPointSelected(from, SuggestDialog.DEPART);
        main.onPointSelected(to, SuggestDialog.ARRIVE);
        main.findViewById(R.id.searchRouteButton).performClick();
        AppStart.idle(3000);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TransitRouteFragment && f.getView() != null) return (TransitRouteFragment) f;
        throw new AssertionError("no transit route shown:\n" + AppStart.describe(main.getWindow().getDecorView()));
    }

    /** Searches from → to and taps a button of the spot menu of the start's row. */
    public static void spotMenu(WalkNaviActivity main, String from, String to, int button) {
        row(list(search(main, from, to)), from).findViewById(R.id.point_button).performClick();
        AppStart.idle(500);
        dialog(main, "SpotMenuDialog").findViewById(button).performClick();
        AppStart.idle(2000);
    }

    /** The route's list; rows are laid out by measuring it tall. */
    public static RecyclerView list(TransitRouteFragment page) {
        return tall(page.getView().findViewById(R.id.route_search_recycler_view));
    }

    /** The list laid out tall, so that it binds every row. */
    public static RecyclerView tall(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    /** The first view under root, of the given id, whose row shows the text. */
    public static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++)
            if (contains(rv.getChildAt(i), text)) return rv.getChildAt(i);
        throw new AssertionError("no row with " + text + ":\n" + AppStart.describe(rv));
    }

    /** The shown dialog fragment of the tag, its window laid out at screen size so lists bind rows. */
    public static View dialog(WalkNaviActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        if (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() == null)
            throw new AssertionError(tag + " not shown");
        View root = ((DialogFragment) f).getDialog().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** Taps the row showing text (Ui.tap) and lets the tap's work land. */
    public static void tap(View root, String text) {
        Ui.tap(root, text);
        AppStart.idle(1500);
    }

    private static boolean contains(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
