/*
 * Signs the app and installs billing before a launch that leads to the promotion's cover dialog,
 * whose positive button must open AccountActivity. The account screen then lists three products,
 * with the trial ticket third. Buying it through the confirm dialog hides the login section and
 * shows a temporary user id and the product section, while the paid-user check stays false.
 */
package jp.co.draralor.walknavi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draralor.jid.AccountTest;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.promotion.PromotionTest;
import jp.co.draralor.walknavi.vmap.R;

/** J31: the promotion's end notice opens the older account screen: store plans listed, a purchase makes a temporary user and stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class LegacyAccountTest {

    @Test
    public void endNoticeOpensAccountScreenWhosePurchaseStaysUnpaid() throws Exception {
        AccountTest.signApp();
        PaidPlanTest.installBillingStandIn();
        WalkNaviActivity main = PromotionTest.launchWithFeatureAfterContentsPopup(false);
        // Waits up to 10 s of real time for the cover dialog fragment; the return value is
        // ignored, so a dialog that never appears shows up as an error on the next lookup.
        Ui.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PromotionCoverDialog") != null, 10000);
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the recorded starts makes sure the activity read after the click is the one the
        // button started.
        shadowOf(app).clearNextStartedActivities();
        AlertDialog end = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PromotionCoverDialog")).getDialog();
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(300);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        RecyclerView products = account.findViewById(R.id.account_product_recycler_view);
        // Stops once products load or a dialog newer than the end notice appears, so an error
        // dialog does not hold the test for the full 10 s.
        Ui.waitFor(() -> products.getAdapter().getItemCount() > 0 || ShadowDialog.getLatestDialog() != end, 10000);
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_login_section).getVisibility());
        // The RecyclerView rows are bound by this layout pass before they are counted.
        Ui.layout(account.getWindow().getDecorView());
        assertEquals(3, products.getChildCount());
        View trial = products.getChildAt(2);
        assertEquals("お試し1か月チケット", ((TextView) trial.findViewById(R.id.product_title)).getText().toString());
        TextView buy = trial.findViewById(R.id.product_purchase);
        assertEquals("￥120", buy.getText().toString());

        buy.performClick();
        AppStart.idle(300);
        // The confirm dialog is taken to be the latest dialog shown after the click.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("お試し1か月チケット（¥120）を購入しますか？",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> account.findViewById(R.id.account_login_section).getVisibility() != View.VISIBLE, 10000);
        String id = ((TextView) account.findViewById(R.id.account_id_text)).getText().toString();
        // The id text must match the temporary-user pattern, and isValidPaidUser stays false after
        // the purchase.
        assertTrue(id, id.matches("仮ユーザーID：tmp\\w+@navi\\.example"));
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_product_section).getVisibility());
        assertFalse(AccountPreferences.isValidPaidUser());
    }
}
