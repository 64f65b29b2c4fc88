/*
 * Runs the repeat-authentication screen. It builds a styled body with a biometric image, shows a
 * BiometricPrompt on resume, and turns a successful prompt into a completePay request through a
 * LoaderManager loader. A normal pass takes two prompts. The first unlocks a cipher that decrypts
 * the stored fingerprint JSON and recovers privateKeyString. The second, marked by reconfirm,
 * signs with a biometric key before startLoader runs. The fields cryptoObject, privateKeyString,
 * reconfirm, enrolling, statusCode and authTypeCode carry state from the prompt callbacks into
 * loaderFactory and onLoadFinished.
 */
package branotia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.drabedor.android.twofa.R;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import branotia.core.data.MKCryptoException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on AuthFragment and uses its state (config, prefs, loaderManager, statusCode, redirected)
 * and helpers such as showProgress, trackEvent and handleResult; newInstance puts the config and
 * both session ids into the arguments bundle.
 */
public class RepeatAuthFragment extends AuthFragment {

    /**
     * Re-read from the branotia_migration_for_rbi pref on every authenticate call and recomputed
     * by SdkUtils.migrateForRbi after a status 0 result; when true, a successful prompt skips
     * fingerprint decryption and goes straight to the pay path.
     */
    public boolean migrationForRbi = false;
    /**
     * Set after the first prompt's fingerprint JSON is handled and cleared when the second prompt
     * succeeds with a private key present; while true, authenticate skips the cipher path and
     * builds a signature prompt titled reconfirmTitle.
     */
    public boolean reconfirm = false;
    public boolean payInProgress = false;
    /**
     * Copy of the last authenticate argument; on the migration path it picks statusCode P when
     * true and B when false.
     */
    public boolean enrolling = false;
    public AppCompatImageView biometricImage = null;
    public BiometricPrompt biometricPrompt;
    /**
     * Crypto object from the last successful prompt; loaderFactory takes its Signature for
     * completePay, and a status 0 result clears it so another prompt must run first.
     */
    public BiometricPrompt.CryptoObject cryptoObject;

    /**
     * Base64 private key read from the decrypted fingerprint JSON; it is carried from the first
     * prompt to the second, passed to migrateNetBankingData on reconfirm and nulled after status
     * 0.
     */
    public String privateKeyString;

    /**
     * The four prompt texts stay null until setupViews fills them from string resources and then
     * replaces each one with a non-blank style value.
     */
    public String promptTitle = null;
    public String enableTitle = null;
    public String promptDesc = null;
    public String reconfirmTitle = null;

    public static final String TAG3 = RepeatAuthFragment.class.getSimpleName() + "-Drabedor";

    public static RepeatAuthFragment newInstance(TwoFaSession config, String global_session_id, String session_id) {

        RepeatAuthFragment fragment = new RepeatAuthFragment();

        Bundle args = new Bundle();
        args.putSerializable("CONFIG", config);
        args.putString("global_session_id", global_session_id);
        args.putString("session_id", session_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the repeat body into containerBody, wires the image and the label to
     * authenticate(false), and applies the optional repeat style. The resource defaults for the
     * prompt texts are set before the style block, so a style only overrides values that have
     * text; a style with a blank biometricsPromptTitle keeps the resource title.
     */
    public final void setupViews(View v) {

        bodyContainer = v.findViewById(R.id.containerBody);

        ConstraintLayout container = (ConstraintLayout) getLayoutInflater().inflate(R.layout.mk_2fa_repeat, bodyContainer, false);
        bodyContainer.addView(container);
        placeBodyBelowHeader(container);

        biometricImage = container.findViewById(R.id.imgBiometric);
        loadLogo(biometricImage, "mk_img_biometric.png", 0);
        // Besides allowing a tap to start a non-enrolling prompt, a non-null biometricImage is
        // what lets onResume auto-prompt.
        biometricImage.setOnClickListener(v1 -> authenticate(false));

        AppCompatButton btnChangeBank = v.findViewById(R.id.btnChangeBank);
        // The button is shown only on a net-banking login page; its dialog uses request code 101,
        // which onResult turns into removing the account and finishing. Its text and colour are
        // still styled below when it stays hidden.
        if(isLoginPage && isNetBanking) {
            btnChangeBank.setVisibility(View.VISIBLE);
            btnChangeBank.setOnClickListener(v1 -> {

                DialogHelper.showDialog(
                        getActivity(),
                        getString(R.string.mk_2fa_change_account),
                        getString(R.string.mk_2fa_lbl_change_account_desc),
                        resultHandler,
                        true,
                        false,
                        101);
            });
        }
        AppCompatTextView lblAuthPay = container.findViewById(R.id.lblAuthPay);
        AppCompatTextView lblUseFP = container.findViewById(R.id.lblUseFP);
        lblUseFP.setOnClickListener(v1 -> authenticate(false));

        boolean isDarkMode = (getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        UiConfig.BiometricStyle style = null;

        // getFlowConfig may be null, in which case style stays null, applyTheme receives null and
        // the whole style block below is skipped.
        if(config.getFlowConfig() != null) {
            style = config.getFlowConfig().getRepeat();
        }

        applyTheme(v, style);

        promptTitle = getString(R.string.mk_2fa_biometricsPromptTitle);
        promptDesc = getString(R.string.mk_2fa_biometricsPromptDesc);
        enableTitle = getString(R.string.mk_2fa_biometricsPromptEnableTitle);
        reconfirmTitle = getString(R.string.mk_2fa_biometricsPromptReconfirmTitle);

        if (style != null) {
            // Dark mode, taken from the night bits of uiMode, is handed to the style before any
            // resolve...Color getter below is read.
            style.setDarkMode(isDarkMode);
            if(SdkUtils.hasText(style.getCloseButtonText())) {
                closeButton.setText(style.getCloseButtonText());
            }

            if(SdkUtils.hasText(style.resolveCloseButtonTextColor())) {
                // Color.parseColor throws IllegalArgumentException for a colour string it can't
                // parse, and nothing in setupViews catches it.
                closeButton.setTextColor(Color.parseColor(style.resolveCloseButtonTextColor()));
            }

            if(SdkUtils.hasText(style.resolveXBtnTextColor())) {
                closeXButton.setTextColor(Color.parseColor(style.resolveXBtnTextColor()));
            }

            if(SdkUtils.hasText(style.getChangeAccountText())) {
                btnChangeBank.setText(style.getChangeAccountText());
            }

            if(SdkUtils.hasText(style.getBodyAreaHeading())) {
                lblAuthPay.setText(style.getBodyAreaHeading());
            }

            if(SdkUtils.hasText(style.getBodyAreaBiometricDesc())) {
                lblUseFP.setText(style.getBodyAreaBiometricDesc());
            }

            if(SdkUtils.hasText(style.getBiometricsPromptTitle())) {
                promptTitle = style.getBiometricsPromptTitle();
            }

            if(SdkUtils.hasText(style.getBiometricsPromptDesc())) {
                promptDesc = style.getBiometricsPromptDesc();
            }

            if(SdkUtils.hasText(style.getBiometricsPromptEnableTitle())) {
                enableTitle = style.getBiometricsPromptEnableTitle();
            }

            if(SdkUtils.hasText(style.getBiometricsPromptReconfirmTitle())) {
                reconfirmTitle = style.getBiometricsPromptReconfirmTitle();
            }

            if(SdkUtils.hasText(style.resolveBodyAreaColor())) {
                container.setBackgroundColor(Color.parseColor(style.resolveBodyAreaColor()));
            }

            if(SdkUtils.hasText(style.resolveBodyAreaHeadingColor())) {
                lblAuthPay.setTextColor(Color.parseColor(style.resolveBodyAreaHeadingColor()));
            }

            if(SdkUtils.hasText(style.resolveBodyAreaBiometricDescColor())) {
                lblUseFP.setTextColor(Color.parseColor(style.resolveBodyAreaBiometricDescColor()));
            }

            if(SdkUtils.hasText(style.resolveChangeAccountTextColor())) {
                btnChangeBank.setTextColor(Color.parseColor(style.resolveChangeAccountTextColor()));
            }
        }
    }

    /**
     * Callback of the biometricPrompt built in onCreateView. Errors hide the progress and go to
     * onBiometricError; a failed match only calls super, leaving the prompt open for another try.
     */
    public final BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            hideProgress();
            onBiometricError(errorCode);
        }

        @Override
        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            try {
                // Once the base class has redirected, a late success only hides the progress and
                // does nothing else.
                if (redirected) {
                    hideProgress();
                    return;
                }

                BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
                if (crypto == null || getActivity() == null) {return;}
                cryptoObject = crypto;

                // Pay path: either an RBI migration, or the second prompt after a private key was
                // recovered. Every other success is treated as the first prompt, whose cipher
                // decrypts the fingerprint JSON.
                if(migrationForRbi || (reconfirm && SdkUtils.hasText(privateKeyString))) {
                    payInProgress = true;
                    authTypeCode = "F";
                    // Reconfirm is checked before key rotation: it migrates the net-banking data
                    // with the recovered key, clears reconfirm so a later prompt starts over, and
                    // sends completePay with status P.
                    if(reconfirm) {
                        statusCode = "P";
                        authPending = true;
                        reconfirm = false;

                        SdkUtils.migrateNetBankingData(prefs, privateKeyString, config);
                        startLoader();
                    }
                    else if(config.isRotateBiometricKey()) {
                        // Rotation needs one more prompt under a new key name; promptBiometric's
                        // own callback then sets status B and starts the loader.
                        biometricImage.post(() -> promptBiometric());
                    } else {
                        if(enrolling) {
                            statusCode = "P";
                        } else {
                            statusCode = "B";
                        }
                        startLoader();
                    }
                }
                else {
                    // Returns null when no fingerprint JSON is stored. The private key and net banking
                    // account id are then left as they were, but the reconfirm prompt still follows.
                    String fingerprintJson = decryptFingerprint(crypto.getCipher());
                    if(SdkUtils.hasText(fingerprintJson)) {
                        try {
                            JSONObject jsonObject = new JSONObject(fingerprintJson);
                            privateKeyString = SdkUtils.optNonBlankString(jsonObject, "private_key", "");

                            // The decoded bytes are parsed into a PrivateKey and then zeroed,
                            // while privateKeyString itself stays set for the second prompt.
                            byte []privateBytes = ByteCodec.decodeBase64(privateKeyString);
                            java.security.PrivateKey privateKey = DrabedorCrypto.parsePrivateKey(privateBytes);

                            // wipe the decoded key bytes
                            Arrays.fill(privateBytes, (byte)0);

                            // Only the private key recovered from the decrypted fingerprint JSON
                            // can decrypt the server's encrypted data. The result replaces the
                            // config's net banking account id.
                            if(config.isAccountIdEncrypted()) {
                                String decrypted = DrabedorCrypto.rsaDecrypt(config.getNetBankingAccountId(), privateKey);
                                config.setNetBankingAccountId(decrypted);
                            }
                        } catch (JSONException e) {
                            SdkUtils.logException(TAG3, e);
                        }
                    }

                    // The next prompt is posted rather than called inline so it runs after this
                    // callback returns; authenticate(true) then sees reconfirm, skips the cipher
                    // path and shows a signature prompt titled reconfirmTitle.
                    reconfirm = true;
                    hideProgress();

                    // ask again, this time with the enrolment prompt
                    biometricImage.post(() -> authenticate(true));
                }
            } catch (Exception e) {
                // Any exception in the success path, for example from doFinal, key parsing or RSA
                // decryption, is logged in chunks and tracked, and stored data is reset except the
                // server URL before the error dialog with request code 10007.
                String error_message = String.format("Error Log Code: %s - %s, Message: ", 3009, "oAS") + e.getMessage();
                SdkUtils.logChunked(Log.ERROR, TAG3, error_message);

                String event_data = SdkJsonHelper.buildErrorJsonWithReason(error_message + Log.getStackTraceString(e), "REPEAT_OAS", "REPEAT_BM_RESULT_EXP");
                trackEvent("SDK_EXIT_BIO_FAILED", "event_data", event_data);

                SdkUtils.resetKeepingServerUrl(prefs);

                DialogHelper.showDialog(
                        getActivity(),
                        getString(R.string.mk_2fa_error_title),
                        getString(R.string.mk_2fa_try_again),
                        resultHandler,
                        true,
                        10007);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
        }
    };

    /**
     * restartLoader replaces any earlier loader with id 3 and forceLoad starts it at once; 3 is
     * the only id that loaderFactory and onLoadFinished act on.
     */
    private void startLoader() {
        showProgress(getString(R.string.mk_2fa_progress_message_2));
        loaderManager.restartLoader(3, null, loaderCallbacks).forceLoad();
    }

    /**
     * Reads the base64 blob from branotia_fingerprint_json and decrypts it with the cipher the
     * prompt unlocked, turning the bytes into text with the platform default charset. An empty
     * pref returns null so the caller skips key recovery; doFinal errors propagate to the outer
     * catch of onAuthenticationSucceeded.
     */
    public final String decryptFingerprint(Cipher decryptCipher) throws Exception {

        String encryptedJson = prefs.getString("branotia_fingerprint_json", "");
        return SdkUtils.hasText(encryptedJson)? new String(decryptCipher.doFinal(ByteCodec.decodeBase64(encryptedJson))): null;
    }

    /**
     * Called by the PayLoader that onCreateLoader builds with this factory; any id other than 3
     * returns null, which onLoadFinished treats as status -1.
     */
    public final PayLoader.PayLoaderFactory loaderFactory = new PayLoader.PayLoaderFactory() {
        @Override
        public RequestState create(Context context, int id, Bundle bundle) {
            RequestState rs = null;

            if (id == 3) {
                Log.i(TAG3, "loadInBackground COMPLETE_PAY");

                // The signature comes from the last successful prompt. If there is none, no
                // request is sent and a RequestState with localErrorCode 23 is returned, which
                // onLoadFinished handles by resetting prefs.
                Signature signature = cryptoObject != null ? cryptoObject.getSignature() : null;
                if(signature == null){
                    rs = new RequestState(1, 23);
                }
                else {
                    // authTypeCode and statusCode are whatever the success callback set last, for
                    // example F and P on the reconfirm path or F and B on a non-enrolling
                    // migration.
                    rs = GlobalState.completePay(getActivity(), prefs, serverUrl, globalSessionId, customerId, sessionId, merchantName, config, null, signature,
                            prefs.getString("branotia_mk_accesstoken_reg", ""), authTypeCode, screenName, statusCode, null);

                }
            }

            return rs;
        }
    };

    public final LoaderManager.LoaderCallbacks loaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public Loader onCreateLoader(int loaderId, Bundle bundle) {
            return new PayLoader(getActivity(), loaderId, bundle, loaderFactory);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // Results that arrive after a redirect or once the fragment is no longer added only
            // hide the progress.
            if (redirected || !isAdded()) {
                hideProgress();
                return;
            }

            RequestState rs = (RequestState) data;
            final int loaderId = loader.getId();
            // The loader is destroyed as soon as its result is read, so the LoaderManager doesn't
            // deliver this result a second time.
            loaderManager.destroyLoader(loaderId);

            int status = -1;
            AuthPreferences authPref = null;

            if(rs != null){
                status = rs.getCode();
                authPref = rs.getErrorInfo();
            }

            // A null RequestState leaves status at -1 and lands in this failure branch, which is
            // why the id 3 block below can use rs without a null test. Stored data is reset unless
            // the branotia_migration_for_rbi pref is set.
            if(status == -1 || status == 5 || status == 4 || status == 2 || status == 3) {
                // Request failed
                GlobalState.suspended = false;

                String reason = "Api Request Failed" + (authPref != null ? authPref.getMessage() : rs != null?rs.getLocalErrorMessage():null);
                String event_data = SdkJsonHelper.buildErrorJsonWithReason(reason, "REPEAT_OLF", ("API_FAILED_"+loaderId));
                trackEvent("SDK_EXIT_ERR", "event_data", event_data);

                if(!prefs.getBoolean("branotia_migration_for_rbi", false)) {
                    SdkUtils.resetKeepingServerUrl(prefs);
                }

                hideProgress();
                DialogHelper.showDialog(
                        getActivity(),
                        getString(R.string.mk_2fa_error_title),
                        getString(R.string.mk_2fa_try_again),
                        resultHandler,
                        true,
                        10006);
                return;
            }

            if (loaderId == 3) {
                Log.i(TAG3, "in onLoadFinished() COMPLETE_PAY STATUS : " + status);
                GlobalState.suspended = false;

                int localErrorCode = rs.getLocalErrorCode();

                // These local codes are checked before status; the factory returns localErrorCode
                // 23 whenever no signature was available.
                if(localErrorCode == 23 || localErrorCode == 22) {
                    String event_data = SdkJsonHelper.buildErrorJsonWithReason(rs.getLocalErrorMessage(), "REPEAT_PACP", "REPEAT_PAY_EXP");
                    trackEvent("SDK_EXIT_ERR", "event_data", event_data);

                    // Only localErrorCode 23 wipes stored data. localErrorCode 22 shows the same error but keeps it.
                    if(localErrorCode == 23) {
                        SdkUtils.resetKeepingServerUrl(prefs);
                    }

                    DialogHelper.showDialog(
                            getActivity(),
                            getString(R.string.mk_2fa_error_title),
                            getString(R.string.mk_2fa_try_again),
                            resultHandler,
                            true,
                            10006);
                    return;
                }

                // Status 0 ends this pass: the crypto object and the recovered key are dropped, so
                // another completePay needs a new prompt.
                if (status == 0) {
                    migrationForRbi = SdkUtils.migrateForRbi(getActivity());
                    // Stored net-banking entries are reset once the bank settings' authApiVersion is 3 or more
                    // and an RBI migration is pending.
                    if(migrationForRbi && config.getBankSettings().getAuthApiVersion() >= 3) {
                        SdkUtils.resetNetBankingEntries(config, prefs);
                    }
                    cryptoObject = null;
                    privateKeyString = null;
                }

                // Every status that is not a failure, 0 or otherwise, ends in the base class's
                // handleResult.
                handleResult(rs);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    };

    /**
     * Builds and shows the main prompt. In the first step (neither reconfirm nor migrationForRbi)
     * the only crypto object used is a decrypt cipher for mk_biometric_key with the stored IV. It
     * is loaded only when branotia_AES_GCM_cipher_bm_update is true, and without it the call ends
     * in showError. In the other steps a Signature is used: createSignature when enrolling,
     * requireSignature otherwise.
     */
    public final void authenticate(boolean enroll) {
        enrolling = enroll;
        try {
            if(getActivity() == null) {
                return;
            }

            if(!BiometricKeyManager.checkBiometricAvailable(getActivity(), true)) {
                trackEvent("SDK_EXIT_BIO_UNAVAILABLE");

                DialogHelper.showDialog(
                        getActivity(),
                        null,
                        getString(R.string.mk_2fa_bm_unavailable),
                        resultHandler,
                        true,
                        10001);
                return;
            }

            // The BG_ONLY progress is hidden again by the prompt callbacks or by showError.
            showProgress("BG_ONLY");

            // new char[38] holds 38 NUL characters, so the replace turns the subtitle into a run
            // of 38 dashes.
            BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder()
                    .setSubtitle(new String(new char[38]).replace("\0","-"))
                    .setDescription(promptDesc)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText(getString(R.string.mk_2fa_cancel));

            Cipher cipher = null;
            Signature signature = null;

            // Re-read on every call, so the pref, not the field's earlier value, decides which
            // path this prompt takes.
            migrationForRbi = prefs.getBoolean("branotia_migration_for_rbi", false);

            if(!reconfirm && !migrationForRbi) {
                boolean migrationForBiometrics = prefs.getBoolean("branotia_migration_for_rbi_biometrics", false);

                if(!migrationForBiometrics) {
                    try {
                        if (prefs.getBoolean("branotia_AES_GCM_cipher_bm_update", false)) {
                            String ivStr = prefs.getString("branotia_bm_iv", "");
                            cipher = BiometricKeyManager.getDecryptCipher("mk_biometric_key", ivStr); // Throws MKCryptoException
                        }
                    } catch (MKCryptoException e) {
                        SdkUtils.logException(TAG3, e);

                        // A crypto failure is handled like a pending biometric migration, so the
                        // keys are cleaned up; cipher stays null and the call then ends in
                        // showError.
                        migrationForBiometrics = true;
                    }
                }

                if(migrationForBiometrics) {
                    BiometricKeyManager.cleanupKeys(prefs, 6, false);
                }

                // Without a cipher here (flag off, migration or crypto failure) showError(false,
                // false) shows the unavailable message with result code 10001.
                if(cipher == null) {
                    showError(false, false, new Exception("Cipher is empty"));
                    return;
                }

                promptBuilder.setTitle(promptTitle);
            }

            // With cipher null, this point is only reached when reconfirm or migrationForRbi is
            // true, because the first-step branch above returns otherwise.
            if(cipher == null) {
                String fpKeyName = SdkUtils.getBiometricKeyName(prefs);

                if (enroll) {
                    signature = BiometricKeyManager.createSignature(fpKeyName, config,false);
                    promptBuilder.setTitle(enableTitle);
                } else {
                    signature = BiometricKeyManager.requireSignature(fpKeyName);
                    promptBuilder.setTitle(promptTitle);
                }
            }

            // reconfirmTitle overrides enableTitle or promptTitle; for example, authenticate(true)
            // after the first prompt creates a signature but shows reconfirmTitle.
            if(reconfirm) {
                promptBuilder.setTitle(reconfirmTitle);
            }

            BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();

            if(cipher != null) {
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
            }
            else {
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
            }
        } catch (InvalidKeyException e) {
            SdkUtils.logException(TAG3, e);
            showError(true, false, e);
        } catch (Exception e) {
            SdkUtils.logException(TAG3, e);
            showError(false, true, e);
        }
    }

    /**
     * Maps the two flags to a dialog and result code. modifiedBio gives 10003 with the
     * new-biometrics title; otherwise unexpectedError gives 10002 and plain failure 10001, both
     * tracked as SDK_EXIT_BIO_FAILED. Before the dialog it calls migrateNetBankingData with a null
     * key and clears the verification prefs.
     */
    public final void showError(boolean modifiedBio, boolean unexpectedError, Exception e) {

        hideProgress();
        String message;
        String title;
        String methodTag;

        if(modifiedBio) {
            methodTag = "New Biometrics Detected ";

            message = getString(isNetBanking? R.string.mk_2fa_err_generic_1: R.string.mk_2fa_err_generic_2);
            title = getString(R.string.mk_2fa_new_bm_title);
        } else {
            methodTag = "Biometric error ";

            message = getString(R.string.mk_2fa_bm_unavailable);
            title = getString(R.string.mk_2fa_error_title);
        }

        // The method tag and exception message sit inside the second %s; with modifiedBio the text
        // reads "Error Log Code: 3009 - hBENew Biometrics Detected <message>, Message: ".
        String error_message = String.format("Error Log Code: %s - %s, Message: ", 3009, "hBE" + methodTag + (e != null? e.getMessage(): ""));
        SdkUtils.logChunked(Log.ERROR, TAG3, error_message);

        int result =  modifiedBio? 10003: (unexpectedError? 10002: 10001);
        String eventString =  modifiedBio? "SDK_EXIT_BIO_MODIFIED": "SDK_EXIT_BIO_FAILED";

        String event_data = SdkJsonHelper.buildErrorJsonWithReason(error_message + Log.getStackTraceString(e), "REPEAT_HBE", "REPEAT_BM_EXP");
        trackEvent(eventString, "event_data", event_data);

        SdkUtils.migrateNetBankingData(prefs, null, config);
        SdkUtils.clearVerificationPrefs(prefs);

        DialogHelper.showDialog(
                getActivity(),
                title,
                message,
                resultHandler,
                true,
                result);
    }

    /**
     * Prompt used for key rotation after a migration success; it signs with a new key under
     * SdkUtils.rotateBiometricKeyName. It has its own callback, so an error or failed match here
     * only hides the progress and never reaches onBiometricError.
     */
    public final void promptBiometric() {
        try {
            if(getActivity() == null) {
                return;
            }

            if(BiometricKeyManager.checkBiometricAvailable(getActivity(), true)) {
                showProgress("BG_ONLY");

                Executor executor = ContextCompat.getMainExecutor(RepeatAuthFragment.this.requireActivity());
                BiometricPrompt biometricPrompt = new BiometricPrompt(RepeatAuthFragment.this.requireActivity(), executor,
                        new BiometricPrompt.AuthenticationCallback() {

                            @Override
                            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);

                                hideProgress();
                            }

                            @Override
                            public void onAuthenticationSucceeded( @NonNull BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);

                                hideProgress();
                                // A null crypto object is stored as is; loaderFactory then finds
                                // no signature and returns localErrorCode 23.
                                cryptoObject = result.getCryptoObject();
                                statusCode = "B";
                                startLoader();
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();

                                hideProgress();
                            }
                        });

                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(reconfirmTitle)
                        .setSubtitle(new String(new char[38]).replace("\0","-"))
                        .setDescription(promptDesc)
                        .setNegativeButtonText(getString(R.string.mk_2fa_cancel))
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .build();

                Signature signature = BiometricKeyManager.createSignature(SdkUtils.rotateBiometricKeyName(prefs),config,true);

                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
            } else {
                trackEvent("SDK_EXIT_BIO_UNAVAILABLE");

                DialogHelper.showDialog(
                        getActivity(),
                        null,
                        getString(R.string.mk_2fa_bm_unavailable),
                        resultHandler,
                        true,
                        10001);
            }
        } catch (Exception e) {
            // Unlike the main success path, this catch leaves stored prefs untouched and shows
            // result code 10002.
            String error_message = String.format("Error Log Code: %s - %s, Message: ", 3009, "iRFFPD") + e.getMessage();
            SdkUtils.logChunked(Log.ERROR, TAG3, error_message);

            String event_data = SdkJsonHelper.buildErrorJsonWithReason(error_message + Log.getStackTraceString(e), "REPEAT_IRFFPD", "ROTATE_BM_EXP");
            trackEvent("SDK_EXIT_BIO_FAILED", "event_data",  event_data);

            DialogHelper.showDialog(
                    getActivity(),
                    getString(R.string.mk_2fa_error_title),
                    getString(R.string.mk_2fa_try_again),
                    resultHandler,
                    true,
                    10002);
        }
    }

    /**
     * The main prompt is created here with the activity and main executor, so it exists before
     * onResume posts authenticate.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mk_2fa_base, container, false);
        setupToolbar(view);
        screenName = "AUTH_SCREEN";
        Executor executor = ContextCompat.getMainExecutor(RepeatAuthFragment.this.requireActivity());
        biometricPrompt = new BiometricPrompt(RepeatAuthFragment.this.requireActivity(), executor, authCallback);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An early return here means setupViews(view) never runs; biometricImage then stays null
        // and onResume doesn't auto-prompt.
        if(initFailed) {
            return;
        }

        if(onRequiredParamsMissing()) {
            return;
        }

        // The base-class setup with the screen name runs before the WebView check, while the
        // repeat body and its listeners are only added once a WebView is present.
        this.setupViews(view, "REPEAT_AUTH_SCREEN");

        WebViewBridge bridge = WebViewBridge.getInstance();

        if(bridge.getWebView() == null) {
            // report only on a fresh start, not when restored from saved state
            if(null == savedInstanceState) {
                trackEvent("SDK_EXIT_WEBVIEW_REF_NULL");

                DialogHelper.showDialog(
                        getActivity(),
                        getString(R.string.mk_2fa_error_title),
                        getString(R.string.mk_2fa_try_again),
                        resultHandler,
                        true,
                        10006);
            }
            return;
        }

        this.setupViews(view);

        trackEvent("ENTRY");
    }

    @Override
    public void onResume() {
        super.onResume();

        if(biometricImage != null) {
            // The prompt is posted with a 100 ms delay after resume. Since it passes enroll=false,
            // a resume during the second step uses requireSignature with reconfirmTitle.
            biometricImage.postDelayed(() -> authenticate(false), 100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgress();

        if(biometricPrompt != null) {
            // Cancels any open prompt when the screen pauses, so onResume can start a fresh one.
            biometricPrompt.cancelAuthentication();
        }
    }

    @Override
    public void onResult(int requestId, Object data) {
        // Request code 101 comes from the change-account dialog in setupViews; every other code
        // goes to the base class.
        if(requestId == 101) {
            trackEvent("CHANGE_NETBANKING_ACCOUNT");
            SdkUtils.removeAccountAndFinish(getActivity(), prefs, config, null, getAllowedUrls());
        } else {
            super.onResult(requestId, data);
        }
    }
}
