package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.drabedor.android.twofa.enums.BranotiaOperationType;
import com.drabedor.android.twofa.sdk.BranotiaSDK;

import java.security.Security;
import java.util.Collections;

import org.junit.Test;

import example.MerchantAppTestBase;
import standin.KeyStoreProvider;

public class PrefStoreTest extends MerchantAppTestBase {
    private static final String STORE = "com.drabedor.branotia_prefs_aks";
    private static final String LEGACY_PLAIN = "com.drabedor.branotia_preferences";
    private static final String LEGACY_ENCRYPTED = "com.drabedor.branotia_prefs";

    @Test
    public void plainLegacyFileIsMigratedOnceAndStoredEncrypted() throws Exception {
        plain(LEGACY_PLAIN).edit().putBoolean("branotia_isVerified", true)
                .putString("branotia_customer_id", "cust-legacy").putInt("branotia_attempts", 3).commit();

        assertEquals(Collections.singletonList(BranotiaOperationType.DISABLE_BIOMETRICS),
                BranotiaSDK.getAvailableBranotiaOperations(app.activity));

        PrefStore prefs = PrefStore.getInstance(app.activity);
        assertEquals("cust-legacy", prefs.getString("branotia_customer_id", null));
        assertEquals(3, prefs.getInt("branotia_attempts", 0));
        assertTrue(plain(LEGACY_PLAIN).getAll().isEmpty());
        for (Object raw : plain(STORE).getAll().values()) {
            assertFalse(String.valueOf(raw), String.valueOf(raw).contains("cust-legacy"));
        }

        plain(LEGACY_PLAIN).edit().putString("branotia_customer_id", "cust-other").commit();
        BranotiaSDK.getAvailableBranotiaOperations(app.activity);
        assertEquals("cust-legacy", prefs.getString("branotia_customer_id", null));
    }

    @Test
    public void encryptedLegacyFileIsTheSourceOnlyWhenMarked() throws Exception {
        encryptedLegacy().edit().putString("branotia_customer_id", "cust-encrypted")
                .putBoolean("branotia_pref_mk_encrypt_file_state", true).commit();
        plain(LEGACY_PLAIN).edit().putString("branotia_customer_id", "cust-plain").commit();
        PrefStore prefs = PrefStore.getInstance(app.activity);
        PrefStore.migratePreferences(app.activity);
        assertEquals("cust-encrypted", prefs.getString("branotia_customer_id", null));
        assertFalse(prefs.contains("branotia_pref_mk_encrypt_file_state"));
        assertTrue(prefs.getBoolean("branotia_pref_mk_encrypt_with_aks", false));

        prefs.clear();
        encryptedLegacy().edit().putString("branotia_customer_id", "cust-encrypted").commit();
        plain(LEGACY_PLAIN).edit().putString("branotia_customer_id", "cust-plain").commit();
        PrefStore.migratePreferences(app.activity);
        assertEquals("cust-plain", prefs.getString("branotia_customer_id", null));
    }

    @Test
    public void eachTypeReadsBackAndATamperedValueWipesTheStore() throws Exception {
        PrefStore prefs = PrefStore.getInstance(app.activity);
        prefs.putString("branotia_customer_id", "cust-1");
        prefs.putLong("branotia_img_start_time", 1234567890123L);
        prefs.putBoolean("branotia_isVerified", true);
        prefs.putString("branotia_merchant_name", " ");
        assertEquals("cust-1", prefs.getString("branotia_customer_id", null));
        assertEquals(1234567890123L, prefs.getLong("branotia_img_start_time", 0));
        assertTrue(prefs.getBoolean("branotia_isVerified", false));
        assertFalse(prefs.contains("branotia_merchant_name"));

        String stored = plain(STORE).getString("branotia_customer_id", null);
        assertFalse(stored.contains("cust-1"));
        plain(STORE).edit().putString("branotia_customer_id", stored.substring(0, stored.length() - 4) + "AAAA").commit();
        assertNull(prefs.getString("branotia_customer_id", null));
        assertFalse(prefs.getBoolean("branotia_isVerified", false));
        assertTrue(prefs.getBoolean("branotia_pref_mk_encrypt_with_aks", false));
    }

    @Test
    public void keyFailureFromTheApplicationContextLeavesNoStore() throws Exception {
        Security.removeProvider(KeyStoreProvider.NAME);
        try {
            assertTrue(BranotiaSDK.getAvailableBranotiaOperations(app.activity.getApplicationContext()).isEmpty());
            assertNull(PrefStore.getInstanceIfSet());
        } finally {
            KeyStoreProvider.install();
        }
    }

    private SharedPreferences plain(String name) {
        return app.activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences encryptedLegacy() throws Exception {
        MasterKey key = new MasterKey.Builder(app.activity, "_branotia_security_master_key_")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        return EncryptedSharedPreferences.create(app.activity, LEGACY_ENCRYPTED, key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }
}
