/*
 * Collects the six-digit passcode sent to the email of the pending verification and checks it with
 * JIDManager as soon as six characters are typed. A result of zero moves on to the
 * password-confirmation screen. Any other result opens an error dialog whose message and OK action
 * depend on the code. Outside production, a label shows the configured environment name.
 */
package jp.co.draralor.jid.ui

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import jp.co.draralor.jid.Environment
import jp.co.draralor.jid.JIDManager
import jp.co.draralor.jid.R

class InputPasscodeFragment : Fragment() {

    private val jidManager by lazy {
        JIDManager.getInstance(requireActivity().application)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_input_passcode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When no verification is pending, the message falls back to a generic phrase meaning "the
        // email address you entered".
        val email = jidManager.verification?.email ?: "入力したメールアドレス"

        val instructions = getString(R.string.input_passcode_instructions, email)
        val instructionsText =
            requireView().findViewById<TextView>(R.id.passcode_instructions)

        instructionsText.text = instructions

        val inputPasscode =
            requireView().findViewById<TextInputEditText>(R.id.input_passcode)

        inputPasscode.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The check runs on every change that leaves exactly six characters, so deleting
                // and retyping the last digit checks again. Input longer than six is never
                // checked.
                if (s?.length == 6) {
                    val passcode = s.toString()
                    val result = jidManager.check(passcode)
                    // Zero means the code was accepted. Any nonzero value, for example -2, is
                    // passed on to the dialog.
                    if (result != 0) {
                        showErrorDialog(result)
                    } else {
                        findNavController().navigate(R.id.action_inputPasscodeFragment_to_confirmPasswordFragment)
                    }
                }
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })


        // The label is hidden explicitly in production so the layout's default visibility does not
        // matter.
        if (jidManager.configuration.environment != Environment.PRODUCTION) {
            val placeholder =
                requireView().findViewById<TextView>(R.id.environment_placeholder)
            placeholder.text = getString(
                R.string.environment_placeholder,
                jidManager.configuration.environment.name
            )
            placeholder.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.environment_placeholder)
                .visibility = View.GONE
        }
    }

    private fun showErrorDialog(code: Int) {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("エラー")

        // For -3 (expired), OK pops back to the previous screen so a new code can be requested.
        // For -2 (wrong code), OK only dismisses so the user can retype. Any other code gets a
        // generic failure message and a plain dismiss.
        when(code) {
            -3 -> {
                builder.setMessage("認証コードの期限が切れています。新しい認証コードを取得してください。")
                    .setPositiveButton("ＯＫ") { _, _ ->
                        findNavController().popBackStack()
                    }
            }

            -2 -> {
                builder.setMessage("認証コードが正しくありません。再入力してください。")
                    .setPositiveButton("ＯＫ") { _, _ -> }
            }

            else -> {
                builder.setMessage("認証できませんでした。新しい認証コードを取得してください。")
                    .setPositiveButton("ＯＫ") { _, _ -> }
            }
        }

        builder.show()
    }
}
