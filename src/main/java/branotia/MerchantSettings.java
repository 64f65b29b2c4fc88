/*
 * Holds one merchant's bank, provider, feature-flag and version settings as a serializable bean
 * with public fields and matching getters and setters. The static copy builds a separate instance
 * field by field, so changing the copy's values leaves the source untouched.
 */
package branotia;

import java.io.Serializable;

public class MerchantSettings implements Serializable {
    public int bankId;
    public int providerId;
    public boolean ftuEnabled;
    public boolean repeatEnabled;
    public int authApiVersion;
    public int consentStringVersion;
    public String bankName;
    public String webPaymentUrls;

    public int getBankId() {
        return bankId;
    }

    public void setBankId(int bankId) {
        this.bankId = bankId;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public boolean isFtuEnabled() {
        return ftuEnabled;
    }

    public void setFtuEnabled(boolean ftuEnabled) {
        this.ftuEnabled = ftuEnabled;
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public void setRepeatEnabled(boolean repeatEnabled) {
        this.repeatEnabled = repeatEnabled;
    }

    public int getAuthApiVersion() {
        return authApiVersion;
    }

    public void setAuthApiVersion(int authApiVersion) {
        this.authApiVersion = authApiVersion;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public int getConsentStringVersion() {
        return consentStringVersion;
    }

    public void setConsentStringVersion(int consentStringVersion) {
        this.consentStringVersion = consentStringVersion;
    }

    public String getWebPaymentUrls() {
        return webPaymentUrls;
    }

    public void setWebPaymentUrls(String webPaymentUrls) {
        this.webPaymentUrls = webPaymentUrls;
    }

    /**
     * Returns a new object even for null input, and in that case every int is 0, both flags are
     * false and both strings are null. Otherwise all eight fields are transferred through the
     * accessors. The two strings end up shared, which is harmless because String is immutable.
     */
    public static MerchantSettings copy(MerchantSettings data) {
        MerchantSettings obj = new MerchantSettings();

        if (null == data) return obj;

        obj.setBankId(data.getBankId());
        obj.setBankName(data.getBankName());
        obj.setWebPaymentUrls(data.getWebPaymentUrls());
        obj.setProviderId(data.getProviderId());
        obj.setAuthApiVersion(data.getAuthApiVersion());
        obj.setConsentStringVersion(data.getConsentStringVersion());
        obj.setFtuEnabled(data.isFtuEnabled());
        obj.setRepeatEnabled(data.isRepeatEnabled());

        return obj;
    }
}
