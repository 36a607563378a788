/*
 * Binds a list of saved accounts into debug rows, marks the row equal to the current account as
 * logged in, and sends login and logout taps to the caller's Actions. Replacing either the current
 * account or the saved list redraws every row. The constructor copies the given list, so later
 * changes to the caller's list do not reach the adapter.
 */
package jp.co.draralor.jid.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.jid.Account
import jp.co.draralor.jid.R

class DebugAccountsAdapter(
    currentAccount: Account?,
    savedAccounts: List<Account>?,
    callback: Actions
) :
    RecyclerView.Adapter<DebugAccountsAdapter.AccountViewHolder>() {

    private val callback: Actions

    /**
     * Rows are matched to this value with Account's equals, so setting it moves the logged-in
     * marker through a full redraw.
     */
    var currentAccount: Account? = currentAccount
        get() = field
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    var savedAccounts = ArrayList<Account>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    interface Actions {
        fun shouldLogin(account: Account)
        fun shouldLogout()
    }

    class AccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val jid = itemView.findViewById<TextView>(R.id.account_jid)
        val eid = itemView.findViewById<TextView>(R.id.account_eid)
        val uuid = itemView.findViewById<TextView>(R.id.account_uuid)
        val loggedIn = itemView.findViewById<TextView>(R.id.account_logged_in)
        val loginButton = itemView.findViewById<Button>(R.id.account_login)
        val logoutButton = itemView.findViewById<Button>(R.id.account_logout)
    }

    init {
        this.callback = callback
        // A null list becomes empty and gives zero rows; this assignment goes through the setter,
        // which notifies before any RecyclerView is observing.
        this.savedAccounts = if (savedAccounts != null) ArrayList(savedAccounts) else ArrayList()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AccountViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.debug_account_item,
            parent, false
        )
        return AccountViewHolder(v)
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val account = savedAccounts[position]
        holder.jid.text = account.jid
        holder.eid.text = account.eid
        holder.uuid.text = account.uuid
        if (account == currentAccount) {
            holder.loggedIn.visibility = View.VISIBLE
            holder.loginButton.visibility = View.GONE
            holder.logoutButton.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the marker's space in the row whether or not the
            // account is current.
            holder.loggedIn.visibility = View.INVISIBLE
            holder.loginButton.visibility = View.VISIBLE
            holder.logoutButton.visibility = View.GONE
        }
        // Listeners are set again on every bind because holders are recycled, so each click
        // reaches the account that row shows now.
        holder.loginButton.setOnClickListener {
            callback.shouldLogin(account)
        }
        holder.logoutButton.setOnClickListener {
            callback.shouldLogout()
        }
    }

    override fun getItemCount(): Int {
        return savedAccounts.size
    }
}
