package com.drabedor.android.twofa.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {

    @Test
    public void userAgentNamesSdkVersionAndApiLevel() {
        assertEquals("BranoTia/5.1.5 (Android " + Build.VERSION.SDK_INT + ")",
                BranotiaSDK.getBranotiaUserAgent());
    }

    @Test
    public void removeDuplicatesStripsEveryBranoTiaToken() {
        String base = "Mozilla/5.0 (Linux; Android 15) Chrome/120";
        assertEquals(base + " ", BranotiaSDK.removeDuplicatesFromUserAgent(
                base + " " + BranotiaSDK.getBranotiaUserAgent()));
        assertEquals(base + "   x", BranotiaSDK.removeDuplicatesFromUserAgent(
                base + " BranoTia/4.0.1 (Android 13); BranoTia/5.1.5 (Android 7.1) x"));
        assertEquals(base, BranotiaSDK.removeDuplicatesFromUserAgent(base));
    }
}
