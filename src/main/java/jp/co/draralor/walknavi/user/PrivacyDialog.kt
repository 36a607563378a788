/*
 * Shows a dialog whose body is read from a raw resource chosen by the caller, optionally headed by
 * the current support notice from UserSupportManager. show stores the resource id in the
 * arguments, onCreate reads it back into privacyResource, and onCreateDialog uses it to pick the
 * text, the title, the button label and the mail that sendSupportMail sends. If that call returns
 * false, a second info dialog says no mail client was found.
 */
package jp.co.draralor.walknavi.user

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.draralor.walknavi.vmap.R

internal class PrivacyDialog : DialogFragment() {
    /**
     * Stays R.raw.privacy unless onCreate finds an arguments bundle; show always supplies one, so
     * this default applies only to instances created another way.
     */
    private var privacyResource = R.raw.privacy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        privacyResource = arguments?.getInt(PRIVACY_RESOURCE) ?: R.raw.privacy
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Reads the whole resource into memory and decodes it as UTF-8; use closes the stream even
        // if reading throws.
        val privacyText = resources.openRawResource(privacyResource).use { it.readBytes() }.toString(Charsets.UTF_8)

        // Prepend the current support notice when one is active
        val message = if (UserSupportManager.showSupportAlert) {
            // With the notice active the message is the notice title, a newline, the notice body,
            // a blank line and then the resource text.
            UserSupportManager.supportTitle + "\n" + UserSupportManager.supportBody + "\n\n" + privacyText
        } else privacyText

        // Only R.raw.privacy gets the inquiry title and button; any other resource, such as
        // R.raw.privacy_noreply passed by FeedbackDialog, gets the report wording.
        val title = if (privacyResource == R.raw.privacy) R.string.set_inquiry else R.string.set_report
        val btnLabel = if (privacyResource == R.raw.privacy) R.string.set_btn_inquiry else R.string.set_btn_report

        return AlertDialog
                .Builder(requireActivity(), jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnLabel) { _, _ ->
                    if (!UserSupportManager.sendSupportMail(requireActivity().applicationContext, privacyResource)) {
                        showMailAppNotAvailableDialog()
                    }
                }
                .setNegativeButton(jp.co.draralor.map.R.string.cmn_cancel, null).create()
    }

    /**
     * Built and shown directly rather than through a DialogFragment, so it is not restored if the
     * activity is recreated.
     */
    private fun showMailAppNotAvailableDialog() {

        AlertDialog
                .Builder(requireActivity(), jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(jp.co.draralor.map.R.string.cmn_confirm)
                .setMessage(R.string.msg_mail_client_not_found)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                .show()
    }

    companion object {
        private val TAG = PrivacyDialog::class.java.simpleName

        private const val PRIVACY_RESOURCE = "PRIVACY_RESOURCE"

        @JvmStatic
        fun show(fm: FragmentManager, privacyResource: Int) {

            val bundle = Bundle()
            bundle.putInt(PRIVACY_RESOURCE, privacyResource)

            val dialog = PrivacyDialog()
            dialog.arguments = bundle

            fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss()
        }
    }
}
