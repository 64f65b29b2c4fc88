/*
 * Static helpers that convert bytes to and from Base64 using Android's DEFAULT flags, which
 * line-wrap the encoded output, and that render bytes as uppercase hex.
 */
package branotia;

import android.util.Base64;

public abstract class ByteCodec {

    public static String encodeBase64(byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    public static byte[] decodeBase64(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    public static String toHex(byte[] bytes) {
        // Null in gives null out, and an empty array gives an empty string.
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes)
            sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4))
                .append("0123456789ABCDEF".charAt((b & 0x0F)));
        return sb.toString();
    }
}
