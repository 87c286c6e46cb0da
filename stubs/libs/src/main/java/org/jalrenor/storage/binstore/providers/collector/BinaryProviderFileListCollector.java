// Stand-in for the maker's binary-store library: reads a provider's list of binaries (as its collectFiles writes it) from a pipe filled in another thread.
package org.jalrenor.storage.binstore.providers.collector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryProviderFileListCollector {

    private static final Logger log = LoggerFactory.getLogger(BinaryProviderFileListCollector.class);

    private BinaryProviderFileListCollector() {
    }

    /**
     * The objects the provider writes to out (connected to in), to be read until EOF. A provider that cannot
     * list its files gives an empty list.
     */
    public static ObjectInputStream getFileListStream(BinaryProviderBase provider, String subDir,
            Map<String, String> requestHeaders, PipedInputStream in, PipedOutputStream out) throws IOException {
        Thread writer = new Thread(() -> {
            try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
                if (provider instanceof BinaryProviderFileCollectionSupport) {
                    ((BinaryProviderFileCollectionSupport) provider).collectFiles(subDir, requestHeaders, objects);
                }
            } catch (Exception e) {
                log.error("Failed to list the files of provider {}: {}", provider.getId(), e.getMessage());
                log.debug("", e);
            }
        }, "file-list-" + provider.getId());
        writer.setDaemon(true);
        writer.start();
        return new ObjectInputStream(in);
    }
}
