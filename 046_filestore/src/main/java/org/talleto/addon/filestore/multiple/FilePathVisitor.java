/*
 * Lists the entry names inside one named subdirectory of a file-based provider's binaries
 * directory; balance uses it with a two-hex-digit prefix and treats each name as a sha1. A
 * provider that is not a FileBinaryProvider, or whose binaries directory does not exist, yields an
 * empty list.
 */
package org.talleto.addon.filestore.multiple;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.talleto.storage.binstore.service.FileBinaryProvider;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.storage.binstore.service.base.BinaryProviderVisitor;

public class FilePathVisitor implements BinaryProviderVisitor<String> {

    /**
     * The exact subdirectory name to match, such as "0a".
     */
    private String directoryName;

    public FilePathVisitor(String directoryName) {
        this.directoryName = directoryName;
    }

    public List<String> visit(BinaryProviderBase binaryProviderBase){
        List<String> result = Lists.newArrayList();
        if (binaryProviderBase instanceof FileBinaryProvider){
            File binariesDir = ((FileBinaryProvider)binaryProviderBase).getBinariesDir();
            if (binariesDir.exists()) {
                // get relevant directory;
                File[] list = binariesDir.listFiles((dir, name) -> name.equals(directoryName));

                // At most one entry can equal the name, so only list[0] is read; list() returns
                // bare names, not paths.
                if (list.length > 0) {
                    // get all files inside directory and add to filenames list;
                    Collections.addAll(result, list[0].list());
                }
            }
        }
        return result;
    }
}
