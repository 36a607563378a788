/*
 * Describes an account's billing state and converts it to and from the JSON object that Account
 * nests as a string. createFromJson and toJsonString use the same three keys, so output parses
 * back to an equal value. Equality compares all three fields.
 */
package jp.co.draralor.jid

import java.util.Objects
import org.json.JSONObject

class PaymentStatus(
    val isBillingOrigin: Boolean = false,
    val isSubscription: Boolean = false,
    val expiryTimestamp: Long = 0
) {
    /**
     * Any nonzero expiryTimestamp counts as paid mode; the default 0 means not paid.
     */
    val isPaidMode: Boolean get() {
        // expiry_timestamp の値で判断する
        return this.expiryTimestamp != 0L
    }

    /**
     * Compares the current time in milliseconds directly with expiryTimestamp. The default of 0 is
     * therefore expired whenever the clock is past the epoch; for example, 5000 > 0 gives true.
     */
    val isExpired: Boolean get() {
        return System.currentTimeMillis() > this.expiryTimestamp
    }

    companion object {
        /**
         * A missing key or a wrong value type throws inside the try and returns null.
         */
        fun createFromJson(data: String): PaymentStatus? {
            // eg. data = "{\"is_billing_origin\":false,\"is_subscription\":false,\"expiry_timestamp\":0}"
            try {
                val json = JSONObject(data)
                val isBillingOrigin = json.getBoolean("is_billing_origin")
                val isSubscription = json.getBoolean("is_subscription")
                val expiryTimestamp = json.getLong("expiry_timestamp")
                return PaymentStatus(
                    isBillingOrigin = isBillingOrigin,
                    isSubscription = isSubscription,
                    expiryTimestamp = expiryTimestamp
                )
            } catch (ex: Exception) {
                return null
            }
        }
    }

    fun toJsonString(): String {
        val json = JSONObject()
        json.put("is_billing_origin", this.isBillingOrigin)
        json.put("is_subscription", this.isSubscription)
        json.put("expiry_timestamp", this.expiryTimestamp)
        return json.toString()
    }

    override fun toString(): String {
        return "PaymentStatus(isBillingOrigin=$isBillingOrigin, isSubscription=$isSubscription, expiryTimestamp=$expiryTimestamp)"
    }

    override fun equals(other: Any?): Boolean {
        if (other is PaymentStatus) {
            return this.isBillingOrigin == other.isBillingOrigin
                    && this.isSubscription == other.isSubscription
                    && this.expiryTimestamp == other.expiryTimestamp
        }
        return false
    }

    override fun hashCode(): Int {
        return Objects.hash(this.isBillingOrigin, this.isSubscription, this.expiryTimestamp)
    }
}
