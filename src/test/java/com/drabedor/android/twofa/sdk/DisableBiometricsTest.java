/*
 * Runs a first-time card payment to enrol the user, then the disable-biometrics operation through
 * its screen. It checks that the operation removes the verified flag and the keystore key and is
 * no longer offered. It also checks that the merchant's init callback still receives the result of
 * the next payment.
 */
package com.drabedor.android.twofa.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.enums.BranotiaOperationType;

import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import branotia.DisableOperationFragment;
import branotia.PrefStore;
import example.MerchantApp;
import example.MerchantAppTestBase;

public class DisableBiometricsTest extends MerchantAppTestBase {
    @Test
    public void disableRemovesStoredDataAndKeyAndIsNoLongerOffered() throws Exception {
        app.init(MerchantApp.config());
        app.awaitInit();
        app.payFirstTime();
        PrefStore prefs = PrefStore.getInstance(app.activity);
        // After enrolment, the disable operation is the only one offered and the SDK's key is in
        // the keystore.
        assertEquals(List.of(BranotiaOperationType.DISABLE_BIOMETRICS), BranotiaSDK.getAvailableBranotiaOperations(app.activity));
        assertTrue(keyStore().containsAlias("mk_biometric_key"));

        // Results may be added from another thread, so the list tolerates concurrent writes.
        List<BranotiaCallbackInfo> operationResults = new CopyOnWriteArrayList<>();
        BranotiaSDK.create(app.activity, BranotiaOperationType.DISABLE_BIOMETRICS, "customer-42", operationResults::add).start();
        // start() asks the merchant activity to open the SDK screen, and openSdkScreen then builds
        // it, holding the operation fragment.
        app.openSdkScreen();
        assertTrue(app.sdkScreen.get().getSupportFragmentManager().findFragmentByTag("operation") instanceof DisableOperationFragment);
        // The confirmation view is clicked before the operation button.
        app.view(R.id.opConfirmDisableFP).performClick();
        app.view(R.id.btnOperation).performClick();
        MerchantApp.idle();

        assertEquals("SUCCESS", operationResults.get(0).getData().getString("status"));
        assertFalse(prefs.contains("branotia_isVerified"));
        assertFalse(keyStore().containsAlias("mk_biometric_key"));
        assertTrue(BranotiaSDK.getAvailableBranotiaOperations(app.activity).isEmpty());

        app.closeSdkScreen();

        // The merchant's init callback still hears the result of the page's next payment.
        int before = app.received.size();
        // Only results added after before count, so the enrolment payment's result earlier in the
        // list cannot satisfy the wait.
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();
        MerchantApp.until(() -> app.received.stream().skip(before)
                .anyMatch(info -> info.getInfoType() == BranotiaCallbackInfo.INFO_TYPE_RESULT), "result of the next payment");
    }

    /**
     * Opens the "AndroidKeyStore" type, served here by the in-memory provider that
     * MerchantApp.start installs. Its entries are shared by every instance, so this one sees the
     * key the SDK made. load(null) must come before any lookup.
     */
    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }
}
