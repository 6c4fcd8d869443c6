package com.qualara.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;

public class ClientCrypto {
    /**
     * AES key shared with the Reporting Web Server, which decrypts the password it is sent.
     */
    private static final byte[] KEY = "q7Rz2LwX9mVe4KpT".getBytes(StandardCharsets.US_ASCII);

    /**
     * Encrypts with AES and writes the cipher text as uppercase hex digits, so the value needs no
     * escaping in a query string.
     */
    public static String encrypt(String str) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // Padding fills whole 16-byte blocks, so a 6-byte password gives 16 bytes and 32 hex
        // digits. The same input always encrypts to the same text.
        byte[] bytes = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
        StringBuffer hex = new StringBuffer();
        for (byte b : bytes) {
            // %02X keeps leading zeros, so every byte gives exactly two digits.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
