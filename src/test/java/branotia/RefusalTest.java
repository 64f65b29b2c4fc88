package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import example.MerchantApp;
import example.MerchantAppTestBase;
import standin.TwoFaServer;

/**
 * Each case is one refusal in SdkFlowHelper.validateTransaction: the page asks for a card payment,
 * and before any screen shows the merchant gets the refusal and the page's callback its code.
 */
public class RefusalTest extends MerchantAppTestBase {
    private static final String PAGE_CALLBACK = "bankPage.onTwoFaResult";

    @Test
    public void merchantDisabled() throws Exception {
        assertRefused(card(150000).put("disabledMerchantList", "merchant-0,merchant-1"),
                "DISABLED", 8000, ErrorCode.MERCHANT_DISABLED);
    }

    @Test
    public void zeroAmount() throws Exception {
        assertRefused(card(0), "FAILED", 8011, ErrorCode.ZERO_INT_VALUE);
    }

    @Test
    public void pageUrlNotAllowed() throws Exception {
        app.server.addBank(TwoFaServer.DEFAULT_BANK_ID, TwoFaServer.DEFAULT_PROVIDER_ID, "Stand-in Bank",
                "https://checkout.bank.example/other", "https://pay.bank.example/pay");
        assertRefused(card(150000), "DISABLED", 8006, ErrorCode.INVALID_PAYMENT_URL);
    }

    @Test
    public void blankPageNotAllowed() throws Exception {
        startInit();
        app.webView.loadUrl("about:blank");
        assertRefused(card(150000), "DISABLED", 8006, ErrorCode.INVALID_PAYMENT_URL);
    }

    @Test
    public void globalSessionReused() throws Exception {
        startInit();
        app.payFirstTime();
        app.received.clear();
        assertRefused(card(150000), "CANCELLED", 8007, ErrorCode.GLOBAL_SESSION_ID_REUSED);
    }

    @Test
    public void coolingPeriod() throws Exception {
        app.server.allowedTxnAmountInfo = new JSONObject()
                .put("currency_code", 356).put("currency_exponent", 2).put("amount", 100000);
        assertRefused(card(150000), "DISABLED", 8008, ErrorCode.TXN_DECLINED_IN_COOLING_PERIOD);
    }

    @Test
    public void phoneHashMismatch() throws Exception {
        JSONObject phone = new JSONObject().put("phoneNumHash", DrabedorCrypto.digest("+919999999999", "salt", "SHA-256"))
                .put("phoneNumHashAlg", 1).put("phoneNumSalt", "salt");
        assertRefused(card(150000).put("phoneObj", phone), "DISABLED", 8001, ErrorCode.PHONE_HASH_MISMATCH);
    }

    @Test
    public void biometricsUnavailable() throws Exception {
        ShadowBiometricManager sensor = Shadow.extract(app.activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        assertRefused(card(150000), "CANCELLED", 8009, ErrorCode.BIOMETRICS_UNAVAILABLE);
    }

    @Test
    public void twoFaDisabled() throws Exception {
        app.server.ftuEnabled = false;
        assertRefused(card(150000), "DISABLED", 8003, ErrorCode.MK2FA_DISABLED);
    }

    private static JSONObject card(long amount) throws Exception {
        return new JSONObject(MerchantApp.cardJson(1, amount, 120000)).put("callback", PAGE_CALLBACK);
    }

    private void startInit() {
        app.init(MerchantApp.config());
        app.awaitInit();
    }

    private void assertRefused(JSONObject page, String status, int code, ErrorCode pageCode) throws Exception {
        if (app.sdk == null) startInit();
        app.page().performCardAuth(page.toString());
        app.openSdkScreen();

        JSONObject result = app.awaitResult().getData();
        assertEquals(status, result.getString("status"));
        assertEquals(code, result.getInt("code"));
        assertNotNull(result.optString("message", null));
        assertTrue(app.sdkScreen.get().isFinishing());
        assertEquals(0, app.sdkScreen.get().getSupportFragmentManager().getBackStackEntryCount());
        String pageCall = shadowOf(app.webView).getLastEvaluatedJavascript();
        assertTrue(pageCall, pageCall.contains(JSONObject.quote(PAGE_CALLBACK) + ",\""
                + ActionCode.BANK_AUTH.getActionCode() + "\",\"" + pageCode.getErrorCode() + "\""));
    }
}
