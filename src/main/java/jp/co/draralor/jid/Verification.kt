/*
 * Records an e-mail address, a code and a timestamp, and converts them to and from a JSON string.
 */
package jp.co.draralor.jid

import java.util.Objects

import org.json.JSONObject

class Verification(val email: String, val code: String, val timestamp: Long) {
    companion object {
        /**
         * Unlike the item parser, this one takes raw text, so malformed JSON and missing or
         * mistyped fields both end in the catch and give null.
         */
        fun createFromJsonObject(data: String): Verification? {
            return try {
                val json = JSONObject(data)
                val email = json.getString("email")
                val code = json.getString("code")
                val timestamp = json.getLong("timestamp")
                Verification(
                    email = email,
                    code = code,
                    timestamp = timestamp
                )
            } catch (e: Exception) {
                null
            }
        }
    }

    fun toJsonString(): String {
        val json = JSONObject()
        json.put("email", email)
        json.put("code", code)
        json.put("timestamp", timestamp)
        return json.toString()
    }

    override fun toString(): String {
        return "Verification(email=$email, code=$code, timestamp=$timestamp)"
    }

    /**
     * All three fields take part in both equals and hashCode, so equal values give equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        return other is Verification
                && this.email == other.email
                && this.code == other.code
                && this.timestamp == other.timestamp
    }

    override fun hashCode(): Int {
        return Objects.hash(email, code, timestamp)
    }
}
