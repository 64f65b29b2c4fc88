/*
 * Static helpers shared across the SDK: they resolve and switch the server URL cached in
 * SdkConfig, keep per-bank netbanking account lists as one serialized map in the preference store,
 * split a fresh private key into XOR shares, rotate biometric key names, and route results to the
 * web view or finish the calling activity. Each netbanking helper follows one cycle: read the
 * "branotia_netbanking_details" string, parse it into a map from bank id to account list, change
 * entries, then serialize the whole map and write it back. Several methods clear preferences, so
 * values that must survive are read before the clear and written back after it. Logging goes
 * through logChunked, which splits long messages into 4000-character pieces.
 */
package branotia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.enums.BranotiaOperationType;

import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import branotia.core.data.MKCryptoException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it is used without an instance.
 */
public abstract class SdkUtils {

    /**
     * Prefixes the class's simple name, giving "SdkUtils" followed by the suffix; migrateForRbi
     * logs under its own tag instead.
     */
    public static final String LOG_TAG = SdkUtils.class.getSimpleName() + "-Drabedor";

    /**
     * Returns a fixed literal, not read from the build or package info; getAppVersionInfo reads
     * the host app's version instead.
     */
    public static String getSdkVersion() {
        return "5.1.5";
    }

    /**
     * Both strings are trimmed and compared ignoring case, so "AB12 " matches "ab12". A null
     * expectedHash throws.
     */
    public static boolean matchesSaltedHash(final String expectedHash, final String value,
                                            String salt, String algorithm) throws MKCryptoException {
        // Hashes with the same digest call that computeSaltedHash uses, so a hash produced there
        // with the same salt and algorithm compares equal here.
        String computedHash = DrabedorCrypto.digest(value, salt, algorithm);
        return computedHash.trim().equalsIgnoreCase(expectedHash.trim());
    }

    public static String computeSaltedHash(String value, String salt, String algorithm) throws MKCryptoException {
        return DrabedorCrypto.digest(value, salt, algorithm);
    }

    /**
     * Fills the in-memory server URL only when it is blank: the stored URL wins, then the
     * production default. The result is cached in SdkConfig.serverUrl, not written to prefs.
     */
    public static String resolveServerUrl(PrefStore prefStore) {
        // isNullOrBlank also treats the literal text "null" as empty, so a cached "null" is
        // replaced too.
        if(isNullOrBlank(SdkConfig.serverUrl)) {
            String savedServerUrl = null;
            // A null prefStore skips the stored URL and goes straight to the default.
            if(prefStore != null) {
                savedServerUrl = prefStore.getString("BRANOTIA_TARGET_SERVER_URL", "");
            }

            if(!hasText(savedServerUrl)) {
                savedServerUrl = "https://transactions.twofa.example";
            }
            SdkConfig.serverUrl = savedServerUrl;

        }
        return SdkConfig.serverUrl;
    }

    public static String getAppPackageName(Context context) {
        // Returns null when the package lookup fails; the applicationInfo name is a fallback for a
        // blank packageName.
        PackageInfo pInfo = getPackageInfo(context);
        if(pInfo == null) return null;

        String pkgName = pInfo.packageName;
        if(isNullOrBlank(pkgName) && pInfo.applicationInfo != null) {
            pkgName = pInfo.applicationInfo.packageName;
        }

        return pkgName;
    }

    public static boolean isNullOrBlank(String s) {
        // Trims before both checks, so "  ", "null" and " null " all count as blank, but "NULL"
        // does not because equals is case-sensitive.
        return s == null || s.trim().isEmpty() || s.trim().equals("null");
    }

    public static boolean hasText(String s) {
        // Exact negation of isNullOrBlank: hasText(s) equals !isNullOrBlank(s) for every input,
        // including null.
        return s != null && !s.trim().isEmpty() && !s.trim().equals("null");
    }

    public static String[] getAppVersionInfo(Context context) {
        // Index 0 holds versionName and index 1 the integer versionCode as text; both stay null if
        // package info is missing, so callers must check the elements, not just the array.
        String[] versionInfo = new String[2];
        PackageInfo pInfo = getPackageInfo(context);
        if(pInfo != null) {
            versionInfo[0] = pInfo.versionName;
            versionInfo[1] = String.valueOf(pInfo.versionCode);
        }
        return versionInfo;
    }

    public static PackageInfo getPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pInfo;
        try {
            // Looks up the app's own package with flags 0; a missing package gives null instead of
            // throwing, while a null context throws.
            pInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ne) {
            return null;
        }
        return pInfo;
    }

    public static String getGmtTimestamp() {
        // Formats the current instant in the default time zone; the 'GMT' literal is followed by
        // the numeric offset, so a +05:30 zone prints "GMT+0530". Locale.ENGLISH keeps day and
        // month names in English on every device.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH);
        return sdf.format(cal.getTime());
    }

    public static boolean isInCommaList(String source, String target) {
        if(hasText(source)){
            // Splits on bare commas without trimming, so "a, b" yields " b" and does not match
            // "b"; matching is exact and case-sensitive, and a blank source gives false.
            List<String> items = Arrays.asList(source.split(","));
            return items.contains(target);
        }
        return false;
    }

    /**
     * The netbanking entry keyed by getBankId() is removed, the same value the other
     * netbanking methods use as bank id. If no netbanking data is stored, nothing is dispatched
     * and the activity is not finished.
     */
    public static void removeAccountAndFinish(Activity activity, PrefStore prefStore, TwoFaSession tfaSession, SessionInfo sessionInfo, JSONArray allowedUrls) {
        String nbankData = prefStore.getString("branotia_netbanking_details", "");
        if(hasText(nbankData)) {
            Map<Integer, List<NetBankingAccount> > result = NetBankingAccountJson.parseAccounts(nbankData);
            // containsKey boxes the int bank id; remove is given Integer.valueOf because
            // Map.remove takes an Object key.
            if(result.containsKey(tfaSession.getBankId())){
                result.remove(Integer.valueOf(tfaSession.getBankId()));

                // reset the associated session data
                tfaSession.setPaymentType(null);

                // Clears the remaining per-payment session fields so no value of the removed
                // account stays in the session.
                tfaSession.setAmount(0L);
                tfaSession.setBankTxnId("");
                tfaSession.setPhoneNumHash("");
                tfaSession.setPhoneNumHashAlg("");

                tfaSession.setPhoneNumSalt("");
                tfaSession.setNetBankingAccountId("");

                tfaSession.setNetBankingAccountRef("");
                tfaSession.setAlias("");
                tfaSession.setNetBankingAccountPrefix("");

                tfaSession.setBankCustomData("");
            }

            // The map is serialized and written back whether or not an entry was removed.
            String str = NetBankingAccountJson.serializeAccounts(result);
            prefStore.putString("branotia_netbanking_details", str);

            // With no result supplied, an account-change result built as for a netbanking login
            // page is sent.
            if(sessionInfo == null) {
                sessionInfo = buildBankAuthRequest(true, true, ErrorCode.ACCOUNT_CHANGE,
                        activity.getString(R.string.mk_2fa_account_change));
            }

            // Routing follows dispatchOperation: a return URL starting with "http" is loaded,
            // anything else is sent as a cancel callback.
            dispatchOperation(tfaSession.getReturnUrl(), sessionInfo, tfaSession.isFromIframe(), tfaSession.getScriptTemplate(), allowedUrls);
            if(activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * A missing key, JSON null or a whitespace-only string yields defValue; a non-blank value is
     * returned untrimmed, so "  x " comes back with its spaces.
     */
    public static String optNonBlankString(JSONObject jsonObject, String key, String defValue) throws JSONException {
        if(jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key)) {
            String value = jsonObject.getString(key);
            if(!value.trim().isEmpty()) {
                return value;
            }
        }
        return defValue;
    }

    /**
     * Removes every appended tag of the form name/x.y.z (Android n[.m...]) plus an optional ';',
     * together with any whitespace before the tag. A null userAgent throws from Pattern.matcher.
     */
    public static String stripUserAgentSuffix(String userAgent) {
        String appendRegex = "\\s*BranoTia/\\d+.\\d+.\\d+ \\(Android ((\\d+(.\\d+)*)|\\d+)\\)(;|)";
        Pattern pattern = Pattern.compile(appendRegex);
        Matcher matcher = pattern.matcher(userAgent);
        // find() is checked first so an agent without the tag is returned as the same string;
        // replaceAll then removes every occurrence, not only the first.
        if (matcher.find()) {
            userAgent = matcher.replaceAll("");
        }
        return userAgent;
    }

    public static String getBiometricKeyName(PrefStore prefStore) {
        // An empty stored name is replaced by the default name and persisted, so later calls and
        // rotateBiometricKeyName see it.
        String bmKeyName = prefStore.getString("branotia_current_biometric_key_name", "");
        if(bmKeyName.isEmpty()) {
            bmKeyName = "mk_biometric_key";
            prefStore.putString("branotia_current_biometric_key_name", bmKeyName);
        }
        return bmKeyName;
    }

    /**
     * Alternates between two names: a current "mk_biometric_key_1" gives "mk_biometric_key", and
     * any other value, including empty, gives "mk_biometric_key_1".
     */
    public static String rotateBiometricKeyName(PrefStore prefStore) {
        String curKey = prefStore.getString("branotia_current_biometric_key_name", "");

        String bmKeyName = "mk_biometric_key_1";
        if("mk_biometric_key_1".equalsIgnoreCase(curKey)) {
            bmKeyName = "mk_biometric_key";
        }

        // Stored under the rotate key, not the current key, so the current name stays in use until
        // applyRotatedBiometricKey promotes this one.
        prefStore.putString("branotia_rotate_biometric_key_name", bmKeyName);

        return bmKeyName;
    }

    public static void applyRotatedBiometricKey(PrefStore prefStore, TwoFaSession tfaSession) {
        // Promotes the pending name only when the session asks for rotation, then removes the
        // pending entry so a later call does not apply it again.
        if(tfaSession.isRotateBiometricKey()) {
            String rotateBmKeyName = prefStore.getStringOrNull("branotia_rotate_biometric_key_name");
            prefStore.putString("branotia_current_biometric_key_name", rotateBmKeyName);
            prefStore.remove("branotia_rotate_biometric_key_name");
        }
    }

    /**
     * Splits the new private key into two XOR shares: keyMask = key ^ localFragment, so the key is recovered
     * only by XOR-ing both, e.g. key byte 0x3C with localFragment 0xA5 gives mask 0x99, and 0x99 ^ 0xA5 gives
     * back 0x3C. Returns null if any step throws; otherwise the map holds exactly three Base64
     * entries.
     */
    public static Map generateEncryptedKeyMap() {
        try {
            Map<String,String> ret = new HashMap<>();

            // Only the private key is split; the public key is encoded whole into the map.
            KeyPair kp = DrabedorCrypto.generateKeyPair();
            Key priv = kp.getPrivate();
            Key pub = kp.getPublic();
            byte[] keyBytes = priv.getEncoded();

            // split the private key into a random local fragment and a masked server fragment
            byte[] localFragment = new byte[keyBytes.length];
            byte[] keyMask = new byte[keyBytes.length];
            for (int i = 0; i < keyBytes.length; i++) {
                // Each share byte comes from nextRandomInt(256) narrowed to a byte, and the mask
                // byte is the key byte XOR that share.
                localFragment[i] = (byte) DrabedorCrypto.nextRandomInt(256);
                keyMask[i] = (byte) (keyBytes[i] ^ localFragment[i]);
            }
            String localFragmentStr = ByteCodec.encodeBase64(localFragment);
            String serverKeyStr = ByteCodec.encodeBase64(keyMask);

            // Zeroes the raw key and both share arrays once they are encoded; the Base64 strings
            // in the map still carry the shares.
            Arrays.fill(keyBytes, (byte) 0);
            Arrays.fill(localFragment, (byte) 0);
            Arrays.fill(keyMask, (byte) 0);

            String pubKeyStr = ByteCodec.encodeBase64(pub.getEncoded());
            ret.put("customer_public_key", pubKeyStr);
            ret.put("branotia_pk_local_fragment", localFragmentStr);
            ret.put("private_key_server_fragment", serverKeyStr);

            return ret;
        } catch (Exception ex) {
            logException(LOG_TAG,ex);
            return null;
        }
    }

    /**
     * Inverse of the split in generateEncryptedKeyMap: XOR-ing the decoded local share with the
     * decoded mask restores the private key bytes, and the order of the two arguments does not
     * matter. Output length follows second, so first must be at least as long or the loop throws.
     */
    public static String xorFragments(String first, String second) {
        byte[] firstBytes = ByteCodec.decodeBase64(first);
        byte[] secondBytes = ByteCodec.decodeBase64(second);
        int length = secondBytes.length;
        byte[] combined = new byte[length];
        for (int i = 0; i < secondBytes.length; i++) {
            combined[i] = (byte) (secondBytes[i] ^ firstBytes[i]);
        }
        return ByteCodec.encodeBase64(Arrays.copyOf(combined, length));
    }

    public static void migrateNetBankingData(PrefStore prefStore, String privEncString, TwoFaSession tfaSession) {
        // The whole migration is skipped once branotia_migration_for_rbi is set, the flag
        // migrateForRbi writes.
        boolean mRbi = prefStore.getBoolean("branotia_migration_for_rbi", false);
        if(!mRbi) {
            if (hasText(privEncString)) {
                // Decryption errors are logged and do not stop the biometric cleanup below.
                try {
                    if (tfaSession.isAccountIdEncrypted()) {
                        // decrypts the stored netbanking account ids with the given private key
                        decryptNetBankingEntries(tfaSession, prefStore, privEncString);
                    }
                } catch (Exception ex) {
                    logException(LOG_TAG,ex);
                }
            }

            boolean biometricsMigrated = prefStore.getBoolean("branotia_migration_for_rbi_biometrics", false);
            // Its own flag makes the biometric cleanup run once, even if the outer migration flag
            // stays false and this method is called again.
            if(!biometricsMigrated) {
                prefStore.removeAll("branotia_AES_GCM_cipher_bm_update", "branotia_bm_iv", "branotia_iv");
                prefStore.putBoolean("branotia_biometric_keys_migration", true);
                prefStore.putBoolean("branotia_migration_for_rbi_biometrics", true);
            }
        }
    }

    /**
     * Runs only for a NET_BANKING session with a non-blank net banking account id and stored data holding
     * an entry for a positive bank id. The data is written back once after all entries are
     * processed.
     */
    public static void decryptNetBankingEntries(TwoFaSession tfaSession, PrefStore prefStore, String privEncStr) {
        if(tfaSession != null && PaymentType.NET_BANKING == tfaSession.getPaymentType()) {
            Map<Integer, List<NetBankingAccount>> nbankAllAccounts = null;
            if(hasText(tfaSession.getNetBankingAccountId())) {
                String nbankData = prefStore.getString("branotia_netbanking_details", "");
                if(hasText(nbankData)) {
                    nbankAllAccounts = NetBankingAccountJson.parseAccounts(nbankData);
                }
            }

            int bankId = tfaSession.getBankId();
            // A bank id of zero or below, or no entry for the bank, returns before anything is
            // written.
            if(nbankAllAccounts == null || bankId <= 0 || !nbankAllAccounts.containsKey(bankId)) {
                return;
            }

            List<NetBankingAccount> nbankAccounts = nbankAllAccounts.get(bankId);
            if(nbankAccounts == null) {
                return;
            }

            for(int i = 0; i < nbankAccounts.size(); i++){
                NetBankingAccount nbankAcc = nbankAccounts.get(i);
                if(nbankAcc.getEncryptState()) {
                    // The key is decoded and parsed again for each encrypted entry, and its
                    // decoded bytes are zeroed after parsing.
                    byte[] keyBytes = ByteCodec.decodeBase64(privEncStr);
                    try {
                        PrivateKey privateKey = DrabedorCrypto.parsePrivateKey(keyBytes);
                        Arrays.fill(keyBytes, (byte) 0);

                        String accountId = nbankAcc.getNetBankingAccountId();
                        accountId = DrabedorCrypto.rsaDecrypt(accountId, privateKey);
                        nbankAcc.setNetBankingAccountId(accountId);

                        // Each success overwrites the net banking account id, so it ends up holding the
                        // last decrypted account id.
                        tfaSession.setNetBankingAccountId(accountId);
                        nbankAcc.setEncryptState(false);
                    } catch (MKCryptoException ex) {
                        logException(LOG_TAG, ex);
                    }
                }
            }

            // Written back whenever the loop was reached, even if no entry was decrypted.
            String nbankDataStr = NetBankingAccountJson.serializeAccounts(nbankAllAccounts);
            prefStore.putString("branotia_netbanking_details", nbankDataStr);
        }
    }

    /**
     * Needs both a net banking account id (used as account id) and a phone hash. With no stored data
     * it starts from an empty map, and storage is written only when an account is added.
     */
    public static void addNetBankingAccount(TwoFaSession tfaSession, PrefStore prefStore) {
        if(tfaSession != null && PaymentType.NET_BANKING == tfaSession.getPaymentType()) {
            Map<Integer, List<NetBankingAccount>> nbankAllAccounts = null;
            if (hasText(tfaSession.getNetBankingAccountId()) && hasText(tfaSession.getPhoneNumHash())) {
                String nbankData = prefStore.getString("branotia_netbanking_details", "");
                if (hasText(nbankData)) {
                    nbankAllAccounts = NetBankingAccountJson.parseAccounts(nbankData);
                } else {
                    nbankAllAccounts = new HashMap<>();
                }
            }

            if(nbankAllAccounts != null) {
                List<NetBankingAccount> nbankAccounts = null;
                // A bank id of zero or below skips the add entirely.
                int bankId = tfaSession.getBankId();
                if (bankId > 0) {
                    if (nbankAllAccounts.containsKey(bankId)) {
                        nbankAccounts = nbankAllAccounts.get(bankId);
                    }

                    if (nbankAccounts == null) {
                        nbankAccounts = new ArrayList<>();
                    }

                    NetBankingAccount nbankAcc = new NetBankingAccount();
                    nbankAcc.setBankId(bankId);

                    // A fresh lowercase UUID becomes the reference on both the entry and the
                    // session; the session gets it even when the entry turns out to be a duplicate
                    // and is not stored.
                    String sessNonce = UUID.randomUUID().toString().toLowerCase();
                    nbankAcc.setNetBankingAccountRef(sessNonce);
                    tfaSession.setNetBankingAccountRef(sessNonce);

                    String accountId = tfaSession.getNetBankingAccountId();
                    String alias = tfaSession.getAlias();
                    String prefix = tfaSession.getNetBankingAccountPrefix();

                    nbankAcc.setNetBankingAccountId(accountId);
                    nbankAcc.setAccountAlias(alias);
                    nbankAcc.setAccountPrefix(prefix);

                    // Duplicates are detected with List.contains, so the equals of
                    // NetBankingAccount decides what counts as the same account.
                    if (nbankAccounts.isEmpty() || !nbankAccounts.contains(nbankAcc)) {
                        nbankAccounts.add(nbankAcc);
                        // put is needed when the list was newly created; for an existing list it
                        // stores the same reference again.
                        nbankAllAccounts.put(bankId, nbankAccounts);

                        String nbankDataStr = NetBankingAccountJson.serializeAccounts(nbankAllAccounts);
                        prefStore.putString("branotia_netbanking_details", nbankDataStr);
                    }

                }
            }
        }
    }

    /**
     * Clears every account id stored for the session's bank and marks each entry unencrypted,
     * keeping other fields; it needs a NET_BANKING session with a non-blank account id and stored
     * data.
     */
    public static void resetNetBankingEntries(TwoFaSession tfaSession, PrefStore prefStore) {
        if(tfaSession != null && PaymentType.NET_BANKING == tfaSession.getPaymentType()) {
            Map<Integer, List<NetBankingAccount>> nbankAllAccounts = null;
            if(hasText(tfaSession.getNetBankingAccountId())) {
                String nbankData = prefStore.getString("branotia_netbanking_details", "");
                if(hasText(nbankData)) {
                    nbankAllAccounts = NetBankingAccountJson.parseAccounts(nbankData);
                }
            }

            if(nbankAllAccounts != null) {
                int bankId = tfaSession.getBankId();

                if(bankId > 0) {
                    List<NetBankingAccount> nbankAccounts = null;
                    if(nbankAllAccounts.containsKey(bankId)) {
                        nbankAccounts = nbankAllAccounts.get(bankId);
                    }

                    if(nbankAccounts != null) {
                        for(int i = 0; i < nbankAccounts.size(); i++) {
                            NetBankingAccount nbankAcc = nbankAccounts.get(i);
                            nbankAcc.setNetBankingAccountId(null);
                            nbankAcc.setEncryptState(false);
                        }
                    }
                }

                // Written back whenever data was parsed, including when bankId is not positive and
                // nothing changed.
                String nbankDataStr = NetBankingAccountJson.serializeAccounts(nbankAllAccounts);
                prefStore.putString("branotia_netbanking_details", nbankDataStr);
            }
        }
    }

    public static int getTypeId(PaymentType type) {
        // A null type maps to 0 instead of throwing.
        if(type != null) return type.getValue();
        return 0;
    }

    public static String getAndroidId(Context context) {
        // Reads the ANDROID_ID secure setting through the context's content resolver; a null
        // context throws.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void logException(String tag, Exception ex) {
        // A blank message, including the text "null", falls back to toString, which at least names
        // the exception class.
        String exMsg = ex.getMessage();
        if(isNullOrBlank(exMsg)) {
            exMsg = ex.toString();
        }
        Log.e(tag, exMsg);
    }

    public static void logErrorWithException(String tag, String msg, Exception ex) {
        // The message is logged in chunks at ERROR level first, then the exception on its own
        // line.
        logChunked(Log.ERROR, tag, msg);
        logException(tag, ex);
    }

    /**
     * Logs the message in chunks of at most 4000 characters.
     *
     * @param level The type of logging.
     * @param tag The tag for logging.
     * @param msg The message to be logged.
     */
    public static void logChunked(int level, String tag, String msg) {
        if(msg == null) return;

        // A 9000-character message logs 4000 characters, then recurses on the rest: 4000 more,
        // then the last 1000.
        boolean moreData = msg.length() > 4000;
        String str = moreData ? msg.substring(0, 4000) : msg;
        switch(level) {
            case Log.VERBOSE:
                Log.v(tag, str);
                break;
            case Log.DEBUG:
                Log.d(tag, str);
                break;
            case Log.INFO:
                Log.i(tag, str);
                break;
            case Log.WARN:
                Log.w(tag, str);
                break;
            // ERROR, ASSERT and any unknown level all go to Log.e.
            default:
                Log.e(tag, str);
                break;
        }

        if(moreData) {
            logChunked(level, tag, msg.substring(4000));
        }
    }

    /**
     * Uses BANK_AUTH unless the call is both netbanking and on a login page, which selects the
     * enabled login action; buildBankLoginRequest differs only in choosing the disabled one.
     */
    public static SessionInfo buildBankAuthRequest(boolean isNetBanking, boolean isLoginPage, ErrorCode errCode, String errMsg) {
        ActionCode actionCode = ActionCode.BANK_AUTH;
        if(isNetBanking && isLoginPage) {
            actionCode = ActionCode.BANK_LOGIN_DRABEDOR_ENABLED;
        }
        return new SessionInfo(actionCode, errCode, errMsg);
    }

    public static SessionInfo buildBankLoginRequest(boolean isNetBanking, boolean isLoginPage, ErrorCode errCode, String errMsg) {
        ActionCode actionCode = ActionCode.BANK_AUTH;
        if(isNetBanking && isLoginPage) {
            actionCode = ActionCode.BANK_LOGIN_DRABEDOR_DISABLED;
        }
        return new SessionInfo(actionCode, errCode, errMsg);
    }

    public static void clearSessionAndFinish(Activity activity, PrefStore prefStore, TwoFaSession tfaSession,
                                             SessionInfo sessionInfo, JSONArray allowedUrls) {
        // Preferences are cleared before dispatching, so the verified flag, fingerprint use and
        // netbanking data are gone by the time the result is sent.
        clearVerificationPrefs(prefStore);

        dispatchOperation(tfaSession.getReturnUrl(), sessionInfo, tfaSession.isFromIframe(), tfaSession.getScriptTemplate(), allowedUrls);
        if(activity != null) {
            activity.finish();
        }
    }

    public static void clearVerificationPrefs(PrefStore prefStore) {
        // A null store is ignored; only the three listed keys are removed and all other
        // preferences stay.
        if(prefStore == null) return;

        prefStore.removeAll(
                "branotia_isVerified",
                "branotia_use_fingerprint",
                "branotia_netbanking_details"
        );
    }

    /**
     * A blank return URL sends nothing. A URL starting with "http", which also covers "https", is
     * loaded directly; any other text is passed with the result to sendCancelCallback.
     */
    public static void dispatchOperation(String returnUrl, SessionInfo sessionInfo, boolean iframe, String scriptTemplate, JSONArray allowedUrls) {
        if(hasText(returnUrl)) {
            if(returnUrl.startsWith("http")) {
                WebViewBridge.getInstance().loadUrl(returnUrl);
            } else {
                WebViewBridge.getInstance().sendCancelCallback(returnUrl, sessionInfo, iframe, scriptTemplate, allowedUrls);
            }
        }
    }

    /**
     * Returns an untyped list holding DISABLE_BIOMETRICS only when the verified flag is set; any
     * failure yields an empty list.
     */
    public static List getAvailableOperations(Context context) {
        List<BranotiaOperationType> availTx = new ArrayList<>();
        try {
            PrefStore prefStore = PrefStore.getInstance(context);

            // Migration runs before the verified flag is read, so the flag comes from migrated
            // preferences.
            PrefStore.migratePreferences(context);

            boolean verStatus = prefStore.getBoolean("branotia_isVerified", false);
            if(verStatus) {
                availTx.add(BranotiaOperationType.DISABLE_BIOMETRICS);
            }
        } catch(Exception ex) {
            logException(LOG_TAG, ex);
        }
        return availTx;
    }

    public static void finishWithResult(Activity activity, String requestId, boolean reportResult, String status, String source, int code, String message) {
        // With reportResult false, no result is sent and the activity is only finished.
        if(reportResult) {
            CallbackDispatcher.getInstance().finishWithResult(null, requestId, status, null, source, code, message);
        }

        if(activity != null) {
            activity.finish();
        }
    }

    public static boolean isDeviceRooted(Context context) {
        // Delegates to RootDetector with the context; hasRootIndicators below runs its
        // context-free check.
        return RootDetector.isRooted(context);
    }

    public static boolean isAlwaysFinishActivitiesEnabled(Activity activity) {
        // Reads the global developer setting; a nonzero value means activities are destroyed as
        // soon as the user leaves them, and a missing value counts as off.
        return Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static boolean hasRootIndicators() {
        return RootDetector.checkRootIndicators();
    }

    /**
     * Runs the one-time preference migration. Returns true once the migration is complete,
     * also when it had already been done before.
     */
    public static boolean migrateForRbi(Context context) {
        PrefStore prefStore;
        boolean mRbi = false;

        try {
            prefStore = PrefStore.getInstance(context);

            mRbi = prefStore.getBoolean("branotia_migration_for_rbi", false);

            if (!mRbi) {
                boolean hasFp = BiometricKeyManager.checkBiometricAvailable(context, false);
                // Migration counts as complete when no biometrics are available, fingerprint use
                // is off, or the biometric migration already ran; otherwise false is stored and
                // the check repeats on the next call.
                mRbi = (!hasFp || (!prefStore.getBoolean("branotia_use_fingerprint", false) || prefStore.getBoolean("branotia_migration_for_rbi_biometrics", false)));

                if(mRbi) {
                    // On completion the biometric migration flag and two merchant entries are
                    // removed.
                    prefStore.removeAll(
                            "branotia_migration_for_rbi_biometrics",
                            "branotia_merchant_id",
                            "branotia_merchant_customer_id"
                    );
                }

                prefStore.putBoolean("branotia_migration_for_rbi", mRbi);
            }
        } catch (Exception e) {
            // The exception is logged and the value reached so far is returned, so a failure
            // before the flag is read returns false.
            logException("BranoTia", e);
        }
        return mRbi;
    }

    public static synchronized void setEnvironment(PrefStore prefStore, String environment) {
        // Any environment other than "sandbox", compared ignoring case, selects production; a null
        // environment throws.
        if(environment.equalsIgnoreCase("sandbox")) {
            SdkConfig.productionMode = false;
            SdkConfig.testMode = true;
            SdkConfig.serverUrl = "https://sandbox.twofa.example";
            // In sandbox, an environmentIndex other than -1 picks the URL from baseUrls instead of
            // the sandbox default.
            if(SdkConfig.environmentIndex != -1) {
                SdkConfig.serverUrl = SdkConfig.baseUrls[SdkConfig.environmentIndex];
            }
        } else {
            SdkConfig.productionMode = true;
            SdkConfig.testMode = false;
            SdkConfig.serverUrl = "https://transactions.twofa.example";
        }

        if(prefStore != null) {
            String prevUrl = prefStore.getString("BRANOTIA_TARGET_SERVER_URL", "");
            // Switching servers wipes stored preferences; resetKeepingServerUrl keeps the old URL,
            // which the next line overwrites with the new one. The comparison ignores case, so a
            // URL differing only in case keeps the data.
            if(!SdkConfig.serverUrl.equalsIgnoreCase(prevUrl)) {
                // server changed: reset stored data
                resetKeepingServerUrl(prefStore);
                prefStore.putString("BRANOTIA_TARGET_SERVER_URL", SdkConfig.serverUrl);
            }
        }
    }

    /**
     * Counts characters other than the zero char, e.g. {'a', 0, 'b'} gives 2; a null array gives
     * 0.
     */
    public static int countNonNullChars(char[] text) {
        if(text == null) {
            return 0;
        } else {
            int total = 0;

            for(int i = 0; i < text.length; i++) {
                char c = text[i];
                if(c != 0) total++;
            }

            return total;
        }
    }

    public static String trimOrDefault(String value, String defValue) {
        // Only a non-null value is trimmed; defValue is returned as given, so it may be null or
        // untrimmed.
        if(value != null) {
            return value.trim();
        }
        return defValue;
    }

    public static boolean showVerifyOtpFragment(FragmentActivity attachedActivity, TwoFaSession tfaSession, String globalSessionId) {
        // Only CREDIT and DEBIT sessions qualify; for them the method returns true at once, before
        // the fragment is shown.
        if(tfaSession.getPaymentType() == PaymentType.CREDIT || tfaSession.getPaymentType() == PaymentType.DEBIT) {

            // The Handler binds to the calling thread's Looper, so this must be called on a thread
            // that has one, usually the main thread; the message is handled on a later pass of
            // that loop.
            Handler handler = new Handler(msg -> {
                if(msg.what == 1) {
                    if(attachedActivity != null) {
                        String sdkProcessId = UUID.randomUUID().toString();

                        // The activity must implement ActivityActionHandler or this cast throws;
                        // it receives the new process id before the fragments change.
                        ActivityActionHandler mActivityActionHandler = (ActivityActionHandler) attachedActivity;
                        mActivityActionHandler.activityAction(1257, sdkProcessId);

                        FragmentManager fm = attachedActivity.getSupportFragmentManager();
                        // Clearing the back stack first leaves the verification fragment as the
                        // only entry, under the "verifyotp" name.
                        popAllFragments(fm);

                        // verification screen
                        fm.beginTransaction()
                                .replace(R.id.fragment_placeholder, SetupCodeFragment.newInstance(tfaSession, globalSessionId, sdkProcessId), "verifyotp")
                                .addToBackStack("verifyotp")
                                .commit();

                    }
                }
                return true;
            });
            handler.sendEmptyMessage(1);
            return true;
        }
        return false;
    }

    public static void launchTransactionFlow(Activity activity, PrefStore prefStore, TwoFaSession tfaSession, String globalSessionId) {
        // Delegates to the SdkController singleton; no work happens here.
        SdkController.getInstance().startSync(activity, prefStore, tfaSession, globalSessionId);
    }

    public static void dispatchAuthRequest(String action, String postData, boolean iframe, String scriptTemplate, JSONArray allowedUrls, String eventToken) {
        // A blank action sends nothing. In iframe mode the action is only used for this check and
        // postData goes to the iframes; otherwise postData is posted to the action URL.
        if(hasText(action)) {
            if(iframe) {
                WebViewBridge.getInstance().postDataToIframes(postData, scriptTemplate, allowedUrls, eventToken);
            } else {
                WebViewBridge.getInstance().postUrl(action, postData);
            }
        }
    }

    public static void dispatchRequest(String action, boolean iframe, String scriptTemplate, JSONArray allowedUrls, String eventToken) {
        // Same gate as dispatchAuthRequest; the action becomes the iframe source or is loaded as a
        // page.
        if(hasText(action)) {
            if(iframe) {
                WebViewBridge.getInstance().updateIframeSrc(action, scriptTemplate, allowedUrls, eventToken);
            } else {
                WebViewBridge.getInstance().loadUrl(action);
            }
        }
    }

    public static void dispatchPaymentRequest(String action, AlertData alert, boolean iframe, String scriptTemplate, JSONArray allowedUrls) {
        // Routes like dispatchOperation, except a non-http action goes to sendCallbackDetails
        // together with the alert data.
        if(hasText(action)) {
            if(action.startsWith("http")) {
                WebViewBridge.getInstance().loadUrl(action);
            } else {
                WebViewBridge.getInstance().sendCallbackDetails(action, alert, iframe, scriptTemplate, allowedUrls);
            }
        }
    }

    public static void showSoftKeyboard(final Activity activity, final View targetView) {
        if(activity != null) {
            // Waits 100 ms after posting to targetView before asking for the keyboard; targetView
            // must not be null, while a null activity does nothing.
            targetView.postDelayed(() -> {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }
    }

    public static void hideSoftKeyboard(Activity activity, View targetView) {
        if(activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Falls back from the given view to the focused view, then to a new detached View,
                // so hideSoftInputFromWindow is always given a view.
                View focusedView = targetView;
                if(focusedView == null) {
                    focusedView = activity.getCurrentFocus();
                    if(focusedView == null) {
                        focusedView = new View(activity);
                    }
                }
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    public static void popAllFragments(FragmentManager fm) {
        if(fm != null) {
            // The count is read once before popping, since each popBackStackImmediate shrinks the
            // stack at once; the log shows the sizes before and after.
            int oldSize = fm.getBackStackEntryCount();
            for(int i = 0; i < oldSize; i++) {
                fm.popBackStackImmediate();
            }

            logChunked(Log.INFO, LOG_TAG, "PopAllFragments: stack size changed from " + oldSize + " to " + " " + fm.getBackStackEntryCount());
        }
    }

    public static JSONArray getWebPaymentUrls(TwoFaSession tfaSession) {
        // Expects the bank settings to hold a JSON object keyed by the payment type's numeric
        // value as text, e.g. type value 2 reads key "2". Missing settings, a blank string or a
        // missing key return null; parse errors and a null payment type are logged and also return
        // null.
        if(tfaSession == null || tfaSession.getBankSettings() == null) return null;

        try {
            if(!hasText(tfaSession.getBankSettings().getWebPaymentUrls())) return null;

            JSONObject urlsByType = new JSONObject(tfaSession.getBankSettings().getWebPaymentUrls());

            String type = String.valueOf(tfaSession.getPaymentType().getValue());
            if(!urlsByType.has(type)) return null;

            return urlsByType.getJSONArray(type);
        } catch (Exception ex) {
            logErrorWithException(LOG_TAG, String.format("Error Log Code: %s - %s, Message: ",
                    3014, "gWPUL"), ex);
            return null;
        }
    }

    public static String getDensityBucket(Context context){
        // Maps exact densityDpi values to resource bucket names; any unlisted value, including
        // DENSITY_HIGH itself and in-between values such as 180 or 200, falls to "hdpi". A null
        // context returns null.
        if(context == null) return null;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        switch (dm.densityDpi){
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";

            case DisplayMetrics.DENSITY_140:
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";

            case DisplayMetrics.DENSITY_260:
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_300:
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";

            case DisplayMetrics.DENSITY_340:
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_440:
            case DisplayMetrics.DENSITY_450:
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";

            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_600:
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";

            default:
                return "hdpi";
        }
    }

    public static void deleteRecursively(File fileOrDirectory) {
        // Deletes children before their directory, since a directory must be empty to be deleted;
        // a null listFiles result is skipped and delete results are not checked.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }

        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Both values are read before clear and written back after it. A missing URL is written back
     * as "".
     */
    public static void resetKeepingServerUrl(PrefStore prefStore) {
        if(prefStore == null) return;

        String serverUrl = prefStore.getString("BRANOTIA_TARGET_SERVER_URL", "");
        boolean encryptState = prefStore.getBoolean("branotia_pref_mk_encrypt_with_aks", false);

        // delete all preferences except the server url and the encryption state
        prefStore.clear();

        prefStore.putString("BRANOTIA_TARGET_SERVER_URL", serverUrl);
        prefStore.putBoolean("branotia_pref_mk_encrypt_with_aks", encryptState);
    }

    public static void resetPreservingSettings(PrefStore prefStore) {
        // Same as resetKeepingServerUrl but also keeps the netbanking data; missing values are
        // written back as an empty string or false.
        String serverUrl = prefStore.getString("BRANOTIA_TARGET_SERVER_URL", "");
        boolean encryptState = prefStore.getBoolean("branotia_pref_mk_encrypt_with_aks", false);
        String nbankData = prefStore.getString("branotia_netbanking_details", "");

        // delete all preferences except the server url, the encryption state and the netbanking data
        prefStore.clear();

        prefStore.putString("BRANOTIA_TARGET_SERVER_URL", serverUrl);
        prefStore.putBoolean("branotia_pref_mk_encrypt_with_aks", encryptState);
        prefStore.putString("branotia_netbanking_details", nbankData);
    }

}
