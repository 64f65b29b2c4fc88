/*
 * Stand-in for the 2FA server (https://transactions.twofa.example and its sandbox), used by the
 * example and tests. It is not the real service: a small HTTP server on 127.0.0.1 that does the
 * server's side of every call ApiClient makes, with the protocol read from the SDK's own code.
 * Bodies are encrypted both ways: the request's AES-256-GCM key arrives wrapped with RSA-OAEP
 * (SHA-256) under the init key (key_type 0) or a txn key handed out by init (key_type 1), and the
 * reply is sealed with that same AES key and the same header string as AAD. It registers
 * customers and their key shares, sends a 6-digit OTP (readable with lastOtp, as a user reads an
 * SMS) and checks it, verifies payment signatures with the keys the customer registered, stores
 * metrics, and serves zips of plain placeholder PNGs (one solid colour each, drawn here).
 * Point the SDK at it by settings: sandbox mode with SdkConfig.environmentIndex and that
 * SdkConfig.baseUrls entry set to baseUrl(), and ApiClient.pinnedPublicKey set to
 * initPublicKeyBase64() (plain http has no TLS certificate to pin).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import branotia.PaymentType;

public final class TwoFaServer {
    public static final String MERCHANT_NAME = "Stand-in Merchant";
    public static final int DEFAULT_BANK_ID = 1;
    public static final int DEFAULT_PROVIDER_ID = 1;
    /**
     * The version of the auth call this server answers (/customer/v3/{id}/auth).
     */
    private static final int AUTH_API_VERSION = 3;
    private static final int UI_TEMPLATE_ID = 1;
    /**
     * The card networks this server has logos for (the page's cardScheme).
     */
    private static final int[] CARD_SCHEMES = {1, 2, 3, 4};
    private static final String[] STATIC_IMAGES = {"mk_lock.png", "mk_img_biometric.png", "mk_logo_small.png"};
    /**
     * Customer calls: /customer/v<n>[/<customer id>][<call>]; no call is registration.
     */
    private static final Pattern CUSTOMER_CALL =
            Pattern.compile("/customer/v\\d(/[^/]+)??(/drabedor/init-verify|/drabedor/otp-verify|/auth|/drabedor-2fa-metrics)?");
    private static final Pattern STATIC_ZIP = Pattern.compile("/images/static-([^/]+)\\.zip");
    private static final Pattern DYNAMIC_ZIP = Pattern.compile("/images/dynamic-(\\d+)\\.zip");

    /**
     * Init answers with status Failure and error_info instead of the session data.
     */
    public volatile boolean refuseInit = false;
    /**
     * The ftu and repeat flags every bank entry of bank_info carries. With both false the SDK
     * refuses the payment (8003).
     */
    public volatile boolean ftuEnabled = true;
    public volatile boolean repeatEnabled = true;
    /**
     * init's sdk_action flags.
     */
    public volatile boolean resetSdk = false;
    public volatile boolean resetProfile = false;
    public volatile boolean changePhoneNumber = false;
    public volatile boolean rotateBiometricKey = false;
    /**
     * init's reset_type: 2 clears the verification prefs, 3 resets the SDK's stored data.
     */
    public volatile int resetType = 0;
    /**
     * Sent as init's allowed_txn_amount_info when set: currency_code, currency_exponent and the
     * amount above which payments are declined in the cooling period (8008).
     */
    public volatile JSONObject allowedTxnAmountInfo = null;
    /**
     * init's sdk_js_log_level: the lowest level of the page's sendLog messages the SDK keeps.
     */
    public volatile int jsLogLevel = 0;

    /**
     * Decrypted bodies of /customer/v1/{id}/drabedor-2fa-metrics (user and account events),
     * /v1/general-metrics (SDK events) and /v1/slack-message (logs), in arrival order.
     */
    public final List<JSONObject> userMetrics = new CopyOnWriteArrayList<>();
    public final List<JSONObject> sdkMetrics = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logMessages = new CopyOnWriteArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private final KeyPair initKeys;
    /**
     * Every txn key pair handed out by init, newest first. A key_type 1 request does not say which
     * one it used, so each is tried.
     */
    private final List<KeyPair> txnKeys = new CopyOnWriteArrayList<>();
    private final Map<String, Customer> customers = new HashMap<>();
    private final Map<Integer, Bank> banks = new LinkedHashMap<>();
    /**
     * Moves on whenever the bank list changes, since the dynamic zip holds the bank logos.
     */
    private int dynamicImageVersion = 0;
    private String lastOtp;
    private HttpServer server;
    private ExecutorService executor;

    public TwoFaServer() throws GeneralSecurityException {
        initKeys = newRsaPair();
        addBank(DEFAULT_BANK_ID, DEFAULT_PROVIDER_ID, "Stand-in Bank", "*");
    }

    private static final class Customer {
        final String id = UUID.randomUUID().toString();
        final String globalId = UUID.randomUUID().toString();
        final String accessToken = UUID.randomUUID().toString();
        String phone;
        /** customer_public_key: the public half of the key whose private half is split in two. */
        PublicKey publicKey;
        /** private_key_server_fragment, handed back once the OTP is verified. */
        String serverKeyFragment;
        /** customer_encryption_key: the server's XOR share of the customer's AES key. */
        String encryptionKeyShare;
        String otp;
        String otpVerifiedUid;
        PublicKey biometricKey;
    }

    private static final class Bank {
        final int id;
        final int providerId;
        final String name;
        final List<String> paymentUrls;

        Bank(int id, int providerId, String name, List<String> paymentUrls) {
            this.id = id;
            this.providerId = providerId;
            this.name = name;
            this.paymentUrls = paymentUrls;
        }
    }

    /**
     * One decrypted request: its header, the header string used as AAD both ways, its AES key
     * and its body.
     */
    private static final class Call {
        final JSONObject header;
        final String aad;
        final SecretKey key;
        final JSONObject body;

        Call(JSONObject header, String aad, SecretKey key, JSONObject body) {
            this.header = header;
            this.aad = aad;
            this.key = key;
            this.body = body;
        }
    }

    /**
     * An unknown customer or a wrong access token: answered with HTTP 403.
     */
    private static final class Forbidden extends Exception {
        Forbidden(String message) {
            super(message);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Base64 (no wrap) of the X.509 encoding of the init public key: the value ApiClient.pinnedPublicKey
     * must hold.
     */
    public String initPublicKeyBase64() {
        return Base64.getEncoder().encodeToString(initKeys.getPublic().getEncoded());
    }

    /**
     * The OTP waiting to be verified for this customer, or null.
     */
    public synchronized String lastOtp(String customerId) {
        Customer customer = customers.get(customerId);
        return customer != null ? customer.otp : null;
    }

    /**
     * The OTP this server sent last, to whichever customer.
     */
    public synchronized String lastOtp() {
        return lastOtp;
    }

    /**
     * Adds or replaces a bank in bank_info. paymentUrls are the checkout pages the SDK may run on
     * ("*" allows any https page); providerId is the page's bankObj.provider.
     */
    public synchronized void addBank(int bankId, int providerId, String bankName, String... paymentUrls) {
        banks.put(bankId, new Bank(bankId, providerId, bankName, Arrays.asList(paymentUrls)));
        dynamicImageVersion++;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] zip = imageZip(path);
                send(exchange, zip != null ? 200 : 404, zip != null ? zip : new byte[0], "application/zip");
                return;
            }
            JSONObject envelope = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Call call = open(envelope);
            JSONObject reply = answer(path, call, exchange.getRequestHeaders().getFirst("minkasuaccesstoken"));
            if (reply == null) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            send(exchange, 200, seal(call, reply).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Forbidden e) {
            send(exchange, 403, e.getMessage().getBytes(StandardCharsets.UTF_8), "text/plain");
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpServer there is no body; otherwise it sets Content-Length.
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String path, Call call, String accessToken) throws Exception {
        switch (path) {
            case "/v1/drabedor-init":
                return init(call.body);
            case "/v1/general-metrics":
                sdkMetrics.add(call.body);
                return status("Success");
            case "/v1/slack-message":
                logMessages.add(call.body);
                return status("Success");
        }
        Matcher matcher = CUSTOMER_CALL.matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        String customerId = matcher.group(1) != null ? matcher.group(1).substring(1) : null;
        String operation = matcher.group(2);
        if (operation == null) {
            return register(call.body);
        }
        // Metrics may come before the customer exists; every other call needs the customer's
        // access token.
        Customer customer = null;
        if (customerId != null || !"/drabedor-2fa-metrics".equals(operation)) {
            customer = customers.get(customerId);
            if (customer == null || !customer.accessToken.equals(accessToken)) {
                throw new Forbidden("Unknown customer or access token");
            }
        }
        switch (operation) {
            case "/drabedor/init-verify":
                return initVerify(customer, call.body);
            case "/drabedor/otp-verify":
                return otpVerify(customer, call.body);
            case "/auth":
                return auth(customer, call.body);
            default:
                userMetrics.add(call.body);
                return status("Success");
        }
    }

    /**
     * Reads the envelope ApiClient.encryptBody writes: {"sub_header": {request_id, service_type,
     * service_type_version, key_type}, "encrypted_body": Base64 of IV length, tag length and
     * wrapped key length (ints), then the IV, the wrapped key and the GCM ciphertext with its tag}.
     */
    private Call open(JSONObject envelope) throws Exception {
        JSONObject header = envelope.getJSONObject("sub_header");
        String aad = header.getString("request_id") + "|" + header.getString("service_type") + "|"
                + header.getString("service_type_version") + "|" + header.getString("key_type");
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(envelope.getString("encrypted_body")));
        int ivLength = buffer.getInt();
        int tagLength = buffer.getInt();
        byte[] iv = new byte[ivLength];
        byte[] wrappedKey = new byte[buffer.getInt()];
        buffer.get(iv).get(wrappedKey);
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        SecretKey key = unwrap(wrappedKey, header.getInt("key_type") == 0 ? Collections.singletonList(initKeys) : txnKeys);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(tagLength * 8, iv));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        JSONObject body = new JSONObject(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
        return new Call(header, aad, key, body);
    }

    private static SecretKey unwrap(byte[] wrappedKey, List<KeyPair> candidates) throws GeneralSecurityException {
        for (KeyPair pair : candidates) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate(),
                        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                return new SecretKeySpec(rsa.doFinal(wrappedKey), "AES");
            } catch (GeneralSecurityException e) {
                // wrapped under another of the candidate keys
            }
        }
        throw new GeneralSecurityException("No key of this server opens the request");
    }

    /**
     * Writes what SdkJsonHelper.handleServerResponse reads: {"sub_header": the request's header as
     * JSON text, "encrypted_body": Base64 of IV length and tag length (ints), the IV, then the GCM
     * ciphertext with its tag}, under the request's AES key and header string.
     */
    private JSONObject seal(Call call, JSONObject reply) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, call.key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(call.aad.getBytes(StandardCharsets.UTF_8));
        byte[] data = cipher.doFinal(reply.toString().getBytes(StandardCharsets.UTF_8));
        ByteBuffer buffer = ByteBuffer.allocate(8 + iv.length + data.length);
        buffer.putInt(iv.length).putInt(16).put(iv).put(data);
        return new JSONObject()
                .put("sub_header", call.header.toString())
                .put("encrypted_body", Base64.getEncoder().encodeToString(buffer.array()));
    }

    /**
     * Request type 7. Hands out a fresh txn key pair and the session data SdkJsonHelper (case 7),
     * SdkController and SdkFlowHelper.handleInitResult read.
     */
    private JSONObject init(JSONObject body) throws Exception {
        if (refuseInit) {
            return status("Failure").put("error_info", new JSONObject().put("code", 1).put("msg", "Init refused"));
        }
        KeyPair txnPair = newRsaPair();
        txnKeys.add(0, txnPair);

        JSONObject reply = status("Success")
                .put("reset_type", resetType)
                .put("sdk_action", new JSONObject()
                        .put("reset_sdk", resetSdk)
                        .put("reset_profile", resetProfile)
                        .put("change_phone_number", changePhoneNumber)
                        .put("rotate_biometric_key", rotateBiometricKey))
                .put("key_info", new JSONObject()
                        .put("txn_public_key", Base64.getEncoder().encodeToString(txnPair.getPublic().getEncoded())))
                .put("bank_info", bankInfo())
                .put("ui_template", uiTemplate())
                .put("merchant_info", new JSONObject()
                        .put("merchant_id", object(body, "entity_info").optString("entity_id"))
                        .put("merchant_name", MERCHANT_NAME)
                        .put("merchant_app_id", body.optString("app_unique_identifier")))
                .put("image_info", imageInfo(object(body, "image_info")))
                .put("sdk_js_log_level", jsLogLevel);

        // The phone on record replaces the merchant's, for the page's phone hash check.
        Customer customer = customers.get(object(body, "customer_info").optString("customer_id"));
        if (customer != null && customer.phone != null) {
            reply.put("customer_info", new JSONObject().put("phone", customer.phone));
        }
        if (allowedTxnAmountInfo != null) {
            reply.put("allowed_txn_amount_info", allowedTxnAmountInfo);
        }
        return reply;
    }

    /**
     * Keyed bank id, then payment type code, then provider id, as handleInitResult looks it up;
     * web_payment_urls is keyed by payment type code, as SdkUtils.getWebPaymentUrls reads it.
     */
    private JSONObject bankInfo() throws JSONException {
        JSONObject bankInfo = new JSONObject();
        for (Bank bank : banks.values()) {
            JSONObject urls = new JSONObject();
            JSONObject entry = new JSONObject().put("bank_name", bank.name).put("web_payment_urls", urls);
            for (PaymentType type : PaymentType.values()) {
                String code = String.valueOf(type.getCode());
                urls.put(code, new JSONArray(bank.paymentUrls));
                entry.put(code, new JSONObject().put(String.valueOf(bank.providerId), new JSONObject()
                        .put("auth_api_version", AUTH_API_VERSION)
                        .put("consent_string_version", 1)
                        .put("ftu", ftuEnabled)
                        .put("repeat", repeatEnabled)
                        .put("ui_template", new JSONObject().put("ui_template_id", UI_TEMPLATE_ID))));
            }
            bankInfo.put(String.valueOf(bank.id), entry);
        }
        return bankInfo;
    }

    /**
     * The ftu and repeat screen styles per payment type code; both show their close buttons.
     */
    private static JSONObject uiTemplate() throws JSONException {
        JSONObject template = new JSONObject().put("ui_template_id", UI_TEMPLATE_ID);
        for (PaymentType type : PaymentType.values()) {
            JSONObject style = new JSONObject().put("closeBtnVisibility", true).put("xBtnVisibility", true);
            template.put(String.valueOf(type.getCode()), new JSONObject().put("ftu", style).put("repeat", style));
        }
        return template;
    }

    /**
     * The static set follows the SDK version the request names. The dynamic list holds each
     * version newer than the device's (a device missing files sends "0").
     */
    private JSONObject imageInfo(JSONObject requested) throws JSONException {
        String staticVersion = requested.optString("static_version");
        String dynamicVersion = String.valueOf(dynamicImageVersion);
        JSONArray dynamicUrls = new JSONArray();
        for (int version = requested.optInt("dynamic_version", 0) + 1; version <= dynamicImageVersion; version++) {
            dynamicUrls.put(new JSONObject()
                    .put("version_no", String.valueOf(version))
                    .put("dyn_url", baseUrl() + "/images/dynamic-" + version + ".zip"));
        }
        return new JSONObject()
                .put("img_static_url", baseUrl() + "/images/static-" + staticVersion + ".zip")
                .put("img_static_l_version", staticVersion)
                .put("img_dyn_url_list", dynamicUrls)
                .put("img_dyn_l_version", dynamicVersion);
    }

    /**
     * Request type 1 (SetupCodeFragment GET_CUSTOMER_ID): a new customer with its public key,
     * server key fragment and encryption key share; the OTP goes out at once.
     */
    private JSONObject register(JSONObject body) throws Exception {
        Customer customer = new Customer();
        customer.phone = object(body, "customer_user_info").optString("phone", null);
        customer.encryptionKeyShare = body.getString("customer_encryption_key");
        takeKeys(customer, body);
        customers.put(customer.id, customer);
        sendOtp(customer);
        return status("Success")
                .put("customer_id", customer.id)
                .put("global_customer_id", customer.globalId)
                .put("mk_accesstoken_reg", customer.accessToken)
                .put("merchant_name", MERCHANT_NAME);
    }

    /**
     * Request type 4: a new OTP, with new FTU keys unless it is a resend (operation resend_otp).
     */
    private JSONObject initVerify(Customer customer, JSONObject body) throws Exception {
        if (body.has("customer_public_key")) {
            takeKeys(customer, body);
        }
        sendOtp(customer);
        return status("Success");
    }

    /**
     * Request type 2: a right customer_otp is used up and answered with the server key fragment
     * and a uid the payment must carry.
     */
    private JSONObject otpVerify(Customer customer, JSONObject body) throws JSONException {
        if (customer.otp == null || !customer.otp.equals(body.optString("customer_otp"))) {
            return status("Failure").put("error_info", new JSONObject()
                    .put("code", 2).put("sub_error", "INVALID_OTP").put("msg", "The OTP does not match"));
        }
        customer.otp = null;
        customer.otpVerifiedUid = UUID.randomUUID().toString();
        return status("Success")
                .put("otp_verified_uid", customer.otpVerifiedUid)
                .put("private_key_server_fragment", customer.serverKeyFragment);
    }

    /**
     * Request type 3 (GlobalState.completePay). The signed text is rebuilt from the payment's own
     * fields: global_session_id|session_id|bank_txn_id|bill_amount|currency_code|local_time_stamp.
     * signature must verify with rotated_biometric_public_key when the request brings one (the new
     * key of a rotation, which signs the payment), else with biometric_public_key when it brings
     * that (a key made for this payment), else with the key the customer registered before. A
     * first-time payment also brings the otp_verified_uid handed out by otp-verify and
     * customer_signature, made with the customer key and checked with customer_public_key. The
     * verifying key becomes the customer's key.
     */
    private JSONObject auth(Customer customer, JSONObject body) throws Exception {
        String signedText = body.optString("global_session_id") + "|" + body.optString("session_id")
                + "|" + body.optString("bank_txn_id") + "|" + body.optString("bill_amount")
                + "|" + body.optString("currency_code") + "|" + body.optString("local_time_stamp");
        String verifiedUid = body.optString("otp_verified_uid");
        boolean firstTime = !verifiedUid.isEmpty();
        PublicKey key = body.has("rotated_biometric_public_key") ? publicKey(body.getString("rotated_biometric_public_key"))
                : body.has("biometric_public_key") ? publicKey(body.getString("biometric_public_key")) : customer.biometricKey;

        String refusal = null;
        if (firstTime && !(verifiedUid.equals(customer.otpVerifiedUid)
                && verifies(customer.publicKey, signedText, body.optString("customer_signature")))) {
            refusal = "The OTP verification does not match this payment";
        } else if (!verifies(key, signedText, body.optString("signature"))) {
            refusal = "The payment signature does not verify";
        }
        if (refusal != null) {
            return status("Failure")
                    .put("exit_screen", true)
                    .put("error_info", new JSONObject().put("code", 3).put("sub_error", "AUTH_REFUSED").put("msg", refusal))
                    .put("bank_callback_info", new JSONObject().put("action", 4).put("code", 3).put("reason", refusal))
                    .put("merchant_callback_info", new JSONObject().put("info_type", 1).put("status", "FAILED")
                            .put("source", "SERVER").put("code", 8019).put("msg", refusal).put("progress_visibility", false));
        }

        customer.biometricKey = key;
        if (firstTime) {
            customer.otpVerifiedUid = null;
        }
        boolean rotated = body.has("rotated_biometric_public_key");
        String authId = UUID.randomUUID().toString();
        return status("Success")
                .put("exit_screen", true)
                .put("js_msg_event_token", UUID.randomUUID().toString())
                .put("auth_info", new JSONObject()
                        .put("result_info", new JSONObject().put("code", 0).put("reason", "Authenticated"))
                        .put("auth_id", authId)
                        .put("bank_txn_id", body.optString("bank_txn_id"))
                        .put("biometric_key_rotation_completed", rotated))
                .put("bank_callback_info", new JSONObject().put("action", 0).put("code", 0)
                        .put("reason", "Authenticated").put("req_id", authId))
                .put("merchant_callback_info", new JSONObject().put("info_type", 1).put("status", "SUCCESS")
                        .put("source", "SERVER").put("code", 0).put("msg", "Payment authenticated").put("progress_visibility", false));
    }

    private static void takeKeys(Customer customer, JSONObject body) throws Exception {
        customer.publicKey = publicKey(body.getString("customer_public_key"));
        customer.serverKeyFragment = body.getString("private_key_server_fragment");
    }

    private void sendOtp(Customer customer) {
        customer.otp = String.format("%06d", random.nextInt(1_000_000));
        lastOtp = customer.otp;
    }

    private static boolean verifies(PublicKey key, String text, String signature) throws GeneralSecurityException {
        if (key == null || signature.isEmpty()) {
            return false;
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        try {
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (SignatureException e) {
            return false;
        }
    }

    /**
     * The SDK sends keys as Base64 with line breaks (ByteCodec), so the MIME decoder reads them.
     */
    private static PublicKey publicKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    private static KeyPair newRsaPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject object(JSONObject parent, String name) {
        JSONObject child = parent.optJSONObject(name);
        return child != null ? child : new JSONObject();
    }

    /**
     * The static zip holds the files ImageAssets requires; the dynamic one the progress image, a
     * logo per bank (and bank_test), and the card logos, each with its "_dark" variant as
     * AssetRequest names it.
     */
    private synchronized byte[] imageZip(String path) throws IOException {
        List<String> names = new ArrayList<>();
        if (STATIC_ZIP.matcher(path).matches()) {
            names.addAll(Arrays.asList(STATIC_IMAGES));
        } else if (DYNAMIC_ZIP.matcher(path).matches()) {
            List<String> dynamic = new ArrayList<>();
            dynamic.add("progress");
            dynamic.add("bank_test");
            for (int bankId : banks.keySet()) {
                dynamic.add("bank_" + bankId);
            }
            for (int scheme : CARD_SCHEMES) {
                dynamic.add("card_" + scheme);
            }
            for (String name : dynamic) {
                names.add("mk_" + name + ".png");
                names.add("mk_" + name + "_dark.png");
            }
        } else {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // One colour per zip and name, darker for the dark variant.
                int rgb = (path + name.replace("_dark", "")).hashCode() & 0xFFFFFF;
                zip.write(solidPng(name.contains("_dark") ? (rgb >> 1) & 0x7F7F7F : rgb));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A 16x16 8-bit RGB PNG of one colour: signature, IHDR, one zlib-compressed IDAT of rows that
     * each start with filter byte 0, IEND.
     */
    private static byte[] solidPng(int rgb) throws IOException {
        int size = 16;
        int rowLength = 1 + size * 3;
        byte[] pixels = new byte[size * rowLength];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int offset = y * rowLength + 1 + x * 3;
                pixels[offset] = (byte) (rgb >> 16);
                pixels[offset + 1] = (byte) (rgb >> 8);
                pixels[offset + 2] = (byte) rgb;
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            deflater.write(pixels);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        writeChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        writeChunk(png, "IDAT", compressed.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(typeBytes);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
