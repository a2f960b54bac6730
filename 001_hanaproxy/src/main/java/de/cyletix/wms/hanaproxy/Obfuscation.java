package de.cyletix.wms.hanaproxy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Obfuscation {
    private static final String hexChars = "0123456789abcdef";

    /**
     * Returns the de-obfuscated input, or the input unchanged
     * if it is not a validly obfuscated string.
     */
    public static String deObfuscateIfNeeded(String input) {
        if (input == null || input.isEmpty()) return input;
        try {
            return deObfuscateString(input);
        } catch (IllegalArgumentException ignored) {
            return input;
        }
    }

    private static String deObfuscateString(String input) {
        return stringFromHexString(deObfuscateHexString(input));
    }

    private static String deObfuscateHexString(String input) {
        if (input == null) throw new IllegalArgumentException("Invalid input (null).");

        int inputLength = input.length();
        // Inputs longer than 64 chars end in a 32-char key: 80 chars give a 48-char payload.
        // Shorter inputs are split in half: 40 chars give 20 and 20. An odd length, such as 41,
        // leaves a key one char longer than the expected key, so it never verifies.
        int payloadLength = (inputLength > 64) ? (inputLength - 32) : (inputLength / 2);
        String payload = input.substring(0, payloadLength);
        String key = input.substring(payloadLength);

        String plain = decode(payload, key);
        // The key must equal the first min(32, payloadLength) hex chars of the MD5 of the decoded
        // hex text.
        String expectedKey = md5(plain).substring(0, Math.min(32, payloadLength));

        if (!key.equals(expectedKey)) throw new IllegalArgumentException("Invalid input.");

        return plain;
    }

    private static String decode(String input, String key) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < input.length(); ++i) {
            int inputCharIdx = hexChars.indexOf(input.charAt(i));

            if (inputCharIdx == -1)
                throw new IllegalArgumentException("Input contains character not in domain.");

            // The key is cycled when it is shorter than the input.
            int keyCharIdx = hexChars.indexOf(key.charAt(i % key.length()));

            if (keyCharIdx == -1)
                throw new IllegalArgumentException("Key contains character not in domain.");

            int outputCharIdx = inputCharIdx - keyCharIdx;

            // Subtraction wraps modulo 16. For example, 'a' (10) minus 'c' (12) gives -2 + 16 =
            // 14, which is 'e'.
            if (outputCharIdx < 0) outputCharIdx += hexChars.length();

            result.append(hexChars.charAt(outputCharIdx));
        }

        return result.toString();
    }

    private static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return bytesToHexString(digest.digest(input.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 not supported by the JVM.", e);
        }
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            // %02x writes each byte as two lowercase digits, so a negative byte such as -1 becomes
            // "ff".
            builder.append(String.format("%02x", b));
        }

        return builder.toString();
    }

    private static String stringFromHexString(String input) {
        // An odd-length input drops its last hex digit.
        byte[] bytes = new byte[input.length() / 2];

        for (int i = 0; i < bytes.length; ++i) {
            String hex = input.substring(i * 2, i * 2 + 2);
            try {
                bytes[i] = (byte)Integer.parseInt(hex, 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Input is not a valid hex string.");
            }
        }

        return new String(bytes, StandardCharsets.UTF_8);
    }
}
