/*
 * Starts registration: an email input gates a verify button, and pressing it asks the shared
 * JIDManager to verify the address. A true response navigates to the passcode screen, false does
 * nothing, and an error opens a dialog chosen by the error code, with the same device id reset
 * offer for code 20006. A skip button that leads to the same passcode screen is shown only while
 * jidManager.isVerificationSent is true, and onResume checks this again. Non-production
 * environments show their name in a label.
 */
package jp.co.draralor.jid.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import jp.co.draralor.jid.Environment
import jp.co.draralor.jid.JIDManager
import jp.co.draralor.jid.Listener
import jp.co.draralor.jid.R
import jp.co.draralor.jid.error.JIDError

internal class StartFragment : Fragment() {

    /**
     * Lazy because requireActivity needs the fragment to be attached, which is not yet true at
     * construction time.
     */
    private val jidManager by lazy {
        JIDManager.getInstance(requireActivity().application)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextInputEditText>(R.id.input_verify_email).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Recomputed on every edit: enabled only for non-empty text that passes
                // isValidEmail. Until the first edit the button keeps whatever state the layout
                // gives it.
                requireView().findViewById<Button>(R.id.btn_lib_verify).isEnabled = (s != null && s.isNotEmpty() && isValidEmail(s.toString()))
            }
        })

        requireView().findViewById<Button>(R.id.btn_lib_verify).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                jidManager.verify(requireView().findViewById<TextInputEditText>(R.id.input_verify_email).text.toString(), object : Listener<Boolean> {
                    override fun onError(error: JIDError) {
                        // Three codes have their own message; any other code falls back to the
                        // generic registration failure text.
                        val message = when(error.code) {
                            20007 -> "すでに登録されているメールアドレスです。"
                            20006 -> "すでに登録されているデバイスIDです。"
                            20004 -> "すでに登録されているJIDです。"
                            else -> "新規登録ができませんでした。"
                        }

                        val dialog = AlertDialog.Builder(requireActivity())
                            .setTitle("エラー")
                            .setMessage(message)
                            .setPositiveButton("はい") { d, which ->

                            }
                        // As on the login screen, only 20006 offers a reset. The reset runs before
                        // the confirmation dialog appears.
                        if (error.code == 20006) {
                            dialog.setNeutralButton(R.string.action_reset_uuid) { _, _ ->
                                jidManager.resetDeviceId()
                                val resetDialog = AlertDialog.Builder(requireActivity())
                                    .setTitle("確認")
                                    .setMessage("UIDをリセットしました。")
                                    .setPositiveButton("はい") { d, which ->
                                    }
                                resetDialog.show()

                            }
                        }
                        dialog.show()
                    }

                    override fun onResponse(response: Boolean) {
                        // A false result returns silently, with no navigation and no dialog.
                        if (!response) { return }
                        findNavController().navigate(R.id.action_startFragment_to_inputPasscodeFragment)
                    }
                })
            }
        })

        // Decides the skip button's visibility when the view is built. onResume repeats the check
        // so the button follows isVerificationSent when the fragment is resumed again, for example
        // after the user returns from another screen.
        requireView().findViewById<Button>(R.id.btn_skip_email).visibility =
            if (jidManager.isVerificationSent) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.btn_skip_email).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Goes to the same destination as a successful verify, without calling verify
                // again.
                findNavController().navigate(R.id.action_startFragment_to_inputPasscodeFragment)
            }
        })

        if (jidManager.configuration.environment != Environment.PRODUCTION) {
            requireView().findViewById<TextView>(R.id.environment_placeholder).text =
                getString(R.string.environment_placeholder, jidManager.configuration.environment.name)
            requireView().findViewById<TextView>(R.id.environment_placeholder).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.environment_placeholder).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<Button>(R.id.btn_skip_email).visibility =
            if (jidManager.isVerificationSent) View.VISIBLE else View.GONE
    }

    private fun isValidEmail(email: String) : Boolean {
        if (!email.contains("@") || !email.contains(".") || email.length <= 5) {
            return false
        } else {
            val emailParts = email.split("@")
            var secondPart: List<String>
            // Split on "@" gives one element only when there is no @ to split on, and the contains
            // check above already rules that out, so this branch acts only as a guard.
            return if (emailParts.size <= 1) {
                false
            } else {
                secondPart = emailParts[1].split(".")
                // Only the text between the first and second @ is examined. It must contain a dot,
                // its first dot-separated label must be non-empty, and its second label must be
                // longer than one character; any later labels are not checked.
                emailParts[1].contains(".") && (secondPart.size> 1 && !secondPart[0].isEmpty() && secondPart[1].length > 1)
            }
        }
    }
}
