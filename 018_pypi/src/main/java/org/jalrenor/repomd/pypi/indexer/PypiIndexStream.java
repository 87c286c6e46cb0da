package org.jalrenor.repomd.pypi.indexer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;

import org.iostreams.streams.in.OutputToInputStream;

/**
 * The simple index page of the entries, as a stream written by the executor while it is read.
 */
public class PypiIndexStream extends OutputToInputStream {
    private final SortedSet<PypiIndexEntry> entries;

    public PypiIndexStream(ExecutorService executorService, SortedSet<PypiIndexEntry> entries) {
        super(executorService);
        this.entries = entries;
    }

    @Override
    protected void write(OutputStream outputStream) throws IOException {
        outputStream.write(new PypiSimpleIndex(entries).toString().getBytes(StandardCharsets.UTF_8));
    }
}
