/*
 * Runs first-time setup for the two-factor flow: it registers a customer when none is stored,
 * sends an OTP, and waits for the user to type six digits. The verify button starts a
 * strong-biometric prompt bound to a Signature. A successful scan posts the OTP, and a verified
 * OTP completes the payment with that signature and a private key rebuilt from two fragments. All
 * four network steps run through one LoaderManager: taskCallback builds each request by loader id,
 * and handleLoadFinished routes each result by the same id. Steps share customerId,
 * accessTokenReg, privateKeyServer, verifiedUid, cryptoObject and several prefs flags. A 90-second
 * countdown gates the resend button.
 */
package branotia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.drabedor.android.twofa.R;

import java.security.Signature;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetupCodeFragment extends AuthFragment {
    private static final String LOG_TAG2 = SetupCodeFragment.class.getSimpleName() + "-Drabedor";

    /**
     * Loader ids. Each id picks both the request built in taskCallback and the result branch in
     * handleLoadFinished. It also appears in the "API_FAILED_" + id event reason when a request
     * fails.
     */
    private static final int GET_CUSTOMER_ID = 1;
    private static final int VERIFY_OTP = 2;
    private static final int COMPLETE_PAY = 3;
    private static final int RESEND_OTP = 4;

    /**
     * Pads minutes and seconds in the countdown label to two digits, so 5 becomes "05".
     */
    private final NumberFormat twoDigitFormat = new DecimalFormat("00");
    private AppCompatEditText otpInput;
    private AppCompatButton verifyButton;
    private OtpTextWatcher otpTextWatcher;
    private AppCompatButton resendButton;
    private String biometricTitle = null;
    private String biometricDesc = null;
    /**
     * Resend label and colors start as resource defaults in setupBody and may be replaced by
     * FtuStyle values; -1 only means they have not been set yet.
     */
    private String resendText = null;
    private int resendTextColor = -1;
    private int resendActiveColor = -1;
    /**
     * Server half of the private key, read from the VERIFY_OTP payload and XOR-combined in
     * COMPLETE_PAY with the local fragment kept in prefs.
     */
    private String privateKeyServer = null;
    private String verifiedUid = null;
    /**
     * True from a resend click until a successful RESEND_OTP result. It blocks repeat clicks, and
     * it makes the RESEND_OTP payload a plain resend instead of one carrying fresh FTU keys.
     */
    private boolean resendInProgress = false;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.CryptoObject cryptoObject;
    private CountDownTimer resendTimer;
    /**
     * startResendCountdown sets BUTTON, the first tick sets TICKING, and onFinish sets NONE;
     * onResume re-enables the resend button only in NONE.
     */
    private int resendState = RESEND_STATE_NONE;
    private static final int RESEND_STATE_NONE = 0;
    private static final int RESEND_STATE_TICKING = 1;
    private static final int RESEND_STATE_BUTTON = 2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SetupCodeFragment.
     */
    public static SetupCodeFragment newInstance(final TwoFaSession session, @NonNull final String globalSessionId, @NonNull final String parentSessionId) {
        final SetupCodeFragment fragment = new SetupCodeFragment();
        final Bundle args = new Bundle();
        // Kept in the fragment's argument Bundle, which Android restores when it recreates the
        // fragment.
        args.putSerializable("CONFIG", session);
        args.putString("global_session_id", globalSessionId);
        args.putString("session_id", parentSessionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the OTP body, starts the first network step, applies FtuStyle overrides, starts the
     * resend countdown and wires the OTP watcher; called from onViewCreated only when a WebView
     * reference exists.
     */
    private void setupBody(@NonNull final View rootView) {
        final Context ctx = getContext();
        // A detached fragment has no Context, so nothing is built.
        if (ctx == null) return;

        boolean hasCustomerID = prefs.getBoolean("branotia_hasCustomerID", false);
        final boolean isVerified = prefs.getBoolean("branotia_isVerified", false);

        // A stored customer ID without the migration flag is dropped: prefs are reset preserving
        // settings and the in-memory ID and token are cleared, so the branch below registers again
        // with GET_CUSTOMER_ID. The flag is set in the GET_CUSTOMER_ID result branch.
        if (hasCustomerID && !prefs.getBoolean("branotia_migration_for_rbi", false)) {
            SdkUtils.resetPreservingSettings(prefs);
            hasCustomerID = false;
            customerId = null;
            accessTokenReg = null;
        }

        bodyContainer = rootView.findViewById(R.id.containerBody);
        // Inflated with attachToRoot false and then added explicitly, so childView is the inflated
        // layout itself and can be passed to placeBodyBelowHeader.
        final ConstraintLayout childView = (ConstraintLayout) getLayoutInflater().inflate(R.layout.mk_2fa_verify_setup_code, bodyContainer, false);
        bodyContainer.addView(childView);
        placeBodyBelowHeader(childView);

        // Every load here is preceded by showProgress. handleLoadFinished calls hideProgress
        // when any load ends.
        showProgress(getString(R.string.mk_2fa_progress_message_1));

        // No customer ID means register with GET_CUSTOMER_ID first. An unverified ID sends a fresh
        // OTP; resendInProgress is still false, so new FTU keys are attached. An already verified
        // ID starts no load and only calls hideProgress.
        if (hasCustomerID) {
            if (!isVerified) {
                loaderManager.restartLoader(RESEND_OTP, null, loaderCallbacks).forceLoad();
            } else {
                hideProgress();
            }
        } else {
            loaderManager.restartLoader(GET_CUSTOMER_ID, null, loaderCallbacks).forceLoad();
        }

        final AppCompatTextView titleView = childView.findViewById(R.id.lblOTPTitle);
        final AppCompatTextView descriptionView = childView.findViewById(R.id.lblOTP);
        verifyButton = childView.findViewById(R.id.btnVerifyOTP);
        // Verify stays disabled until otpListener counts six digits.
        ViewUtils.setViewsEnabled(false, verifyButton);
        verifyButton.setOnClickListener(v -> startBiometricPrompt());

        resendButton = childView.findViewById(R.id.btnResendOTP);
        // The guard ignores taps while a resend is in flight. The flag is set before the loader
        // starts, so taskCallback sends resend_otp rather than new keys; the countdown restarts at
        // once and disables the button again.
        resendButton.setOnClickListener(v -> {
            if (!resendInProgress) {
                resendInProgress = true;
                showProgress(getString(R.string.mk_2fa_progress_message_1));
                loaderManager.restartLoader(RESEND_OTP, null, loaderCallbacks).forceLoad();
                startResendCountdown();
            }
        });

        // With no flow config, style is null and only the resource defaults loaded below are used.
        final UiConfig.FtuStyle style = config.getFlowConfig() != null ? config.getFlowConfig().getFtu() : null;
        applyTheme(rootView, style);

        // Defaults are read first so that every style field left without text keeps its resource
        // value.
        resendText = getString(R.string.mk_2fa_btn_resend);
        resendTextColor = getContext().getColor(R.color.mk_2fa_text_color);
        resendActiveColor = getContext().getColor(R.color.mk_2fa_blue_1);
        biometricTitle = getString(R.string.mk_2fa_biometricsPromptEnableTitle);
        biometricDesc = getString(R.string.mk_2fa_biometricsPromptDesc);
        String descriptionText = descriptionView.getText().toString();

        // Each override applies only when its text is non-empty. Color strings go to
        // Color.parseColor, so they must be in a form it accepts, such as "#RRGGBB".
        if (style != null) {
            // Dark mode is set on the style before any resolve* getter below is called.
            style.setDarkMode(isDarkMode);

            if (SdkUtils.hasText(style.getCloseButtonText())) {
                closeButton.setText(style.getCloseButtonText());
            }
            if (SdkUtils.hasText(style.resolveCloseButtonTextColor())) {
                closeButton.setTextColor(Color.parseColor(style.resolveCloseButtonTextColor()));
            }
            if (SdkUtils.hasText(style.resolveXBtnTextColor())) {
                closeXButton.setTextColor(Color.parseColor(style.resolveXBtnTextColor()));
            }

            if (SdkUtils.hasText(style.getBodyAreaHeading())) {
                titleView.setText(style.getBodyAreaHeading());
            }

            if (SdkUtils.hasText(style.resolveBodyAreaHeadingColor())) {
                titleView.setTextColor(Color.parseColor(style.resolveBodyAreaHeadingColor()));
            }

            // The description may contain HTML; it is rendered with Html.fromHtml below, not set
            // as plain text.
            if (SdkUtils.hasText(style.getBodyAreaDescription())) {
                descriptionText = style.getBodyAreaDescription();
            }

            if (SdkUtils.hasText(style.resolveBodyAreaDescColor())) {
                descriptionView.setTextColor(Color.parseColor(style.resolveBodyAreaDescColor()));
            }

            if (SdkUtils.hasText(style.getBiometricsPromptTitle())) {
                biometricTitle = style.getBiometricsPromptTitle();
            }

            if (SdkUtils.hasText(style.getBiometricsPromptDesc())) {
                biometricDesc = style.getBiometricsPromptDesc();
            }

            if (SdkUtils.hasText(style.getPaymentButtonText())) {
                verifyButton.setText(style.getPaymentButtonText());
            }

            if (SdkUtils.hasText(style.resolvePaymentButtonTextColor())) {
                verifyButton.setTextColor(Color.parseColor(style.resolvePaymentButtonTextColor()));
            }

            if (SdkUtils.hasText(style.resolvePaymentButtonColor())) {
                verifyButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(style.resolvePaymentButtonColor())));
            }

            if (SdkUtils.hasText(style.getResendBtnText())) {
                resendText = style.getResendBtnText();
            }

            if (SdkUtils.hasText(style.resolveResendBtnTextColor())) {
                resendTextColor = Color.parseColor(style.resolveResendBtnTextColor());
            }

            if (SdkUtils.hasText(style.resolveResendBtnTextHighlightColor())) {
                resendActiveColor = Color.parseColor(style.resolveResendBtnTextHighlightColor());
            }

            if (SdkUtils.hasText(style.resolveBodyAreaColor())) {
                childView.setBackgroundColor(Color.parseColor(style.resolveBodyAreaColor()));
            }

            if (SdkUtils.hasText(style.resolveBankPartnershipTextColor())) {
                this.questionView.setTextColor(Color.parseColor(style.resolveBankPartnershipTextColor()));
            }
        }

        // API 24 and up needs the flags overload; older releases have only the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionView.setText(Html.fromHtml(descriptionText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            descriptionView.setText(Html.fromHtml(descriptionText));
        }

        resendButton.setText(resendText);
        resendButton.setTextColor(resendTextColor);

        // The countdown starts as soon as the body is built, so resend is unavailable for the
        // first 90 seconds after the initial OTP request.
        startResendCountdown();

        otpInput = childView.findViewById(R.id.txtOtp);
        ViewUtils.maskPasswordFields(otpInput);
        // Watcher index 1 and length 6 must match the index 1 and six-digit checks in otpListener.
        // The watcher is only created here; onResume adds it and onPause removes it.
        otpTextWatcher = new OtpTextWatcher(1, otpInput, null, 6, otpListener);
    }

    /**
     * Shows the resend label in the highlight color and makes it clickable; called when the
     * countdown ends or when onResume finds it ended.
     */
    private void enableResendButton(@NonNull final String text) {
        resendButton.setText(text);
        resendButton.setTextColor(resendActiveColor);
        resendButton.setEnabled(true);
    }

    /**
     * Clears and disables the resend button, then counts down 90 seconds, showing the remaining
     * time each second before enabling the button again.
     */
    private void startResendCountdown() {
        resendButton.setText("");
        resendButton.setEnabled(false);
        resendState = RESEND_STATE_BUTTON;
        resendButton.setTextColor(resendTextColor);
        // Captures the current label so every tick and onFinish use the same text.
        final String title = resendText;

        // Ninety seconds in one-second ticks. With 75000 ms left, m = 1 and s = 75 % 60 = 15, so
        // the label reads "<title> in 01:15". Under one second left, both are 0 and the previous
        // label stays until onFinish.
        resendTimer = new CountDownTimer(90000, 1000) {
            public void onTick(long millisUntilFinished) {
                final long s = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;
                final long m = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                if (s != 0 || m != 0) {
                    resendButton.setText(String.format("%s in %s:%s", title, twoDigitFormat.format(m), twoDigitFormat.format(s)));
                }
                // Set on every tick, so the state reads TICKING from the first tick until
                // onFinish.
                resendState = RESEND_STATE_TICKING;
            }

            // onFinish sets NONE, so onResume can restore the enabled button after the fragment
            // returns.
            public void onFinish() {
                resendState = RESEND_STATE_NONE;
                enableResendButton(title);
            }
        }.start();
    }

    /**
     * Opens the biometric prompt for the verify tap. It stops with dialog 10001 when strong
     * biometrics are unavailable. Any exception clears verification prefs and shows dialog 10002.
     */
    private void startBiometricPrompt() {
        if (getActivity() == null) return;
        try {
            if (!BiometricKeyManager.checkBiometricAvailable(getActivity(), true)) {
                trackEvent("SDK_EXIT_BIO_UNAVAILABLE");
                DialogHelper.showDialog(getActivity(), null, getString(R.string.mk_2fa_bm_unavailable), resultHandler, true, 10001);
                return;
            }

            // Covers the screen while the prompt is up; onAuthenticationError, onPause or the next
            // load result hides it.
            showProgress("BG_ONLY");

            // Only BIOMETRIC_STRONG is allowed. The androidx builder requires negative button text
            // when device credential is not an allowed authenticator. The subtitle is a line of 38
            // dashes.
            final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(biometricTitle)
                    .setSubtitle(new String(new char[38]).replace("\0", "-"))
                    .setDescription(biometricDesc)
                    .setNegativeButtonText(getString(R.string.mk_2fa_cancel))
                    .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();

            // Display the fingerprint dialog.

            final String biometricKeyName = SdkUtils.getBiometricKeyName(prefs);
            // Wrapping the signature in a CryptoObject means a successful scan hands back a usable
            // Signature. authCallback stores it, and COMPLETE_PAY signs with it.
            final Signature signature = BiometricKeyManager.createSignature(biometricKeyName, config, false);
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
        } catch (Exception ex) {
            // Builds one message, with code 3008 and the tag "iFPD", that is used both for the log
            // and for the tracked event's reason together with the stack trace.
            final String msg = String.format("Error Log Code: %s - %s, Message: ", 3008, "iFPD") + ex.getMessage();
            SdkUtils.logChunked(Log.ERROR, LOG_TAG2, msg);
            final String data = SdkJsonHelper.buildErrorJsonWithReason(msg + Log.getStackTraceString(ex), "FTU_IFPD", "FTU_BM_EXP");
            trackEvent("SDK_EXIT_BIO_FAILED", "event_data", data);
            SdkUtils.clearVerificationPrefs(prefs);
            DialogHelper.showDialog(getActivity(), getString(R.string.mk_2fa_error_title), getString(R.string.mk_2fa_try_again), resultHandler, true, 10002);
        }
    }

    // Biometric authentication callback
    private final BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(final int errorCode, final CharSequence errString) {
            // Progress is hidden before the base class handles the error code, so no overlay is
            // left behind a dialog it may show.
            super.onAuthenticationError(errorCode, errString);
            hideProgress();
            onBiometricError(errorCode);
        }

        @Override
        public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // Once the flow has redirected, a late success is ignored.
            if (redirected) {
                hideProgress();
                return;
            }
            final BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
            // A null CryptoObject or missing activity ends the flow silently with progress still
            // shown. Otherwise the object is kept for COMPLETE_PAY, and the codes "F" and "P" are
            // later passed to GlobalState.completePay.
            if (cryptoObject != null && getActivity() != null) {
                SetupCodeFragment.this.cryptoObject = cryptoObject;
                authTypeCode = "F";
                statusCode = "P";
                showProgress(getString(R.string.mk_2fa_progress_message_1));
                loaderManager.restartLoader(VERIFY_OTP, null, loaderCallbacks).forceLoad();
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // A rejected scan leaves the prompt open for another attempt; nothing here changes
            // state.
            super.onAuthenticationFailed();
        }
    };

    /**
     * Runs only after VERIFY_OTP returns status 0, once verifiedUid and privateKeyServer are set.
     */
    private void completePayment() {
        showProgress(getString(R.string.mk_2fa_progress_message_2));
        loaderManager.restartLoader(COMPLETE_PAY, null, loaderCallbacks).forceLoad();
    }

    /**
     * Splits freshly generated FTU keys: the local private-key fragment stays in prefs, while the
     * server fragment and the public key go into the request. A null map aborts the request, which
     * the caller's catch turns into an error result or a log line.
     */
    private void addFtuKeys(@NonNull final JSONObject msg) throws Exception {
        final Map<String, String> keys = SdkUtils.generateEncryptedKeyMap();
        if (keys == null) throw new Exception("Error in generating FTU key");

        // Each key is removed from the local map as it is used. The stored local fragment is what
        // COMPLETE_PAY later XORs with the server fragment, and a successful payment deletes it.
        prefs.putString("branotia_pk_local_fragment", keys.remove("branotia_pk_local_fragment"));
        msg.put("private_key_server_fragment", keys.remove("private_key_server_fragment"));
        msg.put("customer_public_key", keys.remove("customer_public_key"));
    }

    private final OtpTextWatcher.OtpListener otpListener = new OtpTextWatcher.OtpListener() {
        @Override
        public void onDigitsChanged(int index, char[] digits) {
            // Only events from watcher index 1 are handled. Six filled digits hide the keyboard
            // and enable verify; any fewer disable it again.
            if (index == 1) {
                if (SdkUtils.countNonNullChars(digits) == 6) {
                    SdkUtils.hideSoftKeyboard(getActivity(), requireActivity().getCurrentFocus());
                    ViewUtils.setViewsEnabled(true, verifyButton);
                } else {
                    ViewUtils.setViewsEnabled(false, verifyButton);
                }
            }
        }
    };

    @Override
    public void onResult(final int requestId, final Object data) {
        // Request 100 is the dialog shown after local key generation fails for GET_CUSTOMER_ID.
        // Closing it reports an unknown error to the return URL and finishes the activity as
        // FAILED with code 8014; other request ids go to the base class.
        if (requestId == 100) {
            final SessionInfo sessionInfo = SdkUtils.buildBankAuthRequest(
                    isNetBanking,
                    isLoginPage,
                    ErrorCode.UNKNOWN_ERROR,
                    getString(R.string.mk_2fa_internal_error));
            SdkUtils.dispatchOperation(config.getReturnUrl(), sessionInfo, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
            SdkUtils.finishWithResult(getActivity(), globalSessionId, true, "FAILED",
                    "SDK",
                    8014,
                    getString(R.string.mk_2fa_payment_failed));
        } else {
            super.onResult(requestId, data);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mk_2fa_base, container, false);
        setupToolbar(root);
        screenName = "OTP_SCREEN";
        // The main executor makes authCallback run on the UI thread, where it touches views and
        // starts loaders. The prompt must exist before startBiometricPrompt runs.
        final Executor executor = ContextCompat.getMainExecutor(requireActivity());
        biometricPrompt = new BiometricPrompt(requireActivity(), executor, authCallback);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup stops when base initialization failed or required parameters are missing; otpInput
        // then stays null, and onResume and onPause check for that.
        if (initFailed) return;
        if (onRequiredParamsMissing()) return;

        // The first time the keyboard appears, it is hidden again if it would cover the close
        // button. For example, with a 2000 px root and an 800 px keyboard, a close button ending
        // at 1300 px lies below 1200 and the keyboard is dismissed.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            // Per-listener flag, so this check runs only once per view.
            private boolean firstInset = true;

            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat windowInsets) {
                // The shared insetsListener is always applied first; its result is returned except
                // on the first keyboard appearance, when the raw insets are returned.
                WindowInsetsCompat defaultInsets = insetsListener.onApplyWindowInsets(v, windowInsets);
                if (windowInsets.isVisible(WindowInsetsCompat.Type.ime()) && firstInset) {
                    firstInset = false;
                    int keyboardHeight = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

                    int[] location = new int[2];
                    closeButton.getLocationOnScreen(location);
                    int closeButtonBottom = location[1] + closeButton.getHeight();

                    int rootHeight = v.getRootView().getHeight();
                    if (closeButtonBottom > rootHeight - keyboardHeight) {
                        SdkUtils.hideSoftKeyboard(requireActivity(), otpInput);
                    }

                    return windowInsets;
                }
                return defaultInsets;
            }
        });

        setupViews(view, "FTU_SETUP_CODE_SCREEN");
        if (WebViewBridge.getInstance().getWebView() == null) {
            // On recreation from saved state with no WebView reference, the fragment builds
            // nothing and shows no dialog. On first creation it reports the problem and shows
            // dialog 10006.
            if (savedInstanceState != null) return;
            trackEvent("SDK_EXIT_WEBVIEW_REF_NULL");
            DialogHelper.showDialog(getActivity(), getString(R.string.mk_2fa_error_title), getString(R.string.mk_2fa_try_again), resultHandler, true, 10006);
        } else {
            setupBody(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On return, the cursor moves to the end of the text. A complete six-digit entry keeps the
        // keyboard closed; anything shorter gets focus and the keyboard.
        if (otpInput != null && otpInput.getText() != null) {
            final int len = otpInput.getText().length();
            otpInput.setSelection(len);
            if (len == 6) {
                otpInput.clearFocus();
                SdkUtils.hideSoftKeyboard(getActivity(), otpInput);
            } else {
                otpInput.requestFocus();
                SdkUtils.showSoftKeyboard(getActivity(), otpInput);
            }
            // Paired with removal in onPause, so the watcher is attached exactly while the
            // fragment is resumed.
            otpInput.addTextChangedListener(otpTextWatcher);

            // Restores the enabled resend button when the countdown has already finished.
            if (resendState == RESEND_STATE_NONE) {
                enableResendButton(resendText);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress, keyboard, watcher and any open biometric prompt are all released on pause, so
        // none outlives the visible screen.
        hideProgress();
        if (otpInput != null) {
            SdkUtils.hideSoftKeyboard(getActivity(), otpInput);
            otpInput.removeTextChangedListener(otpTextWatcher);
        }
        if (biometricPrompt != null) biometricPrompt.cancelAuthentication();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (otpInput != null) {
            otpInput.removeTextChangedListener(otpTextWatcher);
            otpInput = null;
        }

        // Cancels the countdown so its ticks no longer update the resend button of a destroyed
        // view.
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }

        verifyButton = null;
        // Drops the unlocked signature along with the view references.
        cryptoObject = null;
        biometricPrompt = null;
    }

    private final PayLoader.PayLoaderFactory taskCallback = new PayLoader.PayLoaderFactory() {
        // Builds and sends the request for one loader id and returns its RequestState, which
        // reaches handleLoadFinished. Biometric statuses are read once and used by every branch.
        // An unknown id returns null, which handleLoadFinished treats as status -1.
        public RequestState create(final Context context, final int id, final Bundle args) {
            final BiometricStatus[] biometricStatuses = BiometricKeyManager.getBiometricStatuses(getActivity(), prefs);
            switch (id) {
                case GET_CUSTOMER_ID:
                    Log.i(LOG_TAG2, "loadInBackground GET_CUSTOMER_ID");
                    try {
                        // Customer Encryption Key
                        final byte[] cek;
                        byte[] bytesLocal;
                        byte[] bytesServer;
                        // Splits a new AES key into two XOR shares: random local bytes kept in
                        // prefs and server bytes sent with the request. Neither share alone is the
                        // key. For example, a key byte 0x5A with local byte 0x3C gives server byte
                        // 0x66, and 0x66 ^ 0x3C gives back 0x5A.
                        final SecretKey ftuCek = DrabedorCrypto.generateAesKey();
                        cek = ftuCek.getEncoded();
                        bytesLocal = new byte[cek.length];
                        bytesServer = new byte[cek.length];
                        for (int i = 0; i < cek.length; ++i) {
                            bytesLocal[i] = (byte) DrabedorCrypto.nextRandomInt(256);
                            //noinspection NumericCastThatLosesPrecision
                            bytesServer[i] = (byte) (cek[i] ^ bytesLocal[i]);
                        }
                        final String base64StrLocal = ByteCodec.encodeBase64(bytesLocal);
                        prefs.putString("branotia_base64StrLocal", base64StrLocal);
                        final String base64StrServer = ByteCodec.encodeBase64(bytesServer);
                        // All three raw arrays are zeroed once both shares are encoded; only the
                        // base64 strings live on.
                        Arrays.fill(cek, (byte)0);
                        Arrays.fill(bytesLocal, (byte)0);
                        Arrays.fill(bytesServer, (byte)0);

                        final JSONObject msg = SdkJsonHelper.buildEventJson(getActivity(), config, globalSessionId, sessionId, screenName, "ENTRY", biometricStatuses);
                        addFtuKeys(msg);
                        msg.put("customer_encryption_key", base64StrServer);
                        // customerId is whatever the fragment holds here; setupBody clears it when
                        // it resets prefs before this load.
                        return apiClient.postCustomer(serverUrl, msg, customerId);
                    } catch (Exception ex) {
                        final String msg = String.format("Error Log Code: %s - %s, Message: ", 3008, "pAGCI") + ex.getMessage();
                        SdkUtils.logChunked(Log.ERROR, LOG_TAG2, msg);
                        // localErrorCode 100 lets onLoadFinished tell a local failure here apart from a
                        // server reply. Code 1 is not in the failure list checked there, so this
                        // result reaches the GET_CUSTOMER_ID branch.
                        return new RequestState(1, 100, msg + Log.getStackTraceString(ex));
                    }
                case VERIFY_OTP: {
                    Log.i(LOG_TAG2, "loadInBackground VERIFY_OTP");
                    JSONObject msg = SdkJsonHelper.buildSessionPayload(getActivity(), prefs, config, globalSessionId, sessionId, screenName, "VERIFY_OTP_EVENT", biometricStatuses);
                    // The OTP is read from the input field. A JSONException is only logged, so the
                    // request still goes out without the OTP.
                    try { if (otpInput.getText() != null) msg.put("customer_otp", otpInput.getText().toString()); } catch (JSONException ex) { SdkUtils.logException(LOG_TAG2, ex); }
                    return apiClient.postOtpVerify(serverUrl, msg, customerId, accessTokenReg);
                }
                case COMPLETE_PAY:
                    Log.i(LOG_TAG2, "loadInBackground COMPLETE_PAY");
                    try {
                        // Rebuilds the private key by XOR-combining the server fragment from
                        // VERIFY_OTP with the local fragment saved by addFtuKeys. A missing local
                        // fragment is read as "".
                        final String privateKeyS = SdkUtils.xorFragments(privateKeyServer, prefs.getString("branotia_pk_local_fragment", ""));
                        Signature signature = null;
                        // The signature unlocked by the biometric scan; it is null only if
                        // cryptoObject was never set or has been cleared.
                        if (cryptoObject != null) signature = cryptoObject.getSignature();
                        return GlobalState.completePay(
                                getActivity(),
                                prefs,
                                serverUrl,
                                globalSessionId,
                                customerId,
                                sessionId,
                                merchantName,
                                config,
                                privateKeyS,
                                signature,
                                prefs.getString("branotia_mk_accesstoken_reg", ""),
                                authTypeCode,
                                screenName,
                                statusCode,
                                verifiedUid);
                    } catch (final Exception ex) {
                        final String msg = String.format("Error Log Code: %s - %s, Message: ", 3008, "pACP") + ex.getMessage();
                        SdkUtils.logChunked(Log.ERROR, LOG_TAG2, msg);
                        // localErrorCode 23 marks a local failure. The COMPLETE_PAY branch uses it to reset
                        // prefs before showing the error dialog.
                        return new RequestState(1, 23, msg + Log.getStackTraceString(ex));
                    }
                case RESEND_OTP: {
                    Log.i(LOG_TAG2, "loadInBackground RESEND_OTP " + (resendInProgress ? "Retry OTP" : ""));
                    JSONObject msg = SdkJsonHelper.buildSessionPayload(getActivity(), prefs, config, globalSessionId, sessionId, screenName, "ENTRY", biometricStatuses);
                    try {
                        // A user resend drops customer_user_info and asks only for a new OTP. The
                        // automatic send from setupBody instead attaches fresh FTU keys, replacing
                        // the local fragment in prefs. Errors are logged and the request is still
                        // sent.
                        if (resendInProgress) {
                            msg.remove("customer_user_info");
                            msg.put("operation", "resend_otp");
                        } else {
                            addFtuKeys(msg);
                        }
                    } catch (Exception ex) { SdkUtils.logException(LOG_TAG2, ex); }
                    return apiClient.postInitVerify(serverUrl, msg, customerId, accessTokenReg);
                }
            }
            return null;
        }
    };

    private final LoaderManager.LoaderCallbacks loaderCallbacks = new LoaderManager.LoaderCallbacks() {
        public Loader onCreateLoader(int loaderId, Bundle arguments) {
            // Every id uses PayLoader with the same factory; the id alone selects the work.
            return new PayLoader(getActivity(), loaderId, arguments, taskCallback);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void handleLoadFinished(final Loader loader, final RequestState result) {
            // Results that arrive after a redirect or after the fragment is detached are dropped,
            // but the progress overlay is still hidden.
            if (redirected || !isAdded()) {
                hideProgress();
                return;
            }
            try {
                final int id = loader.getId();
                // The loader is destroyed as soon as its result arrives, so the result is handled
                // only once and the next restartLoader starts fresh.
                loaderManager.destroyLoader(id);

                int status = -1;
                AuthPreferences error = null;
                if (result != null) {
                    error = result.getErrorInfo();
                    status = result.getCode();
                }

                hideProgress();

                // Statuses -1, 2, 3, 4 and 5 end the flow with dialog 10006. Any other status,
                // including 0 and 1, goes on to the id switch; a local failure such as
                // RequestState(1, 100, ...) therefore reaches its branch.
                if (status == -1 || status == 5 || status == 4 || status == 2 || status == 3) {
                    String reason = (error != null) ? error.getMessage() : ((result == null) ? null : result.getLocalErrorMessage());
                    reason = "Api Request Failed" + reason;
                    if (id == GET_CUSTOMER_ID) {
                        MetricsReporter.getInstance().trackEvent(getActivity(), prefs, config, globalSessionId, sessionId, authType, "SDK_EXIT_ERR", "event_data", SdkJsonHelper.buildErrorJsonWithReason(reason, "FTU_OLF", "GEN_CID_API_FAILED"));
                        // A failed registration also clears stored state except the server URL, so
                        // the next attempt registers from scratch.
                        SdkUtils.resetKeepingServerUrl(prefs);
                    } else {
                        trackEvent("SDK_EXIT_ERR", "event_data", SdkJsonHelper.buildErrorJsonWithReason(reason, "FTU_OLF", "API_FAILED_" + id));
                    }
                    DialogHelper.showDialog(getActivity(), getString(R.string.mk_2fa_error_title), getString(R.string.mk_2fa_try_again), resultHandler, true, 10006);
                    return;
                }

                switch(id) {
                    case GET_CUSTOMER_ID:
                        Log.i(LOG_TAG2, "in onLoadFinished() GET_CUSTOMER_ID STATUS : " + status);
                        SdkUtils.hideSoftKeyboard(getActivity(), otpInput);
                        // localErrorCode 100 means key generation failed locally. Prefs are reset and the
                        // migration flag is not set.
                        if (result.getLocalErrorCode() == 100) {
                            SdkUtils.resetKeepingServerUrl(prefs);
                            MetricsReporter.getInstance().trackEvent(getActivity(), prefs, config, globalSessionId, sessionId, authType, "SDK_EXIT_ERR", "event_data", SdkJsonHelper.buildErrorJsonWithReason(result.getLocalErrorMessage(), "FTU_PAGCI", "GEN_CID_EXP"));
                            DialogHelper.showDialog(getActivity(), getString(R.string.mk_2fa_error_title), getString(R.string.mk_2fa_try_again), resultHandler, true, 100);
                            return;
                        }
                        // Set for any non-local result, including non-zero statuses, so setupBody
                        // will not reset prefs on the next visit.
                        prefs.putBoolean("branotia_migration_for_rbi", true);
                        // On success the new IDs and token are kept in memory, the merchant name
                        // goes into config, and the values are saved to prefs. With hasCustomerID
                        // true, the next setupBody sends an OTP instead of registering again.
                        if (status == 0) {
                            final Map<String, String> payload = (Map<String, String>) result.getPayload();
                            if (payload != null) {
                                customerId = payload.get("customer_id");
                                final String merchant = payload.get("merchant_name");
                                accessTokenReg = payload.get("mk_accesstoken_reg");
                                config.setMerchantName(merchant);

                                prefs.putString("branotia_global_customer_id", payload.get("global_customer_id"));
                                prefs.putString("branotia_customer_id", customerId);
                                prefs.putString("branotia_mk_accesstoken_reg", accessTokenReg);
                                prefs.putBoolean("branotia_hasCustomerID", true);
                            }
                        }
                        handleResult(result);
                        break;
                    case VERIFY_OTP:
                        Log.i(LOG_TAG2, "in onLoadFinished() VERIFY_OTP STATUS : " + status);
                        // The typed OTP is cleared after every verify attempt, successful or not.
                        otpInput.setText("");
                        // Success stores the verified uid and server key fragment needed by
                        // COMPLETE_PAY and starts that load at once; other statuses go to
                        // handleResult.
                        if (status == 0) {
                            final Map<String, String> payload = (Map<String, String>) result.getPayload();
                            if (payload != null) {
                                verifiedUid = payload.get("otp_verified_uid");
                                privateKeyServer = payload.get("private_key_server_fragment");
                            }
                            completePayment();
                        } else {
                            handleResult(result);
                        }
                        break;
                    case COMPLETE_PAY:
                        Log.i(LOG_TAG2, "in onLoadFinished() COMPLETE_PAY STATUS : " + status);
                        // localErrorCode 23 comes from a local exception and also resets prefs. localErrorCode 22
                        // only shows the error dialog.
                        GlobalState.suspended = false;
                        int localErrorCode = result.getLocalErrorCode();
                        if (localErrorCode == 23 || localErrorCode == 22) {
                            trackEvent("SDK_EXIT_ERR", "event_data", SdkJsonHelper.buildErrorJsonWithReason(result.getLocalErrorMessage(), "FTU_PACP", "FTU_PAY_EXP"));
                            if (localErrorCode == 23) SdkUtils.resetKeepingServerUrl(prefs);
                            DialogHelper.showDialog(getActivity(), getString(R.string.mk_2fa_error_title), getString(R.string.mk_2fa_try_again), resultHandler, true, 10006);
                        } else {
                            // On success the device is marked verified with fingerprint enabled.
                            // The local key fragment is deleted and the signature dropped, so
                            // neither can be reused.
                            if (status == 0) {
                                prefs.putBoolean("branotia_isVerified", true);
                                prefs.putBoolean("branotia_use_fingerprint", true);
                                prefs.remove("branotia_pk_local_fragment");
                                cryptoObject = null;
                            }
                            handleResult(result);
                        }
                        break;
                    case RESEND_OTP:
                        Log.i(LOG_TAG2, "in onLoadFinished() RESEND_OTP STATUS : " + status);
                        // A successful send clears and refocuses the OTP field. After a user
                        // resend, the flag is cleared and a confirmation dialog replaces
                        // handleResult. The automatic first send goes to handleResult.
                        if (status == 0) {
                            otpInput.setText("");
                            otpInput.requestFocus();
                            if (resendInProgress) {
                                resendInProgress = false;
                                DialogHelper.showDialog(getActivity(), null, getString(R.string.mk_2fa_resend_msg), null, true, null);
                                return;
                            }
                        }
                        handleResult(result);
                        break;
                }
            } catch (final Exception ex) {
                final String msg = String.format("Error Log Code: %s - %s, Message: ", 3008, "oLF") + ex.getMessage();
                SdkUtils.logChunked(Log.ERROR, LOG_TAG2, msg);
                trackEvent("SDK_EXIT_ERR", "event_data", SdkJsonHelper.buildErrorJsonWithReason(msg + Log.getStackTraceString(ex), "FTU_OLF", "FTU_RESP_EXP"));
                SdkUtils.resetKeepingServerUrl(prefs);
                DialogHelper.showDialog(getActivity(), getString(R.string.mk_2fa_error_title), getString(R.string.mk_2fa_try_again), resultHandler, true, 10006);
            }
        }

        public void onLoadFinished(final Loader loader, final Object data) {
            // Each PayLoader result is cast to RequestState; a null result passes through as null.
            handleLoadFinished(loader, (RequestState) data);
        }

        // Nothing to release, since handleLoadFinished destroys each loader after its result.
        public void onLoaderReset(Loader loader) { }
    };
}
