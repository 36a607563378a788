/*
 * Lists accounts in a RecyclerView and lets the adapter's callbacks switch or clear the signed-in
 * account through JIDManager. The adapter is built lazily from the manager's current account and
 * saved accounts. Each login or logout callback acts on the manager first and then updates the
 * adapter's currentAccount so the list shows the change. Opening and closing use paired slide
 * animations.
 */
package jp.co.draralor.jid.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.jid.Account
import jp.co.draralor.jid.JIDManager
import jp.co.draralor.jid.R

class DebugActivity: AppCompatActivity(), DebugAccountsAdapter.Actions{
    companion object {
        private const val TAG = "DebugActivity"

        @JvmStatic
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, DebugActivity::class.java))
        }
    }

    private val jidManager by lazy {
        JIDManager.getInstance(application)
    }

    private val accountsAdapter by lazy {
        // This activity is passed as the adapter's Actions listener, so taps in the list come back
        // to shouldLogin and shouldLogout.
        DebugAccountsAdapter(jidManager.account, jidManager.savedAccounts, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
        findViewById<RecyclerView>(R.id.accounts_debug).apply {
            adapter = accountsAdapter
        }
        findViewById<RecyclerView>(R.id.accounts_debug).layoutManager = LinearLayoutManager(this)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_down_reverse, R.anim.slide_up_reverse)
    }

    override fun shouldLogin(account: Account) {
        // 復元する
        jidManager.relogin(account)
        // Marks the account as current right after relogin without checking a result.
        accountsAdapter.currentAccount = account
    }

    override fun shouldLogout() {
        // ログアウトする
        if (jidManager.logout()) {
            // Only cleared when logout returns true; otherwise the list keeps showing the previous
            // account as current.
            accountsAdapter.currentAccount = null
        }
    }
}
