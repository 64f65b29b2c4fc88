package branotia;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.enums.BranotiaOperationType;
import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for handling sdk flow related events from different stages of sdk initialization.
 */
public final class SdkFlowHelper implements FlowListener {

    private static final String LOG_TAG = SdkFlowHelper.class.getSimpleName() + "-Helper" + "-Acme";

    private final Object lock = new Object();
    private TwoFaSession config;
    private PrefStore preferences;
    private HostCallback listener;
    private SdkController sessionBroadcaster;
    private String globalSessionId;
    private String sessionId;
    private WeakReference activityRef;
    private Handler handler;
    private Runnable timeoutRunnable;
    private boolean darkMode;
    private ProgressBar progressBar;
    private ObjectAnimator progressAnimator;
    private ConstraintLayout loadingBarLayout;
    private ImageView progressImageView;
    private BitmapCache bitmapCache;
    private ImageLoader imageLoader;
    private AppCompatTextView loadingBarText;
    private boolean netBanking = false;
    private boolean loginPage = false;
    private boolean progressViewState = false;
    private boolean initLoadingState = false;
    private boolean registered = false;
    private int progressState = 0;
    private int fragmentLoadState = 0;
    private JSONArray allowedUrls;
    private String screenTag;
    private AssetSyncManager eventBroadcaster;
    private boolean restored = false;

    /**
     * Check whether the activity is alive
     *
     * @return true if activity is alive, false otherwise
     */
    private boolean isActivityAlive() {
        // After onDestroy the reference is null, so the activity counts as gone.
        if (activityRef == null) {
            return false;
        }
        FragmentActivity activity = (FragmentActivity) activityRef.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Provider for preferences related service data
     */
    private final PrefStore.ValueProvider sessionValueProvider = new PrefStore.ValueProvider() {
        @Override
        public Object resolve(int code, Object data) {
            // Code 12000 yields the session config, 12001 the global session id and 12002 the
            // session id. Any other code yields null.
            switch (code) {
                case 12000:
                    return config;
                case 12001:
                    return globalSessionId;
                case 12002:
                    return sessionId;
            }
            return null;
        }
    };

    /**
     * Listener for events from background asset sync
     */
    private final AssetSyncManager.SyncListener eventListener = new AssetSyncManager.SyncListener() {
        @Override
        public Object onEvent(int code, Object data) {
            // Only event 1 is forwarded. It is posted to the main thread and delivered only while
            // the activity is alive.
            if (code == 1) {
                handler.post(() -> {
                    synchronized (lock) {
                        if (isActivityAlive()) {
                            notifyListener(data);
                        }
                    }
                });
            }
            return null;
        }
    };

    /**
     * Listener for callback from image loader for asset updates
     */
    private final AssetRequest.ImageLoadCallback progressListener = new AssetRequest.ImageLoadCallback() {
        @Override
        public Object onResult(int eventId, Object data) {
            // Results are applied only while their tag still matches progressState. The request is
            // tagged 1 when the loader is shown, and hiding the loader sets the state to 2. So an
            // image that arrives after the loader was dismissed is dropped instead of reshowing
            // the animation.
            if (eventId == progressState) {
                if (progressImageView != null && data instanceof BitmapDrawable) {
                    progressImageView.setImageDrawable((BitmapDrawable)data);
                    // The image is scaled horizontally from full width to zero and back. Each half
                    // takes 500 ms, so one full cycle takes 1000 ms.
                    progressAnimator = ObjectAnimator.ofFloat( progressImageView, View.SCALE_X, 1.0f, 0.0f );

                    progressAnimator.setDuration(500 );
                    progressAnimator.setRepeatCount( ObjectAnimator.INFINITE );
                    progressAnimator.setRepeatMode( ObjectAnimator.REVERSE );

                    progressAnimator.start();
                } else {
                    // If no drawable arrived, the plain ProgressBar spinner is shown in place of
                    // the image.
                    if(progressAnimator != null){
                        progressAnimator.end();
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    progressImageView.setVisibility(View.GONE);
                }
            }
            return null;
        }
    };

    /**
     * Listener for callback for init api
     */
    private final SdkController.ResultListener initResultListener = new SdkController.ResultListener() {
        @Override
        public Object onResult(int eventId, Object data) {
            // Only event 1 carries an init result. It is handled on the main thread and only while
            // the activity is alive.
            if (eventId == 1) {
                handler.post(()-> {
                    synchronized (lock) {
                        if (isActivityAlive()) {
                            handleInitResult((FragmentActivity) activityRef.get(), (SessionData) data);
                        }
                    }
                });
            }
            return null;
        }
    };

    /**
     * Register or unregister the asset sync and init result listeners.
     *
     * @param enable whether registration is done or unregistration is done
     */
    private void registerCallbacks(boolean enable) {
        // Enabling twice is ignored, so listeners are not added twice. Disabling always calls
        // remove, even when nothing was added.
        if (enable && registered) {
            return;
        }

        if(eventBroadcaster != null){
            if (enable) {
                eventBroadcaster.addListener(eventListener);
            } else {
                eventBroadcaster.removeListener(eventListener);
            }
        }

        if (sessionBroadcaster != null) {
            if (enable) {
                // The init listener is keyed by the global session id. Unregistering has to use
                // the same id.
                sessionBroadcaster.addListener(globalSessionId, initResultListener);
            } else {
                sessionBroadcaster.removeListener(globalSessionId, initResultListener);
            }
        }
        registered = enable;
    }

    /**
     * Show or dismiss loader based on the incoming state.
     *
     * @param visible whether loading indicator is shown
     */
    private void setProgressVisible(boolean visible) {
        updateProgressView(visible, null);
    }

    /**
     * Show or dismiss loader based on the incoming state with the given progress text.
     *
     * @param visible      whether loading indicator is shown
     * @param progressText text message shown to user
     */
    private synchronized void updateProgressView(boolean visible, String progressText) {
        // Before onCreate has bound the views, showing or hiding the loader does nothing.
        if (loadingBarLayout == null || progressImageView == null || progressBar == null) {
            return;
        }

        // "BG_ONLY" keeps the layout background visible but hides both indicators and clears the
        // text.
        boolean forceDismiss = "BG_ONLY".equals(progressText);
        if (loadingBarText != null) {
            if (SdkUtils.hasText(progressText) && !forceDismiss) {
                loadingBarText.setText(progressText);
            } else {
                loadingBarText.setText("");
            }
        }

        progressViewState = visible;

        if (visible) {
            if (forceDismiss) {
                progressImageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                // The progress image is requested only once per visible period. Hiding the loader
                // sets the state to 2, so the next show requests it again.
                if (progressState != 1) {
                    progressState = 1;
                    AssetRequest asset = new AssetRequest(String.valueOf(progressImageView.getId()),
                            "progress", 0, 0, -1, 1, false, progressListener, progressState, darkMode);
                    imageLoader.submitRequest(asset);
                }
                progressImageView.setVisibility(progressViewState ? View.VISIBLE : View.GONE);
            }
            loadingBarLayout.setVisibility(progressViewState ? View.VISIBLE : View.GONE);
        } else {
            progressState = 2;
            loadingBarLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if(progressAnimator != null){
                progressAnimator.end();
            }
            progressImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Finish activity with failure if any critical error happens during init.
     *
     * @param error  error details to report
     * @param bankCallbackInfo alert data to dispatch, if any
     * @param merchantCallbackInfo error details for the final result, if any
     */
    private void finishWithError(String error, AlertData bankCallbackInfo, ErrorDetails merchantCallbackInfo) {
        // With a config, the host page is informed through the alert policy when one is present,
        // otherwise through a generic init error. The callback then gets the server's error
        // details when present, otherwise status 8004.
        Activity activity = (Activity) activityRef.get();
        if (activity != null) {
            if (config != null) {
                MetricsReporter.getInstance().trackEvent(activity, preferences, config,
                        globalSessionId, sessionId, screenTag, "SDK_EXIT_INIT_API_FAILED", "event_data", SdkJsonHelper.buildErrorJson(error));
                if (bankCallbackInfo != null) {
                    SdkUtils.dispatchPaymentRequest(config.getReturnUrl(), bankCallbackInfo, config.isFromIframe(),
                            config.getScriptTemplate(), getAllowedUrls());
                } else {
                    SessionInfo request = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.SDK_INIT_ERROR,
                            activity.getString(R.string.mk_2fa_init_error));
                    SdkUtils.dispatchOperation(config.getReturnUrl(), request, config.isFromIframe(),
                            config.getScriptTemplate(), getAllowedUrls());
                }

                if (merchantCallbackInfo != null) {
                    CallbackDispatcher.getInstance().finishWithResult(activity, globalSessionId,
                            merchantCallbackInfo.getStatus(), null, merchantCallbackInfo.getSource(), merchantCallbackInfo.getCode(), merchantCallbackInfo.getMessage());
                } else {
                    CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                            "DISABLED", null, "SDK", 8004, activity.getString(R.string.mk_2fa_blocked), 2);
                }
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Report the given error and finish the flow as disabled.
     *
     * @param message error details
     * @param code    error source code
     * @param reason  error reason
     */
    public void handleServerError(String message, String code, String reason) {
        // The activity may already be gone. In that case the texts stay empty and the failure is
        // still reported.
        Activity activity = activityRef != null ? (Activity) activityRef.get() : null;

        MetricsReporter.getInstance().trackEvent(activity, preferences, config,
                globalSessionId, sessionId, screenTag, "SDK_EXIT_ERR", "event_data", SdkJsonHelper.buildErrorJsonWithReason(message,
                        code, reason));
        String pageMessage = "";
        String resultMessage = "";
        if (activity != null) {
            pageMessage = activity.getString(R.string.mk_2fa_internal_server_error);
            resultMessage = activity.getString(R.string.mk_2fa_blocked);
        }
        if (config != null) {
            SessionInfo request = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.UNKNOWN_ERROR, pageMessage);
            SdkUtils.dispatchOperation(config.getReturnUrl(), request, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
            CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                    "DISABLED", null, "SDK", 8005, resultMessage, 2);
        } else {
            CallbackDispatcher.getInstance().finishWithOperationResult(activity, globalSessionId,
                    "DISABLED", "SDK", 8005, resultMessage);
        }
    }

    /**
     * Report the given error and finish the flow as failed.
     *
     * @param message error details
     * @param code    error source code
     * @param reason  error reason
     */
    public void handleErrorExit(String message, String code, String reason) {
        Activity activity = activityRef != null ? (Activity) activityRef.get() : null;

        MetricsReporter.getInstance().trackEvent(activity, preferences, config,
                globalSessionId, sessionId, screenTag, "SDK_EXIT_ERR", "event_data", SdkJsonHelper.buildErrorJsonWithReason(message,
                        code, reason));

        String pageMessage = "";
        String resultMessage = "";
        if (activity != null) {
            pageMessage = activity.getString(R.string.mk_2fa_internal_server_error);
            resultMessage = config != null ? activity.getString(R.string.mk_2fa_payment_failed) : activity.getString(R.string.mk_2fa_operation_failed);
        }
        if (config != null) {
            SessionInfo request = SdkUtils.buildBankAuthRequest(netBanking, loginPage, ErrorCode.UNKNOWN_ERROR, pageMessage);
            SdkUtils.dispatchOperation(config.getReturnUrl(), request, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
            CallbackDispatcher.getInstance().notifyVisibility(globalSessionId, 2);
            // A result flag of true is passed unless this is the net banking login page.
            SdkUtils.finishWithResult(activity, globalSessionId, !netBanking || !loginPage,
                    "FAILED", "SDK", 8012, resultMessage);
        } else {
            CallbackDispatcher.getInstance().finishWithOperationResult(activity, globalSessionId,
                    "FAILED", "SDK", 8012, resultMessage);
        }
    }

    /**
     * Finish with account id not found error
     */
    private void finishNbIdNotFound(FragmentActivity activity) {
        MetricsReporter.getInstance().trackEvent(activity, preferences, config,
                globalSessionId, sessionId, screenTag, "SDK_EXIT_NB_ID_NOT_FOUND");
        // The host page is informed only when a return URL is set. The activity finishes in every
        // case.
        if (SdkUtils.hasText(config.getReturnUrl())) {
            SessionInfo request = SdkUtils.buildBankAuthRequest(netBanking, loginPage, ErrorCode.BANK_ACCOUNTID_NOT_FOUND,
                    activity.getString(R.string.mk_2fa_bank_account_id_not_found));
            SdkUtils.dispatchOperation(config.getReturnUrl(), request, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
            CallbackDispatcher.getInstance().notifyVisibility(globalSessionId, 2);
        }
        activity.finish();
    }

    /**
     * Track user event at specified screen
     *
     * @param screen screen reference
     * @param event  user event reference
     */
    private void trackEvent(String screen, String event) {
        MetricsReporter.getInstance().trackAccountEvent((Activity) activityRef.get(), preferences, config, globalSessionId, sessionId, screen, event);
    }

    /**
     * Find the current screen name
     *
     * @return name of the current screen
     */
    private String currentScreenName(FragmentActivity activity) {
        if (activity != null) {
            final FragmentManager manager = activity.getSupportFragmentManager();
            final int backStackSize = manager.getBackStackEntryCount();
            if (backStackSize > 0) {
                // The top back stack entry's name is used as a fragment tag. This works only
                // because switchFragment adds every fragment under its own tag.
                Fragment current = manager.findFragmentByTag(manager.getBackStackEntryAt(backStackSize - 1).getName());
                if (current instanceof SetupCodeFragment) {
                    return "OTP_SCREEN";
                } else if (current instanceof RepeatAuthFragment) {
                    return "AUTH_SCREEN";
                } else if (current instanceof DisableOperationFragment) {
                    return "OPERATION_SCREEN";
                }
            }
        }
        return null;
    }

    /**
     * Callback handler triggered when user closes the screen.
     *
     * @param screen screen name reference
     * @param event  event name reference
     */
    private void handleCloseRequest(String screen, String event) {
        FragmentActivity activity = activityRef != null ? (FragmentActivity) activityRef.get() : null;
        if (activity != null) {
            boolean isAuthPay = false;
            String dialogTitle = netBanking ? activity.getString(R.string.mk_2fa_close_net_bank_ftu) : activity.getString(R.string.mk_2fa_close_card);
            SessionInfo closeOperation = null;
            // Only the OTP and auth screens build a close request. On other screens the request
            // stays null.
            switch (screen) {
                case "OTP_SCREEN":
                    closeOperation = SdkUtils.buildBankAuthRequest(netBanking, loginPage, ErrorCode.OTP_SCREEN_CLOSE, activity.getString(R.string.mk_2fa_otp_screen_close));
                    break;
                case "AUTH_SCREEN":
                    isAuthPay = true;
                    closeOperation = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.PAY_SCREEN_CLOSE, activity.getString(R.string.mk_2fa_pay_screen_close));
                    dialogTitle = netBanking && loginPage ? activity.getString(R.string.mk_2fa_close_net_bank) : dialogTitle;
                    break;
            }

            final boolean isAuthFinal = isAuthPay;
            final SessionInfo request = closeOperation;
            DialogHelper.showDialog(activity, null, dialogTitle, activity.getString(R.string.mk_2fa_proceed), activity.getString(R.string.mk_2fa_cancel), (code, data) -> {
                if (code == 1) {
                    trackEvent(screen, event);
                    // Verification preferences are cleared only when closing the OTP screen.
                    // Closing the auth screen keeps them.
                    if (!isAuthFinal) {
                        SdkUtils.clearVerificationPrefs(preferences);
                    }
                    SdkUtils.dispatchOperation(config.getReturnUrl(), request, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                    CallbackDispatcher.getInstance().finishWithResult(activity, globalSessionId,
                            "CANCELLED", null, "SDK", BranotiaCallbackInfo.SCREEN_CLOSE, activity.getString(R.string.mk_2fa_screen_close));
                }
            }, true, false, null);
        }
    }

    /**
     * Show the operation screen for the operation requested in the intent.
     *
     * @return true if valid intent is found, false otherwise
     */
    private boolean handleIntent(FragmentActivity activity, Intent intent) {
        String operation = null, customerId = null;
        if (intent != null) {
            operation = intent.getStringExtra("action");
            customerId = intent.getStringExtra("merchant_customer_id");
        }

        // An operation request needs both the action and the customer id. The action must also
        // name a known operation type.
        if (!SdkUtils.isNullOrBlank(operation) && !SdkUtils.isNullOrBlank(customerId)) {
            boolean found = false;
            BranotiaOperationType opType = BranotiaOperationType.fromString(operation);
            if (opType != null) {
                found = true;
            }
            if (found) {
                switchFragment(activity, DisableOperationFragment.newInstance(globalSessionId, sessionId, opType), "operation");
            }
            return found;
        }
        return false;
    }

    /**
     * Start the transaction timeout for auth-pay flows and register the callbacks.
     */
    private void startTimeout(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        // Only auth-pay sessions get a timeout and register callbacks here. Other flows rely on
        // onResume to register them.
        if (AuthType.AUTH_PAY != config.getAuthType()) {
            return;
        }
        SdkUtils.logChunked(Log.DEBUG, LOG_TAG, "Transaction timeout started for " + config.getTxnTimeout());
        // The txn timeout is used as the delay in milliseconds for postDelayed. For example,
        // 120000 fires after two minutes. Zero or negative values start no timeout, but the
        // callbacks are still registered.
        if (config.getTxnTimeout() > 0) {
            timeoutRunnable = () -> {
                FragmentActivity alive = (FragmentActivity) activityRef.get();
                // The runnable checks the activity again because it fires later. It also does
                // nothing while GlobalState.suspended is set.
                if (alive != null && !alive.isFinishing() && !alive.isDestroyed() && !GlobalState.suspended) {
                    setProgressVisible(false);
                    // If the init result has not arrived yet, the session exits at once with
                    // status 8017. Otherwise the host is told with command 1258 and a dialog is
                    // shown. Closing that dialog releases the helper and exits with status 8018.
                    if(initLoadingState){
                        MetricsReporter.getInstance().trackEvent(alive, preferences, config, globalSessionId, sessionId,
                                screenTag, "SDK_EXIT_TXN_TIMEOUT_EVENT");
                        handlePaymentTimeout(alive, initLoadingState);
                    } else {
                        trackEvent(currentScreenName(alive), "TXN_TIMEOUT_EVENT");
                        if (listener != null) {
                            listener.onCommand(1258, Boolean.TRUE);
                        }
                        DialogHelper.showDialog(alive, null, alive.getString(R.string.mk_2fa_timeout), (code, data) -> {
                                SdkUtils.logChunked(Log.DEBUG, LOG_TAG, "Transaction timeout happened: ");
                                // onDestroy runs before the timeout result, so listeners, the
                                // pending runnable and loaders are released before the activity
                                // finishes.
                                onDestroy();
                                handlePaymentTimeout(alive, false);
                        }, true, null);
                    }
                }
            };
            handler.postDelayed(timeoutRunnable, config.getTxnTimeout());
        }

        registerCallbacks(true);
    }

    /**
     * Handle the result from verification initiate API. Based on the type of response, the session config is
     * updated, errors are reported or the verification fragments are launched.
     *
     * @param activity activity that is handling the result
     */
    private void handleInitResult(FragmentActivity activity, SessionData sessionData) {
        if (sessionData == null) {
            return;
        }
        boolean isError = false;
        String errMsg = "", errStack = "";
        String logPrefix = String.format("Error Log Code: %s - %s, Message: ", 3004, "pIO");
        try {
            initLoadingState = false;
            String status = sessionData.getSyncStatus();
            // "in_progress" is not an error. The loader stays up and the method returns, waiting
            // for the next result. initLoadingState stays true, so a timeout in the meantime exits
            // directly without a dialog.
            if ("in_progress".equalsIgnoreCase(status)) {
                initLoadingState = true;
                setProgressVisible(true);
                return;
            } else if (status == null || "failed".equalsIgnoreCase(status)) {
                isError = true;
                AuthPreferences pref = sessionData.getErrorInfo();
                if (pref != null && !pref.isServerError()) {
                    errMsg = pref.getMessage();
                }
            } else if ("synced".equalsIgnoreCase(status)) {
                int paymentTypeCode = config.getPaymentType().getCode();
                // Failures while reading the access info are logged before the init error is reported
                try {
                    MerchantSettings currentSettings = null;
                    config.setScriptTemplate(sessionData.getScriptTemplate());

                    JSONObject data = sessionData.getBankInfo();
                    int bankId = config.getBankId();
                    // The payload is looked up by string keys in three levels:
                    // config.getBankId(), then paymentTypeCode, then the provider id. For example,
                    // with bank id 3, paymentTypeCode 7 and providerId 0, the code reads
                    // payload["3"]["7"]. If that object has exactly one key "2", providerId becomes
                    // 2 and the settings come from its value.
                    if (data != null && !data.isNull(String.valueOf(bankId))) {
                        JSONObject bankFeatures = data.optJSONObject(String.valueOf(bankId));
                        if (bankFeatures != null && !JSONObject.NULL.equals(bankFeatures)) {
                            // getString throws JSONException when "web_payment_urls" is missing.
                            // The flow then ends through the init error path, not with null web payment
                            // URLs.
                            String webPaymentUrls = bankFeatures.getString("web_payment_urls");
                            if (!bankFeatures.isNull(String.valueOf(paymentTypeCode))) {
                                currentSettings = new MerchantSettings();
                                currentSettings.setBankName(SdkUtils.optNonBlankString(bankFeatures, "bank_name", null));
                                currentSettings.setWebPaymentUrls(webPaymentUrls);
                                currentSettings.setBankId(bankId);
                                JSONObject bankSettings = bankFeatures.optJSONObject(String.valueOf(paymentTypeCode));
                                JSONObject settings = null;
                                if (!JSONObject.NULL.equals(bankSettings) && bankSettings != null) {
                                    // When providerId is 0, the single entry under the payment type code
                                    // decides the provider id. With zero or several entries,
                                    // settings stays null, so providerId, limits and the ftu and repeat
                                    // flags are not filled in here.
                                    if (config.getProviderId() == 0) {
                                        if (bankSettings.length() == 1) {
                                            Iterator<String> keys = bankSettings.keys();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                // A key that is not an integer throws
                                                // NumberFormatException. The surrounding catch
                                                // reports it as an init error.
                                                config.setProviderId(Integer.parseInt(key));
                                                settings = bankSettings.getJSONObject(key);
                                            }
                                        }
                                    } else {
                                        settings = bankSettings.optJSONObject(String.valueOf(config.getProviderId()));
                                    }
                                    if (settings != null) {
                                        currentSettings.setProviderId(config.getProviderId());
                                        currentSettings.setAuthApiVersion(settings.optInt("auth_api_version"));
                                        currentSettings.setConsentStringVersion(settings.optInt("consent_string_version"));
                                        currentSettings.setFtuEnabled(settings.optBoolean("ftu"));
                                        currentSettings.setRepeatEnabled(settings.optBoolean("repeat"));

                                        // If neither ftu nor repeat is enabled, the customer
                                        // cannot use the flow at all. The session exits as
                                        // disabled with status 8003 before any metadata is read.
                                        if (!currentSettings.isFtuEnabled() && !currentSettings.isRepeatEnabled()) {
                                            MetricsReporter.getInstance().trackEvent((Activity) activityRef.get(), preferences, config, globalSessionId, sessionId,
                                                    screenTag, "SDK_EXIT_DISABLED");
                                            SessionInfo userDisabled = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.MK2FA_DISABLED,
                                                    activity.getString(R.string.mk_2fa_user_blocked));
                                            SdkUtils.dispatchOperation(config.getReturnUrl(), userDisabled, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                                            CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                                                    "DISABLED", null, "SERVER", 8003, activity.getString(R.string.mk_2fa_blocked), 2);
                                            return;
                                        }

                                        data = sessionData.getUiTemplate();
                                        // JSONObject.NULL.equals also returns true for a Java
                                        // null, so missing metadata counts as failed. A failed
                                        // metadata check is only reported as a screen event. The
                                        // flow continues with whatever flow config the session
                                        // already holds.
                                        boolean metaFailed = JSONObject.NULL.equals(data);

                                        if (!metaFailed) {
                                            JSONObject flowData = data.optJSONObject(String.valueOf(paymentTypeCode));
                                            int flowId = data.optInt("ui_template_id");
                                            // The metadata must hold an object for this payment type code.
                                            // It must also hold a "ftu" object when ftu is enabled
                                            // and a "repeat" object when repeat is enabled.
                                            metaFailed = JSONObject.NULL.equals(flowData) || (currentSettings.isFtuEnabled() &&
                                                    JSONObject.NULL.equals(flowData.optJSONObject("ftu"))) ||
                                                    (currentSettings.isRepeatEnabled() && JSONObject.NULL.equals(flowData.optJSONObject("repeat")));

                                            if (!metaFailed) {
                                                UiConfig flowConfig = new UiConfig(flowData);
                                                JSONObject uiData = settings.optJSONObject("ui_template");
                                                // A "ui_template_id" inside the settings'
                                                // ui_template overrides the one at the top level of
                                                // the metadata.
                                                if(!JSONObject.NULL.equals(uiData)) {
                                                    flowId = uiData.optInt("ui_template_id");
                                                }
                                                flowConfig.parseJson(uiData);
                                                flowConfig.setTemplateId(flowId);
                                                config.setFlowConfig(flowConfig);
                                            }
                                        }

                                        if (metaFailed) {
                                            MetricsReporter.getInstance().trackScreenEvent(activity, preferences,
                                                    config, globalSessionId, sessionId, activity.getString(R.string.mk_2fa_ui_template_error));
                                        }
                                    } else {
                                        // A null entry for the payment type code leaves no settings, which
                                        // leads to the not-supported exit below.
                                        currentSettings = null;
                                    }
                                }
                                sessionData.setBankSettings(currentSettings);
                            }
                        }
                    }

                    // Only sessions that resolved settings reach this point. The others exit with
                    // status 8002.
                    if (currentSettings != null) {
                        String jsonStr = preferences.getString("branotia_netbanking_details", "");
                        Map<Integer, List<NetBankingAccount>> accounts = null;
                        if (SdkUtils.hasText(jsonStr)) {
                            accounts = NetBankingAccountJson.parseAccounts(jsonStr, preferences);
                        }

                        // Stored net banking accounts whose key appears in the returned fobBankIds are
                        // removed. The preference is rewritten only when at least one entry was
                        // removed.
                        Set<Integer> fobBankIds = sessionData.getFobBankList();
                        if (fobBankIds != null) {
                            if (accounts != null) {
                                boolean modified = false;
                                for (Integer fobBankId : fobBankIds) {
                                    if (fobBankId != null && accounts.containsKey(fobBankId)) {
                                        modified = true;
                                        accounts.remove(fobBankId);
                                    }
                                }
                                if (modified) {
                                    preferences.putString("branotia_netbanking_details", NetBankingAccountJson.serializeAccounts(accounts));
                                }
                                accounts.clear();
                            }
                        }
                    } else {
                        MetricsReporter.getInstance().trackEvent((Activity) activityRef.get(), preferences, config, globalSessionId, sessionId,
                                screenTag, "SDK_EXIT_SDK_NOT_SUPPORTED");
                        SessionInfo notSupported = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.SDK_INIT_ERROR,
                                activity.getString(R.string.mk_2fa_init_error));
                        SdkUtils.dispatchOperation(config.getReturnUrl(), notSupported, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                        CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                                "DISABLED", null, "SERVER", 8002, activity.getString(R.string.mk_2fa_blocked), 2);
                        return;
                    }
                } catch (Exception pE) {
                    isError = true;
                    SdkUtils.logChunked(Log.ERROR, LOG_TAG, logPrefix + "Error in getting accessInfo by " + pE.getMessage());
                    errMsg = errMsg + pE.getMessage();
                    errStack = Log.getStackTraceString(pE);
                }
            }
        } catch (Exception pE) {
            isError = true;
            errMsg = errMsg + pE.getMessage();
            errStack = errStack + Log.getStackTraceString(pE);
        }

        // The log prefix is added only when some message was collected. The stack trace is
        // appended after logging, so it goes only into the reported error.
        if (isError) {
            if (SdkUtils.hasText(errMsg)) {
                errMsg = logPrefix + "Unable to process init result by " + errMsg;
            }
            SdkUtils.logChunked(Log.ERROR, LOG_TAG, errMsg);
            finishWithError(errMsg + errStack, sessionData.getBankCallbackInfo(), sessionData.getMerchantCallbackInfo());
            return;
        }

        // The init result is copied into the config before the transaction is validated.
        config.setBankSettings(sessionData.getBankSettings());
        config.setMerchantAppId(sessionData.getMerchantAppId());
        config.setMerchantId(sessionData.getMerchantId());
        config.setTxnPublicKey(sessionData.getTxnPublicKey());
        config.setMerchantName(sessionData.getMerchantName());
        config.setRotateBiometricKey(sessionData.getRotateBiometricKey());

        if (SdkUtils.hasText(sessionData.getPhoneNumber())) {
            config.getCustomerInfo().setPhone(sessionData.getPhoneNumber());
            config.setPhoneNumber(sessionData.getPhoneNumber());
        }
        // The allowed txn amount info is parsed later in validateTransaction for the cooling period check.
        config.setAllowedTxnAmountInfo(sessionData.getAllowedTxnAmountInfo());
        setProgressVisible(false);

        // validateTransaction runs only once per init result sequence. The state flips to 1 after
        // the first synced result, so later results reaching this helper don't launch fragments
        // again. onCreate resets it to 0 whenever a config is present.
        if (fragmentLoadState == 0) {
            validateTransaction(activity);
            fragmentLoadState = 1;
        }
    }

    /**
     * Retrieve the access information for iFrame communications, built once on first use
     *
     * @return access information as json array
     */
    private JSONArray getAllowedUrls() {
        // The allowed URL list is built from the config on first use and then reused for the rest of
        // the session. The config must be set by then.
        if (allowedUrls == null) {
            allowedUrls = SdkUtils.getWebPaymentUrls(config);
        }
        return allowedUrls;
    }

    /**
     * Fetch the iframe urls of the payment page and report them as an event
     */
    private void loadIframeUrls() {
        WebViewBridge.getInstance().fetchIframeSrcs(config.getScriptTemplate(), (iframeSrcs) -> {
            FragmentActivity activity = activityRef != null ? (FragmentActivity) activityRef.get() : null;
            // The iframe list can arrive after the activity is gone. It is dropped in that case,
            // and otherwise handled on the UI thread.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                SdkUtils.logChunked(Log.ERROR, LOG_TAG, String.format("Error Log Code: %s - %s, Message: ", 3004, "gIFSL") + "Activity not alive, skipping iFrame src list update");
                return;
            }
            activity.runOnUiThread(() -> {
                JSONObject metrics = new JSONObject();
                try {
                    metrics.put("main_url", WebViewBridge.getInstance().getCurrentUrl());
                    metrics.put("iframe_urls", iframeSrcs);
                } catch (JSONException e) {
                    SdkUtils.logChunked(Log.ERROR, LOG_TAG, String.format("Error Log Code: %s - %s, Message: ", 3004, "gIFSL") + e.getMessage());
                }
                MetricsReporter.getInstance().trackEvent(activity, preferences,
                        config, globalSessionId, sessionId,
                        screenTag,
                        "IFRAME_URLS_EVENT",
                        "event_data", metrics.toString());
            });
        });
    }

    /**
     * Validate the transaction and the stored state before launching the verification fragments.
     *
     * @param activity to be used for launching fragments
     */
    private void validateTransaction(FragmentActivity activity) {
        try {
            // Flow type 1 combined with a client id that SdkUtils.isInCommaList accepts against
            // the disabled merchant list exits as a disabled merchant with status 8000.
            if (config.getFlowType() == 1 &&
                    SdkUtils.isInCommaList(config.getDisabledMerchantList(), config.getClientId())) {
                MetricsReporter.getInstance().trackEvent(activity, preferences, config, globalSessionId, sessionId,
                        screenTag, "SDK_EXIT_DISABLED_MERCHANT");
                SessionInfo disabled = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.MERCHANT_DISABLED,
                        activity.getString(R.string.mk_2fa_merchant_disabled));
                SdkUtils.dispatchOperation(config.getReturnUrl(), disabled, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                        "DISABLED", null, "SDK", 8000, activity.getString(R.string.mk_2fa_blocked), 2);
                return;
            }

            String exitEvent = null;
            SessionInfo result = null;
            // The checks run in this order: a negative currency exponent, then an amount of zero or
            // less, then an amount equal to Long.MAX_VALUE. Only the first one that matches is
            // reported.
            if (config.getCurrencyExponent() < 0) {
                exitEvent = "SDK_EXIT_INVALID_CURRENCY";
                result = SdkUtils.buildBankAuthRequest(netBanking, loginPage, ErrorCode.INVALID_CURRENCY_EXPONENT,
                        activity.getString(R.string.mk_2fa_invalid_currency_exponent));
            } else if (config.getAmount() <= 0) {
                exitEvent = "SDK_EXIT_INVALID_MIN_AMOUNT";
                result = SdkUtils.buildBankAuthRequest(netBanking, loginPage, ErrorCode.ZERO_INT_VALUE,
                        activity.getString(R.string.mk_2fa_zero_int_value));
            } else if (config.getAmount() >= Long.MAX_VALUE) {
                exitEvent = "SDK_EXIT_INVALID_MAX_AMOUNT";
                result = SdkUtils.buildBankAuthRequest(netBanking, loginPage, ErrorCode.GREATER_INT_VALUE,
                        activity.getString(R.string.mk_2fa_greater_int_value));
            }
            if (result != null) {
                MetricsReporter.getInstance().trackEvent(activity, preferences, config, globalSessionId,
                        sessionId, screenTag, exitEvent);
                SdkUtils.dispatchOperation(config.getReturnUrl(), result, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                CallbackDispatcher.getInstance().notifyVisibility(globalSessionId, 2);
                SdkUtils.finishWithResult(activity, globalSessionId, !netBanking || !loginPage,
                        "FAILED", "BANK", 8011, activity.getString(R.string.mk_2fa_payment_failed));
                return;
            }

            // For configs not from an iframe, the URL check runs only while a WebView is registered.
            // Without a WebView the check is skipped. Configs from an iframe instead report the iframe
            // URLs of the page.
            if (!config.isFromIframe()) {
                if (WebViewBridge.getInstance().getWebView() != null &&
                        !WebViewBridge.getInstance().isAllowedUrl(getAllowedUrls())) {
                    MetricsReporter.getInstance().trackEvent(activity, preferences, config,
                            globalSessionId, sessionId,
                            screenTag, "SDK_EXIT_INVALID_URL", "payment_url",
                            WebViewBridge.getInstance().getCurrentUrl());
                    SessionInfo invalidUrl = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.INVALID_PAYMENT_URL,
                            activity.getString(R.string.mk_2fa_invalid_payment_url));
                    SdkUtils.dispatchOperation(config.getReturnUrl(), invalidUrl, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                    CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                            "DISABLED", null, "SDK", 8006, activity.getString(R.string.mk_2fa_blocked), 2);
                    return;
                }
            } else {
                loadIframeUrls();
            }

            // The comparison ignores case. A null global session id never matches, because
            // equalsIgnoreCase(null) returns false.
            if (preferences.getString("branotia_pref_mk_prev_globalsessionid", "")
                    .equalsIgnoreCase(globalSessionId)) {
                MetricsReporter.getInstance().trackEvent(activity, preferences, config,
                        globalSessionId, sessionId,
                        screenTag, "SDK_EXIT_GSID_RE_USED", "event_data",
                        SdkJsonHelper.buildErrorJson(activity.getString(R.string.mk_2fa_global_session_id_reused)));
                SessionInfo gsidReused = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.GLOBAL_SESSION_ID_REUSED,
                        activity.getString(R.string.mk_2fa_global_session_id_reused));
                SdkUtils.dispatchOperation(config.getReturnUrl(), gsidReused, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                        "CANCELLED", null, "SDK", 8007, activity.getString(R.string.mk_2fa_global_session_id_reused), 2);
                return;
            }

            if (SdkUtils.hasText(config.getAllowedTxnAmountInfo())) {
                try {
                    JSONObject allowedAmountInfo = new JSONObject(config.getAllowedTxnAmountInfo());
                    if (!allowedAmountInfo.equals(JSONObject.NULL)) {
                        int allowedCurrencyCode = allowedAmountInfo.optInt("currency_code");
                        int allowedCurrencyExponent = allowedAmountInfo.optInt("currency_exponent");
                        if (config.getCurrencyCode() != null &&
                                (allowedCurrencyCode == config.getCurrencyCode().getNumericCode() &&
                                        allowedCurrencyExponent == config.getCurrencyExponent())) {
                            int allowedAmount = allowedAmountInfo.optInt("amount");
                            // The cooling period check applies only when the parsed currency code
                            // and exponent match the config. optInt returns 0 for a missing
                            // "amount", so in that case any positive amount is declined with
                            // status 8008.
                            if (config.getAmount() > allowedAmount) {
                                MetricsReporter.getInstance().trackEvent((Activity) activityRef.get(),
                                        preferences, config, globalSessionId, sessionId,
                                        screenTag, "SDK_EXIT_TXN_DECLINED_IN_COOLING_PERIOD");
                                SessionInfo coolingPeriod = SdkUtils.buildBankLoginRequest(netBanking, loginPage,
                                        ErrorCode.TXN_DECLINED_IN_COOLING_PERIOD,
                                        activity.getString(R.string.mk_2fa_txn_declined_in_cooling_period));
                                SdkUtils.dispatchOperation(config.getReturnUrl(), coolingPeriod, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                                CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                                        "DISABLED", null, "SDK", 8008, activity.getString(R.string.mk_2fa_blocked), 2);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    SdkUtils.logErrorWithException(LOG_TAG, "Error in parsing Transaction Amount: ", e);
                }
            }

            String rawValue = null;
            // Decryption is attempted only when the config has a phone hash. The comparison
            // trims both values and ignores case.
            if (SdkUtils.hasText(config.getPhoneNumHash())) {
                rawValue = SdkUtils.computeSaltedHash(config.getPhoneNumber(),
                        config.getPhoneNumSalt(), config.getPhoneNumHashAlg());
            }

            if (rawValue != null) {
                boolean mismatched = !config.getPhoneNumHash().trim().equalsIgnoreCase(rawValue.trim());
                String tag = "NB_PHONE_COMPARISON_OPERATION";
                if (PaymentType.CREDIT == config.getPaymentType()) {
                    tag = "CC_PHONE_COMPARISON_OPERATION";
                } else if (PaymentType.DEBIT == config.getPaymentType()) {
                    tag = "DC_PHONE_COMPARISON_OPERATION";
                }
                // A restored session skips the comparison event, but a mismatch still ends the
                // flow.
                if (!restored) {
                    MetricsReporter.getInstance().trackEvent((Activity) activityRef.get(),
                            preferences, config, globalSessionId, sessionId, tag,
                            mismatched ? "PHONE_COMPARISON_FAILED" : "PHONE_COMPARISON_SUCCESS");
                }
                if (mismatched) {
                    SessionInfo mismatch = SdkUtils.buildBankAuthRequest(netBanking, loginPage, ErrorCode.PHONE_HASH_MISMATCH,
                            activity.getString(R.string.mk_2fa_phone_hash_mismatch));
                    SdkUtils.dispatchOperation(config.getReturnUrl(), mismatch, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                    CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                            "DISABLED", null, "SDK", BranotiaCallbackInfo.PHONE_NUM_MISMATCH, mismatch.getErrorMessage(), 2);
                    return;
                }
            }

            boolean prevSessionVerified = preferences.getBoolean("branotia_isVerified", false);
            // In net banking, a stored account list plus a net banking account id and phone hash in
            // the config adds a new account. Otherwise the list must hold an entry for
            // config.getBankId() that contains an account with a positive bank id. With no
            // stored list, a net banking account id is required. Every other case finishes with the
            // account id not found exit.
            if (netBanking) {
                String jsonStr = preferences.getString("branotia_netbanking_details", "");
                if (SdkUtils.hasText(jsonStr)) {
                    Map<Integer, List<NetBankingAccount>> accounts = NetBankingAccountJson.parseAccounts(jsonStr);
                    if (SdkUtils.hasText(config.getNetBankingAccountId()) &&
                            SdkUtils.hasText(config.getPhoneNumHash())) {
                        SdkUtils.addNetBankingAccount(config, preferences);
                    } else if (accounts.containsKey(config.getBankId())) {
                        List<NetBankingAccount> netBankingAccountsList =
                                accounts.get(config.getBankId());
                        boolean validated = false;
                        if (netBankingAccountsList != null) {
                            for (int i = 0; i < netBankingAccountsList.size(); i++) {
                                NetBankingAccount netBankingAccount = netBankingAccountsList.get(i);
                                // The first account with a positive bank id is copied into the
                                // config and the loop stops. Note that setBankId replaces the
                                // key that was used to find this list.
                                if (netBankingAccount.getBankId() > 0) {
                                    validated = true;
                                    config.setAlias(netBankingAccount.getAccountAlias());
                                    config.setNetBankingAccountPrefix(netBankingAccount.getAccountPrefix());
                                    config.setBankId(netBankingAccount.getBankId());
                                    config.setNetBankingAccountId(netBankingAccount.getNetBankingAccountId());
                                    config.setAccountIdEncrypted(netBankingAccount.getEncryptState());
                                    // An account without a reference gets a new random UUID. The
                                    // whole account map is saved again so the same reference is
                                    // reused in later sessions.
                                    if (netBankingAccount.getNetBankingAccountRef() == null ||
                                            netBankingAccount.getNetBankingAccountRef().isEmpty()) {
                                        String ref = UUID.randomUUID().toString().toLowerCase();
                                        netBankingAccount.setNetBankingAccountRef(ref);
                                        config.setNetBankingAccountRef(netBankingAccount.getNetBankingAccountRef());
                                        preferences.putString("branotia_netbanking_details",
                                                NetBankingAccountJson.serializeAccounts(accounts));
                                    } else {
                                        config.setNetBankingAccountRef(netBankingAccount.getNetBankingAccountRef());
                                    }
                                    break;
                                }
                            }
                        }
                        if (!validated) {
                            finishNbIdNotFound(activity);
                            return;
                        }
                    } else {
                        finishNbIdNotFound(activity);
                        return;
                    }
                } else if (SdkUtils.isNullOrBlank(config.getNetBankingAccountId())) {
                    finishNbIdNotFound(activity);
                    return;
                } else {
                    SdkUtils.addNetBankingAccount(config, preferences);
                }
            }

            // Biometric availability is checked first. Without it, the session exits no matter
            // what was stored earlier.
            boolean biometricAvailable = BiometricKeyManager.checkBiometricAvailable(activity, false);
            boolean isBiometricEnabled = preferences.getBoolean("branotia_use_fingerprint", false);
            if (!biometricAvailable) {
                exitEvent = "SDK_EXIT_BIO_UNAVAILABLE";
                result = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.BIOMETRICS_UNAVAILABLE,
                        activity.getString(R.string.mk_2fa_biometric_un_avail));
                // Status 8009 is sent to the callback right away. The session is then closed
                // through the common result exit below.
                CallbackDispatcher.getInstance().sendResult(globalSessionId, "CANCELLED", null, "SDK",
                        8009, activity.getString(R.string.mk_2fa_biometric_un_avail));
            } else if (isBiometricEnabled || !prevSessionVerified) {
                // A verified user may only continue with repeat enabled and, for net banking outside the login page, ftu enabled;
                // an unverified user needs ftu enabled
                boolean allowed = !prevSessionVerified || (config.getBankSettings().isRepeatEnabled() &&
                        (!netBanking || loginPage || config.getBankSettings().isFtuEnabled()));
                if (allowed && (prevSessionVerified || config.getBankSettings().isFtuEnabled())) {
                    if (prevSessionVerified) {
                        switchFragment(activity, RepeatAuthFragment.newInstance(config,
                                globalSessionId, sessionId), "authpay");
                    } else if (loginPage) {
                        exitEvent = "SDK_EXIT_UNVERIFIED_CUST";
                        result = SdkUtils.buildBankAuthRequest(netBanking, true,
                                ErrorCode.OTP_SCREEN_CLOSE,
                                activity.getString(R.string.mk_2fa_otp_screen_close));
                    } else {
                        switchFragment(activity, SetupCodeFragment.newInstance(config, globalSessionId, sessionId), "verifyotp");
                    }
                } else {
                    MetricsReporter.getInstance().trackEvent((Activity) activityRef.get(), preferences, config,
                            globalSessionId, sessionId,
                            screenTag, "SDK_EXIT_DISABLED");
                    SessionInfo userDisabled = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.MK2FA_DISABLED,
                            activity.getString(R.string.mk_2fa_user_blocked));
                    SdkUtils.dispatchOperation(config.getReturnUrl(), userDisabled, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
                    CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId,
                            "DISABLED", null, "SERVER", 8003, activity.getString(R.string.mk_2fa_blocked), 2);
                    return;
                }
            } else if (netBanking) {
                exitEvent = "SDK_EXIT_NON_BIO_CUST_RESET";
                result = SdkUtils.buildBankAuthRequest(true, loginPage,
                        ErrorCode.PROFILE_RESET,
                        activity.getString(R.string.mk_2fa_profile_reset));
            } else {
                SdkUtils.clearVerificationPrefs(preferences);
                switchFragment(activity, SetupCodeFragment.newInstance(config, globalSessionId, sessionId), "verifyotp");
            }

            // All exits that only set exitEvent and result end here. The metrics event is sent only
            // when an exitEvent was set.
            if (result != null) {
                if (SdkUtils.hasText(exitEvent)) {
                    MetricsReporter.getInstance().trackEvent(activity,
                            preferences, config, globalSessionId, sessionId, screenTag, exitEvent);
                }
                CallbackDispatcher.getInstance().notifyVisibility(globalSessionId, 2);
                SdkUtils.clearSessionAndFinish(activity, preferences, config, result, getAllowedUrls());
            }
        } catch (Exception e) {
            SdkUtils.logChunked(Log.ERROR, LOG_TAG, String.format("Error Log Code: %s - %s, Message: ", 3004, "aPU") + e.getMessage());
            handleErrorExit(String.format("Error Log Code: %s - %s, Message: ", 3004, "aPU") + e.getMessage() + Log.getStackTraceString(e),
                    "MAH_AP", "FRAGMENT_INITIALIZE_EXP");
        }
    }

    /**
     * Handle payment timeout for user action.
     *
     * @param activity activity to notify for timeout
     * @param forInit whether timeout happened for init
     */
    private void handlePaymentTimeout(FragmentActivity activity, boolean forInit) {
        SessionInfo timeout = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.PAYMENT_TIMEOUT,
                activity.getString(R.string.mk_2fa_payment_timeout));
        SdkUtils.dispatchOperation(config.getReturnUrl(), timeout, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
        // A timeout during init uses status 8017 with visibility 2. A timeout after a dialog uses
        // status 8018 with visibility 0.
        CallbackDispatcher.getInstance().finishWithVisibility(activity, globalSessionId, "TIMEOUT",
                null, "SDK", forInit ? 8017 : 8018, activity.getString(R.string.mk_2fa_timed_out), forInit ? 2 : 0);
    }

    /**
     * Show the fragment with given fragment instance and tag reference.
     *
     * @param activity to be used for entire fragment transaction
     * @param fragment to be shown
     * @param tag      reference of the fragment to be stored in stack
     */
    private void switchFragment(FragmentActivity activity, Fragment fragment, String tag) {
        if (!(activity instanceof DrabedorSDKActivity) || activity.isFinishing()) {
            return;
        }

        // The transaction is posted to the main looper. The activity state is checked again inside
        // because it can finish between posting and running.
        handler.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            FragmentManager manager = activity.getSupportFragmentManager();
            // All earlier fragments are popped, so the back stack holds exactly one entry. The
            // same tag is used for replace and addToBackStack, which lets currentScreenName find
            // the fragment by the name of the top entry.
            SdkUtils.popAllFragments(manager);
            manager.beginTransaction()
                    .replace(R.id.fragment_placeholder, fragment, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
            Log.i(LOG_TAG, "Switching fragments, stack size - " + manager.getBackStackEntryCount());
        });
    }

    /**
     * Initialize the helper for the given activity, either from the saved state bundle or from the launching intent.
     *
     * @param handler activity hosting the SDK screens
     * @param savedState saved state bundle, if any
     */
    @Override
    public void onCreate(ActivityActionHandler handler, Object savedState) {
        if (handler == null) {
            return;
        }
        String errMsg = String.format("Error Log Code: %s - %s, Message: ", 3004, "iH");
        try {
            // A handler that is not a FragmentActivity throws ClassCastException. The outer catch
            // reports it through handleErrorExit.
            FragmentActivity activity = (FragmentActivity) handler;
            if (!(activity instanceof DrabedorSDKActivity)) {
                return;
            }

            activityRef = new WeakReference<>(activity);
            // The handler is bound to the activity's main looper, so posted callbacks, fragment
            // switches and the timeout all run on the UI thread.
            this.handler = new Handler(activity.getMainLooper());
            Intent intent = activity.getIntent();
            // Saved state wins over the intent. A restored session also skips the SDK_ENTRY event
            // and the phone comparison event.
            if (savedState instanceof Bundle) {
                Bundle inStateData = (Bundle) savedState;
                config = (TwoFaSession) inStateData.getSerializable("CONFIG");
                globalSessionId = inStateData.getString("global_session_id", null);
                sessionId = inStateData.getString("session_id", null);
                initLoadingState = inStateData.getBoolean("init_loading_state");
                progressViewState = inStateData.getBoolean("progress_view_state");
                fragmentLoadState = inStateData.getInt("fragment_load_state", 0);
                restored = true;
            } else if (intent != null) {
                config = (TwoFaSession) intent.getSerializableExtra("CONFIG");
                globalSessionId = intent.getStringExtra("global_session_id");
                sessionId = intent.getStringExtra("session_id");
            }

            String prefError = errMsg + "Error in getting preference instance";
            // A preference failure is only recorded at this point. The error is reported below,
            // after config and screenTag are set, so the report carries the session details.
            try {
                preferences = PrefStore.getInstance(activity);
                preferences.setActivity(activity);
                preferences.setCallback(sessionValueProvider);
            } catch (Exception pE) {
                prefError += (" by " + pE.getMessage());
                SdkUtils.logChunked(Log.ERROR, LOG_TAG, prefError);
            }

            // Only the night bits of uiMode decide dark mode. It is passed to image requests so
            // the matching variant is loaded.
            int currentNightMode = activity.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            darkMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
            if (config != null) {
                netBanking = PaymentType.NET_BANKING == config.getPaymentType();
                if (netBanking) {
                    loginPage = "login_page".equalsIgnoreCase(config.getEntryPoint());
                }
                // screenTag takes one of three values, NB_LOGIN, NB_AUTH or CARD_AUTH, and is
                // attached to most metrics events.
                screenTag = netBanking ? (loginPage ? "NB_LOGIN" : "NB_AUTH") : "CARD_AUTH";
                if(!restored) {
                    MetricsReporter.getInstance().trackEvent(activity, preferences, config, globalSessionId, sessionId,
                            screenTag, "SDK_ENTRY");
                }
            }
            // Without preferences, the loader and the flow cannot be set up, so the session ends
            // here.
            if (preferences == null) {
                handleServerError(prefError, "MAH_IH", "PREF_EMPTY");
                return;
            }
            loadingBarLayout = activity.findViewById(R.id.loadingBarLay);
            progressImageView = activity.findViewById(R.id.progressImageView);
            progressBar = activity.findViewById(R.id.progressBarView);
            loadingBarText = activity.findViewById(R.id.loadingBarText);

            // The cache is backed by an activity-scoped ViewModel, which survives configuration
            // changes.
            bitmapCache = BitmapCache.obtainCache(new ViewModelProvider(activity).get(ValueViewModel.class),
                    0.25f);
            imageLoader = new ImageLoader(activity, preferences, bitmapCache);

            if (config != null) {
                // The loader is shown from the start for card flows and the net banking login
                // page. Only the net banking auth page starts without it.
                if (loginPage || !netBanking) {
                    initLoadingState = true;
                    setProgressVisible(true);
                }
                eventBroadcaster = AssetSyncManager.getInstance();
                sessionBroadcaster = SdkController.getInstance();
                fragmentLoadState = 0;
                startTimeout(activity);
            } else {
                // Without a config, the activity serves an operation request from the intent. If
                // the intent has none, the activity just finishes.
                if (!handleIntent(activity, intent)) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            errMsg += e.getMessage();
            SdkUtils.logChunked(Log.ERROR, LOG_TAG, errMsg);
            handleErrorExit(errMsg + Log.getStackTraceString(e), "MAH_IH", "ACTIVITY_INITIALIZATION_EXP");
        }
    }

    /**
     * Handle back press on the current screen.
     */
    @Override
    public void onBackPressed() {
        String screen;
        FragmentActivity alive = null;

        if (activityRef.get() != null) {
            alive = (FragmentActivity) activityRef.get();
        }
        screen = currentScreenName(alive);
        // The operation screen closes at once without asking. Verification screens ask for
        // confirmation first. With no SDK fragment shown, the session exits with status 8016.
        if ("OPERATION_SCREEN".equalsIgnoreCase(screen)) {
            CallbackDispatcher.getInstance().finishWithOperationResult(alive, globalSessionId,
                    "CANCELLED", "SDK", BranotiaCallbackInfo.SCREEN_CLOSE, alive.getString(R.string.mk_2fa_op_screen_close));
        } else if (!SdkUtils.isNullOrBlank(screen)) {
            handleCloseRequest(screen, "SCREEN_BACK_PRESS_EVENT");
        } else {
            MetricsReporter.getInstance().trackEvent(alive, preferences,
                    config, globalSessionId, sessionId, screenTag, "SDK_EXIT_SCREEN_BACK_PRESS_EVENT");
            String pageMessage = "";
            String resultMessage = "";
            if (alive != null) {
                pageMessage = alive.getString(R.string.mk_2fa_pay_screen_close);
                resultMessage = alive.getString(R.string.mk_2fa_screen_close);
            }
            SessionInfo closeRequestOperation = SdkUtils.buildBankLoginRequest(netBanking, loginPage, ErrorCode.SDK_INIT_CLOSE, pageMessage);
            SdkUtils.dispatchOperation(config.getReturnUrl(), closeRequestOperation, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
            CallbackDispatcher.getInstance().finishWithVisibility(alive, globalSessionId,
                    "CANCELLED", null, "SDK", BranotiaCallbackInfo.SCREEN_CLOSE, resultMessage, 2);
        }
    }

    /**
     * Release the activity reference, pending timeout, listeners and loaders.
     */
    @Override
    public void onDestroy() {
        // Unregistering has to come before sessionBroadcaster and eventBroadcaster are set to null
        // further down. registerCallbacks skips any broker that is already null, so doing it later
        // would leave both listeners attached to the singletons.
        registerCallbacks(false);
        // The reference is cleared under the same lock that the posted sync and init callbacks
        // hold while they check isActivityAlive. A callback therefore sees either a live activity
        // or a null reference, never one that is cleared halfway through its work.
        synchronized (lock) {
            Reference activityRef = this.activityRef;
            if (activityRef != null) {
                activityRef.clear();
                this.activityRef = null;
            }
        }
        // The pending timeout is removed so it cannot fire after release.
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
        if (imageLoader != null) {
            imageLoader.release();
        }
        sessionBroadcaster = null;
        bitmapCache = null;
        eventBroadcaster = null;
        if (progressAnimator != null) {
            progressAnimator.end();
        }
        if (preferences != null) {
            preferences.setCallback(null);
        }
        // The static last client id and entity token are cleared with every release.
        TwoFaSession.lastClientId = null;
        TwoFaSession.lastEntityToken = null;
    }

    /**
     * Attach the given activity to the loader and register the callbacks.
     *
     * @param handler activity hosting the SDK screens
     */
    @Override
    public void onResume(ActivityActionHandler handler) {
        if (handler == null) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) handler;
        // The reference is replaced only when the host is a different activity, for example one
        // recreated after a rotation.
        if (activity instanceof DrabedorSDKActivity && (this.activityRef == null || this.activityRef.get() != activity)) {
            this.activityRef = new WeakReference<>(activity);
        }
        if (this.activityRef != null) {
            // imageLoader is created in onCreate, so onResume must not run before it.
            imageLoader.attach((Activity) activityRef.get());
        }
        // A null notification is sent to the host every time the activity is attached.
        notifyListener(null);
        registerCallbacks(true);
    }

    /**
     * Schedule the loader release and unregister the callbacks.
     */
    @Override
    public void onPause() {
        // onPause only schedules the release, so onResume can attach the loader again.
        imageLoader.scheduleRelease();
        registerCallbacks(false);
    }

    /**
     * Forward the given data to the host listener.
     *
     * @param data event data to forward
     */
    private void notifyListener(Object data) {
        if (listener != null) {
            listener.onCommand(1253, data);
        }
    }

    /**
     * Save the flow state into the given bundle.
     *
     * @param outState for persisting data across screen rotation/app kill scenarios
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate when the state is restored.
        if (outState != null) {
            outState.putString("global_session_id", globalSessionId);
            outState.putString("session_id", sessionId);
            outState.putSerializable("CONFIG", config);
            outState.putBoolean("init_loading_state", initLoadingState);
            outState.putBoolean("progress_view_state", progressViewState);
            outState.putInt("fragment_load_state", fragmentLoadState);
        }
    }

    /**
     * Handle a command sent to the helper using command code and data.
     *
     * @param eventId event reference
     * @param payload event data that is packed for specific event
     * @return response for the command, if any
     */
    @Override
    public Object onCommand(int eventId, Object payload) {
        String errMsg = String.format("Error Log Code: %s - %s, Message: ", 3004, "hA");
        try {
            // Setting the listener and forwarding screen events are accepted with a null payload.
            // Codes 1252 and 1255 are queries that answer only when the payload is null. Every
            // other code needs a non-null payload.
            if (eventId == 1251) {
                listener = (HostCallback) payload;
                return null;
            } else if (eventId == 1254) {
                // A screen event arrives as {screen, event} and goes to the merchant's callback.
                if (payload instanceof String[]) {
                    String[] screenEvent = (String[]) payload;
                    CallbackDispatcher.getInstance().sendScreenEvent(globalSessionId, screenEvent[0], screenEvent[1]);
                }
                return null;
            } else if (payload == null) {
                if (eventId == 1252) {
                    return imageLoader;
                } else if (eventId == 1255) {
                    return globalSessionId;
                }
                return null;
            }
            String[] data;
            switch (eventId) {
                case 1250:
                    if (payload instanceof AssetRequest) {
                        imageLoader.submitRequest((AssetRequest) payload);
                    }
                    return null;
                case 1256:
                    data = (String[]) payload;
                    if (data.length == 2) {
                        handleCloseRequest(data[0], data[1]);
                    }
                    return null;
                case 1257:
                    // The new session id is also written into the intent, so a recreation that
                    // reads the intent picks up the updated id.
                    sessionId = payload.toString();
                    ((FragmentActivity) activityRef.get()).getIntent().putExtra("session_id", sessionId);
                    return null;
                case 1259:
                    data = (String[]) payload;
                    if (data.length == 3) {
                        handleServerError(data[0], data[1], data[2]);
                    }
                    return null;
                case 1260:
                    data = (String[]) payload;
                    // Boolean.parseBoolean returns true only for "true", ignoring case. Any other
                    // text hides the loader.
                    updateProgressView(Boolean.parseBoolean(data[0]), data[1]);
                    return null;
                default:
                    return null;
            }
        } catch (Exception pE) {
            errMsg += pE.getMessage();
            SdkUtils.logChunked(Log.ERROR, LOG_TAG, errMsg);
            handleServerError(errMsg + Log.getStackTraceString(pE), "MAH_HA", "ACTIVITY_INTERACTION_EXP");
        }

        return null;
    }
}
