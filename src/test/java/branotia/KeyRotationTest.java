package branotia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;

import example.MerchantApp;
import example.MerchantAppTestBase;

import java.time.Duration;

import org.junit.Test;

public class KeyRotationTest extends MerchantAppTestBase {
    @Test
    public void rotatedKeySignsTheNextPayments() throws Exception {
        app.payByCard(true);

        app.server.rotateBiometricKey = true;
        app.newPayment();
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        app.touchSensor(); // signs with the stored key
        app.touchSensor(); // enrols the new key
        assertEquals(BranotiaCallbackInfo.MK2FA_SUCCESS, app.awaitResult().getData().getString("status"));

        app.server.rotateBiometricKey = false;
        BranotiaCallbackInfo next = app.payByCard(false);

        assertEquals(BranotiaCallbackInfo.MK2FA_SUCCESS, next.getData().getString("status"));
        assertEquals("mk_biometric_key_1", PrefStore.getInstance(app.activity).getString("branotia_current_biometric_key_name", ""));
    }

    @Test
    public void serverResetsClearWhatEachNames() throws Exception {
        // the device's first init stores the server URL; a new server URL would reset everything
        app.newPayment();
        assertInitLeaves(() -> { }, true, true);
        assertInitLeaves(() -> app.server.resetProfile = true, false, true);
        assertInitLeaves(() -> app.server.changePhoneNumber = true, false, true);
        assertInitLeaves(() -> app.server.resetType = 2, false, true);
        assertInitLeaves(() -> app.server.resetSdk = true, false, false);
        assertInitLeaves(() -> app.server.resetType = 3, false, false);
    }

    /** A verified user's stored data, an init whose reply carries the server's flag, and what is left. */
    private void assertInitLeaves(Runnable serverFlag, boolean verified, boolean customer) throws Exception {
        app.server.resetProfile = app.server.changePhoneNumber = app.server.resetSdk = false;
        app.server.resetType = 0;
        serverFlag.run();
        PrefStore prefs = PrefStore.getInstance(app.activity);
        prefs.putBoolean("branotia_migration_for_rbi", true);
        prefs.putBoolean("branotia_isVerified", true);
        prefs.putBoolean("branotia_use_fingerprint", true);
        prefs.putString("branotia_netbanking_details", "{\"1\":[{\"bankId\":1,\"netBankingAccountId\":\"1234567890\",\"netBankingAccountRef\":\"ref-1\"}]}");
        prefs.putString("branotia_customer_id", "customer-1");

        app.newPayment();

        assertEquals(verified, prefs.getBoolean("branotia_isVerified", false));
        assertEquals(verified, prefs.getBoolean("branotia_use_fingerprint", false));
        assertEquals(verified, prefs.contains("branotia_netbanking_details"));
        assertEquals(customer, prefs.contains("branotia_customer_id"));
    }
}
