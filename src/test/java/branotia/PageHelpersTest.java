package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import example.MerchantApp;
import example.MerchantAppTestBase;

public class PageHelpersTest extends MerchantAppTestBase {
    private DrabedorJsBridge initPage() {
        app.init(MerchantApp.config());
        app.awaitInit();
        return app.page();
    }

    private static String hash(String algorithm, String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void awaitLog(String message) {
        MerchantApp.until(() -> app.server.logMessages.stream()
                .anyMatch(m -> m.optString("message").startsWith(message)), "log " + message);
    }

    @Test
    public void pageHelpersAnswerThePage() throws Exception {
        DrabedorJsBridge page = initPage();

        assertTrue(page.performPhoneNumCheck(hash("SHA-256", "salt" + MerchantApp.PHONE), 1, "salt", 1));
        assertFalse(page.performPhoneNumCheck(hash("SHA-256", "salt+919999999999"), 1, "salt", 1));
        assertEquals(8001, app.awaitResult().getData().getInt("code"));

        JSONObject info = new JSONObject(page.getSDKInfo());
        assertEquals("5.1.5", info.getString("drabedorSdkVersion"));
        assertEquals("merchant-1", info.getString("merchantId"));
        assertEquals("sandbox", info.getString("sdkMode"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("osVersion"));

        page.notifyCallback("{\"type\": 2, \"payload\": {\"screen\": \"CHECKOUT\", \"reference_id\": \"page\"}}");
        BranotiaCallbackInfo notified = app.received.get(app.received.size() - 1);
        assertEquals("CHECKOUT", notified.getData().getString("screen"));
        assertEquals(page.referenceId, notified.getData().getString("reference_id"));

        page.sendLog("{\"level\": 2, \"msg\": \"card form shown\"}");
        awaitLog("SCR-card form shown");
    }

    @Test
    public void phoneHashUsesTheAlgorithmCodeAndSaltFirst() throws Exception {
        DrabedorJsBridge page = initPage();
        String phone = MerchantApp.PHONE;

        assertTrue(page.performPhoneNumCheck(hash("SHA-256", "s1" + phone), 1, "s1", 0));
        assertTrue(page.performPhoneNumCheck(hash("SHA-384", "s2" + phone), 2, "s2", 0));
        assertTrue(page.performPhoneNumCheck(hash("SHA-512", "s3" + phone).toUpperCase(), 3, "s3", 0));
        assertFalse(page.performPhoneNumCheck(hash("SHA-256", "s1" + phone), 2, "s1", 0));
        assertFalse(page.performPhoneNumCheck(hash("SHA-256", phone + "s1"), 1, "s1", 0));
        assertFalse(page.performPhoneNumCheck(hash("SHA-256", "s1" + phone), 4, "s1", 0));
        MerchantApp.idle();
        assertNull(app.result());
    }

    @Test
    public void sendLogKeepsLevelsFromTheInitLevelUp() {
        app.server.jsLogLevel = 3;
        DrabedorJsBridge page = initPage();
        ShadowLog.clear();

        page.sendLog("{\"level\": 2, \"msg\": \"below\"}");
        page.sendLog("{\"level\": 3, \"msg\": \"kept\"}");
        page.sendLog("not json");
        awaitLog("Error Log Code: 3013 - sL");

        assertTrue(app.server.logMessages.stream().noneMatch(m -> m.optString("message").startsWith("SCR-")));
        String tag = DrabedorJsBridge.TAG + "-scr";
        assertEquals(1, ShadowLog.getLogsForTag(tag).size());
        assertEquals("kept", ShadowLog.getLogsForTag(tag).get(0).msg);
    }
}
