/*
 * Hosts the account-creation screen, which the static startActivity opens from any Context, and
 * plays slide animations both when the screen opens and when finish closes it.
 */
package jp.co.draralor.jid.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.co.draralor.jid.R

class CreateAccountActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "CreateAccount"

        /**
         * 会員登録画面を開く
         * @param context Context
         */
        @JvmStatic
        fun startActivity(context: Context) {
            // 遷移先アクティビティの指定
            val intent = Intent(context, CreateAccountActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
    }

    override fun finish() {
        // The exit animation is set after super.finish(), so it replaces the default transition
        // for this closing.
        super.finish()
        overridePendingTransition(R.anim.slide_down_reverse, R.anim.slide_up_reverse)
    }
}
