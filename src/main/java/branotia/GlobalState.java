package branotia;

import android.app.Activity;
import android.util.Log;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import org.json.JSONObject;

import branotia.core.data.MKCryptoException;

/**
 * State shared by the payment screens and the flow helper, and the payment request itself.
 */
public abstract class GlobalState {
    public static final String TAG = GlobalState.class.getSimpleName() + "-Drabedor";

    /**
     * Set while a payment request is in flight. SdkFlowHelper's transaction timeout does nothing
     * while it is set.
     */
    public static volatile boolean suspended = false;

    /**
     * Completes the payment with the auth call (request type 3). The request is the session
     * payload of the screen plus the auth fields, and carries a signature over signed_data made
     * with the biometric-unlocked signature. On the first-time flow privateKey is the customer key
     * rebuilt from its two fragments, and it signs the same data as customer_signature. A key
     * created for this payment, or the new key of a rotation, goes along as its public key.
     * Runs on the loader thread. A local failure returns code 1 with localErrorCode 23 when a key or
     * signature failed (the screen then resets stored data), and localErrorCode 22 otherwise.
     */
    public static RequestState completePay(Activity activity, PrefStore prefs, String serverUrl, String globalSessionId,
                                           String customerId, String sessionId, String merchantName, TwoFaSession session,
                                           String privateKey, Signature signature, String accessToken, String authType,
                                           String screen, String statusCode, String verifiedUid) {
        suspended = true;
        try {
            JSONObject payload = SdkJsonHelper.buildSessionPayload(activity, prefs, session, globalSessionId, sessionId,
                    screen, "AUTH_EVENT", BiometricKeyManager.getBiometricStatuses(activity, prefs));
            payload.put("merchant_name", merchantName);
            payload.put("auth_type", authType);
            payload.put("status_code", statusCode);
            // Null on the repeat flow, which removes the key.
            payload.put("otp_verified_uid", verifiedUid);

            // createSignature sets biometricKeyCreated when it made a new key under the current
            // name (first-time flow, re-enrolment).
            if (session.isBiometricKeyCreated()) {
                payload.put("biometric_public_key",
                        ByteCodec.encodeBase64(BiometricKeyManager.getPublicKey(SdkUtils.getBiometricKeyName(prefs)).getEncoded()));
            }
            String rotateKeyName = prefs.getStringOrNull("branotia_rotate_biometric_key_name");
            if (session.isRotateBiometricKey() && SdkUtils.hasText(rotateKeyName)) {
                payload.put("rotated_biometric_public_key",
                        ByteCodec.encodeBase64(BiometricKeyManager.getPublicKey(rotateKeyName).getEncoded()));
            }

            // The signed text joins the values that identify this payment, as they stand in the
            // payload.
            String signedData = payload.optString("global_session_id") + "|" + payload.optString("session_id")
                    + "|" + payload.optString("bank_txn_id") + "|" + payload.optString("bill_amount")
                    + "|" + payload.optString("currency_code") + "|" + payload.optString("local_time_stamp");
            payload.put("signed_data", signedData);
            payload.put("signature", ByteCodec.encodeBase64(DrabedorCrypto.signWith(signedData, signature)));

            if (SdkUtils.hasText(privateKey)) {
                byte[] keyBytes = ByteCodec.decodeBase64(privateKey);
                PrivateKey customerKey = DrabedorCrypto.parsePrivateKey(keyBytes);
                Arrays.fill(keyBytes, (byte) 0);
                payload.put("customer_signature", ByteCodec.encodeBase64(DrabedorCrypto.rsaSign(signedData, customerKey)));
            }

            return ApiClient.getInstance().postAuth(serverUrl, payload, customerId, accessToken);
        } catch (Exception ex) {
            String msg = String.format("Error Log Code: %s - %s, Message: ", 3010, "cP") + ex.getMessage();
            SdkUtils.logChunked(Log.ERROR, TAG, msg);
            return new RequestState(1, ex instanceof MKCryptoException ? 23 : 22, msg + Log.getStackTraceString(ex));
        } finally {
            suspended = false;
        }
    }
}
