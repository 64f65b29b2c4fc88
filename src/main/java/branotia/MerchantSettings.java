package branotia;

import java.io.Serializable;

/**
 * Serializable settings holder; fields are public as well as exposed through accessors.
 */
public class MerchantSettings implements Serializable {
    public int mode;
    public int tier;
    public boolean autoSync;
    public boolean biometricEnabled;
    public int txnLimit;
    public int retryCount;
    public String merchantId;
    public String merchantAppId;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public boolean isBiometricEnabled() {
        return biometricEnabled;
    }

    public void setBiometricEnabled(boolean biometricEnabled) {
        this.biometricEnabled = biometricEnabled;
    }

    public int getTxnLimit() {
        return txnLimit;
    }

    public void setTxnLimit(int txnLimit) {
        this.txnLimit = txnLimit;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getMerchantAppId() {
        return merchantAppId;
    }

    public void setMerchantAppId(String merchantAppId) {
        this.merchantAppId = merchantAppId;
    }

    /**
     * Copies all eight fields one by one; a null source yields a fresh instance with zero, false
     * and null values instead of null.
     */
    public static MerchantSettings copy(MerchantSettings data) {
        MerchantSettings obj = new MerchantSettings();

        if (null == data) return obj;

        obj.setMode(data.getMode());
        obj.setMerchantId(data.getMerchantId());
        obj.setMerchantAppId(data.getMerchantAppId());
        obj.setTier(data.getTier());
        obj.setTxnLimit(data.getTxnLimit());
        obj.setRetryCount(data.getRetryCount());
        obj.setAutoSync(data.isAutoSync());
        obj.setBiometricEnabled(data.isBiometricEnabled());

        return obj;
    }
}
