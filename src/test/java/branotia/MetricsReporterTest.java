package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.model.Config;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import example.MerchantApp;
import example.MerchantAppTestBase;

public class MetricsReporterTest extends MerchantAppTestBase {
    private static JSONObject await(List<JSONObject> received, String key, String value) {
        MerchantApp.until(() -> find(received, key, value) != null, key + " " + value);
        return find(received, key, value);
    }

    private static JSONObject find(List<JSONObject> received, String key, String value) {
        return received.stream().filter(m -> m.optString(key).startsWith(value)).findFirst().orElse(null);
    }

    @Test
    public void userSdkAndLogEventsReachTheirEndpoints() throws Exception {
        app.init(MerchantApp.config());
        app.awaitInit();
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        DrabedorSDKActivity screen = app.openSdkScreen();
        PrefStore prefs = PrefStore.getInstance(screen);
        MerchantApp.until(() -> !prefs.getString("branotia_customer_id", "").isEmpty(), "customer registered");

        app.page().sendLog("{\"level\": 2, \"msg\": \"otp screen\"}");
        screen.getOnBackPressedDispatcher().onBackPressed();
        MerchantApp.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        assertEquals("ENTRY", await(app.server.sdkMetrics, "screen", "CARD_AUTH").getString("event"));
        assertEquals("SCREEN_BACK_PRESS_EVENT", await(app.server.userMetrics, "screen", "OTP_SCREEN").getString("event"));
        await(app.server.logMessages, "message", "SCR-otp screen");
    }

    @Test
    public void refusedInitIsReportedOnlyWithIdAndToken() throws Exception {
        Config noToken = Config.getInstance(
                "merchant-1", " ", "customer-42", MerchantApp.config().getCustomerInfo());
        Config noOrder = MerchantApp.config();
        noOrder.setOrderInfo(null);
        for (Config config : List.of(noToken, noOrder)) {
            try {
                app.init(config);
            } catch (Exception refused) {
                // MK102, then MK109
            }
        }

        JSONObject error = await(app.server.sdkMetrics, "screen", "SDK_INIT");
        assertEquals("EXIT_ERR", error.getString("event"));
        assertTrue(error.getString("event_data").contains("MK109"));
        assertEquals(1, app.server.sdkMetrics.stream().filter(m -> "SDK_INIT".equals(m.optString("screen"))).count());
    }
}
