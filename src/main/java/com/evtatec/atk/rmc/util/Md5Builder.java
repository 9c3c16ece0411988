/*
 * Computes the MD5 digest of a file or stream and returns it as a lowercase hexadecimal string of
 * 32 characters. The filename overload only opens a stream and hands it to the stream overload,
 * which reads it to the end and always closes it.
 */
package com.evtatec.atk.rmc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Md5 builder.
 */
public class Md5Builder {

    private static final String MD5 = "MD5";

    /**
     * Returns an MD5 String of the file passed in parameter.
     * @param filename MD5 name of the file.
     * @throws IOException If there is an input/output error.
     * @throws NoSuchAlgorithmException If the MD5 algorithm is not available.
     */
    public static String getMd5(final String filename) throws IOException, NoSuchAlgorithmException {
        File f = new File(filename);
        // Closed by the stream overload below, not here.
        FileInputStream in = new FileInputStream(f);
        return getMd5(in);
    }

    /**
     * Returns an MD5 String of the file passed in parameter.
     * @param in InputStream on the file to MD5.
     * @throws IOException If there is an input/output error.
     * @throws NoSuchAlgorithmException If the MD5 algorithm is not available.
     */
    public static String getMd5(InputStream in) throws IOException, NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance(MD5);

        byte[] buffer = new byte[8192];
        try {
            // read returns -1 at end of stream, which ends the loop. A zero-length read is passed
            // to the digest without effect.
            int size = in.read(buffer);

            while (size >= 0) {
                digest.update(buffer, 0, size);
                size = in.read(buffer);
            }
        } finally {
            // Runs even when reading throws, so the caller's stream is always closed.
            in.close();
        }

        byte[] messageDigest = digest.digest();

        StringBuffer hexString = new StringBuffer();
        for (byte b : messageDigest) {
            // Masking turns a negative byte into 0..255, so -1 prints as "ff".
            String s = Integer.toHexString(0xFF & b);
            // Pads single digits so each byte takes two characters: 0x0A becomes "0a".
            if (s.length() == 1) {
                s = "0" + s;
            }
            hexString.append(s);
        }

        return hexString.toString();
    }
}
