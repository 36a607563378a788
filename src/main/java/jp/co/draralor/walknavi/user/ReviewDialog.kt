/*
 * Shows a two-button prompt from the review_dialog layout whose positive button opens the app's
 * store listing. Building the dialog logs a show event, and each button press and cancellation
 * logs a select event carrying the matching label. Only the positive path calls setReviewDate; the
 * later button and cancellation leave it untouched.
 */
package jp.co.draralor.walknavi.user

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.draralor.walknavi.vmap.R

internal class ReviewDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        UserSupportManager.logFAEvent(requireActivity().applicationContext, FA_EVENT_SHOW_REVIEW_DIALOG)

        val view = View.inflate(requireActivity(), R.layout.review_dialog, null)

        return AlertDialog
                .Builder(requireActivity(), R.style.ThemeAppCompatUserDialog)
                .setView(view)
                .setPositiveButton(R.string.review_support_rate_app) { _, _ ->

                    showPlayStore()

                    // showPlayStore catches a missing store handler, so the review date is stored
                    // and the choice logged whether or not a store app opened.
                    UserSupportManager.setReviewDate(requireActivity().applicationContext)

                    UserSupportManager.logFAEvent(requireActivity().applicationContext,
                            FA_EVENT_SELECT_REVIEW_OPTION, getString(R.string.review_support_rate_app))
                }
                .setNegativeButton(jp.co.draralor.map.R.string.cmn_later) { _, _ ->

                    UserSupportManager.logFAEvent(requireActivity().applicationContext,
                            FA_EVENT_SELECT_REVIEW_OPTION, getString(jp.co.draralor.map.R.string.cmn_later))
                }.create()
    }

    /**
     * Reached only on back-press or outside-touch dismissal, not when a button is pressed.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        UserSupportManager.logFAEvent(requireActivity(),
                FA_EVENT_SELECT_REVIEW_OPTION, getString(jp.co.draralor.map.R.string.cmn_cancel))
    }

    private fun showPlayStore() {

        val url = Uri.parse("market://details?id=${requireActivity().packageName}")

        try {
            startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (e: ActivityNotFoundException) {
            // No app on the device handles the store link.
        }
    }

    companion object {
        private val TAG = ReviewDialog::class.java.simpleName

        private fun newInstance(): ReviewDialog {
            return ReviewDialog()
        }

        const val FA_EVENT_SHOW_REVIEW_DIALOG = "show_review_dialog"
        const val FA_EVENT_SELECT_REVIEW_OPTION = "select_review_option"

        @JvmStatic
        fun show(fm: FragmentManager) {

            val dialog = newInstance()

            // Same transaction pattern as the other dialogs; a commit after state is saved may not
            // be restored with the activity.
            fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss()
        }
    }
}
