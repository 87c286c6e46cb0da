// Stand-in for the server core: the stream of a stored file.
package org.talleto.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class FileResourceStreamHandle implements ResourceStreamHandle {
    private final InputStream stream;
    private final long size;

    public FileResourceStreamHandle(File file) throws IOException {
        this.stream = new FileInputStream(file);
        this.size = file.length();
    }

    @Override
    public InputStream getInputStream() {
        return stream;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(stream);
    }
}
