/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, under one key built into
 * the class. AES_Encode draws a fresh 16-byte IV on each call and puts it in front of the cipher
 * text before Base64. AES_Decode splits the first 16 bytes off as the IV and decrypts the rest, so
 * it reads exactly what AES_Encode writes.
 */
package io.lanrilix.tm.browser.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC of short secrets kept in the preferences. The text is Base64 of a random IV
 * followed by the cipher text.
 */
public final class AES256Chiper {

    /**
     * The constant has 32 ASCII characters, which give the 32-byte key that AES-256 needs.
     */
    private static final byte[] KEY = "8f3Kq1Zr7Lw2Xv9Tn4Bp6Hy0Jd5Mc3Sa".getBytes(StandardCharsets.US_ASCII);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AES256Chiper() {
    }

    public static String AES_Encode(String plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout is IV in bytes 0 to 15, then the cipher text; for example a 5-character ASCII
        // input pads to one 16-byte block, so 32 bytes go to Base64.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String AES_Decode(String encoded) throws Exception {
        byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Input shorter than 16 bytes, or a cipher text that is not a whole number of blocks,
        // makes this method throw.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
