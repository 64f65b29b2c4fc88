/*
 * Serializable holder for per-session values: merchant identity, bank data and settings, error and
 * callback details, templates, a transaction public key and the key-rotation flag, each reached
 * through a getter and setter. bankSettings is stored through MerchantSettings.copy rather than as
 * the argument itself. Every other setter keeps the reference it is given.
 */
package branotia;

import java.io.Serializable;
import java.util.Set;

import org.json.JSONObject;

/**
 * Session state passed between screens. globalSessionId is fixed at construction. All other fields are
 * open, and the setters store values without validation.
 */
public class SessionData implements Serializable {
    public String merchantId;
    /**
     * Final and set only by the constructor, so it has no setter.
     */
    public final String globalSessionId;
    public String merchantAppId;
    public String syncStatus;
    public String merchantName;
    /**
     * Raw Set, stored exactly as given to setFobBankList.
     */
    public Set fobBankList;
    public JSONObject bankInfo;
    public MerchantSettings bankSettings;
    /**
     * Error codes and messages for the session, held as AuthPreferences.
     */
    public AuthPreferences errorInfo;
    public String txnPublicKey;
    public String phoneNumber;
    public String scriptTemplate;
    /**
     * Stays false until setRotateBiometricKey is called.
     */
    public boolean rotateBiometricKey = false;
    public String allowedTxnAmountInfo;
    public AlertData bankCallbackInfo;
    public JSONObject uiTemplate;
    public ErrorDetails merchantCallbackInfo;

    /**
     * The id is stored as given, null included.
     */
    public SessionData(final String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getSyncStatus() {
        return this.syncStatus;
    }

    public void setSyncStatus(final String syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Returns the stored Set itself, so callers share it with this object.
     */
    public Set getFobBankList(){
        return this.fobBankList;
    }

    public void setFobBankList(final Set fobBankList){
        this.fobBankList = fobBankList;
    }

    public String getMerchantAppId() {
        return this.merchantAppId;
    }

    public void setMerchantAppId(final String merchantAppId) {
        this.merchantAppId = merchantAppId;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public void setMerchantId(final String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantName() {
        return this.merchantName;
    }

    public void setMerchantName(final String merchantName) {
        this.merchantName = merchantName;
    }

    public JSONObject getBankInfo() {
        return this.bankInfo;
    }

    public void setBankInfo(final JSONObject bankInfo) {
        this.bankInfo = bankInfo;
    }

    public MerchantSettings getBankSettings() {
        return this.bankSettings;
    }

    public void setBankSettings(MerchantSettings bankSettings) {
        // Stores whatever MerchantSettings.copy returns for the argument, not the argument
        // reference.
        this.bankSettings = MerchantSettings.copy(bankSettings);
    }

    public AuthPreferences getErrorInfo() {
        return this.errorInfo;
    }

    public void setErrorInfo(AuthPreferences errorInfo) {
        // Keeps the caller's object, so changes made to it after this call show through
        // getErrorInfo.
        this.errorInfo = errorInfo;
    }

    public void setTxnPublicKey(String txnPublicKey) {
        this.txnPublicKey = txnPublicKey;
    }

    public String getTxnPublicKey() {
        return this.txnPublicKey;
    }

    public boolean getRotateBiometricKey() {
        return this.rotateBiometricKey;
    }

    public void setRotateBiometricKey(boolean rotateBiometricKey) {
        this.rotateBiometricKey = rotateBiometricKey;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getScriptTemplate() {
        return this.scriptTemplate;
    }

    public void setScriptTemplate(String scriptTemplate) {
        this.scriptTemplate = scriptTemplate;
    }

    public String getAllowedTxnAmountInfo() {
        return this.allowedTxnAmountInfo;
    }

    public void setAllowedTxnAmountInfo(String allowedTxnAmountInfo) {
        this.allowedTxnAmountInfo = allowedTxnAmountInfo;
    }

    public JSONObject getUiTemplate() {
        return this.uiTemplate;
    }

    public void setUiTemplate(JSONObject uiTemplate) {
        this.uiTemplate = uiTemplate;
    }

    public AlertData getBankCallbackInfo() {
        return this.bankCallbackInfo;
    }

    public void setBankCallbackInfo(AlertData bankCallbackInfo) {
        this.bankCallbackInfo = bankCallbackInfo;
    }
    public ErrorDetails getMerchantCallbackInfo() {
        return this.merchantCallbackInfo;
    }
    public void setMerchantCallbackInfo(ErrorDetails merchantCallbackInfo) {
        this.merchantCallbackInfo = merchantCallbackInfo;
    }

}
