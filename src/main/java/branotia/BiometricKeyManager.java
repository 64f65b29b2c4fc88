/*
 * Checks whether strong biometric authentication can be used, and creates, looks up and deletes
 * AndroidKeyStore keys that need user authentication: an AES-GCM key for decryption and an RSA key
 * pair for SHA256withRSA signing. getBiometricPermissionError feeds getBiometricAvailabilityError,
 * which checkBiometricAvailable turns into a boolean and an optional toast. Each key operation
 * loads the AndroidKeyStore again. getDecryptCipher generates the AES key on first use and then
 * initialises a cipher from a Base64 IV. createSignature deletes, regenerates and reloads the RSA
 * key before returning a signer. cleanupKeys removes the IV preferences and the keystore entries
 * that go with them.
 */
package branotia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;

import com.drabedor.android.twofa.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import branotia.core.data.MKCryptoException;

 /**
  * Used only through static members; the class holds no instance state.
  */
 public abstract class BiometricKeyManager {
    public static final String TAG = BiometricKeyManager.class.getSimpleName() + "-Drabedor";

     /**
      * Returns null when the platform permission is granted, otherwise a localized message naming
      * the feature. Below Android P the fingerprint permission and label are checked; from P on,
      * the biometric permission and label.
      */
     public static String getBiometricPermissionError(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if(ActivityCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
                String featureName = context.getString(R.string.mk_2fa_fp_lbl);
                return String.format(context.getString(R.string.mk_2fa_bm_permission_missing), new Object[]{featureName
                });
            }
        } else if(ActivityCompat.checkSelfPermission(context, "android.permission.USE_BIOMETRIC") != PackageManager.PERMISSION_GRANTED) {
            String featureName = context.getString(R.string.mk_2fa_bm_lbl);
            return String.format(context.getString(R.string.mk_2fa_bm_permission_missing), new Object[]{featureName
            });
        }

        return null;
    }

    /**
     * Returns null only when the permission is granted and canAuthenticate reports success for
     * strong biometrics. A permission message is returned as is, without asking BiometricManager.
     */
    public static String getBiometricAvailabilityError(Context context) {
        String errorMsg = getBiometricPermissionError(context);
        if(SdkUtils.isNullOrBlank(errorMsg)) {
            // 15 is BiometricManager.Authenticators.BIOMETRIC_STRONG
            switch(BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    errorMsg = null;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    errorMsg = context.getString(R.string.mk_2fa_no_bm);
                    break;
                case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                    errorMsg = context.getString(R.string.mk_2fa_bm_security_update_issue);
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                // Hardware problems and any unlisted status share the fixed marker
                // "BiometricError", which checkBiometricAvailable recognises and never shows as a
                // toast.
                default:
                    errorMsg = "BiometricError";
            }
        }

        return errorMsg;
    }

    /**
     * Returns true only for a null or blank error. Example: with no enrolled biometrics and toast
     * set, the mk_2fa_no_bm text is shown and false is returned.
     */
    public static boolean checkBiometricAvailable(Context context, boolean toast) {
        String biometricError = getBiometricAvailabilityError(context);
        if(SdkUtils.isNullOrBlank(biometricError)) {
            return true;
        } else {
            if(toast && !biometricError.equalsIgnoreCase("BiometricError")) {
                Toast.makeText(context, biometricError, Toast.LENGTH_LONG).show();
            }

            return false;
        }
    }

    /**
     * Fills three slots: slots 0 and 1 from the platform's strong-biometric state, slot 2 from the
     * stored branotia_use_fingerprint flag. Every slot starts as UNKNOWN and stays that way for a
     * null context. Slot 2 also stays UNKNOWN for null prefs.
     */
    public static BiometricStatus[] getBiometricStatuses(final Context context, PrefStore prefs) {
        BiometricStatus[] biometricStatus = new BiometricStatus[3];
        Arrays.fill(biometricStatus, BiometricStatus.UNKNOWN);
        if(context == null) {
            return biometricStatus;
        } else {
            String biometricError = getBiometricPermissionError(context);
            if(SdkUtils.isNullOrBlank(biometricError)) {
                switch(BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
                    // Unsupported, none-enrolled and security-update results give ENABLED in slot
                    // 0 and DISABLED in slot 1. Missing or unavailable hardware disables both
                    // slots, and unlisted results leave UNKNOWN.
                    case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                        biometricStatus[0] = BiometricStatus.ENABLED;
                        biometricStatus[1] = BiometricStatus.DISABLED;
                        break;
                    case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                        Arrays.fill(biometricStatus, 0, 2, BiometricStatus.UNKNOWN);
                        break;
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        Arrays.fill(biometricStatus, 0, 2, BiometricStatus.ENABLED);
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        Arrays.fill(biometricStatus, 0, 2, BiometricStatus.DISABLED);
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        biometricStatus[0] = BiometricStatus.ENABLED;
                        biometricStatus[1] = BiometricStatus.DISABLED;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        Arrays.fill(biometricStatus, 0, 2, BiometricStatus.DISABLED);
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                        biometricStatus[0] = BiometricStatus.ENABLED;
                        biometricStatus[1] = BiometricStatus.DISABLED;
                }
            } else {
                // A missing permission marks slots 0 and 1 NO_PERMISSION, and slot 2 is still read
                // from prefs below.
                Arrays.fill(biometricStatus, 0, 2, BiometricStatus.NO_PERMISSION);
            }

            if(prefs != null) {
                biometricStatus[2] = prefs.getBoolean("branotia_use_fingerprint", false)?BiometricStatus.ENABLED:BiometricStatus.DISABLED;
            }

            return biometricStatus;
        }
    }

    /**
     * The transformation matches the GCM mode and NoPadding set in buildAesKeySpec. Any lookup
     * failure is wrapped in MKCryptoException.
     */
    public static Cipher createCipher() throws MKCryptoException {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (Exception e) {
            throw new MKCryptoException(TAG, "Failed to get an instance of Cipher", e);
        }
    }

    /**
     * From Android N on, enrolling new biometrics invalidates the key.
     */
    public static KeyGenParameterSpec buildAesKeySpec(String alias) {
        android.security.keystore.KeyGenParameterSpec.Builder builder = (new android.security.keystore.KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setUserAuthenticationRequired(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }

        return builder.build();
    }

    /**
     * On Android R and later, timeout 0 with AUTH_BIOMETRIC_STRONG requires a strong biometric
     * check for every use of the key. From N on, new enrolment invalidates it.
     */
    public static KeyGenParameterSpec buildRsaKeySpec(String alias) {
        android.security.keystore.KeyGenParameterSpec.Builder builder = (new android.security.keystore.KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)).setDigests(new String[]{"SHA-256", "SHA-512"}).setSignaturePaddings(new String[]{"PKCS1"}).setUserAuthenticationRequired(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }

        return builder.build();
    }

    /**
     * The key gets the alias carried inside the spec. Failures are logged and rethrown unchanged.
     */
    public static void generateAesKey(KeyGenParameterSpec keySpec) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(keySpec);
            keyGenerator.generateKey();
        } catch (Exception e) {
            SdkUtils.logErrorWithException(TAG, "Failed to generate key using KeyGenerator", e);
            throw e;
        }
    }

    /**
     * Nothing is returned; the pair is stored under alias and read back through the KeyStore by
     * getPrivateSignature and getPublicKey.
     */
    public static void generateRsaKeyPair(String alias) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        try {
            KeyGenParameterSpec keySpec = buildRsaKeySpec(alias);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            keyPairGenerator.initialize(keySpec);
            keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            SdkUtils.logErrorWithException(TAG, "Failed to generate keypair using KeyGenerator", e);
            throw e;
        }
    }

     /**
      * Deleting an absent alias does nothing. A load or delete failure becomes MKCryptoException.
      */
     public static void deleteKey(String keyAlias) throws MKCryptoException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if(keyStore.containsAlias(keyAlias)) {
                keyStore.deleteEntry(keyAlias);
            }

        } catch (Exception e) {
            throw new MKCryptoException(TAG, "Failed to get an instance of KeyStore", e);
        }
    }

     /**
      * A missing alias or a non-secret entry raises INVALID_BIOMETRIC_KEY, which the catch below
      * wraps again with the generic message.
      */
     public static SecretKey getSecretKey(String keyAlias) throws MKCryptoException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if(keyStore.getKey(keyAlias, null) instanceof SecretKey) {
                return (SecretKey)keyStore.getKey(keyAlias, null);
            } else {
                throw new MKCryptoException(TAG, "INVALID_BIOMETRIC_KEY");
            }
        } catch (Exception e) {
            throw new MKCryptoException(TAG, "Failed to get key from keystore", e);
        }
    }

     /**
      * Returns null when the alias has no private key, otherwise a SHA256withRSA signer already
      * initialised for signing.
      */
     public static Signature getPrivateSignature(String alias) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, null);
        Signature signature = null;
        if(privateKey != null) {
            signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
        }

        return signature;
    }

     /**
      * Always replaces any existing key pair under the alias, so getPublicKey returns a new key
      * after every call. The config is marked biometricKeyCreated only outside onboarding.
      */
     public static Signature createSignature(String keyAlias, TwoFaSession config, boolean onboarding) throws MKCryptoException {
        try {
            // Order matters: delete, generate, then read the private key back, so a stale pair
            // under the alias is never signed with.
            deleteKey(keyAlias);
            generateRsaKeyPair(keyAlias);
            Signature signature = requireSignature(keyAlias);
            if(config != null && !onboarding) {
                config.setBiometricKeyCreated(true);
            }

            return signature;
        } catch (Exception e) {
            throw new MKCryptoException(TAG, e);
        }
    }

    /**
     * Turns a null signer into MKCryptoException, so callers get either a ready signer or an
     * exception.
     */
    public static Signature requireSignature(String alias) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, MKCryptoException {
        Signature signature = getPrivateSignature(alias);
        if(signature != null) {
            return signature;
        } else {
            throw new MKCryptoException(TAG, "Failed to create signature");
        }
    }

    /**
     * The key is loaded before the IV is checked, so a missing key throws even when iv is empty.
     * An empty iv returns false with the cipher untouched. InvalidKeyException, which cipher.init
     * raises for instance for a key invalidated by new enrolment, is logged and gives false. Any
     * other failure becomes MKCryptoException. The tag length is 128 bits.
     */
    public static boolean initDecryptCipher(Cipher cipher, String alias, String iv) throws MKCryptoException {
        try {
            SecretKey secretKey = getSecretKey(alias);
            if(SdkUtils.hasText(iv)) {
                byte[] decodedIv = ByteCodec.decodeBase64(iv);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, decodedIv));
                return true;
            } else {
                return false;
            }
        } catch (InvalidKeyException e) {
            SdkUtils.logErrorWithException(TAG, "Failed to init cipher in decrypt mode due to Invalid key exception", e);
            return false;
        } catch (Exception e) {
            throw new MKCryptoException(TAG, "Failed to init cipher in decrypt mode", e);
        }
    }

     /**
      * Returns null when initDecryptCipher reports false. Example: on a first call with no stored
      * IV, the AES key is generated, the empty IV gives false, and null comes back.
      */
     public static Cipher getDecryptCipher(String keyAlias, String base64Iv) throws MKCryptoException {
        Cipher cipher = createCipher();

        boolean initDecryptSuccess;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if(!keyStore.containsAlias(keyAlias)) {
                KeyGenParameterSpec keySpec = buildAesKeySpec(keyAlias);
                generateAesKey(keySpec);
            }

            initDecryptSuccess = initDecryptCipher(cipher, keyAlias, base64Iv);
        } catch (Exception e) {
            throw new MKCryptoException(TAG, "Failed to get instance of Keystore", e);
        }

        return !initDecryptSuccess?null:cipher;
    }

     /**
      * For an absent alias getCertificate gives null, and the resulting NullPointerException is
      * wrapped in MKCryptoException like any other failure.
      */
     public static PublicKey getPublicKey(String keyAlias) throws MKCryptoException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate publicCert = keyStore.getCertificate(keyAlias);
            return publicCert.getPublicKey();
        } catch (Exception e) {
            throw new MKCryptoException(TAG, e);
        }
    }

    /**
     * The branotia_AES_GCM_cipher_bm_update preference is removed whatever the option. Example:
     * option 6 clears both IVs and deletes both keys, and option 0 only removes that preference.
     * With throwError false, a keystore failure skips the remaining steps quietly.
     */
    public static void cleanupKeys(PrefStore prefs, int cleanupOption, boolean throwError) throws MKCryptoException {
        try {
            prefs.remove("branotia_AES_GCM_cipher_bm_update");
            // Bit 2: legacy fingerprint key, bit 4: biometric key
            if((cleanupOption & 2) > 0) {
                prefs.remove("branotia_iv");
                deleteKey("mk_fingerPrint_key");
            }

            if((cleanupOption & 4) > 0) {
                prefs.remove("branotia_bm_iv");
                deleteKey(SdkUtils.getBiometricKeyName(prefs));
            }
        } catch (MKCryptoException e) {
            if(throwError) {
                throw e;
            }
        }

    }
}
