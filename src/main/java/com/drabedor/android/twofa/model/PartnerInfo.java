package com.drabedor.android.twofa.model;

import java.io.Serializable;

/**
 * The partner merchant a transaction is made for. Validation requires a non-blank merchant id and
 * name; the transaction id is optional.
 */
public class PartnerInfo implements Serializable {
    private final String merchantId;
    private final String merchantName;
    private final String transactionId;

    public PartnerInfo(String merchantId, String merchantName, String transactionId) {
        this.merchantId = merchantId;
        this.merchantName = merchantName;
        this.transactionId = transactionId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
