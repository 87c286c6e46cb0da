// Stand-in for the server core: what the path tree keeps of a stored file (its checksums, size and times; the content
// is in the binary store under its SHA-1).
package org.talleto.storage.binstore.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

public class StoredBinary {

    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long size;
    private final long created;
    private long lastModified;

    public StoredBinary(String sha1, String sha2, String md5, long size, long created, long lastModified) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.size = size;
        this.created = created;
        this.lastModified = lastModified;
    }

    public String getSha1() {
        return sha1;
    }

    public String getSha2() {
        return sha2;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }

    public long getCreated() {
        return created;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The record in the file; null when there is none.
     */
    public static StoredBinary read(File file) {
        if (!file.isFile()) {
            return null;
        }
        Properties record = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            record.load(in);
        } catch (java.nio.file.NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new org.talleto.storage.StorageException("Could not read " + file, e);
        }
        return new StoredBinary(record.getProperty("sha1"), record.getProperty("sha256"), record.getProperty("md5"),
                Long.parseLong(record.getProperty("size", "0")), Long.parseLong(record.getProperty("created", "0")),
                Long.parseLong(record.getProperty("lastModified", "0")));
    }

    public void write(File file) {
        Properties record = new Properties();
        record.setProperty("sha1", sha1);
        record.setProperty("sha256", sha2 == null ? "" : sha2);
        record.setProperty("md5", md5 == null ? "" : md5);
        record.setProperty("size", String.valueOf(size));
        record.setProperty("created", String.valueOf(created));
        record.setProperty("lastModified", String.valueOf(lastModified));
        file.getParentFile().mkdirs();
        File tmp = new File(file.getParentFile(), file.getName() + "." + java.util.UUID.randomUUID() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
            record.store(out, null);
        } catch (IOException e) {
            throw new org.talleto.storage.StorageException("Could not write " + file, e);
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new org.talleto.storage.StorageException("Could not write " + file, e);
        }
    }
}
