/*
 * A dialog fragment that asks for a number and passes the text to a listener, but only once the
 * text passes an optional length check. The length setters, title and listener are set on the
 * fragment, and onCreateDialog reads the title when it builds the dialog. The OK button is rewired
 * when the dialog is shown. checkLength and lengthErrorMessage read the length limits only when OK
 * is tapped, and both test the limits in the same order. Within each limit, zero means not set.
 */
package jp.co.draralor.walknavi.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.draralor.map.R;

public class InputDialog extends DialogFragment {
    private InputListener mListener;
    private EditText mEditText;
    /**
     * Zero means no minimum; the same holds for mMaximumLength and mFixedLength.
     */
    private int mMinimumLength;
    private int mMaximumLength;
    /**
     * When nonzero, this overrides the minimum and maximum, and an empty entry is also accepted.
     */
    private int mFixedLength;
    /**
     * A string resource id passed to the builder's setTitle.
     */
    private int mTitle;

    public void setMinimumLength(int minimumLength) {
        mMinimumLength = minimumLength;
    }

    public void setMaximumLength(int maximumLength) {
        mMaximumLength = maximumLength;
    }

    public void setFixedLength(int fixedLength) {
        mFixedLength = fixedLength;
    }

    public void setTitle(int id) {
        mTitle = id;
    }

    public void setOnInputReceivedListener(InputListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mEditText = new EditText(requireActivity());
        // Numeric keyboard only, so the entered text is made of digits.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog dialog =
                new AlertDialog.Builder(requireActivity(), jp.co.draralor.walknavi.vmap.R.style.ThemeAppCompatActionDialog)
                .setTitle(mTitle)
                .setView(mEditText)
                .setPositiveButton(R.string.cmn_ok, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final Button button = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

                // Replace the default listener so the dialog stays open when the length check fails
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On success the text goes to the listener before the dialog is dismissed;
                        // on failure an error is shown on the field and the dialog stays open.
                        if (checkLength()) {
                            mListener.onInputReceived(mEditText.getText().toString());
                            dismiss();
                        } else {
                            mEditText.setError(lengthErrorMessage());
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Picks the message with the same precedence as checkLength: fixed, then min and max together,
     * then min only, then max only. The last return is reached only when just the maximum is set.
     */
    private String lengthErrorMessage() {
        if (mFixedLength != 0) {
            return "長さを" + mFixedLength + "にしてください。";
        } else if (mMinimumLength != 0 && mMaximumLength != 0) {
            return "長さを" + mMinimumLength + "〜" + mMaximumLength + "にしてください。";
        } else if (mMinimumLength != 0) {
            return "長さを" + mMinimumLength + "以上にしてください。";
        }
        return "長さを" + mMaximumLength + "以下にしてください。";
    }

    /**
     * With all limits zero, any length passes. Example: with min 4 and max 8, a 3-digit entry
     * fails and a 6-digit entry passes. With fixed 7, both 7 digits and an empty field pass.
     */
    private boolean checkLength() {
        if (mFixedLength == 0 && mMinimumLength == 0 && mMaximumLength == 0) {
            return true;
        }

        int length = mEditText.getText().length();

        if (mFixedLength != 0) {
            if (length == mFixedLength || length == 0) {
                return true;
            }
        } else if (mMinimumLength != 0 && mMaximumLength != 0) {
            if (mMinimumLength <= length && length <= mMaximumLength) {
                return true;
            }
        } else if (mMinimumLength != 0) {
            if (mMinimumLength <= length) {
                return true;
            }
        } else if (length <= mMaximumLength) {
            return true;
        }

        return false;
    }

    public interface InputListener {
        void onInputReceived(String str);
    }
}
