/*
 * Holds one account's identifiers, environment, verification flag and payment status, and converts
 * it to and from JSON text. The companion parsers return null instead of throwing on malformed
 * input. toJsonString writes the same keys they read, with payment_status nested as a JSON string
 * produced by PaymentStatus. Equality and hashing use only jid, eid and uuid.
 */
package jp.co.draralor.jid

import java.util.Objects
import org.json.JSONArray
import org.json.JSONObject

class Account(
    val environment: Environment,
    val jid: String,
    val eid: String,
    val uuid: String,
    val isVerified: Boolean,
    val paymentStatus: PaymentStatus
) {
    companion object {
        /**
         * A missing key, a wrong value type, or an environment name that does not exactly match an
         * Environment constant throws inside the try and yields null. An unparsable payment_status
         * also yields null.
         */
        fun createFromJsonObject(data: String): Account? {
            // eg. data = "{\"environment\":\"DEV\",\"uuid\":\"FAKE_UUID\",\"jid\":\"fake\",\"eid\":\"fake\",\"is_verified\":true,\"payment_status\":\"{\\\"is_billing_origin\\\":false,\\\"is_subscription\\\":false,\\\"expiry_timestamp\\\":0}\"}"
            try {
                val json = JSONObject(data)
                val rawEnvironment = json.getString("environment")
                val environment = Environment.valueOf(rawEnvironment)
                val jid = json.getString("jid")
                val eid = json.getString("eid")
                val uuid = json.getString("uuid")
                val isVerified = json.getBoolean("is_verified")
                val rawPaymentStatus = json.getString("payment_status")
                val paymentStatus = PaymentStatus.createFromJson(rawPaymentStatus)
                if (paymentStatus != null) {
                    return Account(
                        environment,
                        jid = jid,
                        eid = eid,
                        uuid = uuid,
                        isVerified = isVerified,
                        paymentStatus = paymentStatus
                    )
                }
                return null
            } catch (ex: Exception) {
                return null
            }
        }

        fun createFromJsonArray(data: String): List<Account>? {
            // eg. data = "[{\"environment\":\"DEV\",\"uuid\":\"FAKE_UUID\",\"jid\":\"fake\",\"eid\":\"fake\",\"is_verified\":true,\"payment_status\":\"{\\\"is_billing_origin\\\":false,\\\"is_subscription\\\":false,\\\"expiry_timestamp\\\":0}\"}]"
            try {
                val accounts = mutableListOf<Account>()
                val json = JSONArray(data)
                val length = json.length()
                for (index in 0 until length) {
                    // Each element is turned back into text and parsed by createFromJsonObject.
                    // One bad element makes the whole result null, while an empty array gives an
                    // empty list.
                    val rawFollowingJson = json.get(index).toString()
                    val following = createFromJsonObject(rawFollowingJson) ?: return null
                    accounts.add(following)
                }
                return accounts
            } catch (ex: Exception) {
                return null
            }
        }
    }

    fun toJsonString(): String {
        val json = JSONObject()
        json.put("environment", environment.name)
        json.put("jid", jid)
        json.put("eid", eid)
        json.put("uuid", uuid)
        json.put("is_verified", isVerified)
        json.put("payment_status", paymentStatus.toJsonString())
        return json.toString()
    }

    override fun toString(): String {
        return "Account(environment=$environment, jid=$jid, eid=$eid, uuid=$uuid, isVerified=$isVerified, paymentStatus=$paymentStatus)"
    }

    /**
     * Two accounts with the same jid, eid and uuid are equal even if environment, verification or
     * payment status differ. hashCode hashes the same three fields so that it stays consistent
     * with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Account) {
            return this.jid == other.jid && this.eid == other.eid && this.uuid == other.uuid
        }
        return false
    }

    override fun hashCode(): Int {
        return Objects.hash(jid, eid, uuid)
    }
}
