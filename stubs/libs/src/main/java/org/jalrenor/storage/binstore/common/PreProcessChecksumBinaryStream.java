// Stand-in for the maker's binary-store library: a binary in a local file whose SHA-1, SHA-256, MD5 and length are computed before it is read.
package org.jalrenor.storage.binstore.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

public class PreProcessChecksumBinaryStream implements BinaryStream {

    private final File file;
    private final BinaryElement binaryElement;
    private final Map<String, String> headers;
    private InputStream in;

    public PreProcessChecksumBinaryStream(File file) throws FileNotFoundException {
        this(file, null);
    }

    public PreProcessChecksumBinaryStream(File file, Map<String, String> headers) throws FileNotFoundException {
        this.file = file;
        this.headers = headers == null ? new HashMap<>() : headers;
        try (InputStream content = new FileInputStream(file)) {
            ChecksumBinaryStream checksums = new ChecksumBinaryStream(content);
            checksums.getStream().transferTo(OutputStream.nullOutputStream());
            binaryElement = checksums.getBinaryElement();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException("Failed to compute the checksums of " + file.getAbsolutePath(), e);
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * The file's content, opened on the first call.
     */
    @Override
    public synchronized InputStream getStream() {
        if (in == null) {
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Failed to open " + file.getAbsolutePath(), e);
            }
        }
        return in;
    }

    @Override
    public BinaryElement getBinaryElement() {
        return binaryElement;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getSha1() {
        return binaryElement.getSha1();
    }

    @Override
    public String getSha2() {
        return binaryElement.getSha2();
    }

    @Override
    public String getMd5() {
        return binaryElement.getMd5();
    }

    @Override
    public long getLength() {
        return binaryElement.getLength();
    }

    @Override
    public synchronized void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
