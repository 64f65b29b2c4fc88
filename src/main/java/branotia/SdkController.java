/*
 * Coordinates SDK initialization: startSync prepares stored preferences and posts an init request
 * on a background thread. That thread applies the server's reset actions and response data to a
 * SessionData and the TwoFaSession, then marks the session synced or failed. Sessions live in the
 * shared states map by key, and a new startSync drops entries for other keys and interrupts the
 * previous thread. Listeners registered per key are called once on registration with the current
 * state, and again when a sync for that key finishes. The single instance comes from getInstance
 * through InstanceHolder.
 */
package branotia;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SdkController {

    public static final String TAG = SdkController.class.getSimpleName() + "-Drabedor";

    public abstract static class InstanceHolder {
        public static final SdkController INSTANCE = new SdkController();

        public static SdkController getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Both calls made here pass status 1, and the returned value is ignored.
     */
    public interface ResultListener {
        Object onResult(int status, Object object);
    }

    /**
     * Set by startSync and cleared by cancelSync, so only the most recent sync thread is tracked.
     */
    public Thread syncThread;
    /**
     * Keyed by session key and wrapped in a synchronized map at first use, because the sync thread
     * writes to it while callers may read it.
     */
    public Map states;
    /**
     * Maps a key to a Set of ResultListener. It is created lazily and changed only under lock.
     */
    public HashMap listeners;
    public final Object lock = new Object();

    /**
     * INSTANCE is created when InstanceHolder is first initialized. During that creation the
     * getInstance call here still sees INSTANCE as null, so only later direct constructions throw.
     */
    public SdkController() {
        if(SdkController.getInstance() != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class");
        }
    }

    public static SdkController getInstance() {
        return SdkController.InstanceHolder.getInstance();
    }

    public static String getTag() {
        return TAG;
    }

    public synchronized void startSync(final Activity activity, final PrefStore prefStore,  final TwoFaSession tds, final String key) {
        // Interrupting only flags the previous thread; it is not waited for. For this reason the
        // finally block checks whether its key is still present.
        cancelSync();
        if (states == null) {
            states = Collections.synchronizedMap(new HashMap());
        }
        if(!states.isEmpty()) {
            Iterator it = states.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                // Every entry whose key differs from key, ignoring case, is dropped, so a
                // still-running older sync for another key finds its key gone and does not notify.
                if(!((String) pair.getKey()).equalsIgnoreCase(key)){
                    it.remove();
                }
            }
        }
        final SessionData state = new SessionData(key);
        // The syncStatus field carries the sync status here: in_progress now, then synced or failed in
        // the finally block.
        state.setSyncStatus("in_progress");
        // The state is stored before the thread starts, so an addListener call right after
        // startSync receives this in_progress state.
        states.put(key, state);
        syncThread = new Thread() {
            @Override
            public void run() {
                SdkUtils.setEnvironment(prefStore, tds.getSdkMode());
                String staticImageVersion = "5.1.5";
                String dynamicImageVersion = "";

                if(prefStore != null) {
                    prefStore.remove("branotia_pref_landing_screen_state");
                    if (prefStore.contains("branotia_sdk_version_number")) {
                        prefStore.removeAll("branotia_sdk_version_number", "branotia_img_static_l_version_number", "branotia_img_dyn_l_version_number");
                    }

                    if (prefStore.getBoolean("branotia_migration_for_rbi", false) && prefStore.contains("branotia_pk_local_fragment")){
                        prefStore.remove("branotia_pk_local_fragment");
                    }

                    if (prefStore.contains("branotia_is_pin_setup")){
                        prefStore.remove("branotia_is_pin_setup");
                    }

                    // Reset when the stored SDK mode differs or no cipher migration has been recorded
                    if ((prefStore.contains("branotia_sdkmode") && !tds.getSdkMode().trim().equalsIgnoreCase(prefStore.getString("branotia_sdkmode", "")))
                            || (!prefStore.getBoolean("branotia_migration_for_rbi", false) && !prefStore.getBoolean("branotia_AES_GCM_cipher_bm_update", false) && !prefStore.getBoolean("branotia_AES_GCM_cipher_update", false))) {
                        SdkUtils.resetKeepingServerUrl(prefStore);
                    }
                    // Saving the current mode makes the next start compare against it.
                    prefStore.putString("branotia_sdkmode", tds.getSdkMode());

                    dynamicImageVersion = prefStore.getString("branotia_img_dyn_version_number", "");
                    // A recorded missing-file state discards the stored dynamic version. It then
                    // becomes "0" below, as if no dynamic images were stored.
                    if(prefStore.getBoolean("branotia_img_dyn_missing_file_state", false))
                        dynamicImageVersion = "";

                }

                if(SdkUtils.isNullOrBlank(dynamicImageVersion))
                    dynamicImageVersion = "0";

                AuthPreferences initError = null;
                // With these values errorMessage reads "Error Log Code: 3002 - iS, Message: ", and
                // each failure path appends its detail to it.
                String errorFormat = "Error Log Code: %s - %s, Message: ";
                String errorSuffix = "iS";
                String errorMessage = String.format(errorFormat, 3002, errorSuffix);
                try {
                    String errorDetails = "";
                    final long startTime = new Date().getTime();
                    ApiClient drabedorClient = ApiClient.getInstance();
                    JSONObject requestBody = SdkJsonHelper.buildInitPayload(activity, prefStore, tds, key, staticImageVersion, dynamicImageVersion);
                    String url = SdkUtils.resolveServerUrl(prefStore);

                    final RequestState apiState = drabedorClient.postDrabedorInit(url, requestBody);
                    final long endTime = new Date().getTime();
                    // The duration is truncated to whole seconds, so a 2500 ms request logs 2.
                    SdkUtils.logChunked(Log.ERROR, getTag(), "Init Api Request Start Time: " + startTime + " End Time: " + endTime + ". Request Duration(In seconds): " + TimeUnit.MILLISECONDS.toSeconds(endTime - startTime));
                    int status = apiState.getCode();
                    int resetType = apiState.getResetType();
                    // A reset type of 2 clears verification prefs, 3 resets everything except the
                    // server URL, and any other value changes nothing.
                    if (resetType == 2) {
                        SdkUtils.clearVerificationPrefs(prefStore);
                    } else if (resetType == 3) {
                        SdkUtils.resetKeepingServerUrl(prefStore);
                    }

                    state.setBankCallbackInfo(apiState.getBankCallbackInfo());
                    state.setMerchantCallbackInfo(apiState.getMerchantCallbackInfo());

                    // With status 0 and a null payload nothing is stored, and the finally block
                    // still reports synced because initError stays null.
                    if (status == 0) {
                        Map result = (Map) apiState.getPayload();
                        if (result != null) {
                            // The three reset actions are exclusive in the order reset_sdk,
                            // reset_profile, change_phone_number. If reset_sdk and
                            // change_phone_number are both true, only the full reset runs.
                            // rotate_biometric_key is read independently and stays false when
                            // sdk_action is absent.
                            Map<String, Object> actionData = (Map) result.get("sdk_action");
                            boolean rotateKey = false;
                            if (actionData != null) {
                                // A missing value counts as false. A non-Boolean value throws
                                // ClassCastException, which the outer catch turns into a failed
                                // sync.
                                boolean isReset = asBoolean(actionData.get("reset_sdk"));
                                boolean resetProfile = asBoolean(actionData.get("reset_profile"));
                                boolean phoneChanged = asBoolean(actionData.get("change_phone_number"));
                                boolean rotateBiometricKey = asBoolean(actionData.get("rotate_biometric_key"));

                                if (true == isReset) {
                                    SdkUtils.resetKeepingServerUrl(prefStore);
                                } else if (true == resetProfile) {
                                    SdkUtils.clearVerificationPrefs(prefStore);
                                } else if (true == phoneChanged) {
                                    SdkUtils.clearVerificationPrefs(prefStore);
                                    SdkUtils.logChunked(Log.ERROR, getTag(), "Phone number changed");
                                }

                                rotateKey = rotateBiometricKey;
                            }

                            Map<String, String> assetData = (Map) result.get("image_info");
                            if (assetData != null) {
                                // The image data is passed to AssetSyncManager together with the
                                // session inputs, and this call runs on the sync thread.
                                AssetSyncManager.getInstance().syncImages(activity, prefStore, tds, key, assetData);
                            }

                            ArrayList<String> fobBankList = (ArrayList<String>) result.get("fob_bank_list");
                            // An empty or missing list leaves the field as the new SessionData
                            // holds it. Duplicate names collapse in the HashSet.
                            if (fobBankList != null && !fobBankList.isEmpty()) {
                                state.setFobBankList(new HashSet<String>(fobBankList));
                            }

                            JSONObject bankInfo  = (JSONObject) result.get("bank_info");
                            if (bankInfo != null) {
                                state.setBankInfo(bankInfo);
                            }

                            JSONObject uiTemplate = (JSONObject) result.get("ui_template");
                            if (uiTemplate != null) {
                                state.setUiTemplate(uiTemplate);
                            }

                            // Values move across differently named fields: merchant_app_id to
                            // merchantAppId, merchant_id to merchantId, merchant_name to merchantName and
                            // the saved merchant name.
                            state.setMerchantId((String) result.get("merchant_id"));
                            state.setMerchantAppId((String) result.get("merchant_app_id"));
                            state.setMerchantName((String) result.get("merchant_name"));
                            tds.setMerchantAppId(state.getMerchantAppId());
                            tds.setMerchantId(state.getMerchantId());
                            tds.setMerchantName(state.getMerchantName());

                            // The session and the state get the same txn_public_key, or null when
                            // the payload lacks it. The optional keys below, by contrast, are
                            // copied only when present.
                            tds.setTxnPublicKey((String) result.get("txn_public_key"));
                            state.setTxnPublicKey((String) result.get("txn_public_key"));

                            tds.setRotateBiometricKey(rotateKey);
                            state.setRotateBiometricKey(rotateKey);

                            if (result.containsKey("allowed_txn_amount_info")) {
                                state.setAllowedTxnAmountInfo((String) result.get("allowed_txn_amount_info"));
                                tds.setAllowedTxnAmountInfo(state.getAllowedTxnAmountInfo());
                            }

                            if(result.containsKey("phone")) {
                                state.setPhoneNumber((String) result.get("phone"));
                                tds.getCustomerInfo().setPhone(state.getPhoneNumber());
                                tds.setPhoneNumber(state.getPhoneNumber());
                            }


                            // Defaults to 0 when the key is absent. The cast unboxes an Integer,
                            // so any other number type throws and fails the sync.
                            int jsLogState = 0;
                            if(result.containsKey("sdk_js_log_level"))
                                jsLogState = (int) result.get("sdk_js_log_level");

                            if(result.containsKey("script_template")) {
                                state.setScriptTemplate((String) result.get("script_template"));
                                tds.setScriptTemplate(state.getScriptTemplate());
                            }

                            // Only the merchant name and the log level are written to the
                            // preference store; the other values stay in the state and session.
                            if(prefStore != null){
                                prefStore.putString("branotia_merchant_name", state.getMerchantName());
                                prefStore.putInt("branotia_pref_mk_js_log_state", jsLogState);
                            }
                            // Returning inside try still runs the finally block, which marks the
                            // state synced because initError is null.
                            return;
                        }
                    } else {
                        // Server-supplied error data is logged, with the message added only for
                        // status 1, and kept as initError so the state ends as failed.
                        initError = apiState.getErrorInfo();
                        if (initError != null) {
                            errorDetails = "Code: " + initError.getErrorCode();
                            // For status 1 the log ends with "Code: <code>, Message: <message>";
                            // for other statuses it ends with only "Code: <code>".
                            if (status == 1) {
                                errorDetails += ", Message: " + initError.getMessage();
                            }
                            SdkUtils.logChunked(Log.ERROR, getTag(), errorMessage + errorDetails);
                            // Returning keeps the server's error info as initError, so the finally
                            // block reports failed with it.
                            return;
                        }
                        // Without error data an initError is built from the status so the finally block
                        // reports failed.
                        initError = new AuthPreferences();
                        initError.setMessage(errorMessage + "status - " + status);
                        SdkUtils.logChunked(Log.ERROR, getTag(), errorMessage + "status - " + status);
                    }
                } catch (Exception e) {
                    // Any exception, including bad casts of payload values, ends the sync as
                    // failed with the exception message appended.
                    initError = new AuthPreferences();
                    initError.setMessage(errorMessage + e.getMessage());
                    SdkUtils.logChunked(Log.ERROR, getTag(), errorMessage + e.getMessage());
                } finally {
                    // Notification is skipped when a later startSync for another key has already
                    // removed this key.
                    if (states.containsKey(key)) {
                        state.setSyncStatus(initError == null ? "synced" : "failed");
                        state.setErrorInfo(initError);
                        states.put(key, state);
                        notifyListeners(key, state);
                    }
                }
            }
        };
        syncThread.start();
    }

    /**
     * Adding the same listener twice for a key keeps one entry in the set. The listener is called
     * at once, under lock, with status 1 and the current state for key, which is null when no sync
     * has stored one.
     */
    public void addListener(String key, ResultListener listener) {
        if (listener == null) return;
        synchronized (lock) {
            if (listeners == null) {
                listeners = new HashMap();
            }
            Set keyListeners = null;
            if (listeners.containsKey(key)) {
                keyListeners = (Set) listeners.get(key);
            }
            if (keyListeners == null) {
                keyListeners = new HashSet();
            }
            keyListeners.add(listener);
            listeners.put(key, keyListeners);
            Object state = null;
            if (states != null) {
                state = states.get(key);
            }
            listener.onResult(1, state);
        }
    }

    /**
     * The key's entry is dropped once its last listener is gone, so notifyListeners finds nothing
     * for it.
     */
    public void removeListener(String key, ResultListener listener) {
        if (listener == null) return;
        synchronized (lock) {
            if (listeners != null && listeners.containsKey(key)) {
                Set keyListeners = (Set) listeners.get(key);
                if (keyListeners != null) {
                    keyListeners.remove(listener);
                }
                if (keyListeners == null || keyListeners.size() == 0) {
                    listeners.remove(key);
                }
            }
        }
    }


    /**
     * Null gives false; otherwise the value must be a Boolean, and its unboxed value is returned.
     */
    public final boolean asBoolean(Object obj) {
        return obj != null && (boolean) obj;
    }

    /**
     * Called from the synchronized startSync. The reference is cleared even if the interrupted
     * thread keeps running.
     */
    public final void cancelSync() {
        if (syncThread != null) {
            syncThread.interrupt();
            syncThread = null;
        }
    }

    /**
     * Callbacks run on the calling thread outside the lock, against a copy of the key's listener
     * set.
     */
    public final void notifyListeners(String key, SessionData state) {
        if (listeners == null) {
            return;
        }
        Map clone;
        synchronized (lock) {
            // Copying the map and the key's set under lock lets listeners add or remove themselves
            // during callbacks without a ConcurrentModificationException on the shared set.
            clone = new HashMap(listeners);
            if (clone.get(key) != null) {
                clone.put(key, new HashSet((Set) clone.get(key)));
            }
        }
        if (clone.containsKey(key)) {
            Set keyListeners = (Set) clone.get(key);
            if (keyListeners != null) {
                Iterator iterator = keyListeners.iterator();
                while (iterator.hasNext()) {
                    ResultListener listener = (ResultListener) iterator.next();
                    listener.onResult(1, state);
                }
            }
        }
        // Clearing affects only the copy; the shared listener map is untouched.
        clone.clear();
    }
}
