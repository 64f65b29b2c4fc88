package example;

import static org.junit.Assert.assertEquals;

import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import branotia.SessionData;
import standin.ShadowRootDetector;
import standin.ShadowSensorPrompt;

/**
 * The example: a merchant app starts the SDK, the bank page asks for a first-time card payment,
 * and the user types the OTP from the SMS and touches the sensor. Run it with
 * mvn -B test -Dtest=MerchantAppExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRootDetector.class, ShadowSensorPrompt.class}, instrumentedPackages = "branotia")
public class MerchantAppExample {
    private MerchantApp app;

    @Before
    public void setUp() throws Exception {
        app = MerchantApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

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
