/*
 * Checks the paid-plan flow under Robolectric. A paid feature starts PlusModeActivity, whose list
 * shows two plans. Buying while logged out starts LoginActivity. Buying after creating an account
 * starts nothing and leaves both the account and the local preferences unpaid. The test calls
 * signApp and installBillingStandIn before AppStart.launch, so the billing binding is registered
 * before the app starts.
 */
package jp.co.draralor.walknavi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.draralor.jid.Account;
import jp.co.draralor.jid.AccountTest;
import jp.co.draralor.jid.JIDManager;
import jp.co.draralor.jid.Listener;
import jp.co.draralor.jid.error.JIDError;
import jp.co.draralor.jid.ui.LoginActivity;
import jp.co.draralor.standin.BillingStandInService;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.vmap.R;

/** J30: a paid feature opens the plans; a plan needs an account, and the store stand-in sells nothing. */
@RunWith(RobolectricTestRunner.class)
public class PaidPlanTest {

    /** Hands the store stand-in's binder to the bind the app makes by action and package. */
    public static void installBillingStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric looks up the binding by this intent, so the action and package must match
        // the ones the app binds with.
        Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // create() runs the service's onCreate before onBind hands out the binder that the app
        // will receive.
        IBinder b = Robolectric.buildService(BillingStandInService.class, i).create().get().onBind(i);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i,
                new ComponentName("com.android.vending", BillingStandInService.class.getName()), b);
    }

    @Test
    public void planNeedsLoginAndPurchaseStaysUnpaid() throws Exception {
        AccountTest.signApp();
        installBillingStandIn();
        AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Drops the activities started during launch, so the next read returns the one started by
        // the paid feature.
        shadowOf(app).clearNextStartedActivities();

        AppCmm.handlePaidFeature();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PlusModeActivity.class.getName(), next.getComponent().getClassName());
        PlusModeActivity plus = Robolectric.buildActivity(PlusModeActivity.class, next).setup().get();
        RecyclerView list = plus.findViewById(R.id.plus_mode_recycler_view);
        // Polls up to 100 times with 100 ms of idle time each, about 10 s, until the plan rows
        // have been bound.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) AppStart.idle(100);
        assertEquals(2, list.getChildCount());
        assertEquals("1か月プラン", ((TextView) list.getChildAt(0).findViewById(R.id.product_title)).getText().toString());
        TextView buy = list.getChildAt(0).findViewById(R.id.product_purchase);
        assertEquals("￥360", buy.getText().toString());

        // The first tap happens while no one is logged in, so it must lead to the login screen.
        buy.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Drains every pending start-for-result from the plans screen, so the later assertNull
        // sees only starts caused by the second tap.
        while (shadowOf(plus).getNextStartedActivityForResult() != null) { }

        JIDManager jid = JIDManager.getInstance(app);
        // The nanoTime suffix gives a fresh address on every run. The listener ignores the outcome
        // because login is polled just below.
        jid.createUser("buyer" + System.nanoTime() + "@mail.example", "pass1234", new Listener<Account>() {
            @Override public void onResponse(Account a) { }
            @Override public void onError(JIDError e) { }
        });
        // Waits up to about 10 s for the new account to be logged in.
        for (int i = 0; i < 100 && !jid.isLoggedIn(); i++) AppStart.idle(100);
        buy.performClick();
        AppStart.idle(300);
        assertNull(shadowOf(plus).getNextStartedActivityForResult());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Both the server account's payment status and the locally stored paid flag must still
        // read unpaid.
        assertFalse(jid.getAccount().getPaymentStatus().isPaidMode());
        assertFalse(AccountPreferences.isValidPaidUser());
    }
}
