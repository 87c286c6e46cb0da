package org.talleto.addon.yum.trashable;

import java.util.List;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.trash.NonTrashableItem;
import org.jalrenor.client.util.PathUtils;

/**
 * Non trashable for YUM metadata files.
 */
public class YumMetadataNonTrashable implements NonTrashableItem {

    @Override
    public boolean skipTrash(LocalRepoDescriptor descriptor, String path) {
        // YUM metadata files are under `repodata` folder and should not be trashed
        boolean yumSupport = RepoType.YUM.equals(descriptor.getType());
        // Covers a top-level "repodata/x" as well as nested "a/repodata/x".
        boolean repodataDir = path.startsWith("repodata/") || path.contains("/repodata/");
        // Files in "_tmp_" paths are also kept out of the trash for Yum repos.
        boolean tmpDir = path.contains("_tmp_"); // Calculated in temp dirs with this name
        // YUM group files can be located in different directories, we just need
        // to determine their correct names before.
        return yumSupport && (repodataDir || tmpDir) && !isYumGroupFile(descriptor, path);
    }

    /**
     * Method is used to detect whenever we are resolving configured repodata .xml files and ignore their incorrect
     * locations. We want 'comps.xml, *-comps.xml' files only when they're resolved from 'repodata' folder but not
     * from the other locations
     *
     * @param descriptor local repository descriptor
     * @param path file path which is candidate for trashing
     *
     * @return {@code true} when the path equals to the file name defined in repository configuration, {@code false}
     * otherwise
     */
    private boolean isYumGroupFile(LocalRepoDescriptor descriptor, String path) {
        // The configured group file names are a comma-separated list.
        List<String> yumGroupFileNames = PathUtils
                .delimitedListToStringList(descriptor.getYumGroupFileNames(), ",");
        // A match on any one configured name is enough.
        return yumGroupFileNames
                .stream()
                .filter(filename -> isGroupFilename(path, filename))
                .findFirst()
                .isPresent();
    }

    private boolean isGroupFilename(String path, String filename) {
        // A group file counts only under "repodata/", plain or gzipped. "comps.xml" matches
        // "a/repodata/comps.xml.gz". Null names never match.
        return path.contains("repodata/") && filename != null
                && (path.endsWith(filename) || path.endsWith(filename + ".gz"));
    }
}
