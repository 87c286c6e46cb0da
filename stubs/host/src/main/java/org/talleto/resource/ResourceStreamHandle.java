// Stand-in for the server core: an open stream of a repository item.
package org.talleto.resource;

import java.io.Closeable;
import java.io.InputStream;

public interface ResourceStreamHandle extends Closeable {

    InputStream getInputStream();

    long getSize();

    @Override
    void close();
}
