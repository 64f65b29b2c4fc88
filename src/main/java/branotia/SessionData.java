package branotia;

import java.io.Serializable;
import java.util.Set;

import org.json.JSONObject;

/**
 * Session state passed between screens. clientId is fixed at construction. All other fields are
 * open, and the setters store values without validation.
 */
public class SessionData implements Serializable {
    public String merchantId;
    public final String clientId;
    public String transactionId;
    public String email;
    public String phoneNumber;
    /**
     * Raw Set, stored exactly as given to setScopes.
     */
    public Set scopes;
    public JSONObject payload;
    public MerchantSettings authState;
    public AuthPreferences preferences;
    public String refreshToken;
    public String accessToken;
    public String deviceKey;
    /**
     * Stays false until setVerified is called.
     */
    public boolean verified = false;
    public String challenge;
    public AlertData policy;
    public JSONObject metadata;
    public ErrorDetails verificationMethod;

    public SessionData(final String clientId) {
        this.clientId = clientId;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public Set getScopes(){
        return this.scopes;
    }

    public void setScopes(final Set scopes){
        this.scopes = scopes;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(final String transactionId) {
        this.transactionId = transactionId;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public void setMerchantId(final String merchantId) {
        this.merchantId = merchantId;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public void setPayload(final JSONObject payload) {
        this.payload = payload;
    }

    public MerchantSettings getAuthState() {
        return this.authState;
    }

    public void setAuthState(MerchantSettings authState) {
        // Unlike the other setters, this stores the result of MerchantSettings.copy rather than
        // the argument itself.
        this.authState = MerchantSettings.copy(authState);
    }

    public AuthPreferences getPreferences() {
        return this.preferences;
    }

    public void setPreferences(AuthPreferences authPref) {
        this.preferences = authPref;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public boolean getVerified() {
        return this.verified;
    }

    public void setVerified(boolean isVerified) {
        this.verified = isVerified;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDeviceKey() {
        return this.deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getChallenge() {
        return this.challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public JSONObject getMetadata() {
        return this.metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public AlertData getPolicy() {
        return this.policy;
    }

    public void setPolicy(AlertData policy) {
        this.policy = policy;
    }
    public ErrorDetails getVerificationMethod() {
        return this.verificationMethod;
    }
    public void setVerificationMethod(ErrorDetails verificationMethod) {
        this.verificationMethod = verificationMethod;
    }

}
