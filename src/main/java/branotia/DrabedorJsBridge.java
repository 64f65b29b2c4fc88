/*
 * Bridges JavaScript in a merchant WebView to the native two-factor flow. setConfigObj must run
 * first: it builds the TwoFaSession that every JavaScript entry point except sendLog checks
 * through hasSession. The card and net banking entry points parse a JSON string into that shared
 * session, record an ENTRY metric and start DrabedorSDKActivity with the session. On failure they
 * report the error to the session's return URL and send a DISABLED result through
 * CallbackDispatcher. Work that touches the UI is posted with runOnUiThread, because WebView calls
 * JavaScript interface methods on a background thread.
 */
package branotia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.model.Config;
import com.drabedor.android.twofa.model.CustomerInfo;
import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class DrabedorJsBridge implements Serializable {

    public static final String TAG = DrabedorJsBridge.class.getSimpleName() + "-Drabedor";

    /**
     * The JavaScript entry points cast this to Activity, and launchSdkActivity starts the activity
     * only when it is one.
     */
    public final Context context;
    public final String referenceId;
    public final PrefStore prefStore;
    /**
     * Null until setConfigObj runs. It is then filled in place by each JavaScript call and handed
     * to the launched activity.
     */
    public TwoFaSession session;

    public DrabedorJsBridge(Context context, final PrefStore prefStore, final String globalSessionId,
                    WebView merchantWebView) {
        this.context = context;
        this.prefStore = prefStore;
        this.referenceId = globalSessionId;
        // Hands the merchant WebView to the shared WebViewBridge instance, so later code can reach
        // it without this object.
        WebViewBridge.getInstance().setWebView(merchantWebView);
    }

    /**
     * Set the Config object for Drabedor SDK.
     *
     * @param configObj Config object to be used by Drabedor SDK
     */
    public void setConfigObj(final Config configObj) {
        CustomerInfo customer = configObj.getCustomerInfo();
        // Partner info picks the five-argument create, otherwise the four-argument one. Both take
        // the phone number from the customer info, so the config must carry customer info.
        if (configObj.getPartnerInfo() == null) {
            // Create Config Object
            session = TwoFaSession.create(configObj.getId(),
                    configObj.getToken(),
                    configObj.getMerchantCustomerId(),
                    customer.getPhone());
        } else {
            session = TwoFaSession.create(configObj.getId(),
                    configObj.getToken(),
                    configObj.getMerchantCustomerId(),
                    customer.getPhone(),
                    configObj.getPartnerInfo());
        }
        session.setCustomerInfo(customer);
        session.setOrderInfo(configObj.getOrderInfo());

        // sandbox only when the config asks for it, production otherwise
        if (SdkUtils.hasText(configObj.getSDKMode())
                && configObj.getSDKMode().trim().equalsIgnoreCase("sandbox"))
            session.setSdkMode(configObj.getSDKMode());
        else
            session.setSdkMode("production");
        // Stores the chosen environment in prefStore, after the mode has been settled.
        SdkUtils.setEnvironment(prefStore, session.getSdkMode());
    }

    public TwoFaSession getConfigInfo() {
        return session;
    }

    @JavascriptInterface
    public void performCardAuth(final String cardDetails) {
        Log.i(TAG, "Inside pCA");
        final Activity activity = (Activity) context;
        if (!hasSession()) return;

        // A fresh id per call ties together the ENTRY metric, any error metric and the launched
        // activity.
        final String FUNC_NAME = "CARD_AUTH", sessionId = UUID.randomUUID().toString();
        try {
            // true makes the parser read cardObj instead of netBankingObj.
            fillSessionFromJson(cardDetails, true);
            MetricsReporter.getInstance().trackEvent(activity, prefStore, session,
                referenceId, sessionId, FUNC_NAME, "ENTRY");
            launchSdkActivity(sessionId);
        } catch (Exception ex) {
            // Reported as a card flow, so neither the net banking nor the login page flag is set.
            reportJsError(activity, sessionId, "pCA", FUNC_NAME, false, false, ex);
        }
    }

    @JavascriptInterface
    public void performNetBankingLoginAuth(final String clientInfo) {
        Log.i(TAG, "Inside pNBLA");
        final Activity activity = (Activity) context;
        if (!hasSession()) return;
        final String FUNC_NAME = "NB_LOGIN", sessionId = UUID.randomUUID().toString();

        try {
            // Same parsing as card auth but with the net banking object. The entry point value
            // separates this flow from performNetBankingAuth.
            fillSessionFromJson(clientInfo, false);
            session.setEntryPoint("login_page");

            MetricsReporter.getInstance().trackEvent(activity, prefStore, session,
                referenceId, sessionId, FUNC_NAME, "ENTRY");
            launchSdkActivity(sessionId);
        } catch (Exception ex) {
            // Both flags set: a net banking error raised from the login page.
            reportJsError(activity, sessionId, "pNBLA", FUNC_NAME, true, true, ex);
        }
    }

    @JavascriptInterface
    public void performNetBankingAuth(final String bankDetails) {
        Log.i(TAG, "Inside pNBA");
        final Activity activity = (Activity) context;
        if (!hasSession()) return;
        final String FUNC_NAME = "NB_AUTH", sessionId = UUID.randomUUID().toString();

        try {
            fillSessionFromJson(bankDetails, false);
            // Same parsing as the login flow. Only the entry point and the error flags below tell
            // the two apart.
            session.setEntryPoint("accounts_page");

            MetricsReporter.getInstance().trackEvent(activity, prefStore, session,
                referenceId, sessionId, FUNC_NAME, "ENTRY");
            launchSdkActivity(sessionId);
        } catch (Exception ex) {
            reportJsError(activity, sessionId, "pNBA", FUNC_NAME, true, false, ex);
        }
    }

    /**
     * Checks the session's phone number against a salted hash from JavaScript and returns true
     * only on a match. When showError is 1, it also records a metric and, on any failure, sends a
     * DISABLED result with PHONE_NUM_MISMATCH.
     */
    @JavascriptInterface
    public boolean performPhoneNumCheck(final String phoneHash, int algorithm, final String salt,
            int showError) {

        if (!hasSession()) return false;

        final String PASS = "PHONE_COMPARISON_SUCCESS", FAIL = "PHONE_COMPARISON_FAILED",
            ERROR = "PHONE_COMPARISON_ERROR", OPERATION = "PHONE_COMPARISON_OPERATION";
        String logErrorText = "";
        boolean isSuccess = false;
        // Starts as FAIL, becomes PASS on a match and ERROR when hashing throws, so each outcome
        // has its own metric name.
        String eventName = FAIL;

        try {
            // perform phone number hash check
            isSuccess = SdkUtils.matchesSaltedHash(phoneHash, session.getPhoneNumber(),
                    salt, HashAlgorithm.fromCode(algorithm));
            if (isSuccess) eventName = PASS;
        } catch (Exception ex) {
            eventName = ERROR;
            logErrorText = String.format("Error Log Code: %s - %s, Message: ", 3013, "pPNC")
                + ex.getMessage();
            SdkUtils.logChunked(Log.ERROR, TAG, logErrorText);
            // The stack trace is added only after logging, so it reaches the metric but not
            // logcat.
            logErrorText += Log.getStackTraceString(ex);
        } finally {
            // Derived again from eventName so that the exception path always returns false.
            isSuccess = PASS.equalsIgnoreCase(eventName);
            if (showError == 1) {
                final Activity activity = (Activity) context;
                MetricsReporter.getInstance().trackEvent(activity, prefStore, session,
                    referenceId, UUID.randomUUID().toString(), OPERATION, eventName,
                    "event_data", SdkJsonHelper.buildErrorJson(logErrorText));
                if (!isSuccess && activity != null) {
                    activity.runOnUiThread(() -> CallbackDispatcher.getInstance().sendResult(referenceId,
                        "DISABLED", null, "BANK", BranotiaCallbackInfo.PHONE_NUM_MISMATCH,
                        activity.getString(R.string.mk_2fa_phone_hash_mismatch)));
                }
            }
        }

        return isSuccess;
    }

    /**
     * Returns a JSON string describing the SDK and host app, or null before setConfigObj.
     */
    @JavascriptInterface
    public String getSDKInfo() {
        if (!hasSession()) return null;
        JSONObject nativeConfig = new JSONObject();
        try {
            // The merchant id is included only for flow type 1 and when the client id has text.
            if (session != null && session.getFlowType() == 1
                && SdkUtils.hasText(session.getClientId())) {
                // put merchant id also
                nativeConfig.put("merchantId", session.getClientId());
            }
            nativeConfig.put("drabedorSdkVersion", "5.1.5");
            final String[] appVersionInfo = SdkUtils.getAppVersionInfo(context);
            JSONObject jsonAppVersion = new JSONObject();
            // App version fields are added only when exactly two values come back; otherwise an
            // empty object is sent.
            if (appVersionInfo.length == 2) {
                jsonAppVersion.put("versionName", appVersionInfo[0]);
                jsonAppVersion.put("versionCode", appVersionInfo[1]);
            }
            nativeConfig.put("merchantAppVersion", jsonAppVersion);
            nativeConfig.put("platform", "Android");
            // Taken from the global SdkConfig flag, not from the session's own sdkMode.
            if (SdkConfig.productionMode)
                nativeConfig.put("sdkMode", "production");
            else
                nativeConfig.put("sdkMode", "sandbox");
            nativeConfig.put("osVersion", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            // On a JSON error the fields added so far are still returned.
            SdkUtils.logException(TAG, e);
        }
        return nativeConfig.toString();
    }

    /**
     * Expects a JSON object with an integer "type" and an object "payload". The payload is tagged
     * with reference_id and forwarded to the merchant's callback on the UI thread. Malformed input
     * or a missing payload throws, and is only logged.
     */
    @JavascriptInterface
    public void notifyCallback(final String callbackStr) {
        if (!hasSession()) return;
        try {
            if (SdkUtils.hasText(callbackStr)) {
                JSONObject callbackObj = new JSONObject(callbackStr);
                if (callbackObj.has("type")) {
                    final int type = callbackObj.getInt("type");
                    final JSONObject payloadObj = callbackObj.getJSONObject("payload");

                    if (!JSONObject.NULL.equals(payloadObj)) {
                        payloadObj.put("reference_id", referenceId);
                        // Callbacks to merchants
                        final Activity activity = (Activity) context;
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                CallbackDispatcher.getInstance().sendInfo(type, payloadObj);
                            });
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SdkUtils.logException(TAG, ex);
        }
    }

    /**
     * Unlike the other entry points, this runs without a session. Messages at or above the stored
     * level threshold, which defaults to 0, are written to logcat. Level 2 messages are also sent
     * as screen events with an "SCR-" prefix. Example: with a threshold of 1, level 0 is dropped
     * and level 2 is both logged and tracked.
     */
    @JavascriptInterface
    public void sendLog(final String logInfoStr) {

        if (logInfoStr != null) {
            try {
                int jsLogState = prefStore.getInt("branotia_pref_mk_js_log_state", 0);
                JSONObject logInfoObj = new JSONObject(logInfoStr);
                if (!JSONObject.NULL.equals(logInfoObj)) {
                    int logLevel = logInfoObj.optInt("level");
                    if (logLevel >= jsLogState) {
                        String msg = logInfoObj.optString("msg");
                        SdkUtils.logChunked(Log.ERROR, TAG + "-scr", msg);
                        if (logLevel == 2)
                            MetricsReporter.getInstance().trackScreenEvent((Activity) context,
                              prefStore, session, referenceId, null, "SCR-" + msg);
                    }
                }
            } catch (Exception ex) {
                String logErrorText = String.format("Error Log Code: %s - %s, Message: ", 3013, "sL")
                  + "Error in logging - " + ex.getMessage();
                SdkUtils.logChunked(Log.ERROR, TAG, logErrorText);
                // Logging failures are reported as screen events with their stack trace instead of
                // being thrown back to JavaScript.
                MetricsReporter.getInstance().trackScreenEvent((Activity) context,
                  prefStore, session, referenceId, null, logErrorText + Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Gate for the JavaScript entry points: returns false and logs until setConfigObj has built a
     * session.
     */
    public final boolean hasSession() {
        if (session == null) {
            Log.e(TAG, "Drabedor 2FA Config object is null");
            return false;
        }
        return true;
    }

    /**
     * Copies the JSON into the shared session. callback, bankObj, txnObj, disabledMerchantList and
     * fromIframe are required, and a missing one throws JSONException after the earlier fields are
     * already set. phoneObj, cardObj or netBankingObj, and mkData are optional.
     */
    public final void fillSessionFromJson(final String json, boolean isCard) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        session.setReturnUrl(jsonObject.getString("callback"));

        Object jsonNull = JSONObject.NULL;
        JSONObject bankObj = jsonObject.getJSONObject("bankObj");
        if (!jsonNull.equals(bankObj)) {
            // optInt leaves bank and provider at 0 when the keys are absent.
            session.setBankId(bankObj.optInt("bank"));
            session.setProviderId(bankObj.optInt("provider"));
        }

        JSONObject txnObj = jsonObject.getJSONObject("txnObj");
        if (!jsonNull.equals(txnObj)) {
            session.setBankTxnId(txnObj.getString("bankTxnId"));
            session.setAmount(txnObj.getLong("amount"));
            session.setBankCustomData(txnObj.getString("bankCustomData"));
            session.setCurrencyExponent(txnObj.getInt("currencyExponent"));
            int currencyCode = txnObj.getInt("currencyCode");
            // The numeric currency code is turned into a CurrencyCode before it is stored.
            session.setCurrencyCode(CurrencyCode.fromNumericCode(currencyCode));
            session.setTxnTimeout(txnObj.getInt("txnTimeout"));
        }

        JSONObject phoneObj = jsonObject.optJSONObject("phoneObj");
        // optJSONObject returns null when the key is missing or not an object, so the null test
        // covers an absent phoneObj.
        if (phoneObj != null && !phoneObj.equals(jsonNull)) {
            session.setPhoneNumHash(phoneObj.getString("phoneNumHash"));
            session.setPhoneNumHashAlg(HashAlgorithm.fromCode(phoneObj.getInt("phoneNumHashAlg")));
            session.setPhoneNumSalt(phoneObj.getString("phoneNumSalt"));
        }

        if (isCard) {
            JSONObject cardObj = jsonObject.optJSONObject("cardObj");
            if (cardObj != null && !cardObj.equals(jsonNull)) {
                session.setCardId(cardObj.getString("cardId"));
                session.setPaymentType(PaymentType.fromCode(cardObj.getInt("cardType")));
                session.setAlias(cardObj.getString("cardAlias"));
                session.setCardScheme(cardObj.getInt("cardScheme"));
            }
        } else {
            JSONObject netBankingObj = jsonObject.optJSONObject("netBankingObj");
            if (netBankingObj != null && !netBankingObj.equals(jsonNull)) {
                session.setNetBankingAccountId(netBankingObj.getString("netBankingAcctId"));
                session.setAlias(netBankingObj.getString("netBankingAcctAlias"));
                session.setNetBankingAccountPrefix(netBankingObj.getString("netBankingAcctPrefix"));
            }
            // Net banking always sets the payment type, even when netBankingObj is absent.
            session.setPaymentType(PaymentType.NET_BANKING);
        }

        session.setDisabledMerchantList(jsonObject.getString("disabledMerchantList"));
        // This only ever sets fromIframe; a 0 never clears a value set earlier.
        if (jsonObject.getInt("fromIframe") == 1)
            session.setFromIframe(true);
        // optString gives an empty string when mkData is missing.
        session.setMkData(jsonObject.optString("mkData"));
        session.setAuthType(AuthType.AUTH_PAY);
    }

    /**
     * Logs the failure and records a JS_BRIDGE_ERR metric with the stack trace. When the session
     * has a return URL, it then posts to the UI thread an UNKNOWN_ERROR to that URL and a DISABLED
     * result with code 8021 to the merchant callback. A null ex adds no message text.
     */
    public final void reportJsError(Activity activity, String sessionId, String methodName,
                               String eventName, boolean isNetBanking, boolean isLoginPage, Exception ex) {
        String logErrorText = String.format("Error Log Code: %s - %s, Message: ", 3013, methodName)
            + " JS Method Error:" + (ex != null ? ex.getMessage() : "");
        SdkUtils.logChunked(Log.ERROR, TAG, logErrorText);
        MetricsReporter.getInstance().trackEvent(activity, prefStore, session,
                referenceId, sessionId, eventName, "JS_BRIDGE_ERR",
                "event_data", SdkJsonHelper.buildErrorJson(logErrorText + Log.getStackTraceString(ex)));
        if (SdkUtils.hasText(session.getReturnUrl()) && activity != null) {
            activity.runOnUiThread(() -> {
                SessionInfo sessionInfo = SdkUtils.buildBankLoginRequest(isNetBanking, isLoginPage,
                  ErrorCode.UNKNOWN_ERROR, activity.getString(R.string.mk_2fa_internal_error));
                SdkUtils.dispatchOperation(session.getReturnUrl(), sessionInfo,
                        session.isFromIframe(), session.getScriptTemplate(),
                        SdkUtils.getWebPaymentUrls(session));

                // send error callback
                CallbackDispatcher.getInstance().sendResult(referenceId, "DISABLED", null,
                    "BANK", 8021, activity.getString(R.string.mk_2fa_internal_error));
            });
        }
    }

    /**
     * Does nothing unless the context is an Activity. The activity receives the whole session as
     * the "CONFIG" extra, together with the global and per-call session ids.
     */
    public final void launchSdkActivity(final String sessionId) {
        if (context != null && (context instanceof Activity)) {
            // remember the ids for the launched activity
            TwoFaSession.lastClientId = session.getClientId();
            TwoFaSession.lastEntityToken = session.getEntityToken();
            final Activity activity = (Activity) context;
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity, DrabedorSDKActivity.class);
                // CLEAR_TOP closes any activities above an existing instance in the task.
                // NO_ANIMATION, together with overridePendingTransition(0, 0), suppresses the
                // transition.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("CONFIG", session);
                intent.putExtra("global_session_id", referenceId);
                intent.putExtra("session_id", sessionId);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            });
        }
    }
}
