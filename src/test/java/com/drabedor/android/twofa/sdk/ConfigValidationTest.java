/*
 * Checks that BranotiaSDK refuses incomplete configs with a MissingDataException, and which error
 * code each one gets. Each case builds a sandbox config that is valid except in one field and
 * passes it to init through the merchant app. The refusal helper then turns the outcome into a
 * string: the exception's error code, or "accepted" when the call goes through.
 */
package com.drabedor.android.twofa.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabedor.android.twofa.exceptions.MissingDataException;
import com.drabedor.android.twofa.model.Config;
import com.drabedor.android.twofa.model.CustomerInfo;
import com.drabedor.android.twofa.model.OrderInfo;
import com.drabedor.android.twofa.model.PartnerInfo;

import java.util.concurrent.Callable;

import org.junit.Test;

import branotia.CallbackDispatcher;
import example.MerchantApp;
import example.MerchantAppTestBase;

public class ConfigValidationTest extends MerchantAppTestBase {
    /**
     * Builds a sandbox config from the given parts. A null partner selects the four-argument
     * getInstance, and order false leaves the order info unset, which the MK109 case relies on.
     */
    private static Config config(String id, String token, String customerId, String phone, PartnerInfo partner, boolean order) {
        CustomerInfo customer = new CustomerInfo();
        customer.setPhone(phone);
        Config config = partner == null ? Config.getInstance(id, token, customerId, customer)
                : Config.getInstance(id, token, customerId, partner, customer);
        if (order) {
            OrderInfo orderInfo = new OrderInfo();
            orderInfo.setOrderId("order-7");
            config.setOrderInfo(orderInfo);
        }
        config.setSDKMode(Config.SANDBOX_MODE);
        return config;
    }

    /**
     * A config that is valid in every field but the phone.
     */
    private static Config config(String phone) {
        return config("merchant-1", "merchant-token", "customer-42", phone, null, true);
    }

    /**
     * Runs the call and returns the error code of the MissingDataException it throws, or
     * "accepted" if it returns. Any other exception fails the test with its toString as the
     * message.
     */
    private static String refusal(Callable<?> call) {
        try {
            call.call();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof MissingDataException);
            return ((MissingDataException) e).getErrorCode();
        }
        return "accepted";
    }

    private String initRefusal(Config config) {
        return refusal(() -> app.init(config));
    }

    @Test
    public void initRefusesAConfigMissingWhatItNeeds() {
        String phone = MerchantApp.PHONE;
        // Built first and then stripped of its customer info, since config(...) always sets one.
        Config noCustomer = config(phone);
        noCustomer.setCustomerInfo(null);

        // A blank merchant id, a null token, the literal string "null" as customer id and missing
        // customer info give MK101, MK102, MK103 and MK110.
        assertEquals("MK101", initRefusal(config(" ", "merchant-token", "customer-42", phone, null, true)));
        assertEquals("MK102", initRefusal(config("merchant-1", null, "customer-42", phone, null, true)));
        assertEquals("MK103", initRefusal(config("merchant-1", "merchant-token", "null", phone, null, true)));
        assertEquals("MK110", initRefusal(noCustomer));
        // A blank phone gives MK107. The phone with one digit dropped, and the same digits after
        // +44 instead of +91, both give MK108.
        assertEquals("MK107", initRefusal(config(" ")));
        assertEquals("MK108", initRefusal(config("+91987654321")));
        assertEquals("MK108", initRefusal(config("+449876543210")));
        assertEquals("MK109", initRefusal(config("merchant-1", "merchant-token", "customer-42", phone, null, false)));
        // A partner with an empty first field gives MK111, and one with a null second field gives
        // MK112.
        assertEquals("MK111", initRefusal(config("merchant-1", "merchant-token", "customer-42", phone,
                new PartnerInfo("", "Partner", "p-txn"), true)));
        assertEquals("MK112", initRefusal(config("merchant-1", "merchant-token", "customer-42", phone,
                new PartnerInfo("partner-1", null, "p-txn"), true)));
        // A blank fourth argument to initHybridSDK is refused with MKH101 although the config
        // itself is valid.
        assertEquals("MKH101", refusal(() -> BranotiaSDK.initHybridSDK(app.activity, config(phone), app.webView, " ", null)));
        // Spaces around a valid phone do not cause a refusal.
        assertEquals("accepted", initRefusal(config(" " + phone + " ")));
    }

    @Test
    public void setConfigRefusesNullAndDropsTheMerchantCallback() {
        BranotiaSDK sdk = app.init(MerchantApp.config());
        // The block returns null so that it fits Callable.
        assertEquals("MK100", refusal(() -> {
            sdk.setConfig(null);
            return null;
        }));
        // Besides throwing MK100, the refused setConfig leaves the dispatcher with no primary
        // callback.
        assertNull(CallbackDispatcher.getInstance().primaryCallback);
    }
}
