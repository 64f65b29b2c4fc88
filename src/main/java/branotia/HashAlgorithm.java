package branotia;

/**
 * Maps the page's phoneNumHashAlg code to a MessageDigest algorithm name. The codes (1 SHA-256,
 * 2 SHA-384, 3 SHA-512) are this SDK's choice.
 */
public enum HashAlgorithm {
    SHA_256(1, "SHA-256"),
    SHA_384(2, "SHA-384"),
    SHA_512(3, "SHA-512");

    private final int code;
    private final String algorithm;

    HashAlgorithm(final int code, final String algorithm) {
        this.code = code;
        this.algorithm = algorithm;
    }

    /**
     * Returns null for an unknown code, so the later MessageDigest lookup fails and the hash check
     * reports an error.
     */
    public static String fromCode(final int code) {
        for (HashAlgorithm hashAlgorithm : values()) {
            if (hashAlgorithm.code == code) {
                return hashAlgorithm.algorithm;
            }
        }
        return null;
    }
}
