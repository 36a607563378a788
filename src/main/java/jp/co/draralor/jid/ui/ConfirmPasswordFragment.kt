/*
 * Drives the last step of account creation: it shows the email held in the manager's verification
 * state, has the user type a password twice, and asks the manager to create the user with that
 * email and password. Two text watchers keep the confirm button enabled only while the edited
 * field has at least four characters and both fields hold the same text. A success dialog or a
 * missing-email dialog closes the hosting activity, while an error dialog leaves the screen open
 * for another try.
 */
package jp.co.draralor.jid.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import jp.co.draralor.jid.Account
import jp.co.draralor.jid.Environment
import jp.co.draralor.jid.JIDManager
import jp.co.draralor.jid.Listener
import jp.co.draralor.jid.R
import jp.co.draralor.jid.error.JIDError

class ConfirmPasswordFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirm_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        jidManager.verification?.let { verification ->
            requireView().findViewById<TextView>(R.id.text_confirmed_email).text =
                verification.email
        }

        requireView().findViewById<TextInputEditText>(R.id.input_password)
            .addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The button's enabled state is recomputed while this field holds at least 4
                // characters; shorter input disables it.
                if ((s?.length ?: 0) >= 4) {
                    requireView().findViewById<Button>(R.id.btn_lib_confirm).isEnabled = passwordsMatch()
                } else {
                    requireView().findViewById<Button>(R.id.btn_lib_confirm).isEnabled = false
                }
            }

                override fun afterTextChanged(s: Editable?) {}
            
            })

        // Mirrors the first watcher so that editing either field re-evaluates the button; each
        // watcher checks only its own field's length, e.g. input "abcd" with confirm "abc" leaves
        // it disabled, and typing "d" into confirm enables it.
        requireView().findViewById<TextInputEditText>(R.id.confirm_password)
            .addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if ((s?.length ?: 0) >= 4) {
                    requireView().findViewById<Button>(R.id.btn_lib_confirm).isEnabled = passwordsMatch()
                } else {
                    requireView().findViewById<Button>(R.id.btn_lib_confirm).isEnabled = false
                }
            }

                override fun afterTextChanged(s: Editable?) {}
            
            })

        requireView().findViewById<Button>(R.id.btn_lib_confirm).setOnClickListener {
            // The email is read when the button is tapped, not when the view was created, so a
            // verification that has become null by then takes the error branch.
            val email = jidManager.verification?.email
            if (email == null) {
                AlertDialog.Builder(requireActivity()).apply {
                    setTitle("エラー")
                    setMessage("メールアドレスが見つかりませんでした。")
                    setPositiveButton(
                        "はい",
                        DialogInterface.OnClickListener { dialog, which ->
                            requireActivity().finish()
                        })
                    // Closing the dialog any other way, such as with back or a tap outside it,
                    // also finishes the activity, so the user cannot stay on a screen that has no
                    // email to register.
                    setOnDismissListener {
                        requireActivity().finish()
                    }
                    show()
                }
                return@setOnClickListener
            }
            // Once either field has been edited, the button is enabled only while both fields
            // match, so sending the confirm field gives the same value as the first field.
            val password =
                requireView().findViewById<TextInputEditText>(R.id.confirm_password).text.toString()
            jidManager.createUser(email, password, object : Listener<Account> {
                override fun onResponse(response: Account) {
                    // The response can arrive after the fragment has left its activity; without
                    // this check requireActivity would throw IllegalStateException.
                    if (!isAdded) return
                    AlertDialog.Builder(requireActivity()).apply {
                        setTitle("アカウント")
                        setMessage("アカウントが作成されました。")
                        setPositiveButton(
                            "はい",
                            DialogInterface.OnClickListener { dialog, which ->
                                requireActivity().finish()
                            })
                        setOnDismissListener {
                            requireActivity().finish()
                        }
                        show()
                    }
                }

                // A failure only shows the error's description, and the activity stays open so the
                // user can submit again.
                override fun onError(error: JIDError) {
                    if (!isAdded) return
                    AlertDialog.Builder(requireActivity()).run {
                        setTitle("エラー")
                        setMessage(error.description)
                        setPositiveButton(
                            "はい",
                            DialogInterface.OnClickListener { dialog, which -> })
                        show()
                    }
                }
            })
        }

        // Outside production the label shows the environment's enum name formatted into a string
        // resource; in production GONE removes it from the layout.
        if (jidManager.configuration.environment != Environment.PRODUCTION) {

            requireView().findViewById<TextView>(R.id.environment_placeholder).text =
                getString(R.string.environment_placeholder, jidManager.configuration.environment.name)
            requireView().findViewById<TextView>(R.id.environment_placeholder).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.environment_placeholder).visibility =
                View.GONE
        }

    }

    /**
     * Compares the current text of both fields as plain strings; two empty fields would match,
     * which is why the watchers check length before calling this.
     */
    private fun passwordsMatch(): Boolean {
        val password =
            requireView().findViewById<TextInputEditText>(R.id.input_password).text.toString()
        val confirmationPassword =
            requireView().findViewById<TextInputEditText>(R.id.confirm_password).text.toString()

        return password == confirmationPassword
    }

    /**
     * Created on first use, which happens in onViewCreated while the fragment is attached; reading
     * it first while detached would make requireActivity throw.
     */
    internal val jidManager: JIDManager by lazy {
        JIDManager.getInstance(
            requireActivity().application
        )
    }
}
