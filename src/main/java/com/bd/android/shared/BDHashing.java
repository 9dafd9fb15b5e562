package com.bd.android.shared;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Lowercase hex digests of files and strings.
 */
public class BDHashing {

    /** The MD5 of a file, or "digesterror" when it cannot be read. */
    public static String file_md5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return "digesterror";
        }
    }

    /** The digest named by algorithm of the UTF-8 text, or null. */
    public static String make_hash(String algorithm, String text, boolean lowerCase) {
        if (text == null) {
            return null;
        }
        try {
            String hex = toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
            return lowerCase ? hex : hex.toUpperCase(java.util.Locale.ENGLISH);
        } catch (Exception e) {
            return null;
        }
    }

    public static String doMd5(String text) {
        return make_hash("MD5", text, true);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
