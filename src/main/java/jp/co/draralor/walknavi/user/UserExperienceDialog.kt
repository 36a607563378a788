/*
 * Asks whether the app is easy or hard to use and opens a follow-up dialog from the answer. The
 * easy answer shows ReviewDialog and the hard answer shows FeedbackDialog, both on the same
 * fragment manager, and each choice is logged through UserSupportManager.logFAEvent along with the
 * show itself. Cancelling opens no follow-up; it resets the search count and then logs the cancel
 * label.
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

internal class UserExperienceDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        UserSupportManager.logFAEvent(requireActivity().applicationContext, FA_EVENT_SHOW_USER_EXPERIENCE_DIALOG)

        val view = View.inflate(requireActivity(), R.layout.user_experience_dialog, null)

        return AlertDialog
                .Builder(requireActivity(), R.style.ThemeAppCompatUserDialog)
                .setView(view)
                .setPositiveButton(R.string.review_easy_to_use) { _, _ ->

                    ReviewDialog.show(requireFragmentManager())

                    // The follow-up dialog is only queued by the line above; this dialog is
                    // dismissed by the button click while the new one is added.
                    UserSupportManager.logFAEvent(requireActivity().applicationContext,
                            FA_EVENT_SELECT_USER_EXPERIENCE_OPTION, getString(R.string.review_easy_to_use))

                }
                .setNegativeButton(R.string.review_difficult_to_use) { _, _ ->

                    FeedbackDialog.show(requireFragmentManager())

                    UserSupportManager.logFAEvent(requireActivity().applicationContext,
                            FA_EVENT_SELECT_USER_EXPERIENCE_OPTION, getString(R.string.review_difficult_to_use))

                }
                .create()


    }

    companion object {
        private val TAG = UserExperienceDialog::class.java.simpleName

        const val FA_EVENT_SHOW_USER_EXPERIENCE_DIALOG = "show_user_experience_dialog"
        const val FA_EVENT_SELECT_USER_EXPERIENCE_OPTION = "select_user_experience_option"

        @JvmStatic
        fun show(fm: FragmentManager) {
            val dialog = UserExperienceDialog()

            // Added without a back-stack entry, so the follow-up dialogs stack on top of it as
            // separate fragments.
            fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        // Only cancellation resets the search count; either button leaves it unchanged.
        UserSupportManager.resetSearchCount(requireActivity().applicationContext)

        UserSupportManager.logFAEvent(requireActivity().applicationContext,
                FA_EVENT_SELECT_USER_EXPERIENCE_OPTION, getString(jp.co.draralor.map.R.string.cmn_cancel))
    }
}
