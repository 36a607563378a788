/*
 * Shows the account and subscription state, lets the user log in, manage their ID and buy plans,
 * and keeps an AccountManager and the stored AccountPreferences in step. onCreate wires the views
 * and listeners, pushes the stored values into the manager, then binds the billing service and, on
 * success, runs CheckStatusTask. Each background task ends by copying the manager's state back
 * into preferences and calling updateLayout, which decides what is visible. Web flows run in
 * WebViewDialog and report back through redirect URLs handed to the manager. The four task fields
 * are non-null while their work is pending, which both blocks duplicate runs and makes Back and
 * Home show a warning instead of leaving.
 */
package jp.co.draralor.walknavi.account;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.libs.account.AccountManager;
import jp.co.draralor.libs.account.DigitalProduct;
import jp.co.draralor.libs.comm.ShareAppUtils;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.Invoke;
import jp.co.draralor.walknavi.settings.AppSetting;
import jp.co.draralor.walknavi.ui.TextFactory;
import jp.co.draralor.walknavi.vmap.R;

/**
 * Implements the adapter listener so product rows call onProductClicked here; the adapter is
 * created and given this listener in onCreate, before any row can be tapped.
 */
public class AccountActivity extends AppCompatActivity implements ProductAdapter.ProductClickedListener {
    /**
     * Hold time in milliseconds on the ID text before the delete-account dialog opens; 5000 means
     * the finger must stay down for five full seconds.
     */
    private static final int SUPER_LONG_CLICK_DURATION = 5000;
    private static final String TAG = "AccountManager";

    private Context mContext;
    private ProgressBar progressBar;
    private TextView jidTextView;
    private TextView expiryDateTextView;
    private TextView statusTextView;
    private RecyclerView productRecyclerView;
    private View loginSection;
    private View statusSection;
    private View productSection;
    private View registerButton;
    private View functionsSection;
    private View changeIdButton;
    private View mergeIdButton;
    private View changePasswordButton;
    private View changeEmailButton;
    private View serviceStatusButton;
    private View stopServiceButton;

    private ProductAdapter productAdapter;
    private AccountManager manager;

    /**
     * Time of the last accepted product tap. It starts at 0, so the first tap always passes the
     * one-second debounce in onProductClicked.
     */
    private long lastClickMillis;
    /**
     * Set on touch-down of the ID text and cleared on lift or cancel; the delayed check reads it
     * to decide whether the hold lasted long enough.
     */
    private boolean isSuperLongClick = false;

    /**
     * Starts as an unexecuted instance, so the "== null" checks in the redirect handlers start no
     * new check until a status check has finished and cleared this field in onPostExecute.
     */
    private CheckStatusTask mCheckStatusTask = new CheckStatusTask();
    /**
     * Each task field is non-null from creation until its onPostExecute sets it back to null. The
     * purchase handlers return early while theirs is set, and onKeyDown and onOptionsItemSelected
     * read these fields to block leaving.
     */
    private LoginTask mLoginTask = null;
    private PurchaseItemTask mPurchaseItemTask = null;
    private HandlePurchaseTask mHandlePurchaseTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        setContentView(R.layout.account_activity);

        progressBar = findViewById(R.id.account_progress);
        jidTextView = findViewById(R.id.account_id_text);
        expiryDateTextView = findViewById(R.id.account_expiry_date);
        statusTextView = findViewById(R.id.account_status);
        productRecyclerView = findViewById(R.id.account_product_recycler_view);
        loginSection = findViewById(R.id.account_login_section);
        statusSection = findViewById(jp.co.draralor.jid.R.id.account_status_section);
        productSection = findViewById(R.id.account_product_section);
        registerButton = findViewById(R.id.account_register_button);
        functionsSection = findViewById(jp.co.draralor.jid.R.id.account_functions_section);
        changeIdButton = findViewById(R.id.account_change_id_button);
        mergeIdButton = findViewById(R.id.account_merge_id_button);
        changePasswordButton = findViewById(R.id.account_change_password_button);
        changeEmailButton = findViewById(R.id.account_change_email_button);
        serviceStatusButton = findViewById(R.id.account_service_status_button);
        stopServiceButton = findViewById(R.id.account_stop_service_button);

        TextView planDescriptionTextView = findViewById(R.id.account_plan_description);
        // Html.fromHtml renders the markup in the string resource, so the plan description keeps
        // its formatting.
        planDescriptionTextView.setText(Html.fromHtml(getString(R.string.product_plan_description)));

        View productDetailsButton = findViewById(R.id.account_product_details);
        changeIdButton = findViewById(R.id.account_change_id_button);
        mergeIdButton = findViewById(R.id.account_merge_id_button);
        changePasswordButton = findViewById(R.id.account_change_password_button);
        changeEmailButton = findViewById(R.id.account_change_email_button);
        serviceStatusButton = findViewById(R.id.account_service_status_button);
        View copyUidButton = findViewById(R.id.account_copy_uid_button);

        // A missing legacy UUID ends the activity before the manager exists, so onDestroy then
        // skips unbinding because manager is still null.
        String uuid = AccountPreferences.getLegacyUUID();
        String draralorId = AccountPreferences.getDraralorId();
        AccountPreferences.getStorageId();

        if (uuid == null) {
            finish();
            return;
        }

        if (manager == null) {
            manager = new AccountManager(this);
        }
        // The manager gets the UUID and then the stored account values before updateLayout reads
        // them; syncTo is the reverse of the syncFrom calls made after each network step.
        manager.setUUID(uuid);
        AccountPreferences.syncTo(manager, this);

        jidTextView.setText(getString(R.string.account_id, draralorId));
        jidTextView.setOnTouchListener(new View.OnTouchListener() {
            // The handler is created on the thread running onCreate, so the delayed check and
            // showDeleteAccountDialog run on the main thread and may build dialogs directly.
            private final Handler handler = new Handler();
            private final Runnable check = new Runnable() {
                public void run() {
                    if (isSuperLongClick) {
                        showDeleteAccountDialog();
                    }
                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Pressing arms the flag and schedules the check 5 seconds later. Lifting the
                // finger or a cancelled touch clears the flag and removes the pending check, so
                // the dialog opens only if the press lasted the whole time.
                int action = motionEvent.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    handler.removeCallbacks(check);
                    isSuperLongClick = true;
                    handler.postDelayed(check, SUPER_LONG_CLICK_DURATION);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    isSuperLongClick = false;
                    handler.removeCallbacks(check);
                }

                // Returning true consumes every touch, so the text view acts only as this hold
                // detector.
                return true;
            }
        });

        productAdapter = new ProductAdapter();
        productAdapter.setListener(this);
        productRecyclerView.setAdapter(productAdapter);
        productRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        productRecyclerView.setNestedScrollingEnabled(false);

        loginSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each web flow checks connectivity first, so an offline tap shows the network
                // error instead of opening the WebViewDialog.
                if (!AppCmm.isActiveNetwork()) {
                    showNetworkErrorDialog();
                    return;
                }

                final WebViewDialog dialog = new WebViewDialog();
                dialog.setUrl(manager.generateLoginUrl());
                dialog.setTitle(R.string.account_login_label);

                dialog.setRedirectListener(new WebViewDialog.RedirectListener() {
                    @Override
                    public void onRedirectReceived(String url) {
                        // The manager parses the redirect URL. A result of 0 or less is a failure,
                        // and a positive result is the device count shown in the completion
                        // dialog; for example, 2 produces a message saying two devices are
                        // registered.
                        int result = manager.handleLoginResponse(url);

                        if (result <= 0) {
                            showErrorDialog("ログインが失敗しました。\n" + url);
                        } else {
                            // Saves the logged-in state to preferences at once, then refreshes
                            // status only if no check is pending; the progress bar shown here is
                            // hidden again in CheckStatusTask.onPostExecute.
                            AccountPreferences.syncFrom(manager, mContext);
                            showLoginCompleteDialog(result);
                            if (mCheckStatusTask == null) {
                                mCheckStatusTask = new CheckStatusTask();
                                mCheckStatusTask.execute();
                                showProgressBar(true);
                            }
                        }
                    }
                });

                dialog.show(getSupportFragmentManager(), "WebViewDialog");
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchMail(true);
            }
        });

        productDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaidFeaturesDialog dialog = new PaidFeaturesDialog();
                dialog.show(getSupportFragmentManager(), "PaidFeaturesDialog");
            }
        });

        changeIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppCmm.isActiveNetwork()) {
                    showNetworkErrorDialog();
                    return;
                }

                final WebViewDialog dialog = new WebViewDialog();
                dialog.setUrl(manager.generateUpdateUrl(false));
                dialog.setTitle(R.string.account_change_id_label);

                dialog.setRedirectListener(new WebViewDialog.RedirectListener() {
                    @Override
                    public void onRedirectReceived(String url) {
                        // The redirects from the ID, password and service-status pages are not
                        // parsed; the received URL is simply shown in the error dialog.
                        showErrorDialog(url);
                    }
                });

                dialog.show(getSupportFragmentManager(), "WebViewDialog");
            }
        });

        mergeIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppCmm.isActiveNetwork()) {
                    showNetworkErrorDialog();
                    return;
                }

                final WebViewDialog dialog = new WebViewDialog();
                dialog.setUrl(manager.generateUnifyUrl());
                dialog.setTitle(R.string.account_merge_id_label);

                dialog.setRedirectListener(new WebViewDialog.RedirectListener() {
                    @Override
                    public void onRedirectReceived(String url) {
                        // Unlike login, only a negative result counts as a failure here, so 0 is
                        // treated as a successful merge.
                        int result = manager.handleUnifyResponse(url);

                        if (result < 0) {
                            showErrorDialog("JID統合が失敗しました。\n" + url);
                        } else {
                            AccountPreferences.syncFrom(manager, mContext);
                            showUnifyCompleteDialog();
                            if (mCheckStatusTask == null) {
                                mCheckStatusTask = new CheckStatusTask();
                                mCheckStatusTask.execute();
                                showProgressBar(true);
                            }
                        }
                    }
                });

                dialog.show(getSupportFragmentManager(), "WebViewDialog");
            }
        });


        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppCmm.isActiveNetwork()) {
                    showNetworkErrorDialog();
                    return;
                }

                final WebViewDialog dialog = new WebViewDialog();
                dialog.setUrl(manager.generateUpdateUrl(true));
                dialog.setTitle(R.string.account_change_password_label);

                dialog.setRedirectListener(new WebViewDialog.RedirectListener() {
                    @Override
                    public void onRedirectReceived(String url) {
                        showErrorDialog(url);
                    }
                });

                dialog.show(getSupportFragmentManager(), "WebViewDialog");
            }
        });

        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchMail(false);
            }
        });

        serviceStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppCmm.isActiveNetwork()) {
                    showNetworkErrorDialog();
                    return;
                }

                final WebViewDialog dialog = new WebViewDialog();
                dialog.setUrl(manager.generateServiceStatusUrl());
                dialog.setTitle(R.string.account_service_status_label);

                dialog.setRedirectListener(new WebViewDialog.RedirectListener() {
                    @Override
                    public void onRedirectReceived(String url) {
                        showErrorDialog(url);
                    }
                });

                dialog.show(getSupportFragmentManager(), "WebViewDialog");
            }
        });

        stopServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK button opens the store listing for this app's own package through the
                // market scheme. The subscription is not changed through the manager, and
                // dismissing the dialog does nothing.
                new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                        .setTitle(R.string.account_stop_service_label)
                        .setMessage(R.string.message_stop_subscription)
                        .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri url = Uri.parse("market://details?id=" + getPackageName());
                                Intent intent = new Intent("android.intent.action.VIEW", url);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No app on the device handles the store link.
                                }
                            }
                        })
                        .show();
            }
        });

        copyUidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The UID goes through TextFactory.mask with 4 and 6 before copying, so the
                // clipboard holds the masked form rather than the raw value from manager.getUUID.
                String uuid = manager.getUUID();
                uuid = TextFactory.mask(uuid, 4, 6);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("UID", uuid);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, R.string.message_uid_copied, Toast.LENGTH_SHORT).show();
            }
        });

        // Runs before any network work, so the screen first reflects the values loaded from
        // preferences.
        updateLayout();

        // When offline, the expiry line and product list are hidden, an error is shown, and
        // onCreate returns before binding the billing service, so no status check runs.
        if (!AppCmm.isActiveNetwork()) {
            expiryDateTextView.setVisibility(View.GONE);
            productSection.setVisibility(View.GONE);
            showNetworkErrorDialog();
            return;
        }

        // An empty stored ID combined with another installed app, as reported by ContextUtils,
        // triggers a notice that an account is available.
        if (draralorId.equals("") && ContextUtils.isOtherDraralorAppInstalled(getApplicationContext())) {
            showAccountAvailableDialog();
        }

        showProgressBar(true);
        // The progress bar stays up while binding. Result code 0 starts the first status check,
        // which hides the bar when it completes; any other code hides it at once.
        manager.bindIabService(this, new AccountManager.OnActionFinishedListener() {
            @Override
            public void onFinish(int resultCode) {
                if (resultCode == 0) {
                    mCheckStatusTask = new CheckStatusTask();
                    mCheckStatusTask.execute();
                } else {
                    showProgressBar(false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // manager is null only when onCreate finished early for a missing UUID, in which case
        // nothing was bound.
        if (manager != null) {
            manager.unbindIabService(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: "
                + "\nRequestCode: " + requestCode
                + "\nResultCode: " + resultCode
                + "\nData: " + data);

        // A cancelled result shows the cancel notice but is still passed to the manager below.
        if (resultCode == RESULT_CANCELED) {
            showCancelledDialog();
        }

        // A 0 from handleActivityResult starts the consume-and-extend step unless one is already
        // running. The product list is hidden so it cannot be tapped again in the meantime.
        if (manager.handleActivityResult(requestCode, resultCode, data) == 0) {

            if (mHandlePurchaseTask != null) {
                return;
            }

            showProgressBar(true);
            productSection.setVisibility(View.GONE);
            mHandlePurchaseTask = new HandlePurchaseTask();
            mHandlePurchaseTask.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Because && binds tighter than ||, the default handling runs when the item is not Home or
        // when none of the login, purchase and purchase-handling tasks is pending. A pending
        // status check alone does not block Home.
        if (mLoginTask == null && mPurchaseItemTask == null && mHandlePurchaseTask == null
                || item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        showRunningWarningDialog();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Follows the same rule as onOptionsItemSelected, but for the Back key, and a pending
        // CheckStatusTask also counts, so Back is blocked during the initial status check.
        if (mCheckStatusTask == null && mLoginTask == null && mPurchaseItemTask == null && mHandlePurchaseTask == null
                || keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        showRunningWarningDialog();
        return true;
    }

    @Override
    public void onProductClicked(final DigitalProduct product) {

        long millis = System.currentTimeMillis();
        // Taps within one second of the last accepted tap are dropped. If the last tap was at
        // 10,000 ms, a tap at 10,800 is ignored, while one at 11,001 opens the dialog and becomes
        // the new reference.
        if ((millis - lastClickMillis) <= 1000L) {
            return;
        }
        lastClickMillis = millis;

        // The regex removes everything from the first space onward, so a title "Premium (App)"
        // becomes "Premium". The price swaps the full-width yen sign for the half-width one.
        String title = product.getTitle().replaceFirst(" (.+)", "");
        String price = product.getPrice().replace("￥", "¥");

        new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatBoldPositiveButtonDialog)
                .setMessage(getString(R.string.product_confirm_purchase, title, price))
                .setPositiveButton(R.string.product_purchase, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Prevents a second purchase from starting while a purchase request is
                        // still pending.
                        if (mPurchaseItemTask != null) {
                            return;
                        }

                        showProgressBar(true);
                        mPurchaseItemTask = new PurchaseItemTask();
                        mPurchaseItemTask.execute(product);
                    }
                })
                .setNegativeButton(jp.co.draralor.map.R.string.cmn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showCancelledDialog();
                    }
                })
                .show();
    }

    private void updateLayout() {
        // The account view needs both a storage ID and an ID. Lacking either, the else branch
        // shows the login section and the product list and hides the functions section.
        if (manager.hasStorageId() && manager.hasDraralorId()) {
            loginSection.setVisibility(View.GONE);
            statusSection.setVisibility(View.VISIBLE);

            // JID
            if (manager.isRegistered()) {
                jidTextView.setText(getString(R.string.account_id, manager.getDraralorId()));
                registerButton.setVisibility(View.GONE);
                changeIdButton.setVisibility(View.VISIBLE);
                mergeIdButton.setVisibility(View.VISIBLE);
                changePasswordButton.setVisibility(View.VISIBLE);
                changeEmailButton.setVisibility(View.VISIBLE);
                serviceStatusButton.setVisibility(View.VISIBLE);
            } else {
                jidTextView.setText(getString(R.string.account_id_temporary, manager.getDraralorId()));
                registerButton.setVisibility(View.VISIBLE);
                changeIdButton.setVisibility(View.GONE);
                mergeIdButton.setVisibility(View.VISIBLE);
                changePasswordButton.setVisibility(View.GONE);
                changeEmailButton.setVisibility(View.GONE);
                serviceStatusButton.setVisibility(View.GONE);
            }

            // products
            if (manager.isExpired()) {
                expiryDateTextView.setText(R.string.account_expired);
                productAdapter.update(manager.getProducts());
                productSection.setVisibility(View.VISIBLE);
                statusTextView.setVisibility(View.GONE);
            } else if (manager.isAutoSubscribed() || manager.isCycleSubscribed()) {
                expiryDateTextView.setText(getString(R.string.account_renewal_date, manager.getExpiryDate()));
                productSection.setVisibility(View.GONE);
                statusTextView.setText(getString(R.string.account_status_valid_plan));
                statusTextView.setVisibility(View.VISIBLE);
            } else if (manager.isAlmostExpired()) {
                expiryDateTextView.setText(getString(jp.co.draralor.jid.R.string.account_expiry_date_remaining_days, manager.getExpiryDate(), manager.getRemainingDays()));
                productAdapter.update(manager.getProducts());
                productSection.setVisibility(View.VISIBLE);
                statusTextView.setText(getString(R.string.account_status_valid_plan));
                statusTextView.setVisibility(View.VISIBLE);
            } else {
                expiryDateTextView.setText(getString(jp.co.draralor.jid.R.string.account_expiry_date_remaining_days, manager.getExpiryDate(), manager.getRemainingDays()));
                productSection.setVisibility(View.GONE);
                statusTextView.setText(getString(R.string.account_status_valid_plan));
                statusTextView.setVisibility(View.VISIBLE);
            }

            // functions
            functionsSection.setVisibility(View.VISIBLE);

            // The stop button appears only for auto subscriptions, not for cycle subscriptions or
            // any other state.
            if (manager.isAutoSubscribed()) {
                stopServiceButton.setVisibility(View.VISIBLE);
            } else {
                stopServiceButton.setVisibility(View.GONE);
            }
        } else {
            loginSection.setVisibility(View.VISIBLE);
            statusSection.setVisibility(View.GONE);

            productAdapter.update(manager.getProducts());
            productSection.setVisibility(View.VISIBLE);

            functionsSection.setVisibility(View.GONE);
        }

        AppSetting.updateAccountDetails();
        AppSetting.updatePromotionDetails();
    }

    private void showProgressBar(boolean show) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the content does not
        // shift when it toggles.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showCancelledDialog() {
        new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setMessage(getString(R.string.product_purchase_cancelled))
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .show();
    }

    private void showRunningWarningDialog() {
        new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("警告")
                .setMessage("まだ実行中です。しばらくお待ちください。")
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .show();
    }

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("エラー")
                .setMessage(message)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .show();
    }

    private void showNetworkErrorDialog() {
        new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("エラー")
                .setMessage(R.string.account_error_no_network)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .show();
    }

    /**
     * Pressing OK closes the whole activity; CheckStatusTask shows this dialog for result code 40.
     */
    private void showGoogleErrorDialog() {
        new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("エラー")
                .setMessage(R.string.account_error_google_response)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountActivity.this.finish();
                    }
                })
                .show();
    }

    private void showAccountAvailableDialog() {
        new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("確認")
                .setMessage(R.string.account_message_account_available)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .show();
    }

    /**
     * result is the device count from handleLoginResponse, shown in the message; OK calls
     * AppCmm.handleLogin.
     */
    private void showLoginCompleteDialog(final int result) {
        AlertDialog dialog = new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("ログイン")
                .setMessage("ログインが完了しました。\n現在" + result + "台の端末が登録されています。")
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppCmm.handleLogin();
                    }
                })
                .show();

        // Set after show, so a tap outside the dialog cannot dismiss it without going through the
        // OK handler.
        dialog.setCanceledOnTouchOutside(false);
    }

    private void showUnifyCompleteDialog() {
        new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("JID統合")
                .setMessage("JID統合が完了しました。")
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .show();
    }

    /**
     * Reached only through a five-second hold on the ID text. It checks connectivity, asks for
     * confirmation, then runs the deletion page in a WebViewDialog.
     */
    private void showDeleteAccountDialog() {
        if (!AppCmm.isActiveNetwork()) {
            showNetworkErrorDialog();
            return;
        }

        new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle(R.string.account_delete_account_label)
                .setMessage(R.string.account_delete_account_warning)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final WebViewDialog dialog = new WebViewDialog();
                        dialog.setUrl(manager.generateDeleteAccountUrl());
                        dialog.setTitle(R.string.account_delete_account_label);

                        dialog.setRedirectListener(new WebViewDialog.RedirectListener() {
                            @Override
                            public void onRedirectReceived(String url) {
                                int result = manager.handleDeleteAccountResponse(url);

                                if (result < 0) {
                                    showErrorDialog("JID削除が失敗しました。\n" + url);
                                } else {
                                    AccountPreferences.syncFrom(manager, mContext);
                                    new AlertDialog.Builder(AccountActivity.this, jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                                            .setTitle(R.string.account_delete_account_label)
                                            .setMessage(R.string.account_delete_account_complete)
                                            .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                                            .show();
                                    // Unlike the login and merge flows, the layout is refreshed
                                    // immediately and the status check starts without showing the
                                    // progress bar.
                                    updateLayout();
                                    if (mCheckStatusTask == null) {
                                        mCheckStatusTask = new CheckStatusTask();
                                        mCheckStatusTask.execute();
                                    }
                                }
                            }
                        });

                        dialog.show(getSupportFragmentManager(), "WebViewDialog");
                    }
                })
                .setNegativeButton(jp.co.draralor.map.R.string.cmn_cancel, null)
                .show();
    }

    private void launchMail(boolean isRegister) {
        String url = isRegister ? "jupdate://strg=" : "mupdate://strg=";
        url += AccountPreferences.getStorageId();

        ShareAppUtils.showShareMailAppSelector(
                AccountActivity.this,
                isRegister ?
                        getString(R.string.account_register_mail_subject) :
                        getString(R.string.account_change_mail_subject),
                isRegister ?
                        getString(R.string.account_register_mail_body, url) :
                        getString(R.string.account_change_mail_body, url),
                manager.getRegistrationAddress()
        );
    }

    /**
     * Chains authorization and a status check; a nonzero authorization code is returned without
     * checking status. onPostExecute ignores the code and only syncs preferences and redraws.
     */
    private class LoginTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            int result = manager.requestAuthorization();

            if (result != 0) {
                return result;
            }

            return manager.checkUserStatus();
        }

        @Override
        protected void onPostExecute(final Integer result) {
            mLoginTask = null;
            AccountPreferences.syncFrom(manager, mContext);
            showProgressBar(false);
            updateLayout();
        }
    }

    private class HandlePurchaseTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            // The expiry date is updated only after a consume returns 0. A nonzero code from
            // either step is reported in onPostExecute with the manager's error message.
            int result = manager.requestConsume();

            if (result != 0) {
                return result;
            }

            return manager.requestUpdateExpiryDate();
        }

        @Override
        protected void onPostExecute(Integer result) {
            mHandlePurchaseTask = null;
            AccountPreferences.syncFrom(manager, mContext);
            Log.i(TAG, "Received response code from Consume: " + result);
            showProgressBar(false);

            if (result != 0) {
                showErrorDialog(manager.getErrorMessage());
            }

            updateLayout();
            Log.i(TAG, "onPostExecute: Completed handling result");
        }
    }

    private class PurchaseItemTask extends AsyncTask<DigitalProduct, Void, Integer> {

        @Override
        protected Integer doInBackground(DigitalProduct... products) {
            // Both branches return the manager's code unchanged; onPostExecute only logs it and
            // redraws from whatever state the manager now holds.
            int result = manager.requestBuyIntent(products[0]);

            if (result < 0) {
                return result;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mPurchaseItemTask = null;
            AccountPreferences.syncFrom(manager, mContext);
            Log.i(TAG, "Received response code: " + result);
            showProgressBar(false);
            updateLayout();
        }
    }

    /**
     * Runs checkUserStatus off the main thread. It is started by the billing bind callback and by
     * the login, merge and delete flows.
     */
    private class CheckStatusTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            return manager.checkUserStatus();
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Cleared first, so the null checks elsewhere can start a fresh check once this one is
            // done.
            mCheckStatusTask = null;

            if (result == 40) {
                showGoogleErrorDialog();
            }

            AccountPreferences.syncFrom(manager, mContext);
            // The registration-complete flag is reset before the cloud favourites are set up, so
            // that setup runs once for each completed registration.
            if (Invoke.isRegistrationComplete()) {
                Invoke.resetRegistrationComplete();
                AppCmm.initCloudFavoritesMgr();
            }
            showProgressBar(false);
            updateLayout();
        }
    }

}
