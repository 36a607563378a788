/*
 * Checks the rating prompt and the support inquiry of the app. Thirty presses of the search button
 * in one run are meant to make the next launch ask how the app is. Answering positively to that
 * question and to the review question opens the store page of this package. From the settings, the
 * inquiry item leads through the privacy dialog to a mail intent for support with a fixed subject.
 * A single helper waits for each dialog fragment by its tag and presses one of its buttons.
 */
package jp.co.draralor.walknavi.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.promotion.PromotionTest;
import jp.co.draralor.walknavi.vmap.R;

/** J34: after 30 searches the next start asks how the app is; "easy" leads to the store page; the settings' inquiry writes a mail to support. */
@RunWith(RobolectricTestRunner.class)
public class UserSupportTest {

    /**
     * Waits up to 10 s for the tagged fragment, then presses a button of its dialog; the dialog
     * must be an AlertDialog or the cast fails.
     */
    private static void press(WalkNaviActivity main, String tag, int button) {
        Ui.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000);
        AlertDialog d = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        d.getButton(button).performClick();
        AppStart.idle(300);
    }

    @Test
    public void thirtySearchesLeadToReviewAndInquiryMailsSupport() throws Exception {
        WalkNaviActivity main = PromotionTest.launchWithFeatureAfterContentsPopup(false);
        // The promotion notice is dismissed first so that it does not stand in front of the search
        // button.
        press(main, "PromotionCoverDialog", DialogInterface.BUTTON_NEGATIVE); // the promotion's notice goes first
        for (int i = 0; i < 30; i++) main.findViewById(R.id.searchRouteButton).performClick();
        AppStart.idle(300);

        // The prompt is expected on a new launch, not in the session where the searches happened.
        WalkNaviActivity next = AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Intents queued earlier are dropped here, so the next started activity read later must
        // come from the review dialog.
        shadowOf(app).clearNextStartedActivities();
        press(next, "UserExperienceDialog", DialogInterface.BUTTON_POSITIVE);
        press(next, "ReviewDialog", DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the running package name.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        next.findViewById(R.id.base_menu_settings).performClick();
        AppStart.idle(300);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.inquiry_item).performClick();
        AppStart.idle(300);
        // The mail is written only after the privacy notice is accepted.
        press(next, "PrivacyDialog", DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertEquals("行き方案内（Android）お問合せ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
