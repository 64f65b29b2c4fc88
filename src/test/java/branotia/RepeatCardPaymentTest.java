package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;

import example.MerchantApp;
import example.MerchantAppTestBase;

import java.security.KeyStore;
import java.security.PublicKey;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RepeatCardPaymentTest extends MerchantAppTestBase {
    @Test
    public void verifiedUserPaysWithStoredKey() throws Exception {
        app.payByCard(true);
        PublicKey enrolled = BiometricKeyManager.getPublicKey("mk_biometric_key");

        BranotiaCallbackInfo result = app.payByCard(false);

        assertEquals(BranotiaCallbackInfo.MK2FA_SUCCESS, result.getData().getString("status"));
        assertEquals(BranotiaCallbackInfo.REPEAT_AUTH_SCREEN, screenShown());
        assertEquals(enrolled, BiometricKeyManager.getPublicKey("mk_biometric_key"));
    }

    @Test
    public void verifiedUserRepeatsWhileFirstTimeSetupIsOff() throws Exception {
        app.payByCard(true);
        app.server.ftuEnabled = false;

        assertEquals(BranotiaCallbackInfo.MK2FA_SUCCESS, app.payByCard(false).getData().getString("status"));
    }

    @Test
    public void verifiedUserWhoCannotRepeat() throws Exception {
        app.payByCard(true);

        app.server.repeatEnabled = false;
        app.newPayment();
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();
        JSONObject refused = app.awaitResult().getData();
        assertEquals(BranotiaCallbackInfo.MK2FA_DISABLED, refused.getString("status"));
        assertEquals(8003, refused.getInt("code"));

        app.server.repeatEnabled = true;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry("mk_biometric_key");
        app.newPayment();
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOk).performClick();
        JSONObject failed = app.awaitResult().getData();
        assertEquals(BranotiaCallbackInfo.MK2FA_FAILED, failed.getString("status"));
        assertEquals(8010, failed.getInt("code"));
        assertFalse(PrefStore.getInstance(app.activity).getBoolean("branotia_isVerified", false));
    }

    private String screenShown() throws Exception {
        for (BranotiaCallbackInfo info : app.received) {
            if (info.getInfoType() == BranotiaCallbackInfo.INFO_TYPE_EVENT) return info.getData().getString("screen");
        }
        return null;
    }
}
