/*
 * Holds one purchasable product with its id, count, unit, subscription and trial flags and price,
 * and converts it to and from JSON with snake_case keys. Items come from createFromJsonObject or
 * the constructor, and the Play Store fields are filled in afterwards by assignment.
 */
package jp.co.draralor.jid

import java.util.Objects

import org.json.JSONObject

class PurchasableItem(
    val id: String,
    val count: Int,
    val unit: String,
    val isSubscription: Boolean,
    val hasTrial: Boolean,
    val price: Int
) {
    /**
     * These four fields start empty and are not set by the constructor. toJsonString does not
     * write them and createFromJsonObject does not read them, so a JSON round trip loses them.
     */
    var playStoreType: String = ""
    var playStorePrice: String = ""
    var playStoreTitle: String = ""
    var playStoreDescription: String = ""

    companion object {
        /**
         * A missing key or a value of the wrong type makes the getter throw, and the catch turns
         * that into null instead of a partial item.
         */
        fun createFromJsonObject(json: JSONObject): PurchasableItem? {
            return try {
                val id = json.getString("id")
                val count = json.getInt("count")
                val unit = json.getString("unit")
                val isSubscription = json.getBoolean("is_subscription")
                val hasTrial = json.getBoolean("has_trial")
                val price = json.getInt("price")
                PurchasableItem(
                    id = id,
                    count = count,
                    unit = unit,
                    isSubscription = isSubscription,
                    hasTrial = hasTrial,
                    price = price
                )
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Writes the six constructor values under the keys that createFromJsonObject reads.
     */
    fun toJsonString(): String {
        val json = JSONObject()
        json.put("id", id)
        json.put("count", count)
        json.put("unit", unit)
        json.put("is_subscription", isSubscription)
        json.put("has_trial", hasTrial)
        json.put("price", price)
        return json.toString()
    }

    override fun toString(): String {
        return "PurchasableItem(id=$id, count=$count, unit=$unit, " +
                "isSubscription=$isSubscription, hasTrial=$hasTrial, price=$price)"
    }

    override fun equals(other: Any?): Boolean {
        return other is PurchasableItem
                && this.id == other.id
                && this.count == other.count
                && this.unit == other.unit
                && this.price == other.price
    }

    override fun hashCode(): Int {
        return Objects.hash(id, count, unit, isSubscription, hasTrial, price)
    }
}
