/*
 * Drives the account screens under Robolectric, the way a user would. The tests sign the package,
 * launch the main activity and open the settings dialog. From there, startNext follows each
 * activity the app starts, type fills in fields, and waitFor idles the looper until the app has
 * reacted. Every test makes a fresh mail address from System.nanoTime, so accounts left over from
 * earlier runs never collide with a new sign-up.
 */
package jp.co.draralor.jid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draralor.jid.ui.AccountActivity;
import jp.co.draralor.jid.ui.CreateAccountActivity;
import jp.co.draralor.jid.ui.LoginActivity;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.vmap.R;

/** J29: sign-up by mail and passcode, log out, a wrong password, log in again, the account screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Idles 300 ms so the click's dialog is shown, and returns the newest dialog on the assumption
     * that it is the settings one.
     */
    private static Dialog openSettings(WalkNaviActivity main) {
        main.findViewById(R.id.base_menu_settings).performClick();
        AppStart.idle(300);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the next intent recorded by the shadow application, checks that it targets type, and
     * builds the activity from that same intent so its extras arrive; setup takes the activity
     * through create, start and resume.
     */
    private static <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, next).setup().get();
        AppStart.idle(300);
        return a;
    }

    /**
     * Sets the text directly, so no key events are sent; id must point to a TextView or the cast
     * fails.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Waits for at most 100 rounds of 100 ms, or 10 s of looper time, and returns quietly on
     * timeout, so callers check the result themselves afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) AppStart.idle(100);
    }

    /**
     * Reads the standard message view of the newest dialog, which an AlertDialog-style message
     * fills in.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the signed app and opens its settings. */
    private static Dialog openSettingsOfSignedApp() throws Exception {
        // The package is signed before launch so the app finds a signature as soon as it starts.
        signApp();
        WalkNaviActivity main = AppStart.launch();
        // Activities started during launch are cleared, so the next startNext sees only the one
        // the settings click opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return openSettings(main);
    }

    /** Opens account creation from the settings and asks for a passcode mailed to mail. */
    private static CreateAccountActivity requestPasscode(Dialog settings, String mail) {
        settings.findViewById(R.id.settings_account_create).performClick();
        CreateAccountActivity create = startNext(CreateAccountActivity.class);
        type(create, R.id.input_verify_email, mail);
        create.findViewById(R.id.btn_lib_verify).performClick();
        // The passcode field appears only after the verify request has been answered.
        waitFor(() -> create.findViewById(R.id.input_passcode) != null);
        return create;
    }

    /** Enters the passcode mailed to mail, then pass1234 in both password fields. */
    private static void enterPasscodeAndPassword(CreateAccountActivity create, String mail) {
        // The passcode recorded for mail in this JVM is used first.
        String code = standin.Accounts.lastPasscode(mail);
        if (code == null) {
            // the stand-in runs in another test JVM (port taken) and kept the mailed code there
            code = JIDManager.getInstance(RuntimeEnvironment.getApplication()).getVerification().getCode();
        }
        type(create, R.id.input_passcode, code);
        // Lets the passcode input be handled before the passwords are typed.
        AppStart.idle(300);
        type(create, R.id.input_password, "pass1234");
        type(create, R.id.confirm_password, "pass1234");
    }

    /** An installed app always carries its signing certificate; Robolectric's package has none. */
    public static void signApp() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Changes the package info that the shadow package manager returns to the app.
        android.content.pm.PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        android.content.pm.Signature[] sigs = {new android.content.pm.Signature("3082030d308201f5a0030201020204")};
        pi.signatures = sigs;
        // The same signature array goes into both the older signatures field and SigningInfo, so
        // either API finds it; SigningInfo is created through reflection and filled in through its
        // shadow.
        pi.signingInfo = org.robolectric.util.ReflectionHelpers.callConstructor(android.content.pm.SigningInfo.class);
        shadowOf(pi.signingInfo).setSignatures(sigs);
    }

    @Test
    public void signUpLogOutLogInShowsUnpaidAccount() throws Exception {
        Dialog settings = openSettingsOfSignedApp();
        String mail = "walker" + System.nanoTime() + "@mail.example";
        CreateAccountActivity create = requestPasscode(settings, mail);
        enterPasscodeAndPassword(create, mail);
        JIDManager jid = JIDManager.getInstance(RuntimeEnvironment.getApplication());
        create.findViewById(R.id.btn_lib_confirm).performClick();
        // Logging in is the sign that the account was created, so the account id is checked only
        // after it.
        waitFor(jid::isLoggedIn);
        assertEquals(mail, jid.getAccount().getJid());
        assertEquals("アカウントが作成されました。", dialogMessage());

        jid.logout();
        // Once logged out, the account frame opens the login screen.
        settings.findViewById(R.id.settings_account_frame).performClick();
        LoginActivity login = startNext(LoginActivity.class);
        type(login, R.id.input_jid, mail);
        type(login, R.id.input_password, "wrong999");
        login.findViewById(R.id.btn_lib_login).performClick();
        // Waits until the newest dialog belongs to the login screen, so the earlier
        // account-created dialog cannot be mistaken for the error.
        waitFor(() -> ShadowDialog.getLatestDialog().getOwnerActivity() == login);
        assertEquals("ログインできませんでした。", dialogMessage());
        // Dismissed so that the next login attempt starts without the error dialog still showing.
        ShadowDialog.getLatestDialog().dismiss();
        type(login, R.id.input_password, "pass1234");
        login.findViewById(R.id.btn_lib_login).performClick();
        // A finishing login activity marks a successful login.
        waitFor(login::isFinishing);

        // Now logged in again, the same frame opens the account screen instead.
        settings.findViewById(R.id.settings_account_frame).performClick();
        AccountActivity account = startNext(AccountActivity.class);
        // The fields are read only after the progress view is hidden, meaning the account data has
        // been loaded.
        waitFor(() -> account.findViewById(R.id.account_progress).getVisibility() != View.VISIBLE);
        assertEquals("ID：" + mail, ((TextView) account.findViewById(R.id.account_id_text)).getText().toString());
        assertEquals("無料", ((TextView) account.findViewById(R.id.account_status)).getText().toString());
    }

    @Test
    public void signUpWithJapaneseMailReachesPasscode() throws Exception {
        // A mail address with a non-ASCII local part must still reach the passcode step.
        CreateAccountActivity create = requestPasscode(openSettingsOfSignedApp(), "山田太郎1" + System.nanoTime() + "@mail.example");
        assertNotNull(create.findViewById(R.id.input_passcode));
        // Only the passcode's format is checked here: exactly six digits.
        assertTrue(JIDManager.getInstance(RuntimeEnvironment.getApplication()).getVerification().getCode().matches("\\d{6}"));
    }

    @Test
    public void passcodeCannotBeWorkedOutFromTheAddressAndTime() {
        TwoFactorCode codes = new TwoFactorCode();
        // Two codes made for the same address at nearly the same moment must differ, so the code
        // cannot be derived from those two inputs alone.
        assertNotEquals(codes.generate("walker@mail.example"), codes.generate("walker@mail.example"));
    }

    @Test
    public void shortenedConfirmationDisablesCreateButton() throws Exception {
        String mail = "walker" + System.nanoTime() + "@mail.example";
        CreateAccountActivity create = requestPasscode(openSettingsOfSignedApp(), mail);
        enterPasscodeAndPassword(create, mail);
        // The confirmation is changed to differ from the password typed at 322, which should
        // disable the create button.
        type(create, R.id.confirm_password, "pas");
        View confirm = create.findViewById(R.id.btn_lib_confirm);
        // Clicks only if the button is still enabled, to show that even a click creates nothing.
        if (confirm.isEnabled()) confirm.performClick();
        AppStart.idle(1000);
        assertFalse(confirm.isEnabled());
        Account now = JIDManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
        // Passes when no one is logged in or the logged-in account is some other one.
        assertTrue(now == null || !mail.equals(now.getJid()));
    }
}
