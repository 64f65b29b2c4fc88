/*
 * Sets up Drabedor 2FA in an Android app along one of two paths. The init path ties the SDK to a
 * caller's WebView. It checks the device, builds a JavaScript bridge with a fresh global session
 * id and registers it on the WebView. When a Config is given, it validates it and starts the
 * transaction flow through setConfig. The create path instead prepares an Intent for
 * DrabedorSDKActivity, which start() launches later for one operation. Both paths consume a
 * version string stashed by the initHybrid methods, register a callback with the shared
 * CallbackDispatcher, and use sneakyThrow to pass checked exceptions out unchecked.
 */
package com.drabedor.android.twofa.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.drabedor.android.twofa.enums.BranotiaOperationType;
import com.drabedor.android.twofa.exceptions.MissingDataException;
import com.drabedor.android.twofa.exceptions.MissingPermissionExceptions;
import com.drabedor.android.twofa.exceptions.PlatformNotSupportedException;
import com.drabedor.android.twofa.model.Config;
import com.drabedor.android.twofa.model.CustomerInfo;
import com.drabedor.android.twofa.model.OrderInfo;
import com.drabedor.android.twofa.model.PartnerInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import branotia.core.data.MKCryptoException;
import branotia.CallbackDispatcher;
import branotia.MetricsReporter;
import branotia.DrabedorJsBridge;
import branotia.PrefStore;
import branotia.SdkJsonHelper;
import branotia.SdkUtils;

public final class BranotiaSDK {
    private final static String TAG = BranotiaSDK.class.getSimpleName() + "-Drabedor";
    private final static String DRABEDOR_ACTION = "action";
    private final static String MERCHANT_CUSTOMER_ID = "merchant_customer_id";
    private final static String GLOBAL_SESSION_ID = "global_session_id";
    private final static String SESSION_ID = "session_id";
    /**
     * Static and shared by every caller. It is set by initHybridSDK or initHybridSDKOperation,
     * then copied into SdkJsonHelper.extraVersionInfo and cleared by the next init or create, so
     * it applies to one initialisation only.
     */
    private static String hybridSdkDetail;

    /**
     * Weak, so the SDK does not keep the activity alive. Methods read it on each use: setConfig
     * fails and start releases the secondary callback when it has been collected.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Set only on the init path. Instances built by create keep null here, so setConfig on them
     * throws PlatformNotSupportedException.
     */
    private DrabedorJsBridge branotiaJsIfc = null;

    /**
     * A new random UUID per instance, passed to the bridge, the transaction flow and error reports
     * for that instance.
     */
    private String globalSessionId;
    /**
     * Built only on the create path, and launched by start().
     */
    private Intent intent;

    /**
     * @method initHybridSDK  SDK initialisation details(Hybrid SDK)
     * Stores the hybrid sdk detail and then initialises the SDK
     * @param version hybrid sdk detail
     */
    public static BranotiaSDK initHybridSDK( @NonNull  Activity activity, Config configInfo,  @NonNull WebView webView, String version,
                                               BranotiaCallback callback) throws MissingDataException {
        // A null or blank version fails with MKH101 before anything changes; otherwise the value
        // is stashed for init to attach to the SDK's version info.
        if (SdkUtils.isNullOrBlank(version)) {
            throw new MissingDataException("MKH101", "Hybrid sdk detail missing");
        }
        hybridSdkDetail = version;
        return ( init (  activity,  configInfo,  webView,callback));
    }

    public static synchronized BranotiaSDK initHybridSDKOperation( Activity activity,  BranotiaOperationType operation,  String merchantCustomerId,  String version,
                                                     BranotiaCallback callback) throws MissingDataException {
        // Performs the same check as initHybridSDK, but here the stashed value is consumed by
        // create, which runs under the same class lock this method holds.
        if (SdkUtils.isNullOrBlank(version)) {
            throw new MissingDataException("MKH101", "Hybrid sdk detail missing");
        }
        hybridSdkDetail = version;
        return ( create(  activity,  operation,  merchantCustomerId, callback));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static BranotiaSDK init( @NonNull Activity activity,  Config configInfo,  @NonNull WebView webView) {
        // Passes null as the callback, which is then handed to
        // CallbackDispatcher.setPrimaryCallback like any other.
        return init(activity, configInfo, webView, null);
    }

    /**
     * @method initDrabedor2FASDK  SDK initialisation
     * Enables JavaScript on the webview and registers the Drabedor JavaScript interface on it
     * @param configInfo  (Data which is given by the merchant), may be null
     * @param callback    callback for SDK results, may be null
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static BranotiaSDK init( @NonNull Activity activity,  Config configInfo,  @NonNull WebView webView,
                                     BranotiaCallback callback) {
        // init, create and setConfig all take the BranotiaSDK class lock, so their preference,
        // bridge and dispatcher steps do not interleave.
        try {
            synchronized (BranotiaSDK.class) {
                PrefStore prefHelper = null;
                Log.i(TAG + " Entry point", "In initDrabedor2FASDK");

                try {

                    prefHelper = PrefStore.getInstance(activity); // preference helper to store preferences

                    if (prefHelper == null)
                        throw new Exception( "Pref Helper is Empty");

                    PrefStore.migratePreferences(activity);

                    // On a rooted device, stored preferences are wiped before failing. The
                    // always-finish check below fails without clearing anything.
                    if( SdkUtils.isDeviceRooted(activity)) {
                        prefHelper.clear();
                        throw new PlatformNotSupportedException(
                                "Device is rooted. Cannot initialize Drabedor 2FA SDK");
                    }

                    if( SdkUtils.isAlwaysFinishActivitiesEnabled(activity)) {
                        throw new PlatformNotSupportedException(
                                "Always finish activities enabled. Cannot initialize Drabedor 2FA SDK");
                    }

                    // Consumes the value stashed by initHybridSDK once. A plain init after that
                    // sees null and leaves extraVersionInfo as it was last set.
                    if (SdkUtils.hasText(hybridSdkDetail)) {
                        SdkJsonHelper.extraVersionInfo = hybridSdkDetail;
                        hybridSdkDetail = null;
                    }

                    // The constructor runs initSDK, which throws on API levels below 23 and
                    // otherwise creates the bridge and global session id used below.
                    BranotiaSDK branotiaSDK = new BranotiaSDK(activity, prefHelper, webView);
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);

                    boolean setUserAgent = true;
                    if (configInfo != null) {
                        // Passing true suppresses setConfig's own error report. A failure there
                        // reaches the catch below, which reports it once as M_INIT.
                        branotiaSDK.setConfig(configInfo, true);
                        // The token is appended by default and skipped only when the config opts
                        // out; with no config it is always appended.
                        setUserAgent = !configInfo.isDisableBranotiaUserAgent();
                    }

                    if (setUserAgent) {
                        setMK2FAUserAgent(webSettings);
                    }
                    // Removing first replaces any bridge that an earlier init registered on the
                    // same WebView under this name.
                    webView.removeJavascriptInterface("BranoTia_Android");
                    webView.addJavascriptInterface(branotiaSDK.branotiaJsIfc, "BranoTia_Android");
                    // This line runs only when every step above has succeeded, so a failed init
                    // never registers its callback.
                    CallbackDispatcher.getInstance().setPrimaryCallback(callback);
                    return branotiaSDK;
                } catch( Exception ex) {
                    // Formats to "Error Log Code: 3001 - i, Message: "; sendErrorLog appends the
                    // exception text to it.
                    String errorLog = String.format("Error Log Code: %s - %s, Message: ",
                            3001, "i");
                    SdkUtils.logErrorWithException(TAG, errorLog, ex);
                    // No global session id is passed here. With a null config, or one lacking id
                    // or token, no report is sent.
                    sendErrorLog(activity, prefHelper, configInfo, null, "M_INIT", null, errorLog, ex);
                    // Crypto failures surface as PlatformNotSupportedException with the cause
                    // kept; any other exception is rethrown as is.
                    if (ex instanceof MKCryptoException) {
                        throw new PlatformNotSupportedException("Unable to initialize Drabedor 2FA: " + ex.getMessage(), ex);
                    }
                    throw ex;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    public static String getBranotiaUserAgent() {
        // E.g. "BranoTia/<sdk version> (Android 33)" on API level 33.
        return "BranoTia/" + getSDKVersion() + " (Android " + Build.VERSION.SDK_INT + ")";
    }

    public static void setBranotiaUserAgent(WebView webView) {
        // Applies the token regardless of a config's opt-out flag, using the same
        // strip-then-append step that init uses.
        setMK2FAUserAgent(webView.getSettings());
    }

    public static String removeDuplicatesFromUserAgent(String userAgent) {
        return SdkUtils.stripUserAgentSuffix(userAgent);
    }

    /**
     * The current string passes through stripUserAgentSuffix first, then the BranoTia token is
     * appended after one space.
     */
    private static void setMK2FAUserAgent(WebSettings webSettings) {
        webSettings.setUserAgentString(removeDuplicatesFromUserAgent(webSettings.getUserAgentString()) + " " + getBranotiaUserAgent());
    }

    /**
     *
     * @method create prepares launching the screen of another operation
     * @param activity passing activity
     * @param operation the operation to be performed
     * @param merchantCustomerId
     *
     */
    public static synchronized BranotiaSDK create( Activity activity,  BranotiaOperationType operation,  String merchantCustomerId) {
        return create( activity,  operation,  merchantCustomerId, null);
    }

    public static synchronized BranotiaSDK create( Activity activity,  BranotiaOperationType operation,  String merchantCustomerId,
                                                     BranotiaCallback callback) {
        try {
            // Formats to "Error Log Code: 3001 - c, Message: ". This path only logs it and sends
            // no metrics report.
            String errorLog = String.format("Error Log Code: %s - %s, Message: ",
                    3001, "c");
            try {
                //Initialization
                PrefStore prefHelper = PrefStore.getInstance(activity); // preference helper to store preferences
                if (prefHelper == null)
                    throw new Exception( "Pref Helper is Empty");

                PrefStore.migratePreferences(activity);

                // Same rooted-device handling as init, but create does not check the
                // always-finish-activities setting.
                if( SdkUtils.isDeviceRooted(activity)) {
                    prefHelper.clear();
                    throw new PlatformNotSupportedException(
                            "Device is Rooted. Cannot perform Drabedor 2FA operation");
                }
                if (SdkUtils.hasText(hybridSdkDetail)) {
                    SdkJsonHelper.extraVersionInfo = hybridSdkDetail;
                    hybridSdkDetail = null;
                }
                // Builds the launch Intent through initSDKOperation; nothing starts until start()
                // is called.
                BranotiaSDK branotiaSDK = new BranotiaSDK( activity, operation, merchantCustomerId);
                // Registered through setSecondaryCallback, which is separate from init's
                // setPrimaryCallback.
                CallbackDispatcher.getInstance().setSecondaryCallback(callback);
                return branotiaSDK;
            } catch( MKCryptoException ex) {
                SdkUtils.logErrorWithException(TAG, errorLog, ex);
                throw new PlatformNotSupportedException(errorLog + ex.getMessage(), ex);
            } catch( Exception ex) {
                SdkUtils.logErrorWithException(TAG, errorLog, ex);
                throw ex;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

  @Deprecated
  public static boolean isRooted() {
        // Uses hasRootIndicators, a different SdkUtils check from the isDeviceRooted call that
        // init and create rely on.
        Log.i(TAG + " Entry point", "In isRooted");
        return SdkUtils.hasRootIndicators();
    }

    /**
    * @method init inits the BranoTia SDK with the given webview
     */
    private BranotiaSDK(Activity activity, PrefStore prefStore, WebView webView) {
        // A null activity ends construction with NullPointerException; otherwise initSDK does the
        // setup.
        this.activityRef = new WeakReference<>(activity);
        if (activity != null)
            initSDK(activity,prefStore, webView);
        else
            throw new NullPointerException("rootActivity is null");
    }

    /**
     *  @method create prepares an individual operation
      */
    private BranotiaSDK( Activity activity,  BranotiaOperationType operation,  String merchantCustomerId) {
        this.activityRef = new WeakReference<>(activity);
        if (activity != null)
            initSDKOperation(activity, operation, merchantCustomerId);
        else
            throw new NullPointerException("rootActivity is null");
    }

    /*
    * @method validateConfigProperties validation of BranoTia details
    * @param Config object   id, token, merchant customer id, customer and order details
     */
    private static boolean validate( Config configInfo) {
        // Checks run in a fixed order and only the first failure is thrown, so a config missing
        // both id and token reports MK101 alone. The method returns true or throws; it never
        // returns false.
        try {
            if (configInfo != null) {
                if (SdkUtils.isNullOrBlank(configInfo.getId()))
                    throw new MissingDataException("MK101", "Drabedor 2FA ID missing");
                if (SdkUtils.isNullOrBlank(configInfo.getToken()))
                    throw new MissingDataException("MK102", "Drabedor 2FA token missing");
                if (SdkUtils.isNullOrBlank(configInfo.getMerchantCustomerId()))
                    throw new MissingDataException("MK103", "Merchant Customer ID missing");
                CustomerInfo customerInfo = configInfo.getCustomerInfo();
                if (customerInfo != null) {
                    // A blank first name or email, and a null last name, are replaced with empty
                    // strings. Each replacement edits the stored copy and then calls
                    // setCustomerInfo, which stores a fresh copy, so later checks read
                    // configInfo.getCustomerInfo() rather than the local variable.
                    if (SdkUtils.isNullOrBlank(customerInfo.getFirstName())) {
                        customerInfo.setFirstName("");
                        configInfo.setCustomerInfo(customerInfo);
                    }
                    // Only null is replaced here; a blank last name is kept as given.
                    if (configInfo.getCustomerInfo().getLastName() == null){
                        customerInfo.setLastName("");
                        configInfo.setCustomerInfo(customerInfo);
                    }
                    if (SdkUtils.isNullOrBlank(configInfo.getCustomerInfo().getEmail())){
                        customerInfo.setEmail("");
                        configInfo.setCustomerInfo(customerInfo);
                    }
                    // At least one of the plain or encrypted phone must have text. A plain phone,
                    // when given, must start with "+91" after trimming and be exactly 13
                    // characters, which is the prefix plus ten more. An encrypted phone is not
                    // format-checked.
                    if (SdkUtils.isNullOrBlank(configInfo.getCustomerInfo().getPhone()) && SdkUtils.isNullOrBlank(configInfo.getCustomerInfo().getEncryptedPhone())){
                        throw new MissingDataException("MK107", "Customer phone number missing");
                    }
                    else if (!SdkUtils.isNullOrBlank(configInfo.getCustomerInfo().getPhone()) && (!configInfo.getCustomerInfo().getPhone().trim()
                            .startsWith("+91") || (configInfo.getCustomerInfo().getPhone()
                            .trim()
                            .length()) != 13)){
                        throw new MissingDataException("MK108", "Customer phone number not in the right format (+91XXXXXXXXXX)");
                    }
                } else {
                    throw new MissingDataException("MK110", "CustomerInfo missing");
                }

                // Order info is required and must have a non-blank order id.
                OrderInfo orderInfo = configInfo.getOrderInfo();
                if (orderInfo == null || SdkUtils.isNullOrBlank(orderInfo.getOrderId())) {
                    throw new MissingDataException("MK109", "Order ID missing");
                }
                // Partner merchant details are checked only when they are given
                PartnerInfo parInfo = configInfo.getPartnerInfo();
                if (parInfo != null) {
                    if (SdkUtils.isNullOrBlank(parInfo.getMerchantId())) {
                        throw new MissingDataException("MK111", "Partner merchant id missing");
                    }
                    if (SdkUtils.isNullOrBlank(parInfo.getMerchantName())) {
                        throw new MissingDataException("MK112", "Partner merchant name missing");
                    }
                }
                return true;
            } else
                throw new MissingDataException("MK100", "Drabedor 2FA Config details missing");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * @method check2faRequirements Check if all the requirements for Drabedor 2FA are satisfied
     * Minimum SDK version 23
     * @return true if all requirements are satisfied
     * @throws PlatformNotSupportedException if Drabedor 2FA cannot run on this platform
     */
    @SuppressLint("ObsoleteSdkInt")
    private static boolean check2faRequirements() throws PlatformNotSupportedException {
        // Build.VERSION_CODES.M is API level 23; below it the SDK refuses to run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new PlatformNotSupportedException( "Minimum SDK Version 23 required");
        }
        return true;
    }

    /**
     * Never throws: on an older API level the exception is logged and false is returned.
     */
    public static boolean isSupportedPlatform() {
        Log.i(TAG + " Entry point", "In isSupportedPlatform");
        try {
            return (check2faRequirements());
        } catch( Exception ex) {
            SdkUtils.logErrorWithException(TAG, "Error in isSupportedPlatform BranoTia SDK: ", ex);
        }
        return false;
    }

    // @required Permissions
    @NonNull
    public static String[] getRequiredPermissions() {
        // The list is empty, so hasAllRequiredPermissions always returns true and
        // getMissingPermissions returns an empty array.
        return new String[]{};
    }

    // @hasAllPermissions -method to check if the permissions required by SDK is granted
    // @returns true if  all permissions required by the SDK are granted false if not
    public static boolean hasAllRequiredPermissions(Context context) {
        return hasPermissionsFor(context, getRequiredPermissions());
    }

    // @hasPermissionsFor
    // @ returns true if all given permissions are granted in context
    public static boolean hasPermissionsFor(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array yields true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // @getMissingPermissions
    // @returns missing permission as string
    @NonNull
    public static String[] getMissingPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    // Deprecated; getSDKVersion() below should be called instead
    @Deprecated
    public static String getSDKVersion(Context context) {
        // The context is not used.
        return getSDKVersion();
    }

    public static String getSDKVersion() {
        return SdkUtils.getSdkVersion();
    }

    public static List<BranotiaOperationType> getAvailableBranotiaOperations(Context context) {
        return SdkUtils.getAvailableOperations(context);
    }

    /**
     * @method initSDK If requirements are satisfied, it inits the Drabedor 2FA SDK
     */
    private void initSDK(Activity activity,PrefStore prefStore, WebView webView) {
        try {
            // check2faRequirements either returns true or throws, so a call that gets past it
            // always leaves the session id and bridge set.
            if (check2faRequirements()) {
                // Create a new global session id for this SDK instance
                this.globalSessionId = UUID.randomUUID().toString();
                branotiaJsIfc = new DrabedorJsBridge(activity, prefStore,  globalSessionId, webView);
            }
            // Permissions are checked only after the bridge exists; with the empty required list
            // this check never throws.
            if (!hasAllRequiredPermissions(activity)) {
                throw new MissingPermissionExceptions(getMissingPermissions(activity));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void initSDKOperation( Activity activity,  BranotiaOperationType operation,  String merchantCustomerId) {
        try {
            if (check2faRequirements()) {
                this.globalSessionId = UUID.randomUUID().toString();
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing DrabedorSDKActivity forward and closes
                // the activities above it, instead of stacking a new instance.
                intent = new Intent(activity, DrabedorSDKActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // operation must be non-null, because its label is read here. The action extra
                // carries that label, for example "Disable Biometrics".
                intent.putExtra(DRABEDOR_ACTION, operation.getValue());
                intent.putExtra(GLOBAL_SESSION_ID, globalSessionId);
                // Each Intent also gets its own session id, distinct from the instance's global
                // one.
                intent.putExtra(SESSION_ID, UUID.randomUUID().toString());
                intent.putExtra(MERCHANT_CUSTOMER_ID, merchantCustomerId);
            }
            if (!hasAllRequiredPermissions(activity)) {
                throw new MissingPermissionExceptions(getMissingPermissions(activity));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * @method sendConfig passes the config data to Drabedor SCA
     * @param configInfo  Config for merchant used transaction operation
     */
    public void setConfig( @NonNull  Config configInfo) {
        // Public calls report failures through sendErrorLog, unlike the call made from init.
        setConfig(configInfo, false);
    }

    private void setConfig(@NonNull Config configInfo, boolean ignoreMetric) {
        try {
            PrefStore sPrefStore = null;
            // The activity is read once; if it has been collected, the call fails with
            // PlatformNotSupportedException.
            Activity activity = activityRef.get();
            String errorLog = String.format("Error Log Code: %s - %s, Message: ",
                    3001, "sC");

            synchronized (BranotiaSDK.class) {
                try {
                    if (activity != null) {
                        // The bridge exists only on instances built by init.
                        if (branotiaJsIfc != null) {
                            sPrefStore = PrefStore.getInstance(activity); // preference helper to store preferences
                            if (sPrefStore == null)
                                throw new Exception( "Pref Helper is Empty");
                            // validate throws on any problem, so this branch runs whenever it
                            // returns.
                            if (validate(configInfo)) {
                                branotiaJsIfc.setConfigObj(configInfo);
                                // The flow receives the config as the bridge holds it after
                                // setConfigObj, together with this instance's global session id.
                                SdkUtils.launchTransactionFlow(activity, sPrefStore,
                                        branotiaJsIfc.getConfigInfo(),
                                        globalSessionId);
                            }
                        } else {
                            throw new PlatformNotSupportedException(
                                    "Drabedor 2FA SDK is not initialized properly");
                        }
                    } else {
                        throw new PlatformNotSupportedException(
                                "Activity instance unavailable");
                    }
                } catch( MissingDataException ex) {
                    // Every failure branch releases the primary callback before reporting and
                    // rethrowing.
                    CallbackDispatcher.releasePrimary();
                    if (!ignoreMetric)
                        sendErrorLog(activity,sPrefStore, configInfo, globalSessionId,
                                "M_SC", "DATA_MISSING", errorLog, ex);
                    // Missing data is logged as its code and message through logChunked, then
                    // rethrown unchanged.
                    SdkUtils.logChunked(Log.ERROR, TAG, errorLog + " code - "
                            + ex.getErrorCode() + ", message - "
                            + ex.getErrorMessage());
                    throw ex;
                } catch( MKCryptoException ex) {
                    CallbackDispatcher.releasePrimary();
                    if (!ignoreMetric)
                        sendErrorLog(activity,sPrefStore, configInfo, globalSessionId,
                                "M_SC", "CRYPTO_EXP", errorLog, ex);
                    SdkUtils.logErrorWithException(TAG, errorLog, ex);
                    // Crypto failures are wrapped in PlatformNotSupportedException, with the
                    // prefix in the message and the cause kept.
                    throw new PlatformNotSupportedException(errorLog + ex.getMessage(), ex);
                } catch( Exception ex) {
                    CallbackDispatcher.releasePrimary();
                    if (!ignoreMetric)
                        sendErrorLog(activity, sPrefStore, configInfo, globalSessionId,
                                "M_SC", "GENERAL_EXP", errorLog, ex);
                    SdkUtils.logErrorWithException(TAG, errorLog, ex);
                    throw ex;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    private static void sendErrorLog(Activity activity,
                                     PrefStore prefStore, Config configInfo, String globalSessionId,
                                     String methodName, String reasonCode, String errorLog, Exception ex) {
        // Reports need the config's id and token, so a null config or one without them ends here
        // without sending anything.
        if (configInfo == null || !SdkUtils.hasText(configInfo.getId())
                || !SdkUtils.hasText(configInfo.getToken())) {
            return;
        }
        // The reporting environment follows getSDKMode: sandbox only for a config set to sandbox,
        // production otherwise.
        SdkUtils.setEnvironment(null, configInfo.getSDKMode());
        String exceptionMessage = errorLog;
        // For MissingDataException the code and message follow the prefix, for example "Error Log
        // Code: 3001 - sC, Message: MK109-Order ID missing"; any other exception contributes its
        // own message.
        if (ex instanceof MissingDataException) {
            MissingDataException mx = (MissingDataException) ex;
            exceptionMessage += mx.getErrorCode() + "-" + mx.getErrorMessage();
        } else {
            exceptionMessage += ex.getMessage();
        }
        // Always send stack trace
        exceptionMessage += Log.getStackTraceString(ex);

        MetricsReporter reporter = MetricsReporter.getInstance();
        // The combined text, the method name (M_INIT or M_SC) and the reason code (null from init)
        // form one JSON string. That string is sent as the event_data parameter of an SDK_INIT,
        // EXIT_ERR event.
        String eventData = SdkJsonHelper.buildErrorJsonWithReason(exceptionMessage, methodName, reasonCode);
        String[] parameters = {"event_data", eventData};
        reporter.trackEventWithConfig(activity, prefStore, null, configInfo, globalSessionId,
                null, "SDK_INIT", "EXIT_ERR", parameters);
    }

    public void start() {
        Activity activity = activityRef.get();
        // The Intent is built only on create's path. If the activity has been collected, the
        // secondary callback is released instead of launching anything.
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            CallbackDispatcher.releaseSecondary();
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is. T is
        // inferred as RuntimeException at call sites, which lets them throw checked exceptions
        // without declaring them. The method never returns; its RuntimeException return type only
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
