package org.jalrenor.repomd.debian;

import java.util.List;
import java.util.Set;

import org.jalrenor.repomd.dpkg.DpkgWorkContext;

/**
 * Work context of a Debian repository.
 */
public interface DebianRepoWorkContext extends DpkgWorkContext {

    DebianArtifactAttributesProvider getArtifactAttributesProvider();

    /**
     * The compressed forms of each Packages index written besides the plain one.
     */
    List<DebianArchiveFormat> getPackagesArchiveFormats();

    /**
     * The Origin field of the Release files.
     */
    String getOrigin();

    /**
     * The Label field of the Release files.
     */
    String getLabel();

    /**
     * Architectures that every component of a distribution gets a Packages index for, even an empty one.
     */
    Set<String> getForcedArchitectures();

    boolean shouldAppendMd5ToPackagesFile();

    /**
     * Whether the Packages indexes are also published by their checksum (by-hash), as Release then says.
     */
    boolean isUseAcquireByHash();

    /**
     * How many earlier by-hash copies of each Packages index are kept.
     */
    int getPackagesByHashHistoryCyclesToKeep();
}
