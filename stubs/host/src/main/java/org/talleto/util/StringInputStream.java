// Stand-in for the server core: a stream over the UTF-8 bytes of a string.
package org.talleto.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String content) {
        super(content.getBytes(StandardCharsets.UTF_8));
    }
}
