// Stand-in for the server core: the names of the index files of a Debian (APT) repository.
package org.talleto.mime;

public abstract class DebianNaming {

    public static boolean isReleaseIndex(String fileName) {
        return "Release".equals(fileName);
    }

    public static boolean isInRelease(String fileName) {
        return "InRelease".equals(fileName);
    }

    public static boolean isSigningFile(String fileName) {
        return "Release.gpg".equals(fileName);
    }

    /**
     * Packages, plain or compressed (Packages.gz, Packages.bz2, Packages.xz ...).
     */
    public static boolean isPackagesIndex(String fileName) {
        return isIndex(fileName, "Packages");
    }

    public static boolean isSourcesIndex(String fileName) {
        return isIndex(fileName, "Sources");
    }

    /**
     * The translations of the descriptions, Translation-&lt;language&gt;[.gz ...].
     */
    public static boolean isTranslationIndex(String fileName) {
        return fileName != null && fileName.startsWith("Translation-");
    }

    /**
     * The file lists, Contents-&lt;architecture&gt;[.gz ...].
     */
    public static boolean isContentIndex(String fileName) {
        return fileName != null && fileName.startsWith("Contents-");
    }

    /**
     * The index files that a cache fetches again once its retrieval period has passed.
     */
    public static boolean isExpirable(String fileName) {
        return isReleaseIndex(fileName) || isInRelease(fileName) || isSigningFile(fileName)
                || isPackagesIndex(fileName) || isSourcesIndex(fileName) || isTranslationIndex(fileName)
                || isContentIndex(fileName);
    }

    private static boolean isIndex(String fileName, String index) {
        return fileName != null && (fileName.equals(index) || fileName.startsWith(index + "."));
    }
}
