/*
 * Runs at app launch: sets up crash reporting, asks Google Play services to update the security
 * provider, reads invocation parameters from the launching intent, then starts the main activity
 * and finishes itself. The main activity starts at once when an intent is already cached or the
 * app was invoked. Otherwise a splash with the version shows for 500 ms first.
 */
package jp.co.draralor.walknavi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import io.fabric.sdk.android.Fabric;

import jp.co.draralor.walknavi.vmap.R;

public class StartupActivity extends Activity {

    /**
     * Static, so it outlives this activity within the process; once set, later launches skip the
     * splash and reuse it unless invoked.
     */
    private static Intent mainIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        Log.d("", "########## onCreate");

        // プロバイダの更新とエラー処理
        try {
            // Both failures are only logged, and startup carries on.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play Services is out of date, disabled, etc.
            Crashlytics.logException(e);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error; the ProviderInstaller can't
            // install a new provider.
            Crashlytics.logException(e);
        }

        // 第三者アプリからの呼び出しかチェック
        Invoke.initInvokeParams(this, getIntent());

        if (mainIntent != null || Invoke.isInvoked()) {
            // スプラッシュを表示せずにすぐ起動
            new Handler().post(new startMainActivity());
        } else {
            // スプラッシュを表示してから起動
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Must come after requestWindowFeature, as Android rejects window features requested
            // once content is set.
            setContentView(R.layout.startup);
            TextView appver = (TextView) findViewById(R.id.startup_appver);
            appver.setText("Version 4.9.1");
            new Handler().postDelayed(new startMainActivity(), 500);
        }
    }

    class startMainActivity implements Runnable {
        @Override
        public void run() {
            // A fresh intent is built on first launch and on every invoked launch; otherwise the
            // cached one is started again.
            if (mainIntent == null || Invoke.isInvoked()) {
                mainIntent = new Intent(getApplication(), WalkNaviActivity.class);
            }
            startActivity(mainIntent);
            // Finishing drops the splash from the back stack.
            finish();
        }
    }
}
