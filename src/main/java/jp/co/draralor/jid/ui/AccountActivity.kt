/*
 * Shows the account screen: the identifier, payment status, an expiry or renewal date, and buttons
 * for account actions. onCreate draws whatever JIDManager already holds, then shows a progress bar
 * and starts a sync. onResume also syncs. Each sync redraws through updateUI on success, or shows
 * an error dialog on failure, and hides the bar either way. updateUI re-reads JIDManager state and
 * rebinds every listener on each call, so it can run repeatedly. Some buttons open a WebViewDialog
 * on a URL from generateUrl; others hand off to accountActions callbacks.
 */
package jp.co.draralor.jid.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.util.Calendar

import jp.co.draralor.jid.Account
import jp.co.draralor.jid.AccountAction
import jp.co.draralor.jid.JIDManager
import jp.co.draralor.jid.Listener
import jp.co.draralor.jid.PaymentStatus
import jp.co.draralor.jid.R
import jp.co.draralor.jid.WebViewDialog
import jp.co.draralor.jid.error.JIDError

class AccountActivity : AppCompatActivity() {

    companion object {

        private const val TAG = "AccountActivity"

        @JvmStatic
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AccountActivity::class.java))
        }
    }

    /**
     * Deferred until first use, which comes in onCreate, after the activity is attached and
     * application is set.
     */
    private val jidManager: JIDManager by lazy {
        JIDManager.getInstance(application)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account)

        // Plays the slide animation for entering the screen; finish plays the reverse pair on
        // exit.
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down)

        // Draws cached account state straight away so the screen is filled in while the sync below
        // is still running.
        updateUI()

        // Fetch data
        val progress = findViewById<ProgressBar>(R.id.account_progress)
        progress.visibility = View.VISIBLE
        jidManager.sync(object : Listener<Account> {
            override fun onResponse(response: Account) {
                updateUI()

                val progress = findViewById<ProgressBar>(R.id.account_progress)
                progress.visibility = View.INVISIBLE
            }

            override fun onError(error: JIDError) {
                showErrorDialog(error.description)

                val progress = findViewById<ProgressBar>(R.id.account_progress)
                progress.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * This sync never makes the progress bar visible, so only the sync started in onCreate shows
     * it. It also refreshes the screen when the user returns from another activity, such as the
     * subscription page.
     */
    override fun onResume() {
        super.onResume()

        // Fetch data
        jidManager.sync(object : Listener<Account> {
            override fun onResponse(response: Account) {
                updateUI()

                val progress = findViewById<ProgressBar>(R.id.account_progress)
                progress.visibility = View.INVISIBLE
            }

            override fun onError(error: JIDError) {
                showErrorDialog(error.description)

                val progress = findViewById<ProgressBar>(R.id.account_progress)
                progress.visibility = View.INVISIBLE
            }
        })
    }

    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.slide_down_reverse, R.anim.slide_up_reverse)
    }

    /**
     * The stop-service button is hidden first and shown again only at the end when its conditions
     * hold, so a redraw after a subscription ends removes it.
     */
    private fun updateUI() {

        findViewById<LinearLayout>(R.id.account_stop_service_button).visibility = View.GONE

        if (jidManager.isLoggedIn) {

            // The !! relies on isLoggedIn implying a non-null account; otherwise this throws
            // NullPointerException.
            val account: Account = jidManager.account!!
            val paymentStatus: PaymentStatus = account.paymentStatus

            // JID
            findViewById<TextView>(R.id.account_id_text).text =
                getString(R.string.jid_placeholder, account.jid)

            // Copy JID Button
            findViewById<TextView>(R.id.account_id_text).setOnClickListener(View.OnClickListener {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("JID", account.jid)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, R.string.message_jid_copied, Toast.LENGTH_SHORT).show()
            })

            // Expiry Date
            if (paymentStatus.isPaidMode) {
                // The expiry label is only updated in paid mode. In free mode its visibility stays
                // as the layout or an earlier call left it.
                if (paymentStatus.isExpired) {
                    findViewById<TextView>(R.id.account_expiry_date).visibility = View.GONE
                } else {
                    // getString hands the Calendar to the resource's format specifiers, so those
                    // strings must take a date/time argument.
                    val c = Calendar.getInstance()
                    c.timeInMillis = paymentStatus.expiryTimestamp

                    // A subscription shows its next renewal date; a one-off purchase shows when it
                    // ends.
                    val string = if (paymentStatus.isSubscription) {
                        this.getString(R.string.account_renewal_date, c)
                    } else {
                        this.getString(R.string.account_expiry_date, c)
                    }
                    findViewById<TextView>(R.id.account_expiry_date).text = string
                    findViewById<TextView>(R.id.account_expiry_date).visibility = View.VISIBLE
                }
            }

            // Status
            val status = if (paymentStatus.isPaidMode) {
                // Paid and expired gives the expired status, paid and not expired gives active,
                // and anything not in paid mode gives free.
                if (paymentStatus.isExpired) {
                    R.string.status_expired
                } else {
                    R.string.status_active
                }
            } else {
                R.string.status_free
            }
            findViewById<TextView>(R.id.account_status).setText(status)

            // Register Button
            findViewById<LinearLayout>(R.id.account_register_button)
                .setOnClickListener(View.OnClickListener {
                    // The outer row and its inner button trigger the same action. When
                    // accountActions is null, the tap does nothing.
                    jidManager.accountActions?.shouldVerifyEmail()
                })
            findViewById<TextView>(R.id.account_register_inner_button)
                .setOnClickListener(View.OnClickListener {
                    jidManager.accountActions?.shouldVerifyEmail()
                })

            // Show or Hide Action Buttons
            if (account.isVerified) {
                // Verification toggles two groups: unverified accounts see only the register row,
                // while verified accounts see the change-ID, change-password and change-email rows
                // instead.
                findViewById<LinearLayout>(R.id.account_register_button).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.account_register_button).visibility = View.VISIBLE
            }

            findViewById<LinearLayout>(R.id.account_change_id_button).visibility =
                if (account.isVerified) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            findViewById<LinearLayout>(R.id.account_change_id_button).setOnClickListener(View.OnClickListener {
                val url = jidManager.generateUrl(AccountAction.CHANGE_JID)
                val dialog = WebViewDialog()
                dialog.setUrl(url)
                dialog.setTitle(R.string.action_change_jid)
                // Any redirect from the page is shown to the user in the error dialog, with the
                // redirect URL as the message.
                dialog.setRedirectListener { url ->
                    showErrorDialog(url)
                }
                dialog.show(supportFragmentManager, "WebViewDialog")
            })

            findViewById<LinearLayout>(R.id.account_merge_id_button).setOnClickListener(View.OnClickListener {
                val url = jidManager.generateUrl(AccountAction.MERGE_JID)
                val dialog = WebViewDialog()
                dialog.setUrl(url)
                dialog.setTitle(R.string.action_merge_jid)
                // The redirect URL is passed to handleMergedAccount. On success the screen is
                // redrawn and the dialog closed. On failure an error naming the URL is shown and
                // the dialog stays open.
                dialog.setRedirectListener { url ->
                    // Handle merge account event using JIDManager
                    jidManager.handleMergedAccount(url, object : Listener<Boolean> {
                        override fun onResponse(response: Boolean) {
                            updateUI()
                            dialog.dismiss()
                        }

                        override fun onError(error: JIDError) {
                            showErrorDialog("JID統合が失敗しました。\n${url}")
                        }
                    })
                }
                dialog.show(supportFragmentManager, "WebViewDialog")
            })

            findViewById<LinearLayout>(R.id.account_change_password_button).visibility =
                if (account.isVerified) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            findViewById<LinearLayout>(R.id.account_change_password_button).setOnClickListener(View.OnClickListener {
                val url = jidManager.generateUrl(AccountAction.CHANGE_PASSWORD)
                val dialog = WebViewDialog()
                dialog.setUrl(url)
                dialog.setTitle(R.string.action_change_password)
                dialog.setRedirectListener { url ->
                    showErrorDialog(url)
                }
                dialog.show(supportFragmentManager, "WebViewDialog")
            })

            findViewById<LinearLayout>(R.id.account_change_email_button).visibility =
                if (account.isVerified) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            findViewById<LinearLayout>(R.id.account_change_email_button).setOnClickListener(View.OnClickListener {
                jidManager.accountActions?.shouldChangeEmail()
            })

            // 自動更新中の場合、定期購読表示
            if (!paymentStatus.isExpired && paymentStatus.isSubscription && paymentStatus.isBillingOrigin) {
                // Shown only for a live subscription billed through the app store, when it is not
                // expired, is a subscription and has billing origin.
                findViewById<LinearLayout>(R.id.account_stop_service_button).setOnClickListener(View.OnClickListener {
                    try {
                        // Opens the Play Store subscriptions page for a fixed sku and this app's
                        // package name. Any exception, such as no app handling the link, is caught
                        // and dropped.
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?sku=month.navi.ticket.216.trial.auto&package=" + packageName)
                        )
                        startActivity(intent)
                    } catch (e: Exception) {
                    }
                })
                findViewById<LinearLayout>(R.id.account_stop_service_button).visibility =
                    View.VISIBLE
            }
        }

        // UID
        findViewById<LinearLayout>(R.id.account_copy_uid_button).setOnClickListener(View.OnClickListener {
            // Copies maskedDeviceId as plain text labelled UID. This is wired whether or not the
            // user is logged in.
            val manager = jidManager.maskedDeviceId
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("UID", manager)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, R.string.message_uid_copied, Toast.LENGTH_SHORT).show()
        })

        // プラスモードの説明
        val button = findViewById<LinearLayout>(R.id.show_plus_mode)
        // Wired outside the login check, so it works for signed-out users too; a null
        // accountActions makes it a no-op.
        button.setOnClickListener {
            jidManager.accountActions?.shouldShowPlusMode()
        }
    }

    /**
     * Shared by sync failures, redirects and merge failures. The OK button has an empty handler,
     * so tapping it just dismisses the dialog.
     */
    private fun showErrorDialog(error: String) {
        AlertDialog.Builder(this, R.style.ThemeAppCompatDialog)
            .setTitle("エラー")
            .setMessage(error)
            .setPositiveButton("ＯＫ") { _, _ -> }
            .show()
    }
}
