/*
 * Sends encrypted JSON requests to a backend and downloads files, both over HttpURLConnection.
 * Each post method builds its URL with buildUrl and calls sendRequestCommon with a request type
 * number. That method opens the connection through openConnection, writes the body produced by
 * encryptBody, then lets handleResponse read the reply into the same RequestState. For HTTPS,
 * openConnection installs a PinnedSocketFactory, and validatePinning records the matching
 * certificate's public key in the static pinnedPublicKey. encryptBody later reads that key under
 * lock to choose its encryption key. One shared instance is reached through getInstance.
 */
package branotia;

import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Holds no instance fields, so the shared instance carries no per-request state; each call keeps
 * its state in its own RequestState.
 */
public class ApiClient {
    public ApiClient() {
    }

    public static final String TAG = ApiClient.class.getSimpleName() + "-Examplesoft";
    /**
     * Guards pinnedPublicKey, which validatePinning writes during the TLS handshake and encryptBody
     * reads when building a body.
     */
    public static final Object lock = new Object();
    /**
     * Base64 of the encoded public key from the last successful validatePinning call; it is null
     * until a certificate matches a pin, and the shown code never resets it.
     */
    public static String pinnedPublicKey = null;

    public static ApiClient getInstance() {
        return Holder.getInstance();
    }

    /**
     * The holder's INSTANCE is created when Holder is first initialized, which the first
     * getInstance call triggers.
     */
    public abstract static class Holder {

        public static final ApiClient INSTANCE = new ApiClient();

        public static ApiClient getInstance() {
            return INSTANCE;
        }
    }

    public RequestState postCustomer(String baseUrl, JSONObject body, String merchantKey) {
        String url = buildUrl(baseUrl, "customer", "v1", merchantKey);
        return sendRequestCommon(1, url, null, body);
    }

    public RequestState postInitVerify(String baseUrl, JSONObject body, String merchantKey, String accessToken) {
        String url = buildUrl(baseUrl, "customer", "v1", merchantKey, "drabedor", "init-verify");
        // authHeaders returns an empty map for a null token, so the request then goes out with
        // only the default headers.
        return sendRequestCommon(4, url, authHeaders(accessToken), body);
    }

    public RequestState postOtpVerify(String baseUrl, JSONObject body, String merchantKey, String accessToken) {
        String url = buildUrl(baseUrl, "customer", "v2", merchantKey, "drabedor", "otp-verify");
        return sendRequestCommon(2, url, authHeaders(accessToken), body);
    }

    public RequestState postAuth(String baseUrl, JSONObject body, String merchantKey, String accessToken) {
        String url = buildUrl(baseUrl, "customer", "v3", merchantKey, "auth");
        return sendRequestCommon(3, url, authHeaders(accessToken), body);
    }

    public RequestState postMetrics(String baseUrl, JSONObject body, String merchantKey, String accessToken) {
        String url = buildUrl(baseUrl, "customer", "v1", merchantKey, "drabedor-2fa-metrics");
        return sendRequestCommon(5, url, authHeaders(accessToken), body);
    }

    public RequestState postGeneralMetrics(String baseUrl, JSONObject body) {
        // This path and the next two skip the customer and merchant key segments and send no
        // headers.
        String url = buildUrl(baseUrl, "v1", "general-metrics");
        return sendRequestCommon(6, url, null, body);
    }

    public RequestState postDrabedorInit(String baseUrl, JSONObject body) {
        String url = buildUrl(baseUrl, "v1", "drabedor-init");
        return sendRequestCommon(7, url, null, body);
    }

    public RequestState postSlackMessage(String baseUrl, JSONObject body) {
        String url = buildUrl(baseUrl, "v1", "slack-message");
        return sendRequestCommon(8, url, null, body);
    }

    public static String buildUrl(String baseUrl, String... paths) {
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        for (String path : paths) {
            if (SdkUtils.hasText(path)) {
                builder.append("/").append(path);
            }
        }
        return builder.toString();
    }

    /**
     * A null body makes this a GET. Otherwise the body is sent encrypted as POST. Failures are not
     * thrown: they come back with status 5 and the message in the AuthPreferences message.
     */
    public final RequestState sendRequestCommon(int requestType, String urlString, Map<String, String> headers, JSONObject postDataParams) {
        // Stays empty if openConnection fails, so those error messages carry no path.
        String path = "";
        // The code stays -1 unless handleResponse, SdkJsonHelper.handleServerResponse or the catch
        // below sets one.
        RequestState response = new RequestState(-1);
        String errorPrefix = String.format("Error Log Code: %s - %s, Message: ", 3007, "eR");

        boolean getRequest = (postDataParams == null);
        try {
            HttpURLConnection conn = openConnection(urlString, getRequest, headers);
            path = conn.getURL().getPath();

            if (!getRequest) {
                // The transaction key is taken out before serializing so it never reaches the
                // encrypted body; this also removes it from the caller's JSONObject. A missing or
                // blank value gives null, which resolveKeyType and selectEncryptionKey then
                // receive.
                String txnPublicKey = SdkUtils.optNonBlankString(postDataParams, "txn_public_key", null);
                postDataParams.remove("txn_public_key");
                // For plain HTTP, openConnection did not connect, so this call opens the
                // connection; for HTTPS, openConnection has already connected.
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                byte[] bytes = postDataParams.toString().getBytes(StandardCharsets.UTF_8);
                // Must run before handleResponse, because it stores on the response the AES key,
                // request id and header string that the reply is checked and decrypted with.
                JSONObject encryptedBodyInfo = encryptBody(bytes, requestType, txnPublicKey, response);
                writer.write(encryptedBodyInfo.toString());
                // Only this byte copy of the plaintext is wiped after encryption.
                Arrays.fill(bytes, (byte) 0);
                writer.flush();
                writer.close();
            }
            handleResponse(conn, response, requestType);

        } catch (Exception ex) {
            // Any failure in opening, encrypting or writing ends here, giving status 5 and a
            // message ending with the request path and the exception text.
            SdkUtils.logErrorWithException(TAG, errorPrefix, ex);
            AuthPreferences error = new AuthPreferences();
            error.setMessage(errorPrefix + path + " - " + ex.getMessage());
            response.setErrorInfo(error);
            response.setCode(5);
        }
        return response;
    }

    /**
     * Produces {"sub_header": {request_id, service_type, service_type_version, key_type},
     * "encrypted_body": ...}, with a fresh random UUID as the request id on each call.
     */
    public final JSONObject encryptBody(byte[] byteJson, int requestType, String txnPublicKey, RequestState response) throws Exception {
        JSONObject encryptedBodyInfo = new JSONObject();
        String requestId = UUID.randomUUID().toString();
        // The key type depends on the request type and on whether a transaction key was supplied.
        int keyType = SdkJsonHelper.resolveKeyType(requestType, txnPublicKey);

        JSONObject headerObject = new JSONObject();
        headerObject.put("request_id", requestId);
        headerObject.put("service_type", "MK_2FA");
        headerObject.put("service_type_version", "1.0");
        headerObject.put("key_type", keyType);

        encryptedBodyInfo.put("sub_header", headerObject);

        // Holds the same four values as sub_header joined by "|", e.g.
        // "<uuid>|MK_2FA|1.0|<keyType>", and goes to encryptHybrid along with the body.
        String headerInfo = requestId + "|" + "MK_2FA" + "|" + "1.0" + "|" + keyType;
        String pinnedPublicKeyLocalCopy;
        // Reads the key under the lock that validatePinning writes it with, and the local copy
        // keeps one value for the whole call.
        synchronized (lock) {
            pinnedPublicKeyLocalCopy = pinnedPublicKey;
        }
        String encStr = DrabedorCrypto.encryptHybrid(byteJson, headerInfo, SdkJsonHelper.selectEncryptionKey(keyType, txnPublicKey, pinnedPublicKeyLocalCopy));
        // encryptHybrid returns at least two "|"-separated parts. The first is the AES key, which
        // decrypts the reply, and the second is sent as the body.
        String[] dataArray = encStr.split("\\|");
        response.setAesKey(dataArray[0]);
        // Request id and header string are kept on the response before any reply is read, where
        // handleServerResponse compares the id and uses the header string as AAD.
        response.setRequestId(requestId);
        response.setHeaderInfo(headerInfo);
        encryptedBodyInfo.put("encrypted_body", dataArray[1]);

        return encryptedBodyInfo;
    }

    /**
     * Returns (absolute saved path, null) on success and (null, message) on a non-200 reply or an
     * exception. When the content length is zero or unknown, or the file cannot be created, both
     * parts are null and nothing is written.
     */
    public Pair<String, String> downloadFile(String downloadUrl, String savePath) {
        String savedFilePath = null;
        try {
            boolean secureConnection = URLUtil.isHttpsUrl(downloadUrl);

            URL url = new URL(downloadUrl);

            HttpURLConnection connection;
            if (secureConnection) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setRequestMethod("GET");
            connection.setConnectTimeout(60_000);
            connection.setUseCaches(false);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The error body, read with readStream, is appended; an absent error stream adds
                // nothing.
                String error = "Download Failed: " + readStream(connection.getErrorStream());
                return Pair.create(null, error);
            }
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            // getContentLength gives -1 when the length is unknown, which skips the save below.
            int fileLength = connection.getContentLength();
            // download the file
            if (fileLength > 0) {
                File destinationFile = new File(savePath);
                // An existing file is removed first so that createNewFile can return true; if
                // removal fails, createNewFile returns false and the method returns two nulls.
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }

                if (destinationFile.createNewFile()) {
                    FileOutputStream fileOutput = new FileOutputStream(savePath);
                    byte[] data = new byte[1024];
                    int count;
                    // Copies in 1024-byte chunks until read signals the end of the stream with -1.
                    while ((count = inputStream.read(data)) != -1) {
                        fileOutput.write(data, 0, count);
                    }
                    fileOutput.flush();
                    fileOutput.close();
                    inputStream.close();
                    savedFilePath = destinationFile.getAbsolutePath();
                }
            }
            return Pair.create(savedFilePath, null);
        } catch (Exception ex) {
            String exMsg = ex.getMessage();
            // Some exceptions carry no message, so toString supplies at least the class name.
            if (SdkUtils.isNullOrBlank(exMsg)) {
                exMsg = ex.toString();
            }
            String msg = String.format("Error Log Code: %s - %s, Message: ", 3007, "dZF") + exMsg;
            String errMsg = "Download Failed. Exception: " + exMsg;
            SdkUtils.logChunked(Log.ERROR, TAG, msg);
            return Pair.create(null, errMsg);
        }
    }

    /**
     * Walks the chain in array order and returns true at the first certificate whose public key
     * hash matches one of two pins, storing that key in pinnedPublicKey. An empty chain, no match
     * or any exception returns false and leaves pinnedPublicKey as it was. On an exception, the
     * log lists the hash and subject of each certificate checked so far.
     */
    public static boolean validatePinning(X509Certificate[] certChain) {
        StringBuilder builder = new StringBuilder();
        try {
            Set<String> pinSet = new HashSet<>();
            // Both pins are rebuilt by decodeXor on every call and compared as UTF-8 text against
            // Base64 hashes.
            byte[] pinBuff1 = decodeXor("Vp8IR+FW/Nh4ucxfarZfm4KZRDjnFBWqcmyGEreeKeOfDQ2APM3n8j0LkiN6bP/zhOIvXjgWZQ+fRWn36bvYtjwnQl7MlvSEYwheTBB47Co8kYDTtcZXGg==");
            byte[] pinBuff2 = decodeXor("vXJVWA2QWr9L7APlqKXL9brIlCQaDt8+BhRE3RyHPIRGhMzA85L0rfdCK1cTwqkal4FFdv66Yp/M7YrR5i2GUZ5cUozZc+HyNCa49gzunbfoi9Bc5GmqYQ==");
            pinSet.add(new String(pinBuff1, StandardCharsets.UTF_8));
            pinSet.add(new String(pinBuff2, StandardCharsets.UTF_8));
            // Only the byte arrays are wiped; the pin strings stay in the set.
            Arrays.fill(pinBuff1, (byte) 0);
            Arrays.fill(pinBuff2, (byte) 0);

            Set<String> trustedPins = Collections.unmodifiableSet(pinSet);

            // One digest serves all certificates because digest() resets it, so each hash covers
            // only one key.
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            for (X509Certificate x509Certificate : certChain) {
                // The encoded X.509 key is the SubjectPublicKeyInfo, so the hash takes the same
                // "sha256/" form the log lines show.
                byte[] publicKey = x509Certificate.getPublicKey().getEncoded();
                sha256Digest.update(publicKey, 0, publicKey.length);
                String certHash = Base64.encodeToString(sha256Digest.digest(), Base64.NO_WRAP);

                builder.append("    sha256/").append(certHash)
                        .append(" : ")
                        .append(x509Certificate.getSubjectDN().toString())
                        .append("\n");

                if (trustedPins.contains(certHash)) {
                    synchronized (lock) {
                        // The whole encoded key is stored, not its hash, because encryptBody
                        // passes it to selectEncryptionKey.
                        pinnedPublicKey = Base64.encodeToString(publicKey, Base64.NO_WRAP);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Validate pinning Error: " + e.getMessage() + ", Peer certificate chain: " + builder);
            return false;
        }
        return false;
    }

    // Rebuilds a value from two interleaved halves of the decoded bytes by XOR-ing them
    public static byte[] decodeXor(String ref) {
        // For a decoded length of 8, mid is 4, quarter is 2 and offMid is 6. key is bytes 0-1 plus
        // 6-7, iv is bytes 2-5, and result[i] is key[i] XOR iv[i], giving mid bytes of output.
        byte[] decodedBytes = Base64.decode(ref, Base64.NO_WRAP);
        final int byteBuffLen = decodedBytes.length;
        int mid = byteBuffLen / 2;
        int quarter = byteBuffLen / 4;
        int offMid = quarter + mid;
        ByteBuffer left = ByteBuffer.allocate(mid);
        byte[] x00 = Arrays.copyOfRange(decodedBytes, 0, quarter);
        byte[] x01 = Arrays.copyOfRange(decodedBytes, offMid, byteBuffLen);
        left.put(x00).put(x01);
        byte[] key = left.array();
        ByteBuffer right = ByteBuffer.allocate(mid);
        byte[] x02 = Arrays.copyOfRange(decodedBytes, quarter, offMid);
        right.put(x02);
        byte[] iv = right.array();
        // The decoded copy is zeroed once the halves are split out; key and iv are zeroed after
        // the XOR.
        Arrays.fill(decodedBytes, (byte) 0);
        byte[] result = new byte[mid];
        for (int i = 0; i < mid; i++) {
            result[i] = (byte) (key[i] ^ iv[i]);
        }
        Arrays.fill(key, (byte) 0);
        Arrays.fill(iv, (byte) 0);
        return result;
    }

    /**
     * Runs after the default headers in openConnection, so a caller entry with the same key
     * replaces the default value; a null map adds nothing.
     */
    public final void setHeaders(URLConnection connection, Map<String, String> headers) {
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                String value = headers.get(key);
                connection.setRequestProperty(key, value);
            }
        }
    }

    public final Map<String, String> authHeaders(String accessToken) {
        Map<String, String> headerMap = new HashMap<>();
        if (accessToken != null) {
            headerMap.put("minkasuaccesstoken", accessToken);
        }
        return headerMap;
    }

    /**
     * Sets a 30 s connect timeout, JSON Accept and Content-type, the fixed User-Agent, then the
     * caller headers and the method. For HTTPS it installs a socket factory from
     * PinnedSocketFactory built for the URL host and connects at once, so the TLS handshake runs
     * here; plain HTTP connects later, on first stream or status access. On any failure the
     * connection is disconnected and the exception rethrown.
     */
    public final HttpURLConnection openConnection(String urlString, boolean isGetRequest, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = null;
        try {
            boolean secureConnection = URLUtil.isHttpsUrl(urlString);
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("User-Agent", "Examplesoft2FA Android App v5.1.5 / WS 1.0");
            setHeaders(conn, headers);

            if (isGetRequest) {
                conn.setRequestMethod("GET");
            } else {
                // setDoOutput must be set before getOutputStream, which sendRequestCommon calls
                // for the body.
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
            }

            if (secureConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
                httpsConnection.setSSLSocketFactory(new PinnedSocketFactory(httpsConnection.getURL().getHost()).getDelegate());
                conn.connect();
            }
            return conn;
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            throw e;
        }
    }

    /**
     * Joins lines without separators, so the result has no newlines. A null stream gives "", and
     * closing the reader also closes the stream.
     */
    public final String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            r.close();
        }
        return sb.toString();
    }

    /**
     * Status 2 means 403, 500, 503 or 504, 3 means any other non-200, and 5 means an exception. On
     * non-200 replies, the error body becomes the AuthPreferences message.
     */
    public final void handleResponse(HttpURLConnection connection, RequestState responseData, int requestType) {

        InputStream es = null;
        InputStream is = null;
        String errorPrefix = String.format("Error Log Code: %s - %s, Message: ", 3007, "pR");
        try {
            // For a GET over plain HTTP, this call is what sends the request.
            int responseCode = connection.getResponseCode();
            // Set before branching, so callers see the HTTP status even on error replies.
            responseData.setHttpStatus(responseCode);
            Log.d(TAG, " **ResponseCode** " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                Log.d(TAG, " **OK**");
                String response = readStream(is);
                // The reply is checked and decrypted against the AES key, request id and header
                // info that encryptBody put on responseData.
                SdkJsonHelper.handleServerResponse(requestType, response, responseData);
            } else {
                // Set to 2 first; only the default branch overrides it with 3.
                responseData.setCode(2);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        Log.e(TAG, " **Forbidden**");
                        break;

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        Log.e(TAG, "**Internal Server Error**");
                        break;

                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        Log.e(TAG, "**Service Unavailable**");
                        break;

                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        Log.e(TAG, " **gateway timeout**");
                        break;

                    default:
                        responseData.setCode(3);
                        Log.e(TAG, " **unknown response code**.");
                        break;
                }
                // getErrorStream can be null, in which case readStream yields "" and the stored
                // message is empty.
                es = connection.getErrorStream();
                String response = readStream(es);
                Log.e(TAG, " **Error** " + response);
                AuthPreferences error = new AuthPreferences();
                error.setMessage(response);
                responseData.setErrorInfo(error);
            }
            // Reached only when nothing threw; in either case, the finally block closes whichever
            // streams were opened.
            connection.disconnect();

        } catch (Exception ex) {
            String errMsg = errorPrefix + ex.getMessage();
            SdkUtils.logChunked(Log.ERROR, TAG, errMsg);
            AuthPreferences error = new AuthPreferences();
            error.setMessage(errMsg);
            responseData.setErrorInfo(error);
            responseData.setCode(5);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    SdkUtils.logErrorWithException(TAG, errorPrefix, ex);
                }
            }

            if (es != null) {
                try {
                    es.close();
                } catch (Exception ex) {
                    SdkUtils.logErrorWithException(TAG, errorPrefix, ex);
                }
            }
        }
    }

}
