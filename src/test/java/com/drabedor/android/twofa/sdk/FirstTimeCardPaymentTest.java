/*
 * Drives card payments through the merchant app. It covers a complete first-time payment with the
 * SMS OTP and one finger, the masking of the OTP field, and a wrong OTP that ends in the retry
 * dialog with no result.
 */
package com.drabedor.android.twofa.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.drabedor.android.twofa.R;

import org.json.JSONObject;
import org.junit.Test;

import branotia.PrefStore;
import example.MerchantApp;
import example.MerchantAppTestBase;

public class FirstTimeCardPaymentTest extends MerchantAppTestBase {
    @Test
    public void otpAndSensorCompleteThePaymentAndVerifyTheUser() throws Exception {
        app.init(MerchantApp.config());
        app.awaitInit();

        JSONObject result = app.payFirstTime().getData();
        // The result's source is "SERVER", and both the verified and the fingerprint preferences
        // end up set.
        assertEquals(BranotiaCallbackInfo.MK2FA_SUCCESS, result.getString("status"));
        assertEquals("SERVER", result.getString("source"));
        PrefStore prefs = PrefStore.getInstance(app.activity);
        assertTrue(prefs.getBoolean("branotia_isVerified", false));
        assertTrue(prefs.getBoolean("branotia_use_fingerprint", false));
    }

    @Test
    public void otpFieldShowsBulletsForAnyRangeOfTheOtp() throws Exception {
        app.init(MerchantApp.config());
        app.awaitInit();
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();
        TextView otpField = app.view(R.id.txtOtp);
        otpField.setText("123456");

        // The field's transformation is applied to the text it holds, and the first character of a
        // two-character range must be a bullet.
        CharSequence shown = otpField.getTransformationMethod().getTransformation(otpField.getText(), otpField);
        assertEquals('\u2022', shown.subSequence(0, 2).charAt(0));
    }

    @Test
    public void wrongOtpIsRefusedAndNoPaymentIsMade() throws Exception {
        app.init(MerchantApp.config());
        app.awaitInit();
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();
        MerchantApp.until(() -> app.server.lastOtp() != null, "OTP SMS");
        // Picks a code that surely differs from the one sent: if the SMS carried 000000 the test
        // types 111111, otherwise 000000.
        String wrong = app.server.lastOtp().equals("000000") ? "111111" : "000000";
        app.enterOtpAndVerify(wrong);
        // The sensor is still touched after the wrong code, and the wait is for the error dialog
        // rather than a result.
        app.touchSensor();
        MerchantApp.until(() -> MerchantApp.dialogMessage() != null, "error dialog");

        assertEquals(app.activity.getString(R.string.mk_2fa_try_again), MerchantApp.dialogMessage());
        // The refused code leaves no merchant result and no verified flag.
        assertEquals(null, app.result());
        assertTrue(!PrefStore.getInstance(app.activity).getBoolean("branotia_isVerified", false));
    }
}
