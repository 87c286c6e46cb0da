// Stand-in for the maker's Conda repository-metadata library: the names and paths of a Conda channel's files.
package org.jalrenor.repomd.conda.utils;

import org.jalrenor.repomd.Artifact;

public abstract class CondaUtils {

    public static final String REPODATA_JSON = "repodata.json";
    public static final String CURRENT_REPODATA_JSON = "current_repodata.json";
    public static final String BZ2_SUFFIX = ".bz2";
    public static final String TAR_BZ2 = ".tar.bz2";
    public static final String CONDA = ".conda";

    /**
     * The index files of a subdir.
     */
    public enum RepoDataFileKind {
        REPO_DATA(REPODATA_JSON), CURRENT_REPO_DATA(CURRENT_REPODATA_JSON);

        private final String fileName;

        RepoDataFileKind(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Whether the path names index metadata of a channel (repodata.json, current_repodata.json, their .bz2 forms,
     * channeldata.json), which the server computes for local repositories and which expires in caches.
     */
    public static boolean isMetaData(String path) {
        String name = name(path);
        return isRepoData(path) || isRepoDataBz2(path) || "channeldata.json".equals(name);
    }

    /**
     * Whether the path names a repodata.json or current_repodata.json.
     */
    public static boolean isRepoData(String path) {
        String name = name(path);
        return REPODATA_JSON.equals(name) || CURRENT_REPODATA_JSON.equals(name);
    }

    /**
     * Whether the path names a repodata.json.bz2 or current_repodata.json.bz2.
     */
    public static boolean isRepoDataBz2(String path) {
        String name = name(path);
        return name.endsWith(BZ2_SUFFIX) && isRepoData(name.substring(0, name.length() - BZ2_SUFFIX.length()));
    }

    /**
     * Whether the path names a Conda package (.tar.bz2 or .conda).
     */
    public static boolean isCondaPackage(String path) {
        return path != null && (path.endsWith(TAR_BZ2) || path.endsWith(CONDA));
    }

    /**
     * "linux-64/repodata.json.bz2" gives "linux-64/repodata.json"; null for a path that names no compressed
     * repodata.
     */
    public static String resolveRepoDataPathFromRepoDataBZPath(String repoDataBZPath) {
        if (repoDataBZPath == null || !isRepoDataBz2(repoDataBZPath)) {
            return null;
        }
        return repoDataBZPath.substring(0, repoDataBZPath.length() - BZ2_SUFFIX.length());
    }

    /**
     * The index file of the folder that holds the package: "linux-64/a-1.0-0.tar.bz2" gives
     * "linux-64/repodata.json", a package at the root "repodata.json".
     */
    public static String resolveRelativeRepoDataPathFromArtifact(Artifact artifact, RepoDataFileKind kind) {
        String folder = parentPath(artifact.getPath());
        return folder.isEmpty() ? kind.getFileName() : folder + "/" + kind.getFileName();
    }

    /**
     * The folder of the path ("" at the root).
     */
    public static String parentPath(String path) {
        String trimmed = trim(path);
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? "" : trimmed.substring(0, slash);
    }

    /**
     * The last element of the path.
     */
    public static String name(String path) {
        String trimmed = trim(path);
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    private static String trim(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
