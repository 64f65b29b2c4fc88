package branotia;

import com.drabedor.android.twofa.model.CustomerInfo;
import com.drabedor.android.twofa.model.OrderInfo;
import com.drabedor.android.twofa.model.PartnerInfo;

import java.io.Serializable;

/**
 * Serializable holder of the parameters of one 2FA session.
 */
public class TwoFaSession implements Serializable {
  /**
   * Fields are public, so assigning them directly bypasses the copying done by setCustomerInfo,
   * setOrderInfo, setPartnerInfo and setTokenHolder.
   */
  public String transactionId;
  public String correlationId;
  public String signature;
  public String deviceToken;
  public String statusCode;
  public long timestamp;
  public final String clientId;
  public final String merchantId;
  public final String transactionRef;
  /**
   * These two are static, so all sessions share them and every constructor rewrites them. They
   * hold the ids of the most recently constructed session, and Java serialization leaves static
   * fields out.
   */
  public static String lastMerchantId;
  public static String lastClientId;
  public String phoneNumber;
  public String returnUrl;
  public AuthType loginState;
  public String deviceId;
  public CustomerInfo customerInfo;
  public OrderInfo orderInfo;
  public int failureCount;
  public int maxAttempts;
  public PaymentType verificationResult;
  public String statusMessage;
  public String challenge;
  public String errorCode;
  public String bankName;
  public String authToken;
  public String deviceFingerprint;
  public boolean registered;
  /**
   * Defaults to 2. In this class, nothing beyond the getter and setter reads or changes it.
   */
  public int retryLimit = 2;
  public int resendCount = 0;
  /**
   * The default is read from SdkConfig each time a session is built. A later change to that
   * default affects only sessions created afterwards.
   */
  public CurrencyCode progressCallback = SdkConfig.defaultCurrency;
  public boolean verified = false;
  /**
   * This is 1 from the four-argument constructor and 2 from the one taking PartnerInfo, and it is
   * fixed for the life of the session.
   */
  public final int flowType;
  public PartnerInfo partnerInfo;
  public String sessionToken;
  public String sessionKey;
  public MerchantSettings tokenHolder;
  public boolean completed = false;
  public String email;
  public boolean cancelled = false;
  public int attempts = 0;
  public String requestId;
  public UiConfig flowConfig;
  public String userPhone;
  public String sessionNonce;
  public String returnPath;
  public String language;

  public TwoFaSession(String clientId, String merchantId, String transactionRef, String phoneNumber) {
    this.clientId = clientId;
    this.merchantId = merchantId;
    this.transactionRef = transactionRef;
    this.phoneNumber = phoneNumber;
    this.flowType = 1;
    // Only flow type 1 seeds userPhone, and it seeds it with clientId. Flow type 2 leaves it null
    // until setUserPhone is called.
    this.userPhone = clientId;
    // This overwrites the ids kept from any earlier session.
    lastClientId = clientId;
    lastMerchantId = merchantId;
  }

  public TwoFaSession(String clientId, String merchantId, String transactionRef, String phoneNumber, PartnerInfo partnerInfo) {
    this.clientId = clientId;
    this.merchantId = merchantId;
    this.transactionRef = transactionRef;
    this.phoneNumber = phoneNumber;
    this.flowType = 2;
    // A copy is stored, so later changes to the caller's PartnerInfo do not reach this session.
    // Null leaves the field null.
    this.setPartnerInfo(partnerInfo);
    lastClientId = clientId;
    lastMerchantId = merchantId;
  }

  /** Creates a session of flow type 1. */
  public static TwoFaSession create(String clientId, String merchantId, String transactionRef, String phoneNumber) {
    return new TwoFaSession(clientId, merchantId, transactionRef, phoneNumber);
  }

  /** Creates a session of flow type 2 with a copy of the partner info. */
  public static TwoFaSession create(String clientId, String merchantId, String transactionRef, String phoneNumber, PartnerInfo partnerInfo) {
    return new TwoFaSession(clientId, merchantId, transactionRef, phoneNumber, partnerInfo);
  }

  public UiConfig getFlowConfig() {
    return flowConfig;
  }

  public void setFlowConfig(UiConfig flowConfig) {
    this.flowConfig = flowConfig;
  }

  public String getSessionToken() {
    return sessionToken;
  }
  public void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public String getDeviceId() {
    return deviceId;
  }
  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public void setCorrelationId(String correlationId) {
    this.correlationId = correlationId;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getDeviceToken() {
    return deviceToken;
  }

  public void setDeviceToken(String deviceToken) {
    this.deviceToken = deviceToken;
  }

  public String getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(String statusCode) {
    this.statusCode = statusCode;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getClientId() {
    return clientId;
  }

  public String getMerchantId() {
    return merchantId;
  }

  public String getTransactionRef() {
    return transactionRef;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(final String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getUserPhone() {
    return userPhone;
  }

  public void setUserPhone(String userPhone) {
    this.userPhone = userPhone;
  }

  public String getReturnUrl() {
    return returnUrl;
  }

  public void setReturnUrl(String returnUrl) {
    this.returnUrl = returnUrl;
  }

  public AuthType getLoginState() {
    return loginState;
  }

  public void setLoginState(AuthType loginState) {
    this.loginState = loginState;
  }

  /**
   * Returns the held copy itself, so changes made through the returned object alter the session.
   */
  public CustomerInfo getCustomerInfo() {
    return customerInfo;
  }

  /**
   * Replaces the held value with a fresh copy, or with null when given null. The phone comes from
   * this session's phoneNumber, not from the argument, so set the phone number first. A later
   * setPhoneNumber does not update the copy.
   */
  public void setCustomerInfo(CustomerInfo customerInfo) {
    this.customerInfo=null;
    if(customerInfo!=null){
    this.customerInfo= new CustomerInfo();
    this.customerInfo.setFirstName(customerInfo.getFirstName());
    this.customerInfo.setLastName(customerInfo.getLastName());
    this.customerInfo.setEmail(customerInfo.getEmail());
    this.customerInfo.setPhone(getPhoneNumber());
    this.customerInfo.setEncryptedPhone( customerInfo.getEncryptedPhone());
    this.customerInfo.setAddress(customerInfo.getAddress());}
  }

  public OrderInfo getOrderInfo() {
    return orderInfo;
  }

  /**
   * Only order id, details and billing category are copied into a new OrderInfo. Null clears the
   * field.
   */
  public void setOrderInfo(OrderInfo orderInfo) {
    this.orderInfo=null;
    if(orderInfo!=null){
      this.orderInfo=new OrderInfo();
      this.orderInfo.setOrderId(orderInfo.getOrderId());
      this.orderInfo.setOrderDetails(orderInfo.getOrderDetails());
      this.orderInfo.setBillingCategory(orderInfo.getBillingCategory());
    }
  }

  public int getFailureCount() {
    return failureCount;
  }

  public void setFailureCount(int failureCount) {
    this.failureCount = failureCount;
  }

  public int getMaxAttempts() {
    return maxAttempts;
  }

  public void setMaxAttempts(int maxAttempts) {
    this.maxAttempts = maxAttempts;
  }

  public PaymentType getVerificationResult() {
    return verificationResult;
  }

  public void setVerificationResult(PaymentType verificationResult) {
    this.verificationResult = verificationResult;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public String getChallenge() {
    return challenge;
  }

  public void setChallenge(String challenge) {
    this.challenge = challenge;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getBankName() {
    return bankName;
  }

  public void setBankName(String bankName) {
    this.bankName = bankName;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public String getDeviceFingerprint() {
    return deviceFingerprint;
  }

  public void setDeviceFingerprint(String deviceFingerprint) {
    this.deviceFingerprint = deviceFingerprint;
  }

  public boolean isRegistered() {
    return registered;
  }

  public void setRegistered(boolean registered) {
    this.registered = registered;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  public int getRetryLimit() {
    return retryLimit;
  }

  public void setRetryLimit(int retryLimit) {
    this.retryLimit = retryLimit;
  }

  public int getResendCount() {
    return resendCount;
  }

  public void setResendCount(int resendCount) {
    this.resendCount = resendCount;
  }

  public CurrencyCode getProgressCallback() {
    return progressCallback;
  }

  public void setProgressCallback(CurrencyCode progressCallback) {
    this.progressCallback = progressCallback;
  }

  public int getFlowType() {
    return flowType;
  }

  public PartnerInfo getPartnerInfo() {
    return partnerInfo;
  }

  /**
   * The copy keeps only the merchant id, merchant name and transaction id.
   */
  public void setPartnerInfo(PartnerInfo partnerInfo) {
    this.partnerInfo=null;
    if(partnerInfo!=null)
      this.partnerInfo=new PartnerInfo(partnerInfo.getMerchantId(),partnerInfo.getMerchantName(),partnerInfo.getTransactionId());
  }

  public String getSessionKey() {
    return sessionKey;
  }

  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

  public String getSessionNonce() {
    return sessionNonce;
  }

  public void setSessionNonce(String sessionNonce) {
    this.sessionNonce = sessionNonce;
  }

  public MerchantSettings getTokenHolder() {
    return tokenHolder;
  }

  /**
   * Stores whatever MerchantSettings.copy returns, not the argument itself.
   */
  public void setTokenHolder(MerchantSettings tokenHolder) {
    this.tokenHolder = MerchantSettings.copy(tokenHolder);
  }
  public void setEmail(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }

  public boolean isCompleted() {
    return completed;
  }

  public void setCompleted(boolean completed) {
    this.completed = completed;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }
  public int getAttempts() {
    return attempts;
  }

  public void setAttempts(int attempts) {
    this.attempts = attempts;
  }

  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }
  public String getReturnPath() {
    return returnPath;
  }

  public void setReturnPath(String returnPath) {
    this.returnPath = returnPath;
  }
  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

}
