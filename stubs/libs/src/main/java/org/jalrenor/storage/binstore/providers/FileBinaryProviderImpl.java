// Stand-in for the maker's binary-store library: the plain file provider: each binary in a file named by its SHA-1 under a folder, in a subfolder of
// the SHA-1's first two characters (param fileStoreDir, default "filestore", relative to the param baseDataDir).
package org.jalrenor.storage.binstore.providers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.base.FileProviderStrategy;
import org.jalrenor.storage.binstore.providers.base.StorageInfoImpl;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;

@BinaryProviderClassInfo(nativeName = "file-system")
public class FileBinaryProviderImpl extends BinaryProviderBase
        implements FileBinaryProvider, FileProviderStrategy, BinaryProviderFileCollectionSupport {

    protected File binariesDir;
    protected File tempDir;

    @Override
    public void initialize() {
        String dir = StringUtils.defaultIfBlank(getParam("fileStoreDir"), "filestore");
        File file = new File(dir);
        binariesDir = file.isAbsolute() ? file : new File(getParam("baseDataDir"), dir);
        tempDir = new File(binariesDir, StringUtils.defaultIfBlank(getParam("tempDir"), "_pre"));
        if (!tempDir.mkdirs() && !tempDir.isDirectory()) {
            throw new BinaryStorageException("Could not create the file store folder " + tempDir.getAbsolutePath());
        }
    }

    @Override
    public File getBinariesDir() {
        return binariesDir;
    }

    @Override
    public File getFile(String sha1) {
        return new File(binariesDir, FilePersistenceHelper.getRelativePath(sha1));
    }

    public boolean isFileExists(String sha1) {
        return getFile(sha1).exists();
    }

    @Nonnull
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        if (isFileExists(request.getSha1())) {
            return addResponse(BinaryElementState.PRESENT, request);
        }
        addResponse(BinaryElementState.NOT_PRESENT, request);
        return next().exists(request);
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException {
        File file = getFile(request.getSha1());
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return next().getStream(request);
        }
    }

    /**
     * Writes the content to a temp file (so its checksums are known), then moves it to its SHA-1's place.
     */
    @Nonnull
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        File temp = FilePersistenceHelper.createTempBinFile(tempDir);
        try {
            BinaryElement element = FilePersistenceHelper.saveStreamToTempFile(binaryStream, temp);
            FilePersistenceHelper.persistFile(element, temp, this);
            return element;
        } finally {
            if (temp.exists() && !temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        File file = getFile(request.getSha1());
        return !file.exists() || file.delete();
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        return StorageInfoImpl.createFrom(binariesDir);
    }

    /**
     * Throws when the folder is missing or cannot be written.
     */
    public void verifyState() {
        if (!binariesDir.isDirectory() || !binariesDir.canWrite()) {
            throw new BinaryStorageException("Could not write to the file store folder '" +
                    binariesDir.getAbsolutePath() + "'");
        }
    }

    /**
     * Writes a BinaryElement (SHA-1 and length) for every binary under the folder (or only under the subfolder).
     */
    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders,
            ObjectOutputStream out) {
        File[] dirs = StringUtils.isBlank(subDir) ? binariesDir.listFiles(File::isDirectory) :
                new File[]{new File(binariesDir, subDir)};
        if (dirs == null) {
            return;
        }
        try {
            for (File dir : dirs) {
                File[] files = dir.listFiles(File::isFile);
                if (files == null || dir.equals(tempDir)) {
                    continue;
                }
                for (File file : files) {
                    out.writeObject(new BinaryElementImpl(file.getName(), null, null, file.length()));
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new BinaryStorageException("Failed to list the files of " + binariesDir.getAbsolutePath(), e);
        }
    }
}
