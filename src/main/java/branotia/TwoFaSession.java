/*
 * Holds the inputs of a two-factor payment session as one Serializable object, mostly as plain
 * getter and setter pairs around public fields. The four-argument constructor makes flow type 1
 * and the five-argument one makes flow type 2. Both constructors also overwrite the static
 * lastClientId and lastEntityToken, which every instance shares, so those hold the values of the
 * most recently constructed session. The customer, order, partner and bank-settings setters store
 * copies instead of the caller's object, while the getters hand back the stored object itself.
 */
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
   * setOrderInfo, setPartnerInfo and setBankSettings.
   */
  public String phoneNumHash;
  public String phoneNumHashAlg;
  public String phoneNumSalt;
  public String netBankingAccountPrefix;
  public String bankTxnId;
  /**
   * Stored as given: nothing in this class scales it by currencyExponent or checks its sign.
   */
  public long amount;
  /**
   * clientId, entityToken and merchantCustomerId are final and have no setters, so only a
   * constructor or create can fix them.
   */
  public final String clientId;
  public final String entityToken;
  public final String merchantCustomerId;
  /**
   * Because these are static, Java serialization skips them. Deserializing a session does not run
   * these constructors, so it leaves both unchanged, while constructing any new session replaces
   * both.
   */
  public static String lastEntityToken;
  public static String lastClientId;
  public String phoneNumber;
  public String returnUrl;
  public AuthType authType;
  public String merchantName;
  /**
   * Serializing the session throws NotSerializableException if a non-null field such as this one
   * holds an object whose class is not Serializable.
   */
  public CustomerInfo customerInfo;
  public OrderInfo orderInfo;
  public int cardScheme;
  public int bankId;
  public PaymentType paymentType;
  public String netBankingAccountId;
  public String alias;
  public String cardId;
  public String sdkMode;
  public String entryPoint;
  public String disabledMerchantList;
  public boolean accountIdEncrypted;
  /**
   * Starts at 2 for every session, and nothing here relates it to amount or currencyCode.
   */
  public int currencyExponent = 2;
  public int txnTimeout = 0;
  /**
   * Read from SdkConfig.defaultCurrency each time a session is constructed, so changing that
   * static value later affects only sessions created afterwards.
   */
  public CurrencyCode currencyCode = SdkConfig.defaultCurrency;
  public boolean fromIframe = false;
  /**
   * Set to 1 by the four-argument constructor and 2 by the five-argument one. It is final, so a
   * session cannot switch flows.
   */
  public final int flowType;
  public PartnerInfo partnerInfo;
  public String bankCustomData;
  public String merchantAppId;
  /**
   * Assigned through setBankSettings, which stores whatever MerchantSettings.copy returns.
   */
  public MerchantSettings bankSettings;
  public boolean biometricKeyCreated = false;
  public String txnPublicKey;
  public boolean rotateBiometricKey = false;
  public int providerId = 0;
  public String mkData;
  public UiConfig flowConfig;
  public String merchantId;
  public String netBankingAccountRef;
  public String allowedTxnAmountInfo;
  public String scriptTemplate;

  public TwoFaSession(String clientId, String entityToken, String merchantCustomerId, String phoneNumber) {
    this.clientId = clientId;
    this.entityToken = entityToken;
    this.merchantCustomerId = merchantCustomerId;
    this.phoneNumber = phoneNumber;
    this.flowType = 1;
    // Only flow type 1 seeds merchantId, and it seeds it with clientId. Flow type 2 leaves it null
    // until setMerchantId is called.
    this.merchantId = clientId;
    // Records this session's credentials in the shared statics. A session created later overwrites
    // them even if this one is still in use.
    lastClientId = clientId;
    lastEntityToken = entityToken;
  }

  public TwoFaSession(String clientId, String entityToken, String merchantCustomerId, String phoneNumber, PartnerInfo partnerInfo) {
    this.clientId = clientId;
    this.entityToken = entityToken;
    this.merchantCustomerId = merchantCustomerId;
    this.phoneNumber = phoneNumber;
    this.flowType = 2;
    // Copies partnerInfo instead of keeping the caller's object, and a null argument leaves
    // partnerInfo null. The copy's merchant id is not used to fill this.merchantId.
    this.setPartnerInfo(partnerInfo);
    lastClientId = clientId;
    lastEntityToken = entityToken;
  }

  /** Creates a session of flow type 1. */
  public static TwoFaSession create(String clientId, String entityToken, String merchantCustomerId, String phoneNumber) {
    return new TwoFaSession(clientId, entityToken, merchantCustomerId, phoneNumber);
  }

  /** Creates a session of flow type 2 with a copy of the partner info. */
  public static TwoFaSession create(String clientId, String entityToken, String merchantCustomerId, String phoneNumber, PartnerInfo partnerInfo) {
    return new TwoFaSession(clientId, entityToken, merchantCustomerId, phoneNumber, partnerInfo);
  }

  /**
   * The UiConfig is kept by reference, not copied like the customer or order data.
   */
  public UiConfig getFlowConfig() {
    return flowConfig;
  }

  public void setFlowConfig(UiConfig flowConfig) {
    this.flowConfig = flowConfig;
  }

  public String getBankCustomData() {
    return bankCustomData;
  }
  public void setBankCustomData(String bankCustomData) {
    this.bankCustomData = bankCustomData;
  }

  public String getMerchantName() {
    return merchantName;
  }
  public void setMerchantName(String merchantName) {
    this.merchantName = merchantName;
  }

  public String getPhoneNumHash() {
    return phoneNumHash;
  }

  public void setPhoneNumHash(String phoneNumHash) {
    this.phoneNumHash = phoneNumHash;
  }

  public String getPhoneNumHashAlg() {
    return phoneNumHashAlg;
  }

  public void setPhoneNumHashAlg(String phoneNumHashAlg) {
    this.phoneNumHashAlg = phoneNumHashAlg;
  }

  public String getPhoneNumSalt() {
    return phoneNumSalt;
  }

  public void setPhoneNumSalt(String phoneNumSalt) {
    this.phoneNumSalt = phoneNumSalt;
  }

  public String getNetBankingAccountPrefix() {
    return netBankingAccountPrefix;
  }

  public void setNetBankingAccountPrefix(String netBankingAccountPrefix) {
    this.netBankingAccountPrefix = netBankingAccountPrefix;
  }

  public String getBankTxnId() {
    return bankTxnId;
  }

  public void setBankTxnId(String bankTxnId) {
    this.bankTxnId = bankTxnId;
  }

  public long getAmount() {
    return amount;
  }

  /**
   * No validation is done, so zero or negative amounts are stored unchanged.
   */
  public void setAmount(long amount) {
    this.amount = amount;
  }

  public String getClientId() {
    return clientId;
  }

  public String getEntityToken() {
    return entityToken;
  }

  public String getMerchantCustomerId() {
    return merchantCustomerId;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  /**
   * Changes only phoneNumber. A phone already copied into customerInfo by setCustomerInfo keeps
   * its old value, so call setCustomerInfo again after this if both must match.
   */
  public void setPhoneNumber(final String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getMerchantId() {
    return merchantId;
  }

  /**
   * Overrides the clientId seeded by the flow-1 constructor, or gives a flow-2 session its first
   * merchantId.
   */
  public void setMerchantId(String merchantId) {
    this.merchantId = merchantId;
  }

  public String getReturnUrl() {
    return returnUrl;
  }

  public void setReturnUrl(String returnUrl) {
    this.returnUrl = returnUrl;
  }

  public AuthType getAuthType() {
    return authType;
  }

  public void setAuthType(AuthType authType) {
    this.authType = authType;
  }

  /**
   * Returns the stored copy itself, so changes made through this reference do alter the session.
   */
  public CustomerInfo getCustomerInfo() {
    return customerInfo;
  }

  /**
   * Builds a fresh CustomerInfo from the argument's first name, last name, email, encrypted phone
   * and address. A null argument clears the field instead of keeping the previous copy.
   */
  public void setCustomerInfo(CustomerInfo customerInfo) {
    this.customerInfo=null;
    if(customerInfo!=null){
    this.customerInfo= new CustomerInfo();
    this.customerInfo.setFirstName(customerInfo.getFirstName());
    this.customerInfo.setLastName(customerInfo.getLastName());
    this.customerInfo.setEmail(customerInfo.getEmail());
    // The phone comes from this session's phoneNumber at call time, not from the argument. With
    // phoneNumber "555" and an argument phone of "777", the copy gets "555", and a null
    // phoneNumber gives a null phone.
    this.customerInfo.setPhone(getPhoneNumber());
    this.customerInfo.setEncryptedPhone( customerInfo.getEncryptedPhone());
    this.customerInfo.setAddress(customerInfo.getAddress());}
  }

  public OrderInfo getOrderInfo() {
    return orderInfo;
  }

  /**
   * Copies only order id, order details and billing category into a new OrderInfo, so nothing else
   * the argument holds is carried over. A null argument clears the field.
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

  public int getCardScheme() {
    return cardScheme;
  }

  public void setCardScheme(int cardScheme) {
    this.cardScheme = cardScheme;
  }

  public int getBankId() {
    return bankId;
  }

  public void setBankId(int bankId) {
    this.bankId = bankId;
  }

  public PaymentType getPaymentType() {
    return paymentType;
  }

  public void setPaymentType(PaymentType paymentType) {
    this.paymentType = paymentType;
  }

  public String getNetBankingAccountId() {
    return netBankingAccountId;
  }

  public void setNetBankingAccountId(String netBankingAccountId) {
    this.netBankingAccountId = netBankingAccountId;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getCardId() {
    return cardId;
  }

  public void setCardId(String cardId) {
    this.cardId = cardId;
  }

  public String getSdkMode() {
    return sdkMode;
  }

  public void setSdkMode(String sdkMode) {
    this.sdkMode = sdkMode;
  }

  public String getEntryPoint() {
    return entryPoint;
  }

  public void setEntryPoint(String entryPoint) {
    this.entryPoint = entryPoint;
  }

  public String getDisabledMerchantList() {
    return disabledMerchantList;
  }

  public void setDisabledMerchantList(String disabledMerchantList) {
    this.disabledMerchantList = disabledMerchantList;
  }

  public boolean isAccountIdEncrypted() {
    return accountIdEncrypted;
  }

  public void setAccountIdEncrypted(boolean accountIdEncrypted) {
    this.accountIdEncrypted = accountIdEncrypted;
  }

  public boolean isFromIframe() {
    return fromIframe;
  }

  public void setFromIframe(boolean fromIframe) {
    this.fromIframe = fromIframe;
  }

  public int getCurrencyExponent() {
    return currencyExponent;
  }

  public void setCurrencyExponent(int currencyExponent) {
    this.currencyExponent = currencyExponent;
  }

  public int getTxnTimeout() {
    return txnTimeout;
  }

  public void setTxnTimeout(int txnTimeout) {
    this.txnTimeout = txnTimeout;
  }

  public CurrencyCode getCurrencyCode() {
    return currencyCode;
  }

  public void setCurrencyCode(CurrencyCode currencyCode) {
    this.currencyCode = currencyCode;
  }

  public int getFlowType() {
    return flowType;
  }

  public PartnerInfo getPartnerInfo() {
    return partnerInfo;
  }

  /**
   * Rebuilds the object through the three-argument PartnerInfo constructor from merchant id,
   * merchant name and transaction id. A null argument leaves the field null.
   */
  public void setPartnerInfo(PartnerInfo partnerInfo) {
    this.partnerInfo=null;
    if(partnerInfo!=null)
      this.partnerInfo=new PartnerInfo(partnerInfo.getMerchantId(),partnerInfo.getMerchantName(),partnerInfo.getTransactionId());
  }

  public String getMerchantAppId() {
    return merchantAppId;
  }

  public void setMerchantAppId(String merchantAppId) {
    this.merchantAppId = merchantAppId;
  }

  public String getNetBankingAccountRef() {
    return netBankingAccountRef;
  }

  public void setNetBankingAccountRef(String netBankingAccountRef) {
    this.netBankingAccountRef = netBankingAccountRef;
  }

  public MerchantSettings getBankSettings() {
    return bankSettings;
  }

  public void setBankSettings(MerchantSettings bankSettings) {
    // The session keeps whatever MerchantSettings.copy returns for the argument, including for
    // null.
    this.bankSettings = MerchantSettings.copy(bankSettings);
  }
  /**
   * This is a plain assignment, like the remaining setters below. Only the customer, order,
   * partner and bank-settings setters copy.
   */
  public void setTxnPublicKey(String txnPublicKey) {
    this.txnPublicKey = txnPublicKey;
  }

  public String getTxnPublicKey() {
    return txnPublicKey;
  }

  /**
   * biometricKeyCreated and rotateBiometricKey start false and change only through their setters
   * or the public fields. This class sets neither on its own.
   */
  public boolean isBiometricKeyCreated() {
    return biometricKeyCreated;
  }

  public void setBiometricKeyCreated(boolean biometricKeyCreated) {
    this.biometricKeyCreated = biometricKeyCreated;
  }

  public boolean isRotateBiometricKey() {
    return rotateBiometricKey;
  }

  public void setRotateBiometricKey(boolean rotateBiometricKey) {
    this.rotateBiometricKey = rotateBiometricKey;
  }
  public int getProviderId() {
    return providerId;
  }

  /**
   * providerId starts at 0 until set.
   */
  public void setProviderId(int providerId) {
    this.providerId = providerId;
  }

  public String getMkData() {
    return mkData;
  }

  public void setMkData(String mkData) {
    this.mkData = mkData;
  }
  public String getAllowedTxnAmountInfo() {
    return allowedTxnAmountInfo;
  }

  /**
   * Kept as an unparsed String, and no limit is checked against amount here.
   */
  public void setAllowedTxnAmountInfo(String allowedTxnAmountInfo) {
    this.allowedTxnAmountInfo = allowedTxnAmountInfo;
  }
  public String getScriptTemplate() {
    return scriptTemplate;
  }

  /**
   * Stored as given; nothing in this class reads or fills in the template.
   */
  public void setScriptTemplate(String scriptTemplate) {
    this.scriptTemplate = scriptTemplate;
  }

}
