/*
 * Wraps standard Java crypto for an Android client: RSA-2048 key pairs, PKCS#8 and X.509 key
 * parsing, RSA decryption, SHA256withRSA signing, AES-256-GCM, a hex hash over a key and data, and
 * a hybrid scheme that seals data with a fresh AES key and wraps that key with an RSA-OAEP public
 * key. Apart from getLogTag, each static method of the outer class forwards to a same-purpose
 * alias in CryptoImpl, which forwards again to the method that does the work. One shared
 * SecureRandom supplies random integers and IV bytes. Failures surface as MKCryptoException, as a
 * null result from rsaDecrypt for blank input or a null key, or as the original throwable rethrown
 * unchecked from the GCM, public-key and hybrid paths.
 */
package branotia;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import branotia.core.data.MKCryptoException;

public abstract class DrabedorCrypto {

    /**
     * Resolves to "DrabedorCrypto-Drabedor", and CryptoImpl reads it through getLogTag for every
     * log line and MKCryptoException it raises.
     */
    public static final String LOG_TAG = DrabedorCrypto.class.getSimpleName() + "-Drabedor";

    public static KeyPair generateKeyPair() throws MKCryptoException {
        return CryptoImpl.generateKeyPair();
    }

    public static String digest(final String data, final String hmacKey, final String algorithm) throws MKCryptoException {
        return CryptoImpl.computeDigest(data, hmacKey, algorithm);
    }

    /**
     * The bound must be positive and the result lies in 0 to bound-1, so bound 10 gives 0 through
     * 9. Zero or a negative bound makes SecureRandom throw IllegalArgumentException.
     */
    public static int nextRandomInt(final int bound) {
        return CryptoImpl.randomInt(bound);
    }

    public static SecretKey generateAesKey() throws MKCryptoException {
        return CryptoImpl.newAesKey();
    }

    public static PrivateKey parsePrivateKey(final byte[] encodedKey) throws MKCryptoException {
        return CryptoImpl.decodePrivateKey(encodedKey);
    }

    public static String rsaDecrypt(final String encryptedText, final PrivateKey key) throws MKCryptoException {
        return CryptoImpl.decryptWithPrivateKey(encryptedText, key);
    }

    public static byte[] rsaSign(final String clearText, final PrivateKey privateKey) throws MKCryptoException {
        return CryptoImpl.signWithPrivateKey(clearText, privateKey);
    }

    public static byte[] signWith(final String clearText, final Signature sign) throws MKCryptoException {
        return CryptoImpl.signData(clearText, sign);
    }

    /**
     * Returns "<Base64 AES key>|<Base64 payload>". Checked exceptions escape without being
     * declared.
     */
    public static String encryptHybrid(final byte[] plainText, final String aad, final String publicKey) {
        return CryptoImpl.encrypt(plainText, aad, publicKey);
    }

    /**
     * Expects the two-header GCM layout that aesGcmDecrypt parses, with the AES key passed
     * separately as Base64.
     */
    public static String decryptHybrid(final byte[] input, final String base64AesKey, final String aad) {
        return CryptoImpl.decrypt(input, base64AesKey, aad);
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static abstract class CryptoImpl {

        /**
         * Created once when CryptoImpl loads and shared by nextRandomInt and randomBytes.
         */
        public static final SecureRandom random = new SecureRandom();

        public static int nextRandomInt(final int bound) {
            return random.nextInt(bound);
        }

        public static String digest(final String data, final String hmacKey, final String algorithm) throws MKCryptoException {
            try {
                final byte[] keyBytes = hmacKey.getBytes("UTF-8");
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                // The key bytes go in before the data, so the result is the hash of key followed
                // by data: key "k" with data "abc" hashes the UTF-8 bytes of "kabc".
                digest.update(keyBytes);
                digest.update(data.getBytes("UTF-8"));
                byte[] hash = digest.digest();
                final String hexDigest = ByteCodec.toHex(hash);
                // The hex string is already built, so wiping the key copy and the raw hash leaves
                // the returned value intact.
                Arrays.fill(keyBytes, (byte) 0);
                Arrays.fill(hash, (byte) 0);
                return hexDigest;
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                // In practice an unknown algorithm name is what reaches here. It is logged with
                // code 3006 and marker "gPH" before being wrapped.
                SdkUtils.logErrorWithException(getLogTag(), String.format("Error Log Code: %s - %s, Message: ", 3006, "gPH"), e);

                throw new MKCryptoException(getLogTag(), e);
            }
        }

        public static byte[] randomBytes(final int size) {
            // Size 0 yields an empty array, and a negative size throws NegativeArraySizeException.
            final byte[] bytes = new byte[size];
            random.nextBytes(bytes);
            return bytes;
        }

        public static SecretKey generateAesKey() throws MKCryptoException {
            try {
                return generateAesKeyWithSize(256);
            } catch (NoSuchAlgorithmException e) {
                // Only NoSuchAlgorithmException is wrapped here, logged with marker "dAK".
                SdkUtils.logErrorWithException(getLogTag(), String.format("Error Log Code: %s - %s, Message: ", 3006, "dAK"), e);

                throw new MKCryptoException(getLogTag(), e);
            }
        }

        public static SecretKey generateAesKeyWithSize(final int size) throws NoSuchAlgorithmException {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // An unsupported size such as 100 throws InvalidParameterException, which is unchecked
            // and passes through uncaught.
            keyGenerator.init(size);
            final SecretKey secretKey = keyGenerator.generateKey();
            // Rewrapping the encoded bytes gives a plain SecretKeySpec, whose getEncoded returns
            // the raw key that encryptHybrid exports as Base64 and wraps with RSA.
            return new SecretKeySpec(secretKey.getEncoded(), "AES");
        }

        public static byte[] aesGcmEncrypt(
                final byte[] input,
                final SecretKey key,
                final byte[] iv,
                final byte[] associatedData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            // The output is the ciphertext followed by a 16-byte tag, so 100 input bytes become
            // 116.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            // The key is rebuilt from its encoded bytes, so any SecretKey whose getEncoded returns
            // raw AES bytes works here.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), spec);
            // Associated Data is additional data used for authentication but not for encryption.
            if (associatedData != null) {
                cipher.updateAAD(associatedData);
            }
            return cipher.doFinal(input);
        }

        public static String aesGcmDecrypt(byte[] input, String key, String aad) {
            try {
                ByteBuffer byteBuffer = ByteBuffer.wrap(input);
                // The layout read is a 4-byte IV length, a 4-byte tag length in bytes, the IV,
                // then ciphertext with tag. Trace with 12 and 16: the IV spans bytes 8 to 19, the
                // tag is 128 bits, and the ciphertext starts at byte 20.
                final int lengthIV = byteBuffer.getInt();
                final int lengthTag = byteBuffer.getInt();
                final SecretKey secretKey = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
                // After the two getInt calls the position is 8. The spec copies the IV straight
                // from input at that offset and leaves the buffer position unchanged.
                final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(lengthTag * 8, input, byteBuffer.position(), lengthIV);
                final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);
                // The AAD must match the encrypting side byte for byte, or doFinal throws
                // AEADBadTagException. A null aad throws NullPointerException.
                cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
                final int cipherOffset = byteBuffer.position() + lengthIV;
                final byte[] decrypted = cipher.doFinal(input, cipherOffset, input.length - cipherOffset);
                return new String(decrypted, StandardCharsets.UTF_8);
            } catch (Throwable e) {
                // Every failure, including a tag mismatch or malformed Base64, propagates as its
                // original type without being declared.
                throw sneakyThrow(e);
            }
        }

        public static KeyPair generateRsaKeyPair() throws MKCryptoException {
            try {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                // Fixed at 2048 bits, which gives 256-byte signatures and RSA ciphertexts.
                keyGen.initialize(2048);
                return keyGen.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new MKCryptoException(getLogTag(), e);
            }
        }

        public static PrivateKey parsePrivateKey(final byte[] encodedKey) throws MKCryptoException {
            try {
                // Expects raw DER bytes, not Base64. Malformed bytes surface as MKCryptoException.
                PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(encodedKey);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                return keyFactory.generatePrivate(pkcs8);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                throw new MKCryptoException(getLogTag(), e);
            }
        }

        public static String rsaDecrypt(final String encryptedText, final PrivateKey key) throws MKCryptoException {
            // Returns null instead of throwing when SdkUtils.hasText rejects the text or no key is
            // given, so callers must handle null.
            if (!SdkUtils.hasText(encryptedText) || key == null) {
                return null;
            }
            try {
                // A bare "RSA" transformation leaves mode and padding to the provider default, so
                // the ciphertext must have been made with matching padding.
                final Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.DECRYPT_MODE, key);
                final byte[] decrypted = cipher.doFinal(ByteCodec.decodeBase64(encryptedText));
                // Decodes with the platform default charset, then wipes the decrypted bytes after
                // the String exists.
                final String clearText = new String(decrypted);
                Arrays.fill(decrypted, (byte) 0);
                return clearText;
            } catch (NoSuchAlgorithmException |
                     IllegalBlockSizeException |
                     BadPaddingException |
                     InvalidKeyException |
                     NoSuchPaddingException e) {
                throw new MKCryptoException(getLogTag(), e);
            }
        }

        public static byte[] rsaSign(final String clearText, final PrivateKey privateKey) throws MKCryptoException {
            try {
                // Signs the UTF-8 bytes and returns the raw signature, whose length equals the
                // modulus in bytes.
                final Signature s = Signature.getInstance("SHA256withRSA");
                s.initSign(privateKey);
                s.update(clearText.getBytes("UTF-8"));
                return s.sign();
            } catch (NoSuchAlgorithmException |
                     InvalidKeyException |
                     SignatureException |
                     UnsupportedEncodingException e) {
                throw new MKCryptoException(getLogTag(), e);
            }
        }

        public static byte[] signWith(final String clearText, final Signature s) throws MKCryptoException {
            try {
                // The caller must already have called initSign on the Signature and chosen its
                // algorithm; otherwise update throws SignatureException, which is wrapped below.
                s.update(clearText.getBytes(StandardCharsets.UTF_8));
                return s.sign();
            } catch (SignatureException e) {
                throw new MKCryptoException(getLogTag(), e);
            }
        }

        public static PublicKey parsePublicKey(
                final String key) {
            try {
                // The key string is Base64 (NO_WRAP) of a DER X.509 SubjectPublicKeyInfo. Bad
                // Base64 throws IllegalArgumentException and bad DER throws
                // InvalidKeySpecException, both rethrown unchecked.
                final X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(key.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                KeyFactory kf;
                kf = KeyFactory.getInstance("RSA");
                return kf.generatePublic(spec);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        public static byte[] rsaEncrypt(final byte[] data, final PublicKey key) throws Exception {
            if (key instanceof RSAPublicKey) {
                Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                // For a 2048-bit modulus this is 256 - 66 = 190, and the strict comparison below
                // allows at most 189 bytes. The 32-byte AES key from encryptHybrid fits easily.
                int maxDataSize = (((RSAPublicKey) key).getModulus().bitLength() / 8) - 66;
                if (data.length < maxDataSize) {
                    // The SHA-256 digests for OAEP and MGF1 are set explicitly, so the result does
                    // not depend on provider defaults. The decrypting side must use the same
                    // parameters.
                    rsaCipher.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec(
                            "SHA-256",
                            "MGF1",
                            MGF1ParameterSpec.SHA256,
                            PSource.PSpecified.DEFAULT));
                    return rsaCipher.doFinal(data);
                } else {
                    throw new Exception("CRYPTO_EXP Encrypt data size greater than key size");
                }
            } else {
                // A non-RSA key is rejected before any cipher is initialised.
                throw new Exception("INVALID_DATA Invalid key instance");
            }
        }

        public static String encryptHybrid(
                final byte[] data,
                final String aad,
                final String publicKey) {
            try {

                // Only null is rejected: an empty array still yields a 16-byte tag-only
                // ciphertext. A null aad later throws NullPointerException.
                if (data == null) {
                    throw new Exception("INVALID_DATA Encrypt data is empty");
                }

                if (publicKey == null) {
                    throw new Exception("INVALID_DATA Public key value is empty");
                }

                ByteBuffer buffer;
                byte[] encryptedData;
                byte[] encryptedKey;

                byte[] aesIV = new byte[0];
                byte[] encryptedPayload = new byte[0];
                String base64AesKey;
                String encryptionPayload;

                try {

                    // Key generation with AES/GCM
                    SecretKey secretKey = generateAesKeyWithSize(256);
                    // Initialization Vector
                    aesIV = randomBytes(12);
                    // AAD used for authentication
                    byte[] associatedData = aad.getBytes(StandardCharsets.UTF_8);
                    // Encrypt data
                    encryptedData = aesGcmEncrypt(data, secretKey, aesIV, associatedData);
                    // Encrypt key using RSA public key
                    encryptedKey = rsaEncrypt(secretKey.getEncoded(), parsePublicKey(publicKey));

                    // If tag length is 128 then it takes 16 bytes
                    int tagLength = 128 / 8;
                    // Three int headers (IV length, tag length, key length) followed by IV, key and data
                    int encryptionLength =
                            aesIV.length + 3 * Integer.BYTES + encryptedKey.length
                                    + encryptedData.length;
                    // Worked size for a 2048-bit RSA key and 100 bytes of data: 12 IV + 12 header
                    // + 256 wrapped key + 116 ciphertext-with-tag = 396 bytes.
                    encryptedPayload = new byte[encryptionLength];
                    buffer = ByteBuffer.wrap(encryptedPayload);
                    // Header order is IV length (12), tag length in bytes (16), then wrapped-key
                    // length. A reader splits the payload using these values in this order.
                    buffer.putInt(aesIV.length);
                    buffer.putInt(tagLength);
                    buffer.putInt(encryptedKey.length);
                    buffer.put(aesIV);
                    buffer.put(encryptedKey);
                    buffer.put(encryptedData);

                    // The raw AES key is also returned in Base64 as the first part of the result.
                    // Both strings are built before the wiping below, so they keep their content.
                    base64AesKey = Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP);
                    encryptionPayload = Base64.encodeToString(buffer.array(), Base64.NO_WRAP);

                    Arrays.fill(aesIV, (byte) 0);
                    Arrays.fill(encryptedData, (byte) 0);
                    Arrays.fill(encryptedKey, (byte) 0);
                    // clear only resets position and limit. Zeroing encryptedPayload wipes the
                    // array that buffer.array() returned, because it is the same array.
                    buffer.clear();
                    Arrays.fill(encryptedPayload, (byte) 0);

                    // The Base64 alphabet contains no "|", so splitting on the first "|" separates
                    // key and payload unambiguously.
                    return base64AesKey + "|" + encryptionPayload;
                } catch (NoSuchAlgorithmException |
                         NoSuchPaddingException |
                         InvalidAlgorithmParameterException |
                         InvalidKeyException |
                         BadPaddingException |
                         IllegalBlockSizeException |
                         InvalidKeySpecException e) {
                    // Only the listed crypto exceptions get a CRYPTO_EXP message. Others, such as
                    // the size or key-type Exception from rsaEncrypt, go straight to the outer
                    // catch.
                    throw new Exception("CRYPTO_EXP Error occurred when encrypt data", e.getCause());
                }
            } catch (Throwable e) {
                // Whatever reaches here, including the Exceptions built above, leaves with its
                // original type and is not declared.
                throw sneakyThrow(e);
            }
        }

        public static KeyPair generateKeyPair() throws MKCryptoException {
            // This method and each alias below it up to decrypt forward to exactly one method
            // above and add no behaviour. The outer class calls these aliases.
            return generateRsaKeyPair();
        }

        public static String computeDigest(final String data, final String hmacKey, final String algorithm) throws MKCryptoException {
            return digest(data, hmacKey, algorithm);
        }

        public static int randomInt(final int bound) {
            return nextRandomInt(bound);
        }

        public static SecretKey newAesKey() throws MKCryptoException {
            return generateAesKey();
        }

        public static PrivateKey decodePrivateKey(final byte[] encodedKey) throws MKCryptoException {
            return parsePrivateKey(encodedKey);
        }

        public static String decryptWithPrivateKey(final String encryptedText, final PrivateKey key) throws MKCryptoException {
            return rsaDecrypt(encryptedText, key);
        }

        public static byte[] signWithPrivateKey(final String clearText, final PrivateKey privateKey) throws MKCryptoException {
            return rsaSign(clearText, privateKey);
        }

        public static byte[] signData(final String clearText, final Signature sign) throws MKCryptoException {
            return signWith(clearText, sign);
        }

        public static String encrypt(final byte[] data, final String aad, final String publicKey) {
            return encryptHybrid(data, aad, publicKey);
        }

        public static String decrypt(final byte[] input, final String key, final String aad) {
            return aesGcmDecrypt(input, key, aad);
        }

        // Rethrows any throwable, checked or not, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
            // Generic erasure means the cast is never checked, so the original throwable
            // propagates unchanged. At "throw sneakyThrow(e)" the compiler infers T as
            // RuntimeException, and the return type exists only so callers can write throw.
            throw (T) thrown;
        }
    }
}
