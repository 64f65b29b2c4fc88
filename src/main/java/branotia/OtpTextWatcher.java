/*
 * Watches one field in a row of OTP fields. It enlarges and spaces the text once the field has any
 * text, moves focus to the next field when this one is full, and reports the field's characters to
 * the listener along with this field's index.
 */
package branotia;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

import java.util.Arrays;

public class OtpTextWatcher implements TextWatcher
{
    public final EditText field;
    public final EditText nextField;
    public final OtpListener listener;
    public final int index;
    public final int maxLength;

    public interface OtpListener {
        void onDigitsChanged(int index, char[] digits);
    }

    public OtpTextWatcher(int index, final EditText field,
                          final EditText nextF, final int maxLength, final OtpListener listener)
    {
        this.field = field;
        this.nextField = nextF;
        this.listener = listener;
        this.index = index;
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        if (field == null) return;
        // Empty field: 16 sp with no letter spacing. Any text: 18 sp with spacing 1.
        int textSize = 16;
        float letterSpacing = 0;
        if (s.length() != 0) {
            letterSpacing = 1;
            textSize = 18;
        }
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        field.setLetterSpacing(letterSpacing);

        final Editable input = field.getText();
        // Move focus to the next field once this one is full
        if (nextField != null && input.length() == maxLength) {
            nextField.requestFocus();
        }
    }

    @Override
    public void afterTextChanged(final Editable s)
    {
        if (listener != null) {
            // The buffer is zeroed right after the callback, so a listener that keeps the digits
            // must copy them.
            final char[] otpDigits = new char[s.length()];
            s.getChars(0, s.length(), otpDigits, 0);
            listener.onDigitsChanged(index, otpDigits);
            Arrays.fill(otpDigits, '\0');
        }
    }
}
