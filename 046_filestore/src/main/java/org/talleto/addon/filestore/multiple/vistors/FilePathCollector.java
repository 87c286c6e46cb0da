/*
 * Appends to a caller-supplied list the entry names found in one named subdirectory of each
 * file-based provider's binaries directory, ignoring other provider types. The list is shared
 * across collect calls, so names from several providers accumulate, duplicates included.
 */
package org.talleto.addon.filestore.multiple.vistors;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCollector;

/**
 * Collect the file names in the given directory of the file binary providers.
 */
public class FilePathCollector implements BinaryProviderCollector<String> {

    private String directoryName;
    private List<String> files;

    public FilePathCollector(String directoryName, List<String> files) {
        this.directoryName = directoryName;
        this.files = files;
    }

    @Override
    public void collect(BinaryProviderBase binaryProviderBase) {
        if (binaryProviderBase instanceof FileBinaryProvider) {
            final File binariesDir = ((FileBinaryProvider) binaryProviderBase).getBinariesDir();
            if (binariesDir.exists()) {
                // The filter keeps only entries named exactly directoryName, so at most one match
                // exists and only the first is read.
                final File[] list = binariesDir.listFiles((dir, name) -> name.equals(directoryName));
                if (list.length > 0) {
                    Collections.addAll(files, list[0].list());
                }
            }
        }
    }
}
