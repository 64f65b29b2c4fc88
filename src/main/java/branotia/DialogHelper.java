/*
 * Shows an alert dialog with a custom layout on an activity and reports which button closed it to
 * a ResultCallback, returning the same resultData: 1 for the OK button and 2 for the cancel
 * button. The fullest overload does all the work. The shorter overloads only fill in defaults: no
 * custom button text, no cancel on outside touch and, in the shortest two, a dialog that cannot be
 * cancelled by back press.
 */
package branotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.drabedor.android.twofa.R;

public abstract class DialogHelper {

    // the cancel button is hidden only when hideCancel is set and no negative text is given
    public static AlertDialog showDialog(Activity activity, String title, String msg, String posText,
                          String negText, ResultCallback callback, boolean cancelOnTouchOut,
                          boolean cancelable, boolean hideCancel, Object resultData) {
        // Returns null without showing anything when the activity is absent, finishing or
        // destroyed, so callers must handle a null dialog.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = activity.getLayoutInflater().inflate(R.layout.mk_alert_dialog_content, null);
            builder.setView(view);
            AppCompatTextView txtTitle = view.findViewById(R.id.txtTitle);
            // A null or blank title removes the title view from the layout instead of leaving an
            // empty line.
            txtTitle.setVisibility(SdkUtils.isNullOrBlank(title) ? View.GONE : View.VISIBLE);
            txtTitle.setText(title);
            AppCompatTextView txtMessage = view.findViewById(R.id.txtMessage);
            txtMessage.setText(msg);
            // The dialog is created before the buttons are wired because both click listeners
            // close over it to dismiss it.
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(cancelOnTouchOut);
            dialog.setCancelable(cancelable);
            AppCompatButton btnCancel = view.findViewById(R.id.btnCancel);
            // Example: hideCancel true with negText "Back" still shows a cancel button labelled
            // "Back"; hideCancel true with no negText hides it.
            if (!hideCancel || SdkUtils.hasText(negText)) {
                if (SdkUtils.hasText(negText))
                    btnCancel.setText(negText);
                else
                    btnCancel.setText(activity.getText(R.string.mk_2fa_cancel));
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setOnClickListener(v -> {
                    // Dismissing before the callback means the callback can open another dialog
                    // without this one still on screen.
                    dialog.dismiss();
                    if (callback != null)
                        callback.onResult(2, resultData);
                });
            } else {
                btnCancel.setVisibility(View.GONE);
            }
            AppCompatButton btnOk = view.findViewById(R.id.btnOk);
            // Without posText the OK button keeps the text set in the layout.
            if (SdkUtils.hasText(posText))
                btnOk.setText(posText);

            btnOk.setOnClickListener(v -> {
                dialog.dismiss();
                if (callback != null)
                    callback.onResult(1, resultData);
            });
            dialog.show();
            return dialog;
        }
        return null;
    }

    /**
     * Same as the full form with cancel on outside touch turned off.
     */
    public static AlertDialog showDialog(Activity activity, String title, String msg, String posText,
                                  String negText, ResultCallback callback, boolean cancelable,
                                  boolean hideCancel, Object resultData) {
        return showDialog(activity, title, msg, posText, negText, callback,
                false, cancelable, hideCancel, resultData);
    }

    /**
     * Uses the layout's OK text and the default cancel text.
     */
    public static AlertDialog showDialog(Activity activity, String title, String msg,
                          ResultCallback callback, boolean cancelable,
                          boolean hideCancel, Object resultData) {
        return showDialog(activity, title, msg, null, null, callback,
                false, cancelable, hideCancel, resultData);
    }

    /**
     * The dialog cannot be cancelled by back press or outside touch, so only a button closes it.
     */
    public static AlertDialog showDialog(Activity activity, String title, String msg,
                                  ResultCallback callback, boolean hideCancel,
                                  Object resultData) {
        return showDialog(activity, title, msg, null, null, callback,
                false, false, hideCancel, resultData);
    }

    /**
     * Both buttons are shown with default texts and the dialog closes only through them.
     */
    public static AlertDialog showDialog(Activity activity, String title, String msg,
                  ResultCallback callback, Object resultData) {
        return showDialog(activity, title, msg, null, null, callback,
                false, false, false, resultData);
    }
}
