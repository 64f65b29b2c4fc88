/*
 * Runs the screen that turns off two-factor verification. onCreateView inflates the shared base
 * layout, retitles it and wires the close button to report a cancelled result. onViewCreated then
 * checks the inherited prefs and session id, adds the operation body, and lets the confirm button
 * act only while the checkbox is ticked. completeDisable wipes the stored verification data and
 * biometric key. It is called from the button with success, and from onResume with failure when
 * biometrics are unavailable. Each path reports its outcome through CallbackDispatcher using the
 * inherited globalSessionId.
 */
package branotia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.enums.BranotiaOperationType;
import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;

import java.util.Locale;

import branotia.core.data.MKCryptoException;

public class DisableOperationFragment extends DrabedorBaseFragment {
    /**
     * Log tag for the MKCryptoException caught in completeDisable.
     */
    public static final String TAG2 = DisableOperationFragment.class.getSimpleName() + "-Drabedor";

    /**
     * Assigned in onViewCreated. The checkbox listener toggles it, so it stays null until the view
     * is built.
     */
    public AppCompatButton operationButton;

    /**
     * The ids and operation type go into fragment arguments, which the framework keeps across
     * recreation. The key strings must match whatever reads them back.
     */
    public static DisableOperationFragment newInstance(String globalSessionId, String sessionId, BranotiaOperationType operationType) {

        DisableOperationFragment fragment = new DisableOperationFragment();
        Bundle args = new Bundle();
        args.putString("global_session_id", globalSessionId);
        args.putString("session_id", sessionId);
        args.putSerializable("Operation_Type", operationType);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mk_2fa_base, container, false);

        super.screenName = "OPERATION_SCREEN";
        setupToolbar(view);

        View lblQuestion = view.findViewById(R.id.lblQuest);
        lblQuestion.setVisibility(View.GONE);

        AppCompatTextView title = view.findViewById(R.id.txttitlepay);

        View btnClose = view.findViewById(R.id.btnXClose);
        btnClose.setVisibility(View.VISIBLE);
        // The title view may be absent. When it is present, its end is anchored to the close
        // button and alignView is hidden, so the title fills the space up to that button.
        // requestLayout applies the changed params.
        if (title != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) title.getLayoutParams();
            layoutParams.endToStart = R.id.btnXClose;
            View viewToAlign = view.findViewById(R.id.alignView);
            viewToAlign.setVisibility(View.GONE);
            title.setText(getString(R.string.mk_2fa_op_disable).toUpperCase(Locale.ENGLISH));
            title.requestLayout();
        }


        // Reports CANCELLED with source "SDK" and the SCREEN_CLOSE code through the finish path,
        // which also receives the activity, unlike the sendOperationResult calls elsewhere.
        btnClose.setOnClickListener(v -> CallbackDispatcher.getInstance().finishWithOperationResult(getActivity(), globalSessionId,
                "CANCELLED", "SDK", BranotiaCallbackInfo.SCREEN_CLOSE,
                getString(R.string.mk_2fa_op_screen_close)));

        return view;
    }

    @Override
    public void onViewCreated(View view1, Bundle savedInstanceState) {
        super.onViewCreated(view1, savedInstanceState);
        // When the base setup failed, the body is never built and no result is sent here.
        if (initFailed) return;
        // Missing prefs or a blank session id ends the flow with FAILED code 8013 before any
        // listener is attached.
        if (prefs == null || SdkUtils.isNullOrBlank(sessionId)) {
            CallbackDispatcher.getInstance().finishWithOperationResult(getActivity(), globalSessionId, "FAILED", "SDK", 8013, getString(R.string.mk_2fa_operation_failed));
            return;
        }

        ConstraintLayout bodyContainer = view1.findViewById(R.id.containerBody);
        View operationScreenView = getLayoutInflater().inflate(R.layout.mk_2fa_operation, bodyContainer, false);
        bodyContainer.addView(operationScreenView);
        // These are ConstraintLayout params because the view was inflated against bodyContainer. They pin it
        // to the parent's top, start and end.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) operationScreenView.getLayoutParams();
        layoutParams.startToStart = ConstraintSet.PARENT_ID;
        layoutParams.endToEnd = ConstraintSet.PARENT_ID;
        layoutParams.topToTop = ConstraintSet.PARENT_ID;
        operationScreenView.requestLayout();

        setupFooter(view1);
        operationButton = operationScreenView.findViewById(R.id.btnOperation);

        AppCompatCheckBox checkBox = operationScreenView.findViewById(R.id.opConfirmDisableFP);
        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> ViewUtils.setViewsEnabled(isChecked, operationButton));
        // The checkbox listener fires only on a change, so the button is disabled explicitly here.
        // Disabling then becomes possible only after the user ticks the box.
        ViewUtils.setViewsEnabled(false, operationButton);

        operationButton.setOnClickListener(view -> {
            completeDisable(true);
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity act = getActivity();
        if (act != null) {
            // The check runs on every resume. If biometrics are unavailable, the stored data is
            // wiped without the success report, FAILED code 8009 is sent, and a dialog opens with
            // request id 1, the same id the success dialog uses.
            if (!BiometricKeyManager.checkBiometricAvailable(act, true)) {
                completeDisable(false);
                CallbackDispatcher.getInstance().sendOperationResult(globalSessionId, "FAILED", "SDK", 8009, getString(R.string.mk_2fa_operation_failed));
                DialogHelper.showDialog(getActivity(), null, getString(R.string.mk_2fa_bm_unavailable_op), resultHandler, true, Integer.valueOf(1));
            }
        }
    }

    @Override
    public void onResult(int requestId, Object data) {
        super.onResult(requestId, data);
    }

    // Removes the stored 2FA data; on success also reports it and shows the confirmation dialog
    public final void completeDisable(boolean success) {
        //clear all prefs from 2FA
        try {
            // Both steps share one try, so if clearVerificationPrefs throws, deleteKey does not
            // run. The exception is only logged, and the success report below still goes out.
            SdkUtils.clearVerificationPrefs(prefs);
            BiometricKeyManager.deleteKey(SdkUtils.getBiometricKeyName(prefs));
        } catch (MKCryptoException e) {
            SdkUtils.logException(TAG2, e);
        }
        // onResume passes false, which skips the SUCCESS callback and the confirmation dialog.
        if (success) {
            //send op success callback
            CallbackDispatcher.getInstance().sendOperationResult(globalSessionId, "SUCCESS", null, 0, null);
            DialogHelper.showDialog(getActivity(), null, getString(R.string.mk_2fa_confirm_disable), resultHandler, true, Integer.valueOf(1));
        }
    }
}
