/*
 * Builds the JSON bodies sent for analytics events, session calls, init and free-text messages,
 * and turns an encrypted server reply back into a RequestState. The builders share small
 * converters for customer, order, partner and entity data, along with addDeviceInfo and
 * addTransactionParams. buildEventJson, buildSessionPayload, buildInitPayload and
 * buildMessagePayload each log a JSONException and return whatever they had built up to that
 * point. The package name and the app version JSON are cached in public static fields on first
 * use, so extraVersionInfo must be set before the first version lookup if it is to be included.
 * handleServerResponse checks the reply's request id and decrypts the body with the request's AES
 * key and header info. It then fills in alert, callback, reset and payload or error data and sets
 * a result code of 0, 1 or 4.
 */
package branotia;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.drabedor.android.twofa.model.Address;
import com.drabedor.android.twofa.model.Config;
import com.drabedor.android.twofa.model.CustomerInfo;
import com.drabedor.android.twofa.model.OrderInfo;
import com.drabedor.android.twofa.model.PartnerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SdkJsonHelper {
    /**
     * Every log call in this class uses this tag: the class's simple name plus a fixed suffix.
     */
    public static final String logTag = SdkJsonHelper.class.getSimpleName() + "-AuthSdk";

    /**
     * Cached version JSON text; loadVersionInfo fills it, and getVersionInfo reuses it for as long
     * as it is non-blank.
     */
    public static String versionInfo;
    /**
     * Cached package name, filled lazily by getAppUniqueIdentifier and shared by every builder.
     */
    public static String appUniqueIdentifier;
    /**
     * Optional JSON object text whose keys loadVersionInfo merges into the version JSON; it is
     * read only while loadVersionInfo runs, so changing it after versionInfo is cached has no
     * effect on getVersionInfo.
     */
    public static String extraVersionInfo = null;

    /**
     * Returns the cached package name, filling it from the application context the first time a
     * non-null context arrives; with a null context and an empty cache it returns the current null
     * or blank value unchanged.
     */
    public static String getAppUniqueIdentifier(Context appContext) {
        if(SdkUtils.isNullOrBlank(appUniqueIdentifier)) {
            if(appContext != null) {
                appContext = appContext.getApplicationContext();
                appUniqueIdentifier = SdkUtils.getAppPackageName(appContext);
            }
        }
        return appUniqueIdentifier;
    }

    /**
     * Writes version_name and version_code from the first two entries that
     * SdkUtils.getAppVersionInfo returns, then copies every key of extraVersionInfo on top, so an
     * extra key named version_name replaces the app's own value while other extra keys are simply
     * added.
     */
    public static void loadVersionInfo(Context appContext) {
        JSONObject versionInfoObj = null;
        try {
            versionInfoObj = new JSONObject();
            appContext = appContext.getApplicationContext();
            String[] versionInfoArray = SdkUtils.getAppVersionInfo(appContext);
            versionInfoObj.put("version_name",versionInfoArray[0]);
            versionInfoObj.put("version_code",versionInfoArray[1]);

            JSONObject extraVersionInfoObj;
            // Blank or null extra text skips the merge, leaving only the two version keys.
            if(SdkUtils.hasText(extraVersionInfo)) {
                extraVersionInfoObj = new JSONObject(extraVersionInfo);
            }
            else
            {
                extraVersionInfoObj = null;
            }

            if(extraVersionInfoObj != null) {
                Iterator<String> extraVersionInfoKeys = extraVersionInfoObj.keys();
                while (extraVersionInfoKeys.hasNext()) {
                    String key = extraVersionInfoKeys.next();
                    versionInfoObj.put(key, extraVersionInfoObj.getString(key));
                }
            }
        } catch (JSONException e) {
            // When extraVersionInfo is not valid JSON, the exception is only logged, and the keys
            // already written (version_name and version_code) are still stored below.
            SdkUtils.logException(logTag,e);
        }

        versionInfo = versionInfoObj.toString();
    }

    /**
     * Loads the version JSON only when the cache is blank and a context is given; otherwise it
     * returns the cache unchanged, which is null before any load has happened.
     */
    public static String getVersionInfo(Context appContext) {
        if(SdkUtils.isNullOrBlank(versionInfo)) {
            if(appContext != null) {
                loadVersionInfo(appContext);
            }
        }
        return versionInfo;
    }

    /**
     * Unlike the order and partner converters, a null customerInfo yields an empty object rather
     * than null, so customer_user_info or customer_info is still sent as {}; each null field
     * leaves its key out.
     */
    public static JSONObject customerInfoToJson(CustomerInfo customerInfo, boolean includeEncryptedPhone) throws JSONException {
        JSONObject customerInfoObj = new JSONObject();
        if (customerInfo != null) {
            customerInfoObj.put("first_name", customerInfo.getFirstName());
            customerInfoObj.put("last_name", customerInfo.getLastName());
            customerInfoObj.put("email", customerInfo.getEmail());
            customerInfoObj.put("phone", customerInfo.getPhone());
            // The init and message payloads pass true here, while buildEventJson passes false, so
            // only some bodies carry encrypted_phone.
            if(includeEncryptedPhone) {
                customerInfoObj.put("encrypted_phone", customerInfo.getEncryptedPhone());
            }

            // The address is nested as its own object, and only when the customer has one.
            Address address = customerInfo.getAddress();
            if (address != null) {
                JSONObject addressJson = new JSONObject();
                addressJson.put("line1", address.getAddressLine1());
                addressJson.put("line2", address.getAddressLine2());
                addressJson.put("city", address.getCity());
                addressJson.put("state", address.getState());
                addressJson.put("country", address.getCountry());
                addressJson.put("zip", address.getZipCode());
                customerInfoObj.put("address", addressJson);
            }
        }
        return customerInfoObj;
    }

    /**
     * A null orderInfo returns null, so the caller's put drops the order key entirely instead of
     * writing an empty object.
     */
    public static JSONObject orderInfoToJson(OrderInfo orderInfo) throws JSONException {
        JSONObject orderInfoObj = null;
        if (orderInfo != null) {
            orderInfoObj = new JSONObject();
            orderInfoObj.put("order_id", orderInfo.getOrderId());
            orderInfoObj.put("billing_category", orderInfo.getBillingCategory());
            orderInfoObj.put("order_details", orderInfo.getOrderDetails());
        }
        return orderInfoObj;
    }

    /**
     * Maps the merchant id and name to id and name; null input returns null, so
     * partner_merchant_info is dropped by the caller's put.
     */
    public static JSONObject partnerInfoToJson(PartnerInfo partnerInfo) throws JSONException {
        JSONObject partnerInfoObj = null;
        if(partnerInfo != null) {
            partnerInfoObj = new JSONObject();
            partnerInfoObj.put("id",partnerInfo.getMerchantId());
            partnerInfoObj.put("name",partnerInfo.getMerchantName());
            partnerInfoObj.put("transaction_id",partnerInfo.getTransactionId());
        }
        return partnerInfoObj;
    }

    /**
     * entity_id comes from the session's client id and entity_type from its flow type; the token
     * is added only when asked for, and a null session returns null so that entity_info is left
     * out.
     */
    public static JSONObject entityInfoToJson(TwoFaSession twoFaSession, boolean addEntityToken) throws JSONException {
        JSONObject entityInfoObj = null;
        if(twoFaSession != null) {
            entityInfoObj = new JSONObject();
            entityInfoObj.put("entity_id",twoFaSession.getClientId());
            entityInfoObj.put("entity_type",twoFaSession.getFlowType());
            if(addEntityToken) {
                entityInfoObj.put("entity_token", twoFaSession.getEntityToken());
            }
        }
        return entityInfoObj;
    }

    /**
     * Writes into the caller's object instead of returning a new one. os_version is the numeric
     * API level, and mk_sdk_version is the same fixed string that buildSessionPayload writes as
     * sdk_version. uuid, read through SdkUtils.getAndroidId, is added only when an activity is
     * given. JSONException propagates to the caller.
     */
    public static void addDeviceInfo(JSONObject jsonObject, Activity activity) throws JSONException {
        jsonObject.put("name", Build.MODEL);
        jsonObject.put("manufacturer", Build.MANUFACTURER);
        jsonObject.put("brand", Build.BRAND);
        jsonObject.put("device", Build.DEVICE);

        jsonObject.put("platform", "Android");
        jsonObject.put("os_version", Build.VERSION.SDK_INT);
        jsonObject.put("mk_sdk_version", "5.1.5");

        if(activity != null) {
            jsonObject.put("uuid", SdkUtils.getAndroidId(activity));
        }
    }

    /**
     * This does nothing for a null session. Once the session is non-null, getCurrencyCode()
     * must be non-null too, because it is dereferenced here and callers catch only JSONException.
     * Null values remove their keys, so for example a blank merchant customer id leaves out
     * merchant_customer_id.
     */
    public static void addTransactionParams(JSONObject eventDataObj, TwoFaSession twoFaSession, boolean includeEncryptedPhone) throws JSONException {
        if(twoFaSession != null) {
            eventDataObj.put("merchant_id", twoFaSession.getMerchantId());
            eventDataObj.put("bank_id", twoFaSession.getBankId());
            // provider_id is written only for a positive providerId, so a zero or negative value
            // leaves the key out.
            if (twoFaSession.getProviderId() > 0) {
                eventDataObj.put("provider_id", twoFaSession.getProviderId());
            }
            eventDataObj.put("customer_user_info", customerInfoToJson(twoFaSession.getCustomerInfo(), includeEncryptedPhone));
            eventDataObj.put("order", orderInfoToJson(twoFaSession.getOrderInfo()));
            eventDataObj.put("bank_txn_id", twoFaSession.getBankTxnId());
            // payment_type is the id SdkUtils.getTypeId derives from the session's payment type,
            // not the raw value.
            eventDataObj.put("payment_type", SdkUtils.getTypeId(twoFaSession.getPaymentType()));
            eventDataObj.put("card_id", twoFaSession.getCardId());
            eventDataObj.put("merchant_customer_id", SdkUtils.trimOrDefault(twoFaSession.getMerchantCustomerId(),null));
            eventDataObj.put("bank_txn_timeout", twoFaSession.getTxnTimeout());
            eventDataObj.put("currency_code",twoFaSession.getCurrencyCode().getNumericCode());
            eventDataObj.put("currency_exponent",twoFaSession.getCurrencyExponent());
            eventDataObj.put("bill_amount",twoFaSession.getAmount());
            eventDataObj.put("merchant_app_id", twoFaSession.getMerchantAppId());
            eventDataObj.put("partner_merchant_info",partnerInfoToJson(twoFaSession.getPartnerInfo()));
            eventDataObj.put("netbanking_account_ref",twoFaSession.getNetBankingAccountRef());
            eventDataObj.put("txn_public_key", twoFaSession.getTxnPublicKey());
            eventDataObj.put("mk_custom_info",twoFaSession.getMkData());
            eventDataObj.put("entry_point", twoFaSession.getEntryPoint());
            // biometric_type is always the constant Fingerprint, whatever fingerprint status array
            // is passed elsewhere.
            eventDataObj.put("biometric_type","Fingerprint");
            // ui_template_id is written only when the session has a flow config.
            if(twoFaSession.getFlowConfig() != null) {
                eventDataObj.put("ui_template_id", twoFaSession.getFlowConfig().getTemplateId());
            }
        }
    }

    /**
     * Only an array of exactly three entries is written, read as sensor, registered and enabled in
     * that order; a null array or any other length, such as two entries, writes nothing at all.
     */
    public static void addFingerprintStatus(JSONObject eventDataObj, BiometricStatus[] fpStatusArray) throws JSONException {
        if(fpStatusArray != null && fpStatusArray.length == 3) {
            eventDataObj.put("fp_sensor",fpStatusArray[0]);
            eventDataObj.put("fp_registered",fpStatusArray[1]);
            eventDataObj.put("fp_enabled",fpStatusArray[2]);
        }
    }

    /**
     * Builds a standalone event from identifiers, app and device data, a GMT timestamp,
     * transaction params without encrypted phone, entity_info with its token and the fingerprint
     * status. A JSONException is logged and the partly filled event is still returned, so callers
     * cannot rely on every key being present.
     */
    public static JSONObject buildEventJson(Activity activity, TwoFaSession twoFaSession, String globalSessionId, String sessionId, String screen,
                                              String action, BiometricStatus[] fpStatusArray)
    {
        JSONObject event = new JSONObject();
        try {

            // A blank global session id is turned into null by trimOrDefault, which removes the
            // key.
            event.put("global_session_id",SdkUtils.trimOrDefault(globalSessionId, null));
            event.put("session_id",sessionId);
            event.put("screen",screen);

            event.put("event",action);

            // The activity doubles as the Context here, so a null activity falls back to whatever
            // is already cached.
            event.put("app_unique_identifier",getAppUniqueIdentifier(activity));
            event.put("merchant_app_version",getVersionInfo(activity));

            JSONObject deviceInfo = new JSONObject();

            addDeviceInfo(deviceInfo,activity);
            event.put("device_info",deviceInfo);

            event.put("local_time_stamp", SdkUtils.getGmtTimestamp());

            addTransactionParams(event,twoFaSession,false);
            // With a null session both the transaction params and entity_info add nothing, leaving
            // only the generic keys.
            event.put("entity_info",entityInfoToJson(twoFaSession,true));

            addFingerprintStatus(event,fpStatusArray);
        } catch (JSONException e) {
            SdkUtils.logException(logTag,e);
        }
        return event;
    }

    /**
     * Shared base for buildSessionPayload: writes device, session, app, entity and transaction
     * fields into payload and lets a JSONException propagate. Unlike buildEventJson, event is
     * written only for a non-blank action, entity_info carries no token, and no timestamp is added
     * here because buildSessionPayload adds it.
     */
    public static void fillEventPayload(JSONObject payload, Activity activity, TwoFaSession twoFaSession, String globalSessionId,
                                         String sessionId, String screen, String action, BiometricStatus[] fpStatusArray, boolean includeEncryptedPhone) throws JSONException {
        JSONObject deviceInfo = new JSONObject();

        addDeviceInfo(deviceInfo, activity);
        payload.put("device_info",deviceInfo);

        payload.put("global_session_id",SdkUtils.trimOrDefault(globalSessionId, null));
        payload.put("session_id",sessionId);
        payload.put("screen",screen);


        payload.put("app_unique_identifier",SdkJsonHelper.getAppUniqueIdentifier(activity));
        payload.put("merchant_app_version",SdkJsonHelper.getVersionInfo(activity));

        if(SdkUtils.hasText(action)) {
            payload.put("event", action);
        }

        // A null session makes entityInfoToJson return null, so entity_info is left out until
        // buildSessionPayload may add one.
        payload.put("entity_info",SdkJsonHelper.entityInfoToJson(twoFaSession, false));
        SdkJsonHelper.addTransactionParams(payload, twoFaSession, includeEncryptedPhone);

        SdkJsonHelper.addFingerprintStatus(payload, fpStatusArray);
    }

    /**
     * Fills the base payload first; a given appConfig then overwrites entity_info,
     * merchant_customer_id, partner_merchant_info, order and customer_user_info, so config data
     * wins over session data. Without a config, addEntityInfo swaps in the token-bearing session
     * entity_info. A JSONException stops the filling, is logged, and the partial payload is
     * returned.
     */
    public static JSONObject buildSessionPayload(Activity activity, PrefStore prefStore, TwoFaSession twoFaSession, Config appConfig, String gSessionId, String sessionId,
                                                   String screen, String action, BiometricStatus[] fpStatusArray, boolean addEntityInfo, boolean includeEncryptedPhone) {

        JSONObject payload = new JSONObject();
        try {

            fillEventPayload(payload, activity, twoFaSession, gSessionId, sessionId, screen, action, fpStatusArray, includeEncryptedPhone);
            if(appConfig != null) {
                PartnerInfo partnerInfo = appConfig.getPartnerInfo();

                JSONObject entityInfo = new JSONObject();
                entityInfo.put("entity_id", appConfig.getId());
                entityInfo.put("entity_token", appConfig.getToken());
                // entity_type is 2 when the config carries partner info and 1 otherwise, e.g. a
                // config with no partner info gives 1.
                entityInfo.put("entity_type",partnerInfo != null ? 2 : 1);

                payload.put("entity_info", entityInfo);
                payload.put("merchant_customer_id",SdkUtils.trimOrDefault(appConfig.getMerchantCustomerId(), null));

                // A null partner or order info returns null here, which removes any session values
                // written earlier instead of keeping them.
                payload.put("partner_merchant_info",partnerInfoToJson(partnerInfo));

                payload.put("order", orderInfoToJson(appConfig.getOrderInfo()));

                payload.put("customer_user_info", customerInfoToJson(appConfig.getCustomerInfo(), includeEncryptedPhone));

                // A random UUID fills session_id only on the config path; without a config,
                // session_id keeps whatever fillEventPayload wrote from the argument.
                if(SdkUtils.isNullOrBlank(sessionId)) {
                    payload.put("session_id", UUID.randomUUID().toString());
                }
            }
            else if(addEntityInfo) {
                payload.put("entity_info",entityInfoToJson(twoFaSession,true));
            }

            // sdk_version and local_time_stamp are added on every path, including after a config
            // overwrite.
            payload.put("sdk_version", "5.1.5");
            payload.put("local_time_stamp", SdkUtils.getGmtTimestamp());

            if(prefStore != null) {
                // The stored global customer id is trimmed, and a blank or missing value removes
                // the key.
                payload.put("global_customer_id", SdkUtils.trimOrDefault(prefStore.getStringOrNull("branotia_global_customer_id"), null));
            }

        } catch (JSONException e) {
            SdkUtils.logException(logTag,e);
        }
        return payload;
    }

    /**
     * Overload with no config and both flags false, so entity_info stays the tokenless one from
     * fillEventPayload and encrypted_phone is never included.
     */
    public static JSONObject buildSessionPayload(Activity activity, PrefStore prefStore, TwoFaSession twoFaSession, String gSessionId, String sessionId,
                                                   String screen, String action, BiometricStatus[] fpStatusArray) {
        return buildSessionPayload(activity, prefStore, twoFaSession, null, gSessionId, sessionId, screen, action, fpStatusArray, false, false);
    }

    /**
     * Builds the init request body from a session; a null session returns an empty object. Each
     * call generates a new random session_id instead of reusing one, and the device info also
     * carries the screen density bucket from SdkUtils.getDensityBucket.
     */
    public static JSONObject buildInitPayload(Activity activity, PrefStore prefStore, TwoFaSession twoFaSession, String gSessionId, String staticImgVersion, String dynamicImgVersion)
    {
        JSONObject payload = new JSONObject();
        try {
            if(twoFaSession != null) {
                payload.put("global_session_id",SdkUtils.trimOrDefault(gSessionId, null));
                payload.put("session_id",UUID.randomUUID().toString());
                payload.put("order", orderInfoToJson(twoFaSession.getOrderInfo()));
                payload.put("local_time_stamp", SdkUtils.getGmtTimestamp());
                payload.put("merchant_app_id", twoFaSession.getMerchantAppId());
                payload.put("app_unique_identifier",getAppUniqueIdentifier(activity));

                JSONObject deviceInfo = new JSONObject();
                addDeviceInfo(deviceInfo,activity);
                deviceInfo.put("resolution_type",SdkUtils.getDensityBucket(activity));
                payload.put("device_info", deviceInfo);

                payload.put("entity_info",entityInfoToJson(twoFaSession,true));
                payload.put("partner_merchant_info",partnerInfoToJson(twoFaSession.getPartnerInfo()));

                JSONObject merchantInfo = new JSONObject();
                // Here merchant_customer_id is nested under merchant_info and written untrimmed,
                // unlike the top-level trimmed value in the transaction params.
                merchantInfo.put("merchant_customer_id",twoFaSession.getMerchantCustomerId());
                merchantInfo.put("merchant_app_version", getVersionInfo(activity));
                payload.put("merchant_info",merchantInfo);

                JSONObject imageInfo = new JSONObject();
                imageInfo.put("static_version",staticImgVersion);
                imageInfo.put("dynamic_version",dynamicImgVersion);
                payload.put("image_info",imageInfo);

                // This body uses the key customer_info rather than customer_user_info, includes
                // encrypted_phone, and adds the stored customer_id only when a preference store is
                // given.
                JSONObject customerInfo = customerInfoToJson(twoFaSession.getCustomerInfo(),true);
                if(prefStore != null) {
                    customerInfo.put("customer_id",prefStore.getStringOrNull("branotia_customer_id"));
                    payload.put("global_customer_id", SdkUtils.trimOrDefault(prefStore.getStringOrNull("branotia_global_customer_id"), null));
                }
                payload.put("customer_info",customerInfo);
            }
        } catch (JSONException e) {
            SdkUtils.logException(logTag,e);
        }
        return payload;
    }

    /**
     * Builds a free-text message body. When neither tSession nor appConfig is given, order and
     * partner keys are dropped, entity_info is absent, and customer_info is an empty object plus
     * any stored customer_id.
     */
    public static JSONObject buildMessagePayload(Activity activity, PrefStore prefStore, TwoFaSession tSession, Config appConfig, String gSessionId, String sessionId, String message)
    {
        JSONObject payload = new JSONObject();
        try {

            payload.put("global_session_id",SdkUtils.trimOrDefault(gSessionId, null));
            payload.put("session_id",sessionId);
            payload.put("local_time_stamp", SdkUtils.getGmtTimestamp());

            payload.put("app_unique_identifier",getAppUniqueIdentifier(activity));

            payload.put("message",message);

            JSONObject deviceInfo = new JSONObject();
            addDeviceInfo(deviceInfo,activity);
            deviceInfo.put("resolution_type",SdkUtils.getDensityBucket(activity));
            payload.put("device_info", deviceInfo);

            //Read order_info, customer_info, entity_info and merchant_info from either tSession or appConfig, depending which one is available
            OrderInfo orderInfo = null;
            CustomerInfo customerInfo = null;
            PartnerInfo partnerInfo = null;
            String merchantCustomerId = null;
            // A non-null session takes precedence even when an appConfig is also passed.
            if(tSession != null) {
                orderInfo = tSession.getOrderInfo();
                customerInfo = tSession.getCustomerInfo();
                partnerInfo = tSession.getPartnerInfo();
                merchantCustomerId = tSession.getMerchantCustomerId();

                payload.put("merchant_app_id", tSession.getMerchantAppId());
                payload.put("entity_info",entityInfoToJson(tSession,true));
            }
            else if(appConfig != null) {
                orderInfo = appConfig.getOrderInfo();
                customerInfo = appConfig.getCustomerInfo();
                partnerInfo = appConfig.getPartnerInfo();
                merchantCustomerId = appConfig.getMerchantCustomerId();

                // On the config path entity_info has no entity_type, unlike the session path and
                // buildSessionPayload.
                JSONObject entityInfo = new JSONObject();
                entityInfo.put("entity_id", appConfig.getId());
                entityInfo.put("entity_token", appConfig.getToken());

                payload.put("entity_info",entityInfo);
            }
            payload.put("order", orderInfoToJson(orderInfo));
            payload.put("partner_merchant_info",partnerInfoToJson(partnerInfo));

            //copy to merchant_info
            JSONObject merchantInfo = new JSONObject();
            // A null merchant customer id removes the key, leaving merchant_info with only the app
            // version.
            merchantInfo.put("merchant_customer_id",merchantCustomerId);
            merchantInfo.put("merchant_app_version", getVersionInfo(activity));

            JSONObject customerObj = customerInfoToJson(customerInfo,true);

            if(prefStore != null) {
                payload.put("global_customer_id", SdkUtils.trimOrDefault(prefStore.getStringOrNull("branotia_global_customer_id"), null));
                customerObj.put("customer_id",prefStore.getStringOrNull("branotia_customer_id"));
            }

            payload.put("merchant_info",merchantInfo);
            payload.put("customer_info",customerObj);

        } catch (JSONException e) {
            SdkUtils.logException(logTag,e);
        }
        return payload;
    }

    /**
     * Adds error_msg to eventObj, or to a new object when eventObj is null, and returns that same
     * object; a null message leaves error_msg out, and any exception is logged instead of thrown.
     */
    public static JSONObject addErrorMessage(JSONObject eventObj, String eventErrorMessage)
    {
        if(eventObj == null) {
            eventObj = new JSONObject();
        }

        try {
            eventObj.put("error_msg",eventErrorMessage);
        } catch (Exception e) {
            SdkUtils.logException(logTag,e);
        }
        return eventObj;
    }

    /**
     * Returns null for a null or blank message, otherwise JSON text such as
     * {"error_msg":"timeout"} for the message timeout.
     */
    public static String buildErrorJson(String eventErrorMessage) {
        String retval = null;
        if(!SdkUtils.isNullOrBlank(eventErrorMessage)) {
            retval = addErrorMessage(new JSONObject(), eventErrorMessage).toString();
        }
        return retval;
    }

    /**
     * Uses the same null rule as buildErrorJson; method_name and reason are added only when the
     * message has text, and a null value for either one leaves that key out.
     */
    public static String buildErrorJsonWithReason(String eventErrorMessage,String method_name, String reason) {
        JSONObject jsonObject = null;

        if(!SdkUtils.isNullOrBlank(eventErrorMessage)) {
            jsonObject = addErrorMessage(new JSONObject(), eventErrorMessage);
            try {
                jsonObject.put("method_name", method_name);
                jsonObject.put("reason", reason);
            } catch (JSONException e) {
                SdkUtils.logException(logTag,e);
            }
        }

        return (jsonObject != null) ? jsonObject.toString() : null;
    }

    /**
     * This returns 0 for requestType 7, or for requestType 6 and 8 with a blank txnPublicKey, and 1 otherwise.
     * For example, (6, "") gives 0 and (6, "x") gives 1.
     */
    public static int resolveKeyType(int requestType, String txnPublicKey)
    {
        if (requestType == 7
                || ((requestType == 6 || requestType == 8) && SdkUtils.isNullOrBlank(txnPublicKey)) ){
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * keyType 1 gives txnPublicKey and 0 gives pinnedPublicKey. Any other value gives null.
     */
    public static String selectEncryptionKey(int keyType, String txnPublicKey, String pinnedPublicKey)
    {
        // The keyType values accepted here match what resolveKeyType returns, e.g.
        // resolveKeyType(7, k) gives 0, which selects pinnedPublicKey.
        String retVal = null;
        if (keyType == 1) {
            retVal = txnPublicKey;
        }
        else if (keyType == 0) {
            retVal = pinnedPublicKey;
        }

        return retVal;
    }

    /**
     * Copies a JSONArray into a raw list, skipping JSON null entries, so [1, null, 3] with
     * Integer.class gives [1, 3]. Each remaining element must be an instance of type, or the cast
     * throws a ClassCastException.
     */
    public static ArrayList jsonArrayToList(JSONArray jsonArray, Class type) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object obj = jsonArray.get(i);
            if (obj == null || obj.equals(JSONObject.NULL)) {
                continue;
            }
            list.add(type.cast(obj));
        }
        return list;
    }

    /**
     * Parses a raw server reply into requestResponse. The outer JSON carries sub_header, which is
     * itself JSON text holding request_id, and encrypted_body, Base64 text that decrypts into the
     * real body. The result code is 0 when status is Success, 1 for any other status, and 4 for a
     * request id mismatch or any exception, which also overwrites an earlier 0 or 1.
     */
    public static void handleServerResponse(int requestType,String jsonString, RequestState requestResponse){
        try {
            JSONObject body = new JSONObject(jsonString);
            // sub_header arrives as a string and is parsed a second time; text that is not valid
            // JSON throws into the catch block.
            JSONObject subHeader = new JSONObject(SdkUtils.optNonBlankString(body, "sub_header", null));
            String reqId = SdkUtils.optNonBlankString(subHeader, "request_id", null);
            // The request_id must equal requestResponse.getRequestId() before anything is decrypted.
            // A missing request_id makes reqId null, the equals call throws, and the catch block
            // sets code 4.
            if(reqId.equals(requestResponse.getRequestId())){
                // Base64 text that NO_WRAP decoding rejects throws IllegalArgumentException, which
                // also ends with code 4.
                byte[] ciphertext = Base64.decode(SdkUtils.optNonBlankString(body, "encrypted_body", null), Base64.NO_WRAP);
                String text = DrabedorCrypto.decryptHybrid(ciphertext,requestResponse.getAesKey(), requestResponse.getHeaderInfo());
                // From here on, body refers to the decrypted JSON; every later read uses it, not
                // the outer envelope.
                body = new JSONObject(text);

                JSONObject alertInfo = body.optJSONObject("alert_info");
                // optJSONObject returns null for a missing key or a non-object value, so the block
                // runs only for a real object.
                if (!JSONObject.NULL.equals(alertInfo) && alertInfo != null) {
                    String title = SdkUtils.optNonBlankString(alertInfo, "title", null);
                    String message = SdkUtils.optNonBlankString(alertInfo, "msg", null);
                    String okButton = SdkUtils.optNonBlankString(alertInfo, "ok_button_text", null);
                    String cancelButton = SdkUtils.optNonBlankString(alertInfo, "cancel_button_text", null);
                    requestResponse.setAlertInfo(new AlertInfo(title, message, okButton, cancelButton));
                }

                JSONObject bankCallbackInfo = body.optJSONObject("bank_callback_info");
                if(!JSONObject.NULL.equals(bankCallbackInfo) && bankCallbackInfo != null) {
                    // Missing values default to action 2 and code -1.
                    int type = bankCallbackInfo.optInt("action", 2);
                    int code = bankCallbackInfo.optInt("code", -1);//No Code
                    String reason = SdkUtils.optNonBlankString(bankCallbackInfo, "reason", null);
                    String uuid = SdkUtils.optNonBlankString(bankCallbackInfo, "req_id", null);
                    requestResponse.setBankCallbackInfo(new AlertData(type, code, reason, uuid));
                }

                JSONObject merchantCallbackInfo = body.optJSONObject("merchant_callback_info");
                if(!JSONObject.NULL.equals(merchantCallbackInfo) && merchantCallbackInfo != null) {
                    // Missing values default to info_type -1, code -1 and a hidden progress
                    // dialog.
                    int type = merchantCallbackInfo.optInt("info_type", -1);
                    String status = SdkUtils.optNonBlankString(merchantCallbackInfo, "status", null);
                    String source = SdkUtils.optNonBlankString(merchantCallbackInfo, "source", null);
                    int code = merchantCallbackInfo.optInt("code", -1);
                    String message = SdkUtils.optNonBlankString(merchantCallbackInfo, "msg", null);
                    boolean isProgressDialogRequired = merchantCallbackInfo.optBoolean("progress_visibility", false);
                    requestResponse.setMerchantCallbackInfo(new ErrorDetails(type, status, source, code, message, isProgressDialogRequired));
                }

                // These three are set before the status check, so they apply to failure replies
                // too; missing keys give 0, false and false.
                requestResponse.setResetType(body.optInt("reset_type"));
                requestResponse.setInitiateFtuForCards(body.optBoolean("initiate_ftu_for_cards"));
                requestResponse.setExitScreen(body.optBoolean("exit_screen"));

                // status is compared ignoring case, so SUCCESS also counts; a missing or blank
                // status takes the failure branch with code 1.
                if ("Success".equalsIgnoreCase(SdkUtils.optNonBlankString(body, "status",null))){
                    requestResponse.setCode(0);
                    // The requestType picks which fields are copied into the payload. An unknown
                    // requestType only logs, so the payload stays unset while the code is still 0.
                    switch (requestType){
                        case 1:
                            HashMap<String, String> values = new HashMap<>();
                            // Each key goes through optNonBlankString with an empty-string
                            // default, so the map has an entry for all four keys.
                            String[] keys = {"mk_accesstoken_reg", "customer_id","global_customer_id", "merchant_name"};
                            for (String key: keys){
                                values.put(key, SdkUtils.optNonBlankString(body, key,""));
                            }
                            requestResponse.setPayload(values);
                            break;
                        case 7:
                            // Builds a mixed map: nested maps for sdk_action and image_info, the
                            // raw JSONObject for bank_info and ui_template, a list for
                            // fob_bank_list, and strings or numbers for the rest. Sections absent
                            // from the reply leave their keys out.
                            Map<String, Object> payload = new HashMap<>();
                            JSONObject sdkActionObj = body.optJSONObject("sdk_action");
                            if (sdkActionObj != null && !sdkActionObj.equals(JSONObject.NULL)) {
                                Map<String, Boolean> sdkActionsMap = new HashMap<>();
                                // Each action flag defaults to false when it is missing.
                                sdkActionsMap.put("reset_sdk", sdkActionObj.optBoolean("reset_sdk"));
                                sdkActionsMap.put("reset_profile", sdkActionObj.optBoolean("reset_profile"));
                                sdkActionsMap.put("change_phone_number", sdkActionObj.optBoolean("change_phone_number"));
                                sdkActionsMap.put("rotate_biometric_key", sdkActionObj.optBoolean("rotate_biometric_key"));
                                payload.put("sdk_action", sdkActionsMap);
                            }

                            JSONObject bankInfoObj = body.optJSONObject("bank_info");
                            if (bankInfoObj != null && !bankInfoObj.equals(JSONObject.NULL)) {
                                payload.put("bank_info", bankInfoObj);
                            }

                            JSONObject imgObj = body.optJSONObject("image_info");
                            if (imgObj != null && !imgObj.equals(JSONObject.NULL)) {
                                Map<String, Object> imgValue = new HashMap<>();
                                imgValue.put("img_static_url", SdkUtils.optNonBlankString(imgObj, "img_static_url", ""));
                                imgValue.put("img_static_l_version", SdkUtils.optNonBlankString(imgObj, "img_static_l_version", ""));

                                JSONArray array = imgObj.optJSONArray("img_dyn_url_list");
                                if (array != null) {
                                    // Maps version_no to dyn_url and skips entries where either
                                    // one is blank; a repeated version_no keeps the last URL, e.g.
                                    // entries (v2, a) then (v2, b) give {v2=b}.
                                    HashMap<String, String> dynamicListPayload = new HashMap<>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.optJSONObject(i);
                                        if (obj == null || JSONObject.NULL.equals(obj)) {
                                            continue;
                                        }

                                        String versionNo = SdkUtils.optNonBlankString(obj, "version_no", "");
                                        String dynamicUrl = SdkUtils.optNonBlankString(obj,"dyn_url", "");
                                        if(SdkUtils.hasText(dynamicUrl) && SdkUtils.hasText(versionNo)) {
                                            dynamicListPayload.put(versionNo, dynamicUrl);
                                        }
                                    }
                                    imgValue.put("img_dyn_url_list", dynamicListPayload);
                                }
                                imgValue.put("img_dyn_l_version", SdkUtils.optNonBlankString(imgObj, "img_dyn_l_version", ""));

                                payload.put("image_info", imgValue);
                            }
                            JSONArray array = body.optJSONArray("fob_bank_list");
                            // Only a non-empty array is copied, e.g. [3, 5] gives [3, 5]; an
                            // element that is not an Integer, such as a string or a fractional
                            // number, makes the cast throw, and the outer catch replaces code 0
                            // with 4.
                            if (!JSONObject.NULL.equals(array) && array != null && array.length() > 0) {
                                payload.put("fob_bank_list", jsonArrayToList(array, Integer.class));
                            }

                            JSONObject merchantInfo = body.optJSONObject("merchant_info");
                            if(merchantInfo != null && !merchantInfo.equals(JSONObject.NULL)) {
                                // Inside a present merchant_info, a missing field is stored as a
                                // null map value rather than left out.
                                payload.put("merchant_id",SdkUtils.optNonBlankString(merchantInfo,"merchant_id",null));
                                payload.put("merchant_name", SdkUtils.optNonBlankString(merchantInfo,"merchant_name",null));
                                payload.put("merchant_app_id", SdkUtils.optNonBlankString(merchantInfo,"merchant_app_id",null));
                            }

                            JSONObject encKeyInfo = body.optJSONObject("key_info");
                            if(encKeyInfo != null && !encKeyInfo.equals(JSONObject.NULL)) {
                                payload.put("txn_public_key",SdkUtils.optNonBlankString(encKeyInfo,"txn_public_key",null));
                            }

                            JSONObject customerInfo = body.optJSONObject("customer_info");
                            if(customerInfo != null && !customerInfo.equals(JSONObject.NULL)) {
                                payload.put("phone",SdkUtils.optNonBlankString(customerInfo,"phone",null));
                            }

                            JSONObject allowedInfo = body.optJSONObject("allowed_txn_amount_info");
                            if(allowedInfo != null && !allowedInfo.equals(JSONObject.NULL)) {
                                // Stored as JSON text, unlike bank_info and ui_template, which
                                // keep the JSONObject itself.
                                payload.put("allowed_txn_amount_info",allowedInfo.toString());
                            }

                            JSONObject uiTemplateObj = body.optJSONObject("ui_template");
                            if (uiTemplateObj != null && !JSONObject.NULL.equals(uiTemplateObj)) {
                                payload.put("ui_template", uiTemplateObj);
                            }

                            // Missing keys give 0 for the log level and an empty string for the
                            // template.
                            payload.put("sdk_js_log_level", body.optInt("sdk_js_log_level"));
                            payload.put("script_template", body.optString("script_template"));

                            requestResponse.setPayload(payload);
                            break;
                        case 2:
                            HashMap<String, String> serverFragmentValue = new HashMap<>();
                            // Both keys are always present in the map, with an empty string for a
                            // missing value.
                            String[] serverFragmentKeys = {"private_key_server_fragment", "otp_verified_uid"};
                            for (String key: serverFragmentKeys){
                                serverFragmentValue.put(key, SdkUtils.optNonBlankString(body, key,""));
                            }
                            requestResponse.setPayload(serverFragmentValue);
                            break;
                        case 3:
                            Map<String, Object> vbFormContent = new HashMap<>();
                            // A missing js_msg_event_token is stored as a null value.
                            vbFormContent.put("js_msg_event_token",body.optString("js_msg_event_token",null));

                            JSONObject authInfoObj = body.optJSONObject("auth_info");
                            // is_auth is written as the string true before auth_info is checked,
                            // so it is set even with no auth_info; every non-null value in this
                            // map is a string.
                            vbFormContent.put("is_auth", String.valueOf(true));
                            if (authInfoObj != null && !authInfoObj.equals(JSONObject.NULL)) {
                                JSONObject resultInfoObj = authInfoObj.optJSONObject("result_info");
                                if (resultInfoObj != null && !resultInfoObj.equals(JSONObject.NULL)) {
                                    // The code is stored as text, so a missing code becomes "-1".
                                    vbFormContent.put("code",String.valueOf(resultInfoObj.optInt("code",-1)));
                                    vbFormContent.put("reason",SdkUtils.optNonBlankString(resultInfoObj,"reason",""));
                                }

                                String[] authInfoKeys = {"auth_id", "bank_txn_id", "redirect_url"};
                                for (String key: authInfoKeys){
                                    vbFormContent.put(key, SdkUtils.optNonBlankString(authInfoObj, key,""));
                                }

                                vbFormContent.put("biometric_key_rotation_completed",String.valueOf(authInfoObj.optBoolean("biometric_key_rotation_completed",false)));
                                vbFormContent.put("load_redirect_url",String.valueOf(authInfoObj.optBoolean("load_redirect_url",false)));

                                JSONObject redirectUrlInfoObj = authInfoObj.optJSONObject("redirect_url_info");
                                if (redirectUrlInfoObj != null && !JSONObject.NULL.equals(redirectUrlInfoObj)) {
                                    // Only a method_type of post in any case counts, e.g. POST
                                    // gives "true", while get or a missing value gives "false".
                                    vbFormContent.put("is_post_redirect_url", String.valueOf("post".equalsIgnoreCase(SdkUtils.optNonBlankString(redirectUrlInfoObj, "method_type", ""))));
                                    vbFormContent.put("content_type", SdkUtils.optNonBlankString(redirectUrlInfoObj, "content_type", ""));
                                    vbFormContent.put("request_body", SdkUtils.optNonBlankString(redirectUrlInfoObj, "request_body", ""));
                                }
                            }

                            requestResponse.setPayload(vbFormContent);
                            break;
                        default:
                            Log.i(logTag,"PARSE NONE");
                            break;
                    }

                }
                else {
                    // Any status other than Success ends here with code 1 and no payload.
                    requestResponse.setCode(1);
                    AuthPreferences authPreferences = new AuthPreferences();
                    JSONObject errorJson = body.optJSONObject("error_info");
                    if (errorJson != null && !JSONObject.NULL.equals(errorJson)) {
                        int code = -1;
                        // The code stays -1 when it is absent or JSON null. sub_error_code reaches
                        // setSubErrorCode only when it is present.
                        if(!errorJson.isNull("code")) {
                            // Both codes are read with optInt, so a non-numeric value would give 0
                            // instead of -1.
                            code = errorJson.optInt("code");
                        }

                        if(!errorJson.isNull("sub_error_code")){
                            authPreferences.setSubErrorCode(errorJson.optInt("sub_error_code"));
                        }

                        authPreferences.setErrorCode(code);
                        // sub_error becomes the error message and msg the display message; either
                        // is null when missing or blank.
                        authPreferences.setErrorMessage(SdkUtils.optNonBlankString(errorJson,"sub_error",null));
                        authPreferences.setMessage(SdkUtils.optNonBlankString(errorJson,"msg",null));
                    }
                    // This runs even when error_info is missing, so the error info is always
                    // marked serverError on the error path.
                    authPreferences.setServerError(true);
                    requestResponse.setErrorInfo(authPreferences);
                }
            }
            else {
                // The request id does not match, so nothing is decrypted and no alert, callback or
                // payload is set.
                requestResponse.setCode(4);
                // The fixed log code and tag are format arguments; the header case appends a fixed
                // text, while the catch block appends the exception message.
                String msg = String.format("Error Log Code: %s - %s, Message: ", 3012, "pR");
                msg += " Invalid Header";
                SdkUtils.logChunked(Log.ERROR, logTag, msg);
                AuthPreferences authPreferences = new AuthPreferences();
                authPreferences.setMessage(msg);
                requestResponse.setErrorInfo(authPreferences);
            }
        } catch (Exception e) {
            String msg = String.format("Error Log Code: %s - %s, Message: ", 3012, "pR");
            // A null exception message is appended as the text null by string concatenation.
            msg += e.getMessage();
            SdkUtils.logChunked(Log.ERROR, logTag, msg);

            // This runs after any partial work, so a failure during payload parsing replaces code
            // 0 with 4 but keeps the alert and callback data already set.
            requestResponse.setCode(4);
            AuthPreferences authPreferences = new AuthPreferences();
            authPreferences.setMessage(msg);
            requestResponse.setErrorInfo(authPreferences);
        }
    }
}
