/*
 * Runs the login screen: two text inputs gate a login button, and pressing it sends the entered
 * values to the shared JIDManager. On success the manager's accountActions hook is told and the
 * host activity finishes. On failure a dialog shows a message chosen by the error code, and code
 * 20006 adds a button that calls resetDeviceId and then confirms the reset in a second dialog.
 * Outside the production environment a label shows the environment name. Every view lookup goes
 * through requireView, which throws if the fragment has no view at that moment.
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
import com.google.android.material.textfield.TextInputEditText
import jp.co.draralor.jid.Account
import jp.co.draralor.jid.Environment
import jp.co.draralor.jid.JIDManager
import jp.co.draralor.jid.Listener
import jp.co.draralor.jid.R
import jp.co.draralor.jid.error.JIDError

internal class LoginFragment : Fragment() {

    /**
     * Resolved on first use rather than at construction, because requireActivity only works once
     * the fragment is attached to an activity.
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
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same check is wired to both inputs, so the button state reflects the pair of fields
        // whichever one the user edits.
        requireView().findViewById<TextInputEditText>(R.id.input_jid).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null character sequence leaves the button as it is; otherwise the state is
                // recomputed from both fields, not just from s.
                s?.also {
                    requireView().findViewById<Button>(R.id.btn_lib_login).isEnabled =
                        inputFieldsValid()
                }
            }
        })

        requireView().findViewById<TextInputEditText>(R.id.input_password).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    s?.also {
                        requireView().findViewById<Button>(R.id.btn_lib_login).isEnabled = inputFieldsValid()
                    }
                }
            })

        requireView().findViewById<Button>(R.id.btn_lib_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val jid = requireView().findViewById<TextInputEditText>(R.id.input_jid).text.toString()
                val password = requireView().findViewById<TextInputEditText>(R.id.input_password).text.toString()

                // The Account passed back is not read here. accountActions is nullable, so
                // loginCompleted is skipped when none is set, but the activity finishes in either
                // case.
                jidManager.login(jid, password, object : Listener<Account> {
                    override fun onResponse(account: Account) {
                        jidManager.accountActions?.loginCompleted()
                        requireActivity().finish()
                    }

                    override fun onError(error: JIDError) {
                        // The generic text is the default; only 20006 and 10050 replace it, and
                        // every other code keeps it.
                        var message = "ログインできませんでした。"
                        when(error.code) {
                            20006 -> message = "すでに登録されているデバイスIDです。"
                            10050 -> message = "すでにログインしています。"
                        }
                        val dialog = AlertDialog.Builder(requireActivity())
                            .setTitle("エラー")
                            .setMessage(message)
                            .setPositiveButton("はい") { d, which ->

                            }
                        // Only 20006 gets the neutral button. Pressing it resets the device id
                        // first and then shows a confirmation whose single button does nothing
                        // beyond closing it.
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
                })
            }

        })

        // Any environment other than PRODUCTION has its enum name formatted into the label;
        // production hides the label and frees its space with GONE.
        if (jidManager.configuration.environment != Environment.PRODUCTION) {
            requireView().findViewById<TextView>(R.id.environment_placeholder).text =
                getString(R.string.environment_placeholder, jidManager.configuration.environment.name)
            requireView().findViewById<TextView>(R.id.environment_placeholder).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.environment_placeholder).visibility = View.GONE
        }
    }

    /**
     * Both fields must hold at least four characters, spaces included. For example "abcd" with
     * "1234" enables the button, while "abc" with "12345" does not.
     */
    private fun inputFieldsValid(): Boolean {
        val jid = requireView().findViewById<TextInputEditText>(R.id.input_jid).text.toString()
        val password = requireView().findViewById<TextInputEditText>(R.id.input_password).text.toString()

        return jid.length >= 4 && password.length >= 4
    }
}
