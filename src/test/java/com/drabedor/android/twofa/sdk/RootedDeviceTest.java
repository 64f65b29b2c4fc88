/*
 * Checks that on a device whose build tags include test-keys, both init and create throw
 * PlatformNotSupportedException. Each of them also clears the stored preferences.
 */
package com.drabedor.android.twofa.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.drabedor.android.twofa.enums.BranotiaOperationType;
import com.drabedor.android.twofa.exceptions.PlatformNotSupportedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import branotia.PrefStore;
import example.MerchantApp;

/** RootDetector is not shadowed here: the device is judged by its own checks. */
@RunWith(RobolectricTestRunner.class)
public class RootedDeviceTest {
    private MerchantApp app;

    @Before
    public void setUp() throws Exception {
        app = MerchantApp.start();
        // Makes Build.TAGS read test-keys, which the device's checks treat as rooted.
        ShadowBuild.setTags("test-keys");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void initAndCreateRefuseARootedDeviceAndWipeStoredData() throws Exception {
        PrefStore prefs = PrefStore.getInstance(app.activity);
        // A stored customer id shows whether the refusal wipes the preferences.
        prefs.putString("branotia_customer_id", "cust-1");

        assertThrows(PlatformNotSupportedException.class, () -> app.init(MerchantApp.config()));
        assertNull(prefs.getString("branotia_customer_id", null));
        // No bridge is registered on the WebView when init is refused.
        assertNull(app.page());

        // Stored again, so that the wipe done by create is seen on its own.
        prefs.putString("branotia_customer_id", "cust-1");
        assertThrows(PlatformNotSupportedException.class, () -> BranotiaSDK.create(app.activity,
                BranotiaOperationType.DISABLE_BIOMETRICS, "customer-42", info -> { }));
        assertNull(prefs.getString("branotia_customer_id", null));
    }
}
