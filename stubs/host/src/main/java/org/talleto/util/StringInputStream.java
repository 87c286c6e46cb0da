// Stand-in for the server core: the UTF-8 bytes of a string as a stream.
package org.talleto.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String content) {
        super(content.getBytes(StandardCharsets.UTF_8));
    }

    public StringInputStream(String content, String charsetName) throws java.io.UnsupportedEncodingException {
        super(content.getBytes(charsetName));
    }
}
