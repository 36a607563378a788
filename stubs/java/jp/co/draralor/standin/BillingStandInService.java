// Stand-in for the Play Store's in-app billing (v3) service that AccountManager binds with the
// action com.android.vending.billing.InAppBillingService.BIND. Its catalogue lists the two
// subscription plans and the trial ticket the stand-in account server offers (getTickets), but it keeps no purchases:
// a buy is refused as item unavailable and a consume as item not owned, so nothing is ever paid for.
package jp.co.draralor.standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;

public class BillingStandInService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** sku → type, title, price, description. */
    private static final String[][] CATALOGUE = {
            {"navi_1month", "subs", "1か月プラン (ウォークナビ)", "￥360", "1か月ごとに自動更新"},
            {"navi_12months", "subs", "12か月プラン (ウォークナビ)", "￥3,600", "12か月ごとに自動更新"},
            {"navi_trial_1month", "inapp", "お試し1か月チケット (ウォークナビ)", "￥120", "1か月間すべての機能が使えます"},
    };

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))
                    ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String[] p : CATALOGUE) {
                    if (skus.contains(p[0]) && p[1].equals(type)) {
                        details.add(new JSONObject().put("productId", p[0]).put("type", p[1]).put("title", p[2])
                                .put("price", p[3]).put("description", p[4]).toString());
                    }
                }
            } catch (Exception e) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
