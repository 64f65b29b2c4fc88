/*
 * Stores typed values as Base64 strings in one private SharedPreferences file, each value
 * encrypted with an AES/GCM key kept in the Android Keystore. getInstance creates the single
 * shared store and makes sure the key exists. Writers pass values to KeyStoreCrypto.encryptValue
 * and save the resulting string; readers load the string, call decryptValue and check the decoded
 * type. When encryption or decryption fails, the crypto helpers call resetKeys, which replaces the
 * key and wipes the store, and then report through launchFlow using values from an optional
 * ValueProvider. migratePreferences copies entries from two older preference files into the store
 * and then deletes those files.
 */
package branotia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import branotia.core.data.MKCryptoException;

/**
 * Key/value store wrapper over {@link SharedPreferences} that encrypts values with an
 * Android Keystore AES/GCM key.
 *
 * <p>Summary of methods:
 * <ul>
 *   <li>{@code getInstance()} — Returns the singleton instance; if not initialized yet, it will lazily create and
 *       initialize it (creates Keystore key + SharedPreferences).</li>
 *   <li>{@code getInstanceIfSet()} — Returns the singleton instance if it has been initialized; may return null.</li>
 * </ul>
 */
@Keep
public final class PrefStore {

    /**
     * Resolves to "PrefStore-PREF-Drabedor".
     */
    @NonNull
    public static final String prefTag = PrefStore.class.getSimpleName() + "-PREF" + "-Drabedor";
    /**
     * Held weakly so the store does not keep an Activity alive; the crypto failure paths read it
     * through getActivity as the context for resetKeys and launchFlow.
     */
    @Nullable
    public WeakReference<Activity> activityRef;

    // optional: attach a provider for session values; null if not set
    @Nullable
    public WeakReference<ValueProvider> callbackRef;

    /**
     * Shared singleton: getInstance sets it and clears it again if key setup fails, while
     * getInstanceIfSet and the constructor read it without taking a lock.
     */
    @Nullable
    public static volatile PrefStore instance;
    /**
     * Every value is kept here as a ciphertext string whatever its original type, because all
     * writers go through putString on the editor.
     */
    @NonNull
    public final SharedPreferences prefs;

    // initialize the wrapped SharedPreferences (store ciphertext strings instead of plaintext)
    public PrefStore(@NonNull Context ctx) {
        // A second construction fails once the singleton is set; getInstance only constructs while
        // instance is still null.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the instance of this class");
        }
        this.prefs = ctx.getSharedPreferences("com.drabedor.branotia_prefs_aks", Context.MODE_PRIVATE);
    }

    /** Returns the existing singleton or creates it lazily. */
    @Keep
    @NonNull
    public static synchronized PrefStore getInstance(@NonNull Context ctx) throws MKCryptoException {
        PrefStore local;
        // The outer read skips locking once the store exists; the inner read under the class lock
        // re-checks it, and that lock is re-entrant because the method is already synchronized on
        // the class.
        if ((local = instance) == null) {
            synchronized (PrefStore.class) {
                if ((local = instance) == null) {
                    // instance is published before ensureKey because ensureKey's failure path
                    // looks it up through getInstanceIfSet. It is cleared again on failure so that
                    // a later call retries. The method is synchronized, so other callers wait until
                    // the key exists.
                    local = instance = new PrefStore(ctx.getApplicationContext());
                    try {
                        KeyStoreCrypto.ensureKey(ctx);
                    } catch (MKCryptoException e) {
                        instance = null;
                        throw e;
                    }
                }
            }
        }
        // Returns either the store just built with a confirmed key or the one that already
        // existed.
        return local;
    }

    /** Returns the singleton if already set (no side effects), else null. */
    @Nullable
    public static PrefStore getInstanceIfSet() {
        return instance;
    }

    /** Resets the crypto key and the stored values, same as {@link #resetKeys(Context)}. */
    @Keep
    public static void ensureKey(@NonNull Context ctx) {
        // Calling this on a working store still deletes the key, so every stored value is lost and
        // the store is cleared.
        resetKeys(ctx);
    }

    /** Delete the crypto key, re-create it and clear all stored values. Failures are logged. */
    @Keep
    public static void resetKeys(@NonNull Context appCtx) {
        try {
            // Deleting first is needed because ensureKey returns early when the alias already
            // exists, so a new key is only generated once the old one is gone.
            KeyStoreCrypto.deleteKeyAndLog(appCtx);
            KeyStoreCrypto.ensureKey(appCtx);

            // Values encrypted under the old key cannot be decrypted with the new one, so they are
            // wiped; this step is skipped when no singleton exists yet or when key deletion or
            // creation threw.
            if(instance != null){
                instance.clear();
                // set encrypt with aks preference to true
                instance.putBoolean("branotia_pref_mk_encrypt_with_aks", true);
            }
        } catch (MKCryptoException e) {
            // Failures are logged rather than rethrown, so callers such as the encrypt and decrypt
            // failure paths carry on after a failed reset.
            SdkUtils.logErrorWithException(prefTag, "Error in reset preference keys", e);
        }
    }

    /**
     * Runs only when the singleton exists. If the migration flag is already set it just deletes
     * the legacy files; otherwise it reads the legacy encrypted file or the legacy plain file,
     * re-encrypts each entry into this store, empties the source and sets the flag.
     */
    @Keep
    public static void migratePreferences(Context context) throws Exception {
        PrefStore prefStore = getInstanceIfSet();

        if (prefStore == null) {
            return;
        }
        if (prefStore.getBoolean("branotia_pref_mk_encrypt_with_aks", false)) {
            deletePrefFiles(context, "com.drabedor.branotia_prefs", "com.drabedor.branotia_preferences");
            return;
        }

        SharedPreferences sp = null;
        try {
            try {
                // If the legacy encrypted file cannot be opened, the error is logged, sp stays
                // null, and the plain legacy file is used instead.
                MasterKey mainKey = new MasterKey.Builder(context, "_branotia_security_master_key_")
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                sp = EncryptedSharedPreferences.create(context,
                        "com.drabedor.branotia_prefs",
                        mainKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (Exception e) {
                Log.e(prefTag, "Error in getting Encrypted Preference Instance: " + e.getMessage(), e);
            }

            boolean shouldSkipOldFile = false;
            // The encrypted legacy file is used only when it has entries and its own file-state
            // flag is true. For example, an encrypted file with entries but the flag false still
            // falls back to the plain file.
            if (sp != null && !sp.getAll().isEmpty()){
                shouldSkipOldFile = sp.getBoolean("branotia_pref_mk_encrypt_file_state", false);
            } else {
                sp = null;
            }
            if(!shouldSkipOldFile) {
                sp = context.getSharedPreferences("com.drabedor.branotia_preferences",
                        Context.MODE_PRIVATE);
            }

            // sp cannot be null here: shouldSkipOldFile is true only when sp was non-null, and
            // otherwise sp was just assigned the plain file.
            Map<String, ?> allData = sp.getAll();
            if (!allData.isEmpty()) {
                SharedPreferences.Editor aksEditor = prefStore.prefs.edit();
                // Entries with empty keys and values of other types, such as string sets, are not
                // copied. isMigrationTask is true, so an encryption failure throws and aborts the
                // migration instead of storing a null.
                for (Map.Entry<String, ?> entry : allData.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (!TextUtils.isEmpty(key)) {
                        if (value instanceof Integer) {
                            String intEncodedValue = KeyStoreCrypto.encryptValue(KeyStoreCrypto.ValueType.INT, value, true);
                            aksEditor.putString(key, intEncodedValue);
                        } else if (value instanceof Float) {
                            String floatEncodedValue = KeyStoreCrypto.encryptValue(KeyStoreCrypto.ValueType.FLOAT, value, true);
                            aksEditor.putString(key, floatEncodedValue);
                        } else if (value instanceof Long) {
                            String longEncodedValue = KeyStoreCrypto.encryptValue(KeyStoreCrypto.ValueType.LONG, value, true);
                            aksEditor.putString(key, longEncodedValue);
                        } else if (value instanceof Boolean) {
                            String boolEncodedValue = KeyStoreCrypto.encryptValue(KeyStoreCrypto.ValueType.BOOLEAN, value, true);
                            aksEditor.putString(key, boolEncodedValue);
                        } else if (value instanceof String) {
                            String stringEncodedValue = KeyStoreCrypto.encryptValue(KeyStoreCrypto.ValueType.STRING, value, true);
                            aksEditor.putString(key, stringEncodedValue);
                        }
                    }
                }
                // The check looks at this store's committed contents, not at the pending edits;
                // because SharedPreferences applies an editor's removals before its puts, a value
                // for this key copied in the same batch would still be written.
                if(prefStore.contains("branotia_public_key_certificate_expiry")){
                    aksEditor.remove("branotia_public_key_certificate_expiry");
                }

                aksEditor.apply();
            }
            // The source is emptied even when it had no entries, so the same data is not copied
            // again.
            sp.edit().clear().apply();

            // Drops the legacy file-state marker and sets the flag, so the next call only deletes
            // the legacy files.
            prefStore.remove("branotia_pref_mk_encrypt_file_state");
            // set encrypt with aks preference to true
            prefStore.putBoolean("branotia_pref_mk_encrypt_with_aks", true);
        } catch (Exception e) {
            // On failure the key is reset, which clears this store and sets the flag if it can,
            // and the exception is then passed on to the caller.
            Log.e(prefTag, "Error in migrating Preference: " + e.getMessage(), e);
            resetKeys(context);
            throw e;
        } finally {
            // Runs on success and on failure, so the legacy files are removed either way and a
            // failed migration is not retried from them.
            deletePrefFiles(context, "com.drabedor.branotia_prefs", "com.drabedor.branotia_preferences");
        }
    }

    /**
     * Deletes shared preference XML files and their backup files.
     *
     * @param context  Context used to access shared preferences.
     * @param prefName Names of the shared preferences files (without extension).
     */
    public static void deletePrefFiles(Context context, String... prefName) {
        // Each path is the parent of getFilesDir() plus shared_prefs/<name>.xml, and the same name
        // with .bak; both are passed to SdkUtils.deleteRecursively.
        for(String pref : prefName){
            // Define the paths for the XML and .bak files
            File prefsFile = new File(context.getFilesDir().getParent() + File.separator + "shared_prefs" + File.separator + pref + ".xml");
            File bakFile = new File(context.getFilesDir().getParent() + File.separator + "shared_prefs" + File.separator + pref + ".bak");
            // Delete the XML and .bak files
            SdkUtils.deleteRecursively(prefsFile);
            SdkUtils.deleteRecursively(bakFile);
        }
    }

    /**
     * A null store is ignored; the listed keys are removed in a single editor apply.
     */
    public static void clearImagePrefs(PrefStore pref){
        if(pref != null){
            pref.removeAll(
                    "branotia_img_static_version_number",
                    "branotia_img_dyn_version_number",
                    "branotia_img_sync_state",
                    "branotia_img_start_time",
                    "branotia_img_static_missing_file_state",
                    "branotia_img_dyn_missing_file_state"
            );
        }
    }

    /**
     * Function to set activity
     *
     * @param activity activity to keep a weak reference to
     */
    @Keep
    public void setActivity(Activity activity) {
        // A null argument leaves any earlier reference in place, so this method cannot clear the
        // Activity.
        if(activity != null) {
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * launchFlow asks the provider for ids 12000, 12001 and 12002 and casts the results to
     * TwoFaSession, String and String.
     */
    @Keep
    public interface ValueProvider {
        @Nullable
        Object resolve(int keyId, @Nullable Object dflt);
    }

    @Keep
    public void setCallback(@Nullable ValueProvider provider) {
        // As with setActivity, null does not clear an earlier provider.
        if (provider != null) {
            callbackRef = new WeakReference<>(provider);
        }
    }

    @Nullable
    @Keep
    public Activity getActivity() {
        // Null when no Activity was set or when it has already been garbage collected.
        return activityRef != null ? activityRef.get() : null;
    }

    @Nullable
    @Keep
    public ValueProvider getCallback() {
        return (callbackRef != null) ? callbackRef.get() : null;
    }

    // ---- Keep: writers (encrypt → ciphertext string) ----

    public void putString(@NonNull String key, @Nullable String value) {
        // encryptValue returns null for a null or blank string and for a failed encryption, and
        // putString with null removes the key, so in both cases the entry disappears.
        String encrypted = KeyStoreCrypto.encryptValue(KeyStoreCrypto.ValueType.STRING, value);
        prefs.edit().putString(key, encrypted).apply();
    }

    public void putInt(@NonNull String key, int value) {
        // If encryption fails, the key reset has already cleared the store, and the null result
        // then removes this key as well.
        String encrypted = KeyStoreCrypto.encryptValue(KeyStoreCrypto.ValueType.INT, value);
        prefs.edit().putString(key, encrypted).apply();
    }

    @Keep
    public void putLong(@NonNull String key, long value) {
        String encrypted = KeyStoreCrypto.encryptValue(KeyStoreCrypto.ValueType.LONG, value);
        prefs.edit().putString(key, encrypted).apply();
    }

    @Keep
    public void putBoolean(@NonNull String key, boolean value) {
        String encrypted = KeyStoreCrypto.encryptValue(KeyStoreCrypto.ValueType.BOOLEAN, value);
        prefs.edit().putString(key, encrypted).apply();
    }

    // ---- Keep: readers (decrypt ← ciphertext string) ----

    @Keep
    @Nullable
    public String getString(@NonNull String key, @Nullable String defaultValue) {
        // A missing key gives a null string, which decryptValue turns into null, so the default is
        // returned. A decryption failure also resets the key and clears the whole store before the
        // default comes back.
        String encoded = prefs.getString(key, null);
        Object value = KeyStoreCrypto.decryptValue(encoded);

        if (!(value instanceof String)) {
            // Key missing or is of wrong type or corruption happened
            return defaultValue;
        }

        return (String) value;
    }

    @Keep
    @Nullable
    public String getStringOrNull(@NonNull String key) {
        // Same path as getString, but it returns null on a missing key, a wrong type or a failed
        // decryption.
        String encoded = prefs.getString(key, null);
        Object value = KeyStoreCrypto.decryptValue(encoded);

        if (!(value instanceof String)) {
            // Key missing or is of wrong type or corruption happened
            return null;
        }

        return (String) value;
    }

    @Keep
    public int getInt(@NonNull String key, int defaultValue) {
        // A value written with another type, for example by putLong, decrypts to a Long, fails the
        // Integer check and yields the default.
        String encoded = prefs.getString(key, null);
        Object value = KeyStoreCrypto.decryptValue(encoded);

        if (!(value instanceof Integer)) {
            // Key missing or is of wrong type or corruption happened
            return defaultValue;
        }

        return (int) value;
    }

    @Keep
    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        // Any non-zero decrypted byte is true; values written by other typed writers fail the
        // Boolean check.
        String encoded = prefs.getString(key, null);
        Object value = KeyStoreCrypto.decryptValue(encoded);

        if (!(value instanceof Boolean)) {
            // Key missing or is of wrong type or corruption happened
            return defaultValue;
        }

        return (boolean) value;
    }

    @Keep
    public long getLong(@NonNull String key, long defaultValue) {
        // Only values encrypted with the LONG type code pass; an int written by putInt returns the
        // default rather than being widened.
        String encoded = prefs.getString(key, null);
        Object value = KeyStoreCrypto.decryptValue(encoded);

        if (!(value instanceof Long)) {
            // Key missing or is of wrong type or corruption happened
            return defaultValue;
        }

        return (long) value;
    }

    // ---- Keep: convenience ops ----

    @Keep
    public boolean contains(@NonNull String key) {
        // Reports that a ciphertext string exists for the key, not that it can still be decrypted.
        return prefs.contains(key);
    }

    @Keep
    public void remove(@NonNull String key) {
        prefs.edit().remove(key).apply();
    }

    @Keep
    public void removeAll(@NonNull String... keys) {
        // All removals go into one editor, so a single asynchronous apply writes them together.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    @Keep
    public void clear() {
        // This also removes the migration flag; resetKeys writes the flag back right after calling
        // this.
        prefs.edit().clear().apply();
    }

    @Keep
    public static String getTag() {
        return prefTag;
    }

    /**
     * Collects the session, client id and merchant id from the provider if one is set. If no
     * session was found and both static last-ids have text, it reports an entity event; otherwise
     * it reports a screen event, possibly with null values.
     */
    @Keep
    public void launchFlow(Activity context, String errorMsg) {
        TwoFaSession session = null;
        String clientId = null;
        String merchantId = null;
        ValueProvider callback;
        if((callback = getCallback()) != null) {
            // The casts throw ClassCastException if the provider returns another type for these
            // ids.
            session = (TwoFaSession) callback.resolve(12000, null);
            clientId = (String) callback.resolve(12001, null);
            merchantId = (String) callback.resolve(12002, null);
        }
        if(session == null && SdkUtils.hasText(TwoFaSession.lastClientId) && SdkUtils.hasText(TwoFaSession.lastEntityToken)){
            MetricsReporter.getInstance().trackEntityEvent(context, PrefStore.getInstanceIfSet(), errorMsg, TwoFaSession.lastClientId, TwoFaSession.lastEntityToken);
        }else {
            MetricsReporter.getInstance().trackScreenEvent(context, PrefStore.getInstanceIfSet(), session, clientId, merchantId, errorMsg);
        }
    }

    /**
     * Static forwarder used by the crypto helpers; prefStore must be non-null, since the call is
     * made on it directly.
     */
    public static void launchFlow(PrefStore prefStore, Activity context, String errorMsg) {
        prefStore.launchFlow(context, errorMsg);
    }

    /** Crypto helpers for SharedPreferences using Android Keystore (AES/GCM). */
    @Keep
    public abstract static class KeyStoreCrypto {

        @NonNull
        private static final String KEYSTORE_PROVIDER_NAME_2FA = "AndroidKeyStore";

        // Basic crypto params
        @NonNull private static final String KEY_ALIAS_2FA     = "mk_2fa_pref_key";
        /**
         * GCM with no padding must match the block mode and padding allowed by the key spec in
         * generateKey.
         */
        @NonNull private static final String TRANSFORMATION_2FA = "AES/GCM/NoPadding";

        /** Generates the key if it does not exist yet; on failure deletes it and retries once. */

        public static void ensureKey(@NonNull Context ctx) throws MKCryptoException {
            // load(null) initialises the Android Keystore. Any exception, including one from
            // generateKey, leads to one delete-and-regenerate attempt; if that also fails, the
            // error is reported and MKCryptoException is thrown.
            try {
                KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER_NAME_2FA);
                ks.load(null);
                if (ks.containsAlias(KEY_ALIAS_2FA)) return; // already exists
                generateKey();
            } catch (Exception e) {
                // retry
                String errorMsg = "Error Log Code: " + String.format("%s - %s",
                        3005, "iSK") + ", Message: " + e.getMessage();
                SdkUtils.logChunked(Log.ERROR, PrefStore.getTag(), "First key generation attempt failed; retrying once. " + errorMsg);
                try{
                    // Deleting first removes any partly created entry under the alias before the
                    // second attempt.
                    deleteKey();
                    generateKey();
                }
                catch (Exception ex){
                    errorMsg = "Error Log Code: " + String.format("%s - %s",
                            3005, "iSK") + ", Message: " + ex.getMessage();
                    SdkUtils.logChunked(Log.ERROR, PrefStore.getTag(), "Retry key generation attempt also failed . " + errorMsg);
                    PrefStore prefStore = PrefStore.getInstanceIfSet();
                    // The context is passed on as an Activity only when it is one; otherwise null
                    // is sent.
                    launchFlow(prefStore, ctx instanceof Activity ? (Activity) ctx : null, errorMsg+Log.getStackTraceString(ex));
                    throw new MKCryptoException(PrefStore.getTag(), "Unable to generate preference key", ex);
                }
            }
        }

        /** Deletes the key. Throws MKCryptoException if operation fails. */
        public static void deleteKeyAndLog(@NonNull Context ctx) throws MKCryptoException {
            try {
                // Deleting an alias that does not exist does nothing, so only keystore errors
                // reach the catch.
                deleteKey();
            } catch (Exception e) {
                String errorMsg = "Error Log Code: " + String.format("%s - %s",
                        3005, "dSK") + ", Message: " + e.getMessage();
                SdkUtils.logChunked(Log.ERROR, PrefStore.getTag(), errorMsg);
                PrefStore prefStore = PrefStore.getInstanceIfSet();
                launchFlow(prefStore, ctx instanceof Activity ? (Activity) ctx : null, errorMsg+Log.getStackTraceString(e));
                throw new MKCryptoException(PrefStore.getTag(), "Unable to delete key", e);
            }
        }

        public static void generateKey() throws GeneralSecurityException {
            // The key can only encrypt and decrypt with GCM and no padding. With randomized
            // encryption left at its default, the keystore picks each IV itself, which is why the
            // caller reads the IV back after encrypting.
            KeyGenParameterSpec spec =
                    new KeyGenParameterSpec.Builder(
                            KEY_ALIAS_2FA,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build();

            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER_NAME_2FA);
            keyGenerator.init(spec);
            keyGenerator.generateKey();
        }

        public static void deleteKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER_NAME_2FA);
            ks.load(null);
            // Without the alias, nothing is deleted and no error is raised.
            if (ks.containsAlias(KEY_ALIAS_2FA)) {
                ks.deleteEntry(KEY_ALIAS_2FA);
            }
        }

        // --- Internals: crypto + serialization ---

        public static Cipher newCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
            return Cipher.getInstance(TRANSFORMATION_2FA);
        }

        public static SecretKey loadSecretKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER_NAME_2FA);
            ks.load(null);
            // Returns null when the alias is missing or holds something other than a secret key;
            // both callers turn that null into an exception.
            if (!ks.containsAlias(KEY_ALIAS_2FA)) return null;
            Key k = ks.getKey(KEY_ALIAS_2FA, null);
            return (k instanceof SecretKey) ? (SecretKey) k : null;
        }

        public static Cipher getEncryptCipher() throws MKCryptoException {
            // Initialise encryption cipher
            try {
                Cipher cipher = KeyStoreCrypto.newCipher();
                SecretKey key = KeyStoreCrypto.loadSecretKey();
                if (key == null) {
                    throw new Exception("Failed to get secret key");
                }
                // No IV is given, so the keystore provider creates a fresh one for each cipher;
                // encryptValue reads it back with getIV.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return cipher;
            } catch (Exception e) {
                throw new MKCryptoException(PrefStore.getTag(), "Failed to get cipher in encryption mode", e);
            }
        }

        public static Cipher getDecryptCipher(byte[] iv) throws MKCryptoException {
            // Initialise the decryption cipher
            try {
                Cipher cipher = newCipher();
                SecretKey key = loadSecretKey();
                if (key == null) {
                    throw new Exception("Failed to get secret key");
                }
                // A 128-bit tag length is used, and the IV comes from the stored header.
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, key, spec);
                return cipher;
            } catch (Exception e) {
                throw new MKCryptoException(PrefStore.getTag(), "Failed to get cipher in decryption mode", e);
            }
        }

        public static String encryptValue(@NonNull PrefStore.KeyStoreCrypto.ValueType type, Object value) {
            try {
                // Returns null both for a blank string and after a failure, so callers cannot tell
                // the two apart.
                return encryptValue(type, value, false);
            } catch (Exception ex) {
                // Already handled (reset + flow + logging) inside encryptValue, so swallow silently
                return null;
            }
        }

        /**
         * Output layout is the type code, IV length and ciphertext length as 4-byte big-endian
         * ints, then the IV, then the ciphertext, all in Base64. For example, INT 42 is 4
         * plaintext bytes; with a 12-byte IV and a 16-byte tag the ciphertext is 20 bytes, giving
         * 12 + 12 + 20 = 44 bytes.
         */
        public static String encryptValue(@NonNull PrefStore.KeyStoreCrypto.ValueType type, Object value, boolean isMigrationTask) throws Exception {
            try {
                // Initialise encryption cipher
                Cipher cipher = getEncryptCipher();

                // Initialise byte array
                byte[] byteArray = null;
                // Write value to byte array
                switch (type) {
                    case STRING:
                        // A null or blank string leaves byteArray null, so nothing is encrypted;
                        // the cipher is still built first, so a missing key fails even here.
                        String string = (String) value;
                        if (!SdkUtils.isNullOrBlank(string)) {
                            byteArray = string.getBytes(StandardCharsets.UTF_8);
                        }
                        break;

                    // A null set is stored as a one-element set holding the sentinel string, so
                    // decryption returns that sentinel rather than null.
                    case STRING_SET:
                        Set<String> rawset;
                        if (value == null) {
                            rawset = new ArraySet<>();
                            rawset.add("__NULL__");
                        } else {
                            rawset = (Set<String>) value;
                        }

                        List<byte[]> strings = new ArrayList<>(rawset.size());
                        // Every item is written as a 4-byte length followed by its UTF-8 bytes.
                        // For example, {"ab","c"} takes 4*2 + 2 + 1 = 11 bytes.
                        int stringBytesLength = (4 * rawset.size()); // for integer length header
                        for (String item : rawset) {
                            byte[] bytes = item.getBytes(StandardCharsets.UTF_8);
                            strings.add(bytes);
                            stringBytesLength += bytes.length;
                        }

                        ByteBuffer stringsBuffer = ByteBuffer.allocate(stringBytesLength);
                        for (byte[] stringBytes : strings) {
                            stringsBuffer.putInt(stringBytes.length);
                            stringsBuffer.put(stringBytes);
                        }

                        byteArray = stringsBuffer.array();
                        break;

                    case INT:
                        // These casts unbox Object, so a boxed value of another type throws
                        // ClassCastException, which is handled in the catch below like any crypto
                        // failure.
                        byteArray = ByteBuffer.allocate(4).putInt((int) value).array();
                        break;

                    case LONG:
                        byteArray = ByteBuffer.allocate(8).putLong((long) value).array();
                        break;

                    case FLOAT:
                        byteArray = ByteBuffer.allocate(4).putFloat((float) value).array();
                        break;

                    case BOOLEAN:
                        // Booleans become one byte, 1 for true and 0 for false.
                        byteArray = ByteBuffer
                                .allocate(1)
                                .put(((boolean) value) ? (byte) 0x01 : (byte) 0x00)
                                .array();
                        break;
                }

                // If value was null or blank then return null value
                if (byteArray == null)
                    return null;

                // Perform cipher operation
                byte[] encrypted = cipher.doFinal(byteArray);

                // Generate byte array containing type ID, IV length, encrypted value length, IV and encrypted value
                byte[] iv = cipher.getIV();

                // The three 4-byte ints are the 12-byte header that decryptValue reads back in the
                // same order.
                ByteBuffer headerBuffer = ByteBuffer.allocate(4 + 4 + 4 + iv.length + encrypted.length);
                headerBuffer.putInt(type.getCode());
                headerBuffer.putInt(iv.length);
                headerBuffer.putInt(encrypted.length);
                headerBuffer.put(iv);
                headerBuffer.put(encrypted);

                // NO_WRAP keeps the output on one line with no line breaks.
                return Base64.encodeToString(headerBuffer.array(), Base64.NO_WRAP);

            } catch (Exception e) {
                // Handle error
                String errorMsg = "Error Log Code: " + String.format("%s - %s",
                        3005, "eD") + ", Message: " + e.getMessage();
                // Any failure resets the key, which wipes the whole store, and reports the error.
                // Normal writes then get null, while a migration rethrows so migratePreferences
                // can abort.
                SdkUtils.logErrorWithException(PrefStore.getTag(), errorMsg, e);
                PrefStore prefStore = PrefStore.getInstanceIfSet();
                PrefStore.resetKeys(prefStore.getActivity());
                launchFlow(prefStore, prefStore.getActivity(), errorMsg+Log.getStackTraceString(e));
                if(!isMigrationTask){
                    return null;
                }
                throw e;
            }
        }


        @Nullable
        public static Object decryptValue(@Nullable String encryptedStr) {
            // Null or blank input returns null without touching the key, which is how readers
            // detect a missing key.
            if (SdkUtils.isNullOrBlank(encryptedStr))
                return null;
            try {
                // Get byte array from stored value
                byte[] encoded = Base64.decode(encryptedStr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                ByteBuffer buffer = ByteBuffer.wrap(encoded);

                // Reads the header in the same order encryptValue wrote it: type code, IV length,
                // ciphertext length, then the IV itself.
                int typeId = buffer.getInt();
                PrefStore.KeyStoreCrypto.ValueType type = PrefStore.KeyStoreCrypto.ValueType.fromCode(typeId);

                int ivLength = buffer.getInt();
                int encryptedLength = buffer.getInt();
                byte[] iv = new byte[ivLength];
                buffer.get(iv, 0, ivLength);

                // Get decryption cipher
                Cipher cipher = getDecryptCipher(iv);

                // Perform cipher operation
                ByteBuffer buf = ByteBuffer.wrap(cipher.doFinal(encoded, buffer.position(), encryptedLength));
                buf.position(0);

                // The type is checked only after decryption succeeds; an unknown code throws into
                // the catch and so also resets the key.
                if (type == null) {
                    throw new SecurityException("Unknown type ID for encrypted pref value: " + typeId);
                }

                // Parse value bytes and return
                switch (type) {
                    case STRING:
                        // Decodes the whole plaintext as UTF-8, the reverse of the STRING branch
                        // in encryptValue.
                        return StandardCharsets.UTF_8.decode(buf).toString();

                    case STRING_SET:
                        // Reads length-prefixed items until the plaintext runs out; each slice is
                        // limited to the item length, and the main buffer skips past it.
                        Set<String> stringSet = new ArraySet();
                        while (buf.hasRemaining()) {
                            int stringLength = buf.getInt();
                            ByteBuffer stringByteBuffer = buf.slice();
                            stringByteBuffer.limit(stringLength);
                            buf.position(buf.position() + stringLength);
                            String str = StandardCharsets.UTF_8.decode(stringByteBuffer).toString();
                            stringSet.add(str);
                        }
                        return stringSet;

                    case INT:
                        return buf.getInt();

                    case LONG:
                        return buf.getLong();

                    case FLOAT:
                        return buf.getFloat();

                    case BOOLEAN:
                        // Any non-zero byte counts as true.
                        return (buf.get() != 0x00);

                    default:
                        return null;
                }
            } catch (Exception e) {
                // Every failure here, such as bad Base64, a short buffer, a tag mismatch or a
                // missing key, resets the key, clears the store and reports the error. It then
                // returns null, so the calling reader falls back to its default.
                String errorMsg = "Error Log Code: " + String.format("%s - %s",
                        3005, "dD") + ", Message: " + e.getMessage();
                SdkUtils.logChunked(Log.ERROR, PrefStore.getTag(), errorMsg);
                // Handle error
                PrefStore prefStore = PrefStore.getInstanceIfSet();
                PrefStore.resetKeys(prefStore.getActivity());
                launchFlow(prefStore, prefStore.getActivity(), errorMsg+Log.getStackTraceString(e));
                return null;
            }
        }

        /** Supported value types and their wire codes. */
        @Keep
        public enum ValueType {
            /**
             * These codes are written into each stored header; changing one makes existing values
             * decrypt to the wrong type or fail, and a failure wipes the store.
             */
            STRING(0x00),
            STRING_SET(0x01),
            INT(0x02),
            LONG(0x03),
            FLOAT(0x04),
            BOOLEAN(0x05);

            @Keep
            public final int code;

            @Keep
            ValueType(int code) {
                this.code = code;
            }

            @Nullable
            @Keep
            public static ValueType fromCode(int typeId) {
                // The reverse of the constructor codes; an unknown code gives null, which
                // decryptValue rejects.
                switch (typeId) {
                    case 0x00:
                        return STRING;
                    case 0x01:
                        return STRING_SET;
                    case 0x02:
                        return INT;
                    case 0x03:
                        return LONG;
                    case 0x04:
                        return FLOAT;
                    case 0x05:
                        return BOOLEAN;
                    default:
                        return null;
                }
            }

            // Accessor for code
            @Keep
            public int getCode() {
                return code;
            }
        }
    }
}
