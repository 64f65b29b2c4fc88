/*
 * Carries the merchant's id, token and customer id into the SDK, together with optional customer,
 * order and partner details, an environment mode and a user-agent opt-out. The id, token and
 * merchant customer id are fixed at creation through the two getInstance factories. The detail
 * objects are stored through setters that copy the listed fields into new instances, so
 * reassigning fields on the caller's object later does not change the stored one. Passing null to
 * any of those setters clears the stored value.
 */
package com.drabedor.android.twofa.model;

public class Config {
    public static final String PRODUCTION_MODE = "production";
    public static final String SANDBOX_MODE = "sandbox";

    private final String id;
    private final String token;
    private final String mMerchantCustomerId;
    private CustomerInfo mCustomerInfo;
    private OrderInfo mOrderInfo;
    private PartnerInfo mPartnerInfo;
    /**
     * Holds the raw mode as set; getSDKMode normalises it when read.
     */
    private String sdkMode;
    /**
     * Defaults to false, so init appends the SDK token to the WebView user agent unless this is
     * turned on.
     */
    private boolean disableBranotiaUserAgent = false;

    /**
     * Neither constructor sets order info, and validation rejects a config without an order id, so
     * setOrderInfo must be called before the config reaches the SDK.
     */
    private Config(String id, String token, String merchantCustomerId, CustomerInfo customerInfo) {
        this.id = id;
        this.token = token;
        mMerchantCustomerId = merchantCustomerId;
        setCustomerInfo(customerInfo);
    }

    private Config(String id, String token, String mMerchantCustomerId, PartnerInfo partnerInfo, CustomerInfo customerInfo) {
        this.id = id;
        this.token = token;
        this.mMerchantCustomerId = mMerchantCustomerId;
        setPartnerInfo(partnerInfo);
        setCustomerInfo(customerInfo);
    }

    public static Config getInstance(String id, String token, String merchantCustomerId, PartnerInfo partnerInfo, CustomerInfo customerInfo) {
        return new Config(id, token, merchantCustomerId, partnerInfo, customerInfo);
    }

    public static Config getInstance(String id, String token, String merchantCustomerId, CustomerInfo customerInfo) {
        return new Config(id, token, merchantCustomerId, customerInfo);
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getMerchantCustomerId() {
        return mMerchantCustomerId;
    }

    public CustomerInfo getCustomerInfo() {
        return mCustomerInfo;
    }

    public void setCustomerInfo(CustomerInfo value) {
        this.mCustomerInfo = null;
        if (value != null) {
            CustomerInfo copiedValue = this.mCustomerInfo = new CustomerInfo();
            copiedValue.setFirstName(value.getFirstName());
            copiedValue.setLastName(value.getLastName());
            copiedValue.setEmail(value.getEmail());
            copiedValue.setPhone(value.getPhone());
            copiedValue.setEncryptedPhone(value.getEncryptedPhone());
            copiedValue.setAddress(value.getAddress());
        }
    }

    public OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    public void setOrderInfo(OrderInfo value) {
        this.mOrderInfo = null;
        if (value != null) {
            OrderInfo copiedValue = mOrderInfo = new OrderInfo();
            copiedValue.setOrderId(value.getOrderId());
            copiedValue.setOrderDetails(value.getOrderDetails());
            copiedValue.setBillingCategory(value.getBillingCategory());
        }
    }

    public String getSDKMode() {
        // Only a value that trims to "sandbox", ignoring case, is kept. It is returned trimmed but
        // in its given case, so " Sandbox " gives "Sandbox". Null, blank or any other text gives
        // "production".
        if (sdkMode != null) {
            if(sdkMode.trim().equalsIgnoreCase(Config.SANDBOX_MODE)) {
                return sdkMode.trim();
            }
        }
        return Config.PRODUCTION_MODE;
    }

    public void setSDKMode(String sdkMode) {
        this.sdkMode = sdkMode;
    }

    public boolean isDisableBranotiaUserAgent() {
        return disableBranotiaUserAgent;
    }

    public void setDisableBranotiaUserAgent(boolean value) {
        disableBranotiaUserAgent = value;
    }

    public PartnerInfo getPartnerInfo() {
        return mPartnerInfo;
    }

    public void setPartnerInfo(PartnerInfo value) {
        this.mPartnerInfo = null;
        if (value != null) {
            mPartnerInfo = new PartnerInfo(value.getMerchantId(), value.getMerchantName(), value.getTransactionId());
        }
    }
}
