/*
 * Single entry point for account handling: it keeps the signed-in account, saved accounts and a
 * pending email verification in a local repository, and reaches the server through CommonAPI,
 * PlusAPI and SMailAPI, which share one Volley request queue. Network results come back through
 * Listener callbacks, and each successful account response is saved to the repository before the
 * caller is told. One instance is built lazily through the companion, whose environment and
 * service values make up the Configuration. Signing up runs verify, then check on the entered
 * code, then createUser.
 */
package jp.co.draralor.jid

import android.app.Application
import android.net.Uri

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import java.util.Locale

import jp.co.draralor.jid.error.JIDError
import jp.co.draralor.jid.local.AccountRepository
import jp.co.draralor.jid.network.CommonAPI
import jp.co.draralor.jid.network.CommonIF
import jp.co.draralor.jid.network.PlusAPI
import jp.co.draralor.jid.network.SMailAPI

/**
 * Apart from relogin, which only changes the environment, configuration is only replaced by the
 * companion setters, so code that must target a given environment should call setEnvironment
 * rather than assign this property.
 */
class JIDManager(app: Application, override var configuration: Configuration) : ConfigurationOwner {

    private val info: AppInfo = AppInfo(app)
    private val device: DeviceInfo = DeviceInfo(app)
    /**
     * Read once at construction, so a later change of the device locale does not reach the
     * passcode mail or createUser.
     */
    private val lang: String = Locale.getDefault().language
    private val repository: AccountRepository = AccountRepository(app)
    /**
     * The same queue is handed to all three API clients.
     */
    private val requestQueue: RequestQueue = Volley.newRequestQueue(app)

    private val twoFactorCode: TwoFactorCode = TwoFactorCode()
    private val commonAPI: CommonAPI = CommonAPI(app, this, requestQueue, info)
    private val commonIF: CommonIF = CommonIF(this)
    private val sMailAPI: SMailAPI = SMailAPI(app, this, requestQueue, info)
    private val nPlusRegAPI: PlusAPI = PlusAPI(app, this, requestQueue, info)

    var accountActions: AccountActionsProvider? = null

    /**
     * Runs only when the instance is built, so an environment set after getInstance does not clear
     * a stored account from another environment.
     */
    init {
        // Drop the stored account unless it belongs to the current environment
        if (repository.currentAccount?.environment != environment) {
            repository.deleteCurrentAccount()
        }
    }

    val account: Account?
        get() = repository.currentAccount

    val savedAccounts: List<Account>?
        get() = repository.savedAccounts

    val verification: Verification?
        get() = repository.verification

    val isLoggedIn: Boolean
        get() = account != null

    /**
     * Prefers the part of the account uuid before the first underscore, e.g. "ab12cd34_x" gives
     * "ab12cd34"; with no account it falls back to the device id, generating one first if it is
     * empty.
     */
    val deviceId: String
        get() = account?.uuid?.substringBefore("_") ?:
        device.id.isEmpty().let {
            if (it) {resetDeviceId()}
            device.id
        }

    val maskedDeviceId: String
        get() {
            val uuid = account?.uuid?.substringBefore("_") ?:
            deviceId.isEmpty().let {
                if (it) {resetDeviceId()}
                deviceId
            }
            // Keeps the first four and last six characters, e.g. "0123456789abcdef" becomes
            // "0123****abcdef"; an id shorter than six characters would make substring throw.
            return uuid.substring(0..3) + "****" + uuid.substring(uuid.length - 6)
        }

    val isVerificationSent: Boolean
        get() = verification != null

    /**
     * Without an account it fails at once with a default JIDError and makes no request.
     */
    fun sync(callback: Listener<Account>) {
        account ?: run {
            callback.onError(JIDError())
            return
        }

        commonAPI.refresh(account!!.eid, account!!.uuid, object: Listener<Account> {
            override fun onResponse(account: Account) {
                repository.saveAccount(account)

                // An expired payment status is still returned as is in production; outside
                // production a test subscription is renewed and the account refreshed again.
                if (!account.paymentStatus.isExpired) {
                    callback.onResponse(account)
                } else {
                    if (configuration.environment == Environment.PRODUCTION) {
                        callback.onResponse(account)
                    } else {
                        nPlusRegAPI.renewTestSubscription(account.eid, object: Listener<Boolean> {
                            override fun onResponse(ok: Boolean) {
                                // A failed renewal is not an error: the caller gets the expired
                                // account that was just saved.
                                if (!ok) {
                                    callback.onResponse(account)
                                } else {
                                    commonAPI.refresh(account.eid, account.uuid, object :
                                        Listener<Account> {
                                        override fun onResponse(acponseAccount: Account) {
                                            repository.saveAccount(acponseAccount)
                                            callback.onResponse(acponseAccount)
                                        }

                                        override fun onError(error: JIDError) {
                                            callback.onError(error)
                                        }
                                    })
                                }
                            }

                            override fun onError(error: JIDError) {
                                callback.onError(error)
                            }
                        })
                    }
                }
            }

            override fun onError(error: JIDError) {
                callback.onError(error)
            }
        })
    }

    fun verify(email: String, callback: Listener<Boolean>) {
        // The request uuid is the device id (generated if empty) plus the service suffix;
        // createUser and login build it the same way.
        val uuid = (if (device.id.isEmpty()) device.generateId() else device.id) + service.uuidSuffix

        commonAPI.verifyEmail(email, uuid, object: Listener<Boolean> {
            override fun onResponse(ok: Boolean) {
                // A false answer from the server becomes error 10041, and no code is generated or
                // mailed.
                if (!ok) {
                    callback.onError(JIDError(code = 10041, description = "Email already used."))
                    return
                }
                val code = twoFactorCode.generate(email)
                // The verification is saved before the mail is sent, so check can match the code
                // even if sending then fails.
                val verification = Verification(email, code, System.currentTimeMillis())
                repository.saveVerification(verification)

                sMailAPI.sendPasscode(code, email, lang, object: Listener<Boolean> {
                    override fun onResponse(ok: Boolean) { callback.onResponse(ok) }
                    override fun onError(error: JIDError) { callback.onError(error) }
                })
            }

            override fun onError(error: JIDError) { callback.onError(error) }
        })
    }

    fun createUser(email: String, password: String, callback: Listener<Account>) {
        val uuid = (if (device.id.isEmpty()) device.generateId() else device.id) + service.uuidSuffix

        nPlusRegAPI.createUser(email, password, uuid, lang, object: Listener<Account> {
            override fun onResponse(account: Account) {
                repository.saveAccount(account)
                // Creating the user consumes the pending verification.
                repository.deleteVerification()
                callback.onResponse(account)
            }

            override fun onError(error: JIDError) { callback.onError(error) }
        })
    }

    /**
     * Refuses with error 10050 while an account is stored; logout must come first.
     */
    fun login(jid: String, password: String, callback: Listener<Account>) {
        if (isLoggedIn) {
            callback.onError(JIDError(code = 10050))
            return
        }
        val uuid = (if (device.id.isEmpty()) device.generateId() else device.id) + service.uuidSuffix

        nPlusRegAPI.login(jid, password, uuid, object: Listener<Account> {
            override fun onResponse(account: Account) {
                repository.saveAccount(account)
                // The login result is saved, then refreshed with the same uuid and saved again, so
                // the repository holds the refreshed account when the callback runs.
                commonAPI.refresh(account.eid, uuid, object: Listener<Account> {
                    override fun onResponse(account: Account) {
                        repository.saveAccount(account)
                        callback.onResponse(account)
                    }

                    override fun onError(error: JIDError) {
                        callback.onError(error)
                    }
                })
            }
            override fun onError(error: JIDError) { callback.onError(error) }
        })
    }

    /**
     * Returns what the repository reports for the delete; the saved account list is left alone
     * here.
     */
    fun logout(): Boolean {
        return repository.deleteCurrentAccount()
    }

    fun resetDeviceId() {
        device.generateId()
    }

    /**
     * Stores the account and switches the companion environment, which replaces this instance's
     * configuration.
     */
    fun relogin(account: Account) {
        repository.saveAccount(account)
        Companion.setEnvironment(account.environment)
    }

    /**
     * Returns 0 for a matching code in time, -2 for a wrong code, -3 for an expired one and -1
     * when no verification is pending.
     */
    fun check(input: String): Int {
        repository.verification?.let {
            if (input == it.code) {
                // The window is 5*3*60*1000 = 900000 ms, fifteen minutes: with a timestamp of
                // 1000, a check at 901001 gives -3 and drops the verification, while a wrong code
                // never drops it.
                if (System.currentTimeMillis() > it.timestamp + 5 * 3 * 60 * 1000) {
                    repository.deleteVerification()
                    return -3
                }
                return 0
            } else {
                return -2
            }
        }
        return -1
    }

    /**
     * Gives an empty string when nobody is logged in, so callers must check for it before opening
     * the URL.
     */
    fun generateUrl(action: AccountAction): String {
        account ?: run {
            return ""
        }
        return commonIF.generateUrl(account!!.eid, action)
    }

    fun handleMergedAccount(url: String, callback: Listener<Boolean>) {
        val uri = Uri.parse(url)

        // Only URLs with the service's return scheme are accepted; anything else fails with a
        // default JIDError.
        if (uri.scheme != service.returnScheme) {
            callback.onError(JIDError())
            return
        }

        // The merged account's Eid query parameter is refreshed with this device's id and stores
        // the result; a missing Eid fails.
        uri.getQueryParameter("Eid")?.let {
            commonAPI.refresh(it, deviceId + service.uuidSuffix, object: Listener<Account> {
                override fun onResponse(account: Account) {
                    repository.saveAccount(account)
                    callback.onResponse(true)
                }

                override fun onError(error: JIDError) {
                    callback.onError(error)
                }
            })
        } ?: callback.onError(JIDError())
    }

    /**
     * The service suffix is appended here, so callers pass the bare uuid.
     */
    fun importAccount(eid: String, uuid: String, callback: Listener<Boolean>) {
        val uid = uuid + service.uuidSuffix
        commonAPI.refresh(eid, uid, object: Listener<Account> {
            override fun onResponse(account: Account) {
                repository.saveAccount(account)
                callback.onResponse(true)
            }

            override fun onError(error: JIDError) {
                callback.onError(error)
            }
        })
    }

    /**
     * Matches only saved accounts of the current environment; a null saved list counts as no
     * match.
     */
    fun hasAccount(jid: String): Boolean {
        savedAccounts?.forEach {
            if (it.environment == environment && it.jid == jid) {
                return true
            }
        } ?: return false
        return false
    }

    fun getPurchasableItems(callback: Listener<List<PurchasableItem>>) {
        nPlusRegAPI.getPurchasableItems(callback)
    }

    fun extendPeriod(item: PurchasableItem, purchaseData: String, callback: Listener<Account>) {
        // The logged-in account is passed as is; a logged-out caller gets error 10020 with no
        // request.
        if (isLoggedIn) {
            nPlusRegAPI.extendPeriod(account!!, item, purchaseData, object: Listener<Account> {
                override fun onResponse(account: Account) {
                    repository.saveAccount(account)
                    callback.onResponse(account)
                }

                override fun onError(error: JIDError) {
                    callback.onError(error)
                }
            })
        } else {
            callback.onError(JIDError("jid", 10020))
        }
    }

    companion object {
        private const val TAG = "JIDManager"

        /**
         * Defaults used when getInstance builds the first instance; the setters below change them.
         */
        private var environment: Environment = Environment.PRODUCTION
        private var service:Service = Service.WALKNAVI
        private lateinit var instance: JIDManager

        /**
         * The first call creates the instance with its Application and the current environment and
         * service; later calls return that instance and ignore the argument.
         */
        @JvmStatic
        fun getInstance(app: Application): JIDManager {
            if (!this::instance.isInitialized) {
                var jid = JIDManager(app, Configuration(environment, service))
                instance = jid
            }

            return instance
        }

        /**
         * After the instance exists, also gives it a new Configuration built from the new
         * environment and the current service.
         */
        @JvmStatic
        fun setEnvironment(environment: Environment) {
            this.environment = environment
            if (this::instance.isInitialized) {
                instance.configuration = Configuration(environment, service)
            }
        }

        /**
         * Like setEnvironment, but changes the service and keeps the current environment.
         */
        @JvmStatic
        fun setService(service: Service) {
            this.service = service
            if (this::instance.isInitialized) {
                instance.configuration = Configuration(environment, service)
            }
        }
    }
}
