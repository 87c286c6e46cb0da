/*
 * Reports the free space of a file-based provider's binaries directory as a one-element list, in
 * bytes as File.getFreeSpace gives it; any other provider yields an empty list.
 */
package org.talleto.addon.filestore.multiple;

import com.google.common.collect.Lists;

import java.util.List;

import org.talleto.storage.binstore.service.FileBinaryProvider;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.storage.binstore.service.base.BinaryProviderVisitor;

public class FreeSpaceVisitor implements BinaryProviderVisitor<Long> {
    public List<Long> visit(BinaryProviderBase binaryProviderBase){
        List<Long> result = Lists.newArrayList();
        if (binaryProviderBase instanceof FileBinaryProvider){
            result.add(((FileBinaryProvider)binaryProviderBase).getBinariesDir().getFreeSpace());
        }
        return result;
    }
}
