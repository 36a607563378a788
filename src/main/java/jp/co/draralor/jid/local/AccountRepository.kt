/*
 * Persists the current account, a list of saved accounts and a verification record as JSON text in
 * files under the app's files directory, and mirrors each one in a property that is loaded at
 * construction. Each save writes its file first and then reloads the property from that file, so
 * the property holds what parses back from disk. Saving an account also merges it into the saved
 * list and rewrites that file. Deletes clear the property before removing the file and return
 * whether the removal succeeded.
 */
package jp.co.draralor.jid.local

import android.app.Application
import jp.co.draralor.jid.Account
import jp.co.draralor.jid.Verification
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class AccountRepository(private val app: Application) {
    /**
     * Read once when the repository is created; stays null if the file is missing or cannot be
     * read.
     */
    internal var currentAccount: Account? = loadCurrentAccount()

    private fun loadCurrentAccount(): Account? {
        var account: Account? = null
        val json = read(CURRENT_ACCOUNT)
        if (null != json) {
            account = Account.createFromJsonObject(json)
        }
        return account
    }

    internal var savedAccounts: List<Account>? = loadSavedAccounts()

    private fun loadSavedAccounts(): List<Account>? {
        var array: List<Account>? = null
        val json = read(SAVED_ACCOUNTS)
        if (null != json) {
            array = Account.createFromJsonArray(json)
        }
        return array
    }

    fun saveAccount(account: Account) {
        write(account.toJsonString(), CURRENT_ACCOUNT)
        currentAccount = loadCurrentAccount()
        // With no saved list yet, the list starts with just this account.
        savedAccounts = if (null != savedAccounts) {
            replaceOrAppend(account, savedAccounts!!)
        } else {
            listOf(account)
        }
        write(convertToJsonArrayString(savedAccounts!!), SAVED_ACCOUNTS)
        savedAccounts = loadSavedAccounts()
    }

    fun deleteCurrentAccount(): Boolean {
        var deleted = false
        try {
            currentAccount = null
            // The property is cleared even when deletion fails, and the saved list still keeps the
            // account.
            deleted = File(app.filesDir, CURRENT_ACCOUNT).delete()
        } catch (ignored: Exception) {
        }
        return deleted
    }

    /**
     * Swaps the first entry with the same jid and environment in place, so [A, B, C] with an
     * updated B gives [A, B', C]; with no match, the account goes to the end.
     */
    private fun replaceOrAppend(account: Account, array: List<Account>): List<Account> {
        var index = -1
        val list = array.toMutableList()
        loop@ for (i in array.indices) {
            val a = list[i]
            if (a.jid == account.jid && a.environment == account.environment) {
                index = i
                break@loop
            }
        }
        return if (index != -1) {
            list.removeAt(index)
            list.add(index, account)
            list
        } else {
            list.add(account)
            list
        }
    }

    private fun convertToJsonArrayString(list: List<Account>): String {
        val array = JSONArray()
        for (a in list) {
            // Each account is parsed back into a JSONObject, so the array holds nested objects,
            // not quoted strings.
            array.put(JSONObject(a.toJsonString()))
        }
        return array.toString()
    }

    internal var verification: Verification? = loadVerification()

    private fun loadVerification(): Verification? {
        var verification: Verification? = null
        val json = read(VERIFICATION)
        if (null != json) {
            verification = Verification.createFromJsonObject(json)
        }
        return verification
    }

    fun saveVerification(verification: Verification) {
        write(verification.toJsonString(), VERIFICATION)
        this.verification = loadVerification()
    }

    fun deleteVerification(): Boolean {
        var deleted = false
        try {
            verification = null
            deleted = File(app.filesDir, VERIFICATION).delete()
        } catch (ignored: Exception) {
        }
        return deleted
    }

    private fun read(fileName: String): String? {
        var s: String? = null
        try {
            // Any failure, such as a missing file, is swallowed and yields null.
            s = File(app.filesDir, fileName).readText()
        } catch (ignored: Exception) {
        }
        return s
    }

    /**
     * Unlike read, write lets exceptions reach the caller.
     */
    private fun write(data: String, fileName:String) = File(app.filesDir, fileName).writeText(data)

    companion object {
        private const val VERIFICATION = "verification"
        private const val CURRENT_ACCOUNT = "current_account.dat"
        private const val SAVED_ACCOUNTS = "saved_accounts.dat"
    }
}
