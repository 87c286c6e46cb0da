/*
 * Represents a stored file as a Debian package artifact, adding the distribution, component and
 * architecture it is indexed under and a cached SHA-256. The event constructor fills each
 * coordinate list with the event's single value; the plain one leaves all three null. Equality and
 * hashing combine MD5, SHA-1, coordinates and file info.
 */
package org.talleto.addon.debian.repo;

import com.google.common.collect.Lists;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.debian.index.DebianCalculationEvent;
import org.talleto.fs.FileInfo;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;

public class DebianArtifactoryArtifact extends ArtifactoryArtifact {
    private DebianArtifactDistributionCoordinates coordinates;
    private String sha256;

    public DebianArtifactoryArtifact(FileInfo fileInfo) {
        super(fileInfo);
        // Coordinates start non-null with null lists, so toString can still append them.
        coordinates = new DebianArtifactDistributionCoordinates(null, null, null);
    }

    public DebianArtifactoryArtifact(FileInfo fileInfo, DebianCalculationEvent calcEvent) {
        super(fileInfo);
        // Each list holds exactly one element taken from the event.
        coordinates = new DebianArtifactDistributionCoordinates(Lists.newArrayList(calcEvent.getDistribution()), Lists.newArrayList(calcEvent.getComponent()), Lists.newArrayList(calcEvent.getArchitecture()));
    }

    @Override
    public String getSha256() {
        // Only a blank cache triggers the base-class lookup, and a blank result is not stored, so
        // later calls ask again; for example, a cached "" with the base returning "abc" caches and
        // returns "abc".
        if (StringUtils.isBlank(sha256)) {
            String sha256 = super.getSha256();
            if (StringUtils.isNotBlank(sha256)) {
                this.sha256 = sha256;
            }
        }
        return sha256;
    }

    /**
     * A non-blank value set here is returned without consulting the base class.
     */
    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public DebianArtifactDistributionCoordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(DebianArtifactDistributionCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DebianArtifactoryArtifact that = (DebianArtifactoryArtifact) o;

        // SHA-256 is not compared, so artifacts that differ only in it are equal.
        if (getMd5() != null ? !getMd5().equals(that.getMd5()) : that.getMd5() != null) return false;
        if (getSha1() != null ? !getSha1().equals(that.getSha1()) : that.getSha1() != null) return false;
        if (coordinates != null ? !coordinates.equals(that.coordinates) : that.coordinates != null) return false;
        return getFileInfo() != null ? getFileInfo().equals(that.getFileInfo()) : that.getFileInfo() == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal artifacts hash alike.
        int result = coordinates != null ? coordinates.hashCode() : 0;
        result = 31 * result + (getFileInfo() != null ? getFileInfo().hashCode() : 0);
        result = 31 * result + (getMd5() != null ? getMd5().hashCode() : 0);
        result = 31 * result + (getSha1() != null ? getSha1().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Path: " + this.getFileInfo().getRepoPath() + ", sha1: " + getSha1() + ", md5: " + getMd5() + ", " +
                coordinates.toString() + "\n";
    }
}
