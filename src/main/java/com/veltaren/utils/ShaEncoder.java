/*
 * Computes HMAC-SHA256 over the UTF-8 bytes of key and data and returns it as hex text.
 */
package com.veltaren.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Assinatura HMAC dos requests.
 */
public class ShaEncoder {

    /**
     * HMAC-SHA256 of data under key, as lowercase hex.
     */
    public static String encodeSHA256(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));

        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x writes two digits per byte with a leading zero, e.g. 10 as 0a and -1 as ff, so
            // the 32-byte digest gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
