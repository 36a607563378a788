/*
 * Shows the user's registered commuter pass in a fullscreen dialog and lets the user unregister
 * it. onCreateDialog builds and themes the view, then starts a background fetch. The fetch's
 * result code decides whether the route is shown, a "not registered" alert appears or an error
 * alert appears, and the outcome is reported through Listener. Unregistering goes through a
 * confirmation prompt and a second background task. On success that task clears the stored
 * registration and notifies the listener. The pending fetch task also serves as a busy flag:
 * unregister clicks are ignored while it exists, and dismissing the dialog cancels it.
 */
package jp.co.draralor.walknavi.routesearch

import android.app.Dialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.co.draralor.libs.norikae.CommuterPassResult
import jp.co.draralor.libs.norikae.CommuterPassRoute
import jp.co.draralor.libs.norikae.CommuterPassRouteBlock
import jp.co.draralor.walknavi.settings.AppPrefFile
import jp.co.draralor.walknavi.theme.ThemeManager
import jp.co.draralor.walknavi.vmap.R

import kotlin.jvm.JvmStatic

/**
 * 通勤定期を表示するダイアログ
 */
class CommuterPassDialog : DialogFragment() {

    /**
     * Receives true when the fetch returns 0, and false when the fetch returns -333 or an
     * unregister succeeds; other fetch failures are not reported.
     */
    interface Listener {
        fun onUserCommuterPass(status: Boolean)
    }

    // 取得したユーザーの通勤定期の詳しい情報
    private lateinit var commuterPassResult: CommuterPassResult
    /**
     * Shows the blocks of the first returned route; it is created in onCreateDialog before the
     * fetch starts.
     */
    private lateinit var resultAdapter: CommuterPassRouteBlockAdapter

    private lateinit var routeTextView: TextView
    private lateinit var unregisterButton: TextView
    private lateinit var resultRecyclerView: RecyclerView
    private lateinit var resultProgress: View
    private lateinit var resultFrame: View
    private lateinit var listener: Listener
    /**
     * Non-null from the start of the fetch until its callback runs, so it marks a load in
     * progress.
     */
    private var getUserCommuterPassTask: GetUserCommuterPassTask? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val view = View.inflate(activity, R.layout.commuter_pass_dialog, null)
        view.findViewById<View>(R.id.commuter_pass_back).setOnClickListener { dismiss() }
        routeTextView = view.findViewById(R.id.commuter_pass_route_text)
        unregisterButton = view.findViewById(R.id.commuter_pass_unregister)
        unregisterButton.setOnClickListener {
            // Blocks unregistering until the fetch callback has cleared the task, so the two
            // background calls cannot overlap.
            if (getUserCommuterPassTask != null) return@setOnClickListener
            promptUnregisterCommuterPass()
        }
        resultProgress = view.findViewById(R.id.commuter_pass_progress)
        resultFrame = view.findViewById(R.id.commuter_pass_result_frame)
        val theme = ThemeManager.getTheme(AppPrefFile.getAppTheme())
        // Only a theme with an id above zero restyles the header, route bar and button; otherwise
        // the layout's own colours stay.
        if (theme.id > 0) {
            val header = view.findViewById<View>(R.id.commuter_pass_header)
            val headerTitle = view.findViewById<TextView>(R.id.commuter_pass_header_title)
            val headerSeparator =
                view.findViewById<View>(R.id.commuter_pass_header_separator)
            val headerBackButton =
                view.findViewById<ImageButton>(R.id.commuter_pass_back)
            // theme.get yields resource ids: backgrounds take them directly, while text colours
            // are resolved through ContextCompat.getColor.
            header.setBackgroundResource(theme.get("COLOR_PRIMARY"))
            headerTitle.setTextColor(
                ContextCompat.getColor(
                    requireActivity(),
                    theme.get("COLOR_ACCENT")
                )
            )
            headerSeparator.setBackgroundResource(theme.get("COLOR_SECONDARY_ACCENT"))
            headerBackButton.setImageResource(theme.get("ICON_BACK"))

            val pathHeader = view.findViewById<View>(R.id.commuter_pass_route_header)
            val pathSeparator = view.findViewById<View>(R.id.commuter_pass_route_separator)
            pathHeader.setBackgroundResource(theme.get("COLOR_PRIMARY"))
            routeTextView.setTextColor(
                ContextCompat.getColor(
                    requireActivity(),
                    theme.get("COLOR_ACCENT")
                )
            )
            pathSeparator.setBackgroundResource(theme.get("COLOR_SUGGEST_SEPARATOR"))
            unregisterButton.setTextColor(
                ContextCompat.getColor(
                    requireActivity(),
                    theme.get("COLOR_ACCENT")
                )
            )
            unregisterButton.setBackgroundResource(theme.get("BACKGROUND_BUTTON_ACTION"))
        }

        // The adapter is attached now with no blocks; the fetch callback fills them in later.
        resultAdapter = CommuterPassRouteBlockAdapter(requireActivity(), false)
        resultRecyclerView = view.findViewById(R.id.commuter_pass_recycler_view)
        resultRecyclerView.setAdapter(resultAdapter)
        resultRecyclerView.setLayoutManager(LinearLayoutManager(requireActivity()))

        // The inflated view becomes the whole content of a fullscreen AlertDialog, so no parent
        // was passed to inflate.
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            requireActivity(),
            R.style.ThemeAppCompatFullscreen
        )
        builder.setView(view)
        val dialog = builder.create()

        // Runs on the main thread via onPostExecute. Clearing the field first re-enables
        // unregister clicks, and it is cleared even on failure. The code -333 means no pass is
        // registered, any other nonzero code is an error, and 0 means the details can be read from
        // Search.
        getUserCommuterPassTask = GetUserCommuterPassTask onResult@{ result: Int ->
            getUserCommuterPassTask = null
            if (result == -333) {
                showUserCommuterPassNotRegistered()
                if (::listener.isInitialized) listener.onUserCommuterPass(false)
                return@onResult
            }
            if (result != 0) {
                showUserCommuterPassFailed()
                return@onResult
            }
            if (::listener.isInitialized) listener.onUserCommuterPass(true)
            // Details are read only after a 0 result, and they are kept in a field.
            commuterPassResult = Search.getCommuterPassResult()
            // Only the first route is shown, and get(0) throws if a 0 result came with no routes.
            val route: CommuterPassRoute = commuterPassResult.routes.get(0)
            routeTextView.setText(createRouteString(route.blocks))
            resultAdapter.blocks = route.blocks
            unregisterButton.setEnabled(true)
            resultProgress.setVisibility(View.GONE)
            resultFrame.setVisibility(View.VISIBLE)
        }
        getUserCommuterPassTask?.execute()
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // After cancel, AsyncTask skips onPostExecute, so the callback never touches views of a
        // dismissed dialog.
        getUserCommuterPassTask?.cancel(true)
    }

    private fun promptUnregisterCommuterPass() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            requireActivity(),
            R.style.ThemeAppCompatActionDialog
        )
        builder.setTitle(R.string.commuter_unregister_title)
        builder.setMessage(R.string.commuter_unregister_prompt)
        // Confirming starts the unregister task; cancelling only closes the prompt.
        builder.setPositiveButton(jp.co.draralor.map.R.string.cmn_ok) { dialog, whichButton ->
            unregisterUserCommuterPass()
        }
        builder.setNegativeButton(jp.co.draralor.map.R.string.cmn_cancel, null)
        builder.show()
    }

    private fun unregisterUserCommuterPass() {
        // The stored registration is cleared and saved on success even if this fragment is
        // detached by then. The result alert is skipped when the fragment is not added, because
        // requireActivity would throw.
        val task = UnregisterCommuterPassTask onUnregister@{ resultCode: Int ->
            val messageID =
                if (resultCode == 0) R.string.commuter_unregister_success else R.string.commuter_unregister_error
            // Only code 0 counts as success; any other code just shows the error message.
            if (resultCode == 0) {
                AppPrefFile.setRegisteredCommuterPass(0)
                AppPrefFile.saveSettings()
                if (::listener.isInitialized) listener.onUserCommuterPass(false)
            }
            if (!isAdded) return@onUnregister
            val afterUnregisterAlert: AlertDialog.Builder = AlertDialog.Builder(
                requireActivity(),
                R.style.ThemeAppCompatActionDialog
            )
            afterUnregisterAlert.setTitle(R.string.commuter_register_title)
            afterUnregisterAlert.setMessage(messageID)
            afterUnregisterAlert.setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
            afterUnregisterAlert.show()
        }
        task.execute()
    }

    private fun showUserCommuterPassNotRegistered() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            requireActivity(),
            R.style.ThemeAppCompatActionDialog
        )
        builder.setTitle(R.string.commuter_display_title)
        builder.setMessage(R.string.commuter_user_pass_not_available)
        // OK and back-cancel both dismiss the whole commuter pass dialog, since there is nothing
        // to display.
        builder.setPositiveButton(jp.co.draralor.map.R.string.cmn_ok) { dialog, id -> dismiss() }
        builder.setOnCancelListener { dialog -> dismiss() }
        builder.show()
    }

    private fun showUserCommuterPassFailed() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            requireActivity(),
            R.style.ThemeAppCompatActionDialog
        )
        builder.setTitle(R.string.commuter_display_title)
        builder.setMessage(R.string.commuter_user_pass_error)
        // Same as the not-registered case, but with the error message; the listener is not called
        // here.
        builder.setPositiveButton(jp.co.draralor.map.R.string.cmn_ok) { dialog, id -> dismiss() }
        builder.setOnCancelListener { dialog -> dismiss() }
        builder.show()
    }

    /**
     * Builds a " 〜 "-joined line from the departure of block 0 and every second block after it.
     * Each visited block adds its arrival name if that differs from its departure, then its
     * departure if that is non-empty. For example, with block 0 departing A, block 2 arriving B
     * and departing B, and block 4 arriving C with an empty departure, the result is "A 〜 B 〜 C".
     * Odd-indexed blocks are never read. An empty list throws at get(0).
     */
    private fun createRouteString(blocks: ArrayList<CommuterPassRouteBlock>): String {
        val builder = StringBuilder()
        builder.append(blocks.get(0).departName)
        var index = 2
        while (index < blocks.size) {
            val block = blocks.get(index)
            val arriveName = block.arriveName
            val passName = block.departName
            if (arriveName != passName) {
                builder.append(" 〜 ")
                builder.append(arriveName)
            }
            if (passName.length > 0) {
                builder.append(" 〜 ")
                builder.append(passName)
            }
            index += 2
        }
        return builder.toString()
    }

    /**
     * Calls Search.getUserCommuterPass on a background thread and hands its code to callback on
     * the main thread.
     */
    class GetUserCommuterPassTask(val callback: (Int) -> Unit) : AsyncTask<Void, Void, Int>() {

        override fun doInBackground(vararg params: Void): Int {
            return Search.getUserCommuterPass()
        }

        override fun onPostExecute(result: Int?) {
            if (result != null) {
                callback(result)
            }
        }
    }

    /**
     * Same shape as the fetch task, for Search.unregisterUserCommuterPass; its callback gets the
     * raw result code.
     */
    class UnregisterCommuterPassTask(val callback: (Int) -> Unit) : AsyncTask<Void, Void, Int>() {

        override fun doInBackground(vararg params: Void): Int {
            return Search.unregisterUserCommuterPass()
        }

        override fun onPostExecute(result: Int?) {
            if (result != null) {
                callback(result)
            }
        }
    }

    companion object {

        /**
         * Used as the fragment tag when showing the dialog.
         */
        val TAG: String = CommuterPassDialog::class.java.getSimpleName()

        /**
         * Use this to create the dialog. The listener is lateinit and is assigned only here, so a
         * recreated dialog has none; both task handlers call it only when it is set.
         */
        @JvmStatic
        fun show(fm: FragmentManager, listener: Listener) {
            val dialog = CommuterPassDialog()
            dialog.listener = listener
            dialog.show(fm, TAG)
        }

    }

}
