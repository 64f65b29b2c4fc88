package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;

import example.MerchantApp;
import example.MerchantAppTestBase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NetBankingTest extends MerchantAppTestBase {
    @Test
    public void accountStoredThenFoundFromLoginPage() throws Exception {
        assertEquals(BranotiaCallbackInfo.MK2FA_SUCCESS, payFirstTime("1234567890").getData().getString("status"));
        assertTrue(prefs().getString("branotia_netbanking_details", "").contains("1234567890"));

        openLoginPage();
        app.touchSensor();

        assertEquals(BranotiaCallbackInfo.MK2FA_SUCCESS, app.awaitResult().getData().getString("status"));
    }

    @Test
    public void changeAccountRemovesItAndLoginPageThenFindsNone() throws Exception {
        payFirstTime("1234567890");

        openLoginPage();
        app.view(R.id.btnChangeBank).performClick();
        MerchantApp.idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOk).performClick();
        MerchantApp.idle();

        assertTrue(app.sdkScreen.get().isFinishing());
        assertFalse(prefs().getString("branotia_netbanking_details", "").contains("1234567890"));
        assertPageToldLoginPage(ErrorCode.ACCOUNT_CHANGE);

        app.newPayment();
        app.page().performNetBankingLoginAuth(loginPage());
        app.openSdkScreen();
        MerchantApp.idle();

        assertTrue(app.sdkScreen.get().isFinishing());
        assertPageToldLoginPage(ErrorCode.BANK_ACCOUNTID_NOT_FOUND);
    }

    @Test
    public void accountWithoutReferenceSurvivesTheLegacyRewrite() throws Exception {
        NetBankingAccountJson.parseAccounts("{\"legacy\":[{\"bankId\":\"7\",\"netBankingAccountId\":\"1234567890\","
                + "\"netBankingAccountRef\":\"\"}]}", prefs());

        assertEquals(1, NetBankingAccountJson.parseAccounts(prefs().getString("branotia_netbanking_details", "")).size());
    }

    /** First net-banking payment from the accounts page: OTP, then the finger. */
    private BranotiaCallbackInfo payFirstTime(String accountId) throws Exception {
        app.newPayment();
        app.page().performNetBankingAuth(MerchantApp.netBankingJson(accountId));
        app.openSdkScreen();
        MerchantApp.until(() -> app.server.lastOtp() != null, "OTP SMS");
        app.enterOtpAndVerify(app.server.lastOtp());
        app.touchSensor();
        return app.awaitResult();
    }

    /** The bank's login page asks for the payment without naming an account; the repeat screen prompts. */
    private void openLoginPage() throws Exception {
        app.newPayment();
        app.page().performNetBankingLoginAuth(loginPage());
        app.openSdkScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The login page names no account; its callback is a JS function. */
    private static String loginPage() throws Exception {
        return MerchantApp.pageJson(150000, 120000).put("callback", "bankPage.onSdkResult").toString();
    }

    private PrefStore prefs() throws Exception {
        return PrefStore.getInstance(app.activity);
    }

    /** The SDK called the page's callback with (action BANK_LOGIN_DRABEDOR_ENABLED, code, reason). */
    private void assertPageToldLoginPage(ErrorCode code) {
        String call = shadowOf(app.webView).getLastEvaluatedJavascript();
        assertTrue(call, call.contains("(\"bankPage.onSdkResult\",\"1\",\"" + code.getErrorCode() + "\","));
    }
}
