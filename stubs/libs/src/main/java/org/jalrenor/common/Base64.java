// Stand-in for the maker's common library: Base64 of text (UTF-8).
package org.jalrenor.common;

import java.nio.charset.StandardCharsets;

public abstract class Base64 {

    public static byte[] encode(String text) {
        return java.util.Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decode(String base64) {
        return java.util.Base64.getDecoder().decode(base64.trim());
    }
}
