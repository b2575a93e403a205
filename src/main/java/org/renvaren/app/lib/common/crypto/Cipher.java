package org.renvaren.app.lib.common.crypto;

/**
 * Byte-wise transform for compressed asset text. Each byte is transformed on
 * its own, so a buffer can be processed in chunks of any size.
 */
public class Cipher {
    private static final int KEY = 0x5A;

    /** Decrypts the first len bytes of buf in place */
    public static void decrypt(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            int b = buf[i] & 0xFF;
            buf[i] = (byte) (((b >>> 3) | (b << 5)) ^ KEY);
        }
    }

    /** Encrypts the first len bytes of buf in place (the inverse of decrypt) */
    public static void encrypt(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            int b = (buf[i] ^ KEY) & 0xFF;
            buf[i] = (byte) ((b << 3) | (b >>> 5));
        }
    }
}
