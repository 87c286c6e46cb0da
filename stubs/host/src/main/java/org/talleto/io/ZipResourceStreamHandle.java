// Stand-in for the server core: the content of an archive entry (nested entries too), read from the stored
// archive's stream.
package org.talleto.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.jalrenor.client.util.PathUtils;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.fs.ZipEntryRepoResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.util.ZipUtils;

public class ZipResourceStreamHandle implements ResourceStreamHandle {

    private final ZipEntryRepoResource resource;
    private final ChecksumsInfo checksumsInfo;
    private final ArchiveInputStream[] archives;

    public ZipResourceStreamHandle(ZipEntryRepoResource resource, InputStream stream, ChecksumsInfo checksumsInfo)
            throws IOException {
        this.resource = resource;
        this.checksumsInfo = checksumsInfo;
        String archiveName = resource.getRepoPath().getName();
        String[] names = PathUtils.splitZipResourcePathIfExist(resource.getEntryPath(), true);
        archives = ZipUtils.getArchiveInputStreamArray(archiveName, names.length);
        for (int i = 0; i < names.length; i++) {
            archives[i] = ZipUtils.convertToArchiveInputStream(i == 0 ? stream : archives[i - 1],
                    i == 0 ? archiveName : names[i - 1]);
            if (ZipUtils.locateArchiveEntry(archives[i], names[i]) == null) {
                close();
                throw new IOException("Unable to find zip resource: '" + names[i] + "'");
            }
        }
    }

    @Override
    public InputStream getInputStream() {
        return archives[archives.length - 1];
    }

    @Override
    public long getSize() {
        return resource.getSize();
    }

    public ChecksumsInfo getChecksumsInfo() {
        return checksumsInfo;
    }

    @Override
    public void close() {
        for (ArchiveInputStream archive : archives) {
            IOUtils.closeQuietly(archive);
        }
    }
}
