package example;

import static org.junit.Assert.assertEquals;

import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;

import org.junit.Test;

import branotia.SessionData;

/**
 * The example: a merchant app starts the SDK, the bank page asks for a first-time card payment,
 * and the user types the OTP from the SMS and touches the sensor. Run it with
 * mvn -B test -Dtest=MerchantAppExample
 */
public class MerchantAppExample extends MerchantAppTestBase {
    @Test
    public void firstTimeCardPayment() throws Exception {
        app.init(MerchantApp.config());
        SessionData init = app.awaitInit();
        System.out.println("init: " + init.getSyncStatus() + ", merchant " + init.getMerchantName()
                + ", bank_info " + init.getBankInfo());

        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();
        MerchantApp.until(() -> app.server.lastOtp() != null, "OTP SMS");
        System.out.println("SMS: your OTP is " + app.server.lastOtp());
        app.enterOtpAndVerify(app.server.lastOtp());
        app.touchSensor();

        BranotiaCallbackInfo result = app.awaitResult();
        System.out.println("payment: " + result.getData());
        assertEquals(BranotiaCallbackInfo.MK2FA_SUCCESS, result.getData().getString("status"));
    }
}
