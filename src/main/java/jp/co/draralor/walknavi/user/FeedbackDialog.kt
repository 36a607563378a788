/*
 * Shows a two-button prompt built from the feedback_dialog layout and reports each step through
 * UserSupportManager.logFAEvent: once when the dialog is built, then once with the label of the
 * chosen option. The positive button opens PrivacyDialog with R.raw.privacy_noreply and records a
 * review date, while the later button only logs. Dismissing by back press or outside touch reaches
 * onCancel instead, so each of the three outcomes logs its own select event.
 */
package jp.co.draralor.walknavi.user

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.draralor.walknavi.vmap.R

internal class FeedbackDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Runs each time the dialog is built, including when the fragment is recreated, so one
        // visible session can log the show event more than once.
        UserSupportManager.logFAEvent(requireActivity().applicationContext, FA_EVENT_SHOW_FEEDBACK_DIALOG)

        val view = View.inflate(requireActivity(), R.layout.feedback_dialog, null)

        return AlertDialog
                .Builder(requireActivity(), R.style.ThemeAppCompatUserDialog)
                .setView(view)
                .setPositiveButton(R.string.review_provide_feedback) { _, _ ->

                    PrivacyDialog.show(requireFragmentManager(), R.raw.privacy_noreply)

                    // The privacy dialog is queued on the same fragment manager before the review
                    // date is stored and the choice is logged.
                    UserSupportManager.setReviewDate(requireActivity().applicationContext)

                    UserSupportManager.logFAEvent(requireActivity().applicationContext,
                            FA_EVENT_SELECT_FEEDBACK_OPTION, getString(R.string.review_provide_feedback))
                }
                .setNegativeButton(jp.co.draralor.map.R.string.cmn_later) { _, _ ->

                    UserSupportManager.logFAEvent(requireActivity().applicationContext,
                            FA_EVENT_SELECT_FEEDBACK_OPTION, getString(jp.co.draralor.map.R.string.cmn_later))
                }.create()
    }

    /**
     * Button presses dismiss the dialog without calling this, so it logs only back-press or
     * outside-touch dismissal.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        UserSupportManager.logFAEvent(requireActivity().applicationContext,
                FA_EVENT_SELECT_FEEDBACK_OPTION, getString(jp.co.draralor.map.R.string.cmn_cancel))
    }

    companion object {

        private val TAG = FeedbackDialog::class.java.simpleName

        private fun newInstance(): FeedbackDialog {
            return FeedbackDialog()
        }

        const val FA_EVENT_SHOW_FEEDBACK_DIALOG = "show_feedback_dialog"
        const val FA_EVENT_SELECT_FEEDBACK_OPTION = "select_feedback_option"

        @JvmStatic
        fun show(fm: FragmentManager) {

            val dialog = newInstance()

            // The transaction may be committed after state is saved, but then the dialog may not
            // come back when the activity is restored.
            fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss()
        }
    }
}
