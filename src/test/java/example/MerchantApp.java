package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.model.Config;
import com.drabedor.android.twofa.model.CustomerInfo;
import com.drabedor.android.twofa.model.OrderInfo;
import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;
import com.drabedor.android.twofa.sdk.BranotiaSDK;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

import branotia.ApiClient;
import branotia.CallbackDispatcher;
import branotia.DrabedorJsBridge;
import branotia.PrefStore;
import branotia.SdkConfig;
import branotia.SdkController;
import branotia.SessionData;
import standin.KeyStoreProvider;
import standin.ShadowSensorPrompt;
import standin.TwoFaServer;

/**
 * Plays the merchant app (an activity with the bank's checkout page in a WebView), the bank page
 * (it calls the SDK's JavaScript bridge as the page does) and the user's hands, against the
 * stand-in 2FA server. Shared by the example and the job tests.
 */
public final class MerchantApp {
    public static final String PAGE_URL = "https://checkout.bank.example/pay";
    public static final String RETURN_URL = "https://checkout.bank.example/return";
    public static final String PHONE = "+919876543210";

    public final TwoFaServer server;
    public final List<BranotiaCallbackInfo> received = new CopyOnWriteArrayList<>();
    public final AppCompatActivity activity;
    public final WebView webView;
    public BranotiaSDK sdk;
    public ActivityController<DrabedorSDKActivity> sdkScreen;

    private MerchantApp(TwoFaServer server) {
        this.server = server;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        webView.loadUrl(PAGE_URL);
    }

    /**
     * Starts the stand-in server and a device whose user has enrolled a finger, and points the
     * SDK's sandbox environment at the server.
     */
    public static MerchantApp start() throws Exception {
        KeyStoreProvider.install();
        PrefStore.instance = null;
        CallbackDispatcher.instance = null;
        ShadowSensorPrompt.reset();
        TwoFaServer server = new TwoFaServer();
        server.start();
        SdkConfig.environmentIndex = 3;
        SdkConfig.baseUrls[3] = server.baseUrl();
        ApiClient.pinnedPublicKey = server.initPublicKeyBase64();

        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        ShadowBiometricManager sensor = Shadow.extract(application.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        return new MerchantApp(server);
    }

    public void stop() {
        if (sdkScreen != null) sdkScreen.pause().stop().destroy();
        server.stop();
    }

    public static Config config() {
        CustomerInfo customer = new CustomerInfo();
        customer.setFirstName("Asha");
        customer.setLastName("Rao");
        customer.setEmail("asha@example.com");
        customer.setPhone(PHONE);
        Config config = Config.getInstance("merchant-1", "merchant-token", "customer-42", customer);
        OrderInfo order = new OrderInfo();
        order.setOrderId("order-7");
        config.setOrderInfo(order);
        config.setSDKMode(Config.SANDBOX_MODE);
        return config;
    }

    /** BranotiaSDK.init as the merchant app calls it; the callback keeps what it receives. */
    public BranotiaSDK init(Config config) {
        sdk = BranotiaSDK.init(activity, config, webView, info -> {
            System.out.println("merchant callback: type " + info.getInfoType() + " " + info.getData());
            received.add(info);
        });
        return sdk;
    }

    /** Waits for the init call to the server and returns its state (synced or failed). */
    public SessionData awaitInit() {
        until(() -> initState() != null && !"in_progress".equals(initState().getSyncStatus()), "init reply");
        return initState();
    }

    private static SessionData initState() {
        SdkController controller = SdkController.getInstance();
        if (controller.states == null || controller.states.isEmpty()) return null;
        return (SessionData) controller.states.values().iterator().next();
    }

    /** What the bank page holds: the bridge the SDK registered on its WebView. */
    public DrabedorJsBridge page() {
        return (DrabedorJsBridge) shadowOf(webView).getJavascriptInterface("BranoTia_Android");
    }

    public static String cardJson(int cardType, long amount, int txnTimeout) throws JSONException {
        JSONObject page = pageJson(amount, txnTimeout);
        page.put("cardObj", new JSONObject().put("cardId", "card-1").put("cardType", cardType)
                .put("cardAlias", "XXXX-1111").put("cardScheme", 1));
        return page.toString();
    }

    public static JSONObject pageJson(long amount, int txnTimeout) throws JSONException {
        return new JSONObject()
                .put("callback", RETURN_URL)
                .put("bankObj", new JSONObject().put("bank", TwoFaServer.DEFAULT_BANK_ID)
                        .put("provider", TwoFaServer.DEFAULT_PROVIDER_ID))
                .put("txnObj", new JSONObject().put("bankTxnId", "bank-txn-9").put("amount", amount)
                        .put("bankCustomData", "custom").put("currencyExponent", 2)
                        .put("currencyCode", 356).put("txnTimeout", txnTimeout))
                .put("disabledMerchantList", "")
                .put("fromIframe", 0)
                .put("mkData", "");
    }

    /** A page JSON for net banking: the account, and the phone hash that lets the SDK store it. */
    public static String netBankingJson(String accountId) throws Exception {
        String salt = "salt-3";
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((salt + PHONE).getBytes(StandardCharsets.UTF_8));
        JSONObject page = pageJson(150000, 120000);
        page.put("phoneObj", new JSONObject().put("phoneNumHash", String.format("%064x", new BigInteger(1, hash)))
                .put("phoneNumHashAlg", 1).put("phoneNumSalt", salt));
        page.put("netBankingObj", new JSONObject().put("netBankingAcctId", accountId)
                .put("netBankingAcctAlias", "XXXX" + accountId.substring(accountId.length() - 4))
                .put("netBankingAcctPrefix", "SB"));
        return page.toString();
    }

    /** The merchant app starts each payment with a new init (a new global session id). */
    public void newPayment() {
        received.clear();
        init(config());
        awaitInit();
    }

    /**
     * A card payment: a new init, the page's performCardAuth, then the OTP from the SMS the first
     * time, else the repeat screen's prompt (shown 100 ms after it resumes), and one finger.
     */
    public BranotiaCallbackInfo payByCard(boolean firstTime) throws Exception {
        newPayment();
        if (firstTime) return payFirstTime();
        page().performCardAuth(cardJson(1, 150000, 120000));
        openSdkScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touchSensor();
        return awaitResult();
    }

    /** Starts the SDK screen that the bridge asked the merchant activity to open. */
    public DrabedorSDKActivity openSdkScreen() {
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) throw new AssertionError("the SDK started no screen");
        sdkScreen = Robolectric.buildActivity(DrabedorSDKActivity.class, intent).setup();
        idle();
        return sdkScreen.get();
    }

    /**
     * The page asks for a first-time card payment (as in MerchantAppExample), the user types the
     * OTP and touches the sensor; the finished SDK screen is then torn down. Returns the result.
     */
    public BranotiaCallbackInfo payFirstTime() throws JSONException {
        page().performCardAuth(cardJson(1, 150000, 120000));
        openSdkScreen();
        until(() -> server.lastOtp() != null, "OTP SMS");
        enterOtpAndVerify(server.lastOtp());
        touchSensor();
        BranotiaCallbackInfo result = awaitResult();
        until(() -> sdkScreen.get().isFinishing(), "SDK screen to finish");
        closeSdkScreen();
        return result;
    }

    /** Tears down the SDK screen (the system does this once a finished activity leaves). */
    public void closeSdkScreen() {
        sdkScreen.pause().stop().destroy();
        sdkScreen = null;
    }

    public <T extends View> T view(int id) {
        return sdkScreen.get().findViewById(id);
    }

    /** The user reads the SMS, types the code and taps Verify. */
    public void enterOtpAndVerify(String otp) {
        TextView otpField = view(R.id.txtOtp);
        otpField.setText(otp);
        idle();
        view(R.id.btnVerifyOTP).performClick();
        idle();
    }

    /** The user touches the sensor with an enrolled finger once the prompt shows. */
    public void touchSensor() {
        until(ShadowSensorPrompt::isShowing, "biometric prompt");
        ShadowSensorPrompt.succeed();
        idle();
    }

    public BranotiaCallbackInfo awaitResult() {
        until(() -> result() != null, "merchant result");
        return result();
    }

    public BranotiaCallbackInfo result() {
        for (BranotiaCallbackInfo info : received) {
            if (info.getInfoType() == BranotiaCallbackInfo.INFO_TYPE_RESULT) return info;
        }
        return null;
    }

    /** The text of the SDK dialog on screen, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    public static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
