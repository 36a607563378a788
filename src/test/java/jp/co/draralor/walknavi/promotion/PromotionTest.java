/*
 * Checks how the app shows the notice that a promotion has ended to a returning user who turned a
 * feature on. launchWithFeatureAfterContentsPopup relaunches until the contents popup, which comes
 * first, has been shown and closed. It then returns a fresh start where the cover dialog could
 * appear. The test sees no notice while paid, sees it once after logging out (which clears the
 * activated features), and sees none after closing it.
 */
package jp.co.draralor.walknavi.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.TutorialTest;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.vmap.R;

/** J32: the served promotion is over: paid users see nothing; unpaid users who had turned features on see its end notice once. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * Returns null when no fragment has the tag; a fragment under the tag that is not a
     * DialogFragment makes the cast throw.
     */
    static DialogFragment shown(WalkNaviActivity main, String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A returning user (paid: a test-only paid account) who picked a feature while the promotion ran (as
     * PromotionDialog stores it), started again until the contents popup, which goes first, was shown and
     * closed; returns the start after it.
     */
    public static WalkNaviActivity launchWithFeatureAfterContentsPopup(boolean paid) throws Exception {
        // Returning user from the tutorial helper; paid users are logged in through the test-only
        // account before the feature is stored.
        WalkNaviActivity main = TutorialTest.launchReturning();
        if (paid) TransitRoutes.logInPaid();
        AccountPreferences.addPromotionItem(main, new PrItemData(PrItemData.TYPE_ITEM, "S_RIDE_POS", "乗車位置", "", ""));
        // At most three starts. Each waits up to 10 seconds for the popup; if none shows, it
        // relaunches, and three misses fail the helper.
        for (int i = 0; i < 3; i++) {
            // An unchanging copy for the lambda to capture, since main is reassigned on each
            // round.
            WalkNaviActivity m = main;
            if (Ui.waitFor(() -> shown(m, "ExtContentsPopup") != null, 10000)) {
                shown(m, "ExtContentsPopup").dismiss();
                AppStart.idle(300);
                // The popup has been closed, so the returned start is the one after it.
                return AppStart.launch();
            }
            main = AppStart.launch();
        }
        throw new AssertionError("no contents popup");
    }

    @Test
    public void endNoticeShowsUnpaidUsersOnceAndResetsFeatures() throws Exception {
        WalkNaviActivity main = launchWithFeatureAfterContentsPopup(true);
        AppStart.idle(3000);
        // A paid user gets no notice, and the stored feature stays counted as 1.
        assertNull(shown(main, "PromotionCoverDialog"));
        assertEquals(1, AccountPreferences.getActivatedFeatures());

        TransitRoutes.logOut();
        WalkNaviActivity unpaid = AppStart.launch();
        // The result of waitFor is not checked; if the dialog never shows, the next line fails on
        // null instead.
        Ui.waitFor(() -> shown(unpaid, "PromotionCoverDialog") != null, 10000);
        AlertDialog end = (AlertDialog) shown(unpaid, "PromotionCoverDialog").getDialog();
        assertEquals("詳しく見る", end.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("閉じる", end.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) end.findViewById(R.id.promotion_cover_image)).getDrawable();
        assertEquals(480, cover.getBitmap().getHeight());
        // Showing the end notice has reset the activated features to 0.
        assertEquals(0, AccountPreferences.getActivatedFeatures());

        // Closes with the negative button, then relaunches; no dialog on the next start shows the
        // notice appears only once.
        end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle(300);
        main = AppStart.launch();
        AppStart.idle(3000);
        assertNull(shown(main, "PromotionCoverDialog"));
    }
}
