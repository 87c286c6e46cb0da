// Stand-in for the server core: the handle of a resource with no content (e.g. a remote answered "not modified").
package org.talleto.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.talleto.resource.ResourceStreamHandle;

public class NullResourceStreamHandle implements ResourceStreamHandle {

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public void close() {
    }
}
