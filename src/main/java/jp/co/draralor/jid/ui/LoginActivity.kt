/*
 * Shows the login layout with the same slide-in and slide-out animations as the debug screen. The
 * static startActivity lets Java and Kotlin callers open it from any Context.
 */
package jp.co.draralor.jid.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.co.draralor.jid.R

class LoginActivity: AppCompatActivity() {

    companion object {
        private const val TAG = "Login"
        @JvmStatic
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so the reverse slide applies to this activity's exit.
        overridePendingTransition(R.anim.slide_down_reverse, R.anim.slide_up_reverse)
    }
}
