/*
 * Keeps a random device ID in private SharedPreferences. The ID is loaded once into id when the
 * object is built, and id is "" when none is stored.
 */
package jp.co.draralor.jid

import android.app.Application
import android.content.Context
import java.util.UUID

// ランダムに生成した ID を SharedPreferences に保持し、存在すればそれを利用する
class DeviceInfo(private val app: Application) {
    companion object {
        private const val DEVICE_INFO = "DEVICE_INFO"
        private const val FAKE_UUID = "FAKE_UUID"
    }

    var id: String = app.getSharedPreferences(DEVICE_INFO, Context.MODE_PRIVATE).getString(FAKE_UUID, "") ?: ""

    /**
     * commit writes synchronously before id is updated, so the stored and in-memory values match
     * when this returns.
     */
    fun generateId(): String {
        var value = UUID.randomUUID().toString()
        app.getSharedPreferences(DEVICE_INFO, Context.MODE_PRIVATE)
            .edit()
            .putString(FAKE_UUID, value)
            .commit()
        id = value
        return id
    }

    /**
     * Only the stored value is removed; id keeps its current value in this instance.
     */
    fun delete() {
        app.getSharedPreferences(DEVICE_INFO, Context.MODE_PRIVATE)
            .edit()
            .remove(FAKE_UUID)
            .commit()
    }
}
