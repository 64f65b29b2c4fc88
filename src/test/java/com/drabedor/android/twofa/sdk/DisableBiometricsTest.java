package com.drabedor.android.twofa.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.enums.BranotiaOperationType;

import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import branotia.DisableOperationFragment;
import branotia.PrefStore;
import example.MerchantApp;
import standin.ShadowRootDetector;
import standin.ShadowSensorPrompt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRootDetector.class, ShadowSensorPrompt.class}, instrumentedPackages = "branotia")
public class DisableBiometricsTest {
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
    public void disableRemovesStoredDataAndKeyAndIsNoLongerOffered() throws Exception {
        app.init(MerchantApp.config());
        app.awaitInit();
        app.payFirstTime();
        PrefStore prefs = PrefStore.getInstance(app.activity);
        assertEquals(List.of(BranotiaOperationType.DISABLE_BIOMETRICS), BranotiaSDK.getAvailableBranotiaOperations(app.activity));
        assertTrue(keyStore().containsAlias("mk_biometric_key"));

        List<BranotiaCallbackInfo> operationResults = new CopyOnWriteArrayList<>();
        BranotiaSDK.create(app.activity, BranotiaOperationType.DISABLE_BIOMETRICS, "customer-42", operationResults::add).start();
        app.openSdkScreen();
        assertTrue(app.sdkScreen.get().getSupportFragmentManager().findFragmentByTag("operation") instanceof DisableOperationFragment);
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
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();
        MerchantApp.until(() -> app.received.stream().skip(before)
                .anyMatch(info -> info.getInfoType() == BranotiaCallbackInfo.INFO_TYPE_RESULT), "result of the next payment");
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }
}
