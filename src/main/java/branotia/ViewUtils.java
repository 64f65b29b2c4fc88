/*
 * Small UI helpers: dimming and disabling views, asking the keyguard service whether the screen
 * lock is showing, and masking numeric password fields. maskPasswordFields installs
 * MaskTransformation, whose sequence hides every character while keeping the text's length.
 */
package branotia;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

public abstract class ViewUtils {

    /**
     * Disabled views are drawn at half opacity and enabled ones fully opaque, so the state is
     * visible as well as enforced.
     */
    public static void setViewsEnabled(boolean isEnabled, View... views) {
        for (View view : views) {
            if (isEnabled) {
                view.setAlpha(1.0f);
            } else {
                view.setAlpha(0.5f);
            }
            view.setEnabled(isEnabled);
        }
    }

    public static boolean isDeviceLocked(Activity activity) {
        // The application context is used for the system service lookup, so the activity is only
        // needed to reach it.
        Context context = activity.getApplicationContext();
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return manager.isKeyguardLocked();
    }

    public static class MaskTransformation extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new MaskedSequence(source);
        }

        /**
         * Shows every position as a bullet whatever the index, while length follows the source
         * text. A range of it is masked the same way.
         */
        public static class MaskedSequence implements CharSequence {
            public final CharSequence text;

            public MaskedSequence(CharSequence source) {
                text = source;
            }

            @Override
            public int length() {
                return text.length();
            }

            @Override
            public char charAt(int index) {
                return '\u2022';
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return new MaskedSequence(text.subSequence(start, end));
            }
        }
    }

    public static void maskPasswordFields(EditText... views) {
        if(views == null) return;
        for (EditText view : views) {
            // The number class with the password variation gives a numeric keypad and marks the
            // input as a password. The transformation set afterwards replaces the default masking
            // with bullets.
            view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            view.setTransformationMethod(new MaskTransformation());
        }
    }

}
