/*
 * Computes a keyed MAC with a JCA algorithm name and returns it as hex text.
 */
package com.selbero.azimov.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MathUtil
{
    /**
     * @return the MAC of the message as lower-case hex
     */
    public static String hmac(String key, String message, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException
    {
        Mac mac = Mac.getInstance(algorithm);
        // The key's UTF-8 bytes are used as key material under the same algorithm name; an unknown
        // name throws NoSuchAlgorithmException from getInstance.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8)))
        {
            // Two hex digits per byte, with bytes treated as unsigned: a byte of -1 gives "ff" and
            // 5 gives "05", so a 32-byte MAC gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
