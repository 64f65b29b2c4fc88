/*
 * Checks the user agent token the SDK adds to a WebView. It covers the token's format and that
 * repeated init and setBranotiaUserAgent add it only once. It also checks that a config flag
 * leaves a WebView untouched and that removeDuplicatesFromUserAgent strips every token.
 */
package com.drabedor.android.twofa.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;
import android.webkit.WebView;

import com.drabedor.android.twofa.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.MerchantApp;
import standin.ShadowRootDetector;
import standin.ShadowSensorPrompt;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ShadowRootDetector.class, ShadowSensorPrompt.class},
        instrumentedPackages = "branotia")
public class UserAgentTest {
    // For example, "BranoTia/5.1.5 (Android 33)" on API level 33.
    private static final String TOKEN = "BranoTia/5.1.5 (Android " + Build.VERSION.SDK_INT + ")";

    @Test
    public void userAgentNamesSdkVersionAndApiLevel() {
        assertEquals(TOKEN, BranotiaSDK.getBranotiaUserAgent());
    }

    @Test
    public void initAppendsTheTokenOnceUnlessTheConfigDisablesIt() throws Exception {
        MerchantApp app = MerchantApp.start();
        try {
            String base = app.webView.getSettings().getUserAgentString();
            app.init(MerchantApp.config());
            app.init(MerchantApp.config());
            BranotiaSDK.setBranotiaUserAgent(app.webView);
            // Two inits and a direct call still leave exactly one token after the original string.
            String userAgent = app.webView.getSettings().getUserAgentString();
            assertEquals(base + " " + TOKEN, userAgent);

            // A fresh WebView, so the token from the earlier calls cannot already be there.
            WebView other = new WebView(app.activity);
            Config config = MerchantApp.config();
            config.setDisableBranotiaUserAgent(true);
            BranotiaSDK.init(app.activity, config, other);
            assertFalse(other.getSettings().getUserAgentString().contains("BranoTia"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void removeDuplicatesStripsEveryBranoTiaToken() {
        String base = "Mozilla/5.0 (Linux; Android 15) Chrome/120";
        assertEquals(base, BranotiaSDK.removeDuplicatesFromUserAgent(
                base + " " + BranotiaSDK.getBranotiaUserAgent()));
        // Tokens of any version are removed together with their "; " separator, and the text after
        // them is kept: base + " BranoTia/4.0.1 (Android 13); BranoTia/5.1.5 (Android 7.1) x"
        // becomes base + " x".
        assertEquals(base + " x", BranotiaSDK.removeDuplicatesFromUserAgent(
                base + " BranoTia/4.0.1 (Android 13); BranoTia/5.1.5 (Android 7.1) x"));
        // A string with no token comes back unchanged.
        assertEquals(base, BranotiaSDK.removeDuplicatesFromUserAgent(base));
    }
}
