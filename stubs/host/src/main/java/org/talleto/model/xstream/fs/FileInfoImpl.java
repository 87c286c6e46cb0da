// Stand-in for the server core: the information of a stored file, with its SHA-1, MD5 and SHA-256 read from the content.
package org.talleto.model.xstream.fs;

import org.apache.commons.codec.digest.DigestUtils;
import org.talleto.repo.RepoPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class FileInfoImpl extends ItemInfoImpl {

    private String sha1;
    private String md5;
    private String sha2;

    public FileInfoImpl(RepoPath repoPath) {
        super(repoPath, false);
    }

    /**
     * The info of a stored file, its SHA-1 computed from the content.
     */
    public static FileInfoImpl of(RepoPath repoPath, File file) {
        FileInfoImpl info = new FileInfoImpl(repoPath);
        info.setSize(file.length());
        info.setCreated(file.lastModified());
        info.setLastModified(file.lastModified());
        try (InputStream in = new FileInputStream(file)) {
            java.security.MessageDigest sha1 = DigestUtils.getSha1Digest();
            java.security.MessageDigest md5 = DigestUtils.getMd5Digest();
            java.security.MessageDigest sha2 = DigestUtils.getSha256Digest();
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                sha1.update(buffer, 0, read);
                md5.update(buffer, 0, read);
                sha2.update(buffer, 0, read);
            }
            info.sha1 = org.apache.commons.codec.binary.Hex.encodeHexString(sha1.digest());
            info.md5 = org.apache.commons.codec.binary.Hex.encodeHexString(md5.digest());
            info.sha2 = org.apache.commons.codec.binary.Hex.encodeHexString(sha2.digest());
            java.util.Set<org.talleto.checksum.ChecksumInfo> checksums = info.getChecksumsInfo().getChecksums();
            checksums.add(new org.talleto.checksum.ChecksumInfo(org.talleto.checksum.ChecksumType.sha1, null, info.sha1));
            checksums.add(new org.talleto.checksum.ChecksumInfo(org.talleto.checksum.ChecksumType.md5, null, info.md5));
            checksums.add(new org.talleto.checksum.ChecksumInfo(org.talleto.checksum.ChecksumType.sha256, null,
                    info.sha2));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return info;
    }

    /**
     * The info of a stored file as the path tree keeps it (its checksums from when it was stored).
     */
    public static FileInfoImpl of(RepoPath repoPath, org.talleto.storage.binstore.service.StoredBinary stored) {
        FileInfoImpl info = new FileInfoImpl(repoPath);
        info.setSize(stored.getSize());
        info.setCreated(stored.getCreated());
        info.setLastModified(stored.getLastModified());
        info.sha1 = stored.getSha1();
        info.md5 = stored.getMd5();
        info.sha2 = stored.getSha2();
        java.util.Set<org.talleto.checksum.ChecksumInfo> checksums = info.getChecksumsInfo().getChecksums();
        checksums.add(new org.talleto.checksum.ChecksumInfo(org.talleto.checksum.ChecksumType.sha1, null, info.sha1));
        checksums.add(new org.talleto.checksum.ChecksumInfo(org.talleto.checksum.ChecksumType.md5, null, info.md5));
        checksums.add(new org.talleto.checksum.ChecksumInfo(org.talleto.checksum.ChecksumType.sha256, null, info.sha2));
        return info;
    }

    /**
     * Takes the SHA-1 among the checksums (the actual one, else the original).
     */
    public void setChecksums(java.util.Set<org.talleto.checksum.ChecksumInfo> checksums) {
        for (org.talleto.checksum.ChecksumInfo checksum : checksums) {
            if (checksum.getType() == org.talleto.checksum.ChecksumType.sha1) {
                sha1 = checksum.getActual() != null ? checksum.getActual() : checksum.getOriginal();
            }
        }
    }

    @Override
    public String getMd5() {
        return md5;
    }

    @Override
    public String getSha2() {
        return sha2;
    }

    @Override
    public String getSha1() {
        return sha1 != null ? sha1 : super.getSha1();
    }
}
