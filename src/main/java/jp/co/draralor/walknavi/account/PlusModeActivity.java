/*
 * Shows the plus-mode plans and runs their purchase. onCreate fetches the plans from jidManager,
 * hands them to the AccountManager and binds the billing service; only a successful bind fills the
 * adapter. A row click goes through the login check before asking the manager to start the
 * purchase. The outcome returns in onActivityResult, which consumes the purchase and then extends
 * the account's period using the item and purchase data the manager kept in between. onDestroy
 * unbinds the service.
 */
package jp.co.draralor.walknavi.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.jid.Account;
import jp.co.draralor.jid.JIDManager;
import jp.co.draralor.jid.Listener;
import jp.co.draralor.jid.PurchasableItem;
import jp.co.draralor.jid.error.JIDError;
import jp.co.draralor.jid.ui.LoginActivity;
import jp.co.draralor.libs.account.AccountManager;
import jp.co.draralor.walknavi.vmap.R;

/**
 * Plus mode screen. It lists the plans the JID server offers, as far as Google Play sells them,
 * buys the clicked plan through Google Play and then extends the JID account's period. Buying
 * needs a logged-in JID account; without one the login screen opens instead.
 */
public class PlusModeActivity extends AppCompatActivity implements PurchasableItemAdapter.ProductClickedListener {
    private static final String TAG = "PlusModeActivity";

    /**
     * App-wide instance taken from the application; used for fetching plans, the login check and
     * extending the period.
     */
    private JIDManager jidManager;
    /**
     * Created per activity and shared by the click and result handlers, which rely on it to hold
     * the requested item and purchase data between them.
     */
    private AccountManager manager;
    private PurchasableItemAdapter adapter;

    /**
     * Static entry point so any FragmentActivity can open this screen without building the intent
     * itself.
     */
    public static void startActivity(FragmentActivity activity) {
        activity.startActivity(new Intent(activity, PlusModeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plus_mode_activity);

        // The adapter is attached before any plans arrive, so the list shows empty until the bind
        // succeeds and stays empty if the fetch or the bind fails.
        adapter = new PurchasableItemAdapter();
        adapter.setListener(this);
        RecyclerView recyclerView = findViewById(R.id.plus_mode_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        jidManager = JIDManager.getInstance(getApplication());
        manager = new AccountManager(this);
        jidManager.getPurchasableItems(new Listener<List<PurchasableItem>>() {
            @Override
            public void onResponse(List<PurchasableItem> items) {
                // Binding asks Google Play for the plans' titles and prices and drops those it
                // does not sell.
                manager.setPurchasableItems(items);
                manager.bindIabService(PlusModeActivity.this, new AccountManager.OnActionFinishedListener() {
                    @Override
                    public void onFinish(int status) {
                        if (status == AccountManager.REQUEST_SUCCESS) {
                            // The copy gives the adapter its own list, so later changes to the
                            // manager's list do not reach the rows.
                            adapter.update(new ArrayList<>(manager.getPurchasableItems()));
                        }
                    }
                });
            }

            @Override
            public void onError(JIDError error) {
                // Only logged; the screen stays on its empty list.
                Log.e(TAG, "Failed to get the purchasable items: " + error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bind started in onCreate's callback.
        manager.unbindIabService(this);
    }

    @Override
    public void onProductClicked(PurchasableItem item) {
        // After the login screen opens nothing is bought; the user has to click the plan again
        // once logged in.
        if (!jidManager.isLoggedIn()) {
            LoginActivity.startActivity(this);
            return;
        }
        // The code is only logged; whether the purchase went through arrives later in
        // onActivityResult.
        int result = manager.requestBuyIntent(item);
        Log.i(TAG, "Received response code: " + result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed purchase is consumed first, then the JID account's period is extended.
        if (manager.handleActivityResult(requestCode, resultCode, data) != AccountManager.REQUEST_SUCCESS) {
            return;
        }
        // Consuming comes before extending, and any failure here stops the flow before the server
        // is told.
        int result = manager.consumePurchase();
        if (result != AccountManager.REQUEST_SUCCESS) {
            Log.e(TAG, "Failed to consume the purchase: " + result);
            return;
        }
        jidManager.extendPeriod(manager.getRequestedPurchasableItem(), manager.getPurchaseData(), new Listener<Account>() {
            @Override
            public void onResponse(Account account) {
                // The screen closes only once the period is extended; on error it stays open.
                finish();
            }

            @Override
            public void onError(JIDError error) {
                Log.e(TAG, "Failed to extend the period: " + error);
            }
        });
    }
}
